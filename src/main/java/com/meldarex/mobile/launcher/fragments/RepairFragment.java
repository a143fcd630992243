/*
 * Verifies, repairs, cleans and reports on the app's external files directory from four buttons,
 * with all heavy work on one background thread. Each button hands a Job to run(), which claims the
 * static BUSY flag, installs a fresh CancelToken and executes the job on the single-thread worker.
 * Jobs load the server manifest through loadEntries, call RepairEngine, keep their results in
 * volatile session fields that later jobs and the export report read, and push text to the screen
 * through post on the main-thread handler. The finally block in run() clears BUSY and re-enables
 * the buttons. During downloads, byteProgress and the once-per-second stallTicker share lastByteMs
 * and stallNote to show a stall warning.
 */
package com.meldarex.mobile.launcher.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.config.AppEndpoints;
import com.meldarex.mobile.launcher.pack.AtomicInstaller;
import com.meldarex.mobile.launcher.pack.CancelToken;
import com.meldarex.mobile.launcher.pack.FileDownloader;
import com.meldarex.mobile.launcher.pack.MiniJson;
import com.meldarex.mobile.launcher.pack.PackDownloader;
import com.meldarex.mobile.launcher.pack.PackException;
import com.meldarex.mobile.launcher.pack.RepairEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Game file repair screen: verifies the installed files against the server lists,
 * repairs or re-downloads them, cleans stray temporary files and exports a report
 * (device info + verification + recent logs). Long operations run on a background
 * thread, stream progress to the UI, are cancellable and flag stalled connections.
 *
 * Singleton worker + guard (BUSY) prevents double submission. All network and I/O
 * is off the main thread.
 */
public class RepairFragment extends Fragment {

    /** Process-wide: prevents launching two repairs over the same game directory. */
    private static final AtomicBoolean BUSY = new AtomicBoolean(false);

    /** Download attempts per request. */
    private static final int ATTEMPTS = 3;

    /** Sleeper used between download retries. */
    private static final PackDownloader.Sleeper SLEEP = new PackDownloader.Sleeper() {
        @Override
        public void sleep(long ms) throws InterruptedException {
            // An interrupt ends the retry wait with InterruptedException, so shutdownNow in
            // onDestroy can cut a pending back-off short.
            Thread.sleep(ms);
        }
    };

    /**
     * Jobs run on the worker, so every view write is routed through this main-looper handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread means submitted jobs run one after another, and BUSY rejects a second
     * submission before it reaches the queue.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * run() replaces this token for each job. It is volatile so the cancel button on the main
     * thread and the worker see the same current token.
     */
    private volatile CancelToken cancel = new CancelToken();

    private TextView status, detail, cancelBtn;
    private ProgressBar bar;
    private View bVerify, bFull, bExport, bClean;

