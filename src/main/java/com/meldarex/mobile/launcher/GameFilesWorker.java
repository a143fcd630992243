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

import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.config.AppEndpoints;

import core.ClientConfig;
import core.GameFiles;

import java.io.InterruptedIOException;
import java.util.LinkedHashMap;

import notifications.NotificationChannels;

import progress.ProgressCallback;

import samp.launcher.activity.MainActivity;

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
    public final Result doWork() {
        android.content.Context ctx = getApplicationContext();
        setThread(Thread.currentThread());

        try {
            java.io.File sampDir = ctx.getExternalFilesDir(null);

            ForegroundInfo foregroundInfo = buildForegroundInfo("Checking game files", 0, 0);
            // The get() call blocks until the foreground request has been handled, so the
            // notification is showing before any file work starts.
            setForegroundAsync(foregroundInfo).get();

            // When the app has no tasks, no file check is done; the finally block still stops the
            // service and clears the thread.
            if (ctx.getSystemService(android.app.ActivityManager.class).getAppTasks().isEmpty()) {
                return Result.failure();
            }

            ctx.startService(new android.content.Intent(ctx, DownloadTaskService.class));

            java.util.ArrayList missing = GameFiles.listMissing(sampDir);
            if (isStopped()) {
                throw new InterruptedIOException();
            }
            if (!missing.isEmpty()) {
                LinkedHashMap<String, Object> progress = new LinkedHashMap<>();
                progress.put("stage", "downloading");
                setProgressAsync(new Data.Builder().putAll(progress).build()).get();
                GameFiles.download(missing, new ProgressCallback(this, 3, ctx));
            }

            // Runs even when no file was missing.
            GameFiles.finish(sampDir);

            final org.json.JSONObject clientConfig = new org.json.JSONObject(
                GameFiles.fetch(AppEndpoints.clientConfigUrl(ctx)))
                    .getJSONObject("client_config");
            final android.content.pm.PackageInfo packageInfo =
                    ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // The installed value must be at least the config's required version code: for
            // example, 120 against a required 121 gives "outdated".
            String stage = PackageInfoCompat.getLongVersionCode(packageInfo) >= ClientConfig.requiredVersionCode(clientConfig)
                    ? "ready" : "outdated";

            LinkedHashMap<String, Object> o = new LinkedHashMap<>();
            o.put("stage", stage);
            return Result.success(new Data.Builder().putAll(o).build());
        } catch (Exception e) {
            android.util.Log.w("SampLauncher", "Game file check failed", e);
            return Result.failure();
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

    public final ForegroundInfo buildForegroundInfo(String title,
            long doneBytes, long totalBytes) {
        android.content.Context ctx = getApplicationContext();

        var nm = ctx.getSystemService(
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

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "game_files");
        builder.setSmallIcon(2131230975);
        // The percentage is computed in double and then truncated: 50 of 200 bytes gives 25, shown
        // as "25%"; with a zero or negative total no text is set.
        builder.setContentText(totalBytes > 0 ? (int) (doneBytes * 100.0 / totalBytes) + "%" : null);
        builder.setContentTitle(title);
        builder.setContentIntent(pendingIntent);
        // percent progress, indeterminate while the total size is unknown
        // Only an exact zero total makes the bar indeterminate, as in doWork's first call with 0,
        // 0.
        builder.setProgress(100, totalBytes > 0 ? (int) (doneBytes * 100.0 / totalBytes) : 0,
            totalBytes == 0);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        // Foreground service types exist from API 29, so older releases get 0.
        return new ForegroundInfo(7104, builder.build(),
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                : 0);
    }
}
