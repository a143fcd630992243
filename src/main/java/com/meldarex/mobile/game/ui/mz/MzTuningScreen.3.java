package com.meldarex.mobile.game.ui.mz;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.meldarex.mobile.launcher.mz.MzUi;
import java.util.Locale;

public class MzTuningScreen extends MzGameScreen implements MzTuneCart.Host {

    /**
     * Slot order matches PERF_MAX and perf. Slot 7 is sent as nitro and slot 8 as hydraulics.
     */
    private static final String[] PERF_KEY = {
            "engine", "turbo", "trans", "brakes", "susp",
            "tires", "chip", "nitro", "hydro"};
    private static final int[] PERF_MAX = {5, 5, 5, 5, 5, 5, 3, 3, 1};
    /** Drive-type labels, index 0 = stock. */
    private static final String[] DRIVE_NAME = {"ЗАВОДСКОЙ", "ПЕРЕДНИЙ", "ЗАДНИЙ",
            "ПОЛНЫЙ"};
    /** Decimals per handling field. */
    private static final int[] H_DEC = {0, 2, 2, 0, 2, 0, 0, 2, 2, 0, 0, 0, 2,
            2, 2, 2, 2, 2, 2, 3, 3, 0, 2, 2, 2};

    private MzTuneCart cart;
    private Typeface fBold;
    private Typeface fMed;
    private FrameLayout frame;
    private boolean haveData;
    /** Per handling field 4 floats: base, step per 100%, min, max. */
    private float[] hs;
    private int optIndex;
    private LinearLayout pane;
    private boolean previewed;
    private final int[] perf = new int[9];
    private final int[] hCur = new int[25];
    private final int[] hEdit = new int[25];
    /** Per handling field: min delta, max delta, cost percent, kind (0 percent, 1 stepped, 2 drive type). */
    private final int[][] hp = new int[25][];
    /** Handling price anchors: 30%, 100%, 400%, minimum charge, drive type. */
    private final long[] hc = new long[5];
    private final long[][][] pp;
    private String sel;

    private static final class MzUiFmt {
        static String rub(long amount) {
            return MzUi.money(amount) + " ₽";
        }

        static String mg(long amount) {
            return MzUi.money(amount) + " MG";
        }
    }

    private void rebuildPane() {
        if (pane == null) return;
        pane.removeAllViews();
        if (!haveData) return;
        Context ctx = frame.getContext();
        // Only slots 7 and 8 have an option pane; other perf slots get just the cart row.
        if (sel.startsWith("perf:")) {
            int p = num(sel);
            if (p == 7 || p == 8) paneOptions(ctx, p);
        } else if (sel.startsWith("h:")) {
            paneHandling(ctx, num(sel));
        } else if (sel.startsWith("style:")) {
            String k = sel.substring(6);
            if (k.equals("pt") || k.equals("wt")) paneCoat(ctx, k);
            else if (k.equals("c1") || k.equals("c2") || k.equals("wc")
                    || k.equals("tc") || k.equals("lk") || k.equals("lc")
                    || k.equals("pg") || k.equals("wg") || k.equals("vc"))
                paneColor(ctx, k);
            else if (axleFront(k)) paneWheelAxle(ctx, k);
            else paneSlider(ctx, k);
        } else if (sel.equals("wheels")) paneWheels(ctx);
        else if (sel.startsWith("cat:")) paneKit(ctx, num(sel));
        else if (sel.equals("pj")) paneVinyl(ctx);
        else if (sel.startsWith("vcat:")) paneVinylCat(ctx, num(sel));
        else if (sel.startsWith("rm:")) paneRemove(ctx, sel.substring(3));
        // The cart row is added for every selection, but not when data is missing, since that
        // returns early above.
        addCartRow(ctx);
    }

    // ---- handling (fields 0..24) ---------------------------------------

