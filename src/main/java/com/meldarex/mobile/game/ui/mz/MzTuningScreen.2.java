package com.meldarex.mobile.game.ui.mz;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.mz.MzUi;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MzTuningScreen extends MzGameScreen implements MzTuneCart.Host {

    private static final int[] PERF_CAM = {0,0,0,3,5,3,0,2,5};
    private static final int[] CAT_SLOT = {7,0,1,12,2,3,6,4,10,11,14,15,-1,5,9,8};
    private static final int[] CAT_CAM = {3,2,1,1,4,5,2,1,1,2,1,2};

    /**
     * Maps each of the 25 handling indices to one of five groups: 0-3, 4-6, 7-9, 10-16 and 17-24.
     * Its length must match hCur, hEdit and hp, and each group number indexes HG_ICON, HG_CAM and
     * HG_NAME.
     */
    private static final int[] H_GROUP = {
        0,0,0,0, 1,1,1, 2,2,2, 3,3,3,3,3,3,3,
        4,4,4,4,4,4,4,4
    };
    private static final int[] HG_ICON = {
        R.drawable.mz_tun_engine, R.drawable.mz_tun_brakes,
        R.drawable.mz_tun_tires, R.drawable.mz_tun_bodykits,
        R.drawable.mz_tun_susp
    };
    private static final int[] HG_CAM = {0,3,3,5,5};

    private JSONObject sp;

    private final int[] perf = new int[9];
    private final int[] hCur = new int[25];
    private final int[] hEdit = new int[25];
    private final int[][] hp = new int[25][];
    private final long[] hc = new long[5];
    private long cash, bank;
    private long mg;
    private int paintjobs;
    private int paint1, paint2;
    private final List<int[]> parts;

    private final List<Integer> own = new ArrayList<>();
    /**
     * 3 is also the fallback when a message has no "pj".
     */
    private int ownPj = 3;

    /**
     * The static defaults are cloned so that readInts writes into this screen's own copy and not
     * into ST_DEF.
     */
    private final int[] ownSt = ST_DEF.clone();
    private final long[][][] pp;

    private boolean haveData;

    private int tab;
    private String group;
    private String sel;
    private int pickId;
    private int optIndex;
    private int vinylPick;
    private boolean previewed;
    private float[] hs;

    private MzTuneCart cart;

    private FrameLayout frame;
    private LinearLayout leftList;
    private TextView balanceText;
    private final TextView[] tabText;
    private final View[] tabLine;
    private final Handler ui;
    private Typeface fBold;

    private static final class MzUiFmt {
        static String rub(long amount) { return MzUi.money(amount) + " ₽"; }

        static String mg(long amount) { return MzUi.money(amount) + " MG"; }
    }

    /**
     * A full message without "cash" carries only cart data, so just the cart is re-read and the
     * rest of the state is left as it was.
     */
    @Override protected void onData(JSONObject data, boolean full) {
        if (full && !data.has("cash")) {
            if (cart.read(data)) {
                cartChanged();
            }
            return;
        }
        // The cart request goes out once per screen instance, on the first non-full message.
        if (!full && !cartHello) {
            cartHello = true;
            send("cart", "1");
        }
        // A non-full message opens the screen. The parts list is read again at 250 ms and at 900
        // ms, and each pass rebuilds both lists.
        if (!full) {
            MzGameUi.closeOthers(this);
            safe(() -> nativeSetOpen(true));
            safe(() -> nativeCam(0));
            ui.postDelayed(this::refreshParts, 250);
            ui.postDelayed(this::refreshParts, 900);
        }
        cash = data.optLong("cash");
        bank = data.optLong("bank");
        mg = data.optLong("mg");
        readInts(data.optJSONArray("perf"), perf);
        readInts(data.optJSONArray("h"), hCur);
        // hEdit starts from the live values and is then overlaid with cart values, so an active
        // cart shows its pending handling edits.
        System.arraycopy(hCur, 0, hEdit, 0, 25);
        cart.read(data);
        if (cart.active) {
            for (int i = 0; i < 25; i++) {
                hEdit[i] = cart.hOf(i, hCur[i]);
            }
        }
        JSONArray hpArr = data.optJSONArray("hp");
        for (int i = 0; i < 25; i++) {
            JSONArray a = hpArr == null ? null : hpArr.optJSONArray(i);
            // A missing or short entry becomes four zeros, so every hp[i] is non-null and has
            // length 4.
            if (a == null || a.length() < 4) {
                hp[i] = new int[]{0, 0, 0, 0};
            } else {
                hp[i] = new int[]{a.optInt(0), a.optInt(1), a.optInt(2),
                    a.optInt(3)};
            }
        }
        JSONArray hcArr = data.optJSONArray("hc");
        for (int i = 0; i < 5; i++) {
            hc[i] = hcArr == null ? 0 : hcArr.optLong(i);
        }
        JSONArray hsd = data.optJSONArray("hsdemo");
        // hs is replaced only when 100 or more values arrive, and only the first 100 are kept.
        // Otherwise the previous array stays, which may be null.
        if (hsd != null && hsd.length() >= 100) {
            hs = new float[100];
            for (int i = 0; i < 100; i++) {
                hs[i] = (float) hsd.optDouble(i);
            }
        }
        own.clear();
        // This local shadows the field, which is why the loop adds to this.own.
        JSONArray own = data.optJSONArray("own");
        if (own != null) {
            for (int i = 0; i < own.length(); i++) this.own.add(own.optInt(i));
        }
        ownPj = data.optInt("pj", 3);
        readInts(data.optJSONArray("st"), ownSt);
        JSONArray ppArr = data.optJSONArray("pp");
        if (ppArr != null) {
            // At most 9 x 5 pairs are read. Slots missing from the message keep their earlier
            // values rather than being reset.
            for (int i = 0; i < 9 && i < ppArr.length(); i++) {
                JSONArray sub = ppArr.optJSONArray(i);
                for (int j = 0; sub != null && j < 5 && j < sub.length(); j++) {
                    JSONArray pair = sub.optJSONArray(j);
                    if (pair != null) {
                        pp[i][j][0] = pair.optLong(0);
                        pp[i][j][1] = pair.optLong(1);
                    }
                }
            }
        }
        JSONObject spObj = data.optJSONObject("sp");
        // sp is kept from an earlier message when this one has no "sp".
        if (spObj != null) {
            sp = spObj;
        }
        haveData = true;
        balanceText.setText(MzUiFmt.rub(cash) + "   " + MzUiFmt.mg(mg));
        // Fresh data replaces whatever was previewed, so the confirm view is closed and the
        // preview flag is cleared before the rebuild.
        hideConfirm();
        previewed = false;
        rebuildLeft();
        rebuildPane();
    }

    private boolean cartHello;

    private void refreshParts() {
        // A null root means the screen is gone, so the delayed refreshes become no-ops.
        if (root == null) {
            return;
        }
        int[] info = safeInts(MzTuningScreen::nativeInfo);
        int[] ps = safeInts(MzTuningScreen::nativeParts);
        if (info != null && info.length >= 3) {
            paintjobs = info[2];
        }
        // Paint colours are read only when the array has at least 29 values, because they sit at
        // indices 27 and 28.
        if (info != null && info.length >= 29) {
            paint1 = info[27];
            paint2 = info[28];
        }
        parts.clear();
        if (ps != null) {
            // ps is read as flat pairs, and an odd trailing value is dropped.
            for (int i = 0; i + 1 < ps.length; i += 2) {
                parts.add(new int[]{ps[i], ps[i + 1]});
            }
        }
        try {
            float[] st = nativeHandling();
            if (st != null && st.length >= 100) {
                hs = st;
            }
        } catch (Throwable ignored) {
        }
        rebuildLeft();
        rebuildPane();
    }

    private void setTab(int i) {
        leaveDetail();
        tab = i;
        group = "";
        sel = "";
        for (int t = 0; t < 3; t++) {
            tabLine[t].setBackgroundColor(t == i ? 0xFFB6FF3C : 0);
            tabText[t].setTextColor(t == i ? 0xFFB6FF3C : 0xFFF1F1F1);
        }
        rebuildLeft();
        // Tabs 0 and 1 open a default group and item. Tab 2 has no default selection and only
        // redraws the pane.
        if (i == 0) {
            group = "hg:0";
            rebuildLeft();
            select("h:0");
        } else if (i == 1) {
            group = "color";
            rebuildLeft();
            select("style:c1");
        } else {
            rebuildPane();
        }
    }

    private void rebuildLeft() {
        if (leftList == null) {
            return;
        }
        leftList.removeAllViews();
        Context c = frame.getContext();
        // Any open group gets a back row that leaves the detail, clears the group and selection,
        // and returns to the top level.
        if (!group.isEmpty()) {
            LinearLayout back = row(c, "Назад", 0, -1, false);
            back.setOnClickListener(v -> {
                leaveDetail();
                group = "";
                sel = "";
                rebuildLeft();
                rebuildPane();
            });
            leftList.addView(back);
        }
        if (tab == 0) {
            if (group.startsWith("hg:")) {
                int g = num(group);
                for (int i = 0; i < 25; i++) {
                    if (H_GROUP[i] != g) {
                        continue;
                    }
                    String id = "h:" + i;
                    LinearLayout r = row(c, H_NAME[i], 0, -1, id.equals(sel));
                    int val = hCur[i];
                    // A value of 0 is shown as factory stock and in the dimmed colour. Any other
                    // value uses its tier colour.
                    String body = val == 0 ? "ЗАВОД" : hDev(i, val);
                    int col = id.equals(sel) ? 0xFF272537
                        : (hCur[i] == 0 ? 0x99F1F1F1 : tierColor(i, hCur[i]));
                    TextView dev = text(c, body, col, 6, fBold);
                    dev.setPadding(0, px(1), 0, 0);
                    ((LinearLayout) r.getChildAt(0)).addView(dev);
                    r.getLayoutParams().height = px(32);
                    r.setOnClickListener(v -> select(id));
                    leftList.addView(r);
                }
            } else {
                for (int i = 0; i < HG_NAME.length; i++) {
                    // The group label gets a suffix with the count of non-zero handling values in
                    // that group.
                    int cnt = 0;
                    for (int h = 0; h < 25; h++) {
                        if (H_GROUP[h] == i && hCur[h] != 0) {
                            cnt++;
                        }
                    }
                    addGroup(c, cnt > 0 ? HG_NAME[i] + " · " + cnt : HG_NAME[i],
                        HG_ICON[i], "hg:" + i);
                }
                addRow(c, PERF_NAME[7], PERF_ICON[7], -1, "perf:7");
                addRow(c, PERF_NAME[8], PERF_ICON[8], -1, "perf:8");
            }
        } else if (tab == 1) {
            if (group.equals("kits")) {
                int n = 0;
                // Category 0 is skipped, and only categories with at least one part get a row.
                for (int i = 1; i < CAT_NAME.length; i++) {
                    if (countParts(i) > 0) {
                        addRow(c, CAT_NAME[i], 0, -1, "cat:" + i);
                        n++;
                    }
                }
                if (n == 0) {
                    leftList.addView(
                        text(c, "ДЕТАЛИ ОТСУТСТВУЮТ", 0x99F1F1F1, 7, fBold));
                }
            } else if (group.equals("tint")) {
                addRow(c, "ВСЕ СТЕКЛА", 0, -1, "style:tn");
                addRow(c, "ЛОБОВОЕ", 0, -1, "style:g1");
                addRow(c, "ПЕРЕДНИЕ БОКОВЫЕ", 0, -1, "style:g2");
                addRow(c, "ЗАДНИЕ БОКОВЫЕ", 0, -1, "style:g3");
                addRow(c, "ЗАДНЕЕ", 0, -1, "style:g4");
                addRow(c, "ЦВЕТ ТОНИРОВКИ", 0, -1, "style:tc");
                addRow(c, "ФАРЫ И ФОНАРИ", 0, -1, "style:lt");
                addRow(c, "ЦВЕТ ТОНИРОВКИ ФАР", 0, -1, "style:lk");
            } else if (group.equals("wset")) {
                addRow(c, "РАЗВАЛ", 0, -1, "style:cb");
                addRow(c, "ВЫЛЕТ", 0, -1, "style:wo");
                addRow(c, "ШИРИНА КОЛЕС", 0, -1, "style:ww");
                addRow(c, "РАЗМЕР КОЛЕС", 0, -1, "style:ws");
            } else if (group.equals("vinyl")) {
                // Catalog rows appear only when the catalog loads. The factory vinyl row appears
                // only when the vehicle reports paintjobs.
                if (MzVinylCatalog.load(c)) {
                    for (int i = 0; i < MzVinylCatalog.catCount(); i++) {
                        addRow(c, MzVinylCatalog.catName(i), 0, -1, "vcat:" + i);
                    }
                }
                addRow(c, "ЦВЕТ ВИНИЛА", 0, -1, "style:vc");
                if (paintjobs > 0) {
                    addRow(c, "ЗАВОДСКИЕ ВИНИЛЫ", 0, -1, "pj");
                }
            } else if (group.equals("color")) {
                addRow(c, "ОСНОВНОЙ ЦВЕТ", 0, -1, "style:c1");
                addRow(c, "ВТОРОЙ ЦВЕТ", 0, -1, "style:c2");
                addRow(c, "ПОКРЫТИЕ КУЗОВА", 0, -1, "style:pt");
                addRow(c, "ОТБЛЕСК КУЗОВА", 0, -1, "style:pg");
                addRow(c, "ПОКРЫТИЕ ДИСКОВ", 0, -1, "style:wt");
                addRow(c, "ОТБЛЕСК ДИСКОВ", 0, -1, "style:wg");
            } else {
                addGroup(c, "ЦВЕТ И ПОКРЫТИЕ", R.drawable.mz_tun_color, "color");
                addRow(c, "ЦВЕТ ДИСКОВ", R.drawable.mz_tun_disks, -1, "style:wc");
                addRow(c, "ДИСКИ", R.drawable.mz_tun_disks, -1, "wheels");
                addGroup(c, "НАСТРОЙКА ДИСКОВ", R.drawable.mz_tun_tires, "wset");
                addGroup(c, "ОБВЕСЫ", R.drawable.mz_tun_bodykits,
                    "kits");
                addGroup(c, "ВИНИЛЫ", R.drawable.mz_tun_vinyls, "vinyl");
                addGroup(c, "ТОНИРОВКА", R.drawable.mz_tun_lights, "tint");
                addRow(c, "ЦВЕТ ФАР", R.drawable.mz_tun_lights, -1, "style:lc");
                addRow(c, "ПОДВЕСКА", R.drawable.mz_tun_susp, -1, "style:sh");
            }
        } else {
            List<String[]> rm = removable();
            if (rm.isEmpty()) {
                TextView no = text(c, "ДЕТАЛИ ОТСУТСТВУЮТ", 0x99F1F1F1, 7, fBold);
                no.setPadding(px(6), px(8), 0, 0);
                leftList.addView(no);
            }
            for (String[] e : rm) {
                // e[0] is the id suffix and e[1] the label.
                addRow(c, e[1], 0, -1, "rm:" + e[0]);
            }
        }
    }

    private void addRow(Context c, String label, int icon, int dev, String id) {
        LinearLayout r = row(c, label, icon, dev, id.equals(sel));
        r.setOnClickListener(v -> select(id));
        leftList.addView(r);
    }

    private void addGroup(Context c, String label, int icon, String gid) {
        LinearLayout r = row(c, label, icon, -1, false);
        r.setOnClickListener(v -> {
            leaveDetail();
            group = gid;
            rebuildLeft();
            // Opening a handling group selects its first item.
            if (gid.startsWith("hg:")) {
                for (int i = 0; i < 25; i++) {
                    if (H_GROUP[i] == num(gid)) {
                        select("h:" + i);
                        return;
                    }
                }
            } else switch (gid) {
                case "color":
                    select("style:c1");
                    break;
                case "wset":
                    select("style:cb");
                    break;
                case "tint":
                    select("style:tn");
                    break;
                // Any other group selects the first category from index 1 that has parts. If there
                // is none, the selection is cleared and the pane is redrawn empty.
                default:
                    for (int i = 1; i < CAT_NAME.length; i++) {
                        if (countParts(i) > 0) {
                            select("cat:" + i);
                            return;
                        }
                    }
                    sel = "";
                    rebuildPane();
                    break;
            }
        });
        leftList.addView(r);
    }

    private LinearLayout row(Context c, String label, int icon, int power, boolean on) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(px(7), px(3), px(6), px(3));
        android.graphics.drawable.GradientDrawable bg =
            new android.graphics.drawable.GradientDrawable();
        bg.setColor(on ? 0xFFB6FF3C : 0xE61D1D1D);
        bg.setCornerRadius(px(5));
        r.setBackground(bg);

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView lb = text(c, label, on ? 0xFF272537 : 0xFFF1F1F1, 7, fBold);
        col.addView(lb);
        if (power >= 0) {
            LinearLayout bars = new LinearLayout(c);
            bars.setOrientation(LinearLayout.HORIZONTAL);
            bars.setPadding(0, px(2), 0, 0);
            // tens digit = filled dots, units digit = total dots
            int filled = power / 10;
            int total = power % 10;
            for (int i = 0; i < total; i++) {
                View dot = new View(c);
                android.graphics.drawable.GradientDrawable dd =
                    new android.graphics.drawable.GradientDrawable();
                dd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                int fillCol = on ? 0xFF272537 : 0xFFB6FF3C;
                if (i < filled) {
                    dd.setColor(fillCol);
                } else {
                    dd.setStroke(Math.max(1, px(.7f)),
                        on ? 0xFF272537 : 0x99F1F1F1);
                }
                dot.setBackground(dd);
                LinearLayout.LayoutParams dp =
                    new LinearLayout.LayoutParams(px(5), px(5));
                dp.rightMargin = px(2);
                bars.addView(dot, dp);
            }
            col.addView(bars);
        }
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        if (icon != 0) {
            ImageView gem = new ImageView(c);
            gem.setImageResource(icon);
            gem.setColorFilter(on ? 0xFF272537 : 0xFFF1F1F1);
            r.addView(gem, new LinearLayout.LayoutParams(px(16), px(16)));
        }
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(-1, px(power >= 0 ? 32 : 26));
        lp.bottomMargin = px(4);
        r.setLayoutParams(lp);
        return r;
    }

    private void select(String id) {
        // Selecting the current id again keeps the edit state and skips the revert. Only a new id
        // resets the option index and the pick.
        if (!id.equals(sel)) {
            leaveDetail();
            optIndex = -1;
            if (id.startsWith("cat:")) {
                pickId = slotNow(CAT_SLOT[num(id)]);
            } else if (id.equals("wheels")) {
                pickId = slotNow(7);
            } else if (id.equals("pj")) {
                // pickId gets the current paintjob only when it is below 3, and -1 otherwise.
                pickId = pjNow() < 3 ? pjNow() : -1;
            } else if (id.startsWith("vcat:")) {
                vinylPick = -1;
            } else if (id.startsWith("h:")) {
                // Reopening a handling item discards unsaved edits back to the cart value, or to
                // the live value when no cart is active.
                hEdit[num(id)] = cart.active
                    ? cart.hOf(num(id), hCur[num(id)]) : hCur[num(id)];
            }
        }
        sel = id;
        rebuildLeft();
        rebuildPane();
        // Every branch below overwrites this value, and ids that match none of them get shot 0.
        int shot = 3;
        if (id.startsWith("perf:")) {
            shot = PERF_CAM[num(id)];
        } else if (id.startsWith("h:")) {
            shot = HG_CAM[H_GROUP[num(id)]];
        } else if (id.startsWith("cat:")) {
            shot = CAT_CAM[num(id)];
        } else if (id.equals("wheels") || id.equals("style:wc")
            || id.equals("style:wt") || id.equals("style:wg")
            || id.equals("style:cb") || id.equals("style:wo")
            || id.equals("style:ww") || id.equals("style:ws")) {
            shot = 3;
        } else if (id.equals("style:sh")) {
            shot = 5;
        } else if (id.startsWith("vcat:") || id.equals("style:vc")) {
            shot = 5;
        } else if (id.equals("style:g1") || id.equals("style:lc")
            || id.equals("style:lt") || id.equals("style:lk")) {
            shot = 1;
        } else if (id.equals("style:g2") || id.equals("style:g3")) {
            shot = 5;
        } else if (id.equals("style:g4")) {
            shot = 2;
        } else {
            shot = 0;
        }
        // The lambda needs an effectively final copy of shot.
        int shotArg = shot;
        safe(() -> nativeCam(shotArg));
    }

    private void leaveDetail() {
        // Pending preview changes are flushed before anything is reverted.
        flushPreview();
        // With an active cart the preview stays on the vehicle and only the flag is cleared.
        // Without a cart, "revert" is sent once, and only if something was previewed.
        if (cart.active) {
            previewed = false;
        } else if (previewed) {
            send("revert", "");
            previewed = false;
        }
    }

}
