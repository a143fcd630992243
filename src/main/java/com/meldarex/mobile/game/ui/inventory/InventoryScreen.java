/*
 * Builds a full-screen inventory with a 75-cell bag grid, body-slot buttons and a header, and
 * redraws it from JSON payloads passed to onData. A payload carrying defs replaces the slot arrays
 * item and qty, the resource and clothing lists and the give target, then fill rebinds every cell.
 * Payloads without defs only answer a pending give through onNear, or trigger the first "open"
 * request or the demo load. Item actions do not edit the slot arrays locally: taps, long-press
 * moves, tooltip buttons and popups end in send(action, args) strings such as "move" with
 * "from:to", and the next payload shows the result. onBack dismisses transient state in a fixed
 * order: popup, tooltip, then move selection.
 */
package com.meldarex.mobile.game.ui.inventory;

import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.ui.inventory.InvKit.Cell;
import com.meldarex.mobile.game.ui.inventory.InvKit.Def;
import com.meldarex.mobile.game.ui.mz.MzGameScreen;
import com.meldarex.mobile.game.ui.mz.MzInvBridge;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen registered under NAME; the view tree is built once in onCreateView, and the header and
 * grid views it stores are later read by fill and onData.
 */
public class InventoryScreen extends MzGameScreen {
    static final String NAME = "inventory";
    /**
     * Size of the bag grid and of the item and qty arrays; the server's "slots" value can only dim
     * cells, never add them.
     */
    private static final int SLOTS = 75;

    /** Слоты тела по колонкам: колонки слева направо, слоты сверху вниз. */
    private static final String[][] BODY = {
            {"case", "watch"},
            {"hat", "backpack", "belt"},
            {"mask", "shirt", "ring", "boots"},
    };

    /**
     * Layout helper that produces the rows, columns, cells and px conversions used throughout;
     * created first in onCreateView because every later builder calls it.
     */
    private InvKit kit;
    private FrameLayout rootF;
    private final Cell[] cells = new Cell[SLOTS];
    /**
     * Item definitions keyed by item id; an id with no entry here is treated as an empty cell by
     * fill, onCell and showResources.
     */
    private SparseArray<Def> defs = new SparseArray<>();
    /**
     * Item id per bag slot, in parallel with qty; 0 means the slot is empty.
     */
    private final int[] item = new int[SLOTS];
    private final int[] qty = new int[SLOTS];
    /**
     * Resource entries as {itemId, count} pairs, kept apart from the bag and shown only in
     * showResources.
     */
    private final List<int[]> res = new ArrayList<>();
    /**
     * Clothing ids in payload order; showWardrobe treats index 0 as the one currently worn.
     */
    private final List<Integer> cloth = new ArrayList<>();

    private TextView used, weight, hint, loading, giveBadge;
    private TextView sortText;
    private FrameLayout tipLayer;
    private GridLayout grid;
    private InvPopup popup;

    /**
     * Index picked in the sort menu, 0 to 3; 0 shows everything, any other value is compared
     * against Def.group().
     */
    private int filter;
    /**
     * Number of usable slots reported by the server; cells at or above it are drawn at reduced
     * alpha.
     */
    private int slots = SLOTS;
    private int wNow, wmax = 30000;
    /**
     * Id of the player the give badge targets, or -1 when there is none, in which case giving goes
     * through the "near" lookup.
     */
    private int giveId = -1;
    private String giveNick = "";
    /**
     * Set by the first payload that contains defs; until then a defs-less payload may still
     * request "open" or load the demo.
     */
    private boolean everData;
    private boolean demo;        // the demo inventory is shown (outside the game)
    private int moveFrom = -1;   // выбранная ячейка «переложить»
    private int pendSlot = -1;   // для выдачи: слот, ждущий ответа near
    /**
     * Quantity chosen in the give popup, held with pendSlot until the near reply arrives.
     */
    private int pendQty;

    @Override protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        kit = new InvKit(activity);
        rootF = new FrameLayout(activity);

