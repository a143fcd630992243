/*
 * A custom view that draws a rounded progress bar: a translucent track with an outline, a gradient
 * fill proportional to fraction, and, while active, a soft highlight band sweeping across the
 * filled part. setFraction, setActive and setError change the state and invalidate the view. The
 * shine animator runs only while the view is active, attached and visible; updateShine creates or
 * cancels it whenever one of those changes. Error mode swaps the gradient for a solid color and
 * turns the shine off.
 */
package com.meldarex.mobile.game.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Barra de loading com brilho animado. */
public class LoadingBarView extends View {
    private static final int TRACK_COLOR = 0x990A1A33;
    private static final int TRACK_STROKE = 0xCC4DA3FF;
    private static final int FILL_START = 0xFF1E7CFF;
    private static final int FILL_END = 0xFF2BD0FF;
    private static final int ERROR_COLOR = 0xFFFF5C6C;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private ValueAnimator shineAnimator;
    private float fraction = 0f;
    private float shinePos = 0f;
    private boolean active = false;
    private boolean error = false;

    public LoadingBarView(Context c) { this(c, null); }
    public LoadingBarView(Context c, AttributeSet a) { this(c, a, 0); }
    public LoadingBarView(Context c, AttributeSet a, int s) {
        super(c, a, s);
        track.setColor(TRACK_COLOR);
        trackStroke.setStyle(Paint.Style.STROKE);
        trackStroke.setColor(TRACK_STROKE);
        // About 1.2 dp in pixels; onDraw also derives the outline inset and the fill padding from
        // this width.
        trackStroke.setStrokeWidth(1.2f * getResources().getDisplayMetrics().density);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fill gradient spans the view's width, so it is rebuilt on every resize.
        updateFillShader();
    }

    private void updateFillShader() {
        if (error) {
            fill.setShader(null);
            fill.setColor(ERROR_COLOR);
            return;
        }
        // Math.max(1, ...) keeps the gradient's end point distinct from its start while the width
        // is still 0 before layout.
        fill.setShader(new LinearGradient(0, 0, Math.max(1, getWidth()), 0,
                FILL_START, FILL_END, Shader.TileMode.CLAMP));
    }

    public void setFraction(float value) {
        // Clamped to the 0..1 range, so 1.5 becomes 1 and -0.2 becomes 0.
        fraction = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    public void setActive(boolean value) {
        // Returning on no change keeps a running shine from being touched needlessly.
        if (active == value) return;
        active = value;
        updateShine();
        invalidate();
    }

    public void setError(boolean value) {
        // Clearing the error restores the gradient but does not restart the shine; setActive(true)
        // must be called again.
        error = value;
        updateFillShader();
        if (error) setActive(false);
        invalidate();
    }

    private void updateShine() {
        // The animator is created lazily and reused while it runs. Otherwise it is cancelled and
        // dropped, so a fresh one is built next time.
        if (active && isAttachedToWindow() && getVisibility() == VISIBLE) {
            if (shineAnimator == null) {
                shineAnimator = ValueAnimator.ofFloat(0f, 1f);
                shineAnimator.setDuration(1400);
                shineAnimator.setRepeatCount(ValueAnimator.INFINITE);
                shineAnimator.setInterpolator(new LinearInterpolator());
                shineAnimator.addUpdateListener(a -> {
                    // shinePos moves linearly from 0 to 1 every 1400 ms and repeats indefinitely.
                    shinePos = (float) a.getAnimatedValue();
                    invalidate();
                });
            }
            if (!shineAnimator.isStarted()) shineAnimator.start();
        } else if (shineAnimator != null) {
            shineAnimator.cancel();
            shineAnimator = null;
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateShine();
    }

    @Override protected void onDetachedFromWindow() {
        // Stops the endless animator when the view leaves the window; onAttachedToWindow recreates
        // it through updateShine.
        if (shineAnimator != null) {
            shineAnimator.cancel();
            shineAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        // This also fires when an ancestor's visibility changes, but updateShine checks only this
        // view's own visibility.
        super.onVisibilityChanged(changedView, visibility);
        updateShine();
    }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return;

        float radius = height / 2f;
        // Inset by half the stroke so the outline is not clipped at the view's edges.
        float inset = trackStroke.getStrokeWidth() / 2f;
        rect.set(inset, inset, width - inset, height - inset);
        canvas.drawRoundRect(rect, radius, radius, track);
        canvas.drawRoundRect(rect, radius, radius, trackStroke);

        // The fill sits 1.6 stroke widths inside the outer edge on every side.
        float padding = trackStroke.getStrokeWidth() * 1.6f;
        float available = width - padding * 2f;
        float progressWidth = available * fraction;
        if (progressWidth <= 0f) return;

        float fillRadius = (height - padding * 2f) / 2f;
        // The fill is drawn at least as wide as it is tall, so small fractions show a circle
        // instead of a squashed shape; height 20 with padding 3 gives a minimum width of 14.
        rect.set(padding, padding, padding + Math.max(progressWidth, height - padding * 2f), height - padding);
        canvas.drawRoundRect(rect, fillRadius, fillRadius, fill);
        // The shine appears only once the fill is wider than twice the view height.
        if (active && !error && progressWidth > height * 2f) {
            float shineWidth = Math.min(progressWidth, width * 0.22f);
            // shineLeft runs from -shineWidth at shinePos 0 to progressWidth at 1, so the band
            // enters from the left and leaves past the fill's end. For example, progressWidth 200
            // and shineWidth 50 at 0.5 give 75.
            float shineLeft = -shineWidth + (progressWidth + shineWidth) * shinePos;
            shine.setShader(new LinearGradient(shineLeft, 0, shineLeft + shineWidth, 0,
                    new int[] { 0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF },
                    null, Shader.TileMode.CLAMP));
            // save and restoreToCount limit the clip to the shine, so later drawing is not
            // clipped.
            int save = canvas.save();
            rect.set(padding, padding, padding + progressWidth, height - padding);
            canvas.clipRect(rect);
            canvas.drawRect(shineLeft + padding, padding, shineLeft + padding + shineWidth,
                    height - padding, shine);
            canvas.restoreToCount(save);
        }
    }

    public float getFraction() { return fraction; }
}
