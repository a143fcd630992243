/*
 * Shows a compact overlay centred at the top of the screen during a tuning test drive, with a
 * title, a summary line (number of changes, total and range), a countdown timer and a button that
 * sends the driveback event. onCreateView builds the views and keeps info and timer, which onData
 * fills later, so onData relies on the view already existing. Each onData call can reset the
 * deadline from t seconds and restarts one main-thread tick loop that redraws the timer every 250
 * ms until it reaches zero. onClosed cancels that loop, and Back, requestClose and the button all
 * send the same event instead of closing the screen here.
 */
package com.meldarex.mobile.game.ui.mz;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.meldarex.mobile.R;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Тест-драйв с тюнингом — компактная панель с таймером у верхнего края экрана.
 * Кнопка «В ателье» шлёт driveback.
 */
public class MzTuneDriveScreen extends MzGameScreen
{
    /**
     * Bound to the main looper so tick can touch views; also used to cancel pending ticks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Deadline on the elapsedRealtime clock, so changes to the wall-clock time do not shift the
     * countdown.
     */
    private long endAt;
    /**
     * Scale factor set in onCreateView; px and text read it, so it must be set before any view is
     * built.
     */
    private float sdp;
    private TextView info, timer;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Rounds remaining milliseconds up to whole seconds: 1500 ms gives (1500+999)/1000 =
            // 2, shown as 0:02; a past deadline clamps to 0.
            long left = Math.max(0, (endAt - android.os.SystemClock.elapsedRealtime() + 999) / 1000);
            timer.setText(String.format(Locale.ROOT, "%d:%02d", left / 60, left % 60));
            timer.setTextColor(left <= 10 ? 0xFFFF5A5A : 0xFFFFFFFF);
            // Stops rescheduling once 0:00 has been drawn; a later onData starts it again.
            if (left > 0) handler.postDelayed(this, 250);
        }
    };

    @Override protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        Context ctx = container.getContext();
        sdp = MzSetWidgets.sdp(ctx, 1f);
        Typeface bold = font(ctx, R.font.montserrat_bold);
        Typeface medium = font(ctx, R.font.montserrat_medium);

        FrameLayout root = new PassFrame(ctx);
        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(px(10), px(5), px(5), px(5));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE6272537);
        // Math.max keeps the border at least 1 pixel when a small scale rounds 0.7 down to 0.
        bg.setStroke(Math.max(1, px(0.7f)), 0x66B6FF3C);
        bg.setCornerRadius(px(8));
        panel.setBackground(bg);
        panel.setClickable(true);   // касание по панели не проваливается в игру

        LinearLayout left = new LinearLayout(ctx);
        left.setOrientation(LinearLayout.VERTICAL);
        left.addView(text(ctx, "ТЕСТ-ДРАЙВ С ТЮНИНГОМ", 0x99F1F1F1, 6f, bold));
        info = text(ctx, "", 0xFFF1F1F1, 7.5f, medium);
        left.addView(info);
        panel.addView(left);

        timer = text(ctx, "0:00", 0xFFFFFFFF, 13f, bold);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
        tp.leftMargin = tp.rightMargin = px(10);
        panel.addView(timer, tp);

        TextView back = text(ctx, "В АТЕЛЬЕ", 0xFF272537, 7.5f, bold);
        back.setGravity(Gravity.CENTER);
        back.setPadding(px(10), 0, px(10), 0);
        GradientDrawable bb = new GradientDrawable();
        bb.setColor(0xFFB6FF3C);
        bb.setCornerRadius(px(5));
        back.setBackground(bb);
        back.setOnClickListener(v -> MzGameUi.send("tuning", "driveback", ""));
        // The button's height is fixed at 24 scaled units, while its width follows its text.
        panel.addView(back, new LinearLayout.LayoutParams(-2, px(24)));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        lp.topMargin = px(6);
        root.addView(panel, lp);
        return root;
    }

    @Override protected void onData(JSONObject d, boolean converting)
    {
        if (!converting && !d.has("t")) try {
            d = new JSONObject("{\"t\":180,\"n\":3,\"sum\":1546300,\"r\":450}");
        } catch (Exception ignored) {}

        // Without t, the previous deadline is kept and only the summary text changes.
        if (d.has("t")) endAt = android.os.SystemClock.elapsedRealtime() + d.optInt("t") * 1000L;
        int n = d.optInt("n");
        // Uses the full singular word when n ends in 1 but not in 11 (1, 21, 101); otherwise, for
        // example 11 or 3, uses the abbreviated form.
        info.setText(n + " " + ((n % 10 == 1 && n % 100 != 11) ? "изменение" : "изм.") + " · "
                + MzTuneCart.rub(d.optLong("sum")) + " · до " + d.optInt("r") + " м");
        // Removing first keeps exactly one tick loop running when onData arrives repeatedly.
        handler.removeCallbacks(tick);
        handler.post(tick);
        if (!converting) MzGameUi.log(1, "tuning: тест-драйв с корзиной показан (" + d.optInt("t") + " с)");
    }

    @Override public void requestClose()
    {
        MzGameUi.send("tuning", "driveback", "");
    }

    /** «Назад» — то же, что кнопка «В ателье» */
    @Override protected boolean onBack() { requestClose(); return true; }

    @Override protected void onClosed() { handler.removeCallbacks(tick); }

    private TextView text(Context ctx, String s, int color, float sp, Typeface f)
    {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextColor(color);
        // Size is given in raw pixels scaled by sdp, so text scales with the layout rather than
        // with the system font size.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * sdp);
        if (f != null) t.setTypeface(f);
        t.setIncludeFontPadding(false);
        return t;
    }

    private int px(float dp) { return Math.round(dp * sdp); }

    private static Typeface font(Context ctx, int resId)
    {
        // Any failure falls back to the default bold face, for the medium weight too.
        try { return ResourcesCompat.getFont(ctx, resId); }
        catch (Throwable ignored) { return Typeface.DEFAULT_BOLD; }
    }

    /** Панель поверх 3D, касание мимо панели пролетает в игру */
    static final class PassFrame extends FrameLayout
    {
        PassFrame(Context ctx) { super(ctx); }

        /**
         * Returning false for every event keeps this frame from consuming touches, so only the
         * clickable panel takes them.
         */
        @Override public boolean onTouchEvent(MotionEvent e) { return false; }
    }
}
