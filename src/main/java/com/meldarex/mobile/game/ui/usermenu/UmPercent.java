/*
 * Lays out children at rectangles given as fractions of the container's own size, and supplies a
 * ring view that draws a circular progress arc. onMeasure gives each child an exact size equal to
 * its fractional span times the container size, and onLayout places it at its left and top
 * fractions using that measured size. Every child must carry LP params, since both passes cast to
 * LP.
 */
package com.meldarex.mobile.game.ui.usermenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

public class UmPercent extends ViewGroup {
    public UmPercent(Context c) { super(c); }

    /** Child bounds as fractions (0..1) of the parent's width and height. */
    public static final class LP extends LayoutParams {
        /**
         * Edges in container fractions, e.g. left 0.25 and right 0.75 make a child half as wide,
         * centred horizontally.
         */
        final float left, top, right, bottom;
        public LP(float l, float t, float r, float b) {
            // The match-parent sizes only satisfy the base constructor; measuring and layout read
            // the four fractions instead.
            super(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            left = l; top = t; right = r; bottom = b;
        }
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // Takes the spec sizes whatever the spec mode, so the container always fills the space
        // offered.
        int width = MeasureSpec.getSize(wSpec), height = MeasureSpec.getSize(hSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LP lp = (LP) child.getLayoutParams();
            // With width 400 and fractions 0.25 to 0.75 this rounds to 200; a reversed span goes
            // negative and is clamped to 0 below.
            int cw = Math.round((lp.right - lp.left) * width);
            int ch = Math.round((lp.bottom - lp.top) * height);
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, cw), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, ch), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LP lp = (LP) child.getLayoutParams();
            int cl = Math.round(lp.left * width), ct = Math.round(lp.top * height);
            // Uses the measured size rather than recomputing the right and bottom edges, so the
            // child keeps exactly the size it was measured at.
            child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
        }
    }

    @Override protected boolean checkLayoutParams(LayoutParams p) { return p instanceof LP; }

    static final class Ring extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private float progress;

        Ring(Context ctx, int trackColor, int fillColor, float trackWidth, float fillWidth) {
            super(ctx);
            track.setStyle(Paint.Style.STROKE); track.setColor(trackColor); track.setStrokeWidth(trackWidth);
            fill.setStyle(Paint.Style.STROKE); fill.setColor(fillColor); fill.setStrokeWidth(fillWidth);
            fill.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * Clamps to 0..1, so 1.3 draws a full ring and -0.2 draws none.
         */
        void setProgress(float v) { progress = Math.max(0, Math.min(1, v)); invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            // Insets by half the wider stroke plus one pixel so neither stroke is cut off at the
            // view edges.
            float inset = Math.max(track.getStrokeWidth(), fill.getStrokeWidth()) / 2 + 1;
            box.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawOval(box, track);
            // Starts at the top (-90°) and sweeps clockwise, e.g. progress 0.25 gives a 90° arc;
            // zero draws only the track.
            if (progress > 0) canvas.drawArc(box, -90, 360 * progress, false, fill);
        }
    }
}
