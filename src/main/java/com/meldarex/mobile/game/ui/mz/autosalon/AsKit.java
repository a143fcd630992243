package com.meldarex.mobile.game.ui.mz.autosalon;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.mz.MzUi;

/**
 * View and format kit of the autosalon windows (garage, autosalon, test drive). Sizes are design
 * units scaled by sdp; text sizes use the same scale in raw pixels.
 */
final class AsKit {

    final Activity a;
    /** Pixels in one design unit (R.dimen._1sdp). */
    final float sdp;
    final Typeface medium, bold;

    AsKit(Activity a) {
        this.a = a;
        sdp = a.getResources().getDimension(R.dimen._1sdp);
        medium = font(a, R.font.montserrat_medium);
        bold = font(a, R.font.montserrat_bold);
    }

    private static Typeface font(Activity a, int id) {
        // A font that fails to load falls back to the system face of the same weight.
        try {
            Typeface t = ResourcesCompat.getFont(a, id);
            if (t != null) return t;
        } catch (Throwable ignored) { }
        return id == R.font.montserrat_bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }

    /** Design units to whole pixels. */
    int px(float v) {
        return Math.round(v * sdp);
    }

    LinearLayout col() {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    LinearLayout row() {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** Empty spacer of w x h design units. */
    View space(float w, float h) {
        View v = new View(a);
        v.setLayoutParams(new LinearLayout.LayoutParams(px(w), px(h)));
        return v;
    }

    /** Single-line label; callers turn wrapping on with setSingleLine(false). */
    TextView text(String s, float size, int color, boolean isBold) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * sdp);
        t.setTypeface(isBold ? bold : medium);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        return t;
    }

    /** Centred bold label on a rounded fill; radius in design units. */
    TextView button(String s, float size, int bg, int fg, float radius) {
        TextView b = text(s, size, fg, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(px(8), 0, px(8), 0);
        b.setBackground(round(bg, px(radius)));
        return b;
    }

    static GradientDrawable round(int color, int radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    static Drawable stroke(int fill, int strokeColor, int widthPx, int radiusPx) {
        GradientDrawable d = round(fill, radiusPx);
        d.setStroke(widthPx, strokeColor);
        return d;
    }

    static void gone(View v, boolean gone) {
        v.setVisibility(gone ? View.GONE : View.VISIBLE);
    }

    /** Amount with thousands spaced, no currency sign: 25000 gives "25 000". */
    static String money(long v) {
        return MzUi.money(v);
    }
}
