/*
 * Shows the API error screen; reconnect finishes it and opens the splash. It has no backTarget, so
 * system back does nothing here.
 */
package com.meldarex.mobile.launcher.mz;

import android.os.Bundle;

import com.meldarex.mobile.R;

/**
 * Экран ошибки API: «переподключиться» возвращает на сплэш.
 */
public class MzApiErrorActivity extends MzActivity {

    @Override
    protected MzNav.Screen screen() { return MzNav.Screen.API_ERROR; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.mz_api_error);

        MzUi.click(findViewById(R.id.launcher_api_reconnect), new Runnable() { @Override public void run() { MzNav.goAndFinish(MzApiErrorActivity.this, MzNav.Screen.SPLASH); }});
    }
}
