package com.meldarex.mobile.game.ui.mz;

/**
 * Bridge for the inventory: logging, notifications, sending events and closing
 * the panel.
 */
public final class MzInvBridge {

    /**
     * Levels for notify and log. The interaction screen passes the same 0, 1, 2 codes directly.
     */
    public static final int N_INFO = 0;
    public static final int N_OK = 1;
    public static final int N_ERROR = 2;

    private MzInvBridge() { }

    public static void log(int level, String tag) {
        MzGameUi.log(level, "инвентарь: " + tag);
    }

    public static void notify(int level, String text) {
        MzGameUi.notify(level, text, 0);
    }

    /** Posts an inventory event. */
    public static void send(String event, String value, String payload) {
        MzGameUi.send(event, value, payload);
    }

    /** Closes the screen with the given target, if it is open. */
    public static void close(String target) {
        // Does nothing when no screen with that target is open.
        MzGameScreen screen = MzGameUi.find(target);
        if (screen != null) MzGameUi.closeLocal(screen);
    }

    public static boolean inGame() {
        return MzGameUi.inGame();
    }
}
