package com.meldarex.mobile.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import com.meldarex.mobile.launcher.mz.MzModLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Records crash reports (JVM uncaught exceptions, sessions that ended without a normal
 * exit, manual reports) to files and uploads them to the server.
 */
public final class CrashReporter {

    private static final String TAG = "CRMP-Crash";
    private static final String DIR = "crash";

    /** Max size of the game log tail and of the exception text in a report. */
    private static final int LOG_TAIL = 16000;
    /** Max size of the mod log (modlog.txt) tail taken into a report. */
    private static final int MODLOG_LIMIT = 160000;
    private static final String MODLOG = "modlog.txt";

    /** Marker of the current SA-MP session; left behind if the session did not end normally. */
    private static final String MARKER = "session.open";

    private static final int TIMEOUT = 15000;

    /** Marks the current launch as a QA session; survives native crashes and kills. */
    private static final String QA_MARKER = "session.qa";

    private static boolean sInstalled;

    private CrashReporter() {}

    /** Sets the JVM handler once at startup; writes a crash report and passes to the old handler. */
    public static synchronized void install(final Context ctx) {
        // Later calls do nothing. Without this guard, prev would be this same handler, and every
        // crash would be saved and chained to itself.
        if (sInstalled) return;
        sInstalled = true;
        // Captured before replacing it. It is called after the report is on disk, so the platform
        // still handles the crash as usual.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    // No mod log, and sessionStartMs is -1, so there are no session or exit
                    // fields. sessionMeta is null, so the build id comes from the current process.
                    save(ctx, "java", e.toString(), sw.toString(), null);
                } catch (Throwable ignored) {
                    // we cannot do anything more meaningful when dying
                }
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    /**
     * Writes the session marker: timestamp, version name, version code and libsamp build id.
     * Called before the game starts.
     */
    public static void sessionStarted(Context ctx) {
        try {
            File marker = new File(dir(ctx), MARKER);
            String buildSig;
            // A failed build id lookup must not block the marker. The fourth line is then empty.
            try { buildSig = ExitInfo.libsampBuildId(ctx); } catch (Throwable ignored) { buildSig = null; }
            // Four newline-separated lines, for example "<millis>\n1.0.241\n357\n<build id>\n";
            // readMarker splits them back in this order.
            String body = System.currentTimeMillis() + "\n"
                    + ClientConfig.VERSION_NAME + "\n"
                    + ClientConfig.VERSION_CODE + "\n"
                    + (buildSig != null ? buildSig : "") + "\n";
            // Truncates any existing marker, so a leftover from a crashed session is lost unless
            // checkPreviousSession ran first.
            FileOutputStream fos = new FileOutputStream(marker);
            try { fos.write(body.getBytes("UTF-8")); } finally { fos.close(); }
        } catch (Exception e) {
            Log.w(TAG, "не смог поставить маркер сессии", e);
        }
    }

    /** Normal exit from the game — remove the marker so as not to treat that session as a crash. */
    public static void sessionEnded(Context ctx) {
        File marker = new File(dir(ctx), MARKER);
        // A missing marker is fine. A failed delete is only logged, and the next launch will
        // report this normal session as a crash.
        if (marker.exists() && !marker.delete()) {
            Log.w(TAG, "маркер сессии не снят");
        }
    }

    /**
     * The game was opened again: if the marker is left from the previous session (it did not exit
     * normally) a report is written with the end of the previous session's game log (samp_log.txt)
     * and the mod log. Without a marker only a pending mod log is reported. The QA mark is removed
     * afterwards.
     */
    public static void checkPreviousSession(Context ctx) {
        try {
            checkPreviousSession0(ctx);
        } finally {
            File qa = new File(dir(ctx), QA_MARKER);
            if (qa.exists() && !qa.delete()) Log.w(TAG, "метка qa не снята");
        }
    }

    /**
     * Marks the current launch as a QA session: call BEFORE launching the game, since a native
     * crash kills the process without calling checkPreviousSession().
     */
    public static void markQaSession(Context ctx) {
        try {
            // An empty file; only its existence is checked.
            new FileOutputStream(new File(dir(ctx), QA_MARKER)).close();
        } catch (Exception e) {
            Log.w(TAG, "не смог поставить метку qa", e);
        }
    }

