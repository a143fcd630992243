/*
 * Runs as a WorkManager worker that checks, downloads and finishes game files in the app's
 * external files directory, then compares the installed version against a remotely fetched client
 * configuration. doWork moves itself into the foreground with the notification from
 * buildForegroundInfo and keeps DownloadTaskService running for its duration so that removing the
 * task cancels the work. It publishes a "downloading" stage while fetching and ends with a "ready"
 * or "outdated" stage. onStopped interrupts the thread recorded through setThread; both are
 * synchronized so the interrupt never reaches a thread that has already been cleared.
 */
package com.meldarex.mobile.launcher;

import H0.l_2;
import H0.q_2;
import H0.s_2;
import H0.t_2;

import Q0.f_2;

import R0.k_2;
import R0.r_2;
import R0.u_2;

import Y5.C0_2;

import android.os.Build;

import androidx.work.Worker;

import core.ClientConfig;
import core.GameFiles;

import java.io.InterruptedIOException;
import java.util.LinkedHashMap;
import java.util.UUID;

import notifications.NotificationChannels;

import progress.ProgressCallback;

public final class GameFilesWorker extends Worker {
    /**
     * The thread currently running doWork, or null outside it; it is set and read only under the
     * worker's monitor.
     */
    public Thread thread;
    public long lastProgressTime;

    public GameFilesWorker(android.content.Context ctx, androidx.work.WorkerParameters ps) {
        super(ctx, ps);
    }

    @Override
    public final t_2 doWork() {
        android.content.Context ctx = a;
        setThread(Thread.currentThread());

        try {
            java.io.File sampDir = ctx.getExternalFilesDir(null);

            l_2 foregroundInfo = buildForegroundInfo("Checking game files", 0, 0);
            R0.s_2 foregroundUpdater = b.h;
            UUID workId = b.a;
            // The get() call blocks until the foreground request has been handled, so the
            // notification is showing before any file work starts.
            T1.a_2.h((k_2) foregroundUpdater.a.b, "setForegroundAsync",
                new r_2(foregroundUpdater, workId, foregroundInfo, ctx)).get();

            // When the app has no tasks, no file check is done; the finally block still stops the
            // service and clears the thread.
            if (ctx.getSystemService(android.app.ActivityManager.class).getAppTasks().isEmpty()) {
                return new q_2();
            }

            ctx.startService(new android.content.Intent(ctx, DownloadTaskService.class));

            java.util.ArrayList missing = GameFiles.listMissing(sampDir);
            // -256 means the worker has not been stopped
            if (c.get() != -256) {
                throw new InterruptedIOException();
            }
            if (!missing.isEmpty()) {
                LinkedHashMap<String, Object> progress = new LinkedHashMap<>();
                progress.put("stage", "downloading");
                final H0.h progressData = new H0.h(progress);
                f_2.A(progressData);
                u_2 progressUpdater = b.g;
                UUID id = b.a;
                T1.a_2.h((k_2) progressUpdater.b.b, "updateProgress",
                    new R0.t_2(0, progressUpdater, id, progressData)).get();
                GameFiles.download(missing, new ProgressCallback(this, 3, ctx));
            }

            // Runs even when no file was missing.
            GameFiles.finish(sampDir);

            final org.json.JSONObject clientConfig = new org.json.JSONObject(
                GameFiles.fetch("https://launcher.example/gta/launcher/config.json"))
                    .getJSONObject("client_config");
            final android.content.pm.PackageInfo packageInfo =
                    ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // The installed value must be at least the config's required version code: for
            // example, 120 against a required 121 gives "outdated".
            String stage = C0_2.r(packageInfo) >= ClientConfig.requiredVersionCode(clientConfig)
                    ? "ready" : "outdated";

            LinkedHashMap<String, Object> o = new LinkedHashMap<>();
            o.put("stage", stage);
            final H0.h data = new H0.h(o);
            f_2.A(data);

            return new s_2(data);
        } catch (Exception e) {
            android.util.Log.w("SampLauncher", "Game file check failed", e);
            return new q_2();
        } finally {
            // Runs on every path, including the early return and exceptions, so the task-removal
            // service never outlives the work.
            ctx.stopService(new android.content.Intent(ctx, DownloadTaskService.class));
            setThread(null);
        }
    }

    @Override
    public final synchronized void onStopped() {
        // Null before doWork starts or after it finishes; in that case there is nothing to
        // interrupt.
        if (thread != null)
            thread.interrupt();
    }

    public final synchronized void setThread(Thread thread) {
        this.thread = thread;
    }

    public final l_2 buildForegroundInfo(String title,
            long doneBytes, long totalBytes) {
        android.content.Context ctx = a;

        var nm = (android.app.NotificationManager) ctx.getSystemService(
                android.app.NotificationManager.class);
        // The channel has to exist on API 26+ before the notification can post; it is created
        // again on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(NotificationChannels.gameFiles());

        android.content.Intent launchIntent = new android.content.Intent(ctx, MainActivity.class)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+, and FLAG_UPDATE_CURRENT reuses
        // an existing matching intent.
        android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(
            ctx, 0, launchIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);

        E.u_2 builder = new E.u_2(ctx, "game_files");
        builder.v.icon = 2131230975;
        // The percentage is computed in double and then truncated: 50 of 200 bytes gives 25, shown
        // as "25%"; with a zero or negative total no text is set.
        builder.f = E.u_2.b(totalBytes > 0 ? (int) (doneBytes * 100.0 / totalBytes) + "%" : null);
        builder.e = E.u_2.b(title);
        builder.g = pendingIntent;
        // percent progress, indeterminate while the total size is unknown
        builder.m = 100;
        builder.n = totalBytes > 0 ? (int) (doneBytes * 100.0 / totalBytes) : 0;
        // Only an exact zero total makes the bar indeterminate, as in doWork's first call with 0,
        // 0.
        builder.o = totalBytes == 0;
        builder.d(android.app.Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.d(android.app.Notification.FLAG_ONGOING_EVENT, true);
        // Foreground service types exist from API 29, so older releases get 0.
        return new l_2(7104, builder.a(),
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                : 0);
    }
}
