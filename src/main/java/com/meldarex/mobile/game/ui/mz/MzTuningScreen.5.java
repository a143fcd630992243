package com.meldarex.mobile.game.ui.mz;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.meldarex.mobile.launcher.mz.MzUi;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class MzTuningScreen extends MzGameScreen implements MzTuneCart.Host {
    // tuning slot for each category; -1 = category without a slot
    private static final int[] CAT_SLOT = {7, 0, 1, 12, 2, 3, 6, 4, 10, 11, 14, 15, -1, 5, 9, 8};
    private int axOwnF;
    private int axOwnR;
    private Typeface fBold;
    private LinearLayout pane;
    /**
     * This is shared by every pane. 0 means stock, and in the vinyl pane it is a paintjob index or
     * -1.
     */
    private int pickId;
    private boolean previewed;
    /**
     * Owned state starts as a copy of ST_DEF, so edits never touch the shared defaults.
     */
    private final int[] ownSt = ST_DEF.clone();
    private JSONObject sp;
    private String axKey;
    private boolean axLinked;
    /**
     * [0] is the front value, or the only value when linked; [1] is the rear.
     */
    private final int[] axVal;

    private static final class MzUiFmt {
        static String rub(long l) {
            return MzUi.money(l) + " \u20bd";
        }

        static String mg(long l) {
            return MzUi.money(l) + " MG";
        }
    }

    private void paneWheelAxle(Context c, String axle) {
        final int ownFront = ownSt[stIndex(axle)], ownRear = ownSt[stIndex("r" + axle)];
        int min, max, step;
        String unit = "%", label;
        switch (axle) {
            case "ww": min = 60; max = 200; step = 5; label = "\u0428\u0418\u0420\u0418\u041d\u0410 \u041a\u041e\u041b\u0415\u0421"; break;
            case "wo": min = -20; max = 40; step = 1; unit = " см"; label = "ВЫЛЕТ"; break;
            case "cb": min = -30; max = 30; step = 1; unit = "°"; label = "РАЗВАЛ"; break;
            default: min = 80; max = 160; step = 5; label = "\u0420\u0410\u0417\u041c\u0415\u0420 \u041a\u041e\u041b\u0415\u0421"; break;
        }
        final int lo = min, inc = step;
        final String suffix = unit, heading = label;
        // another axle setting or changed owned values: re-seed the slider values
        if (!axle.equals(axKey) || ownFront != axOwnF || ownRear != axOwnR) {
            // The linked mode is chosen only when switching to another axle setting, and it starts
            // linked only when front and rear already match. A rebuild never overrides the user's
            // choice.
            if (!axle.equals(axKey)) axLinked = ownFront == ownRear;
            axKey = axle;
            axOwnF = ownFront;
            axOwnR = ownRear;
            axVal[0] = axClamp(ownFront, min, max);
            axVal[1] = axLinked ? axVal[0] : axClamp(ownRear, min, max);
        }
        pane.addView(title(c, label, "СЕЙЧАС: ПЕРЕД " + ownFront + unit + " · ЗАД " + ownRear + unit));

        // axle selector: one value for both axles / front + rear separately
        LinearLayout linkRow = new LinearLayout(c);
        linkRow.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < 2; i++) {
            final boolean toFF = i == 0;
            final boolean on = toFF == axLinked;
            TextView btn = text(c, toFF ? "\u041e\u0411\u0415 \u041e\u0421\u0418" : "\u0420\u0410\u0417\u0414\u0415\u041b\u042c\u041d\u041e",
                    on ? -14211785 : -921103, 6.5f, fBold);
            btn.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(on ? -1119019 : 871494129); bg.setCornerRadius(px(4));
            btn.setBackground(bg);
            btn.setOnClickListener(v -> {
                if (axLinked == toFF) return;
                axLinked = toFF;
                // Going back to linked copies the front value onto the rear. A preview is sent
                // only if the rear actually differed.
                if (toFF && axVal[1] != axVal[0]) { axVal[1] = axVal[0]; preview(axle + ":" + axVal[0]); }
                rebuildPane();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, px(20), 1f);
            lp.setMargins(i == 0 ? 0 : px(2), 0, i == 0 ? px(2) : 0, px(4));
            linkRow.addView(btn, lp);
        }
        pane.addView(linkRow);

        // The price is the "wset" price times the count from axChanged, so a 1000 price with two
        // changed axles shows 2000.
        long unit_cost = sp.optLong("wset");
        LinearLayout priceLine = (LinearLayout) price(c, "");
        // This relies on price() returning a row whose second child is the text view.
        TextView priceTxt = (TextView) priceLine.getChildAt(1);
        Runnable updatePrice = () -> {
            int changed = axChanged(ownFront, ownRear);
            priceTxt.setText(changed == 0 ? "УСТАНОВЛЕНО" : MzUiFmt.rub(unit_cost * changed));
        };
        for (int i = 0; i < (axLinked ? 1 : 2); i++) {
            final int idx = i;
            String name = !axLinked ? (i == 0 ? "ПЕРЕДНЯЯ ОСЬ: " : "ЗАДНЯЯ ОСЬ: ") : "ОБЕ ОСИ: ";
            TextView val = text(c, name + axVal[i] + unit, -4784324, 8f, fBold);
            val.setPadding(0, i == 0 ? 0 : px(3), 0, 0); pane.addView(val);
            // The slider works in step positions, not in units. For example, the "ww" range is
            // (200 - 60) / 5 = 28 positions, and position 28 maps back to 60 + 28 * 5 = 200. A
            // seeded value that is off the step grid places the knob at the lower step, but the
            // value is kept until the slider moves.
            MzSetWidgets.Slider sl = new MzSetWidgets.Slider(c, 0, (max - min) / step, (axVal[i] - min) / step, (v, send) -> {
                int value = lo + v * inc;
                axVal[idx] = value;
                if (axLinked) axVal[1] = value;
                val.setText(name + value + suffix);
                // In separate mode the preview key gets an "f" or "r" prefix. In linked mode the
                // bare axle key is sent for one value on both axles.
                preview((!axLinked ? (idx == 0 ? "f" : "r") + axle : axle) + ":" + value);
                updatePrice.run();
            });
            pane.addView(sl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(16)));
        }
        pane.addView(button(c, "КУПИТЬ", -4784324, -14211785, () -> {
            // An empty key list means nothing differs from what is owned, so the button does
            // nothing.
            List<String> keys = axBuys(axle, ownFront, ownRear);
            if (keys.isEmpty()) return;
            ask(axLinked ? heading + ": " + axVal[0] + suffix : heading + ": ПЕРЕД " + axVal[0] + suffix + " · ЗАД " + axVal[1] + suffix,
                    MzUiFmt.rub(unit_cost * axChanged(ownFront, ownRear)),
                    false, () -> { flushPreview(); for (String k : keys) send("buy", k); });
        }));
        // The price row goes below the buy button and is filled once here. After that, only slider
        // moves update it.
        pane.addView(priceLine); updatePrice.run();
    }

    private void paneWheels(Context c) {
        List<int[]> items = partsOf(0);
        int cur = ownOfSlot(7);
        pane.addView(title(c, "\u0414\u0418\u0421\u041a\u0418",
                cur > 0 ? "\u0423\u0421\u0422\u0410\u041d\u041e\u0412\u041b\u0415\u041d\u042b: " + partName(cur) : "\u0421\u0422\u0410\u041d\u0414\u0410\u0420\u0422\u041d\u042b\u0415"));
        if (items.isEmpty()) { pane.addView(text(c, "\u0414\u0415\u0422\u0410\u041b\u0418 \u041e\u0422\u0421\u0423\u0422\u0421\u0422\u0412\u0423\u042e\u0422", -1712197135, 7f, fBold)); return; }
        LinearLayout grid = new LinearLayout(c); grid.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gbg = new GradientDrawable(); gbg.setColor(-434299619); gbg.setCornerRadius(px(5));
        grid.setBackground(gbg); grid.setPadding(px(3), px(3), px(3), px(3));
        // id 0 = stock wheels
        List<Integer> ids = new ArrayList<>(); ids.add(0);
        for (int[] it : items) ids.add(it[0]);
        LinearLayout row = null;
        for (int i = 0; i < ids.size(); i++) {
            if (i % 4 == 0) { row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL); grid.addView(row); }
            final int id = ids.get(i);
            // Stock counts as owned only when no part is fitted in slot 7.
            final boolean sel = id == pickId, own = id == cur || id == 0 && cur == 0;
            TextView tile = text(c, id == 0 ? "\u0421\u0422\u041e\u041a" : partName(id), sel ? -14211785 : -921103, 5.5f, fBold);
            tile.setGravity(Gravity.CENTER);
            GradientDrawable tb = new GradientDrawable();
            tb.setColor(sel ? -1119019 : 871494129); tb.setCornerRadius(px(4));
            if (own) tb.setStroke(px(1), -4784324);
            tile.setBackground(tb);
            tile.setOnClickListener(v -> {
                pickId = id; previewed = true;
                send("prev", id == 0 ? "unpart:7" : "part:" + id);
                rebuildPane();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, px(27), 1f);
            lp.setMargins(px(2), px(2), px(2), px(2)); row.addView(tile, lp);
        }
        // The last row is padded with empty views so its tiles keep the same width as full rows of
        // 4. Only the count of the -1 entries matters.
        while (ids.size() % 4 != 0) {
            ids.add(-1);
            row.addView(new View(c), new LinearLayout.LayoutParams(0, px(27), 1f));
        }
        pane.addView(grid);
        buyPart(c, pickId, 7, "wheels", "Диски " + (pickId > 0 ? partName(pickId) : ""));
    }

    private void paneKit(Context c, int cat) {
        List<int[]> real = partsOf(cat);
        int slot = CAT_SLOT[cat];
        int cur = ownOfSlot(slot);
        pane.addView(title(c, CAT_NAME[cat],
                cur > 0 ? "\u0423\u0421\u0422\u0410\u041d\u041e\u0412\u041b\u0415\u041d\u041e: " + partName(cur) : "\u0421\u0422\u0410\u041d\u0414\u0410\u0420\u0422\u041d\u042b\u0419"));
        if (real.isEmpty()) { pane.addView(text(c, "\u0414\u0415\u0422\u0410\u041b\u0418 \u041e\u0422\u0421\u0423\u0422\u0421\u0422\u0412\u0423\u042e\u0422", -1712197135, 7f, fBold)); return; }
        List<Integer> ids = new ArrayList<>(); ids.add(0);
        for (int[] it : real) ids.add(it[0]);
        // If pickId is not in this category's list, indexOf gives -1, and the picker starts on
        // stock.
        final int[] idx = {Math.max(0, ids.indexOf(pickId))};
        TextView label = text(c, kitName(ids.get(idx[0]), idx[0]), -921103, 8f, fBold);
        pane.addView(arrows(c, label, dir -> {
            // Adding the size keeps the index non-negative when stepping left. With 5 entries, 0 +
            // (-1) + 5 = 4.
            idx[0] = (idx[0] + dir + ids.size()) % ids.size();
            pickId = ids.get(idx[0]);
            label.setText(kitName(pickId, idx[0]));
            previewed = true;
            send("prev", pickId == 0 ? "unpart:" + slot : "part:" + pickId);
            rebuildPaneLater();
        }));
        buyPart(c, pickId, slot, "part", pickId > 0 ? partName(pickId) : CAT_NAME[cat]);
    }

    // label of a kit entry: its position in the list and the part name
    private String kitName(int id, int pos) {
        // Stock sits at position 0, so modifications are numbered from 1.
        return id == 0 ? "СТАНДАРТНЫЙ" : "МОДИФИКАЦИЯ " + pos + "\n" + partName(id);
    }

    private void buyPart(Context c, int id, int slot, String priceKey, String title) {
        int cur = ownOfSlot(slot);
        // Choosing stock or the fitted part shows an inactive button without a price. Taking a
        // part off is never bought here.
        if (id == cur || id == 0) {
            this.pane.addView(button(c, id == 0 && cur != 0 ? "\u0421\u041d\u042f\u0422\u042c - \u0412\u041a\u041b\u0410\u0414\u041a\u0410 \u00AB\u0421\u041d\u042F\u0422\u0418\u0415\u00BB" : id == 0 ? "\u0421\u0422\u0410\u041d\u0414\u0410\u0420\u0422\u041D\u042B\u0419" : "\u0423\u0421\u0422\u0410\u041D\u041E\u0412\u041B\u0415\u041D\u0410", 1441919473, -1712197135, null));
            return;
        }
        final long cost = sp.optLong(priceKey);
        this.pane.addView(button(c, "\u041A\u0423\u041F\u0418\u0422\u042C", -4784324, -14211785,
                () -> ask(title, MzUiFmt.rub(cost), false,
                        () -> send("buy", "part:" + id))));
        this.pane.addView(price(c, MzUiFmt.rub(cost)));
    }

    /**
     * 3 means no paintjob applied.
     */
    private int ownPj = 3;
    private int paintjobs;
    private void paneVinyl(Context c) {
        pane.addView(title(c, "\u0412\u0418\u041D\u0418\u041B\u042B",
                ownPj < 3 ? "\u041D\u0410\u041D\u0415\u0421\u0415\u041D: \u0412\u0418\u041D\u0418\u041B \u2116" + (ownPj + 1) : "\u0411\u0415\u0417 \u0412\u0418\u041D\u0418\u041B\u0410"));
        if (paintjobs <= 0) {
            pane.addView(text(c, "\u0414\u041B\u042F \u042D\u0422\u041E\u0419 \u041C\u0410\u0428\u0418\u041D\u042B \u0412\u0418\u041D\u0418\u041B\u041E\u0412 \u041D\u0415\u0422", -1712197135, 7f, fBold));
            return;
        }
        // positions 0..paintjobs-1 = paintjob, position paintjobs = no vinyl
        int total = paintjobs + 1;
        // Start on the picked paintjob if it is a valid index, otherwise on the owned one. For
        // example, with 2 paintjobs and ownPj 3 the start is position 2, which is no vinyl.
        final int[] cur = {pickId >= 0 && pickId < paintjobs ? pickId : (ownPj >= 3 ? paintjobs : ownPj)};
        TextView label = text(c, cur[0] >= paintjobs ? "\u0411\u0415\u0417 \u0412\u0418\u041D\u0418\u041B\u0410" : "\u0412\u0418\u041D\u0418\u041B \u2116" + (cur[0] + 1), -921103, 9f, fBold);
        pane.addView(arrows(c, label, dir -> {
            cur[0] = (cur[0] + dir + total) % total;
            // In this pane, pickId -1 stands for no vinyl.
            pickId = cur[0] >= paintjobs ? -1 : cur[0];
            label.setText(cur[0] >= paintjobs ? "\u0411\u0415\u0417 \u0412\u0418\u041D\u0418\u041B\u0410" : "\u0412\u0418\u041D\u0418\u041B \u2116" + (cur[0] + 1));
            previewed = true;
            // No vinyl is sent to the preview as paintjob 3, the same value ownPj uses for none.
            send("prev", "pj:" + (cur[0] >= paintjobs ? 3 : cur[0]));
            rebuildPaneLater();
        }));
        final int shown = cur[0];
        // No vinyl and the owned paintjob cannot be bought, so the button is inactive.
        if (shown >= paintjobs || shown == ownPj) {
            pane.addView(button(c, shown == ownPj ? "\u041D\u0410\u041D\u0415\u0421\u0415\u041D" : "\u0411\u0415\u0417 \u0412\u0418\u041D\u0418\u041B\u0410", 1441919473, -1712197135, null));
            return;
        }
        final long cost = sp.optLong("vinyl");
        pane.addView(button(c, "\u041A\u0423\u041F\u0418\u0422\u042C", -4784324, -14211785,
                () -> ask("\u0412\u0438\u043D\u0438\u043B \u2116" + (shown + 1), MzUiFmt.rub(cost), false,
                        () -> send("buy", "pj:" + shown))));
        pane.addView(price(c, MzUiFmt.rub(cost)));
    }

}