    private static void checkPreviousSession0(Context ctx) {
        File marker = new File(dir(ctx), MARKER);
        // Taken before the marker check, so the mod log is collected and moved aside in both
        // branches.
        String modlog = takeModLog(ctx);
        if (!marker.exists()) {
            // No marker: the session ended normally; still report the mod log if there is one.
            if (modlog != null) {
                try {
                    // sessionStartMs 0 is >= 0, so session_started=0 is written and
                    // ExitInfo.attach still runs.
                    save(ctx, "modlog", "Сессия без падения", "", modlog, 0);
                } catch (Throwable t) {
                    Log.w(TAG, "не смог записать журнал модулей", t);
                }
            }
            return;
        }
        try {
            String[] meta = readMarker(marker);
            long sessionStart = 0;
            // An empty or unparseable timestamp stays 0, which still attaches exit data.
            try { sessionStart = Long.parseLong(meta[0]); } catch (Exception ignored) { }
            // The previous session did not exit normally: attach the end of the game log
            // and the system exit data.
            save(ctx, "native",
                    "Сессия оборвалась без штатного выхода",
                    gameLogTail(ctx), modlog, sessionStart, meta);
        } catch (Throwable t) {
            Log.w(TAG, "не смог записать отчёт о прошлой сессии", t);
        }
        // Deleted even when save failed, so a report that could not be written is not retried on
        // every launch.
        if (!marker.delete()) Log.w(TAG, "маркер не удалён"); // so as not to send it again
    }

    /** Collects the mod logs of the previous session. Returns the mod log or null. */
    private static String takeModLog(Context ctx) {
        // Two sources: MzModLog and the game's modlog.txt. Send what is present.
        String mz = MzModLog.take(ctx);
        // Returns legacy and mz joined by a newline, either one alone, or null when both are
        // absent.
        String legacy = takeGameModLog(ctx);
        if (mz == null) return legacy;
        return legacy != null ? legacy + "\n" + mz : mz;
    }

    private static String takeGameModLog(Context ctx) {
        File log = new File(ctx.getExternalFilesDir(null), MODLOG);
        // An empty file counts as absent and is left in place.
        if (!log.exists() || log.length() == 0) return null;
        String text = readTail(log, MODLOG_LIMIT);
        // move it aside: otherwise it would grow across sessions and be re-sent.
        File arch = new File(ctx.getExternalFilesDir(null), MODLOG + ".sent");
        // The old archive is removed first because renameTo may fail onto an existing file. If
        // renaming fails, the log is deleted so it is not sent again.
        if (arch.exists() && !arch.delete()) Log.w(TAG, "старый журнал не удалён");
        if (!log.renameTo(arch) && !log.delete()) Log.w(TAG, "журнал модулей не убран");
        return text;
    }

    /** Manual report: writes <kind>/<reason>/<exception> and starts uploading. */
    public static void report(Context ctx, String kind, String reason, String exception) {
        try {
            save(ctx, kind, reason, exception, null);
        } catch (Throwable t) {
            Log.w(TAG, "не смог записать отчёт " + kind, t);
            // Nothing new on disk, so no upload is started.
            return;
        }
        uploadPending(ctx);
    }

    private static void save(Context ctx, String kind, String reason, String exception,
                             String modlog) throws Exception {
        // -1 leaves out session_started and the exit data.
        save(ctx, kind, reason, exception, modlog, -1, null);
    }

    private static void save(Context ctx, String kind, String reason, String exception,
                             String modlog, long sessionStartMs) throws Exception {
        save(ctx, kind, reason, exception, modlog, sessionStartMs, null);
    }

