/*
 * Keeps one Wi-Fi lock for the game and reports its mode and held state to native code. acquire
 * creates the lock on first use and reuses it afterwards. It picks low-latency mode on Android Q
 * and later, and high-performance mode on earlier versions. release drops the lock without
 * reporting to native code.
 */
package com.meldarex.mobile.game;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

/**
 * Держит WifiLock и сообщает нативу режим и состояние блокировки.
 */
final class NetWifiLock {

    private static final String TAG = "NetWifiLock";
    private static WifiManager.WifiLock sLock;
    /**
     * -1 until a lock is created, and also the mode reported on any failure.
     */
    private static int sMode = -1;

    private NetWifiLock() {
    }

    static void acquire(Context context) {
        try {
            if (sLock == null) {
                WifiManager wm = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wm == null) {
                    report(-1, false);
                    return;
                }
                sMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                sLock = wm.createWifiLock(sMode, "mz:game");
                // The lock is not reference counted, so a single release frees it however many
                // times acquire ran.
                sLock.setReferenceCounted(false);
            }
            if (!sLock.isHeld()) {
                sLock.acquire();
            }
            // Reports the actual held state after acquiring instead of assuming the acquire
            // succeeded.
            report(sMode, sLock.isHeld());
        } catch (Throwable t) {
            Log.w(TAG, "wifi lock: " + t);
            report(-1, false);
        }
    }

    static void release() {
        try {
            if (sLock != null && sLock.isHeld()) {
                sLock.release();
            }
        } catch (Throwable t) {
            Log.w(TAG, "wifi lock release: " + t);
        }
    }

    private static void report(int mode, boolean held) {
        try {
            nativeWifiLock(mode, held);
        } catch (Throwable ignored) {
        }
    }


    private static native void nativeWifiLock(int mode, boolean held);
}
