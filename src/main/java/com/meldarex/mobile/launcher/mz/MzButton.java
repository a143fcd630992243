/*
 * Draws a text view on its own slanted background. The constructor reads the colours and the shape
 * flags from XML, falling back to defaults, and drops the platform background. onSizeChanged
 * rebuilds the path and reapplies the text shader. onDraw paints the path, filled or as a 1.5dp
 * stroke, and then lets super draw the text on top. The setters invalidate the view so it redraws,
 * and disabling dims it.
 */
package com.meldarex.mobile.launcher.mz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.meldarex.mobile.R;

/**
 * Трапецоидная кнопка лаунчера: фон рисуется через {@code Canvas.drawPath}, текст —
 * градиентом {@code mzTextStart}/{@code mzTextEnd}.
 *
 * <p>Форма задаётся флагами {@code mzFlatLeft}/{@code mzFlatRight} — какой край оставить
 * прямым. {@link #outlined} — только контур без заливки, текст без градиента.
 */
public class MzButton extends AppCompatTextView {

    /**
     * One Paint is reused; onDraw resets its style and colour each time because outlined can
     * change between draws.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();

    private int backColour;
    private int gradientStart;
    private int gradientEnd;

    private boolean flatLeft;
    private boolean flatRight;
    private boolean outlined;

    /** Глубина скоса непрямых краёв (5dp). */
    private final float edge;

    public MzButton(Context context) { this(context, null); }

    public MzButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        edge = MzUi.dp(context, 5f);
        backColour = ContextCompat.getColor(context, R.color.mz_accent);
        // Значения по умолчанию, если XML не задаёт mzTextStart/mzTextEnd:
        gradientStart = ContextCompat.getColor(context, R.color.mz_on_accent);
        gradientEnd = Color.argb(151, 18, 20, 15);

        if (attrs != null) {
            // defStyleAttr and defStyleRes are 0, so only the XML attributes and the theme supply
            // values. recycle sits in finally so the TypedArray is released even if a read throws.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MzButton, 0, 0);
            try {
                backColour = a.getColor(R.styleable.MzButton_mzBackColour, backColour);
                gradientStart = a.getColor(R.styleable.MzButton_mzTextStart, gradientStart);
                gradientEnd = a.getColor(R.styleable.MzButton_mzTextEnd, gradientEnd);
                flatLeft = a.getBoolean(R.styleable.MzButton_mzFlatLeft, false);
                flatRight = a.getBoolean(R.styleable.MzButton_mzFlatRight, false);
                outlined = a.getBoolean(R.styleable.MzButton_mzOutlined, false);
            } finally {
                a.recycle();
            }
        }

        setGravity(Gravity.CENTER);
        setIncludeFontPadding(false);

        // фон — наш Canvas, не платформенный Drawable.
        setBackground(null);
    }

    public void setBackColour(int color) { backColour = color; invalidate(); }

    /**
     * outlined decides whether text has a shader, so the gradient is reapplied; setBackColour only
     * needs a redraw.
     */
    public void setOutlined(boolean value) { outlined = value; applyTextGradient(); invalidate(); }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuild(w, h);
        applyTextGradient();
    }

    /**
     * The path starts at bottom-left (0,h). A slanted left edge runs to (edge,h/2) and then up to
     * (edge,0). A slanted right edge runs from (w,0) to (w-edge,h/2) and then down to (w-edge,h).
     * Example: with w=100, h=40 and edge=15px, the corners are
     * (0,40),(15,20),(15,0),(100,0),(85,20),(85,40).
     */
    private void rebuild(int w, int h) {
        shape.reset();
        shape.moveTo(0, h);
        if (flatLeft) {
            shape.lineTo(0, 0);
        } else {
            shape.lineTo(edge, h / 2f);
            shape.lineTo(edge, 0);
        }
        shape.lineTo(w, 0);
        if (flatRight) {
            shape.lineTo(w, h);
        } else {
            shape.lineTo(w - edge, h / 2f);
            shape.lineTo(w - edge, h);
        }
        shape.close();
    }

    private void applyTextGradient() {
        if (outlined) {
            // у контурной кнопки текст обычного цвета из XML:
            getPaint().setShader(null);
        } else {
            MzUi.textGradient(this, gradientStart, gradientEnd);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt here if a draw comes with a size but no path yet.
        if (getWidth() > 0 && shape.isEmpty()) rebuild(getWidth(), getHeight());

        if (outlined) {
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(MzUi.dp(getContext(), 1.5f));
            fill.setColor(backColour);
        } else {
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(backColour);
        }
        canvas.drawPath(shape, fill);

        // super runs after drawPath so the text lands over the shape.
        super.onDraw(canvas);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled button fades to 45% alpha, and enabling it resets alpha to 1, overriding any
        // alpha set elsewhere.
        setAlpha(enabled ? 1f : 0.45f);
    }
}