    private static void save(Context ctx, String kind, String reason, String exception,
                             String modlog, long sessionStartMs, String[] sessionMeta) throws Exception {
        JSONObject r = new JSONObject();
        r.put("kind", kind);              // java | native | modlog | ...
        r.put("reason", reason);
        // For "native" reports this field holds the game log tail, which readTail has already
        // limited to LOG_TAIL bytes.
        r.put("exception", exception != null ? cut(exception, LOG_TAIL) : "");
        if (modlog != null) r.put("modlog", modlog);
        // QA session flag.
        if (new File(dir(ctx), QA_MARKER).exists()) r.put("qa", 1);
        if (sessionStartMs >= 0) {
            r.put("session_started", sessionStartMs);
            // Exit data of the previous session.
            ExitInfo.attach(ctx, r, sessionStartMs);
        }
        // Version and libsamp build id: from the marker of the previous session,
        // or of the current process when there is no marker data.
        try {
            String prevSig = null;
            // readMarker's fallback {""} has length 1. It takes neither branch, so no build_id is
            // added, because the current process's id may not match that session.
            if (sessionMeta != null && sessionMeta.length > 1 && !sessionMeta[1].isEmpty()) {
                r.put("session_version", sessionMeta[1]);
                if (sessionMeta.length > 2 && !sessionMeta[2].isEmpty())
                    r.put("session_code", Integer.parseInt(sessionMeta[2]));
                if (sessionMeta.length > 3 && !sessionMeta[3].isEmpty()) prevSig = sessionMeta[3];
            } else if (sessionMeta == null) {
                // crash in the JVM: it happened in THIS process, the current version.
                prevSig = ExitInfo.libsampBuildId(ctx);
            }
            if (prevSig != null) {
                r.put("build_id", new JSONObject().put("libsamp", prevSig));
            }
        } catch (Throwable ignored) { }
        // Always the running build, unlike session_version and session_code from the marker.
        r.put("versionName", ClientConfig.VERSION_NAME);
        r.put("versionCode", ClientConfig.VERSION_CODE);
        r.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        r.put("device", Build.DEVICE);
        r.put("android", Build.VERSION.RELEASE);
        r.put("sdk", Build.VERSION.SDK_INT);
        // The first supported ABI is the preferred one; "?" if the list is empty.
        r.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?");
        // GPU/texture/GLES diagnostics from gpu.json.
        Diagnostics.ensureLoaded(ctx);
        r.put("gpu", Diagnostics.lastGpu());
        r.put("texformat", Diagnostics.lastTextureFormat());
        r.put("texpath", Diagnostics.lastTexPath());
        r.put("gles", Diagnostics.lastGles());
        try { r.put("pagesize", Os.sysconf(OsConstants._SC_PAGESIZE)); } catch (Throwable ignored) { }
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Bytes to MiB by integer division, e.g. 3_900_000_000 / 1_048_576 = 3719.
            r.put("ram_mb", mi.totalMem / (1024 * 1024));
            r.put("ram_free_mb", mi.availMem / (1024 * 1024));
        } catch (Throwable ignored) { }

