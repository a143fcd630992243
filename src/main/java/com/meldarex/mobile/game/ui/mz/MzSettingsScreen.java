package com.meldarex.mobile.game.ui.mz;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.gfx.GfxPrefs;
import com.meldarex.mobile.launcher.mz.MzUi;

import org.json.JSONObject;

/**
 * In-game settings window, opened locally as "settings" over the pause menu or the user menu.
 * Three tabs: graphics (MzGfxPanel over GfxPrefs, applied live through gfxReload), sound and
 * controls (engine values read and written through MzSettingsNative). The payload
 * {"tab":"graphics"|"sound"|"controls"} picks the tab; without it the graphics tab opens.
 * Built in code, like the panel it hosts.
 */
public class MzSettingsScreen extends MzGameScreen {

    static final String TAB_GRAPHICS = "graphics";
    static final String TAB_SOUND = "sound";
    static final String TAB_CONTROLS = "controls";
    private static final String[] TABS = {TAB_GRAPHICS, TAB_SOUND, TAB_CONTROLS};
    private static final int[] TAB_TITLES = {R.string.mz_set_tab_graphics,
            R.string.mz_set_tab_sound, R.string.mz_set_tab_controls};

    /** Engine volumes are shown and set as 0..100. */
    private static final int VOLUME_MAX = 100;

    private float sdp;
    private Typeface bold;
    private Typeface medium;
    private ScrollView scroll;
    private final TextView[] tabViews = new TextView[TABS.length];
    private final LinearLayout[] pages = new LinearLayout[TABS.length];
    private MzGfxPanel gfx;
    /** Index of the shown tab; -1 until the first data arrives. */
    private int tab = -1;

    /** The graphics panel saves graphics.json itself; in game the engine reloads it at once. */
    private final MzGfxPanel.Host gfxHost = new MzGfxPanel.Host() {
        @Override public void notify(boolean err, String msg) {
            MzGameUi.notify(err ? MzNotify.ERROR : MzNotify.OK, msg, 0);
        }

        @Override public void log(int level, String msg) {
            MzGameUi.log(level, msg);
        }

        @Override public void onSaved(GfxPrefs p) {
            MzSettingsNative.gfxReload();
        }
    };

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        sdp = MzSetWidgets.sdp(activity, 1f);
        bold = font(R.font.montserrat_bold);
        medium = font(R.font.montserrat_medium);

        FrameLayout frame = new FrameLayout(activity);
        frame.setBackgroundColor(0xF2121418);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(px(16), px(10), px(16), 0);
        frame.addView(column, new FrameLayout.LayoutParams(-1, -1));

