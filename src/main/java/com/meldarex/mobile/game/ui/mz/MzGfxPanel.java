/*
 * Builds a graphics settings screen into the given vertical layout and keeps it bound to one
 * GfxPrefs object. build() loads the settings and adds preset cards, sliders, segmented choice
 * rows and effect toggles, and it registers a syncer that copies the settings back into every
 * widget. A widget's callback writes its value into prefs and calls save(), which writes to
 * storage, reports to Host and then runs refreshAll(), so the quality label, card highlight and
 * widgets show what was stored. applyPreset() can also be called from outside, and it loads prefs
 * on demand if build() has not run.
 */
package com.meldarex.mobile.game.ui.mz;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.gfx.GfxPrefs;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Панель «ГРАФИКА»: пресеты, ползунки, деления и переключатели эффектов. Каждое изменение
 *  сразу сохраняется через GfxPrefs и передаётся в Host. */
public final class MzGfxPanel {
    /** получатель уведомлений, логов и сохранённых настроек панели. */
    public interface Host {
        /**
         * Called with err true and an error text when saving fails, and with false after a preset
         * has been applied and saved.
         */
        void notify(boolean err, String msg);
        /**
         * Level 1 is used for successful saves; level 3 for failed saves and for exceptions thrown
         * inside widget callbacks.
         */
        void log(int level, String msg);
        /**
         * Receives the same prefs object after each successful save, before the widgets are
         * refreshed.
         */
        void onSaved(GfxPrefs p);
    }

    private final Activity act;
    private final LinearLayout root;
    private final Host host;
    /** true, если панель открыта в игре. */
    private final boolean live;

    /**
     * Replaced by a fresh load on each build(); while null, refreshAll() does nothing.
     */
    private GfxPrefs prefs;
    /**
     * Shows either the custom label or the current preset's card name in lower case; it stays null
     * until build() runs.
     */
    private TextView qualityName;
    /**
     * The position in this list is the preset number, 0 to 3, and refreshAll() relies on that when
     * it highlights a card.
     */
    private final List<View> presetCards = new ArrayList<>();
    /** обновители виджетов по текущим настройкам (после пресета или сохранения). */
    private final List<Runnable> syncers = new ArrayList<>();

    /**
     * Stores references only; no views exist until build() is called.
     */
    public MzGfxPanel(Activity act, LinearLayout root, Host host, boolean live) {
        this.act = act;
        this.root = root;
        this.host = host;
        this.live = live;
    }

    /** текущие настройки графики; загружаются при первом обращении */
    public GfxPrefs prefs() {
        // Lazy loading lets applyPreset() work even when build() has not run yet.
        if (prefs == null) prefs = GfxPrefs.load(act);
        return prefs;
    }

