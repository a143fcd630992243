package com.meldarex.mobile.game.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldarex.mobile.R;

/**
 * The mobile "button panel": a slim row with a toggle ({@code >>}) at its start and a hidden,
 * horizontally-scrollable list of key buttons after it.
 *
 * <p>Expand/collapse is animated: the keys fade in while sliding from the left (and fade out while
 * sliding back), and the toggle flips between {@code >>} and {@code <<}. Each key button itself
 * gives a quick press scale-down/up on touch ({@link #PRESS_DOWN_MS}/{@link #PRESS_UP_MS}), with a
 * slight overshoot on release.
 *
 * <p>{@link #hide()} / {@link #show()} hide/show the whole panel, and
 * {@link #setKeyCaption(String)} swaps the label of the context key (the {@code H} slot,
 * {@link #BTN_H}). The whole panel is also hidden while paused ({@link #setPaused(boolean)}).
 * Each key press is passed to native code with its button id.
 */
public class ButtonPanel {
    /**
     * Log tag shared by every message from this panel.
     */
    private static final String TAG = "SAMP.ButtonPanel";

    private static final String CAPTION_OPEN = ">>";
    private static final String CAPTION_CLOSE = "<<";

    // Per-press scale animation on the key buttons (touch feedback).
    private static final float PRESS_SCALE = 0.90f;
    /**
     * Press-down is shorter than release, so the shrink feels immediate and the EASE_OUT_BACK
     * overshoot has time to show on the way back.
     */
    private static final long PRESS_DOWN_MS = 60;
    private static final long PRESS_UP_MS = 140;

    // Expand/collapse slide+fade. The keys are offset this many dp to the left when off-state.
    private static final float SLIDE_DP = 18f;
    private static final long EXPAND_MS = 220;
    private static final long COLLAPSE_MS = 170;
    private static final Interpolator EASE_OUT = new PathInterpolator(0f, 0f, 0.2f, 1f);
    private static final Interpolator EASE_IN = new PathInterpolator(0.4f, 0f, 1f, 1f);
    // Slight overshoot as a pressed key scales back.
    private static final Interpolator EASE_OUT_BACK = new PathInterpolator(0.18f, 0.9f, 0.25f, 1.12f);

    // Button ids sent to native. Index-aligned arrays of ids and captions.
    // BTN_TOGGLE (-1) is handled locally, never sent to native.
    private static final int BTN_TOGGLE = -1;
    private static final int BTN_TAB = 0, BTN_ESC = 1, BTN_ALT = 2, BTN_H = 3, BTN_F = 4, BTN_Y = 5,
            BTN_N = 6, BTN_2 = 8, BTN_SPACE = 9;
    /**
     * Index-aligned with KEY_CAPTIONS: buildKeys pairs KEY_IDS[i] with KEY_CAPTIONS[i], so both
     * arrays must keep the same length and order.
     */
    private static final int[] KEY_IDS = {BTN_TAB, BTN_ESC, BTN_ALT, BTN_H, BTN_F, BTN_Y, BTN_N, BTN_2, BTN_SPACE};
    private static final String[] KEY_CAPTIONS = {"TAB", "ESC", "ALT", "H", "F", "Y", "N", "2", "SPACE"};

    private final Activity activity;
    private final ConstraintLayout root;
    private final HorizontalScrollView scroll;
    private final LinearLayout row;
    private TextView keyToggle;
    private LinearLayout keysContainer;
    private TextView keyContext; // the BTN_H slot, whose caption the game swaps contextually
    /**
     * Starts collapsed; snapToState in the constructor applies this without animation.
     */
    private boolean expanded = false;
    private boolean shownByGame = true; // the game has not hidden the whole panel
    private boolean paused = false;

