/*
 * Stops the game-file work once the user removes the app's task. GameFilesWorker starts and stops
 * this service around its run so that onTaskRemoved can fire, and START_NOT_STICKY keeps the
 * system from recreating it.
 */
package com.meldarex.mobile.launcher;

import androidx.work.WorkManager;

public final class DownloadTaskService extends android.app.Service {
    @Override
    public final void onTaskRemoved(android.content.Intent rootIntent) {
        WorkManager workManager = WorkManager.getInstance(this);

        // cancel the launcher's game file work
        workManager.cancelUniqueWork("launcher-game-files");

        stopSelf();
    }

    @Override
    public final int onStartCommand(android.content.Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public final android.os.IBinder onBind(android.content.Intent intent) {
        return null;
    }
}