        // фон во весь экран
        ImageView bg = new ImageView(activity);
        bg.setImageResource(R.drawable.mz_inv_bg);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The -1 values are MATCH_PARENT, so the background fills the whole FrameLayout behind all
        // later children.
        rootF.addView(bg, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout content = kit.col();
        content.setPadding(kit.px(20), 0, kit.px(20), 0);
        rootF.addView(content, new FrameLayout.LayoutParams(-1, -1));

        content.addView(header(), new LinearLayout.LayoutParams(-1, kit.px(50)));
        View line = new View(activity);
        line.setBackgroundColor(0x1AFFFFFF);
        content.addView(line, new LinearLayout.LayoutParams(-1, kit.px(1)));

        LinearLayout body = kit.row();
        body.setGravity(Gravity.TOP);
        // Height 0 with weight 1 lets the body take whatever height remains below the 50 px header
        // and the 1 px divider.
        content.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        body.addView(person(), new LinearLayout.LayoutParams(0, -1, 1));

        // сумка: сетка в 5 колонок внутри скролла
        ScrollView sv = new ScrollView(activity);
        sv.setVerticalScrollBarEnabled(false);
        sv.setClipToPadding(false);
        sv.setPadding(0, kit.px(4), 0, kit.px(10));
        grid = new GridLayout(activity);
        grid.setColumnCount(5);
        // Creates all 75 cells up front; each listener captures its own slot index, so a tap
        // reports the slot and a long press starts a move from it.
        for (int i = 0; i < SLOTS; i++) {
            Cell c = kit.cell(55);
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
            gp.width = kit.px(55); gp.height = kit.px(55);
            gp.setMargins(kit.px(2), kit.px(2), kit.px(2), kit.px(2));
            grid.addView(c.root, gp);
            final int slot = i;
            c.root.setOnClickListener(v -> onCell(slot));
            // Returning true consumes the long press, so the click listener does not also fire and
            // open the tooltip.
            c.root.setOnLongClickListener(v -> { startMove(slot); return true; });
            cells[i] = c;
        }
        sv.addView(grid);
        LinearLayout.LayoutParams svp = new LinearLayout.LayoutParams(kit.px(295), -1);
        svp.setMargins(kit.px(12), 0, 0, 0);
        body.addView(sv, svp);

        hint = kit.text("", 9, 0xFF11101C, kit.bold);
        hint.setBackground(kit.round(0xFFB6FF3C, 4));
        hint.setPadding(kit.px(10), kit.px(5), kit.px(10), kit.px(5));
        hint.setVisibility(View.GONE);
        // Hint and loading are added after content, so they draw on top of the grid.
        rootF.addView(hint, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        ((FrameLayout.LayoutParams) hint.getLayoutParams()).bottomMargin = kit.px(12);

        loading = kit.text("Загрузка..", 12, 0x66EEECD5, kit.bold);
        rootF.addView(loading, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        popup = new InvPopup(kit, rootF);
        // The outer FrameLayout is also stored in root before it is returned.
        root = rootF;
        return rootF;
    }

    /* ---- шапка: заголовок, сортировка, ресурсы, крафт, счётчик, вес, закрыть ---- */
    private View header() {
        LinearLayout h = kit.row();
        h.addView(kit.text("ИНВЕНТАРЬ", 16, 0xFFEEECD5, kit.black));
        h.addView(kit.space(10, 1));

        // «Все предметы ▾»
        LinearLayout sort = kit.row();
        sort.setBackground(kit.round(0x26FFFFFF, 4));
        sort.setPadding(kit.px(9), 0, kit.px(7), 0);
        sortText = kit.text("Все предметы", 9.5f, 0xFFFFFFFF, kit.bold);
        sortText.setAllCaps(true);
        sort.addView(sortText);
        ImageView chev = new ImageView(activity);
        chev.setImageResource(R.drawable.mz_inv_sort_arrow);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(kit.px(12), kit.px(12));
        cp.setMargins(kit.px(5), 0, 0, 0);
        sort.addView(chev, cp);
        MzUi.tap(sort, this::onSortMenu);
        h.addView(sort, new LinearLayout.LayoutParams(-2, kit.px(22)));

        h.addView(kit.space(5, 1));
        h.addView(kit.pill("Ресурсы", 0xFFF4F3EE, 0xFF11101C, this::showResources),
                new LinearLayout.LayoutParams(-2, kit.px(22)));

        h.addView(kit.space(5, 1));
        LinearLayout craft = kit.row();
        craft.setBackground(kit.round(0xFFB6FF3C, 4));
        craft.setPadding(kit.px(7), 0, kit.px(9), 0);
        ImageView plus = new ImageView(activity);
        plus.setImageResource(R.drawable.mz_inv_craft_plus);
        plus.setColorFilter(0xFF11101C);
        craft.addView(plus, new LinearLayout.LayoutParams(kit.px(12), kit.px(10)));
        TextView ct = kit.text("создание предметов", 9.5f, 0xFF11101C, kit.bold);
        ct.setAllCaps(true);
        ct.setPadding(kit.px(3), 0, 0, 0);
        craft.addView(ct);
        // Crafting is only forwarded to the game with an empty argument; nothing changes locally.
        MzUi.tap(craft, () -> send("craft", ""));
        h.addView(craft, new LinearLayout.LayoutParams(-2, kit.px(22)));

        // Badge text and visibility are set in onData from giveId and giveNick.
        giveBadge = kit.pill("", 0x4099FF66, 0xFF7FFF3E, null);
        giveBadge.setVisibility(View.GONE);
        LinearLayout.LayoutParams gb = new LinearLayout.LayoutParams(-2, kit.px(22));
        gb.setMargins(kit.px(8), 0, 0, 0);
        h.addView(giveBadge, gb);

        // Zero-width view with weight 1 pushes the counter, weight and close button to the right
        // edge.
        h.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));

        // «N / 75»
        ImageView wIc = new ImageView(activity);
        wIc.setImageResource(R.drawable.mz_inv_backpack);
        h.addView(wIc, new LinearLayout.LayoutParams(kit.px(14), kit.px(14)));
        used = kit.text("0", 13, 0xFFEEECD5, kit.black);
        used.setPadding(kit.px(3), 0, 0, 0);
        h.addView(used);
        h.addView(kit.text(" / 75", 13, 0x66EEECD5, kit.black));
        weight = kit.text("", 9, 0x66EEECD5, kit.bold);
        weight.setPadding(kit.px(8), 0, 0, 0);
        h.addView(weight);
        h.addView(kit.space(8, 1));

        ImageView cls = new ImageView(activity);
        cls.setImageResource(R.drawable.mz_inv_close);
        MzUi.tap(cls, this::requestClose);
        h.addView(cls, new LinearLayout.LayoutParams(kit.px(27), kit.px(27)));
        return h;
    }

