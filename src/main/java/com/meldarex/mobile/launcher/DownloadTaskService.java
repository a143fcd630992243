/*
 * Stops the game-file work once the user removes the app's task. GameFilesWorker starts and stops
 * this service around its run so that onTaskRemoved can fire, and START_NOT_STICKY keeps the
 * system from recreating it.
 */
package com.meldarex.mobile.launcher;

import I0.s_2;

import R0.k_2;

import Y5.C0_2;

public final class DownloadTaskService extends android.app.Service {
    @Override
    public final void onTaskRemoved(android.content.Intent rootIntent) {
        s_2 workManager = s_2.v(this);

        // cancel the launcher's game file work
        C0_2.h(workManager.j.m, "CancelWorkByName_launcher-game-files", (k_2) workManager.l.b,
            new J7.k_2(2, workManager));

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
