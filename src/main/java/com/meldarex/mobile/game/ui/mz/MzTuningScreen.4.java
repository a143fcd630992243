package com.meldarex.mobile.game.ui.mz;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.meldarex.mobile.launcher.mz.MzUi;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class MzTuningScreen extends MzGameScreen implements MzTuneCart.Host {

    private static final String[] NITRO_NAME = { "СТАНДАРТ", "НИТРО 2x", "НИТРО 5x", "НИТРО 10x" };

    private MzTuneCart cart;
    private Typeface fBold;
    private LinearLayout pane;
    /**
     * A copy, so writes here leave ST_DEF unchanged.
     */
    private final int[] ownSt = ST_DEF.clone();
    private JSONObject sp;
    private int paint1;
    private int paint2;
    private int coatPick;
    private String coatKey;
    private boolean axLinked;
    private final int[] axVal;

    /** Форматирование сумм для карточек покупки. */
    private static final class MzUiFmt {
        static String rub(long amount) {
            return MzUi.money(amount) + " \u20BD";
        }

        static String mg(long amount) {
            return MzUi.money(amount) + " MG";
        }
    }

    /** Название варианта опции: для слота 7 — уровень нитро, иначе стандарт / гидравлика. */
    private String optName(int code, int v) {
        // For slot 7, v must be 0..3 to index NITRO_NAME.
        return code == 7 ? NITRO_NAME[v]
            : v == 0 ? "СТАНДАРТ" : "ГИДРАВЛИКА";
    }

    private void paneColor(Context c, String key) {
        final int st = stIndex(key);
        pane.addView(title(c, ST_NAME[st].toUpperCase(), ownSt[st] < 0 ? "СТАНДАРТНЫЙ" : "КУПЛЕН"));
        // "pg" is gated on the first paint colour, the same as "c1".
        boolean cant = ((key.equals("c1") || key.equals("pg")) && paint1 == 0)
            || (key.equals("c2") && paint2 == 0);
        if (cant) {
            pane.addView(text(c, key.equals("c1") ? "ЭТУ МОДЕЛЬ НЕ ПЕРЕКРАСИТЬ" : "У ЭТОЙ МОДЕЛИ НЕТ ВТОРОГО ЦВЕТА", 0x99F1F1F1, 7f, fBold));
            return;
        }
        final boolean trim = key.equals("tc") || key.equals("lk");
        final boolean glint = key.equals("pg") || key.equals("wg");
        if (glint) {                       // подсказка зависит от выбранного покрытия
            int f = ownSt[stIndex(key.equals("pg") ? "pt" : "wt")];
            String meta = f == 3 ? "ОТЛИВ ПЕРЛАМУТРА К КРАЮ КУЗОВА"
                        : f == 4 ? "ОТТЕНОК ХРОМА" : "ОТБЛЕСК ВИДЕН У ПЕРЛАМУТРА И ХРОМА";
            pane.addView(text(c, meta, 0x99F1F1F1, 6.5f, fBold));
        }
        final boolean vinylC = key.equals("vc");
        // The vinyl is looked up only after the catalog loads, using the currently staged "vn"
        // value. A null vinyl means none is chosen.
        final MzVinylCatalog.Vinyl vin = (vinylC && MzVinylCatalog.load(c))
            ? MzVinylCatalog.byId(stNow(stIndex("vn"))) : null;
        if (vinylC)
            pane.addView(text(c, vin == null ? "СНАЧАЛА ВЫБЕРИТЕ ВИНИЛ"
                : (vin.flags & 2) != 0
                    ? "ЦВЕТ ВИНИЛА «" + vin.name.toUpperCase() + "»"
                    : "ЭТОТ ВИНИЛ МНОГОЦВЕТНЫЙ: ЦВЕТ ЛОЖИТСЯ ПОВЕРХ", 0x99F1F1F1, 6.5f, fBold));
        // Initial colour: the staged value if it is non-negative, then a fixed default for trim or
        // glint, then the vinyl tint, then white. Values are 24-bit RGB.
        final int[] pick = { stNow(st) >= 0 ? stNow(st) : trim ? 0x14181C : glint ? 0x9FC8FF : (vin != null && vin.tint >= 0) ? vin.tint : 0xFFFFFF };
        final View swatch = new View(c);
        // Alpha is forced opaque only for display. The preview and purchase strings carry the
        // plain RGB as a decimal number, for example "lc:16777215".
        final ColorWheel wheel = new ColorWheel(c, pick[0], v -> { pick[0] = v; swatch.setBackgroundColor(0xFF000000 | v); preview(key + ":" + v); });
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(px(118), px(118)); wp.gravity = Gravity.CENTER_HORIZONTAL;
        pane.addView(wheel, wp);
        // Maps the 0..100 slider to a brightness of 0..1.
        pane.addView(new MzSetWidgets.Slider(c, 0, 100, Math.round(wheel.brightness() * 100f), (v, fin) -> wheel.setBrightness(v / 100f)),
            new LinearLayout.LayoutParams(-1, px(16)));
        swatch.setBackgroundColor(0xFF000000 | pick[0]);
        pane.addView(swatch, new LinearLayout.LayoutParams(-1, px(4)));
        if (key.equals("lc")) {            // для фар — ряд готовых цветов
            final int[] swatches = { 0xFFF2D6, 0xFFFFFF, 0xCFE0FF, 0x8FB8FF, 0xFFD34D,
                0xFF8A1E, 0xFF2A2A, 0x3CFF6A, 0x2AE8FF, 0xB45CFF, 0xFF4FC8 };
            LinearLayout sw = new LinearLayout(c); sw.setOrientation(LinearLayout.HORIZONTAL);
            for (final int s : swatches) {
                View b = new View(c);
                GradientDrawable sh = new GradientDrawable(); sh.setShape(GradientDrawable.OVAL);
                sh.setColor(0xFF000000 | s);
                sh.setStroke(1 + px(1) / 2, s == pick[0] ? 0xFFB6FF3C : 0x66000000);
                b.setBackground(sh);
                b.setOnClickListener(w -> { pick[0] = s; wheel.setRgb(s); swatch.setBackgroundColor(0xFF000000 | s); preview(key + ":" + s); });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, px(14), 1f);
                lp.setMargins(px(1), px(3), px(1), px(1));
                sw.addView(b, lp);
            }
            pane.addView(sw, new LinearLayout.LayoutParams(-1, -2));
        }
        // Each specific price key falls back to "color". org.json optLong yields 0 when neither
        // key is present.
        long price = key.equals("lc") ? sp.optLong("hcolor", sp.optLong("color"))
            : trim ? sp.optLong("tint")
            : glint ? sp.optLong("glint", sp.optLong("color"))
            : vinylC ? sp.optLong("vcolor", sp.optLong("color"))
            : sp.optLong(key.equals("wc") ? "wcolor" : "color");
        pane.addView(button(c, "КУПИТЬ", 0xFFB6FF3C, 0xFF272537, () ->
            ask(ST_NAME[st], MzUiFmt.rub(price), false, () -> { flushPreview(); send("buy", key + ":" + pick[0]); })));
        pane.addView(price(c, MzUiFmt.rub(price)));
    }

    private void paneCoat(Context c, String key) {
        final int st = stIndex(key);
        final boolean glint = key.equals("pt");
        final String[] coats = COAT_NAME;
        // A negative owned value, meaning standard, is shown as coat 0.
        final int owned = Math.max(0, Math.min(coats.length - 1, ownSt[st]));
        pane.addView(title(c, ST_NAME[st].toUpperCase(), "СЕЙЧАС: " + coats[owned]));
        if (glint && paint1 == 0) {
            pane.addView(text(c, "ЭТУ МОДЕЛЬ НЕ ПЕРЕКРАСИТЬ", 0x99F1F1F1, 7f, fBold));
            return;
        }
        // The pick survives rebuildPane() on the same key. It resets only when the key changes or
        // the pick falls outside the coat list.
        if (!key.equals(coatKey) || coatPick < 0 || coatPick >= coats.length) {
            coatKey = key;
            coatPick = cart.active ? Math.max(0, Math.min(coats.length - 1, stNow(st))) : owned;
        }
        LinearLayout grid = new LinearLayout(c); grid.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gbg = new GradientDrawable(); gbg.setColor(0xE61D1D1D); gbg.setCornerRadius(px(5));
        grid.setBackground(gbg); grid.setPadding(px(3), px(3), px(3), px(3));
        LinearLayout row = null;
        for (int i = 0; i < coats.length; i++) {
            if (i % 3 == 0) { row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL); grid.addView(row); }
            final int v = i; final boolean sel = i == coatPick;
            TextView cell = text(c, coats[i], sel ? 0xFF272537 : 0xFFF1F1F1, 6f, fBold);
            cell.setGravity(Gravity.CENTER);
            GradientDrawable cb = new GradientDrawable(); cb.setColor(sel ? 0xFFEEECD5 : 0x33F1F1F1); cb.setCornerRadius(px(4));
            if (v == owned) cb.setStroke(px(1), 0xFFB6FF3C);
            cell.setBackground(cb);
            cell.setOnClickListener(w -> { coatPick = v; preview(key + ":" + v); rebuildPane(); });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, px(24), 1f);
            cp.setMargins(px(2), px(2), px(2), px(2)); row.addView(cell, cp);
        }
        View filler = new View(c); row.addView(filler, new LinearLayout.LayoutParams(0, px(24), 1f)); // заполнитель в конце последнего ряда
        pane.addView(grid);
        // COAT_HINT is indexed by the pick, so it must be at least as long as COAT_NAME.
        TextView hint = text(c, COAT_HINT[coatPick].toUpperCase(), 0x99F1F1F1, 6.5f, fBold);
        hint.setPadding(0, px(3), 0, px(2));
        pane.addView(hint);
        if (coatPick == 3 || coatPick == 4) {      // переход к настройке цвета отблеска
            final String partner = glint ? "pg" : "wg";
            TextView leg = text(c, "ЦВЕТ ОТБЛЕСКА: " + ST_NAME[stIndex(partner)].toUpperCase() + " >", 0xFFB6FF3C, 6.5f, fBold);
            leg.setOnClickListener(w -> select("style:" + partner));
            pane.addView(leg);
        }
        long price = sp.optLong("coat", sp.optLong("color"));
        // This is a copy of the pick at build time, so the purchase sends the coat shown on this
        // button.
        final int chosen = coatPick;
        if (chosen == owned) {
            pane.addView(price(c, "УСТАНОВЛЕНО"));
            return;
        }
        pane.addView(button(c, "КУПИТЬ", 0xFFB6FF3C, 0xFF272537, () ->
            ask(ST_NAME[st] + ": " + COAT_NAME[chosen].toLowerCase(), MzUiFmt.rub(price), false,
                () -> { flushPreview(); send("buy", key + ":" + chosen); })));
        pane.addView(price(c, MzUiFmt.rub(price)));
    }

    private void paneSlider(Context c, String key) {
        final int st = stIndex(key);
        int min, max, step; String unit;
        switch (key) {
            case "cb": min = -30; max = 30; step = 1; unit = "\u00B0"; break;
            case "lt": case "tn": case "g1": case "g2": case "g3": case "g4":
                min = 0; max = 100; step = 5; unit = "%"; break;
            case "ws": min = 80; max = 160; step = 5; unit = "%"; break;
            case "wo": min = -20; max = 40; step = 1; unit = " \u0441\u043C"; break;
            case "ww": min = 60; max = 200; step = 5; unit = "%"; break;
            default:   min = -20; max = 60; step = 1; unit = " \u0441\u043C"; break;
        }
        // g1..g4 — отдельные стёкла; без своей настройки берут общую тонировку tn
        boolean gearOff = key.length() == 2 && key.charAt(0) == 'g';
        // Per-glass keys whose own value is negative show the shared "tn" tint instead. The same
        // fallback applies to the staged value below.
        int base = gearOff && ownSt[st] < 0 ? ownSt[stIndex("tn")] : ownSt[st];
        pane.addView(title(c, ST_NAME[st].toUpperCase(), "СЕЙЧАС: " + base + unit
            + (gearOff && ownSt[st] < 0 ? " (КАК ВСЕ СТЕКЛА)" : "")));
        int cur = base;
        // While the cart is active, the staged value wins over the owned one.
        if (cart.active) cur = gearOff && stNow(st) < 0 ? stNow(stIndex("tn")) : stNow(st);
        // Clamped so an out-of-range stored value still maps to a valid slider position.
        final int[] val = { Math.max(min, Math.min(max, cur)) };
        TextView vLab = text(c, val[0] + unit, 0xFFB6FF3C, 9f, fBold);
        pane.addView(vLab);
        // The slider works in step positions, not in units. For "ws" (80..160, step 5) there are
        // (160-80)/5 = 16 positions, and position 4 gives 80+4*5 = 100%. The starting position is
        // truncated by integer division, so a value off the step grid snaps down once the slider
        // moves.
        pane.addView(new MzSetWidgets.Slider(c, 0, (max - min) / step, (val[0] - min) / step, (pos, fin) -> {
            val[0] = min + pos * step; vLab.setText(val[0] + unit); preview(key + ":" + val[0]);
        }), new LinearLayout.LayoutParams(-1, px(16)));
        // Цена: тонировка и стёкла — tint, высота — height, остальное — wset.
        long sP = sp.optLong(key.equals("tn") || key.equals("lt") || gearOff ? "tint" : key.equals("sh") ? "height" : "wset");
        pane.addView(button(c, "КУПИТЬ", 0xFFB6FF3C, 0xFF272537, () ->
            ask(ST_NAME[st] + ": " + val[0] + unit, MzUiFmt.rub(sP), false,
                () -> { flushPreview(); send("buy", key + ":" + val[0]); })));
        pane.addView(price(c, MzUiFmt.rub(sP)));
    }

    /** Ключи настроек колёс, задаваемых по осям. */
    private static boolean axleFront(String key) {
        return key.equals("cb") || key.equals("ww") || key.equals("wo") || key.equals("ws");
    }

    /** Ключ превью без значения: часть строки до первого двоеточия. */
    private static String prevKey(String key) {
        int c = key.indexOf(':');
        // For example, "ws:120" gives "ws", and a key without a colon is returned as is.
        return c >= 0 ? key.substring(0, c) : key;
    }

    private static int axClamp(int v, int mn, int mx) { return Math.max(mn, Math.min(mx, v)); }

    /** Сколько значений осей отличается от пары (front, rear); при связке обе сравниваются с передним. */
    private int axChanged(int front, int rear) {
        // Returns 0, 1 or 2.
        return (front != axVal[0] ? 1 : 0) + ((axLinked ? axVal[0] : axVal[1]) != rear ? 1 : 0);
    }

    /** Список покупок для осей, значения которых отличаются от (front, rear). */
    private List<String> axBuys(String base, int front, int rear) {
        List<String> out = new ArrayList<String>();
        if (axLinked) {
            // связанные оси — одна покупка на обе
            if (axVal[0] != front || axVal[0] != rear) out.add(base + ":" + axVal[0]);
        } else {
            // раздельно: префикс f — передняя ось, r — задняя
            if (axVal[0] != front) out.add("f" + base + ":" + axVal[0]);
            if (axVal[1] != rear)  out.add("r" + base + ":" + axVal[1]);
        }
        return out;
    }
}
