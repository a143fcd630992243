/*
 * Packages the arguments of one applyColorPicker call on a sandbox, so the call can run later
 * wherever a Runnable is accepted.
 */
package com.meldarex.mobile.game.ui.mz;

import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

public final class MzColorPickerTask implements Runnable {
    public final MzTabletSandbox    sandbox;
    public final float[]            values;
    public final GradientDrawable   drawable;
    public final TextView           view;
    public final String             text;

    public MzColorPickerTask(
        MzTabletSandbox sandbox,
        float[] values,
        GradientDrawable drawable,
        TextView view,
        String text
    ) {
        this.sandbox = sandbox;
        this.values = values;
        this.drawable = drawable;
        this.view    = view;
        this.text    = text;
    }

    @Override
    public final void run() {
        // Each run repeats the same call with the stored array reference, so writes to values made
        // after construction are visible here.
        this.sandbox.applyColorPicker(this.values, this.drawable, this.view, this.text);
    }
}
