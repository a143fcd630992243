package com.meldarex.mobile.game;

import com.dranofen.client.GameActivity;

/** The game activity that every launcher starts: the multiplayer layer over the engine host. */
public class SAMP extends GameActivity {
}