    // Session state: results of an action are reused by the export report, so each
    // run has full context (was "Verify" ever run? what did it find? which repair
    // happened after it?). Volatile: all writers run on `worker`.
    private volatile List<RepairEngine.Entry> lastEntries;
    /**
     * lastVerify feeds both startFixProblems and the export report, and lastRepair is only
     * meaningful next to the lastVerify that followed it.
     */
    private volatile RepairEngine.VerifyResult lastVerify;
    private volatile RepairEngine.RepairResult lastRepair;
    /**
     * Set by loadEntries. urlResolver reads it to route downloads, and deviceInfo reads it for the
     * report line.
     */
    private volatile boolean haveSampJson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_repair, container, false);
        status = v.findViewById(R.id.repair_status);
        detail = v.findViewById(R.id.repair_detail);
        bar = v.findViewById(R.id.repair_progress);
        cancelBtn = v.findViewById(R.id.repair_btn_cancel);
        bVerify = v.findViewById(R.id.repair_btn_verify);
        bFull = v.findViewById(R.id.repair_btn_full);
        bExport = v.findViewById(R.id.repair_btn_export);
        bClean = v.findViewById(R.id.repair_btn_clean);

        bVerify.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v2) { startVerify(); }
        });
        bFull.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v2) { confirmFull(); }
        });
        bExport.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v2) { startExport(); }
        });
        bClean.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v2) { startClean(); }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v2) {
                // This only flags the token. The job stops when RepairEngine or FileDownloader
                // next checks it, and run() then posts the cancelled state.
                cancel.cancel();
                setStatus("Cancelando...");
            }
        });
        // BUSY is static, so a view recreated while an earlier job is still running starts with
        // its buttons already disabled.
        setBusyUi(BUSY.get());
        return v;
    }

    @Override
    public void onDestroyView() {
        // Stops the ticker from rescheduling against a view that is going away, and asks any
        // running job to stop.
        ui.removeCallbacks(stallTicker);
        cancel.cancel();
        // The posted runnables test these fields for null (status, detail, bVerify) and skip their
        // updates once the view is gone.
        status = detail = cancelBtn = null;
        bar = null;
        bVerify = bFull = bExport = bClean = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        cancel.cancel();
        // Interrupts the worker thread. The finally block in run() still clears BUSY for a job
        // that was already running.
        worker.shutdownNow();
        super.onDestroy();
    }

    // ---------------- actions ----------------

    private void startVerify() {
        run(new Job() {
            @Override public void run(File root) throws PackException {
                List<RepairEngine.Entry> entries = loadEntries(root);
                RepairEngine.VerifyResult vr = RepairEngine.verify(root, entries,
                        stepProgress("Verificando"), cancel);
                lastVerify = vr; // insumo do relatório de exportação
                // Clears the earlier repair so the report does not pair this fresh verification
                // with a repair that happened before it.
                lastRepair = null;
                post("Verificação concluída", summarize(vr) + warnText());
                // The dialog is offered only when something failed. Its positive button starts a
                // separate job that reuses lastVerify.
                if (!vr.bad.isEmpty()) {
                    askFix(vr.bad.size());
                }
            }
        });
    }

    /** Offer to immediately repair what verification found wrong. */
    private void askFix(final int count) {
        ui.post(new Runnable() {
            @Override public void run() {
                android.app.Activity a = getActivity();
                // This runs after the worker posts it, by which time the fragment may already be
                // detached or its activity finishing.
                if (a == null || a.isFinishing() || !isAdded()) return;
                new androidx.appcompat.app.AlertDialog.Builder(a)
                        .setTitle(R.string.mx_repair_fix_title)
                        .setMessage(getString(R.string.mx_repair_fix_msg, count))
                        .setNegativeButton(R.string.mx_repair_no, null)
                        .setPositiveButton(R.string.mx_repair_yes, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) { startFixProblems(); }
                        })
                        .show();
            }
        });
    }

    private void startFixProblems() {
        run(new Job() {
            @Override public void run(File root) throws PackException {
                // Reuses the previous verification and the entries from the same loadEntries call
                // instead of downloading the lists again, so it needs an earlier verify in this
                // session.
                RepairEngine.VerifyResult vr = lastVerify;
                if (vr == null || vr.bad.isEmpty()) {
                    post("Nada a corrigir", "");
                    return;
                }
                // Only the entries that verification flagged are repaired, but the check after the
                // repair runs against the full entry list.
                doRepair(root, RepairEngine.targetsOf(vr), lastEntries);
            }
        });
    }

    private void confirmFull() {
        // An early exit so no dialog appears while busy. run() still checks BUSY atomically,
        // because state can change while the dialog is open.
        if (BUSY.get()) return;
        android.app.Activity a = getActivity();
        if (a == null || a.isFinishing()) return;
        new androidx.appcompat.app.AlertDialog.Builder(a)
                .setTitle(R.string.mx_repair_full_title)
                .setMessage(R.string.mx_repair_full_msg)
                .setNegativeButton(R.string.mx_repair_no, null)
                .setPositiveButton(R.string.mx_repair_yes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { startFull(); }
                })
                .show();
    }

    private void startFull() {
        run(new Job() {
            @Override public void run(File root) throws PackException {
                List<RepairEngine.Entry> entries = loadEntries(root);
                // allTargets works from every manifest entry rather than only the ones a
                // verification marked as bad.
                doRepair(root, RepairEngine.allTargets(root, entries), entries);
            }
        });
    }

    private void doRepair(final File root, List<RepairEngine.Entry> targets,
            List<RepairEngine.Entry> entries) throws PackException {
        // Seeds the activity time so the ticker does not measure idleness from an old download.
        // The downloading flag is what keeps the ticker alive.
        lastByteMs = System.currentTimeMillis();
        downloading = true;
        // The ticker touches views, so it is started on the main thread. Removing it first keeps
        // repeated repairs from stacking two tickers.
        ui.post(new Runnable() { @Override public void run() {
            ui.removeCallbacks(stallTicker);
            ui.postDelayed(stallTicker, 1000);
        }});
        RepairEngine.RepairResult res;
        try {
            res = RepairEngine.repair(root, targets,
                urlResolver(),
                ATTEMPTS, SLEEP,
                new RepairEngine.FreeSpace() {
                    // Free space is read from the volume that holds root each time the engine asks
                    // for it.
                    @Override public long freeBytes() { return new StatFs(root.getAbsolutePath()).getAvailableBytes(); }
                },
                null, byteProgress(), cancel);
        } finally {
            // Cleared even when repair throws, for example on cancel. This makes the ticker return
            // without rescheduling.
            downloading = false;
        }
        lastRepair = res;
        // Always finish with a verified result on screen so the user sees the current
        // state, not just a byte counter.
        RepairEngine.VerifyResult vr = RepairEngine.verify(root, entries,
                stepProgress("Conferindo"), cancel);
        lastVerify = vr;
        // The head reports success only when the repair had no failures and the re-check found
        // nothing bad. The byte total is shown in whole MiB, so 157,286,400 >> 20 gives 150.
        post(res.failed.isEmpty() && vr.bad.isEmpty() ? "Tudo certo" : "Concluído com pendências",
            "Corrigidos: " + res.fixed + "  |  Falhas: " + res.failed.size()
                + "  |  Baixado: " + (res.downloadedBytes >> 20) + " MB\n"
                + summarize(vr) + warnText());
    }

    private void startExport() {
        run(new Job() {
            @Override public void run(File root) throws PackException {
                // Works without earlier actions: lastVerify and lastRepair may be null, and in
                // that case a note asking for a verification is passed in.
                String report = RepairEngine.formatReport(deviceInfo(root), root,
                        lastVerify, lastRepair, logTail(root),
                        lastVerify == null
                            ? "(nenhuma verificação feita nesta sessão: rode VERIFICAR ARQUIVOS antes para um relatório completo)"
                            : "");
                // Written into root under a fixed name, so each export truncates and replaces the
                // previous report.
                File out = new File(root, "relatorio_correcao.txt");
                try (FileOutputStream o = new FileOutputStream(out)) {
                    o.write(report.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // Wrapping the IOException sends the failure through run()'s PackException
                    // branch, which shows it as an error.
                    throw new PackException("não foi possível gravar o relatório: " + e.getMessage(), e);
                }
                post("Relatório gerado", out.getAbsolutePath());
                // Posted to the main thread, after the status already shows the saved path.
                share(out);
            }
        });
    }

    private void startClean() {
        run(new Job() {
            @Override public void run(File root) throws PackException {
                AtomicInstaller.recoverOnStartup(root);
                // The returned count is what the status body displays.
                int del = RepairEngine.cleanStrayTemp(root);
                post("Limpeza concluída", "Arquivos temporários removidos em texdb/SAMP: " + del);
            }
        });
    }

    // ---------------- plumbing ----------------

    private interface Job { void run(File root) throws PackException; }

    private void run(final Job job) {
        // compareAndSet claims the flag atomically across every fragment instance, so a second tap
        // only gets a message.
        if (!BUSY.compareAndSet(false, true)) {
            setStatus("Já existe uma operação em andamento.");
            return;
        }
        android.app.Activity a = getActivity();
        // root is null when the fragment is not attached. The check is left to the worker so that
        // failure takes the same error and finally path and BUSY is released.
        final File root = a == null ? null : a.getExternalFilesDir(null);
        // A new token per job keeps a cancel from an earlier job from pre-cancelling this one.
        cancel = new CancelToken();
        setBusyUi(true);
        try {
            worker.execute(new Runnable() {
                @Override public void run() {
                    try {
                        if (root == null) throw new PackException("armazenamento do aplicativo indisponível");
                        job.run(root);
                    } catch (CancelToken.Cancelled c) {
                        post("Cancelado", "");
                    } catch (PackException e) {
                        post("Erro", e.getMessage());
                    } catch (RuntimeException e) {
                        // Unexpected bugs must NOT kill the worker or leave
                        // BUSY stuck; otherwise every repair stays locked until restart.
                        post("Erro inesperado", String.valueOf(e));
                    } finally {
                        // BUSY is released on the worker itself, while re-enabling the buttons has
                        // to be posted to the main thread.
                        BUSY.set(false);
                        ui.post(new Runnable() { @Override public void run() { setBusyUi(false); } });
                    }
                }
            });
        } catch (RuntimeException e) {
            // A rejected submission must not leave the singleton lock set.
            BUSY.set(false);
        }
    }

    /** Loads the complete manifest from the two published listings: files.json (found
     *  through the cache URL in client_config) and the optional samp.json. */
    private List<RepairEngine.Entry> loadEntries(File root) throws PackException {
        android.app.Activity a = getActivity();
        if (a == null) throw new PackException("tela fechada");
        post("Baixando listas do servidor...", "");
        // The client config is fetched first because its client_config.url_cache_files field gives
        // the address of files.json. 2 << 20 is 2,097,152, passed as the size argument.
        String cfg = FileDownloader.fetchText(AppEndpoints.clientConfigUrl(a),
                2 << 20, ATTEMPTS, SLEEP, cancel);
        Map<String, Object> m = MiniJson.asMap(MiniJson.parse(cfg));
        Map<String, Object> cc = m == null ? null : MiniJson.asMap(m.get("client_config"));
        String cache = cc == null ? null : MiniJson.str(cc, "url_cache_files");
        // Only an http or https address is accepted. A missing map at any level leaves cache null
        // and ends here.
        if (cache == null || !(cache.startsWith("http://") || cache.startsWith("https://"))) {
            throw new PackException("client_config sem url_cache_files válido");
        }
        // samp.json is optional: when it cannot be downloaded it does NOT abort the
        // repair, the SAMP/ files then come from files.json.
        List<RepairEngine.Entry> sampJson = null;
        try {
            // 8 << 20 is 8,388,608, passed as the size argument for this listing.
            sampJson = RepairEngine.fromSampJson(FileDownloader.fetchText(
                AppEndpoints.sampJsonUrl(a), 8 << 20, ATTEMPTS, SLEEP, cancel));
        } catch (CancelToken.Cancelled c) {
            throw c; // cancellation must propagate; nothing is skipped
        } catch (PackException nonFatal) {
            // fall back to files.json below
        }
        // Recorded before files.json is fetched. urlResolver later uses it to decide where SAMP/
        // paths are downloaded from.
        haveSampJson = sampJson != null;
        // Collects warnings from both fromFilesJson and forGpu. The list then replaces
        // listWarnings, which warnText reads.
        ArrayList<String> w = new ArrayList<String>();
        List<RepairEngine.Entry> filesJson = RepairEngine.fromFilesJson(
                FileDownloader.fetchText(cache, 32 << 20, ATTEMPTS, SLEEP, cancel), w);
        // sampJson may be null here when the optional listing could not be loaded.
        List<RepairEngine.Entry> merged = RepairEngine.merge(sampJson, filesJson);
        // Stored so deviceInfo can name the GPU type in a later report.
        gpuType = detectGpu(a, root);
        List<RepairEngine.Entry> full = RepairEngine.forGpu(root, merged, gpuType, w);
        listWarnings = w;
        // An empty result after GPU filtering is treated as fatal, since there would be nothing to
        // verify.
        if (full.isEmpty()) throw new PackException("as listas do servidor não têm arquivos de texdb/SAMP");
        lastEntries = full;
        return full;
    }
    /**
     * Replaced as a whole on each load, never appended to. It starts empty so warnText works
     * before any list has been loaded.
     */
    private volatile List<String> listWarnings = new ArrayList<String>();

    /** GPU type (1..3) from the saved launcher preference, else from the installed
     *  pack state. Returns 0 when unknown. */
    private static int detectGpu(android.app.Activity a, File root) {
        try {
            // A saved value of 1 to 3 wins. Anything else, such as the default 0, falls through to
            // the installed pack state.
            int g = a.getSharedPreferences("com.meldarex.mobile", Context.MODE_PRIVATE).getInt("gpu_type", 0);
            if (g >= 1 && g <= 3) return g;
        } catch (RuntimeException ignored) { }
        try {
            com.meldarex.mobile.launcher.pack.InstalledState st =
                com.meldarex.mobile.launcher.pack.InstalledState.read(root);
            // A null state or an out-of-range gpu leaves the result at 0.
            if (st != null && st.gpu >= 1 && st.gpu <= 3) return st.gpu;
        } catch (RuntimeException ignored) { }
        return 0;
    }

    /** Routes each entry to its download endpoint: SAMP/ paths go to the samp.json
     *  endpoint when samp.json was loaded, the rest to the files endpoint. The path is
     *  encoded per segment so that '/' stays a slash. */
    private RepairEngine.UrlResolver urlResolver() {
        // The activity and haveSampJson are captured when the resolver is built, so one repair
        // routes every file the same way.
        final android.app.Activity a = getActivity();
        final boolean useSamp = haveSampJson;
        return new RepairEngine.UrlResolver() {
            @Override public String urlFor(String path) {
                // "/" is kept unescaped, so "SAMP/my file.txt" becomes "SAMP/my%20file.txt".
                String enc = android.net.Uri.encode(path, "/");
                // The prefix test ignores case, so "samp/x" is routed like "SAMP/x".
                if (useSamp && path.regionMatches(true, 0, "SAMP/", 0, 5)) {
                    return AppEndpoints.sampFileUrl(a, enc);
                }
                return AppEndpoints.fileUrl(a, enc);
            }
        };
    }

    private RepairEngine.Progress stepProgress(final String what) {
        return new RepairEngine.Progress() {
            // Each stepProgress call builds a new listener, so this duplicate filter starts over
            // for every verification.
            private int last = -1;
            @Override public void onStep(final String path, final int done, final int total) {
                if (done == last) { return; } // skip repeated steps
                last = done;
                ui.post(new Runnable() { @Override public void run() {
                    if (status == null) return;
                    status.setText(what + " (" + done + "/" + total + ")");
                    detail.setText(path);
                    // Progress is scaled to thousandths: 3 of 8 gives 375. The long cast keeps
                    // done * 1000 from overflowing an int.
                    bar.setProgress(total == 0 ? 0 : (int) ((long) done * 1000L / total));
                }});
            }
        };
    }

    /**
     * fileStartMs is reset whenever the file index changes. lastUiMs is the shared throttle
     * timestamp.
     */
    private volatile long fileStartMs;
    private volatile long lastUiMs;

    /** Throttled (≈4 Hz) byte progress: shows the current file, its speed, and
     *  an alert if nothing arrives for more than 8 s (slow connection/stalled server). */
    private RepairEngine.ByteProgress byteProgress() {
        return new RepairEngine.ByteProgress() {
            private int curIdx = -1;
            @Override public void onBytes(final int idx, final int total, final String path,
                    final long fileDone, final long fileTotal, final long allDone, final long allTotal) {
                final long now = System.currentTimeMillis();
                // A new file index restarts the speed clock, so the speed shown is per file rather
                // than per batch.
                if (idx != curIdx) { curIdx = idx; fileStartMs = now; }
                // Any callback with a non-negative count counts as activity and pushes the stall
                // deadline back.
                if (fileDone >= 0) lastByteMs = now;
                // Updates come at most every 250 ms, about 4 per second. A callback where the file
                // is complete always passes, so the finished size is drawn.
                if (fileDone < fileTotal && now - lastUiMs < 250) return;
                lastUiMs = now;
                // 3,145,728 bytes after 1,500 ms gives 3.0 / 1.5 = 2.00 MB/s. The 0.001 s floor
                // avoids dividing by zero on a file's first callback.
                final double mbps = (fileDone / (1024.0 * 1024)) / Math.max(0.001, (now - fileStartMs) / 1000.0);
                ui.post(new Runnable() { @Override public void run() {
                    if (status == null) return;
                    status.setText("Baixando (" + (idx + 1) + "/" + total + ")");
                    detail.setText(path + "\n"
                        + String.format(Locale.US, "%.1f / %.1f MB  ·  %.2f MB/s",
                            fileDone / 1048576.0, fileTotal / 1048576.0, mbps)
                        + (now - lastByteMs > 8000 ? stallNote : ""));
                    bar.setProgress(allTotal == 0 ? 0 : (int) (allDone * 1000L / allTotal));
                }});
            }
        };
    }

    private volatile long lastByteMs;
    private volatile String stallNote = "";
    private volatile boolean downloading;
    /**
     * Runs every second on the main thread while downloading is true and the view exists. It stops
     * by not posting itself again.
     */
    private final Runnable stallTicker = new Runnable() {
        @Override public void run() {
            if (detail == null || !downloading) return;
            long idle = System.currentTimeMillis() - lastByteMs;
            // Beyond 8 s of idleness the note is rebuilt: 9,500 ms idle shows as 9 s.
            if (idle > 8000) {
                stallNote = "\n⚠ Sem receber dados há " + (idle / 1000) + " s (conexão lenta ou servidor travado). Tentando de novo automaticamente.";
                String base = detail.getText().toString();
                // Cuts off the previous warning before appending the new one, so repeated ticks do
                // not pile up notes.
                int cut = base.indexOf("\n⚠");
                if (cut >= 0) base = base.substring(0, cut);
                detail.setText(base + stallNote);
            }
            ui.postDelayed(this, 1000);
        }
    };

    private String warnText() {
        StringBuilder b = new StringBuilder();
        // Each warning becomes its own bullet line. An empty list yields an empty string, so
        // callers can always append the result.
        for (String w : listWarnings) b.append("\n• ").append(w);
        return b.toString();
    }

    private static String summarize(RepairEngine.VerifyResult vr) {
        StringBuilder b = new StringBuilder();
        b.append("Arquivos: ").append(vr.total)
         .append("  |  OK: ").append(vr.ok).append("  |  Com problema: ").append(vr.bad.size());
        if (vr.sizeOnly > 0) {
            b.append("\n").append(vr.sizeOnly)
             .append(" arquivo(s) só conferidos por tamanho (a lista do servidor não traz SHA-256).");
        }
        int n = 0;
        for (RepairEngine.Problem p : vr.bad) {
            // At most 12 problems are listed. With 15 bad files, 12 lines are followed by "... e
            // mais 3".
            if (n++ >= 12) { b.append("\n... e mais ").append(vr.bad.size() - 12); break; }
            b.append("\n• ").append(p.entry.path).append(" — ").append(p.why);
        }
        for (String missing : vr.warnings) b.append("\n! ").append(missing);
        return b.toString();
    }

    /**
     * Drops the update when the view has already been torn down by the time the runnable runs.
     */
    private void post(final String head, final String body) {
        ui.post(new Runnable() { @Override public void run() {
            if (status == null) return;
            status.setText(head);
            detail.setText(body);
        }});
    }

    /**
     * Writes directly, so it must only be called on the main thread, as the click handlers and
     * run() do.
     */
    private void setStatus(String s) { if (status != null) status.setText(s); }

    private void setBusyUi(boolean busy) {
        if (bVerify == null) return; // view not yet created (posted after teardown)
        for (View v : new View[] { bVerify, bFull, bExport, bClean }) {
            v.setEnabled(!busy);
            v.setAlpha(busy ? 0.5f : 1f);
        }
        cancelBtn.setVisibility(busy ? View.VISIBLE : View.GONE);
        bar.setVisibility(busy ? View.VISIBLE : View.GONE);
        // The bar is reset only when going idle, so the next job starts from zero.
        if (!busy) bar.setProgress(0);
    }

    private String deviceInfo(File root) {
        StringBuilder b = new StringBuilder();
        b.append("aparelho: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
         .append(" | Android ").append(Build.VERSION.RELEASE)
         .append(" (API ").append(Build.VERSION.SDK_INT).append(")")
         .append(" | ABI ").append(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?");
        try {
            // StatFs failures are ignored so the report is still produced without the space line.
            android.os.StatFs fs = new android.os.StatFs(root.getAbsolutePath());
            b.append("\nespaço livre: ").append(fs.getAvailableBytes() >> 20)
             .append(" MB de ").append(fs.getTotalBytes() >> 20).append(" MB");
        } catch (RuntimeException ignored) { }
        try {
            android.app.Activity a = getActivity();
            if (a != null) {
                b.append("\napp: ").append(a.getPackageName()).append(' ')
                 .append(a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName);
            }
        } catch (Exception ignored) { }
        b.append("\nGPU do launcher: ")
         .append(gpuType == 1 ? "DXT" : gpuType == 2 ? "ETC" : gpuType == 3 ? "PVR" : "desconhecida");
        // Keyboard (IME) diagnostics.
        try {
            android.app.Activity a = getActivity();
            if (a != null) b.append("\n[Teclado]\n").append(com.meldarex.mobile.launcher.util.KeyboardGuard.check(a));
        } catch (RuntimeException ignored) { }
        b.append("\nsamp.json: ").append(haveSampJson ? "usado" : "indisponível (SAMP/ pelo files.json)");
        return b.toString();
    }

    /**
     * Written on the worker by loadEntries and read by deviceInfo during a later export.
     */
    private volatile int gpuType;

    private static String logTail(File root) {
        // Prefer the game log under SAMP/, fall back to the one in the root.
        String t = RepairEngine.tail(new File(root, "SAMP/samp_log.txt"), 12 * 1024);
        // An empty tail from the SAMP/ log triggers the root log. 12 * 1024 is 12,288, passed as
        // the size argument.
        if (t.isEmpty()) t = RepairEngine.tail(new File(root, "samp_log.txt"), 12 * 1024);
        return t;
    }

    private void share(final File f) {
        ui.post(new Runnable() { @Override public void run() {
            android.app.Activity a = getActivity();
            // This runs later on the main thread, so the fragment may have detached since the
            // report was written.
            if (a == null || a.isFinishing() || !isAdded()) return;
            try {
                // The authority has to match a FileProvider declared for this package.
                // getUriForFile throws IllegalArgumentException for a file outside its configured
                // paths, which the catch below handles.
                Uri uri = FileProvider.getUriForFile(a,
                        a.getPackageName() + ".provider", f);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_STREAM, uri);
                i.putExtra(Intent.EXTRA_SUBJECT, "Relatório de correção - Aurora Online");
                // Grants the chosen receiving app read access to the content URI for the duration
                // of the share.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                a.startActivity(Intent.createChooser(i, "Enviar relatório"));
            } catch (RuntimeException e) {
                // When sharing fails, the report still exists, so its path is shown instead.
                post("Relatório salvo (compartilhar indisponível)", f.getAbsolutePath());
            }
        }});
    }
}
