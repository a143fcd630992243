package com.meldarex.mobile.game.ui.usermenu;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.ui.MzStyle;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.Locale;

/**
 * View kit of the user menu: sizes in sdp, the menu's fonts, labels, buttons, inputs and
 * rounded backgrounds. Every size argument is in sdp units unless its name says px.
 */
final class UmKit {
    private static final Locale RU = new Locale("ru");

    private final Context ctx;
    /** Pixels in one sdp. */
    final float sdp;
    final Typeface black, bold, medium, regular;

    UmKit(Context ctx) {
        this.ctx = ctx;
        sdp = ctx.getResources().getDimension(R.dimen._1sdp);
        black = ResourcesCompat.getFont(ctx, R.font.montserrat_black);
        bold = ResourcesCompat.getFont(ctx, R.font.montserrat_bold);
        medium = ResourcesCompat.getFont(ctx, R.font.montserrat_medium);
        regular = Typeface.DEFAULT;
    }

    /** sdp units to whole pixels. */
    int px(float sdpUnits) {
        return Math.round(sdpUnits * sdp);
    }

    /** One-line label, cut with an ellipsis when too long. */
    TextView line(String t, float sp, int color, Typeface tf) {
        TextView v = text(t, sp, color, tf);
        v.setSingleLine(true);
        v.setMaxLines(1);
        v.setEllipsize(TextUtils.TruncateAt.END);
        return v;
    }

    /** Wrapping text. */
    TextView text(String t, float sp, int color, Typeface tf) {
        TextView v = new TextView(ctx);
        v.setText(t);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * sdp);
        v.setTextColor(color);
        v.setTypeface(tf);
        v.setIncludeFontPadding(false);
        return v;
    }

    /**
     * Button label in upper case: primary is the mint gradient with dark text, secondary a light
     * outline with white text.
     */
    TextView button(String label, boolean primary) {
        TextView b = line(label.toUpperCase(RU), 7.5f, primary ? MzStyle.ON_ACCENT : 0xFFFFFFFF, black);
        b.setGravity(Gravity.CENTER);
        b.setPadding(px(8), 0, px(8), 0);
        b.setBackground(primary ? MzStyle.primary(4 * sdp) : box(0x14FFFFFF, 0x66FFFFFF, 0.8f, 4));
        return b;
    }

    /** A dimmed button for a feature that is not there yet; the caller decides what a tap does. */
    TextView soon(String label) {
        TextView b = line(label.toUpperCase(RU), 7.5f, 0x66FFFFFF, black);
        b.setGravity(Gravity.CENTER);
        b.setPadding(px(8), 0, px(8), 0);
        b.setBackground(box(0x0AFFFFFF, 0x26FFFFFF, 0.8f, 4));
        return b;
    }

    /**
     * Text field on a dark outlined box, at most {@code maxLength} characters. A multi-line field
     * starts at the top left; a one-line field shows the Done key on the keyboard.
     */
    EditText input(String hint, boolean multiline, int maxLength) {
        EditText e = new EditText(ctx);
        e.setHint(hint);
        e.setHintTextColor(0x66FFFFFF);
        e.setTextColor(0xFFFFFFFF);
        e.setTextSize(TypedValue.COMPLEX_UNIT_PX, 7.5f * sdp);
        e.setTypeface(medium);
        e.setIncludeFontPadding(false);
        e.setBackground(box(0x14FFFFFF, 0x33FFFFFF, 0.8f, 4));
        e.setPadding(px(8), px(4), px(8), px(4));
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // The game runs in landscape: keep the field on screen instead of the full-screen editor.
        int ime = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        if (multiline) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            e.setSingleLine(false);
            e.setGravity(Gravity.TOP | Gravity.START);
            e.setImeOptions(ime);
        } else {
            e.setInputType(InputType.TYPE_CLASS_TEXT);
            e.setSingleLine(true);
            e.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            e.setImeOptions(ime | EditorInfo.IME_ACTION_DONE);
        }
        return e;
    }

    /**
     * Rounded box: {@code fill} 0 is transparent, and the outline is drawn only when both its
     * colour and width are non-zero (never thinner than 1 px).
     */
    Drawable box(int fill, int strokeColor, float strokeWidthSdp, float radiusSdp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        if (strokeColor != 0 && strokeWidthSdp > 0) {
            d.setStroke(Math.max(1, Math.round(strokeWidthSdp * sdp)), strokeColor);
        }
        d.setCornerRadius(radiusSdp * sdp);
        return d;
    }

    /** Filled rounded rectangle; the radius is already in px. */
    static Drawable round(int color, float radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    /**
     * Keeps the text on one line, shrinking it below its set size when it is wider than the view.
     * Re-fits on every layout and text change; the set size is the upper bound.
     */
    static void fitWidth(final TextView t) {
        t.setMaxLines(1);
        final float max = t.getTextSize();
        final Runnable fit = () -> {
            int avail = t.getWidth() - t.getCompoundPaddingLeft() - t.getCompoundPaddingRight();
            if (avail <= 0) return;
            Paint p = new Paint(t.getPaint());
            p.setTextSize(max);
            float w = p.measureText(String.valueOf(t.getText()));
            float size = w > avail ? max * avail / w : max;
            // Only a real change is applied, so the relayout it causes ends the loop.
            if (Math.abs(size - t.getTextSize()) > 0.5f) {
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        };
        // Posted, so the size is not changed in the middle of a layout pass.
        t.addOnLayoutChangeListener((v, l, tp, r, b, ol, ot, or, ob) -> t.post(fit));
        t.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { t.post(fit); }
        });
    }

    /** Hides the soft keyboard opened for {@code v}'s window. */
    static void hideIme(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /** Digit grouping with spaces: 100000 → «100 000». */
    static String money(long v) {
        return MzUi.money(v);
    }
}
