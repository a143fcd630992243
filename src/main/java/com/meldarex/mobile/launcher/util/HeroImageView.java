/*
 * Image view that keeps its image matrix in step with both inputs that affect it. The matrix is
 * rebuilt whenever the view is resized and whenever a new drawable is set.
 */
package com.meldarex.mobile.launcher.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class HeroImageView extends AppCompatImageView {

    public HeroImageView(Context context) { super(context); init(); }
    public HeroImageView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public HeroImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); init();
    }

    /**
     * MATRIX scale type is needed for setImageMatrix to take effect.
     */
    private void init() { setScaleType(ScaleType.MATRIX); }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable d) {
        super.setImageDrawable(d);
        applyMatrix();
    }

    // Scales the image to cover the view and aligns it to the right edge.
    private void applyMatrix() {
        Drawable d = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        // Skipped before layout, when the size is still 0, or with no drawable; onSizeChanged runs
        // it again once the view has a size.
        if (d == null || vw <= 0 || vh <= 0) return;

        int iw = d.getIntrinsicWidth();
        int ih = d.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as plain colors reporting -1, cannot be scaled
        // this way.
        if (iw <= 0 || ih <= 0) return;

        // The larger ratio makes both sides cover the view, keeping the aspect ratio. For example,
        // a 1000x500 image in a 400x400 view gives max(0.4, 0.8) = 0.8, which scales it to
        // 800x400.
        float scale = Math.max((float) vw / iw, (float) vh / ih);

        Matrix m = new Matrix();
        m.setScale(scale, scale);
        // Shifts left by the overflow so the right edges meet. In the example this is 400 - 800 =
        // -400, which hides the image's left half, while the top stays at 0.
        m.postTranslate(vw - iw * scale, /* dy */ 0);
        setImageMatrix(m);
    }
}
