package com.meldarex.mobile.game.ui.mz.autosalon;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.ui.mz.MzGameScreen;
import com.meldarex.mobile.launcher.mz.MzModLog;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Car dealer window: the salon's cars on the left, the chosen car's specs, paint choice, test
 * drive and purchase on the right. The middle stays clear for the car on the showroom podium.
 *
 * <p>Payload keys (each one optional in an update, a missing key keeps the last value):
 * {@code title} salon name; {@code cash} the player's money; {@code own}/{@code slots} cars owned
 * and garage places (slots 0 = no limit); {@code test} test drive length in seconds (0 = none);
 * {@code colors} purchase palette as 0xRRGGBB ints; {@code sel} model to select;
 * {@code cars} [{m model, n name, p price, v top speed km/h, f fuel l/100 km, t tank l,
 * s seats, k trunk kg, q stock left (-1 unlimited)}].
 *
 * <p>Actions sent: {@code sel} model (put it on the podium), {@code color} 0xRRGGBB as a decimal
 * (repaint the podium car), {@code test} model, {@code buy} "model:rgb" (rgb -1 without a
 * palette), and {@code close}.
 */
public class MzAutosalonScreen extends MzGameScreen {

    private static final String MODULE = "autosalon";
    private static final int ACCENT = 0xFFB6FF3C, ON_ACCENT = 0xFF12140F, PANEL = 0xE6232333;

    private static final class Car {
        int model, price, speed, fuel, tank, seats, trunk, stock = -1;
        String name;
    }

    private AsKit kit;
    private TextView title, balance, empty;
    private LinearLayout list, colors;
    private View detail;
    private TextView name, price, specs, garageText, bTest, bBuy, stockText;
    private FrameLayout confirm;
    private TextView confirmText;
    private ImageView pic;

    private final ArrayList<Car> cars = new ArrayList<>();
    private int[] palette = new int[0];
    /** Selected model (-1 none) and palette index (-1 none). */
    private int sel = -1, color = -1;
    private int own, slots, testSec;
    /** -1 until the payload tells the balance; then buying checks it. */
    private long cash = -1;
    private boolean logged;

    public MzAutosalonScreen() { }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        kit = new AsKit(activity);
        FrameLayout root = new FrameLayout(activity);
        this.root = root;