    public void build() {
        // Reloads from storage, which drops any values held only in memory; clearing the lists
        // makes the cards and syncers refer only to the widgets created in this call.
        prefs = GfxPrefs.load(act);
        presetCards.clear();
        syncers.clear();

        /* — КАЧЕСТВО — */
        LinearLayout hdr = new LinearLayout(act);
        hdr.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(hdr, wrap(0, 0));
        text(hdr, str(R.string.mz_set_quality), 0xCCFFFFFF, 9.5f, 0);
        // Left empty here; the refreshAll() call at the end of build() fills it.
        qualityName = text(hdr, "", 0xFFB6FF3C, 9.5f, 0);

        /* пресет-карты */
        LinearLayout presets = new LinearLayout(act);
        presets.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
        pp.topMargin = (int) sdp(7);
        pp.bottomMargin = (int) sdp(10);
        root.addView(presets, pp);
        // The array must hold at least four names, because the loop reads indexes 0 to 3.
        final String[] presetNames = act.getResources().getStringArray(R.array.mz_set_preset_cards);
        for (int p = 0; p <= 3; p++) {
            View card = presetCard(presets, p, presetNames[p]);
            // A copy of the loop variable, because the tap lambda needs an effectively final
            // value.
            final int pi = p;
            MzUi.tap(card, () -> applyPreset(pi));
            presetCards.add(card);
        }

        LinearLayout[] cols = columns(root);

        final String[] l4 = act.getResources().getStringArray(R.array.mz_set_level4);
        final String[] l3 = act.getResources().getStringArray(R.array.mz_set_level3);

        // A negative brightness means none is stored, so the slider shows 75. Brightness goes
        // through save() directly, so auto and custom are left as they are.
        final MzSetWidgets.Slider sBright = slider(cols[0], R.string.mz_set_bright,
                0, 100, prefs.bright >= 0 ? prefs.bright : 75, v -> v + "%", v -> {
                    prefs.bright = v;
                    save("яркость " + v);
                });
        final MzSetWidgets.Slider sRes = slider(cols[0], R.string.mz_set_res,
                GfxPrefs.RES_CHOICES[0], 100, prefs.res, v -> v + "%", v -> {
                    prefs.res = v;
                    engineChanged("разрешение " + v);
                });
        // The stored range is 100 to 175 and is shown as a share of 175: 100 shows as round(57.14)
        // = 57%, and 175 shows as 100%.
        final MzSetWidgets.Slider sLod = slider(cols[0], R.string.mz_set_lod,
                100, 175, prefs.lod, v -> Math.round(v * 100f / 175f) + "%", v -> {
                    prefs.lod = v;
                    engineChanged("прорисовка " + v);
                });
        /* лимит FPS — только вне игры */
        if (!live) fpsRow(cols[0]);
        // midRow is false here, so the labels are drawn as column labels and the value text beside
        // the title stays empty.
        final MzSetWidgets.Segments sTc = extraSegments(cols[0], R.string.mz_set_tc, "tc",
                new int[] {0, 1}, act.getResources().getStringArray(R.array.mz_set_tc_values), false);
        final MzSetWidgets.Segments sPost = extraSegments(cols[0], R.string.mz_set_postfx_level, "postfx",
                new int[] {0, 1, 2}, act.getResources().getStringArray(R.array.mz_set_postfx_values), true);
        // The last option stores 0, which means no limit. Like the other extra settings, it is
        // saved without touching auto or custom.
        final MzSetWidgets.Segments sVlod = segments(cols[0], R.string.mz_set_vlod,
                act.getResources().getStringArray(R.array.mz_set_vlod_values), null, VLOD_VALUES.length,
                true, vlodIndex(), vi -> {
                    prefs.setManual("vlod", VLOD_VALUES[vi]);
                    save("vlod = " + VLOD_VALUES[vi]);
                });

        String[] visNames = act.getResources().getStringArray(R.array.mz_gfx_visuals_values);
        // Engine settings go through engineChanged(), which switches off auto and recomputes
        // whether the settings still match a preset.
        final MzSetWidgets.Segments sFx = segments(cols[1], R.string.mz_set_fx, visNames, null, 4, true,
                prefs.visuals, i -> {
                    prefs.visuals = i;
                    engineChanged("эффекты " + i);
                });
        final MzSetWidgets.Segments sRefl = segments(cols[1], R.string.mz_set_refl, l4, null, 4, true,
                prefs.carRefl, i -> {
                    prefs.carRefl = i;
                    engineChanged("отражения " + i);
                });
        final MzSetWidgets.Segments sShad = segments(cols[1], R.string.mz_set_shadows, l3, null, 3, true,
                prefs.shadows, i -> {
                    prefs.shadows = i;
                    engineChanged("тени " + i);
                });
        final MzSetWidgets.Segments sRts = extraSegments(cols[1], R.string.mz_set_rts, "rts",
                RTS_VALUES, act.getResources().getStringArray(R.array.mz_set_rts_values), true);
        final MzSetWidgets.Segments sLodl = extraSegments(cols[1], R.string.mz_set_lodl, "lodl",
                LODL_VALUES, act.getResources().getStringArray(R.array.mz_set_lodl_values), true);
        final MzSetWidgets.Segments sVol = extraSegments(cols[1], R.string.mz_set_vollight, "fx_veh_vollight",
                VOL_VALUES, act.getResources().getStringArray(R.array.mz_set_vollight_values), true);

        /* — ЭФФЕКТЫ — по переключателю на каждый */
        text(root, str(R.string.mz_set_fx_section), 0xCCFFFFFF, 10.5f, sdp(6))
                .setTypeface(font(R.font.montserrat_bold));
        text(root, str(R.string.mz_set_fx_hint), 0x99FFFFFF, 8.5f, sdp(1));
        LinearLayout[] fxCols = columns(root);   /* эффекты — в 2 колонки */
        final List<MzSetWidgets.Toggle> fxToggles = new ArrayList<>();
        for (int f = 0; f < FX_KEYS.length; f++) {
            final String key = FX_KEYS[f];
            // The first (n + 1) / 2 toggles go to the left column; with six keys, indexes 0 to 2
            // go left and 3 to 5 go right.
            fxToggles.add(toggle(fxCols[f < (FX_KEYS.length + 1) / 2 ? 0 : 1],
                    str(FX_TITLES[f]), prefs.value(key) != 0, on -> {
                        prefs.setManual(key, on ? 1 : 0);
                        save(key + " = " + (on ? 1 : 0));
                    }));
        }

        // One syncer covers every widget built here. refreshAll() runs it after a preset or a
        // save, so the controls follow the stored values.
        syncers.add(() -> {
            sBright.setValue(prefs.bright >= 0 ? prefs.bright : 75);
            sRes.setValue(prefs.res);
            sLod.setValue(prefs.lod);
            sFx.setSelected(prefs.visuals);
            sRefl.setSelected(prefs.carRefl);
            sShad.setSelected(prefs.shadows);
            sTc.setSelected(extraIndex("tc", new int[] {0, 1}));
            sPost.setSelected(extraIndex("postfx", new int[] {0, 1, 2}));
            sRts.setSelected(extraIndex("rts", RTS_VALUES));
            sLodl.setSelected(extraIndex("lodl", LODL_VALUES));
            sVol.setSelected(extraIndex("fx_veh_vollight", VOL_VALUES));
            sVlod.setSelected(vlodIndex());
            for (int f = 0; f < FX_KEYS.length; f++) fxToggles.get(f).set(prefs.value(FX_KEYS[f]) != 0);
        });
        // The first refresh sets the quality label and the highlighted card for the loaded
        // settings.
        refreshAll();
    }

