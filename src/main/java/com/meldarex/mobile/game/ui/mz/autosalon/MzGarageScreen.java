/*
 * Shows the player's cars as a searchable three-column grid of cards, with action buttons on the
 * right for whichever car is selected. Data arrives through onData, which rebuilds the car list
 * and the mode fields; buildGrid then redraws the cards and calls refreshButtons, so cards and
 * buttons always reflect the same selection. Every action is sent as a command name plus the car
 * id through send. Selling and calling a tow truck first open an in-window confirmation overlay. A
 * one-second ticker counts tow timers down locally until none is still running.
 */
package com.meldarex.mobile.game.ui.mz.autosalon;

import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.ui.mz.MzGameScreen;
import com.meldarex.mobile.game.ui.mz.MzPtsScreen;
import com.meldarex.mobile.launcher.mz.MzModLog;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Окно гаража: слева сетка машин игрока с поиском, справа кнопки действий с выбранной машиной.
 * Режим mode: "remote" - планшет, "lot" - автостоянка.
 */
public class MzGarageScreen extends MzGameScreen {

    /**
     * Module tag passed to MzModLog when the first data batch is logged.
     */
    private static final String MODULE = "garage";

    private AsKit kit;
    private TextView title, empty, slotsText, hint;
    private LinearLayout grid;
    private FrameLayout confirm;
    private TextView confirmTitle, confirmText, confirmOk;
    private TextView bUse, bPts, bSell, bEvac, bGps, bRoute;

    /**
     * One car row from the "cars" array. used is non-zero when the car is out in the city. tow is
     * -1 when no tow truck is called, otherwise the seconds left. sell is the state buyback price
     * and fav is a 0/1 star flag.
     */
    private static final class Car {
        int id, model, paint, fav, used, hp, sell, tow = -1;
        String name, plate;
    }

    private final ArrayList<Car> cars = new ArrayList<>();
    /**
     * sel holds a car id, not a list index, with -1 for no selection. evac and fee are prices,
     * wait is the tow delay in seconds, and near is the id of the car the player stands next to.
     * Values not sent by onData keep what they held before.
     */
    private int sel = -1, slots = 3, evac, wait = 30, fee, near;
    private boolean lot, logged;
    /**
     * confirmAct and confirmId record the pending confirmation: the command name, and the id that
     * was selected when the overlay opened.
     */
    private String filter = "", confirmAct = "";
    private int confirmId = -1;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        kit = new AsKit(activity);

        FrameLayout root = new FrameLayout(activity);
        this.root = root;
        root.setBackgroundColor(0xE6232333);

