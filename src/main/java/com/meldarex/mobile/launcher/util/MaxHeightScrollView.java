/*
 * ScrollView whose measured height is capped at a pixel limit set at runtime.
 */
package com.meldarex.mobile.launcher.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MaxHeightScrollView extends ScrollView {

    /**
     * Cap in pixels; the default of 0, or any value not above 0, disables it.
     */
    private int mMaxHeightPx = 0;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxHeightPx(int maxPx) {
        mMaxHeightPx = maxPx;
        // Forces a new measure pass so the new cap applies at once.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMaxHeightPx > 0) {
            final int mode = MeasureSpec.getMode(heightMeasureSpec);
            final int size = MeasureSpec.getSize(heightMeasureSpec);
            // An UNSPECIFIED parent would let the view grow to its full content, so the cap is
            // imposed there too. A spec at or below the cap is kept: with a cap of 600, AT_MOST
            // 900 becomes AT_MOST 600 while AT_MOST 400 stays.
            if (mode == MeasureSpec.UNSPECIFIED || size > mMaxHeightPx) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeightPx, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
