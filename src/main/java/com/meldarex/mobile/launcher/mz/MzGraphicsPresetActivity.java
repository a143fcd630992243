/*
 * Shows four graphics preset tiles, keeps the tapped one highlighted, and on the select button
 * writes it through GfxPrefs and returns to SETTINGS. bindCards fills each tile by index and gives
 * its header and fullscreen icon distinct ids. onCreate then looks up those ids to attach the
 * fullscreen taps, so bindCards has to run first. A fullscreen overlay sits above the tiles, and
 * back closes it before leaving the screen.
 */
package com.meldarex.mobile.launcher.mz;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.gfx.GfxPrefs;

/**
 * Выбор одного из четырёх графических пресетов с картинками. Кнопка «Выбрать»
 * сохраняет выбор; значок на плитке открывает картинку на весь экран.
 */
public class MzGraphicsPresetActivity extends MzActivity {

    /**
     * CARD_IDS, HEADER_IDS, FULL_IDS, NAMES and INFOS are parallel: index i describes the same
     * preset, and that index is also what applyPreset and previewRes receive.
     */
    private static final int[] CARD_IDS = {
            R.id.preset_low, R.id.preset_medium, R.id.preset_high, R.id.preset_ultra};
    private static final int[] HEADER_IDS = {
            R.id.preset_low_header, R.id.preset_medium_header, R.id.preset_high_header, R.id.preset_ultra_header};
    private static final int[] FULL_IDS = {
            R.id.preset_low_fullscreen_icon, R.id.preset_medium_fullscreen_icon,
            R.id.preset_high_fullscreen_icon, R.id.preset_ultra_fullscreen_icon};
    private static final int[] NAMES = {
            R.string.mz_gp_low, R.string.mz_gp_medium, R.string.mz_gp_high, R.string.mz_gp_ultra};
    private static final int[] INFOS = {
            R.string.mz_gp_low_info, R.string.mz_gp_medium_info,
            R.string.mz_gp_high_info, R.string.mz_gp_ultra_info};

    private GfxPrefs prefs;
    /**
     * Starts at the saved preset even when custom settings are active, so a tile is highlighted
     * even though none is marked as current.
     */
    private int selected; // выбранный пресет
    private final View[] cards = new View[CARD_IDS.length];
    private View fullscreen;

    @Override protected MzNav.Screen screen() { return MzNav.Screen.GRAPHICS_PRESET; }

    @Override protected MzNav.Screen backTarget() { return MzNav.Screen.SETTINGS; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.mz_graphics_preset);
        prefs = GfxPrefs.load(this);
        selected = prefs.preset;
        fullscreen = findViewById(R.id.image_fullscreen_view);

        // With custom settings active, -1 leaves every tile without the current marker.
        bindCards(this, prefs.custom ? -1 : prefs.preset, cards);

        for (int i = 0; i < CARD_IDS.length; i++) {
            final int idx = i;
            // These FULL_IDS lookups only succeed because bindCards has just assigned those ids.
            MzUi.tap(findViewById(FULL_IDS[i]), () -> showFullscreen(idx));
            MzUi.tap(cards[i], () -> select(idx));
        }
        MzUi.tap(findViewById(R.id.graphics_preset_close_button),
                () -> MzNav.back(this, MzNav.Screen.SETTINGS));
        MzUi.click(findViewById(R.id.graphics_preset_select_button), this::apply);
        MzUi.tap(findViewById(R.id.image_fullscreen_close_button), this::hideFullscreen);
        MzUi.tap(findViewById(R.id.image_fullscreen_card_view), this::hideFullscreen);
        // Градиент на шапке — после её разметки.
        TextView header = findViewById(R.id.graphics_preset_header);
        header.post(() -> MzUi.textGradient(header, 0xFFFFFFFF, 0xCCFFFFFF));

        // Highlights the saved preset before any tap.
        select(selected);
    }

    /**
     * Наполняет плитки пресетов; общее для этого экрана и preview().
     * selected: активный пресет; -1 — ни одна плитка не отмечена текущей.
     */
    static void bindCards(Activity a, int selected, View[] out) {
        for (int i = 0; i < CARD_IDS.length; i++) {
            View c = a.findViewById(CARD_IDS[i]);
            out[i] = c;
            ((ImageView) c.findViewById(R.id.gp_card_image))
                    .setImageResource(GfxPrefs.previewRes(i));
            TextView header = c.findViewById(R.id.gp_card_header);
            header.setText(NAMES[i]);
            // Every tile carries the same inner ids; renaming the header and fullscreen icon makes
            // them distinct per tile. The renamed views lose their original ids, so this expects
            // freshly laid-out tiles, and a second call on the same ones would not find
            // gp_card_full.
            header.setId(HEADER_IDS[i]);
            ((TextView) c.findViewById(R.id.gp_card_info)).setText(INFOS[i]);
            c.findViewById(R.id.gp_card_current).setVisibility(
                    selected == i ? View.VISIBLE : View.GONE);
            c.findViewById(R.id.gp_card_full).setId(FULL_IDS[i]);
        }
    }

    /**
     * Плитки для предпросмотра: текущим отмечен пресет 1, выделен пресет 2.
     */
    static void preview(Activity a) {
        View[] cards = new View[CARD_IDS.length];
        // Marks preset 1 as current and highlights preset 2, whatever the saved preferences are.
        bindCards(a, 1, cards);
        mark(cards, 2);
    }

    /** Выделение выбранной плитки. */
    private static void mark(View[] cards, int selected) {
        for (int i = 0; i < cards.length; i++) {
            boolean on = i == selected;
            cards[i].setSelected(on);
            // Unselected tiles are dimmed only on their image, to 60 percent opacity.
            cards[i].findViewById(R.id.gp_card_image).setAlpha(on ? 1f : 0.6f);
        }
    }

    private void select(int idx) {
        selected = idx;
        mark(cards, idx);
    }

    /** Сохраняет выбранный пресет с пометкой, что его ещё надо применить. */
    private void apply() {
        prefs.applyPreset(selected);
        prefs.auto = false;
        prefs.pending = true;
        prefs.downgraded = false;
        // If saving fails, the user sees an error toast and stays on the screen with the choice
        // unsaved.
        if (!prefs.save(this)) {
            toast(getString(R.string.mz_error_generic));
            return;
        }
        MzModLog.ok(this, "gfx", "\u043b\u0430\u0443\u043d\u0447\u0435\u0440: \u0432\u044b\u0431\u0440\u0430\u043d \u043f\u0440\u0435\u0441\u0435\u0442 "
                + getString(NAMES[selected]));
        Toast.makeText(this, R.string.mz_gp_selected, Toast.LENGTH_SHORT).show();
        MzNav.back(this, MzNav.Screen.SETTINGS);
    }

    private void showFullscreen(int idx) {
        ((ImageView) findViewById(R.id.image_fullscreen_image_view))
                .setImageResource(GfxPrefs.previewRes(idx));
        // Starts transparent and fades in over 150 ms; hiding removes it at once without a fade.
        fullscreen.setAlpha(0f);
        fullscreen.setVisibility(View.VISIBLE);
        fullscreen.animate().alpha(1f).setDuration(150).start();
    }

    private void hideFullscreen() {
        fullscreen.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        if (fullscreen.getVisibility() == View.VISIBLE) {
            hideFullscreen();
            return;
        }
        super.onBackPressed();
    }
}