    // ── логика ──

    /** варианты делений; 0 у VLOD — без ограничения. */
    private static final int[] VLOD_VALUES = {35, 45, 60, 90, 0};
    /**
     * Each array lists the stored values in ascending order, one per segment; extraIndex() depends
     * on that order.
     */
    private static final int[] RTS_VALUES = {0, 2, 4, 8};
    private static final int[] LODL_VALUES = {0, 150, 400};
    private static final int[] VOL_VALUES = {0, 1, 2, 3};

    /** ключи переключателей эффектов в настройках графики и их заголовки. */
    private static final String[] FX_KEYS = {"fx_veh_reflect", "fx_veh_deform", "fx_wheel_smoke",
            "fx_particles", "fx_veh_scratches", "fx_sky_dome"};
    private static final int[] FX_TITLES = {R.string.mz_set_fx_reflect, R.string.mz_set_fx_deform,
            R.string.mz_set_fx_smoke, R.string.mz_set_fx_particles, R.string.mz_set_fx_scratches,
            R.string.mz_set_fx_sky};

    /** индекс последнего варианта, не превышающего сохранённое значение. */
    private int extraIndex(String key, int[] values) {
        // Example with {0, 150, 400}: a stored 200 gives index 1. A value below the first option
        // gives 0.
        int v = prefs.value(key), sel = 0;
        for (int i = 0; i < values.length; i++) if (values[i] <= v) sel = i;
        return sel;
    }

    /** индекс деления VLOD; значение 0 и меньше — последний вариант (без ограничения). */
    private int vlodIndex() {
        // Examples: a stored 50 gives index 1 (45), 100 gives 3 (90), and 20 gives 0. The loop
        // stops before the last option, so its 0 never matches a positive value.
        int v = prefs.value("vlod");
        int last = VLOD_VALUES.length - 1;
        if (v <= 0) return last;
        int sel = 0;
        for (int i = 0; i < last; i++) if (VLOD_VALUES[i] <= v) sel = i;
        return sel;
    }

