package com.meldarex.mobile.Interface.sys;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * A vertical LinearLayoutManager for lists whose data the engine replaces in place before a
 * plain notifyDataSetChanged: predictive item animations are off, so no stale positions are
 * animated.
 */
public class LinearLayoutManagerWrapper extends LinearLayoutManager {

    public LinearLayoutManagerWrapper(Context context) {
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
