/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics is not served here,
 * and there is no crash service to send to). It keeps the custom keys and log lines it is given
 * and writes each to the Android log under the tag "Crashlytics"; nothing leaves the device.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> keys = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();
    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "collection " + (enabled ? "enabled" : "disabled"));
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, String.valueOf(value));
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
        Log.i(TAG, "key " + key + "=" + value);
    }

    public synchronized void log(String message) {
        logs.add(message);
        Log.i(TAG, "log " + message);
    }
}
