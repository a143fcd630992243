/*
 * Builds and drives a two-sided trade screen: onCreateView lays out a scrollable 75-cell own
 * inventory, two 14-cell offer grids (partner above, ours below), money boxes, car and ready
 * buttons, and a hidden countdown overlay. onData is the only place that reads the JSON payload
 * (item defs, own items, and the trade object with cash, cars, both offers and a timer) into
 * fields and redraws every view from them. Taps never edit that state themselves; they call send
 * with a command ("add", "del", "money", "car" or "ready"), and the screen changes when a later
 * payload arrives. The offered[] totals tie the two sides together: they cap how much of a slot
 * can still be added and mark inventory cells that are partly in the offer. onCreateView has to
 * run before onData, because onData writes into the views it creates.
 */
package com.meldarex.mobile.game.ui.inventory;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.TypedValue;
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
import com.meldarex.mobile.game.ui.mz.MzGameScreen;
import com.meldarex.mobile.game.ui.mz.MzInvBridge;
import com.meldarex.mobile.game.ui.mz.MzPtsScreen;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** MZ trade: own inventory 5x15 on the left, partner's and own offer (7x2 each) on the right. */
public class TradeScreen extends MzGameScreen {

    static final String NAME = "trade";

    /**
     * Sizes inv, item, qty and offered; payload slot numbers outside 0..74 are dropped wherever
     * they are read.
     */
    private static final int SLOTS = 75;    /** inventory size */
    /**
     * Also the entry limit checked in onInvCell; fillSide draws only the first 14 entries of a
     * list.
     */
    private static final int OFFER = 14;    /** cells per offer side */

    private InvKit kit;
    private FrameLayout rootF;
    private InvPopup popup;

    /**
     * All three arrays stay null until grid() fills them in onCreateView; grid compares its
     * argument with the you array by identity to decide which offer cells take taps.
     */
    private final InvKit.Cell[] inv = new InvKit.Cell[SLOTS];
    private final InvKit.Cell[] his = new InvKit.Cell[OFFER];
    private final InvKit.Cell[] you = new InvKit.Cell[OFFER];

    private TextView hisNick, hisReady, hisCount, hisMoney, hisCar;
    private TextView youReady, youCount, youMoney, youCar;
    private TextView invCount, readyBtn, carBtn;

    /**
     * Replaced on every full payload; a lookup by item id returns null for an unknown id, and a
     * null def binds an empty cell.
     */
    private SparseArray<InvKit.Def> defs = new SparseArray<>();
    /**
     * Indexed by slot; item id 0 means an empty slot.
     */
    private final int[] item = new int[SLOTS], qty = new int[SLOTS];
    /**
     * Sum of the quantities of each slot across all entries of our offer, rebuilt from zero on
     * every payload; for example, entries [4,x,2] and [4,x,3] give offered[4] = 5.
     */
    private final int[] offered = new int[SLOTS];

    /** cell -> [slot, item, qty] - mirrors server offer */
    private final List<int[]> youItems = new ArrayList<>();
    private long cash;                       /** our wallet, cap for the money field */
    private final List<int[]> cars = new ArrayList<>();   /** [carid, model] */
    /**
     * True only when the payload's you.ready is exactly 1; picks the label and colours of
     * readyBtn.
     */
    private boolean meReady;
    /**
     * Amount in our current offer; seeds the money popup.
     */
    private long myMoney;
    /**
     * Id of the car in our offer, 0 for none; marks that car in the car list and adds the remove
     * option.
     */
    private int myCar;
    /**
     * After the first full payload, incomplete payloads are ignored instead of being replaced by
     * demo data.
     */
    private boolean everData;
    /**
     * Keeps the automatic car list from opening more than once per screen instance.
     */
    private boolean carAsked;
    private FrameLayout timerLayer;
    private TextView timerText;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Created first because every layout helper below goes through it.
        kit = new InvKit(activity);
        rootF = new FrameLayout(activity);