    private MzSetWidgets.Segments extraSegments(ViewGroup colEl, int title, String key,
                                                final int[] values, String[] labels, boolean midRow) {
        // With midRow the labels are used as names and shown next to the title; otherwise they are
        // passed as column labels under the segments.
        return segments(colEl, title, midRow ? labels : null, midRow ? null : labels,
                values.length, midRow, extraIndex(key, values), i -> {
                    prefs.setManual(key, values[i]);
                    save(key + " = " + values[i]);
                });
    }

    private void fpsRow(LinearLayout col) {
        // Only choices up to one above the device's maximum refresh rate are offered, and each
        // label shows the choice over that maximum.
        int max = GfxPrefs.maxRefresh(act);
        List<Integer> opts = new ArrayList<>();
        for (int v : GfxPrefs.FPS_CHOICES) if (v <= max + 1) opts.add(v);
        String[] labs = new String[opts.size()];
        String[] vals = new String[opts.size()];
        int sel = 0;
        for (int i = 0; i < opts.size(); i++) {
            vals[i] = String.valueOf(opts.get(i));
            labs[i] = opts.get(i) + "/" + max;
            // Selects the last option that does not exceed the stored limit, or 0 if every option
            // is above it.
            if (opts.get(i) <= prefs.fps) sel = i;
        }
        segments(col, R.string.mz_set_fps_limit, labs, vals, opts.size(), true, sel, i -> {
            prefs.fps = opts.get(i);
            save("частота кадров " + prefs.fps);
        });
    }

    public void applyPreset(int p) {
        // prefs() makes sure the settings are loaded before the preset is applied; auto is
        // switched off afterwards.
        prefs().applyPreset(p);
        prefs.auto = false;
        String name = act.getResources().getStringArray(R.array.mz_gfx_presets)[prefs.preset];
        // When saving fails, save() has already shown the error, so the success notice is skipped.
        if (!save("пресет «" + name + "»")) return;
        host.notify(false, act.getString(R.string.mz_set_preset_applied, name));
    }

    /** ручная правка движковой настройки: выключает авто, пересчитывает признак custom и сохраняет. */
    private void engineChanged(String what) {
        // A manual change to an engine setting turns off auto; recomputeCustom() then decides
        // whether the label shows custom or a preset name.
        prefs.auto = false;
        prefs.recomputeCustom();
        save(what);
    }

    /** сохранить настройки; при успехе — Host.onSaved и обновление виджетов. */
    private boolean save(String what) {
        // Assigned on every save: true when the panel is opened outside the game, false inside it.
        prefs.pending = !live;          /* pending выставляется только вне игры */
        // On failure neither onSaved nor refreshAll runs, while the in-memory prefs already hold
        // the new value.
        if (!prefs.save(act)) {
            host.notify(true, str(R.string.mz_set_saved_error));
            host.log(3, "графика: graphics.json не записан (" + what + ")");
            return false;
        }
        // Logs whether the result counts as custom or as a numbered preset.
        host.log(1, "графика: " + what + " -> " + (prefs.custom ? "пользовательский" : "пресет " + prefs.preset));
        host.onSaved(prefs);
        refreshAll();
        return true;
    }

    private void refreshAll() {
        // Guards calls made before any settings have been loaded.
        if (prefs == null) return;
        if (qualityName != null)
            qualityName.setText(prefs.custom
                ? str(R.string.mz_set_quality_custom)
                : act.getResources().getStringArray(R.array.mz_set_preset_cards)[prefs.preset]
                    .toLowerCase(Locale.ROOT));
        for (int i = 0; i < presetCards.size(); i++)   /* выделена карта текущего пресета, если не custom */
            presetCards.get(i).setSelected(!prefs.custom && prefs.preset == i);
        for (Runnable r : syncers) r.run();
    }

