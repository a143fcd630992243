/*
 * Builds a full-screen settings overlay on the game activity and rebuilds its rows from
 * GameSettings each time a category is opened. The constructor creates the views once and adds
 * them, hidden, to the activity's content; show reopens the current category so the rows reflect
 * freshly loaded values, and hide only makes the root invisible. Option chips and sliders change
 * the Param objects held in params and then save that whole list under the current category, so
 * params and category must stay paired, which open keeps by setting both together.
 */
package com.meldarex.mobile.game.ui.pause;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.SAMP;

import java.util.List;

/**
 * The pause menu's settings screen over GameSettings: a tab per category, and a row per setting
 * (a button, a chip per option, or a slider). Each change is pushed to the game and saved at once;
 * audio changes are pushed together through pushAudio once saved.
 */
public class SettingsMenu {
    /**
     * The index of each name is the category passed to open and GameSettings.load, so tab i opens
     * category i and this order must follow GameSettings' category numbers.
     */
    private static final String[] CATEGORY_NAMES = {"CONTROLS", "GRAPHICS", "AUDIO", "GAME"};

    /** Run after CLOSE. */
    public Runnable onClose;
    /** Run by the control layout button. */
    public Runnable onOpenControlLayout;

    private final SAMP activity;
    private final GameSettings settings;
    private final FrameLayout root;
    private final LinearLayout list;
    private final TextView[] tabs = new TextView[CATEGORY_NAMES.length];
    /**
     * Kept across show and hide, so reopening the menu returns to the last viewed category.
     */
    private int category = GameSettings.CATEGORY_CONTROL;
    /**
     * The rows' listeners change these objects and save the whole list, so it is replaced only in
     * open, together with category.
     */
    private List<GameSettings.Param> params;

    public SettingsMenu(SAMP activity, GameSettings settings) {
        this.activity = activity;
        this.settings = settings;

        root = new FrameLayout(activity);
        root.setBackgroundColor(0xF0101418);
        // Returning true consumes every touch that reaches the overlay, so it does not pass to the
        // game views beneath while the menu is shown.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) { return true; }
        });

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(12), dp(16), dp(12));
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(top);
        for (int i = 0; i < tabs.length; i++) {
            final int cat = i;
            tabs[i] = chip(top, CATEGORY_NAMES[i], R.drawable.settings_chip, new Runnable() {
                @Override public void run() { open(cat); }
            });
        }
        // A zero-width spacer with weight 1 pushes RESET and CLOSE to the right end of the top
        // row.
        top.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
        chip(top, "RESET", R.drawable.settings_chip, new Runnable() {
            @Override public void run() {
                settings.resetToDefaults(category);
                // Every saved value goes to the game and the chat again, the defaults among them.
                settings.loadAll();
                // Rebuilds the rows so they show the reset values rather than the old ones.
                open(category);
            }
        });
        chip(top, "CLOSE", R.drawable.settings_pill, new Runnable() {
            @Override public void run() {
                hide();
                if (onClose != null) onClose.run();
            }
        });

        ScrollView scroll = new ScrollView(activity);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Zero height with weight 1 gives the list all the height left below the top row.
        column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Starts hidden; only show makes it visible.
        root.setVisibility(View.GONE);
        activity.addContentView(root, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Shared builder for tabs, top buttons, option chips and the control layout button; it returns
     * the chip so callers can toggle its selected state.
     */
    private TextView chip(LinearLayout parent, String text, int background, final Runnable tap) {
        TextView chip = new TextView(activity);
        chip.setText(text);
        chip.setTextColor(0xFFFFFFFF);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        chip.setTypeface(Typeface.DEFAULT_BOLD);
        chip.setGravity(Gravity.CENTER);
        chip.setBackgroundResource(background);
        chip.setPadding(dp(14), dp(10), dp(14), dp(10));
        chip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { tap.run(); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(0, dp(4), dp(8), dp(4));
        parent.addView(chip, lp);
        return chip;
    }

    private void open(int cat) {
        category = cat;
        for (int i = 0; i < tabs.length; i++) tabs[i].setSelected(i == cat);
        params = settings.load(cat);
        // Rows are rebuilt from scratch, so every listener refers to a Param in the current params
        // list.
        list.removeAllViews();
        for (GameSettings.Param p : params) addRow(p);
    }

    private void addRow(final GameSettings.Param p) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        list.addView(row);
        // A button row holds only the chip: it has no title, saves nothing and just runs
        // onOpenControlLayout.
        if (p.type == GameSettings.TYPE_BUTTON) {
            chip(row, p.title, R.drawable.settings_pill, new Runnable() {
                @Override public void run() {
                    if (onOpenControlLayout != null) onOpenControlLayout.run();
                }
            });
            return;
        }
        TextView title = new TextView(activity);
        title.setText(p.title);
        title.setTextColor(0xFFB0BEC5);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(title, new LinearLayout.LayoutParams(dp(160), -2));
        if (p.type == GameSettings.TYPE_SEEKBAR) {
            addSlider(row, p);
            return;
        }
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        final LinearLayout options = new LinearLayout(activity);
        scroll.addView(options);
        row.addView(scroll, new LinearLayout.LayoutParams(0, -2, 1f));
        for (final GameSettings.Deep d : p.deeps) {
            TextView option = chip(options, d.name, R.drawable.settings_chip, new Runnable() {
                @Override public void run() {
                    p.select(d);
                    settings.save(category, params);
                    // Child i of options is matched with deeps index i, which holds because the
                    // chips are added in deeps order.
                    for (int i = 0; i < p.deeps.size(); i++) options.getChildAt(i).setSelected(p.deeps.get(i).isActive);
                }
            });
            option.setSelected(d.isActive);
        }
    }

    private void addSlider(LinearLayout row, final GameSettings.Param p) {
        // A slider reads only the first Deep; a null minimum falls back to 0 and a null maximum to
        // 100.
        final GameSettings.Deep d = p.deeps.get(0);
        final int min = d.minValue != null ? d.minValue : 0;
        final TextView value = new TextView(activity);
        value.setTextColor(0xFFFFFFFF);
        value.setText(String.valueOf(d.value));
        SeekBar bar = new SeekBar(activity);
        // A SeekBar always starts at 0, so the range is shifted by min: with min 10, max 50 and
        // value 30 the bar runs 0..40 at progress 20 and shows 30.
        bar.setMax((d.maxValue != null ? d.maxValue : 100) - min);
        bar.setProgress(d.value - min);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int progress, boolean fromUser) {
                // While dragging only the label follows the thumb; the value is stored and saved
                // once, on release.
                value.setText(String.valueOf(min + progress));
            }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            @Override public void onStopTrackingTouch(SeekBar b) {
                p.setValue(min + b.getProgress());
                settings.save(category, params);
                if (p.isAudio()) settings.pushAudio();
            }
        });
        row.addView(bar, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(value, new LinearLayout.LayoutParams(dp(40), -2));
    }

    public void show() {
        open(category);
        root.setVisibility(View.VISIBLE);
        // Raises the overlay above sibling views added to the content after it.
        root.bringToFront();
    }

    public void hide() {
        root.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return root.getVisibility() == View.VISIBLE;
    }

    /**
     * Converts density-independent pixels to pixels, truncating the fraction.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.getResources().getDisplayMetrics());
    }
}
