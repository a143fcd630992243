package com.meldarex.mobile.game.ui.mz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.mz.MzUi;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class MzTuningScreen extends MzGameScreen implements MzTuneCart.Host {
    /**
     * Camera id for each "perf:N" selection, indexed by N and passed to nativeCam; it has one
     * entry per slot of perf.
     */
    private static final int[] PERF_CAM = {0, 0, 0, 3, 5, 3, 0, 2, 5};
    private static final String[] NITRO_NAME = {"СТАНДАРТ", "НИТРО 2x", "НИТРО 5x", "НИТРО 10x"};
    /**
     * Parallel to ST_DEF: ST_DEF[i] is the stock value of ST_KEY[i]. Both arrays must keep the
     * same length and order.
     */
    private static final String[] ST_KEY = {"wc", "c1", "c2", "tn", "cb", "ww", "wo", "sh", "ws", "rcb", "rww",
            "rwo", "rws", "tc", "g1", "g2", "g3", "g4", "lt", "lk", "lc", "pt", "pg", "wt", "wg", "vn", "vc"};
    private static final int[] ST_DEF = {-1, -1, -1, 0, 0, 100, 0, 0, 100, 0, 100, 0, 100, -1, -1, -1, -1, -1,
            0, -1, -1, 0, -1, 0, -1, 0, -1};
    /**
     * Maps a category index to a part slot. -1 means the category has no part slot, and cartItemOf
     * returns null for it.
     */
    private static final int[] CAT_SLOT = {7, 0, 1, 12, 2, 3, 6, 4, 10, 11, 14, 15, -1, 5, 9, 8};
    /**
     * H_GROUP maps an "h:N" index to a group, and HG_CAM maps that group to a camera id. Every
     * value in H_GROUP must stay below HG_CAM.length.
     */
    private static final int[] H_GROUP = {0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4};
    private static final int[] HG_CAM = {0, 3, 3, 5, 5};
    private LinearLayout balanceBox;
    private MzTuneCart cart;
    private FrameLayout confirm;
    private Typeface fBold;
    private Typeface fMed;
    private FrameLayout frame;
    private TextView freeBtnText;
    private boolean freeCam;
    private long lastPrevAt;
    private ScrollView leftScroll;
    private View leftShade;
    private LinearLayout pane;
    private String pendingPrev;
    private boolean previewed;
    private View rightShade;
    private LinearLayout tabsRow;
    private final int[] perf = new int[9];
    private final List<Integer> own = new ArrayList<>();
    private int ownPj = 3;
    /**
     * Cloned so that edits to the owned styles never change the shared defaults.
     */
    private final int[] ownSt = ST_DEF.clone();
    private JSONObject sp;
    private int paint1;
    private String sel;
    private String group;
    private final Handler ui;
    private int vinylPick;
    private final Runnable flushTask;

    private void paneVinylCat(Context ctx, int pj) {
        int idx = stIndex("vn");
        int wornId = this.ownSt[idx];
        pane.addView(title(ctx, MzVinylCatalog.catName(pj),
                wornId > 0 ? "НАНЕСЕН: " + MzVinylCatalog.nameOf(wornId).toUpperCase() : "БЕЗ ВИНИЛА"));
        if (!MzVinylCatalog.load(ctx)) {
            pane.addView(text(ctx, "КАТАЛОГ ВИНИЛОВ НЕ НАЙДЕН", 0x99F1F1F1, 7f, fBold));
            return;
        }
        if (paint1 == 0) {
            pane.addView(text(ctx, "КУЗОВ ЭТОЙ МОДЕЛИ НЕ ПЕРЕКРАСИТЬ - ВИНИЛ НЕ ЛЯЖЕТ", 0x99F1F1F1, 7f, fBold));
            return;
        }
        // A negative vinylPick means nothing has been picked yet. It then starts from the cart's
        // value when the cart is active, otherwise from the worn vinyl.
        if (vinylPick < 0) vinylPick = cart.active ? stNow(idx) : wornId;
        int priceTab = sp.optInt("vnk", 100);
        java.util.List<MzVinylCatalog.Vinyl> vinyls = MzVinylCatalog.ofCat(pj);
        java.util.List<MzVinylCatalog.Vinyl> variants = new java.util.ArrayList<>();
        // The null entry (id 0, "no vinyl") is offered only when a vinyl is worn or set in the
        // cart.
        if (wornId > 0 || stNow(idx) > 0) variants.add(null);
        variants.addAll(vinyls);

        LinearLayout row = null;
        LinearLayout grid = new LinearLayout(ctx);
        grid.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < variants.size(); i++) {
            // Two cells per row. A new row starts on every even index, so row is set before it is
            // first used.
            if (i % 2 == 0) {
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row);
            }
            MzVinylCatalog.Vinyl var = variants.get(i);
            int vid = var == null ? 0 : var.id;
            boolean picked = vid == vinylPick;

            LinearLayout cell = new LinearLayout(ctx);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(px(2), px(2), px(2), px(2));
            GradientDrawable cellBg = new GradientDrawable();
            cellBg.setColor(picked ? 0xFFEEECD5 : 0xE61D1D1D);
            cellBg.setCornerRadius(px(4));
            // The outline marks the worn vinyl whatever is picked, so the picked and worn cells
            // can differ.
            if (vid == wornId) cellBg.setStroke(px(1), 0xFFB6FF3C);
            cell.setBackground(cellBg);

            ImageView tile = new ImageView(ctx);
            tile.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Bitmap tb = var == null ? null : MzVinylCatalog.thumb(ctx, vid);
            if (tb != null) tile.setImageBitmap(tb);
            cell.addView(tile, new LinearLayout.LayoutParams(-1, px(30)));

            TextView nm = text(ctx, var == null ? "БЕЗ ВИНИЛА" : var.name.toUpperCase(),
                    picked ? 0xFF272537 : 0xFFF1F1F1, 5.5f, fBold);
            nm.setGravity(Gravity.CENTER);
            nm.setSingleLine(true);
            nm.setEllipsize(TextUtils.TruncateAt.END);
            cell.addView(nm, new LinearLayout.LayoutParams(-1, -2));
            if (var != null) {
                TextView pr = text(ctx, MzUiFmt.rub(MzVinylCatalog.priceOf(var, priceTab)), picked ? 0xFF272537 : 0x99F1F1F1, 5.0f, fMed);
                pr.setGravity(Gravity.CENTER);
                cell.addView(pr, new LinearLayout.LayoutParams(-1, -2));
            }
            cell.setOnClickListener(v -> {
                vinylPick = vid;
                previewed = true;
                preview("vn:" + vid);
                rebuildPane();
            });
            LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(0, -2, 1f);
            glp.setMargins(px(2), px(2), px(2), px(2));
            row.addView(cell, glp);
        }
        // With an odd count the last row gets a weighted empty spacer, so its single cell keeps
        // half width. For example, 5 variants make 3 rows, and the last row holds one cell plus
        // the spacer.
        if (row != null && variants.size() % 2 == 1) {
            row.addView(new View(ctx), new LinearLayout.LayoutParams(0, px(10), 1f));
        }
        pane.addView(grid);

        MzVinylCatalog.Vinyl pickV = MzVinylCatalog.byId(vinylPick);
        // When bit value 2 is set in flags, a link to the "style:vc" selection is shown.
        if (pickV != null && (pickV.flags & 2) != 0) {
            TextView gotoC = text(ctx, "ЦВЕТ ВИНИЛА МЕНЯЕТСЯ >", 0xFFB6FF3C, 6.5f, fBold);
            gotoC.setPadding(0, px(3), 0, px(2));
            gotoC.setOnClickListener(v -> select("style:vc"));
            pane.addView(gotoC);
        }

        // Three outcomes: the pick is what is worn (status only), the pick is "no vinyl" (remove
        // at the "rm" price), or another vinyl (buy).
        if (vinylPick == wornId) pane.addView(price(ctx, wornId > 0 ? "НАНЕСЕН" : "БЕЗ ВИНИЛА"));
        else if (vinylPick <= 0) {
            long sum = sp.optLong("rm");
            pane.addView(button(ctx, "СНЯТЬ ВИНИЛ", 0xFFEEECD5, 0xFF272537,
                    () -> ask("Винил «" + MzVinylCatalog.nameOf(wornId) + "»", MzUiFmt.rub(sum), true,
                            () -> { flushPreview(); send("rm", "vn:0"); })));
            pane.addView(price(ctx, MzUiFmt.rub(sum)));
        } else {
            MzVinylCatalog.Vinyl pv = pickV;
            // An id not found in the catalog gets no buy button.
            if (pv == null) return;
            long price = MzVinylCatalog.priceOf(pv, priceTab);
            int vid = pv.id;
            pane.addView(button(ctx, "КУПИТЬ", 0xFFB6FF3C, 0xFF272537,
                    () -> ask("Винил «" + pv.name + "»", MzUiFmt.rub(price), false,
                            () -> { flushPreview(); send("buy", "vn:" + vid); })));
            pane.addView(price(ctx, MzUiFmt.rub(price)));
        }
    }

    private java.util.List<String[]> removable() {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        // The part in slot 7 is labelled with a "ДИСКИ " prefix.
        int wheel = ownOfSlot(7);
        for (int id : own)
            out.add(new String[]{"part:" + id, (id == wheel ? "ДИСКИ " : "")
                    + partName(id).toUpperCase()});
        // 3 is the starting value of ownPj, so only values below it are listed for removal. The
        // label shows ownPj + 1.
        if (ownPj < 3) out.add(new String[]{"pj:0", "ВИНИЛ №" + (ownPj + 1)});
        // perf[7] indexes NITRO_NAME, so it must stay between 0 and 3.
        if (perf[7] > 0) out.add(new String[]{"nitro:0", NITRO_NAME[perf[7]]});
        if (perf[8] > 0) out.add(new String[]{"hydro:0", "ГИДРАВЛИКА"});
        for (int st = 0; st < ST_KEY.length; st++)
            if (ownSt[st] != ST_DEF[st])
                out.add(new String[]{(axleFront(ST_KEY[st]) ? "f" : "") + ST_KEY[st] + ":0", ST_NAME[st].toUpperCase()});
        return out;
    }

    private void paneRemove(Context ctx, String sel) {
        String title = sel;
        // If sel is not among the removable entries, the raw key is used as the title.
        for (String[] r : removable()) if (r[0].equals(sel)) title = r[1];
        pane.addView(title(ctx, title, "УСТАНОВЛЕНА"));
        long sum = sp.optLong("rm");
        String finalTitle = title;
        pane.addView(button(ctx, "СНЯТЬ ДЕТАЛЬ", 0xFFEEECD5, 0xFF272537,
                () -> ask(finalTitle, MzUiFmt.rub(sum), true, () -> {
                    send("rm", sel);
                    // The selection is cleared because the removed item no longer exists.
                    this.sel = "";
                })));
        pane.addView(price(ctx, MzUiFmt.rub(sum)));
    }

    /**
     * There is a single confirm overlay. Each call replaces its content, so only the latest
     * question is shown.
     */
    private void ask(String nameLine, String costLine, boolean remove, Runnable go) {
        Context ctx = frame.getContext();
        confirm.removeAllViews();
        LinearLayout packet = new LinearLayout(ctx);
        packet.setOrientation(LinearLayout.VERTICAL);
        packet.setPadding(px(14), px(12), px(14), px(12));
        android.graphics.drawable.GradientDrawable packetBg = new android.graphics.drawable.GradientDrawable();
        packetBg.setColor(0xF2272537);
        packetBg.setStroke(px(1), 0x33F1F1F1);
        packetBg.setCornerRadius(px(8));
        packet.setBackground(packetBg);

        LinearLayout head = new LinearLayout(ctx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(ctx);
        icon.setImageResource(R.drawable.mz_tun_check);
        icon.setColorFilter(0xFFB6FF3C);
        head.addView(icon, new LinearLayout.LayoutParams(px(18), px(18)));
        TextView question = text(ctx, remove ? "Вы действительно хотите снять?" : "Вы действительно хотите приобрести?", 0xFFF1F1F1, 8f, fBold);
        question.setPadding(px(6), 0, 0, 0);
        head.addView(question);
        packet.addView(head);

        TextView nm = text(ctx, nameLine, 0xFFB6FF3C, 9f, fBold);
        nm.setPadding(0, px(10), 0, px(10));
        packet.addView(nm);

        LinearLayout foot = new LinearLayout(ctx);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout costBox = new LinearLayout(ctx);
        costBox.setOrientation(LinearLayout.VERTICAL);
        costBox.addView(text(ctx, "Стоимость:", 0x99F1F1F1, 6.5f, fMed));
        costBox.addView(text(ctx, costLine, 0xFFF1F1F1, 9f, fBold));
        foot.addView(costBox, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView no = pill(ctx, "ОТМЕНА", 0x33F1F1F1, 0xFFF1F1F1);
        no.setOnClickListener(v -> hideConfirm());
        LinearLayout.LayoutParams noLp = new LinearLayout.LayoutParams(px(62), px(26));
        foot.addView(no, noLp);
        View gap = new View(ctx);
        foot.addView(gap, new LinearLayout.LayoutParams(px(5), 1));
        TextView yes = pill(ctx, remove ? "СНЯТЬ" : "ОПЛАТИТЬ", 0xFFB6FF3C, 0xFF272537);
        yes.setOnClickListener(v -> {
            // Hiding comes before go runs, so an action that opens a new dialog is not hidden
            // straight away.
            hideConfirm();
            go.run();
        });
        LinearLayout.LayoutParams yesLp = new LinearLayout.LayoutParams(px(70), px(26));
        foot.addView(yes, yesLp);
        packet.addView(foot);

        FrameLayout.LayoutParams alignLp = new FrameLayout.LayoutParams(px(230), -2, Gravity.CENTER);
        confirm.addView(packet, alignLp);
        confirm.setVisibility(View.VISIBLE);
    }

    private void hideConfirm() {
        if (confirm != null) confirm.setVisibility(View.GONE);
    }

    private void setFreeCam(boolean on) {
        freeCam = on;
        int vis = on ? View.GONE : View.VISIBLE;
        leftScroll.setVisibility(vis);
        ((View) pane.getParent()).setVisibility(vis);
        tabsRow.setVisibility(vis);
        leftShade.setVisibility(vis);
        rightShade.setVisibility(vis);
        balanceBox.setVisibility(vis);
        cart.setHidden(on);
        freeBtnText.setText(on ? "ВЕРНУТЬСЯ" : "СВОБОДНЫЙ\nОБЗОР");
        // Leaving free view restores the camera for the current selection: a perf camera, a group
        // camera, or 0 for anything else.
        if (!on) {
            int cam = 0;
            if (sel.startsWith("perf:")) cam = PERF_CAM[num(sel)];
            else if (sel.startsWith("h:")) cam = HG_CAM[H_GROUP[num(sel)]];
            final int c = cam;
            safe(() -> nativeCam(c));
        }
    }

    private void onBackPressedInner() {
        // Back closes the innermost layer first: dialog, cart layer, free view, detail group, and
        // only then the screen.
        if (confirm.getVisibility() == View.VISIBLE) {
            hideConfirm();
            return;
        }
        if (cart.layerOpen()) {
            cart.closeLayer();
            return;
        }
        if (freeCam) {
            setFreeCam(false);
            return;
        }
        if (!group.isEmpty()) {
            leaveDetail();
            group = "";
            sel = "";
            rebuildLeft();
            rebuildPane();
            return;
        }
        // When askExit returns true, the cart has taken over the exit and is given requestClose to
        // call.
        if (cart.askExit(this::requestClose)) return;
        requestClose();
    }

    @Override
    protected boolean onBack() {
        onBackPressedInner();
        return true;
    }

    @Override
    protected void onClosed() {
        // This also drops a scheduled flushTask, so no preview is sent after closing. A pending
        // preview is discarded.
        ui.removeCallbacksAndMessages(null);
        safe(() -> nativeSetOpen(false));
    }

    // Sends preview requests at most once per 120 ms; a change of preview target flushes the pending one first.
    private void preview(String key) {
        // A different preview target sends the previous pending one at once, so it is not
        // overwritten. With the same target only the latest key is sent.
        if (pendingPrev != null && !prevKey(pendingPrev).equals(prevKey(key)))
            flushPreview();
        previewed = true;
        pendingPrev = key;
        long wait = System.currentTimeMillis() - lastPrevAt;
        // Example: the last send was at t=1000 and this call comes at t=1050. wait is 50, so a
        // flush is scheduled after 70 ms.
        if (wait >= 120) flushPreview();
        else {
            ui.removeCallbacks(flushTask);
            ui.postDelayed(flushTask, 120 - wait);
        }
    }

    private void flushPreview() {
        // Does nothing when nothing is pending. lastPrevAt is updated only when a request is
        // actually sent.
        if (pendingPrev == null) return;
        send("prev", pendingPrev);
        pendingPrev = null;
        lastPrevAt = System.currentTimeMillis();
    }

    private void rebuildPaneLater() {
        ui.post(this::rebuildPane);
    }

    private static int stFind(String key) {
        for (int i = 0; i < ST_KEY.length; i++) if (ST_KEY[i].equals(key)) return i;
        return -1;
    }

    private int stNow(int st) {
        // An out-of-range index reads as 0.
        if (st < 0 || st >= ST_KEY.length) return 0;
        if (cart != null && cart.active) {
            // A null from the cart means the style is not in the cart, so the owned value applies.
            Integer v = cart.stOf(ST_KEY[st]);
            if (v != null) return v;
        }
        return ownSt[st];
    }

    private int pjNow() {
        return cart != null && cart.active ? cart.pj : ownPj;
    }

    private int slotNow(int slot) {
        if (cart != null && cart.active) {
            for (int id : cart.own) {
                int c = catOf(id);
                if (c >= 0 && c < CAT_SLOT.length && CAT_SLOT[c] == slot) return id;
            }
            // While the cart is active, a slot with no part in the cart reads as empty, with no
            // fallback to owned parts.
            return 0;
        }
        return ownOfSlot(slot);
    }

    private String slotName(int slot) {
        for (int i = 0; i < CAT_SLOT.length && i < CAT_NAME.length; i++)
            if (CAT_SLOT[i] == slot) return CAT_NAME[i];
        return "ДЕТАЛЬ";
    }

    /**
     * Maps a selection key to its cart item id, or returns null when the key has no cart item.
     */
    private String cartItemOf(String key) {
        if (key.startsWith("h:")) return key;
        if (key.equals("perf:7")) return "nitro:0";
        if (key.equals("perf:8")) return "hydro:0";
        if (key.startsWith("style:")) return "st:" + key.substring(6);
        if (key.startsWith("vcat:")) return "st:vn";
        if (key.equals("wheels")) return "part:7";
        if (key.startsWith("cat:")) {
            int c = num(key);
            return (c >= 0 && c < CAT_SLOT.length && CAT_SLOT[c] >= 0) ? "part:" + CAT_SLOT[c] : null;
        }
        if (key.equals("pj")) return "pj:0";
        if (key.startsWith("rm:")) {
            String x = key.substring(3);
            int c = x.indexOf(':');
            String sub = c < 0 ? x : x.substring(0, c);
            if (sub.equals("part")) {
                c = catOf(num(x));
                // For "rm:part:ID" the part id is converted to its category and then to its slot.
                return (c >= 0 && c < CAT_SLOT.length) ? "part:" + CAT_SLOT[c] : null;
            }
            if (sub.equals("pj") || sub.equals("nitro") || sub.equals("hydro")) return sub + ":0";
            // Strips the front-axle "f" prefix only when the whole key is not a style key, for
            // example "rm:fsh:0" gives "st:sh".
            if (stFind(sub) < 0 && sub.length() > 1 && stFind(sub.substring(1)) >= 0) sub = sub.substring(1);
            return stFind(sub) >= 0 ? "st:" + sub : null;
        }
        return null;
    }

    private static final class MzUiFmt {
        static String rub(long value) { return MzUi.money(value) + " ₽"; }
        static String mg(long value) { return MzUi.money(value) + " MG"; }
    }
}
