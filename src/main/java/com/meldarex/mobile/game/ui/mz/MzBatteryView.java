package com.meldarex.mobile.game.ui.mz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Векторная иконка батареи. Рисуется прямо на {@link Canvas}: обводка корпуса,
 * «язычок» полюса и заливка по уровню; цвет заливки зависит от состояния
 * (заряжаем/мало/норма). Уровень и состояние задаются извне через {@link #set}.
 */
public class MzBatteryView extends View {

    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int level = 100;
    private boolean charging;

    public MzBatteryView(Context c) { this(c, null); }
    public MzBatteryView(Context c, AttributeSet a) {
        super(c, a);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(0xffffffff);
        fill.setStyle(Paint.Style.FILL);
    }

    /** Обновить визуал: уровень 0..100 и состояние зарядки. */
    public void set(int lvl, boolean chg) {
        // Clamps to 0..100, so 130 draws as 100 and -5 as 0.
        level = Math.max(0, Math.min(100, lvl));
        charging = chg;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        // Skips drawing before layout has given the view a size.
        if (w <= 0 || h <= 0) return;

        // With h = 20 the stroke is 2.2; below about 13.6 px of height the 1.5 floor applies.
        float sw = Math.max(1.5f, h * 0.11f);   // толщина обводки
        float nubW = w * 0.09f;                  // ширина «язычка»
        float radius = h * 0.20f;                // скругление корпуса

        // контур корпуса (оставляем место справа под полюс)
        stroke.setStrokeWidth(sw);
        // Insets by half the stroke because the stroke is centred on the path and would be clipped
        // at the edges.
        float left = sw / 2, top = sw / 2;
        float right = w - nubW - sw / 2, bottom = h - sw / 2;
        rect.set(left, top, right, bottom);
        c.drawRoundRect(rect, radius, radius, stroke);

        // полюс
        fill.setColor(0xffffffff);
        rect.set(w - nubW, h * 0.32f, w, h * 0.68f);
        c.drawRoundRect(rect, nubW / 2, nubW / 2, fill);

        // внутренний индикатор
        float pad = sw * 1.6f;
        // Example with w = 40, h = 20: left 1.1, right 35.3, pad 3.52, innerMax ≈ 27.2, so level
        // 50 fills about 13.6 px.
        float innerMax = (right - left) - pad * 2;
        // Charging green wins over the low-level red; red applies below 20.
        fill.setColor(charging ? 0xffb6ff3c : (level < 20 ? 0xffff5a5a : 0xffffffff));
        rect.set(left + pad, top + pad, left + pad + innerMax * level / 100f, bottom - pad);
        c.drawRoundRect(rect, radius / 2, radius / 2, fill);
    }
}
