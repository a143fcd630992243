package com.meldarex.mobile.game;

import android.os.Bundle;

import com.dranofen.client.GameActivity;
import com.meldarex.mobile.R;

/**
 * The game activity that every launcher starts: the multiplayer layer over the engine host. It
 * holds the in-game UI (ui_layout) and starts the helpers that the engine drives: voice capture
 * and the Wi-Fi lock while the game is in front.
 */
public class SAMP extends GameActivity {
    /** The running game activity, or null before the first onCreate. */
    public static SAMP getInstance() {
        return (SAMP) gameInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_render_screen);
        MzVoiceCapture.attach(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        NetWifiLock.acquire(this);
    }

    @Override
    public void onPause() {
        NetWifiLock.release();
        super.onPause();
    }
}