    public ButtonPanel(final Activity activity) {
        this.activity = activity;

        // Inflate the panel layout and add it as a full-screen overlay, preferably into ui_layout.
        root = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.buttonpanel, null);
        ViewGroup uiLayout = activity.findViewById(R.id.ui_layout);
        if (uiLayout != null) {
            uiLayout.addView(root, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            Log.w(TAG, "ui_layout missing, falling back to addContentView");
            activity.addContentView(root, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        scroll = root.findViewById(R.id.buttonpanel_scroll);
        row = root.findViewById(R.id.buttonpanel_row);

        // Must run before snapToState, which reads keyToggle and keysContainer.
        buildKeys();
        snapToState();
        // Keep the panel above its siblings.
        root.bringToFront();
        root.setElevation(100f);
    }

    private void buildKeys() {
        // Toggle button first in the row.
        keyToggle = makeKey(CAPTION_OPEN, BTN_TOGGLE);
        row.addView(keyToggle);

        // Key section after the toggle; its visibility follows the expanded state.
        keysContainer = new LinearLayout(activity);
        keysContainer.setOrientation(LinearLayout.HORIZONTAL);
        keysContainer.setClickable(false); // the inner row is pass-through; only the buttons catch touches
        keysContainer.setFocusable(false);
        keysContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.addView(keysContainer);

        // keyContext is set only if BTN_H appears in KEY_IDS; otherwise it stays null and
        // setKeyCaption does nothing.
        for (int i = 0; i < KEY_IDS.length; i++) {
            TextView key = makeKey(KEY_CAPTIONS[i], KEY_IDS[i]);
            keysContainer.addView(key);
            if (KEY_IDS[i] == BTN_H) keyContext = key; // the contextual slot
        }
    }

    private TextView makeKey(String caption, final int buttonId) {
        TextView key = new TextView(activity);
        key.setText(caption);
        key.setTextColor(0xFFFFFFFF);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        key.setTypeface(Typeface.DEFAULT_BOLD);
        key.setGravity(Gravity.CENTER);
        key.setIncludeFontPadding(false);
        key.setBackgroundResource(R.drawable.btn_panel_key);
        // Converted to whole pixels, e.g. 11dp at density 2.0 gives 22px.
        int padH = dp(11), padV = dp(7);
        key.setPadding(padH, padV, padH, padV);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, dp(6), 0);
        lp.gravity = Gravity.CENTER_VERTICAL;
        key.setLayoutParams(lp);
        key.setMinWidth(dp(42)); // oversized tap target
        key.setClickable(true);
        key.setFocusable(false); // never steal focus from the game surface

        // Press feedback: scale the button down on touch and back on release.
        key.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Cancelling first makes a quick re-press start shrinking from the current
                        // scale instead of competing with the running release animation.
                        v.animate().cancel();
                        v.animate().scaleX(PRESS_SCALE).scaleY(PRESS_SCALE)
                                .setDuration(PRESS_DOWN_MS).setInterpolator(EASE_OUT).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().cancel();
                        v.animate().scaleX(1f).scaleY(1f)
                                .setDuration(PRESS_UP_MS).setInterpolator(EASE_OUT_BACK).start();
                        break;
                }
                return false; // still deliver the click to OnClickListener below
            }
        });
        key.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyPressed(buttonId);
            }
        });
        return key;
    }

    /**
     * The toggle is handled locally and never reaches native. Other ids go to native; an
     * UnsatisfiedLinkError is only logged, so a missing native method does not crash the click
     * handler.
     */
    private void onKeyPressed(final int buttonId) {
        if (buttonId == BTN_TOGGLE) {
            // Flip before animateToState, which reads the new value.
            expanded = !expanded;
            animateToState();
            return;
        }
        try {
            nativeOnButtonClick(buttonId);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "nativeOnButtonClick(" + buttonId + ") unresolved: " + e.getMessage());
        }
    }

    /**
     * Truncated to int by dp(), e.g. 18dp at density 2.625 is 47.25, giving 47px.
     */
    private float slidePx() {
        return dp(SLIDE_DP);
    }

    /** Set the visible state with no animation (used at construction). */
    private void snapToState() {
        // Cancelling here also drops a pending collapse end action, so it cannot hide the keys
        // after this snap.
        keysContainer.animate().cancel();
        keyToggle.setText(expanded ? CAPTION_CLOSE : CAPTION_OPEN);
        keysContainer.setVisibility(expanded ? View.VISIBLE : View.GONE);
        keysContainer.setAlpha(1f);
        keysContainer.setTranslationX(0f);
        if (!expanded) scroll.scrollTo(0, 0); // reopen at the default (leftmost) scroll position
    }

    /**
     * Animate to the current {@code expanded} state. Expanding slides the keys in from the left
     * while fading in; collapsing slides them back to the left while fading out, then hides them.
     */
    private void animateToState() {
        // A cancelled ViewPropertyAnimator skips its withEndAction, so an interrupted collapse
        // leaves alpha and offset partway; the expand branch therefore sets both start values
        // itself.
        keysContainer.animate().cancel();
        keyToggle.setText(expanded ? CAPTION_CLOSE : CAPTION_OPEN);
        float slide = slidePx();
        if (expanded) {
            scroll.scrollTo(0, 0); // open at the leftmost position, not the last-scrolled spot
            keysContainer.setVisibility(View.VISIBLE);
            keysContainer.setAlpha(0f);
            keysContainer.setTranslationX(-slide);
            keysContainer.animate().alpha(1f).translationX(0f)
                    .setDuration(EXPAND_MS).setInterpolator(EASE_OUT).start();
        } else {
            keysContainer.animate().alpha(0f).translationX(-slide)
                    .setDuration(COLLAPSE_MS).setInterpolator(EASE_IN)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Restores alpha 1 and offset 0 after hiding, so snapToState and the
                            // next expand begin from neutral values.
                            keysContainer.setVisibility(View.GONE);
                            keysContainer.setAlpha(1f);
                            keysContainer.setTranslationX(0f);
                            scroll.scrollTo(0, 0); // closed and reset to the left on collapse
                        }
                    })
                    .start();
        }
    }

    /** Show the panel (the game has it enabled). Keeps the current expanded/collapsed state. */
    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shownByGame = true;
                applyVisibility();
            }
        });
    }

    /** Hide the whole panel (the game wants it off). */
    public void hide() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shownByGame = false;
                applyVisibility();
            }
        });
    }

    /** Hide the panel while paused, and show it again when cleared. */
    public void setPaused(final boolean value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                paused = value;
                // Snapped rather than animated, because applyVisibility hides the whole panel
                // straight after.
                if (paused && expanded) {
                    expanded = false; // collapse so it doesn't pop back open on resume
                    snapToState();
                }
                applyVisibility();
            }
        });
    }

    /**
     * The root is shown only when the game wants it and it is not paused; every change to either
     * flag ends here.
     */
    private void applyVisibility() {
        boolean visible = shownByGame && !paused;
        root.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) root.bringToFront(); // stay above any views added since
    }

    /**
     * Set the context key's caption. Caption-only — pressing the key still sends the fixed
     * {@link #BTN_H} id. Thread-safe.
     */
    public void setKeyCaption(final String caption) {
        // A null caption is ignored. This check runs on the calling thread; only the setText is
        // posted to the UI thread.
        if (keyContext == null || caption == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                keyContext.setText(caption);
            }
        });
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    public native void nativeOnButtonClick(int buttonId);
}
