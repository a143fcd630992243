package com.meldarex.mobile.launcher.mz;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The launcher's login session, one per process: the API token and the account's coin balance.
 * Kept in SharedPreferences, so the game activity sees what the launcher saved.
 */
public final class MzSession {

    private static final String PREFS = "mz_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_GC = "gc";

    private static final MzSession INSTANCE = new MzSession();

    /** Application context; null until the first attach. */
    private Context app;
    private volatile String token = "";
    private volatile int gc;

    private MzSession() {}

    public static MzSession get() {
        return INSTANCE;
    }

    /**
     * Binds the session to the application and loads the saved state. Only the first call loads:
     * later calls (every launcher screen and the game activity make one) keep what is in memory.
     */
    public synchronized void attach(Context c) {
        if (app != null || c == null) return;
        app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        SharedPreferences p = prefs();
        token = p.getString(KEY_TOKEN, "");
        gc = p.getInt(KEY_GC, 0);
    }

    /** Bearer token of the API; "" when not logged in. */
    public String token() {
        return token;
    }

    /** Account coin balance, as the server last reported it; saved at once. */
    public void setGc(int gc) {
        this.gc = gc;
        SharedPreferences p = prefs();
        if (p != null) p.edit().putInt(KEY_GC, gc).apply();
    }

    private SharedPreferences prefs() {
        return app == null ? null : app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