    private void paneHandling(Context ctx, int field) {
        int[] param = hp[field];
        // A field with no parameters behaves as percent kind with zero cost and bounds 0..0.
        int kind = param != null ? param[3] : 0;
        pane.addView(title(ctx, H_NAME[field],
                hCur[field] == 0
                        ? "СЕЙЧАС: ЗАВОДСКОЕ"
                        : "СЕЙЧАС: " + hShowWithDev(field, hCur[field])));
        TextView valueView = text(ctx, "", -4784324, 10.0F, fBold);
        TextView devView = text(ctx, "", -1712197135, 7.0F, fBold);
        TextView costView = text(ctx, "", -921103, 8.0F, fBold);
        Runnable refresh = () -> {
            int edit = hEdit[field];
            valueView.setText(hShow(field, edit));
            devView.setText(edit == 0 ? "ЗАВОДСКОЕ"
                    : hDev(field, edit) + (kind == 2 ? "" : "  ·  " + tierName(field, edit)));
            devView.setTextColor(edit == 0 ? -1712197135 : tierColor(field, edit));
            long charge = hCharge(field, hCur[field], edit);
            costView.setText(edit == hCur[field] ? "-" : MzUiFmt.rub(charge));
        };
        if (kind == 2) {
            TextView driveView = text(ctx, "", -921103, 9.0F, fBold);
            pane.addView(arrows(ctx, driveView, step -> {
                // Adding 4 keeps the index non-negative when stepping back from 0, so it wraps
                // 0..3.
                hEdit[field] = (hEdit[field] + step + 4) % 4;
                driveView.setText(hShow(field, hEdit[field]));
                refresh.run();
                // With an active cart, changes are only previewed. Outside a cart the apply button
                // below sends them.
                if (cart.active) {
                    preview("h:" + field + ":" + hEdit[field]);
                }
            }));
            driveView.setText(hShow(field, hEdit[field]));
        } else {
            pane.addView(valueView);
        }
        pane.addView(devView);
        if (hs != null && kind != 2) {
            TextView stockView = text(ctx, "ЗАВОДСКОЕ: " + hFmt(field, hs[field * 4]), -1712197135, 6.5F, fMed);
            stockView.setPadding(0, px(2.0F), 0, px(2.0F));
            pane.addView(stockView);
        }
        if (kind != 2) {
            int[] bounds = hBounds(field);
            // The stored edit is clamped first because the bounds can be narrower than a value
            // kept from earlier.
            hEdit[field] = Math.max(bounds[0], Math.min(bounds[1], hEdit[field]));
            MzSetWidgets.Slider slider = new MzSetWidgets.Slider(ctx, bounds[0], bounds[1], hEdit[field],
                    (value, fromUser) -> {
                        hEdit[field] = value;
                        refresh.run();
                        if (cart.active) {
                            preview("h:" + field + ":" + value);
                        }
                    });
            pane.addView(slider, new LinearLayout.LayoutParams(-1, px(16.0F)));
            LinearLayout steps = new LinearLayout(ctx);
            steps.setOrientation(LinearLayout.HORIZONTAL);
            TextView minus = pill(ctx, "-", 871494129, -921103);
            // Stepped fields move in 25% steps, percent fields in 1% steps.
            int step = kind == 1 ? 25 : 1;
            minus.setOnClickListener(v -> slider.setValue(hEdit[field] - step));
            TextView reset = pill(ctx, "ЗАВОДСКОЕ", 871494129, -921103);
            reset.setOnClickListener(v -> slider.setValue(0));
            TextView plus = pill(ctx, "+", 871494129, -921103);
            plus.setOnClickListener(v -> slider.setValue(hEdit[field] + step));
            steps.addView(minus, new LinearLayout.LayoutParams(px(30.0F), px(22.0F)));
            LinearLayout.LayoutParams resetLp = new LinearLayout.LayoutParams(0, px(22.0F), 1.0F);
            resetLp.leftMargin = px(4.0F);
            resetLp.rightMargin = px(4.0F);
            steps.addView(reset, resetLp);
            steps.addView(plus, new LinearLayout.LayoutParams(px(30.0F), px(22.0F)));
            LinearLayout.LayoutParams stepsLp = new LinearLayout.LayoutParams(-1, -2);
            stepsLp.topMargin = px(3.0F);
            pane.addView(steps, stepsLp);
        }
        TextView hintView = text(ctx,
                H_HINT[field] + (kind == 2 ? ""
                        : "\nДо 30% - недорого, до 100% - дорого, дальше - очень дорого."),
                -1712197135, 6.0F, fMed);
        hintView.setPadding(0, px(4.0F), 0, px(4.0F));
        pane.addView(hintView);
        // Apply and the cost row are only offered outside a cart.
        if (!cart.active) {
            pane.addView(button(ctx, "ПРИМЕНИТЬ", -4784324, -14211785, () -> {
                int edit = hEdit[field];
                if (edit == hCur[field]) {
                    return;
                }
                ask(H_NAME[field] + ": " + (edit == 0 ? "заводское" : hShowWithDev(field, edit)),
                        MzUiFmt.rub(hCharge(field, hCur[field], edit)), false,
                        () -> send("hnd", field + ":" + edit));
            }));
        }
        LinearLayout costRow = new LinearLayout(ctx);
        costRow.setGravity(Gravity.CENTER_VERTICAL);
        costRow.setPadding(px(7.0F), 0, px(7.0F), 0);
        costRow.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{1726934229, 15658197}));
        costRow.addView(text(ctx, "Стоимость", -1712197135, 6.5F, fMed),
                new LinearLayout.LayoutParams(0, -2, 1.0F));
        costRow.addView(costView);
        LinearLayout.LayoutParams costLp = new LinearLayout.LayoutParams(-1, px(26.0F));
        costLp.topMargin = px(3.0F);
        if (!cart.active) {
            pane.addView(costRow, costLp);
        }
        // Run once so the value, deviation and cost texts are filled before the first change.
        refresh.run();
    }

    static String demo() {
        // Fixed sample state: "hp" holds per field min delta, max delta, cost percent and kind,
        // and "hsdemo" holds 4 floats per field.
        StringBuilder builder = new StringBuilder("{\"cash\":100000000,\"bank\":0,\"mg\":100000,\"veh\":5,\"model\":560,\"perf\":[0,0,0,0,0,0,0,1,0],\"fine\":[-1,-1,-1,-1,-1],\"own\":[],\"pj\":3,\"st\":[-1,-1,-1,0,-8,100,0,0,100,-3,100,0,115],\"pp\":[],\"sp\":{\"rm\":5000,\"wset\":10000},\"h\":[25,0,0,2,0,0,0,140,0,0,-20,0,0,0,0,-150,0,0,0,0,0,0,0,-100,50],\"hp\":[");
        int[][] params = {{-75, 400, 150, 0}, {-75, 400, 150, 0}, {-90, 400, 60, 0}, {0, 3, 0, 2},
                {-75, 400, 100, 0}, {-400, 400, 50, 1}, {-50, 100, 80, 0}, {-75, 400, 150, 0},
                {-90, 400, 80, 0}, {-400, 400, 60, 1}, {-75, 400, 100, 0}, {-75, 400, 80, 0},
                {-90, 400, 100, 0}, {-400, 400, 60, 1}, {-400, 400, 60, 1}, {-400, 400, 80, 1},
                {-75, 400, 120, 0}, {-75, 400, 80, 0}, {-90, 400, 60, 0}, {-400, 400, 60, 1},
                {-400, 400, 60, 1}, {-400, 400, 50, 1}, {-100, 400, 40, 0}, {-375, 375, 50, 1},
                {-375, 375, 50, 1}};
        for (int field = 0; field < 25; field++) {
            builder.append(field > 0 ? "," : "").append('[').append(params[field][0]).append(',')
                    .append(params[field][1]).append(',').append(params[field][2]).append(',')
                    .append(params[field][3]).append(']');
        }
        builder.append("],\"hc\":[150000,3000000,400000000,10000,1500000],\"hsdemo\":[");
        float[][] stock = {{200.0F, 0.0F, 1.0F, 5000.0F}, {15.0F, 0.0F, 0.1F, 500.0F}, {10.0F, 0.0F, 0.1F, 500.0F},
                {3.0F, 0.0F, 0.0F, 3.0F}, {8.5F, 0.0F, 0.1F, 500.0F}, {0.52F, 0.1F, 0.0F, 1.0F},
                {30.0F, 0.0F, 5.0F, 75.0F}, {0.75F, 0.0F, 0.1F, 20.0F}, {0.85F, 0.0F, 0.05F, 20.0F},
                {0.5F, 0.1F, 0.05F, 0.95F}, {1400.0F, 0.0F, 50.0F, 100000.0F}, {2800.0F, 0.0F, 50.0F, 500000.0F},
                {2.2F, 0.0F, 0.01F, 100.0F}, {0.0F, 0.15F, -3.0F, 3.0F}, {0.1F, 0.15F, -3.0F, 3.0F},
                {-0.1F, 0.15F, -3.0F, 3.0F}, {0.5F, 0.0F, 0.05F, 25.0F}, {1.2F, 0.0F, 0.05F, 50.0F},
                {0.15F, 0.0F, 0.0F, 20.0F}, {0.28F, 0.025F, -1.0F, 1.0F}, {-0.2F, 0.025F, -1.0F, 1.0F},
                {0.5F, 0.05F, 0.1F, 0.9F}, {0.3F, 0.0F, 0.0F, 10.0F}, {0.0F, 0.04F, -0.15F, 0.15F},
                {0.0F, 0.04F, -0.15F, 0.15F}};
        for (int field = 0; field < 25; field++) {
            for (int part = 0; part < 4; part++) {
                // Comma before every value except the very first of all 100.
                builder.append(field + part > 0 ? "," : "").append(stock[field][part]);
            }
        }
        return builder.append("],\"cart\":{\"items\":[[\"st:c1\",20000],[\"h:0\",1446300],[\"nitro:0\",60000]],\"tot\":1526300,\"d\":{\"own\":[],\"pj\":3,\"perf\":[0,0,0,0,0,0,0,2,0],\"h\":[75,0,0,2,0,0,0,140,0,0,-20,0,0,0,0,-150,0,0,0,0,0,0,0,0,0],\"st\":{\"c1\":16711680}},\"drv\":[180,450]}}")
                .toString();
    }

    /** Total price of a handling delta: linear up to 30% and 100%, quadratic up to 400%. */
    private long hCost(int field, int delta) {
        int[] param = hp[field];
        if (param == null) {
            return 0L;
        }
        // Drive type has a flat price: any non-stock choice costs hc[4] and stock costs nothing.
        if (param[3] == 2) {
            return delta != 0 ? hc[4] : 0L;
        }
        // Only the size of the delta counts and it is capped at 400, so -50 and +50 cost the same.
        long amount = Math.min(400, Math.abs(delta));
        long weight;
        if (amount <= 30L) {
            weight = hc[0] * amount / 30L;
        } else if (amount <= 100L) {
            // Integer division runs first, so the 30-100 band can land slightly under hc[1]. Demo
            // field 0 (hc 150000/3000000, cost percent 150), delta 50: 150000 + 40714*20 = 964280,
            // then 9642*150 = 1446300.
            weight = hc[0] + (hc[1] - hc[0]) / 70L * (amount - 30L);
        } else {
            long over = amount - 100L;
            // Quadratic in the part above 100%, reaching about hc[2] at 400%. With the demo
            // anchors, over=300 gives 399999900, not 400000000, because each division truncates.
            weight = (hc[2] - hc[1]) / 300L * over / 300L * over + hc[1];
        }
        // The cost percent scales the band price, so 100 means the anchor price itself.
        return weight / 100L * hp[field][2];
    }

    /**
     * Equal from/to is free. Any other change, including a move back towards stock that would come
     * out cheaper, costs at least the minimum charge hc[3].
     */
    private long hCharge(int field, int from, int to) {
        if (from != to) {
            int[] param = hp[field];
            if (param != null) {
                if (param[3] == 2) {
                    // For drive type, going back to stock costs only the minimum charge.
                    return to != 0 ? hc[4] : hc[3];
                }
                return Math.max(hc[3], hCost(field, to) - hCost(field, from));
            }
        }
        return 0L;
    }

    private int[] hBounds(int field) {
        int[] param = hp[field];
        int min = param != null ? param[0] : 0;
        int max = param != null ? param[1] : 0;
        // Stepped fields are also limited by the field's own value range, turned into percent. For
        // the demo field 23 (stock 0, step 0.04, low -0.15) that is about -375.
        if (hs != null && param != null && param[3] == 1) {
            int base = field * 4;
            float stock = hs[base];
            float step = hs[base + 1];
            float low = hs[base + 2];
            float high = hs[base + 3];
            if (step > 0.0F) {
                // keep the resulting value inside the field's own limits
                min = Math.max(min, (int) Math.ceil((low - stock) / step * 100.0F));
                max = Math.min(max, (int) Math.floor((high - stock) / step * 100.0F));
            }
        }
        // Widened to include 0, so stock always stays reachable even if the limits exclude it.
        return new int[]{Math.min(min, 0), Math.max(max, 0)};
    }

    private float hValue(int field, int delta) {
        if (hs == null) {
            return Float.NaN;
        }
        int base = field * 4;
        float stock = hs[base];
        float step = hs[base + 1];
        float low = hs[base + 2];
        float high = hs[base + 3];
        // A positive step adds delta% of the step to stock. Otherwise the value is scaled: demo
        // field 0 stock 200 with delta 50 gives 300. The result is always clamped to low..high.
        float ratio = delta / 100.0F;
        return Math.max(low, Math.min(high, step > 0.0F ? stock + ratio * step : stock * (ratio + 1.0F)));
    }

    private String hFmt(int field, float value) {
        if (Float.isNaN(value)) {
            return "-";
        }
        // Field 0 values under 20 are shown multiplied by 180.
        if (field == 0 && value < 20.0F) {
            value *= 180.0F;
        }
        if (H_UNIT[field].startsWith("%")) {
            // Units starting with "%" show the fraction as a whole percent, e.g. 0.52 becomes
            // "52%".
            return Math.round(value * 100.0F) + H_UNIT[field];
        }
        return String.format(Locale.US, "%." + H_DEC[field] + "f", value) + H_UNIT[field];
    }

    private String hDev(int field, int delta) {
        int[] param = hp[field];
        int kind = param != null ? param[3] : 0;
        if (kind == 2) {
            return delta >= 0 && delta < 4 ? DRIVE_NAME[delta] : "?";
        }
        if (kind == 1 && hs != null) {
            // Stepped fields show the absolute change rather than a percent. Delta 50 with step
            // 0.15 gives 0.075, shown with at least 2 decimals.
            float diff = delta / 100.0F * hs[field * 4 + 1];
            String sign = diff >= 0.0F ? "+" : "-";
            if (H_UNIT[field].startsWith("%")) {
                return sign + Math.round(Math.abs(diff) * 100.0F) + " п.п.";
            }
            return sign + String.format(Locale.US, "%." + Math.max(2, H_DEC[field]) + "f", Math.abs(diff))
                    + H_UNIT[field];
        }
        return (delta < 0 ? "-" : "+") + Math.abs(delta) + "%";
    }

    private String hShow(int field, int delta) {
        int[] param = hp[field];
        if (param != null && param[3] == 2) {
            String stockDrive = hs != null
                    ? DRIVE_NAME[Math.max(1, Math.min(3, Math.round(hs[field * 4])))]
                    : "";
            return delta == 0
                    ? "ЗАВОДСКОЙ" + (!stockDrive.isEmpty() ? " (" + stockDrive.toLowerCase() + ")" : "")
                    : DRIVE_NAME[Math.max(0, Math.min(3, delta))];
        }
        return hs != null ? hFmt(field, hValue(field, delta)) : hDev(field, delta);
    }

    private String hShowWithDev(int field, int delta) {
        int[] param = hp[field];
        return param != null && param[3] == 2 || hs == null
                ? hShow(field, delta)
                : hShow(field, delta) + " (" + hDev(field, delta) + ")";
    }

    private int tierColor(int field, int delta) {
        int[] param = hp[field];
        if (param != null && param[3] == 2) {
            return -4784324;
        }
        int amount = Math.abs(delta);
        // Thresholds 30 and 100 match the hCost price bands and tierName.
        return amount > 30 ? amount <= 100 ? -19129 : -42406 : -4784324;
    }

    private String tierName(int field, int delta) {
        int amount = Math.abs(delta);
        return amount <= 30 ? "недорого"
                : amount <= 100 ? "дорого"
                : "очень дорого";
    }

    // ---- nitro / hydraulics options ------------------------------------

    private void paneOptions(Context ctx, int slot) {
        int max = PERF_MAX[slot];
        // An out-of-range index is reset to the cart state when a cart is active, otherwise to
        // what is installed.
        if (optIndex < 0 || optIndex > max) {
            optIndex = cart.active ? cart.perf[slot] : perf[slot];
        }
        pane.addView(title(ctx, PERF_NAME[slot],
                perf[slot] > 0
                        ? "УСТАНОВЛЕНО: " + optName(slot, perf[slot])
                        : "НЕ УСТАНОВЛЕНО"));
        TextView nameView = text(ctx, optName(slot, optIndex), -921103, 9.0F, fBold);
        pane.addView(arrows(ctx, nameView, step -> {
            // Wraps through 0..max. For nitro (max 3) that is four choices, with 0 meaning none.
            optIndex = (optIndex + step + max + 1) % (max + 1);
            nameView.setText(optName(slot, optIndex));
            previewed = true;
            send("prev", (slot == 7 ? "nitro:" : "hydro:") + optIndex);
            rebuildPaneLater();
        }));
        int chosen = optIndex;
        if (chosen == perf[slot]) {
            pane.addView(button(ctx,
                    chosen == 0 ? "НЕ УСТАНОВЛЕНО" : "УСТАНОВЛЕНО", 1441919473, -1712197135,
                    null));
            return;
        }
        // Prices are indexed from level 1, so choosing 0 (removal) is free.
        long cost = chosen > 0 ? pp[slot][chosen - 1][0] : 0L;
        pane.addView(button(ctx,
                chosen == 0 ? "СНЯТЬ" : "КУПИТЬ", -4784324, -14211785,
                () -> ask(chosen == 0 ? "Снятие: " + PERF_NAME[slot].toLowerCase() : optName(slot, chosen),
                        cost > 0L ? MzUiFmt.rub(cost) : "БЕСПЛАТНО", chosen == 0,
                        () -> send("perf", PERF_KEY[slot] + ":" + chosen))));
        pane.addView(price(ctx, cost > 0L ? MzUiFmt.rub(cost) : "БЕСПЛАТНО"));
    }
}
