/*
 * Defines the shared palette, plus helpers that derive translucent accents, pick a readable text
 * color and build the accent gradient.
 */
package com.meldarex.mobile.game.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public final class MzStyle {
    private MzStyle() {}

    public static final int BG = 0xFF12140F;
    public static final int ACCENT = 0xFFB6FF3C;
    public static final int ACCENT_2 = 0xFF6BE85A;
    public static final int ACCENT_DIM = 0x66B6FF3C;
    public static final int ON_ACCENT = 0xFF12140F;

    /**
     * Masks alpha to its low byte and places it over the accent's RGB, so accent(0x66) equals
     * ACCENT_DIM and accent(0x1FF) acts like 0xFF.
     */
    public static int accent(int alpha) {
        return ((alpha & 0xFF) << 24) | 0x00B6FF3C;
    }

    /**
     * Weighted luma in 0..1: ACCENT comes to about 0.83, above 0.6, so dark ON_ACCENT text is
     * returned, while the near-black BG gets white.
     */
    public static int onColor(int bg) {
        double lum = (Color.red(bg) * 0.299 + Color.green(bg) * 0.587 + Color.blue(bg) * 0.114) / 255.0;
        return lum > 0.6 ? ON_ACCENT : Color.WHITE;
    }

    public static GradientDrawable primary(float radius) {
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ACCENT, ACCENT_2});
        d.setCornerRadius(radius);
        return d;
    }
}