        /* header: title, tabs, close */
        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(head, new LinearLayout.LayoutParams(-1, px(30)));
        TextView title = text(activity.getString(R.string.mz_set_title), 0xFFFFFFFF, 13f, bold);
        head.addView(title);
        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            TextView chip = text(activity.getString(TAB_TITLES[i]), MzSetWidgets.INK_60, 9.5f, bold);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(px(10), 0, px(10), 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, px(22));
            lp.leftMargin = px(i == 0 ? 18 : 6);
            head.addView(chip, lp);
            MzUi.tap(chip, () -> select(index));
            tabViews[i] = chip;
        }
        head.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        TextView close = text("✕", 0xFFFFFFFF, 14f, bold);
        close.setGravity(Gravity.CENTER);
        head.addView(close, new LinearLayout.LayoutParams(px(30), px(30)));
        MzUi.click(close, this::requestClose);

        /* pages: one at a time inside a shared scroll */
        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, 0, 1);
        sp.topMargin = px(8);
        column.addView(scroll, sp);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, 0, 0, px(14));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        for (int i = 0; i < TABS.length; i++) {
            LinearLayout page = new LinearLayout(activity);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setVisibility(View.GONE);
            body.addView(page, new LinearLayout.LayoutParams(-1, -2));
            pages[i] = page;
        }

        // The window is in-game by nature, so the panel runs live: no FPS row, no pending flag.
        gfx = new MzGfxPanel(activity, pages[0], gfxHost, true);
        gfx.build();
        buildSound(pages[1]);
        buildControls(pages[2]);
        return frame;
    }

    @Override
    protected void onData(JSONObject data, boolean changed) {
        int i = tabIndex(data.optString("tab"));
        // An update without a known tab keeps the current one; a first open falls back to graphics.
        if (i >= 0) select(i);
        else if (tab < 0) select(0);
        if (!changed) MzGameUi.log(1, "настройки: открыты, вкладка " + TABS[tab]);
    }

    /** Closing never involves the server: the window was opened locally. */
    @Override
    public void requestClose() {
        MzGameUi.closeLocal(this);
    }

    @Override
    protected boolean isLocal() {
        return true;
    }

    private static int tabIndex(String name) {
        for (int i = 0; i < TABS.length; i++) if (TABS[i].equals(name)) return i;
        return -1;
    }

    private void select(int index) {
        if (index == tab) return;
        tab = index;
        for (int i = 0; i < TABS.length; i++) {
            boolean on = i == index;
            pages[i].setVisibility(on ? View.VISIBLE : View.GONE);
            tabViews[i].setTextColor(on ? MzSetWidgets.ACCENT : MzSetWidgets.INK_60);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(px(11));
            bg.setColor(on ? 0x26B6FF3C : 0x00000000);
            bg.setStroke(Math.max(1, px(0.7f)), on ? MzSetWidgets.ACCENT : 0x33FFFFFF);
            tabViews[i].setBackground(bg);
        }
        scroll.scrollTo(0, 0);
    }

    // ── sound and controls: engine values ──

    private void buildSound(LinearLayout page) {
        int sfx = MzSettingsNative.engine(MzSettingsNative.SFX);
        int radio = MzSettingsNative.engine(MzSettingsNative.RADIO);
        // -1 means no engine (outside the game or without the native library).
        if (sfx < 0 || radio < 0) {
            offline(page);
            return;
        }
        volume(page, R.string.mz_set_sfx, MzSettingsNative.SFX, sfx, "эффекты");
        volume(page, R.string.mz_set_radio, MzSettingsNative.RADIO, radio, "радио");
    }

    private void buildControls(LinearLayout page) {
        int steer = MzSettingsNative.engine(MzSettingsNative.STEER);
        int invert = MzSettingsNative.engine(MzSettingsNative.INVERT);
        int vibration = MzSettingsNative.engine(MzSettingsNative.VIBRATION);
        if (steer < 0 || invert < 0 || vibration < 0) {
            offline(page);
            return;
        }
        final String[] modes = activity.getResources().getStringArray(R.array.mz_set_steer_values);
        LinearLayout line = row(page);
        titleLine(line, R.string.mz_set_steer);
        // Modes are the indices of mz_set_steer_values; an engine value past them shows the last.
        int sel = Math.max(0, Math.min(modes.length - 1, steer));
        line.addView(new MzSetWidgets.Segments(activity, modes.length, modes, false, sel,
                i -> apply(MzSettingsNative.STEER, i, "руление")), new LinearLayout.LayoutParams(-1, -2));
        toggle(page, R.string.mz_set_invert, MzSettingsNative.INVERT, invert != 0, "инверсия");
        toggle(page, R.string.mz_set_vibration, MzSettingsNative.VIBRATION, vibration != 0, "вибрация");
    }

    private void volume(LinearLayout page, int titleRes, final int id, int value, final String what) {
        LinearLayout line = row(page);
        final TextView val = titleLine(line, titleRes);
        final int[] applied = {Math.max(0, Math.min(VOLUME_MAX, value))};
        val.setText(applied[0] + "%");
        MzSetWidgets.Slider s = new MzSetWidgets.Slider(activity, 0, VOLUME_MAX, applied[0],
                (v, commit) -> {
                    val.setText(v + "%");
                    // Applied when the finger lifts, and only when the value really changed.
                    if (!commit || v == applied[0]) return;
                    applied[0] = v;
                    apply(id, v, what);
                });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = px(2);
        line.addView(s, lp);
    }

    private void toggle(LinearLayout page, int titleRes, final int id, boolean on, final String what) {
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(line, new LinearLayout.LayoutParams(-1, px(36)));
        line.addView(text(activity.getString(titleRes), 0xCCFFFFFF, 9.5f, medium),
                new LinearLayout.LayoutParams(0, -2, 1));
        MzSetWidgets.Toggle t = new MzSetWidgets.Toggle(activity, on,
                v -> apply(id, v ? 1 : 0, what));
        line.addView(t);
        // The whole row toggles, as in the graphics panel.
        line.setOnClickListener(v -> t.performClick());
        View div = new View(activity);
        div.setBackgroundColor(0x26FFFFFF);
        page.addView(div, new LinearLayout.LayoutParams(-1, Math.max(1, px(0.6f))));
    }

    private void apply(int id, int value, String what) {
        MzSettingsNative.setEngine(id, value);
        MzGameUi.log(1, "настройки: " + what + " = " + value);
    }

    private void offline(LinearLayout page) {
        TextView note = text(activity.getString(R.string.mz_set_engine_offline), 0x99FFFFFF, 9.5f, medium);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = px(12);
        page.addView(note, lp);
    }

    // ── builders ──

    /** A vertical block with the usual gap above it. */
    private LinearLayout row(LinearLayout page) {
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = px(9);
        page.addView(line, lp);
        return line;
    }

    /** Title on the left, value (accent) on the right; returns the value view. */
    private TextView titleLine(LinearLayout col, int titleRes) {
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        col.addView(line, new LinearLayout.LayoutParams(-1, -2));
        line.addView(text(activity.getString(titleRes), 0xCCFFFFFF, 9.5f, medium),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView val = text("", MzSetWidgets.ACCENT, 9.5f, medium);
        val.setGravity(Gravity.END);
        line.addView(val);
        return val;
    }

    private TextView text(String s, int color, float size, Typeface face) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextColor(color);
        // Sizes in sdp pixels, like the graphics panel, so both pages scale together.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * sdp);
        if (face != null) t.setTypeface(face);
        return t;
    }

    private int px(float v) { return Math.round(v * sdp); }

    private Typeface font(int res) {
        try { return ResourcesCompat.getFont(activity, res); } catch (Throwable e) { return null; }
    }
}