        // The "report_" prefix is what uploadPending picks up. Two reports in the same millisecond
        // share a name.
        File out = new File(dir(ctx), "report_" + System.currentTimeMillis() + ".json");
        FileOutputStream fos = new FileOutputStream(out);
        try { fos.write(r.toString(2).getBytes("UTF-8")); } finally { fos.close(); }
        Log.i(TAG, "отчёт записан: " + out.getName());
    }

    private static final AtomicBoolean sUploading = new AtomicBoolean(false);

    /**
     * Sends all saved reports to the server; sent ones are deleted. Safe to call
     * often and repeatedly (a single run at a time). Reports that were not sent
     * remain for the next call.
     */
    public static void uploadPending(final Context ctx) {
        // Only one upload thread runs at a time. A call made while one runs returns at once, and
        // reports saved meanwhile wait for the next call.
        if (!sUploading.compareAndSet(false, true)) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    File[] files = dir(ctx).listFiles();
                    if (files == null) return;
                    for (File f : files) {
                        if (!f.getName().startsWith("report_")) continue;
                        // A file is deleted only when send() says so. Otherwise it stays for the
                        // next run.
                        if (send(f) && !f.delete()) Log.w(TAG, "отчёт не удалён: " + f.getName());
                    }
                } finally {
                    // Reset in finally, so an exception in the loop does not block later uploads.
                    sUploading.set(false);
                }
            }
        }, "crash-upload").start();
    }

    /**
     * Sends one report file. true — the file can be deleted (sent with 200, or too big
     * and could not be shrunk). false — keep for retry. On 413 the report is shrunk
     * and kept for the next upload.
     */
    private static boolean send(File f) {
        HttpURLConnection conn = null;
        try {
            // The whole file is read into memory. Its length is also the declared Content-Length.
            int len = (int) f.length();
            byte[] body = new byte[len];
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            try { raf.readFully(body); } finally { raf.close(); }

            conn = (HttpURLConnection) new URL(ClientConfig.crashUrl()).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            // fixed stream length: the body is streamed instead of buffered in memory
            conn.setFixedLengthStreamingMode(len);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            try { os.write(body); } finally { os.close(); }

            int code = conn.getResponseCode();
            Log.i(TAG, "отправка " + f.getName() + " -> " + code);
            // If shrink rewrote the file, it is kept for a smaller retry. If there was nothing to
            // trim, it is deleted, since a resend would get 413 again.
            if (code == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                // the report is too big — drop the heavy parts and keep it for retry.
                return !shrink(f);
            }
            // Any other status, including other 2xx codes, keeps the file.
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.w(TAG, "не отправился " + f.getName() + ": " + e);
            return false; // try again later
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Shrinks an oversized report: removes exit.trace and keeps only the last 40000 chars
     * of the mod log. Returns true if the file was rewritten, false if there was nothing
     * to trim or it failed.
     */
    private static boolean shrink(File f) {
        try {
            byte[] body = new byte[(int) f.length()];
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            try { raf.readFully(body); } finally { raf.close(); }
            JSONObject r = new JSONObject(new String(body, "UTF-8"));
            boolean changed = false;
            JSONObject exit = r.optJSONObject("exit");
            if (exit != null && exit.has("trace")) {
                // note why there is no trace in the report
                exit.remove("trace");
                exit.put("trace_none", "413: отчет больше лимита приемника");
                changed = true;
            }
            String modlog = r.optString("modlog", null);
            // Keeps the last 40000 chars, the most recent entries.
            if (modlog != null && modlog.length() > 40_000) {
                r.put("modlog", modlog.substring(modlog.length() - 40_000));
                changed = true;
            }
            // send() turns false into deletion of the file.
            if (!changed) return false; // nothing to trim
            FileOutputStream fos = new FileOutputStream(f);
            try { fos.write(r.toString(2).getBytes("UTF-8")); } finally { fos.close(); }
            return true;
        } catch (Throwable t) {
            // A report that cannot be parsed or rewritten is also deleted by send().
            return false;
        }
    }

    /**
     * Parses marker lines: ts, version_name, version_code, buildsig.
     * Older markers may have fewer lines.
     */
    private static String[] readMarker(File f) {
        try {
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            try {
                // Reads at most 512 bytes; anything past that is not read.
                byte[] buf = new byte[(int) Math.min(512, raf.length())];
                raf.readFully(buf);
                // Trimming first drops trailing newlines. For example, "123\n1.0.241\n357\n\n"
                // gives 3 lines, and an empty build id simply disappears.
                String[] lines = new String(buf, "UTF-8").trim().split("\n");
                for (int i = 0; i < lines.length; i++) lines[i] = lines[i].trim();
                return lines;
            } finally { raf.close(); }
        } catch (Exception e) {
            // meta[0] is "", so sessionStart becomes 0. Length 1 means no version fields.
            return new String[] { "" };
        }
    }

    private static File dir(Context ctx) {
        // A failed mkdirs is only logged. Writes into it then throw to their callers.
        File d = new File(ctx.getFilesDir(), DIR);
        if (!d.exists() && !d.mkdirs()) Log.w(TAG, "не создал " + d);
        return d;
    }

    /** End of the game log (samp_log.txt), or a placeholder if there is none. */
    private static String gameLogTail(Context ctx) {
        File log = new File(ctx.getExternalFilesDir(null), "samp_log.txt");
        if (!log.exists() || log.length() == 0) return "(игрового лога нет)";
        return readTail(log, LOG_TAIL);
    }

    /** Последние {@code bytes} байт файла как utf-8, первая (обрезанная) строка отброшена. */
    private static String readTail(File f, int bytes) {
        try {
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            try {
                // For example, a 20000-byte file with bytes=16000 starts at 4000. A smaller file
                // is read whole and nothing is dropped.
                long start = Math.max(0, raf.length() - bytes);
                raf.seek(start);
                byte[] buf = new byte[(int) (raf.length() - start)];
                raf.readFully(buf);
                int off = 0;
                // Dropping the partial line also avoids starting inside a multi-byte UTF-8
                // character.
                if (start > 0) { // from the middle — throw away the first (probably truncated) line
                    while (off < buf.length && buf[off] != '\n') off++;
                    // Skips the newline itself. A tail with no newline yields an empty string.
                    off += (off < buf.length) ? 1 : 0;
                }
                return new String(buf, off, buf.length - off, "UTF-8");
            } finally { raf.close(); }
        } catch (Exception e) {
            // Returned as text so the report is still written.
            return "(файл не прочитан: " + e + ")";
        }
    }

    /** Truncates the string to {@code max} chars, marking the cut. */
    private static String cut(String s, int max) {
        // Counts chars, not bytes. The appended mark makes the result longer than max.
        return s.length() > max ? s.substring(0, max) + "\n…обрезано" : s;
    }
}
