/*
 * Runs CacheSync on a background thread, shows its progress, and moves on to PERMISSIONS once sync
 * succeeds and data/gta.dat exists. Progress and the result are posted to the main thread and
 * delivered to whatever instance is stored in the static host at that moment. This lets a
 * recreated screen keep receiving updates from a sync started by an earlier one, while the static
 * running flag stops a second sync from starting. On failure the reason is shown with a retry
 * button, and a report is sent unless it repeats the previous one.
 */
package com.meldarex.mobile.launcher.mz;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.CacheSync;
import com.meldarex.mobile.launcher.CrashReporter;

import java.io.File;

/**
 * Загрузка игровых данных через CacheSync с показом прогресса
 * и, если включена, мини-игрой на время загрузки.
 */
public class MzDownloadActivity extends MzActivity {

    private TextView percent, status, current;
    private ProgressBar bar;
    private MzButton retry;
    private MzMiniGame miniGame;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * True from the start of a sync until CacheSync.sync returns. It is shared by all instances,
     * so a new instance calling start during a sync only attaches through host.
     */
    private static volatile boolean running;
    // Подпись последнего отправленного отчёта: одинаковые не повторяем.
    private static volatile String lastReported = "";
    // Текущий экземпляр экрана: сюда поток синхронизации шлёт прогресс и результат.
    private static volatile MzDownloadActivity host;

    @Override protected MzNav.Screen screen() { return MzNav.Screen.DOWNLOAD; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        boolean game = MzMiniGame.wanted(this);
        setContentView(game ? R.layout.mz_download_with_mini_game
                            : R.layout.mz_download);
        if (game) miniGame = MzMiniGame.attach(this);

        percent = findViewById(R.id.download_progress);
        status = findViewById(R.id.download_help_text1);
        current = findViewById(R.id.download_current_file);
        bar = findViewById(R.id.download_progress_bar);
        retry = findViewById(R.id.download_retry);

        MzUi.tap(findViewById(R.id.news_button), () -> {
            Bundle nb = new Bundle();
            nb.putString("mz_back", screen().name());
            MzNav.go(this, MzNav.Screen.NEWS, nb, false);
        });
        MzUi.click(retry, () -> { retry.setVisibility(View.GONE); start(); });
        // Set before start so that updates posted by the new thread already find this instance.
        host = this;
        start();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so a newer instance that replaced this one keeps
        // receiving updates.
        if (host == this) host = null;
        super.onDestroy();
    }

    private void start() {
        if (running) return;
        running = true;
        status.setText(R.string.mz_checking_game_updates);
        current.setSingleLine(true); current.setText("");
        Context app = getApplicationContext();
        // A one-element array lets the progress callback record the failure reason for the code
        // that runs after sync returns.
        String[] failure = {null};
        new Thread(() -> {
            boolean ok = CacheSync.sync(this, new CacheSync.Progress() {
                @Override public void onPart(int part, int total, String name,
                                             long got, long size, String item) {
                    // The product is computed as a long before dividing: 30 MiB of 120 MiB gives
                    // 25, and an unknown size of 0 shows 0.
                    int p = size > 0 ? (int) (100 * got / size) : 0;
                    // вторая строка — имя файла и сколько скачано
                    String head = total > 1
                            ? getString(R.string.mz_download_part, item, part, total)
                            : item;
                    // Sizes are shown in whole MiB, truncated: 1572864 of 3145728 bytes reads as 1
                    // of 3.
                    String detail = size > 0
                            ? getString(R.string.mz_download_detail, name,
                                    got / (1024 * 1024), size / (1024 * 1024))
                            : name;
                    ui.post(() -> {
                        // Reads host when the update runs rather than using the instance that
                        // started the thread, and drops the update if no live screen exists.
                        MzDownloadActivity a = host;
                        if (a == null || a.isFinishing() || a.isDestroyed()) return;
                        a.percent.setText(a.getString(R.string.mz_percent, p));
                        a.bar.setProgress(p);
                        a.status.setText(head);
                        a.current.setText(detail);
                        if (a.miniGame != null) a.miniGame.onProgress(name, got, size);
                    });
                }

                @Override public void onFail(String reason) { failure[0] = reason; }

                @Override public void onDone(int files, long bytes) { }
            });
            // Cleared before the result is posted, so a retry tapped from the failure state can
            // start a new sync.
            running = false;
            // Успех синхронизации ещё проверяем наличием data/gta.dat.
            boolean done = ok && isGameDataPresent();
            // При провале — отчёт с причиной и последней ошибкой синхронизации,
            // без повторов одинаковых.
            if (!done) {
                // A reason recorded by CacheSync wins; otherwise one of two fixed texts is picked
                // by whether sync itself returned true.
                String reason = failure[0] != null ? failure[0]
                        : (ok ? "\u043f\u043e\u0441\u043b\u0435 \u0441\u0432\u0435\u0440\u043a\u0438 \u043d\u0435\u0442 data/gta.dat"
                              : "\u0441\u0432\u0435\u0440\u043a\u0430 \u043a\u0435\u0448\u0430 \u043d\u0435 \u043f\u0440\u043e\u0448\u043b\u0430");
                String lastFailure = CacheSync.lastFailure();
                // The signature keeps only the first line of the last sync error, so reports that
                // differ only in later lines count as repeats. Because lastReported is static,
                // this holds across instances and retries.
                String sig = reason + "|" + lastFailure.split("\n", 2)[0];
                if (!sig.equals(lastReported)) {
                    lastReported = sig;
                    CrashReporter.report(app, "setup", reason, lastFailure);
                }
            }
            ui.post(() -> {
                MzDownloadActivity a = host;
                if (a == null || a.isFinishing() || a.isDestroyed()) return;
                if (done) {
                    a.percent.setText(R.string.mz_hundred_percent);
                    a.bar.setProgress(100);
                    a.status.setText(R.string.mz_download_done);
                    // Мини-игра может задержать переход и сама вызвать next().
                    if (a.miniGame == null
                            || !a.miniGame.holdOnDone(() -> a.next())) a.next();
                } else {
                    a.status.setText(R.string.mz_download_failed);
                    // The failure text may span several lines, so the single-line mode set by
                    // start is lifted here.
                    a.current.setSingleLine(false);
                    a.current.setMaxLines(3);
                    a.current.setText(failure[0] != null ? failure[0] : "");
                    a.retry.setVisibility(View.VISIBLE);
                }
            });
        }, "mz-cache-sync").start();
    }

    private boolean isGameDataPresent() {
        File d = getExternalFilesDir(null);
        return d != null && new File(d, "data/gta.dat").exists();
    }

    private void next() {
        MzNav.goAndFinish(this, MzNav.Screen.PERMISSIONS);
    }
}
