package com.meldarex.mobile.game.ui.shop;

import com.meldarex.mobile.game.ui.mz.MzUserMenuBridge;

/**
 * The shop's way to the game: log lines, toasts and the in-game check. The shop is opened from the
 * user menu, so it goes through that menu's public bridge (MzGameUi keeps these package-private).
 */
final class ShopNative {
    private ShopNative() {
    }

    /** Log line, severity 0..3 as in MzGameUi.log. */
    static void log(int severity, String msg) {
        MzUserMenuBridge.log(severity, "магазин: " + msg);
    }

    /** Toast over the game: 0 info, 1 ok, 2 error. */
    static void notify(int type, String msg) {
        MzUserMenuBridge.notify(type, msg);
    }

    /** True when the native game side is linked; false in preview, where ShopDemo answers. */
    static boolean inGame() {
        return MzUserMenuBridge.inGame();
    }
}
