package com.meldarex.mobile.launcher.mz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.Layout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Общие UI-хелперы лаунчера и игровых экранов mz: обработчики нажатий, отступы в dp,
 * формат денег и дат, иммерсивный режим и градиент текста.
 */
public final class MzUi {

    /** Scale of a pressed view under {@link #tap}. */
    private static final float PRESS_SCALE = 0.95f;
    private static final long PRESS_DOWN_MS = 70;
    private static final long PRESS_UP_MS = 120;

    /** Repeated clicks on the same view within this window are dropped by {@link #click}. */
    private static final long CLICK_GUARD_MS = 400;

    /** Values above this are taken as milliseconds by {@link #date}, below it as seconds. */
    private static final long MILLIS_FROM = 100_000_000_000L;

    private MzUi() {}

    /**
     * Нажатие с короткой обратной связью: вид чуть сжимается под пальцем.
     * Обработчик ставится через setOnClickListener; null-вид пропускается.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void tap(View v, final Runnable r) {
        if (v == null) return;
        if (r == null) {
            v.setOnClickListener(null);
            return;
        }
        v.setOnTouchListener((view, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A view that gets no click (disabled, or its listener cleared later) is
                    // not squeezed either.
                    if (!view.isEnabled() || !view.hasOnClickListeners()) break;
                    view.animate().cancel();
                    view.animate().scaleX(PRESS_SCALE).scaleY(PRESS_SCALE)
                            .setDuration(PRESS_DOWN_MS).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().cancel();
                    view.animate().scaleX(1f).scaleY(1f).setDuration(PRESS_UP_MS).start();
                    break;
                default:
                    break;
            }
            // false: the click and long-click handling of the view still run.
            return false;
        });
        v.setOnClickListener(view -> r.run());
    }

    /**
     * Нажатие основной кнопки: обработчик через setOnClickListener (его можно снять
     * setOnClickListener(null)); повторные нажатия в течение 400 мс отбрасываются.
     */
    public static void click(View v, final Runnable r) {
        if (v == null) return;
        if (r == null) {
            v.setOnClickListener(null);
            return;
        }
        v.setOnClickListener(new View.OnClickListener() {
            private long last;

            @Override
            public void onClick(View view) {
                long now = SystemClock.uptimeMillis();
                // A double tap on "pay" or "send" must not run the action twice.
                if (last != 0 && now - last < CLICK_GUARD_MS) return;
                last = now;
                r.run();
            }
        });
    }

    /** Сумма с разбивкой разрядов пробелом, без знака валюты: 2300 → «2 300». */
    public static String money(long v) {
        String digits = String.valueOf(v);
        int start = v < 0 ? 1 : 0;
        int len = digits.length() - start;
        StringBuilder sb = new StringBuilder(digits.length() + len / 3);
        if (start == 1) sb.append('-');
        for (int i = 0; i < len; i++) {
            // A space goes before each group of three counted from the right: 1234567 → 1 234 567.
            if (i > 0 && (len - i) % 3 == 0) sb.append(' ');
            sb.append(digits.charAt(start + i));
        }
        return sb.toString();
    }

    /** dp → пиксели, округлённо. */
    public static int dp(Context c, float dp) {
        Resources res = c != null ? c.getResources() : Resources.getSystem();
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }

    /**
     * Дата новости «дд.мм.гггг». Время — Unix-секунды, как в ответах API; значение, похожее
     * на миллисекунды, тоже принимается. 0 и меньше — пустая строка.
     */
    public static String date(long epoch) {
        if (epoch <= 0) return "";
        long millis = epoch >= MILLIS_FROM ? epoch : epoch * 1000L;
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(millis));
    }

    /** Прячет строку состояния и панель навигации (sticky immersive). */
    public static void immersive(Activity a) {
        if (a == null) return;
        Window w = a.getWindow();
        if (w == null) return;
        w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Горизонтальный градиент текста startArgb → endArgb по ширине текста. Размер берётся
     * из разметки вида, поэтому вызывать после layout (callers post it).
     */
    public static void textGradient(TextView v, int startArgb, int endArgb) {
        if (v == null) return;
        float left = 0f;
        float right = 0f;
        Layout layout = v.getLayout();
        if (layout != null && layout.getLineCount() > 0) {
            // The shader works in the layout's coordinates, so the text's own extent is used:
            // centred text then gets the whole gradient, not the middle of it.
            left = Float.MAX_VALUE;
            right = -Float.MAX_VALUE;
            for (int i = 0; i < layout.getLineCount(); i++) {
                left = Math.min(left, layout.getLineLeft(i));
                right = Math.max(right, layout.getLineRight(i));
            }
        }
        if (right - left < 1f) {
            // Not laid out yet (or empty): the text area of the view, else the text's own width.
            left = 0f;
            right = v.getWidth() - v.getCompoundPaddingLeft() - v.getCompoundPaddingRight();
            if (right < 1f) right = v.getPaint().measureText(String.valueOf(v.getText()));
            if (right < 1f) right = 1f;
        }
        v.getPaint().setShader(new LinearGradient(left, 0f, right, 0f,
                startArgb, endArgb, Shader.TileMode.CLAMP));
        v.invalidate();
    }
}
