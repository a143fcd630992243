/*
 * Custom View that draws an endless spinner: a filled inner disc with a white outline, a full
 * outer track ring, and a 50-degree arc that turns once per second. Every constructor calls init,
 * which starts the animator at once, so the view spins from construction without a startSpinning
 * call. Each animator update stores the angle and invalidates the view, and onDraw reads that
 * angle. Attaching and detaching resume and pause the same animator, while startSpinning and
 * stopSpinning start and cancel it.
 */
package com.meldarex.mobile.Interface;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class CircularProgressBar extends View {
    private Paint paint;
    private RectF rectF;
    /**
     * Used directly as the Paint stroke width, so the value is in pixels, not dp.
     */
    private float strokeWidth = 10;
    private int progressColor = Color.parseColor("");
    private int backgroundColor = Color.TRANSPARENT;
    
    private ValueAnimator rotateAnimator;
    /**
     * Ranges from 0 to 360; written by the animator's update listener and read by onDraw.
     */
    private float rotationAngle = 0;

    public CircularProgressBar(Context context) {
        super(context);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors, so paint, rectF and the animator always exist before the
     * first draw.
     */
    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        rectF = new RectF();

        // The values 0 to 360 over 1000 ms with a linear interpolator give a constant speed of one
        // turn per second, and INFINITE repeat makes it loop.
        rotateAnimator = ValueAnimator.ofFloat(0, 360);
        rotateAnimator.setDuration(1000);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.addUpdateListener(animation -> {
            rotationAngle = (float) animation.getAnimatedValue();
            invalidate();
        });
        rotateAnimator.start();
    }

    /**
     * Starts the animator only when it is not already running.
     */
    public void startSpinning() {
        if (rotateAnimator != null && !rotateAnimator.isRunning()) {
            rotateAnimator.start();
        }
    }

    public void stopSpinning() {
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only resumes a spin that onDetachedFromWindow paused; a stopped one stays stopped.
        rotateAnimator.resume();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A paused animator leaves the frame loop, so a removed view is no longer held or redrawn.
        rotateAnimator.pause();
        super.onDetachedFromWindow();
    }

    public void setProgressColor(int color) {
        this.progressColor = color;
        invalidate();
    }

    public void setBackgroundColorCustom(int color) {
        this.backgroundColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // paint is shared by all four drawing steps, so each step sets style, color and width
        // before it draws; reordering them would carry one step's settings into the next.
        super.onDraw(canvas);

        // Holds the shorter side of the view, not half of it, so the ring is fitted into a square
        // anchored at the top-left corner. For a 200x300 view with strokeWidth 10 the rectangle
        // becomes (22,22) to (178,178).
        float radius = Math.min(getWidth(), getHeight()) ;
        rectF.set(strokeWidth + 12, strokeWidth + 12, radius - (strokeWidth + 12), radius - (strokeWidth + 12));

        // วาดวงกลมพื้นหลังด้านใน
        RectF bgRect = new RectF(rectF.left + 10, rectF.top + 10, rectF.right - 10, rectF.bottom - 10);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor(""));
        canvas.drawOval(bgRect, paint);
        
        // เส้นขอบวงใน
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        canvas.drawOval(bgRect, paint);
        
        // วาดพื้นหลังของวงโหลดด้านนอก
        paint.setColor(Color.parseColor(""));
        // The track stroke is 16 pixels against the arc's 10, so it shows 3 pixels on each side of
        // the moving arc like a border.
        paint.setStrokeWidth(strokeWidth + 6); // วาดใหญ่กว่านิดหน่อยให้ดูเป็นขอบ
        // A full 360-degree sweep looks the same at any start angle, so rotating the track has no
        // visible effect.
        canvas.drawArc(rectF, rotationAngle - 90, 360, false, paint);

        // วาดส่วน Progress ที่กำลังหมุน
        paint.setColor(progressColor);
        paint.setStrokeWidth(strokeWidth);
        // ให้มันวิ่งเป็นวงสั้นๆ แล้วหมุนวน
        canvas.drawArc(rectF, rotationAngle - 90, 50, false, paint);
    }
}