        ImageView bg = new ImageView(activity);
        bg.setImageResource(R.drawable.mz_trade_bg);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Children of rootF are drawn in the order they are added, so dim covers the background,
        // content sits above it, and timerLayer (added later) covers the content.
        rootF.addView(bg, new FrameLayout.LayoutParams(-1, -1));
        View dim = new View(activity);
        dim.setBackgroundColor(0x80000000);
        rootF.addView(dim, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout content = kit.col();
        content.setPadding(kit.px(16), 0, kit.px(16), kit.px(8));
        rootF.addView(content, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = kit.row();
        ImageView back = new ImageView(activity);
        back.setImageResource(R.drawable.mz_trade_back);
        // Back arrow closes through the inherited requestClose, not through onBack.
        MzUi.tap(back, this::requestClose);
        header.addView(back, new LinearLayout.LayoutParams(kit.px(25), kit.px(25)));

        TextView title = kit.text("\u043e\u0431\u043c\u0435\u043d", 21, -1, kit.black); //обмен
        title.setAllCaps(true);
        title.setPadding(kit.px(10), 0, kit.px(10), 0);
        header.addView(title);
        header.addView(kit.text("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0441\u043b\u0435\u0432\u0430 \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u044b, " //Выберите слева предметы,
                + "\u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u043e\u0442\u0434\u0430\u0435\u0442\u0435. " //которые отдаете.
                + "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043d\u0430 \u0441\u0432\u043e\u0439 " //Нажмите на свой
                + "\u043f\u0440\u0435\u0434\u043c\u0435\u0442 \u0432 \u043e\u0431\u043c\u0435\u043d\u0435, " //предмет в обмене,
                + "\u0447\u0442\u043e\u0431\u044b \u0443\u0431\u0440\u0430\u0442\u044c \u0435\u0433\u043e.", //чтобы убрать его.
                8, 0x66FFFFFF, kit.medium), new LinearLayout.LayoutParams(0, -2, 1));
        // Fixed 40-unit header; body below takes the remaining height.
        content.addView(header, new LinearLayout.LayoutParams(-1, kit.px(40)));

        LinearLayout body = kit.row();
        body.setGravity(Gravity.CENTER);
        // Zero height with weight 1 lets the body fill what the header leaves.
        content.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout myCol = panel(0x1AFFFFFF);
        LinearLayout myHead = kit.row();
        myHead.addView(kit.pill("\u0432\u0430\u0448 \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c", //ваш инвентарь
                0xFFFFFFFF, 0xFF201E25, null), new LinearLayout.LayoutParams(-2, kit.px(18)));
        myHead.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        // Updated by onData with the number of slots whose item has a known def.
        myHead.addView(invCount = kit.text("0", 10, -1, kit.bold));
        myHead.addView(kit.text(" / 75", 9, 0x66FFFFFF, kit.bold));
        myCol.addView(myHead, new LinearLayout.LayoutParams(-1, -2));
        ScrollView gridScroll = new ScrollView(activity);
        gridScroll.setVerticalScrollBarEnabled(false);
        // Passing true makes every one of the 75 cells call onInvCell with its slot.
        gridScroll.addView(grid(5, inv, SLOTS, 34, true));        /** 5*15 = 75 */
        // Fixed width; zero height with weight 1 lets the scroll view fill the panel below its
        // header.
        LinearLayout.LayoutParams gsp = new LinearLayout.LayoutParams(kit.px(190), 0, 1);
        gsp.setMargins(0, kit.px(5), 0, 0);
        myCol.addView(gridScroll, gsp);
        body.addView(myCol, new LinearLayout.LayoutParams(-2, -1));

        body.addView(kit.space(10, 1));

        LinearLayout mid = kit.col();
        LinearLayout hisCol = panel(0x26560000);
        LinearLayout hisHead = kit.row();
        hisNick = kit.pill("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430..", -1, 0xFF201E25, null); //Загрузка..
        hisNick.setAllCaps(false);
        hisHead.addView(hisNick, new LinearLayout.LayoutParams(-2, kit.px(18)));
        hisReady = kit.pill("\u043d\u0435 \u0433\u043e\u0442\u043e\u0432", 0x26FF0000, 0xFFFF6565, null); //не готов
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, kit.px(18));
        rp.setMargins(kit.px(5), 0, 0, 0);
        hisHead.addView(hisReady, rp);
        hisHead.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        hisHead.addView(hisCount = kit.text("0", 10, -1, kit.bold));
        hisHead.addView(kit.text(" / 14", 9, 0x66FFFFFF, kit.bold));
        hisCol.addView(hisHead, new LinearLayout.LayoutParams(-1, -2));
        // Partner grid gets no listeners, since it is neither clickable nor the you array.
        hisCol.addView(grid(7, his, OFFER, 30, false));
        hisCar = carChip();
        // Partner chip passes true to MzPtsScreen.openTrade; our own chip passes false.
        hisCar.setOnClickListener(v -> MzPtsScreen.openTrade(true));
        hisCol.addView(hisCar);
        mid.addView(hisCol, new LinearLayout.LayoutParams(-1, -2));

        mid.addView(kit.space(1, 3));

        LinearLayout youCol = panel(0x26FF0000);
        LinearLayout youHead = kit.row();
        youHead.addView(kit.pill("\u0432\u044b", 0xFFB6FF3C, 0xFF201E25, null), //вы
                new LinearLayout.LayoutParams(-2, kit.px(18)));
        youReady = kit.pill("\u043d\u0435 \u0433\u043e\u0442\u043e\u0432", 0x26FF0000, 0xFFFF6565, null); //не готов
        rp = new LinearLayout.LayoutParams(-2, kit.px(18));
        rp.setMargins(kit.px(5), 0, 0, 0);
        youHead.addView(youReady, rp);
        youHead.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        youHead.addView(youCount = kit.text("0", 10, -1, kit.bold));
        youHead.addView(kit.text(" / 14", 9, 0x66FFFFFF, kit.bold));
        youCol.addView(youHead, new LinearLayout.LayoutParams(-1, -2));
        youCol.addView(grid(7, you, OFFER, 30, false));
        youCar = carChip();
        youCar.setOnClickListener(v -> MzPtsScreen.openTrade(false));
        youCol.addView(youCar);
        mid.addView(youCol, new LinearLayout.LayoutParams(-1, -2));

        mid.addView(kit.space(1, 3));

        LinearLayout money = kit.row();
        LinearLayout myMoneyBox = moneyBox("\u0432\u044b \u043f\u0440\u0435\u0434\u043b\u0430\u0433\u0430\u0435\u0442\u0435", 0x1AFFFFFF); //вы предлагаете
        // Child 1 is the amount text, relying on moneyBox adding the label first.
        youMoney = (TextView) myMoneyBox.getChildAt(1);
        // Only our money box is tappable; the partner's amount is display only.
        MzUi.tap(myMoneyBox, this::askMoney);
        money.addView(myMoneyBox, new LinearLayout.LayoutParams(0, kit.px(32), 1));
        money.addView(kit.space(3, 1));

        LinearLayout hisMoneyBox = moneyBox("\u0432\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u0435", 0x33000000); //вы получите
        hisMoney = (TextView) hisMoneyBox.getChildAt(1);
        money.addView(hisMoneyBox, new LinearLayout.LayoutParams(0, kit.px(32), 1));
        money.addView(kit.space(3, 1));

        // Hidden by onData when we own no cars and none is in the offer.
        carBtn = kit.button("\u043c\u0430\u0448\u0438\u043d\u0430", 0x26FFFFFF, -1, this::askCar); //машина
        carBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 8.5f * kit.sdp);
        carBtn.setPadding(kit.px(3), 0, kit.px(3), 0);
        money.addView(carBtn, new LinearLayout.LayoutParams(kit.px(50), kit.px(32)));
        money.addView(kit.space(3, 1));
        readyBtn = kit.button("\u0433\u043e\u0442\u043e\u0432", 0x4099FF66, 0xFF7FFF3E, //готов
                () -> send("ready", ""));
        readyBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 9.5f * kit.sdp);
        readyBtn.setPadding(kit.px(3), 0, kit.px(3), 0);
        money.addView(readyBtn, new LinearLayout.LayoutParams(kit.px(66), kit.px(32)));
        mid.addView(money, new LinearLayout.LayoutParams(-1, -2));
        /** fixed width for the offer column */
        body.addView(mid, new LinearLayout.LayoutParams(kit.px(252), -2));

        timerLayer = new FrameLayout(activity);
        timerLayer.setBackgroundColor(0xCC000000);
        timerLayer.setClickable(true);     /** timer screen swallows taps - trade is locked */
        LinearLayout timer = kit.col();
        timer.setGravity(Gravity.CENTER_HORIZONTAL);
        timer.addView(kit.text("\u0434\u043e \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u044f \u0441\u0434\u0435\u043b\u043a\u0438", 10, 0x66FFFFFF, kit.bold));
        // Placeholder text; onData rewrites it from the payload timer.
        timer.addView(timerText = kit.text("00:03", 30, -1, kit.black));
        TextView cancel = kit.button("\u043e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0441\u0434\u0435\u043b\u043a\u0443", //отменить сделку
                0x40FF6666, 0xFFFF6666, () -> send("ready", ""));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(kit.px(150), kit.px(27));
        cp.setMargins(0, kit.px(6), 0, 0);
        timer.addView(cancel, cp);
        timerLayer.addView(timer, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        // Stays hidden until a payload carries a timer above zero.
        timerLayer.setVisibility(View.GONE);
        rootF.addView(timerLayer, new FrameLayout.LayoutParams(-1, -1));

        popup = new InvPopup(kit, rootF);
        // Stored in the inherited root field as well as returned.
        root = rootF;
        return rootF;
    }

    /**
     * Rounded panel with radius 6 and padding 6 on every side, used for all three columns.
     */
    private LinearLayout panel(int color) {
        LinearLayout p = kit.col();
        p.setBackground(kit.round(color, 6));
        p.setPadding(kit.px(6), kit.px(6), kit.px(6), kit.px(6));
        return p;
    }

    /** grid cols*rows from cells[]; on the left side taps go to inventory picking */
    private GridLayout grid(int cols, InvKit.Cell[] cells, int count, float size, boolean clickable) {
        // Row count follows from count / cols: 75 / 5 gives 15 rows, 14 / 7 gives 2 rows.
        GridLayout g = new GridLayout(activity);
        g.setColumnCount(cols);
        for (int i = 0; i < count; i++) {
            InvKit.Cell c = kit.cell(size);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = kit.px(size);
            lp.height = kit.px(size);
            lp.setMargins(kit.px(2), kit.px(2), kit.px(2), kit.px(2));
            g.addView(c.root, lp);
            cells[i] = c;
            // The index is copied to a new local each iteration so every lambda captures its own
            // slot.
            if (clickable) { int slot = i; c.root.setOnClickListener(v -> onInvCell(slot)); }
            else if (cells == you) {
                int slot = i;
                c.root.setOnClickListener(v -> onOfferCell(slot));
            }
        }
        return g;
    }

    /**
     * Starts hidden; carLine shows it once a car id is present.
     */
    private TextView carChip() {
        TextView t = kit.text("", 9, -1, kit.bold);
        t.setCompoundDrawablePadding(kit.px(5));
        t.setPadding(kit.px(4), kit.px(4), kit.px(4), 0);
        t.setVisibility(View.GONE);
        return t;
    }

    /**
     * Child 0 is the label and child 1 the amount; onCreateView reads the amount view by that
     * index.
     */
    private LinearLayout moneyBox(String label, int bg) {
        LinearLayout b = kit.col();
        b.setGravity(Gravity.CENTER);
        b.setBackground(kit.round(bg, 6));
        b.addView(kit.text(label, 7.5f, 0x66FFFFFF, kit.medium));
        b.addView(kit.text("0 \u20bd", 12, -1, kit.black));
        return b;
    }

    @Override
    protected void onData(JSONObject data, boolean localEcho) {
        // Holds cash, cars, both offers, the timer, kind and host.
        final JSONObject t = data.optJSONObject("trade");
        if (!data.has("defs") || t == null) {
            // Returns on a local echo, after real data has arrived, or while in game; otherwise
            // the demo payload is fed back with localEcho true, so the recursion stops after one
            // level even if the demo is incomplete.
            if (localEcho || everData || MzInvBridge.inGame()) return;
            /** demo data when nothing arrives outside the game */
            onData(InvScreens.demoTrade(), true);
            return;
        }
        everData = true;
        defs = InvKit.defs(data.optJSONArray("defs"));

        /** own inventory from "items", each entry [slot, item, qty] */
        for (int i = 0; i < SLOTS; i++) { item[i] = 0; qty[i] = 0; offered[i] = 0; }
        final JSONArray it = data.optJSONArray("items");
        // Non-array entries are skipped, and the -1 default rejects entries with no slot; a later
        // entry for the same slot overwrites an earlier one, e.g. [3,120,5] sets item[3]=120 and
        // qty[3]=5.
        if (it != null) for (int i = 0; i < it.length(); i++) {
            final JSONArray c = it.optJSONArray(i);
            if (c == null) continue;
            final int s = c.optInt(0, -1);
            if (s >= 0 && s < SLOTS) { item[s] = c.optInt(1); qty[s] = c.optInt(2); }
        }
        // optLong gives 0 when cash is missing, so the money popup is then capped at 0.
        cash = t.optLong("cash");
        cars.clear();
        final JSONArray veh = t.optJSONArray("cars");
        if (veh != null) for (int i = 0; i < veh.length(); i++) {
            final JSONArray v = veh.optJSONArray(i);
            // Missing id or model fields become 0.
            if (v != null) cars.add(new int[] {v.optInt(0), v.optInt(1)});
        }

        // These locals shadow the you and his cell arrays, which is why those arrays are reached
        // through this further down.
        final JSONObject you = t.optJSONObject("you"), his = t.optJSONObject("his");
        /** our offer from the server; offered[] counts how much of each slot is in it */
        youItems.clear();
        final JSONArray oi = you != null ? you.optJSONArray("items") : null;
        if (oi != null) for (int i = 0; i < oi.length(); i++) {
            final JSONArray c = oi.optJSONArray(i);
            if (c == null) continue;
            // The entry is kept even with an out-of-range slot, so it is still drawn and still
            // counts toward OFFER; only offered[] skips it.
            youItems.add(new int[] {c.optInt(0), c.optInt(1), c.optInt(2)});
            final int slot = c.optInt(0, -1);
            if (slot >= 0 && slot < SLOTS) offered[slot] += c.optInt(2);
        }
        meReady = you != null && you.optInt("ready") == 1;
        myMoney = you != null ? you.optLong("money") : 0;
        myCar = 0;
        final JSONArray myVeh = you != null ? you.optJSONArray("car") : null;
        // First element of the car array is the car id; a missing or empty array leaves 0.
        if (myVeh != null) myCar = myVeh.optInt(0);

        // this.you is the cell array, not the local JSON object.
        fillSide(youItems, this.you, youCount);
        setReady(youReady, meReady);
        youMoney.setText(InvKit.money(myMoney));
        carLine(youCar, myVeh);

        final List<int[]> hisItems = new ArrayList<>();
        final JSONArray hi = his != null ? his.optJSONArray("items") : null;
        if (hi != null) for (int i = 0; i < hi.length(); i++) {
            final JSONArray c = hi.optJSONArray(i);
            // Partner entries get -1 for the slot, since fillSide reads only item and quantity.
            if (c != null) hisItems.add(new int[] {-1, c.optInt(1), c.optInt(2)});
        }
        fillSide(hisItems, this.his, hisCount);
        final boolean hisReadyState = his != null && his.optInt("ready") == 1;
        setReady(hisReady, hisReadyState);
        // Without a partner object the nick pill keeps its loading text.
        if (his != null) hisNick.setText(his.optString("nick") + " \u00b7 ID " + his.optInt("id"));
        hisMoney.setText(InvKit.money(his != null ? his.optLong("money") : 0));
        carLine(hisCar, his != null ? his.optJSONArray("car") : null);

        /** own items minus what is already in the offer */
        int has = 0;
        for (int i = 0; i < SLOTS; i++) {
            // An item id with no def counts as empty and is left out of has.
            final InvKit.Def d = item[i] != 0 ? defs.get(item[i]) : null;
            if (d != null) has++;
            kit.bind(inv[i], d, qty[i], false, false);
            /** cells partly in the offer get a mark and show the remaining count */
            if (d != null && offered[i] > 0) {
                inv[i].mark.setVisibility(View.VISIBLE);
                // Shows what is left to add, e.g. qty 10 with 4 offered shows 6.
                inv[i].count.setText(MzUi.money(qty[i] - offered[i]));
            }
        }
        invCount.setText(String.valueOf(has));
        // While we are ready, the button shows the not-ready label in red; otherwise the ready
        // label in green.
        readyBtn.setText(meReady ? "\u043d\u0435 \u0433\u043e\u0442\u043e\u0432" : "\u0433\u043e\u0442\u043e\u0432");
        readyBtn.setBackground(kit.round(meReady ? 0x40FF6666 : 0x4099FF66, 3));
        readyBtn.setTextColor(meReady ? 0xFFFF6666 : 0xFF7FFF3E);
        // A car already in the offer keeps the button visible even if the car list is empty, so it
        // can still be removed.
        carBtn.setVisibility(cars.isEmpty() && myCar == 0 ? View.GONE : View.VISIBLE);

        final int sec = t.optInt("timer");
        // A missing timer reads as 0 and hides the overlay, which otherwise blocks all taps
        // beneath it.
        timerLayer.setVisibility(sec > 0 ? View.VISIBLE : View.GONE);
        // Pads to two digits, e.g. 3 becomes "00:03".
        timerText.setText(String.format(Locale.US, "00:%02d", sec));

        /** car trade host: open the car list once right away, no extra click
         *  (switching cars still works via pick) */
        if (!carAsked && "car".equals(t.optString("kind")) && t.optInt("host") == 1
                && myCar == 0 && !cars.isEmpty()) { carAsked = true; askCar(); }
    }

    /** fill 14 offer cells from the offer list; qty shown as the number */
    private void fillSide(List<int[]> list, InvKit.Cell[] cells, TextView count) {
        // Entries beyond 14 are not drawn, while the count text below still shows the full list
        // size.
        for (int i = 0; i < OFFER; i++) {
            if (i < list.size())
                kit.bind(cells[i], defs.get(list.get(i)[1]), list.get(i)[2], false, false);
            else kit.bind(cells[i], null, 0, false, false);
            // Writes "1" for single items, overriding whatever bind put in the count view for that
            // quantity.
            if (i < list.size() && list.get(i)[2] == 1) cells[i].count.setText("1");
        }
        count.setText(String.valueOf(list.size()));
    }

    /**
     * Same pill look for both sides: green text and background when ready, red otherwise.
     */
    private void setReady(TextView pill, boolean ready) {
        pill.setText(ready ? "\u0433\u043e\u0442\u043e\u0432 \u043a \u043e\u0431\u043c\u0435\u043d\u0443" : //готов к обмену
                "\u043d\u0435 \u0433\u043e\u0442\u043e\u0432"); //не готов
        pill.setTextColor(ready ? 0xFF7FFF3E : 0xFFFF6565);
        pill.setBackground(kit.round(ready ? 0x4099FF66 : 0x26FF0000, 4));
    }

    private void carLine(TextView tv, JSONArray car) {
        // Car array is [id, model, tuning]; an id of 0 or no array hides the chip.
        if (car == null || car.optInt(0) == 0) { tv.setVisibility(View.GONE); return; }
        tv.setVisibility(View.VISIBLE);
        // Missing or empty tuning switches the second line to the no-tuning label.
        final String tuning = car.optString(2, "");
        tv.setText(InvScreens.vehName(car.optInt(1))
                + "  \u00b7  " + "\u043c\u0430\u0448\u0438\u043d\u0430" //машина
                + " \u2116" + car.optInt(0) + "\n" + (tuning.isEmpty()
                ? "\u0431\u0435\u0437 \u0442\u044e\u043d\u0438\u043d\u0433\u0430" : tuning) //без тюнинга
                + "  \u00b7  " + "\u041f\u0422\u0421" + " - " + "\u043d\u0430\u0436\u043c\u0438\u0442\u0435"); //ПТС - нажмите
        /** car icon to the left of the text */
        Drawable car20 = activity.getResources().getDrawable(R.drawable.mz_inv_ic_car);
        // setCompoundDrawables uses the bounds as given, so they are set to 20x20 scaled units
        // first.
        car20.setBounds(0, 0, kit.px(20), kit.px(20));
        tv.setCompoundDrawables(car20, null, null, null);
    }

    /** inventory cell -> ask how many to add to the offer */
    private void onInvCell(int slot) {
        // Taps on empty slots or items without a def are ignored.
        final InvKit.Def d = item[slot] != 0 ? defs.get(item[slot]) : null;
        if (d == null) return;
        final int max = qty[slot] - offered[slot];       /** whatever is not in the offer yet */
        // Nothing left in this slot once offered equals qty.
        if (max <= 0) { MzInvBridge.notify(MzInvBridge.N_INFO,
                "\u0412\u0441\u0435 \u0438\u0437 \u044d\u0442\u043e\u0439 \u044f\u0447\u0435\u0439\u043a\u0438 \u0443\u0436\u0435 \u0432 \u043e\u0431\u043c\u0435\u043d\u0435"); //Все из этой ячейки уже в обмене
            return; }
        // Only blocks a slot that is not in the offer yet; adding more to a slot already offered
        // passes even at 14 entries.
        if (youItems.size() >= OFFER && offered[slot] == 0) { MzInvBridge.notify(MzInvBridge.N_ERROR,
                "\u0412 \u043e\u0431\u043c\u0435\u043d\u0435 \u0443\u0436\u0435 " + OFFER + //В обмене уже
                        " \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u043e\u0432"); //предметов
            return; }
        // Popup starts at the maximum; the chosen n is sent as "slot:n", e.g. slot 7 with 3 sends
        // "7:3".
        popup.quantity("\u0412 \u043e\u0431\u043c\u0435\u043d", d.name, max, max, //В обмен
                "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c", 0xFFB6FF3C, //Добавить
                n -> send("add", slot + ":" + n));
    }

    /** cell in the offer -> remove */
    private void onOfferCell(int cell) {
        // The cell index equals the position in youItems and is sent as is; taps on empty cells
        // past the list do nothing.
        if (cell < youItems.size()) send("del", String.valueOf(cell));
    }

    private void askMoney() {
        // Opens with the current offered amount and is capped at our cash; the chosen amount is
        // sent as a decimal string.
        popup.money("\u0412\u044b \u043f\u0440\u0435\u0434\u043b\u0430\u0433\u0430\u0435\u0442\u0435", //Вы предлагаете
                "\u041d\u0430\u043b\u0438\u0447\u043d\u044b\u0435, \u043a\u043e\u0442\u043e\u0440\u044b\u0435 " //Наличные, которые
                        + "\u043f\u043e\u043b\u0443\u0447\u0438\u0442 \u0432\u0442\u043e\u0440\u043e\u0439 \u0438\u0433\u0440\u043e\u043a", //получит второй игрок
                myMoney, cash, "\u0413\u043e\u0442\u043e\u0432\u043e", //Готово
                n -> send("money", String.valueOf(n)));
    }

    private void askCar() {
        final List<String> items = new ArrayList<>();
        // Each label shows the model name and car id, with the car now in the offer marked.
        for (int[] c : cars) items.add(InvScreens.vehName(c[1]) + " (\u2116" + c[0] + ")"
                + (c[0] == myCar ? " - \u0432 \u043e\u0431\u043c\u0435\u043d\u0435" : "")); //- в обмене
        // Remove option is added after all cars, so its index is cars.size().
        if (myCar != 0) items.add("\u0423\u0431\u0440\u0430\u0442\u044c \u043c\u0430\u0448\u0438\u043d\u0443 \u0438\u0437 \u043e\u0431\u043c\u0435\u043d\u0430"); //Убрать машину из обмена
        if (items.isEmpty()) { MzInvBridge.notify(MzInvBridge.N_INFO,
                "\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u0441\u0432\u043e\u0435\u0439 \u043c\u0430\u0448\u0438\u043d\u044b"); //У вас нет своей машины
            return; }
        // Any index below cars.size() sends that car's id; the remove entry sends "0".
        popup.pick("\u041c\u0430\u0448\u0438\u043d\u0430 \u0432 \u043e\u0431\u043c\u0435\u043d", items, //Машина в обмен
                i -> send("car", i < cars.size() ? String.valueOf(cars.get(i)[0]) : "0"));
    }

    /** back: close our own popup first, only then hand off */
    @Override
    protected boolean onBack() {
        // An open popup closes first and consumes back; returning false leaves back to the base
        // screen.
        if (popup != null && popup.isOpen()) { popup.close(); return true; }
        return false;
    }
}