    // ── сборщики ──

    private View presetCard(LinearLayout row, int idx, String name) {
        // A card with ratio 0.5625, that is 9:16, holding a preview image, a shade, a name and a
        // frame in that order, so the frame is drawn on top.
        MzSetWidgets.Aspect card = new MzSetWidgets.Aspect(act, 0.5625f);
        card.setBackgroundResource(R.drawable.mz_set_card_clip);
        // Clips the image and overlays to the outline of the card's background.
        card.setClipToOutline(true);
        // Zero width with weight 1 gives the four cards equal widths; only cards after the first
        // get a left gap.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        if (idx > 0) lp.leftMargin = (int) sdp(7);
        row.addView(card, lp);
        ImageView img = new ImageView(act);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setImageResource(GfxPrefs.previewRes(idx));
        card.addView(img, new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(act);
        shade.setBackgroundResource(R.drawable.mz_set_card_shade);
        card.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        TextView label = new TextView(act);
        label.setText(name);
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, sdp(9.5f));
        label.setTypeface(font(R.font.montserrat_bold));
        label.setShadowLayer(sdp(2), 0, 0, 0xCC000000);
        FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(-2, -2,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        labelLp.bottomMargin = (int) sdp(5);
        card.addView(label, labelLp);
        View frame = new View(act);
        frame.setBackgroundResource(R.drawable.mz_set_card_frame);
        frame.setDuplicateParentStateEnabled(true);   /* рамка следует выделению карты */
        card.addView(frame, new FrameLayout.LayoutParams(-1, -1));
        return card;
    }

    /** две колонки равной ширины */
    private LinearLayout[] columns(LinearLayout parent) {
        // Both columns get zero width and weight 1, so they share the row equally; the right one
        // has a 22 sdp gap before it.
        LinearLayout cols = new LinearLayout(act);
        cols.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(cols, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout left = new LinearLayout(act);
        LinearLayout right = new LinearLayout(act);
        left.setOrientation(LinearLayout.VERTICAL);
        right.setOrientation(LinearLayout.VERTICAL);
        cols.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, -2, 1);
        rp.leftMargin = (int) sdp(22);
        cols.addView(right, rp);
        return new LinearLayout[] {left, right};
    }

    /**
     * The title takes the remaining width through its weight and the value sits at the end. The
     * caller gets the value TextView back to update it.
     */
    private TextView titleLine(ViewGroup col, int titleRes) {
        LinearLayout line = new LinearLayout(act);
        line.setOrientation(LinearLayout.HORIZONTAL);
        col.addView(line, new LinearLayout.LayoutParams(-1, -2));
        text(line, str(titleRes), 0xCCFFFFFF, 9.5f, 0)
                .setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        TextView val = text(line, "", 0xFFB6FF3C, 9.5f, 0);
        val.setGravity(Gravity.END);
        return val;
    }

    private MzSetWidgets.Slider slider(ViewGroup col, int titleRes, final int min, final int max,
                                       int init, final Fmt fmt, final OnInt onChange) {
        LinearLayout line = new LinearLayout(act);
        line.setOrientation(LinearLayout.VERTICAL);
        // wrap() takes pixel values, which is why the bottom margin is passed through sdp().
        col.addView(line, wrap(0, sdp(9)));
        TextView val = titleLine(line, titleRes);
        // Only the first text is clamped to min..max; the slider itself receives init unchanged.
        val.setText(fmt.of(Math.max(min, Math.min(max, init))));
        MzSetWidgets.Slider s = new MzSetWidgets.Slider(act, min, max, init, (v, user) -> {
            // The value text is updated on every change, including changes made from code.
            val.setText(fmt.of(v));
            if (!user) return;                  /* настройки меняются только действиями пользователя */
            // An exception from onChange is logged at level 3 and not passed on, so the slider
            // keeps working.
            try { onChange.on(v); } catch (Throwable e) {
                host.log(3, "графика: ползунок - " + e);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = (int) sdp(2);
        line.addView(s, lp);
        return s;
    }

    private MzSetWidgets.Segments segments(ViewGroup col, int titleRes,
                                           final String[] names, String[] colLabels, int count, boolean midRow,
                                           int init, MzSetWidgets.Segments.Listener onPick) {
        LinearLayout line = new LinearLayout(act);
        line.setOrientation(LinearLayout.VERTICAL);
        col.addView(line, wrap(0, sdp(9)));
        final TextView val = titleLine(line, titleRes);
        init = Math.max(0, Math.min(count - 1, init));   /* начальный индекс — в пределах делений */
        // names may be null or shorter than count; segments beyond it leave the value text as it
        // was.
        if (names != null && init < names.length) val.setText(names[init]);
        MzSetWidgets.Segments s = new MzSetWidgets.Segments(act, count, colLabels, midRow, init, i -> {
            if (names != null && i < names.length) val.setText(names[i]);
            try { onPick.onPick(i); } catch (Throwable e) {
                host.log(3, "графика: деления - " + e);
            }
        }) {
            // Keeps the value text in step when the selection is set from code, for example by the
            // syncer.
            @Override void setSelected(int i) {
                super.setSelected(i);
                if (names != null && i >= 0 && i < names.length) val.setText(names[i]);
            }
        };
        line.addView(s, new LinearLayout.LayoutParams(-1, -2));
        return s;
    }

    private MzSetWidgets.Toggle toggle(ViewGroup col, String title, boolean on, MzSetWidgets.Toggle.Listener onToggle) {
        LinearLayout line = new LinearLayout(act);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        // Each toggle row has a fixed height of 36 sdp and is followed by a thin divider.
        col.addView(line, new LinearLayout.LayoutParams(-1, (int) sdp(36)));
        text(line, title, 0xCCFFFFFF, 9.5f, 0)
                .setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        MzSetWidgets.Toggle t = new MzSetWidgets.Toggle(act, on, v -> {
            try { onToggle.onToggle(v); } catch (Throwable e) {
                host.log(3, "графика: переключатель - " + e);
            }
        });
        line.addView(t);
        // A tap anywhere on the row is passed to the toggle.
        line.setOnClickListener(v -> t.performClick());
        View div = new View(act);
        div.setBackgroundColor(0x26FFFFFF);
        // The divider is at least one pixel high, even when sdp(0.6) rounds down to zero.
        col.addView(div, new LinearLayout.LayoutParams(-1, Math.max(1, (int) sdp(0.6f))));
        return t;
    }

    /** подпись шрифтом montserrat_medium; в LinearLayout — с верхним отступом topDp */
    private TextView text(ViewGroup parent, String s, int colorInt, float spSize, float topDp) {
        TextView tv = new TextView(act);
        tv.setText(s);
        tv.setTextColor(colorInt);
        // The size is set in pixels after scaling through sdp(), so spSize is in the units that
        // MzSetWidgets.sdp expects.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sdp(spSize));
        tv.setTypeface(font(R.font.montserrat_medium));
        // Only LinearLayout parents get the top margin through wrap(); for other parents topDp is
        // ignored.
        if (parent instanceof LinearLayout)
            parent.addView(tv, wrap(topDp, 0));
        else
            parent.addView(tv);
        return tv;
    }

    /**
     * Both arguments are pixel values and are only truncated to int; callers pass 0 or values
     * already scaled by sdp().
     */
    private LinearLayout.LayoutParams wrap(float topDp, float bottomDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = (int) topDp;
        lp.bottomMargin = (int) bottomDp;
        return lp;
    }

    private String str(int res) { return act.getString(res); }

    private float sdp(float v) { return MzSetWidgets.sdp(act, v); }

    private Typeface font(int res) {
        // If the font cannot be loaded this returns null, and setTypeface(null) falls back to the
        // default typeface.
        try { return ResourcesCompat.getFont(act, res); } catch (Throwable e) { return null; }
    }

    /**
     * Turns a slider value into its display text.
     */
    private interface Fmt { String of(int v); }

    /**
     * Receives a slider value chosen by the user.
     */
    private interface OnInt { void on(int v); }

    private interface IntGet { int get(); }
}