        /* Left: the salon's cars. */
        LinearLayout left = kit.col();
        left.setPadding(kit.px(12), kit.px(12), kit.px(12), kit.px(12));
        left.setBackground(AsKit.round(PANEL, kit.px(10)));
        title = kit.text("АВТОСАЛОН", 15, 0xFFFFFFFF, true);
        left.addView(title);
        balance = kit.text("", 9, 0x99FFFFFF, false);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-2, -2);
        bl.topMargin = kit.px(3);
        left.addView(balance, bl);
        ScrollView sv = new ScrollView(activity);
        sv.setVerticalScrollBarEnabled(false);
        list = kit.col();
        sv.addView(list, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-1, 0, 1f);
        sl.topMargin = kit.px(8);
        left.addView(sv, sl);
        empty = kit.text("В салоне сейчас нет машин", 9, 0x99FFFFFF, false);
        empty.setSingleLine(false);
        left.addView(empty);
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(kit.px(180), -1, Gravity.START);
        ll.leftMargin = kit.px(15); ll.topMargin = kit.px(15); ll.bottomMargin = kit.px(15);
        root.addView(left, ll);

        ImageView close = new ImageView(activity);
        close.setImageResource(R.drawable.mz_as_close);
        MzUi.tap(close, this::requestClose);
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(kit.px(30), kit.px(30), Gravity.TOP | Gravity.END);
        cl.topMargin = kit.px(15); cl.rightMargin = kit.px(15);
        root.addView(close, cl);

        /* Right: the chosen car. */
        LinearLayout right = kit.col();
        right.setPadding(kit.px(12), kit.px(10), kit.px(12), kit.px(12));
        right.setBackground(AsKit.round(PANEL, kit.px(10)));
        detail = right;
        pic = new ImageView(activity);
        pic.setImageResource(R.drawable.mz_as_car);
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(kit.px(64), kit.px(40));
        pl.gravity = Gravity.CENTER_HORIZONTAL;
        right.addView(pic, pl);
        name = kit.text("", 13, 0xFFFFFFFF, true);
        name.setSingleLine(false);
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(-1, -2);
        nl.topMargin = kit.px(6);
        right.addView(name, nl);
        price = kit.text("", 11, ACCENT, true);
        LinearLayout.LayoutParams prl = new LinearLayout.LayoutParams(-2, -2);
        prl.topMargin = kit.px(3);
        right.addView(price, prl);
        stockText = kit.text("", 8, 0x99FFFFFF, false);
        LinearLayout.LayoutParams stl = new LinearLayout.LayoutParams(-2, -2);
        stl.topMargin = kit.px(2);
        right.addView(stockText, stl);
        specs = kit.text("", 8.5f, 0xCCFFFFFF, false);
        specs.setSingleLine(false);
        specs.setLineSpacing(kit.px(2), 1f);
        LinearLayout.LayoutParams spl = new LinearLayout.LayoutParams(-1, -2);
        spl.topMargin = kit.px(6);
        right.addView(specs, spl);
        colors = kit.row();
        LinearLayout.LayoutParams col = new LinearLayout.LayoutParams(-1, -2);
        col.topMargin = kit.px(6);
        right.addView(colors, col);
        garageText = kit.text("", 8, 0x99FFFFFF, false);
        LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(-2, -2);
        gl.topMargin = kit.px(6);
        right.addView(garageText, gl);
        bTest = kit.button("", 10, 0x1AFFFFFF, 0xFFFFFFFF, 5);
        MzUi.tap(bTest, () -> {
            Car c = selected();
            if (c != null) send("test", Integer.toString(c.model));
        });
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-1, kit.px(25));
        tl.topMargin = kit.px(6);
        right.addView(bTest, tl);
        bBuy = kit.button("", 10, ACCENT, ON_ACCENT, 5);
        MzUi.tap(bBuy, this::askBuy);
        LinearLayout.LayoutParams byl = new LinearLayout.LayoutParams(-1, kit.px(25));
        byl.topMargin = kit.px(4);
        right.addView(bBuy, byl);
        FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(kit.px(160), -2, Gravity.BOTTOM | Gravity.END);
        rl.rightMargin = kit.px(15); rl.bottomMargin = kit.px(15);
        root.addView(right, rl);

        /* Purchase confirmation, drawn above everything. */
        confirm = new FrameLayout(activity);
        confirm.setBackgroundColor(0xE6201B2F);
        confirm.setClickable(true);
        confirm.setVisibility(View.GONE);
        LinearLayout card = kit.col();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(kit.text("Покупка автомобиля", 16, 0xFFFFFFFF, true));
        confirmText = kit.text("", 11, 0xCCFFFFFF, false);
        confirmText.setSingleLine(false);
        confirmText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ctl = new LinearLayout.LayoutParams(kit.px(260), -2);
        ctl.topMargin = kit.px(6);
        card.addView(confirmText, ctl);
        LinearLayout cbtns = kit.row();
        LinearLayout.LayoutParams cbl = new LinearLayout.LayoutParams(-2, -2);
        cbl.topMargin = kit.px(15);
        card.addView(cbtns, cbl);
        TextView ok = kit.button("КУПИТЬ", 12, ACCENT, ON_ACCENT, 6);
        ok.setPadding(kit.px(20), 0, kit.px(20), 0);
        MzUi.click(ok, () -> {
            confirm.setVisibility(View.GONE);
            Car c = selected();
            if (c != null) send("buy", c.model + ":" + colorRgb());
        });
        cbtns.addView(ok, new LinearLayout.LayoutParams(-2, kit.px(34)));
        cbtns.addView(kit.space(5, 1));
        TextView no = kit.button("ОТМЕНА", 12, 0x1AFFFFFF, 0xFFFFFFFF, 6);
        no.setPadding(kit.px(20), 0, kit.px(20), 0);
        MzUi.click(no, () -> confirm.setVisibility(View.GONE));
        cbtns.addView(no, new LinearLayout.LayoutParams(-2, kit.px(34)));
        confirm.addView(card, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        root.addView(confirm, new FrameLayout.LayoutParams(-1, -1));
        return root;
    }

    @Override
    protected void onData(JSONObject d, boolean live) throws JSONException {
        // A first frame with no keys at all is a local preview: it shows the demo salon.
        if (!live && d.length() == 0) d = new JSONObject(demo());
        if (d.has("cars")) {
            JSONArray arr = d.getJSONArray("cars");
            cars.clear();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Car c = new Car();
                c.model = o.optInt("m");
                c.name = o.optString("n");
                c.price = o.optInt("p");
                c.speed = o.optInt("v");
                c.fuel = o.optInt("f");
                c.tank = o.optInt("t");
                c.seats = o.optInt("s");
                c.trunk = o.optInt("k");
                c.stock = o.optInt("q", -1);
                cars.add(c);
            }
        }
        if (d.has("colors")) {
            JSONArray arr = d.getJSONArray("colors");
            palette = new int[arr.length()];
            for (int i = 0; i < palette.length; i++) palette[i] = arr.optInt(i) & 0xFFFFFF;
            if (color >= palette.length) color = -1;
        }
        if (color < 0 && palette.length > 0) color = 0;
        if (d.has("cash")) cash = d.optLong("cash");
        own = d.optInt("own", own);
        slots = d.optInt("slots", slots);
        testSec = d.optInt("test", testSec);
        if (d.has("title")) title.setText(d.optString("title"));
        int s = d.optInt("sel", -1);
        if (s >= 0) sel = s;
        // A selection that left the list falls back to the first car.
        if (selected() == null) sel = cars.isEmpty() ? -1 : cars.get(0).model;

        balance.setText(cash >= 0 ? "Баланс: " + AsKit.money(cash) + " ₽" : "");
        buildList();
        buildColors();
        refresh();
        if (!logged) {
            logged = true;
            MzModLog.ok(activity, MODULE, "окно автосалона: " + cars.size() + " машин");
        }
    }

    @Override
    protected boolean onBack() {
        if (confirm.getVisibility() == View.VISIBLE) {
            confirm.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private Car selected() {
        for (Car c : cars) if (c.model == sel) return c;
        return null;
    }

    private int colorRgb() {
        return color >= 0 && color < palette.length ? palette[color] : -1;
    }

    private void buildList() {
        list.removeAllViews();
        for (Car c : cars) {
            LinearLayout row = kit.row();
            row.setPadding(kit.px(8), kit.px(5), kit.px(8), kit.px(5));
            row.setBackground(c.model == sel
                    ? AsKit.stroke(0x9911101C, ACCENT, Math.max(1, kit.px(1.2f)), kit.px(6))
                    : AsKit.round(0x9911101C, kit.px(6)));
            LinearLayout texts = kit.col();
            texts.addView(kit.text(c.name, 10, 0xFFFFFFFF, true));
            TextView p = kit.text(c.stock == 0 ? "нет в наличии" : AsKit.money(c.price) + " ₽",
                    8.5f, c.stock == 0 ? 0x80FFFFFF : ACCENT, false);
            LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(-2, -2);
            pl.topMargin = kit.px(2);
            texts.addView(p, pl);
            row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
            row.setAlpha(c.stock == 0 ? 0.6f : 1f);
            row.setOnClickListener(v -> {
                if (sel == c.model) return;
                sel = c.model;
                send("sel", Integer.toString(c.model));
                buildList();
                refresh();
            });
            LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, -2);
            rl.bottomMargin = kit.px(3);
            list.addView(row, rl);
        }
        AsKit.gone(empty, !cars.isEmpty());
    }

    private void buildColors() {
        colors.removeAllViews();
        AsKit.gone(colors, palette.length == 0);
        for (int i = 0; i < palette.length; i++) {
            View dot = new View(activity);
            int argb = 0xFF000000 | palette[i];
            dot.setBackground(i == color
                    ? AsKit.stroke(argb, ACCENT, Math.max(1, kit.px(1.5f)), kit.px(3))
                    : AsKit.stroke(argb, 0x33FFFFFF, Math.max(1, kit.px(0.5f)), kit.px(3)));
            final int idx = i;
            MzUi.tap(dot, () -> {
                if (color == idx) return;
                color = idx;
                send("color", Integer.toString(palette[idx]));
                buildColors();
                refresh();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, kit.px(14), 1f);
            lp.rightMargin = kit.px(2);
            colors.addView(dot, lp);
        }
    }

    private void refresh() {
        Car c = selected();
        AsKit.gone(detail, c == null);
        if (c == null) return;
        int rgb = colorRgb();
        pic.setImageTintList(ColorStateList.valueOf(rgb >= 0 ? 0xFF000000 | rgb : 0xFFFFFFFF));
        name.setText(c.name);
        price.setText(AsKit.money(c.price) + " ₽");
        stockText.setText(c.stock < 0 ? "" : c.stock == 0 ? "Нет в наличии" : "В наличии: " + c.stock);
        AsKit.gone(stockText, c.stock < 0);
        specs.setText(String.format(Locale.ROOT,
                "Скорость: %d км/ч\nРасход: %d л/100 км\nБак: %d л\nМест: %d\nБагажник: %d кг",
                c.speed, c.fuel, c.tank, c.seats, c.trunk));
        garageText.setText(slots > 0 ? "В гараже: " + own + " из " + slots : "");
        AsKit.gone(garageText, slots <= 0);

        AsKit.gone(bTest, testSec <= 0);
        bTest.setText("Тест-драйв · " + testSec + " с");

        // The buy button names the first reason the purchase is impossible.
        String block = buyBlock(c);
        bBuy.setText(block != null ? block : "Купить · " + AsKit.money(c.price) + " ₽");
        bBuy.setAlpha(block != null ? 0.5f : 1f);
    }

    /** Why the car cannot be bought now, or null when it can. */
    private String buyBlock(Car c) {
        if (c.stock == 0) return "Нет в наличии";
        if (slots > 0 && own >= slots) return "Гараж заполнен";
        if (cash >= 0 && cash < c.price) return "Не хватает " + AsKit.money(c.price - cash) + " ₽";
        return null;
    }

    private void askBuy() {
        Car c = selected();
        if (c == null || buyBlock(c) != null) return;
        confirmText.setText(c.name + " за " + AsKit.money(c.price)
                + " ₽. Машина встанет в ваш гараж.");
        confirm.setVisibility(View.VISIBLE);
    }

    /** Demo salon shown when the window opens without data. */
    static String demo() {
        return "{\"title\":\"АВТОСАЛОН\",\"cash\":700000,\"own\":1,\"slots\":3,\"test\":60,"
                + "\"colors\":[16777215,1644825,13244969,1163220,3381555,16763904],"
                + "\"cars\":["
                + "{\"m\":466,\"n\":\"ВАЗ-2105\",\"p\":45000,\"v\":150,\"f\":9,\"t\":39,\"s\":4,\"k\":120,\"q\":-1},"
                + "{\"m\":492,\"n\":\"BMW M5 (F10)\",\"p\":650000,\"v\":250,\"f\":14,\"t\":80,\"s\":4,\"k\":150,\"q\":2},"
                + "{\"m\":579,\"n\":\"Mercedes-Benz G500\",\"p\":1000000,\"v\":210,\"f\":16,\"t\":96,\"s\":5,\"k\":300,\"q\":0}"
                + "],\"sel\":492}";
    }
}