    /* ---- левая часть: персонаж + слоты тела ---- */
    private View person() {
        FrameLayout f = new FrameLayout(activity);
        ImageView fig = new ImageView(activity);
        fig.setImageResource(R.drawable.mz_inv_silhouette);
        fig.setScaleType(ImageView.ScaleType.FIT_CENTER);
        f.addView(fig, new FrameLayout.LayoutParams(kit.px(300), -1, Gravity.CENTER_HORIZONTAL));

        TextView title = kit.text("перс" + "онаж", 16, 0x24FFFFFF, kit.black);
        title.setAllCaps(true);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        tp.setMargins(0, kit.px(12), 0, 0);
        f.addView(title, tp);

        LinearLayout slots = kit.row();
        slots.setGravity(Gravity.CENTER_VERTICAL);
        for (String[] column : BODY) {
            LinearLayout col = kit.col();
            col.setGravity(Gravity.CENTER_VERTICAL);
            for (String key : column) {
                ImageView s = new ImageView(activity);
                s.setImageResource(bodyRes(key));
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(kit.px(52), kit.px(52));
                sp.setMargins(0, kit.px(2), 0, kit.px(2));
                col.addView(s, sp);
                // Each icon captures its key string, so onBody receives names such as "hat" or
                // "ring".
                MzUi.tap(s, () -> onBody(key));
            }
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -1);
            cp.setMargins(kit.px(2), 0, kit.px(2), 0);
            slots.addView(col, cp);
        }
        f.addView(slots, new FrameLayout.LayoutParams(-2, -1, Gravity.CENTER));
        return f;
    }

    /**
     * Maps a BODY key to its slot image; the default branch covers "boots" and any key not listed.
     */
    private static int bodyRes(String key) {
        switch (key) {
            case "case": return R.drawable.mz_inv_slot_case;
            case "watch": return R.drawable.mz_inv_slot_watch;
            case "hat": return R.drawable.mz_inv_slot_hat;
            case "backpack": return R.drawable.mz_inv_slot_backpack;
            case "belt": return R.drawable.mz_inv_slot_belt;
            case "mask": return R.drawable.mz_inv_slot_mask;
            case "shirt": return R.drawable.mz_inv_slot_shirt;
            case "ring": return R.drawable.mz_inv_slot_ring;
            default:      return R.drawable.mz_inv_slot_boots;
        }
    }

    /* ---- данные с сервера ---- */
    @Override protected void onData(JSONObject p, boolean changed) {
        // Only a payload with "defs" rebuilds the bag. The first live payload without defs asks
        // the game for "open". Outside the game it loads the demo inventory instead and sets demo,
        // so this branch cannot run again. (changed is true for every update to an open screen.)
        if (!p.has("defs")) {
            // без defs: ответ near или пустое обновление — сумку не трогаем
            if (p.has("near")) onNear(p.optJSONArray("near"));
            // demo is set before the recursive call, so the nested onData, if its payload had no
            // defs, would skip this block rather than recurse again.
            if (!demo && !everData) {
                if (MzInvBridge.inGame()) send("open", "");
                else { demo = true; onData(InvScreens.demoInventory(), true); }
            }
            return;
        }
        everData = true;
        loading.setVisibility(View.GONE);
        defs = InvKit.defs(p.optJSONArray("defs"));
        slots = p.optInt("slots", SLOTS);
        wNow = p.optInt("w");
        wmax = p.optInt("wmax", 30000);
        // Clearing every slot first means slots missing from items become empty instead of keeping
        // a previous item.
        for (int i = 0; i < SLOTS; i++) { item[i] = 0; qty[i] = 0; }
        // Each items entry is [slot, itemId, qty]; entries that are not arrays or whose slot falls
        // outside 0 to 74 are skipped.
        JSONArray items = p.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONArray it = items.optJSONArray(i);
                if (it == null) continue;
                int s = it.optInt(0, -1);
                if (s < 0 || s >= SLOTS) continue;
                item[s] = it.optInt(1);
                qty[s] = it.optInt(2);
            }
        }
        res.clear();
        JSONArray ra = p.optJSONArray("res");
        if (ra != null) for (int i = 0; i < ra.length(); i++) {
            JSONArray r = ra.optJSONArray(i);
            // Each res entry is [itemId, count]; missing numbers become 0 through optInt.
            if (r != null) res.add(new int[]{r.optInt(0), r.optInt(1)});
        }
        cloth.clear();
        JSONArray ca = p.optJSONArray("cloth");
        if (ca != null) for (int i = 0; i < ca.length(); i++) cloth.add(ca.optInt(i));

        // The give target is reset on every live payload, but in demo mode it is kept unless the
        // payload carries a give key.
        if (p.has("give") || !demo) {
            JSONObject g = p.optJSONObject("give");
            giveId = g != null ? g.optInt("id", -1) : -1;
            giveNick = g != null ? g.optString("nick") : "";
        }
        giveBadge.setVisibility(giveId >= 0 ? View.VISIBLE : View.GONE);
        giveBadge.setText("Передать: " + giveNick);

        if (p.has("near")) onNear(p.optJSONArray("near"));
        // The tooltip's buttons captured the old item and quantity for their slot, so it is closed
        // before the cells are redrawn.
        closeTip();
        fill();
    }

    /**
     * Rebinds all 75 cells from item, qty and defs, then updates the counter and weight label;
     * every state change in this screen ends by calling it.
     */
    private void fill() {
        int slotsUsed = 0;
        for (int i = 0; i < SLOTS; i++) {
            // Only cells with a known Def count as used, so an unknown item id is drawn and
            // counted as empty.
            Def d = item[i] != 0 ? defs.get(item[i]) : null;
            if (d != null) slotsUsed++;
            kit.bind(cells[i], d, qty[i], i == moveFrom, true);
            // After binding, items outside the selected group get their mark view shown; with
            // filter 0 none are marked.
            if (d != null && filter != 0 && d.group() != filter) cells[i].mark.setVisibility(View.VISIBLE);
            // With slots = 50, cells 50 through 74 are drawn at 0.35 alpha.
            cells[i].root.setAlpha(i < slots ? 1f : 0.35f);
        }
        used.setText(String.valueOf(slotsUsed));
        weight.setText(InvKit.kg(wNow) + " / " + InvKit.kg(wmax) + " кг");
        // Turns red at 90 percent load: with wmax 30000, wNow 27000 gives 270000 >= 270000.
        weight.setTextColor(wNow * 10 >= wmax * 9 ? 0xFFFF6565 : 0x66EEECD5);
    }

    /* ---- действия над ячейками ---- */
    private void onCell(int slot) {
        // moveFrom is copied before stopMove resets it to -1.
        int from = moveFrom;
        if (from >= 0) {
            stopMove();
            // Tapping the selected cell again cancels the move without sending; any other cell
            // sends "move" with "from:to", for example "3:17".
            if (from != slot) send("move", from + ":" + slot);
            return;
        }
        // Empty slots and items without a Def open no tooltip.
        if (item[slot] == 0 || defs.get(item[slot]) == null) return;
        showTip(slot);
    }

    private void startMove(int slot) {
        // A long press on an empty slot is ignored, so a move always starts from an occupied cell.
        if (item[slot] == 0) return;
        closeTip();
        moveFrom = slot;
        hint.setText("Выберите ячейку, куда переложить");
        hint.setVisibility(View.VISIBLE);
        // Redraw so bind receives i == moveFrom for the selected cell.
        fill();
    }

    private void stopMove() {
        moveFrom = -1;
        hint.setVisibility(View.GONE);
        fill();
    }

    private void onBody(String slot) {
        // The shirt slot opens the local wardrobe built from cloth; every other key goes to the
        // game as "body".
        if ("shirt".equals(slot)) showWardrobe();
        else send("body", slot);
    }

    private void onSortMenu() {
        List<String> opts = new ArrayList<>();
        opts.add("Все предметы");
        opts.add("Лечение и еда");
        opts.add("Для машины");
        opts.add("Прочее");
        opts.add("Упорядочить инвентарь");
        popup.pick("Показать", opts, i -> {
            // The fifth option sends "sort" and leaves the current filter and label unchanged.
            if (i == 4) { send("sort", ""); return; }
            // Options 0 to 3 become the filter index matched against Def.group() in fill.
            filter = i;
            sortText.setText(opts.get(i));
            fill();
        });
    }

    private void showResources() {
        LinearLayout b = popup.card(260, "Ресурсы");
        boolean any = false;
        // Resources whose id has no Def are skipped, so the empty-state text can appear even when
        // res is non-empty.
        for (int[] r : res) {
            Def d = defs.get(r[0]);
            if (d == null) continue;
            any = true;
            LinearLayout row = kit.row();
            row.setBackground(kit.round(0x1AFFFFFF, 4));
            row.setPadding(kit.px(6), kit.px(4), kit.px(8), kit.px(4));
            ImageView ic = new ImageView(activity);
            ic.setImageResource(InvKit.icon(d.code));
            row.addView(ic, new LinearLayout.LayoutParams(kit.px(26), kit.px(26)));
            LinearLayout txt = kit.col();
            txt.setPadding(kit.px(7), 0, 0, 0);
            txt.addView(kit.text(d.name, 10, 0xFFFFFFFF, kit.bold));
            TextView desc = kit.text(d.desc, 7.5f, 0x66EEECD5, kit.medium);
            desc.setPadding(0, kit.px(2), 0, 0);
            txt.addView(desc);
            row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
            // Counts above zero are drawn in the accent colour; zero counts stay dimmed.
            row.addView(kit.text(MzUi.money(r[1]) + " шт.", 10, r[1] > 0 ? 0xFFB6FF3C : 0x66EEECD5, kit.black));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, 0, 0, kit.px(4));
            b.addView(row, lp);
        }
        if (!any) b.addView(kit.text("Ресурсов пока нет", 9, 0x66EEECD5, kit.medium));
        TextView note = kit.text("Ресурсы лежат отдельно от сумки и не занимают ячейки. "
                + "Их добывают в анархо-зонах и сдают в бизнесы.", 7.5f, 0x66EEECD5, kit.medium);
        note.setPadding(0, kit.px(4), 0, kit.px(6));
        b.addView(note);
        b.addView(kit.button("Закрыть", 0xFFBCC7D6, 0xFF11101C, popup::close),
                new LinearLayout.LayoutParams(-1, kit.px(27)));
    }

    private void showWardrobe() {
        LinearLayout b = popup.card(240, "Гардероб");
        if (cloth.isEmpty()) b.addView(kit.text("Одежды нет", 9, 0x66EEECD5, kit.medium));
        for (int i = 0; i < cloth.size(); i++) {
            int id = cloth.get(i);
            // The first cloth entry is always shown as worn and gets no button.
            boolean on = i == 0;
            LinearLayout row = kit.row();
            row.setBackground(kit.round(on ? 0x33B6FF3C : 0x1AFFFFFF, 4));
            row.setPadding(kit.px(6), kit.px(3), kit.px(6), kit.px(3));
            ImageView ic = new ImageView(activity);
            ic.setImageResource(R.drawable.mz_inv_slot_shirt);
            row.addView(ic, new LinearLayout.LayoutParams(kit.px(24), kit.px(24)));
            TextView nm = kit.text("Одежда №" + id, 10, 0xFFFFFFFF, kit.bold);
            nm.setPadding(kit.px(6), 0, 0, 0);
            row.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
            if (on) row.addView(kit.text("надета", 8.5f, 0xFFB6FF3C, kit.bold));
            else row.addView(kit.pill("Надеть", 0xFFB6FF3C, 0xFF11101C, () -> {
                popup.close();
                send("wear", String.valueOf(id));
            }), new LinearLayout.LayoutParams(-2, kit.px(20)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, 0, 0, kit.px(4));
            b.addView(row, lp);
        }
        TextView note = kit.text("Новую одежду покупают в примерочной.", 7.5f, 0x66EEECD5, kit.medium);
        note.setPadding(0, kit.px(4), 0, kit.px(6));
        b.addView(note);
        b.addView(kit.button("Закрыть", 0xFFBCC7D6, 0xFF11101C, popup::close),
                new LinearLayout.LayoutParams(-1, kit.px(27)));
    }

    /* ---- контекст-меню ячейки (тултип) ---- */
    private void closeTip() {
        // Safe to call when no tooltip is open; every path that opens another view calls it first.
        if (tipLayer != null) { rootF.removeView(tipLayer); tipLayer = null; }
    }

    /**
     * Opens a context card for an occupied slot over a full-screen layer; tapping the layer
     * outside the card closes it.
     */
    private void showTip(int slot) {
        closeTip();
        Def d = defs.get(item[slot]);
        int q = qty[slot];
        tipLayer = new FrameLayout(activity);
        tipLayer.setClickable(true);
        tipLayer.setOnClickListener(v -> closeTip());

        LinearLayout tip = kit.col();
        tip.setBackground(kit.round(0xFFF4F3EE, 3));
        tip.setPadding(kit.px(7), kit.px(6), kit.px(7), kit.px(7));
        // Making the card clickable stops taps on it from reaching the layer's close listener.
        tip.setClickable(true);
        tip.addView(kit.text(d.name, 13, 0xFF11101C, kit.black));
        // Weight is shown only when the Def has one, multiplied by the stack size.
        TextView info = kit.text(MzUi.money(q) + " шт." + (d.weight > 0 ? "  ·  " + InvKit.kg(d.weight * q) + " кг" : ""),
                10, 0x8011101C, kit.bold);
        info.setPadding(0, kit.px(2), 0, 0);
        tip.addView(info);
        if (!d.desc.isEmpty()) {
            TextView ds = kit.text(d.desc, 8, 0xB311101C, kit.medium);
            ds.setPadding(0, kit.px(3), 0, kit.px(2));
            tip.addView(ds);
        }
        String act = d.useText();
        if (act != null) addTipBtn(tip, act, 0xFFB6FF3C, () -> send("use", String.valueOf(slot)));
        // Offered only for stacks above 1; with q = 5 it passes 4 and 2 to the quantity popup,
        // then sends "split" as "slot:n".
        if (q > 1) addTipBtn(tip, "Разделить", 0xFFBCC7D6, () -> popup.quantity("Разделить", d.name, q - 1, q / 2,
                "Разделить", 0xFFB6FF3C, n -> send("split", slot + ":" + n)));
        addTipBtn(tip, giveId >= 0 ? "Передать " + giveNick : "Передать", 0xFFBCC7D6, () ->
                popup.quantity("Передать", d.name, q, 1, "Передать", 0xFFB6FF3C, n -> {
            // With a known target the give goes straight out as "slot:n:id"; otherwise slot and
            // amount are parked and "near" is sent, and onNear finishes the give.
            if (giveId >= 0) send("give", slot + ":" + n + ":" + giveId);
            else { pendSlot = slot; pendQty = n; send("near", ""); }
        }));
        addTipBtn(tip, "Переложить", 0xFFBCC7D6, () -> startMove(slot));
        // Dropping asks for a quantity, then a separate confirmation, before "drop" is sent.
        addTipBtn(tip, "Выбросить", 0xFFBCC7D6, () -> popup.quantity("Выбросить", d.name, q, q, "Выбросить", 0xFFFF6565, n ->
                popup.confirm("Выбросить " + d.name + " x" + n + "? Предмет пропадет навсегда.",
                        "Выбросить", 0xFFFF6565, () -> send("drop", slot + ":" + n))));

        int w = kit.px(150);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, -2);
        // слева от ячейки, а если не влезает — справа
        tip.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int th = tip.getMeasuredHeight();
        int[] cLoc = new int[2], rLoc = new int[2];
        cells[slot].root.getLocationInWindow(cLoc);
        rootF.getLocationInWindow(rLoc);
        // Tries to put the card 6 px left of the cell: a cell at x = 200 with w = 150 gives 200 -
        // 150 - 6 = 44, which fits; a cell at x = 100 gives -56, so the card moves to the cell's
        // right side.
        int marginX = cLoc[0] - rLoc[0] - w - kit.px(6);
        if (marginX < kit.px(6)) marginX = cLoc[0] - rLoc[0] + cells[slot].root.getWidth() + kit.px(6);
        int y = cLoc[1] - rLoc[1];
        int top = kit.px(52); // ниже хедера
        // If the card would run past the bottom, it is raised so its bottom sits 6 px above the
        // screen edge.
        if (y + th > rootF.getHeight() - kit.px(6)) y = rootF.getHeight() - kit.px(6) - th;
        // Keeps the card below the header where possible, but never above 6 px and never so low
        // that it overflows.
        if (y < top) y = Math.max(kit.px(6), Math.min(top, rootF.getHeight() - th - kit.px(6)));
        lp.leftMargin = marginX;
        lp.topMargin = y;
        tipLayer.addView(tip, lp);
        rootF.addView(tipLayer, new FrameLayout.LayoutParams(-1, -1));
    }

    private void addTipBtn(LinearLayout tip, String text, int bg, Runnable act) {
        // The tooltip closes before the action runs, so any popup the action opens is not covered
        // by the tooltip layer.
        TextView b = kit.button(text, bg, 0xFF11101C, () -> { closeTip(); act.run(); });
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, kit.px(27));
        lp.setMargins(0, kit.px(5), 0, 0);
        tip.addView(b, lp);
    }

    /** Ответ near: ближайшие игроки → выбор получателя. */
    private void onNear(JSONArray near) {
        // Only a near reply that follows a give request is used; pendSlot is cleared at once, so a
        // repeated reply does nothing.
        if (pendSlot < 0) return;
        int slot = pendSlot, n = pendQty;
        pendSlot = -1;
        // An empty or missing list drops the pending give and shows an error notice.
        if (near == null || near.length() == 0) {
            MzInvBridge.notify(MzInvBridge.N_ERROR,
                    "Рядом никого нет: подойдите к игроку");
            return;
        }
        List<String> opts = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < near.length(); i++) {
            JSONArray pl = near.optJSONArray(i);
            if (pl == null) continue;
            // ids and opts are added together after the null check, so a picked index maps to the
            // matching player id.
            ids.add(pl.optInt(0));
            opts.add(pl.optString(1) + " (ID " + pl.optInt(0) + ")");
        }
        // Each near entry is [id, nick]; the choice sends "give" as "slot:n:id" with the parked
        // slot and amount.
        popup.pick("Кому передать", opts, idx -> send("give", slot + ":" + n + ":" + ids.get(idx)));
    }

    /**
     * Dismisses one layer per back press, in the order popup, tooltip, move selection, and returns
     * false only when none is active.
     */
    @Override protected boolean onBack() {
        if (popup != null && popup.isOpen()) { popup.close(); return true; }
        if (tipLayer != null) { closeTip(); return true; }
        if (moveFrom >= 0) { stopMove(); return true; }
        return false;
    }
}