        /* Левая часть: заголовок, поиск и сетка машин. */
        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                kit.px(366), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START);
        lp.leftMargin = kit.px(20); lp.topMargin = kit.px(15);
        root.addView(left, lp);

        title = kit.text("АВТОМОБИЛИ", 17, 0xFFFFFFFF, true);
        left.addView(title);
        left.addView(new View(activity), new LinearLayout.LayoutParams(1, kit.px(5)));

        EditText search = new EditText(activity);
        search.setHint("Поиск");
        search.setHintTextColor(0x66FFFFFF);
        search.setTextColor(0xFFFFFFFF);
        search.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, kit.sdp * 8f);
        search.setTypeface(kit.medium);
        search.setSingleLine(true);
        search.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        search.setPadding(kit.px(8), 0, kit.px(8), 0);
        search.setBackground(AsKit.round(0x0FFFFFFF, kit.px(4)));
        // Every keystroke trims and lowercases the query and rebuilds the whole grid, so filtering
        // is a substring match on the car name only; plates are not searched.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                filter = s.toString().trim().toLowerCase(Locale.ROOT);
                buildGrid();
            }
        });
        left.addView(search, new LinearLayout.LayoutParams(-1, kit.px(25)));
        left.addView(new View(activity), new LinearLayout.LayoutParams(1, kit.px(5)));

        ScrollView sv = new ScrollView(activity);
        sv.setVerticalScrollBarEnabled(false);
        grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        sv.addView(grid, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        left.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

        empty = kit.text("Гараж пуст. Машины продает автосалон у спавна, их дают кейсы магазина.",
                10, 0x99FFFFFF, false);
        empty.setSingleLine(false);
        FrameLayout.LayoutParams el = new FrameLayout.LayoutParams(kit.px(366), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL);
        el.leftMargin = kit.px(20);
        root.addView(empty, el);

        ImageView close = new ImageView(activity);
        close.setImageResource(R.drawable.mz_as_close);
        MzUi.tap(close, this::requestClose);
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(kit.px(30), kit.px(30), Gravity.TOP | Gravity.END);
        cl.topMargin = kit.px(15); cl.rightMargin = kit.px(20);
        root.addView(close, cl);

        LinearLayout right = new LinearLayout(activity);
        right.setOrientation(LinearLayout.VERTICAL);
        slotsText = kit.text("", 9, 0x99FFFFFF, false);
        slotsText.setGravity(Gravity.END);
        right.addView(slotsText, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
        hint = kit.text("", 8, 0x80FFFFFF, false);
        hint.setSingleLine(false);
        hint.setGravity(Gravity.END);
        LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        hl.topMargin = kit.px(4);
        right.addView(hint, hl);
        FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(kit.px(130), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        rl.topMargin = kit.px(50); rl.rightMargin = kit.px(20);
        root.addView(right, rl);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.VERTICAL);
        bPts = btn(buttons, "ПТС", false, () -> {
            Car c = selected();
            if (c != null) MzPtsScreen.openCar(c.id);
        });
        bSell = btn(buttons, "Продать государству", false, this::askSell);
        bRoute = btn(buttons, "Маршрут до стоянки", false, () -> act("route"));
        bGps = btn(buttons, "GPS-метка", false, () -> act("gps"));
        bEvac = btn(buttons, "Эвакуировать", false, this::askEvac);
        bUse = btn(buttons, "Забрать", true, () -> {
            Car c = selected();
            if (c != null) act(c.used != 0 ? "park" : "spawn");
        });
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(
                kit.px(130), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        bl.bottomMargin = kit.px(15); bl.rightMargin = kit.px(20);
        root.addView(buttons, bl);

        // The overlay is clickable so it consumes touches, which keeps taps from reaching the
        // cards and buttons underneath while a confirmation is shown.
        confirm = new FrameLayout(activity);
        confirm.setBackgroundColor(0xE6201B2F);
        confirm.setClickable(true);
        confirm.setVisibility(View.GONE);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        confirmTitle = kit.text("", 16, 0xFFFFFFFF, true);
        card.addView(confirmTitle);
        confirmText = kit.text("", 11, 0xCCFFFFFF, false);
        confirmText.setSingleLine(false);
        confirmText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(kit.px(260), -2);
        tl.topMargin = kit.px(6);
        card.addView(confirmText, tl);
        LinearLayout cbtns = new LinearLayout(activity);
        cbtns.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams cbl = new LinearLayout.LayoutParams(-2, -2);
        cbl.topMargin = kit.px(15);
        card.addView(cbtns, cbl);
        confirmOk = kit.button("ПРИНЯТЬ", 12, 0xFFB6FF3C, 0xFF12140F, 6);
        confirmOk.setPadding(kit.px(20), 0, kit.px(20), 0);
        MzUi.click(confirmOk, () -> {
            confirm.setVisibility(View.GONE);
            // The action is applied to the car that was selected when the confirmation opened,
            // and only while that car is still in the list.
            for (Car c : cars) if (c.id == confirmId) send(confirmAct, Integer.toString(c.id));
        });
        cbtns.addView(confirmOk, new LinearLayout.LayoutParams(-2, kit.px(34)));
        cbtns.addView(new View(activity), new LinearLayout.LayoutParams(kit.px(5), 1));
        TextView no = kit.button("ОТКАЗАТЬСЯ", 12, 0x1AFFFFFF, 0xFFFFFFFF, 6);
        no.setPadding(kit.px(20), 0, kit.px(20), 0);
        MzUi.click(no, () -> confirm.setVisibility(View.GONE));
        cbtns.addView(no, new LinearLayout.LayoutParams(-2, kit.px(34)));
        confirm.addView(card, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        root.addView(confirm, new FrameLayout.LayoutParams(-1, -1));

        return root;
    }

    /**
     * Makes a full-width button 25px tall with a 4px gap, adds it to parent and returns it.
     * Primary buttons get the green fill with dark text; the rest get the translucent fill with
     * white text.
     */
    private TextView btn(LinearLayout parent, String txt, boolean primary, Runnable run) {
        TextView b = primary ? kit.button(txt, 10, 0xFFB6FF3C, 0xFF12140F, 5)
                : kit.button(txt, 10, 0x1AFFFFFF, 0xFFFFFFFF, 5);
        MzUi.tap(b, run);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, kit.px(25));
        lp.topMargin = kit.px(4);
        parent.addView(b, lp);
        return b;
    }

    @Override
    protected void onData(JSONObject d, boolean live) throws JSONException {
        /* Без живых данных о машинах показывается демо-набор. */
        if (!live && !d.has("cars")) d = new JSONObject(demo());
        if (d.has("cars")) {
            JSONArray arr = d.getJSONArray("cars");
            cars.clear();
            // The list is replaced only when "cars" is present. Missing keys default as follows:
            // paint to -1 (untinted), hp to 1000, tow to -1 (no tow truck) and plate to "".
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Car c = new Car();
                c.id = o.optInt("id");
                c.model = o.optInt("m");
                c.name = o.optString("n");
                c.paint = o.optInt("p", -1);
                c.fav = o.optInt("f");
                c.used = o.optInt("u");
                c.hp = o.optInt("hp", 1000);
                c.sell = o.optInt("sell");
                c.tow = o.optInt("tow", -1);
                c.plate = o.optString("pl", "");
                cars.add(c);
            }
        }
        slots = d.optInt("slots", slots);
        evac = d.optInt("evac", evac);
        wait = d.optInt("wait", wait);
        fee = d.optInt("fee", fee);
        // Unlike the other fields, near resets to 0 when absent, so a stale "near" car never keeps
        // the park button at full opacity. mode falls back to the current mode.
        near = d.optInt("near", 0);
        lot = "lot".equals(d.optString("mode", lot ? "lot" : "remote"));

        // Only a positive "sel" replaces the selection. If the selected id is no longer in the
        // list, selection falls back to the first car, or -1 when the list is empty. Example with
        // the demo data: sel=3 matches the VAZ, so it stays selected.
        int s = d.optInt("sel", 0);
        if (s > 0) sel = s;
        if (selected() == null) sel = cars.isEmpty() ? -1 : cars.get(0).id;

        title.setText(lot ? "АВТОСТОЯНКА" : "АВТОМОБИЛИ");
        slotsText.setText("Машин: " + cars.size());
        hint.setText(lot
                ? "Машина выезжает целой: ремонт бесплатно, тюнинг и покраска сохраняются"
                : "Забрать машину без эвакуатора можно на автостоянке у спавна");
        buildGrid();

        // The pending tick is removed before a new one is posted, so repeated data batches never
        // start parallel countdown chains that would decrement tow twice a second.
        root.removeCallbacks(ticker);
        root.postDelayed(ticker, 1000);
        if (!logged) {
            logged = true;
            MzModLog.ok(activity, MODULE, "окно гаража: " + cars.size() + " машин, режим "
                    + (lot ? "стоянка" : "планшет"));
        }
    }

    @Override
    protected void onClosed() {
        // Stops the countdown so the ticker does not keep rebuilding a closed window.
        if (root != null) root.removeCallbacks(ticker);
    }

    /**
     * Each second, every positive tow is decremented and the grid is rebuilt. The ticker reposts
     * itself only while at least one car was still counting. A timer that reaches 0 stays at 0 and
     * still shows as towing, because card and refreshButtons test tow >= 0. Example: the demo BMW
     * with tow=24 shows 0:24 and reaches 0:00 after 24 ticks; the next tick finds nothing to
     * decrement and stops.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            boolean go = false;
            for (Car c : cars) if (c.tow > 0) { c.tow--; go = true; }
            if (go) buildGrid();
            if (go && root != null) root.postDelayed(this, 1000);
        }
    };

    /**
     * Linear search by id; returns null when sel is -1 or the car has vanished from the latest
     * data.
     */
    private Car selected() {
        for (Car c : cars) if (c.id == sel) return c;
        return null;
    }

    /**
     * Cards are placed three per row. col counts only cars that pass the filter, so filtered-out
     * cars leave no gaps. row is never null at addView, because col starts at 0 and opens a row
     * first. The empty notice depends on the unfiltered list, so a search with no matches shows
     * neither cards nor the notice.
     */
    private void buildGrid() {
        grid.removeAllViews();
        LinearLayout row = null;
        int col = 0;
        for (Car c : cars) {
            if (!filter.isEmpty() && !c.name.toLowerCase(Locale.ROOT).contains(filter)) continue;
            if (col % 3 == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, kit.px(90));
                rl.bottomMargin = kit.px(3);
                grid.addView(row, rl);
            }
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(kit.px(120), -1);
            cl.rightMargin = kit.px(3);
            row.addView(card(c), cl);
            col++;
        }
        AsKit.gone(empty, !cars.isEmpty());
        refreshButtons();
    }

    /**
     * Negative input is clamped to 0. Example: 75 gives "1:15" and -3 gives "0:00".
     */
    private static String mmss(int s) {
        s = Math.max(0, s);
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    @Override
    protected boolean onBack() {
        // Back first dismisses an open confirmation and consumes the event; otherwise false leaves
        // the back press to the base screen.
        if (confirm.getVisibility() == View.VISIBLE) {
            confirm.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private View card(Car c) {
        FrameLayout f = new FrameLayout(activity);
        // The selected card gets a green outline of at least 1px; the others get a plain rounded
        // fill.
        f.setBackground(c.id == sel
                ? AsKit.stroke(0x9911101C, 0xFFB6FF3C, Math.max(1, kit.px(1.5f)), kit.px(10))
                : AsKit.round(0x9911101C, kit.px(10)));

        ImageView pic = new ImageView(activity);
        pic.setImageResource(R.drawable.mz_as_car);
        // A paint value is forced opaque, and -1 leaves the icon white. The packed RGB is compared
        // as one integer, so any colour below 0x202020 is swapped for dark grey. Example: 0x101010
        // becomes 0xFF3A3946, while 0xC8C8C8 stays as is.
        int p = c.paint >= 0 ? c.paint | 0xFF000000 : 0xFFFFFFFF;
        if ((p & 0xFFFFFF) < 0x202020) p = 0xFF3A3946;
        pic.setImageTintList(ColorStateList.valueOf(p));
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(kit.px(64), kit.px(40), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        pl.topMargin = kit.px(8);
        f.addView(pic, pl);

        TextView nm = kit.text(c.name, 11, 0xFFFFFFFF, true);
        nm.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        nlp.bottomMargin = kit.px(22); nlp.leftMargin = kit.px(4); nlp.rightMargin = kit.px(4);
        f.addView(nm, nlp);

        // Without a plate, a number is built from the last four digits of the id. Example: id 7
        // gives "MZ 0007" and id 12345 gives "MZ 2345".
        String plate = c.plate != null && !c.plate.isEmpty() ? c.plate
                : String.format(Locale.ROOT, "MZ %04d", c.id % 10000);
        TextView pt = kit.text(plate, 8, 0xFF11101C, true);
        pt.setGravity(Gravity.CENTER);
        pt.setBackground(AsKit.stroke(0xFFFFFFFF, 0xFF11101C, Math.max(1, kit.px(0.7f)), kit.px(2)));
        FrameLayout.LayoutParams ppl = new FrameLayout.LayoutParams(kit.px(52), kit.px(13), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ppl.bottomMargin = kit.px(5);
        f.addView(pt, ppl);

        String st;
        int stColor, stBg;
        // A running tow timer takes priority over the city/parked state, so a car being towed
        // shows the countdown even if used is set.
        if (c.tow >= 0) {
            st = "ЭВАКУАТОР " + mmss(c.tow);
            stColor = 0xFF12140F; stBg = 0xFFB6FF3C;
        } else if (c.used != 0) {
            st = "В ГОРОДЕ";
            stColor = 0xFF11101C; stBg = 0xFFBCC7D6;
        } else {
            st = "НА СТОЯНКЕ";
            stColor = 0xCCFFFFFF; stBg = 0x33FFFFFF;
        }
        TextView whereTxt = kit.text(st, 7, stColor, true);
        whereTxt.setPadding(kit.px(4), kit.px(2), kit.px(4), kit.px(2));
        whereTxt.setBackground(AsKit.round(stBg, kit.px(4)));
        FrameLayout.LayoutParams wl = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        wl.topMargin = kit.px(3); wl.rightMargin = kit.px(3);
        f.addView(whereTxt, wl);

        ImageView fav = new ImageView(activity);
        fav.setImageResource(R.drawable.mz_as_star);
        fav.setImageTintList(ColorStateList.valueOf(c.fav != 0 ? 0xFFB6FF3C : 0x40FFFFFF));
        fav.setPadding(kit.px(2), kit.px(2), kit.px(2), kit.px(2));
        // The star flips locally before "fav" is sent and the grid redraws at once; the next
        // onData with a "cars" array overwrites it with the received flag.
        MzUi.tap(fav, () -> {
            c.fav = c.fav != 0 ? 0 : 1;
            send("fav", Integer.toString(c.id));
            buildGrid();
        });
        f.addView(fav, new FrameLayout.LayoutParams(kit.px(17), kit.px(17), Gravity.TOP | Gravity.START));

        // Tapping a card only moves the selection; the full rebuild redraws the outline and
        // re-evaluates the buttons.
        f.setOnClickListener(v -> {
            sel = c.id;
            buildGrid();
        });
        return f;
    }

    private void refreshButtons() {
        Car c = selected();
        // Visibility rules: PTS, sell and tow show for any selected car. GPS shows only for a car
        // in the city. Route shows only in remote mode for a parked car. The take/park button
        // shows only in lot mode.
        AsKit.gone(bSell, c == null);
        AsKit.gone(bPts, c == null);
        AsKit.gone(bEvac, c == null);
        AsKit.gone(bGps, c == null || c.used == 0);
        AsKit.gone(bRoute, c == null || lot || c.used != 0);
        AsKit.gone(bUse, c == null || !lot);
        if (c == null) return;

        if (c.used != 0) {
            bUse.setText("Поставить на стоянку");
            // Parking is dimmed unless the player is next to this car (near equals its id). It is
            // only dimmed, and a tap still sends "park".
            bUse.setAlpha(near == c.id ? 1f : 0.5f);
        } else {
            // The retrieval fee is appended only when positive. The demo's fee=200 produces
            // "Забрать · " followed by AsKit.money(200).
            bUse.setText(fee > 0 ? "Забрать · " + AsKit.money(fee) + " ₽" : "Забрать");
            bUse.setAlpha(1f);
        }
        /* Кнопка эвакуатора выделена только вне стоянки и пока эвакуатор не вызван. */
        styleBtn(bEvac, !lot && c.tow < 0);

        // While a tow is running, the button becomes a cancel button with the live countdown, and
        // askEvac sends the cancel without confirmation.
        if (c.tow >= 0) bEvac.setText("Отменить эвакуатор · " + mmss(c.tow));
        else bEvac.setText(evac > 0 ? "Эвакуатор · " + AsKit.money(evac) + " ₽" : "Эвакуатор");
    }

    private void styleBtn(TextView b, boolean primary) {
        b.setBackground(AsKit.round(primary ? 0xFFB6FF3C : 0x1AFFFFFF, kit.px(5)));
        b.setTextColor(primary ? 0xFF12140F : 0xFFFFFFFF);
    }

    /**
     * Silently does nothing when no car is selected.
     */
    private void act(String action) {
        Car c = selected();
        if (c != null) send(action, Integer.toString(c.id));
    }

    private void ask(String titleTxt, String text, String ok, String act) {
        confirmTitle.setText(titleTxt);
        confirmText.setText(text);
        confirmOk.setText(ok);
        confirmAct = act;
        // The id is captured now, so a later selection change or data refresh cannot redirect the
        // confirmed action to another car.
        confirmId = sel;
        confirm.setVisibility(View.VISIBLE);
    }

    private void askSell() {
        Car c = selected();
        if (c == null) return;
        ask("Продать государству",
                c.name + " за " + AsKit.money(c.sell) + " ₽. Тюнинг продается вместе с машиной.",
                "ПРОДАТЬ", "sell");
    }

    private void askEvac() {
        Car c = selected();
        if (c == null) return;
        // A running tow timer means this tap cancels, so "tow_cancel" is sent directly and no
        // confirmation is shown.
        if (c.tow >= 0) {
            act("tow_cancel");
            return;
        }
        // A zero or negative evac price is shown as free. The non-breaking space keeps the wait
        // number on the same line as its unit.
        String price = evac > 0 ? AsKit.money(evac) + " ₽" : "бесплатно";
        ask("Вызвать эвакуатор",
                c.name + " привезут к вам через " + wait
                        + "\u00a0с. Стоимость " + price
                        + " - списывается по приезде. Ждите на улице, пешком.",
                "ПРИНЯТЬ", "evac");
    }

    /** Демо-данные, которые показываются, если данных о машинах нет. */
    static String demo() {
        // Lot-mode sample with one car in the city (id 3, starred, near the player), one parked
        // car with a 24-second tow running, and one parked car with no paint, so every card status
        // and button state can be seen.
        return "{\"cars\":["
                + "{\"id\":3,\"m\":466,\"n\":\"ВАЗ-2105\",\"p\":13244969,\"f\":1,\"u\":1,\"hp\":1000,\"sell\":25000,\"tow\":-1},"
                + "{\"id\":7,\"m\":492,\"n\":\"BMW M5 (F10)\",\"p\":1163220,\"f\":0,\"u\":0,\"hp\":1000,\"sell\":650000,\"tow\":24},"
                + "{\"id\":9,\"m\":579,\"n\":\"Mercedes-Benz G500\",\"p\":-1,\"f\":0,\"u\":0,\"hp\":1000,\"sell\":1000000,\"tow\":-1}"
                + "],\"slots\":3,\"evac\":500,\"wait\":30,\"fee\":200,\"mode\":\"lot\",\"near\":3,\"sel\":3}";
    }
}
