/*
 * Builds one page of a shop screen that lists cars, skins or services, chosen by the mode given to
 * the constructor, with a scrolling list on the left and a detail card for the selected entry on
 * the right. build() creates the two empty containers. onData replaces the mode's list from JSON,
 * keeps the selected car model or skin id where it still exists, then rebuilds the list and the
 * card. Tapping an entry goes through select, which rebuilds both. Card buttons hand actions to
 * the host through s.act, s.confirm or s.input, and onBalance redraws so prices follow s.bal.
 */
package com.meldarex.mobile.game.ui.shop;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldarex.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class ShopCatalogPage extends ShopPage {
    /**
     * Mode values; the mode is fixed per instance and decides which of the three lists count(),
     * fillList() and fillCard() read.
     */
    static final int CARS = 0, SKINS = 1, SERVICES = 2;
    /**
     * tint is the accent colour: one value for SKINS and another shared by CARS and SERVICES.
     */
    private final int mode, tint;
    private LinearLayout list, card;
    private List<ShopData.Car> cars = new ArrayList<ShopData.Car>();
    private List<ShopData.Skin> skins = new ArrayList<ShopData.Skin>();
    private List<ShopData.Service> services = new ArrayList<ShopData.Service>();
    /**
     * sel is a position in the current mode's list, not an id; testSec keeps its default of 60
     * until car data carries "test".
     */
    private int sel, testSec = 60;
    /**
     * Shown on the name-change service card and used to prefill its input; replaced only when
     * service data has "nick".
     */
    private String nick = "";

    ShopCatalogPage(MzShopScreen host, int mode) {
        super(host);
        this.mode = mode;
        tint = mode == SKINS ? 0xFF5FFFC5 : 0xFF5FECFF;
    }

    /**
     * list and card stay null until this runs; fillList and fillCard write into them, so neither
     * may be called before build.
     */
    @Override View build() {
        ShopKit.Percent root = new ShopKit.Percent(k.c);
        FrameLayout left = new FrameLayout(k.c);
        left.setBackground(k.grad(0xB30C1920, 0xB30C1920, 4.0f, 0x1AFFFFFF));
        ScrollView sc = new ScrollView(k.c);
        sc.setVerticalScrollBarEnabled(false);
        sc.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list = new LinearLayout(k.c);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(k.px(4), k.px(4), k.px(4), k.px(4));
        // Width matches the scroll view and height wraps content, so a long list grows past the
        // view and scrolls.
        sc.addView(list, new FrameLayout.LayoutParams(-1, -2));
        left.addView(sc, new FrameLayout.LayoutParams(-1, -1));
        root.add(left, 0.0466f, 0.20f, 0.4914f, 0.965f);
        card = new LinearLayout(k.c);
        card.setOrientation(LinearLayout.VERTICAL);
        root.add(card, 0.5086f, 0.20f, 0.9534f, 0.965f);
        return root;
    }

    /**
     * Any mode other than CARS or SKINS falls through to the services list.
     */
    private int count() {
        return mode == CARS ? cars.size() : mode == SKINS ? skins.size() : services.size();
    }

    /**
     * Rebuilds the whole list on each call; itemCard and serviceRow read sel, so the highlight
     * follows the current selection.
     */
    private void fillList() {
        list.removeAllViews();
        int n = count();
        // With no items the list stays cleared and sel is left as is.
        if (n == 0) return;
        // Clamps a stale index after the data shrinks, e.g. sel 5 with 3 items becomes 0.
        if (sel >= n) sel = 0;
        // Row heights are fractions of the screen height, e.g. on a 2000 px tall screen service
        // rows are 280 px, car rows 500 px and skin rows 600 px.
        int screenH = list.getResources().getDisplayMetrics().heightPixels;
        if (mode == SERVICES) {
            int h = Math.round(screenH * 0.14f);
            for (int i = 0; i < n; i++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, h);
                if (i > 0) lp.topMargin = k.px(4);
                list.addView(serviceRow(i), lp);
            }
            return;
        }
        // Cars and skins are laid out two per row
        LinearLayout row = null;
        // A new row starts at each even index and the odd index joins it with a gap; for n = 3 the
        // rows are {0, 1} and {2, spacer}.
        for (int i = 0; i < n; i++) {
            if (i % 2 == 0) {
                row = new LinearLayout(k.c);
                int h = Math.round(screenH * (mode == CARS ? 0.25f : 0.30f));
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, h);
                if (i > 0) rlp.topMargin = k.px(4);
                list.addView(row, rlp);
            }
            LinearLayout.LayoutParams lp = ShopKit.weight();
            if (i % 2 > 0) lp.leftMargin = k.px(4);
            row.addView(itemCard(i), lp);
        }
        // Pad an odd last row so the single card keeps half width
        if (n % 2 != 0 && row != null) {
            LinearLayout.LayoutParams fill = ShopKit.weight();
            fill.leftMargin = k.px(4);
            row.addView(new View(k.c), fill);
        }
    }

    /**
     * Used only for CARS and SKINS; every mode other than CARS takes the skin branch and the fixed
     * skin drawable.
     */
    private View itemCard(int i) {
        FrameLayout c = new FrameLayout(k.c);
        boolean active = i == sel;
        // Keeps the tint's RGB and swaps its alpha: with tint 0xFF5FFFC5 the selected card gets
        // fill 0x1A5FFFC5 and a full-tint border, and the others get fill 0x085FFFC5 and border
        // 0x1A5FFFC5.
        c.setBackground(k.grad(active ? ((tint & 0xFFFFFF) | 0x1A000000) : ((tint & 0xFFFFFF) | 0x08000000), 0x0317A4A4,
                4.0f, active ? tint : ((tint & 0xFFFFFF) | 0x1A000000)));
        String name; int price; boolean owned; int img;
        if (mode == CARS) {
            ShopData.Car m = cars.get(i); name = m.name; price = m.price; owned = m.owned;
            img = k.carImage(m.model);
        } else {
            ShopData.Skin skin = skins.get(i); name = skin.name; price = skin.price; owned = skin.owned;
            img = R.drawable.mz_shop_skin;
        }
        ImageView iv = k.image(img, ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(-1, -1);
        ilp.setMargins(k.px(6), k.px(8), k.px(6), k.px(24));
        c.addView(iv, ilp);
        // Shows the 1-based position, so entry 0 reads "1".
        TextView no = k.line(String.valueOf(i + 1), 7, 0x40FFFFFF, k.black);
        FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.TOP);
        nlp.setMargins(k.px(4), k.px(3), 0, 0);
        c.addView(no, nlp);
        if (owned) {
            TextView badge = k.line(mode == CARS ? "в гараже" : "ваша", 6.5f, 0xFF12140F, k.black);
            badge.setAllCaps(true);
            badge.setPadding(k.px(3), k.px(1), k.px(3), k.px(1));
            badge.setBackground(k.round(0xFFB6FF3C, 2.0f));
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP);
            blp.setMargins(0, k.px(3), k.px(3), 0);
            c.addView(badge, blp);
        }
        TextView nm = k.line(name, 7.5f, 0xFFFFFFFF, k.bold);
        nm.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams nmlp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        // The 13 px bottom margin lifts the name above the price pill, which is 10 px tall and
        // sits 2.5 px from the bottom.
        nmlp.setMargins(k.px(3), 0, k.px(3), k.px(13));
        c.addView(nm, nmlp);
        LinearLayout pill = pricePill(price, 7.5f);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(-2, k.px(10), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        plp.bottomMargin = k.px(2.5f);
        c.addView(pill, plp);
        // Each card captures its own index, so a tap selects that entry.
        ShopKit.tap(c, () -> select(i));
        return c;
    }

    private View serviceRow(int i) {
        ShopData.Service service = services.get(i);
        LinearLayout r = new LinearLayout(k.c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(k.px(7), 0, k.px(6), 0);
        boolean active = i == sel;
        // Row colours are fixed cyan values, not taken from tint; only the selected border uses
        // tint.
        r.setBackground(k.grad(active ? 0x1A5FECFF : 0x085FECFF, 0x031782A4,
                4.0f, active ? tint : 0x1A5FECFF));
        TextView no = k.line(String.valueOf(i + 1), 8, 0x40FFFFFF, k.black);
        r.addView(no, new LinearLayout.LayoutParams(k.px(12), -2));
        TextView nm = k.line(service.name, 10, 0xFFFFFFFF, k.black);
        nm.setAllCaps(true);
        r.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(pricePill(service.price, 8), new LinearLayout.LayoutParams(-2, k.px(12)));
        ShopKit.tap(r, () -> select(i));
        return r;
    }

    /**
     * The main figure is s.bal.price(price) formatted by k.mgAmount; when s.bal.disc is above zero
     * the plain price is added after it, struck through.
     */
    private LinearLayout pricePill(int price, float sp) {
        LinearLayout pill = new LinearLayout(k.c);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(k.px(4), 0, k.px(4), 0);
        pill.setBackground(k.round(0xFF1D1D1D, 3.0f));
        pill.addView(k.mgAmount(s.bal.price(price), sp, 0xFFFFFFFF));
        if (s.bal.disc > 0) {
            // Original price, struck through
            TextView old = k.line(ShopKit.money(price), sp * 0.78f, 0xFFFDC433, k.bold);
            old.setPaintFlags(old.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(-2, -2);
            olp.leftMargin = k.px(3);
            pill.addView(old, olp);
        }
        return pill;
    }

    /**
     * A tap on the already selected entry does nothing; any other tap rebuilds the list for the
     * highlight and the card for the new entry.
     */
    private void select(int i) {
        if (i == sel) return;
        sel = i;
        fillList();
        fillCard();
    }

    /**
     * Reads the list at sel without a bounds check; each caller keeps sel valid, because onData
     * and onBalance run fillList's clamp first and select only passes indices of built entries.
     */
    private void fillCard() {
        card.removeAllViews();
        if (count() == 0) {
            card.addView(k.text("Загрузка...", 10, 0x66FFFFFF, k.bold));
            return;
        }
        if (mode == CARS) carCard(cars.get(sel));
        else if (mode == SKINS) skinCard(skins.get(sel));
        else serviceCard(services.get(sel));
    }

    /**
     * Adds the title row to the card at once and returns it, so the caller can append controls
     * after the title, as carCard does with its test-drive button.
     */
    private LinearLayout headRow(String title) {
        LinearLayout row = new LinearLayout(k.c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = k.line(title, 14, 0xFFFFFFFF, k.black);
        t.setAllCaps(true);
        row.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    /**
     * Card order: title with test-drive button, image that takes the remaining height, two fixed
     * rows of boxes, then the test-drive tip.
     */
    private void carCard(ShopData.Car m) {
        LinearLayout head = headRow(m.name);
        TextView drv = k.line("Тест-драйв", 8, tint, k.black);
        drv.setAllCaps(true);
        drv.setGravity(Gravity.CENTER);
        drv.setPadding(k.px(6), 0, k.px(6), 0);
        drv.setBackground(k.grad(0x1A5FECFF, 0x1A1782A4, 4.0f, tint));
        head.addView(drv, new LinearLayout.LayoutParams(-2, k.px(15)));
        // Test drive is sent at once with the car model as its argument, without a confirmation.
        ShopKit.click(drv, () -> s.act("test", String.valueOf(m.model)));
        FrameLayout img = new FrameLayout(k.c);
        img.addView(k.image(k.carImage(m.model), ImageView.ScaleType.FIT_CENTER),
                new FrameLayout.LayoutParams(-1, -1));
        img.addView(pricePill(m.price, 10), new FrameLayout.LayoutParams(-2, k.px(15), Gravity.START | Gravity.TOP));
        // Zero height with weight 1 makes the image take whatever height the fixed rows below
        // leave free.
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(-1, 0, 1);
        ilp.topMargin = k.px(3);
        card.addView(img, ilp);
        LinearLayout properties = new LinearLayout(k.c);
        LinearLayout extras = new LinearLayout(k.c);
        int box = k.px(27);
        properties.addView(info("Скорость", m.speed + " км/ч"), boxLp(0));
        properties.addView(info("Расход", m.fuel + " л/100 км"), boxLp(1));
        properties.addView(info("Бак", m.tank + " л"), boxLp(1));
        extras.addView(info("Мест", String.valueOf(m.seats)), boxLp(0));
        extras.addView(info("Багажник", m.trunk + " кг"), boxLp(1));
        TextView buy;
        // An owned car offers a way to the garage; otherwise a confirmation shows the s.bal price
        // and sends "buy_car" with the model only once confirmed.
        if (m.owned) {
            buy = k.button("В гараже", 1, 8.5f);
            ShopKit.click(buy, () -> s.act("garage", ""));
        } else {
            buy = k.button("Купить авто", 0, 8.5f);
            ShopKit.click(buy, () -> s.confirm("Купить машину?",
                    m.name + "\nМашина встанет в ваш гараж.",
                    s.bal.price(m.price), "Купить",
                    () -> s.act("buy_car", String.valueOf(m.model))));
        }
        extras.addView(buy, boxLp(1));
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(-1, box);
        olp.topMargin = k.px(4);
        card.addView(properties, olp);
        olp = new LinearLayout.LayoutParams(-1, box);
        olp.topMargin = k.px(4);
        card.addView(extras, olp);
        // testSec comes from the last data that carried "test", or stays 60.
        TextView tip = k.line("Тест-драйв: " + testSec + " с рядом с вами", 6.5f, 0x66FFFFFF, k.medium);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
        tlp.topMargin = k.px(3);
        card.addView(tip, tlp);
    }

    /**
     * Each box gets equal weight and all but index 0 get a left gap, so the three properties and
     * the two infos plus the button each share their row in thirds.
     */
    private LinearLayout.LayoutParams boxLp(int i) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
        if (i > 0) lp.leftMargin = k.px(4);
        return lp;
    }

    /**
     * Builds one label-over-value box used in both rows of the car card.
     */
    private View info(String name, String value) {
        LinearLayout box = new LinearLayout(k.c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackground(k.grad(0xBF151D22, 0xBF151D22, 4.0f, 0x0DFFFFFF));
        TextView n = k.line(name, 7, 0xFFFFFFFF, k.black);
        n.setAllCaps(true);
        box.addView(n, new LinearLayout.LayoutParams(-2, -2));
        TextView v = k.line(value, 8, 0x80FFFFFF, k.bold);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(-2, -2);
        vlp.topMargin = k.px(1.5f);
        box.addView(v, vlp);
        return box;
    }

    private void skinCard(ShopData.Skin skin) {
        headRow(skin.name);
        FrameLayout img = new FrameLayout(k.c);
        img.addView(k.image(R.drawable.mz_shop_skin, ImageView.ScaleType.FIT_CENTER),
                new FrameLayout.LayoutParams(-1, -1));
        img.addView(pricePill(skin.price, 10), new FrameLayout.LayoutParams(-2, k.px(15), Gravity.START | Gravity.TOP));
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(-1, 0, 1);
        ilp.topMargin = k.px(3);
        card.addView(img, ilp);
        TextView note = k.text("После покупки одежда ваша навсегда: ее можно надеть здесь или в примерочной у спавна. «Примерить» - посмотреть на своем персонаже, ничего не сохраняется.",
                7, 0x80FFFFFF, k.medium);
        note.setLineSpacing(0, 1.1f);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2);
        nlp.topMargin = k.px(4);
        card.addView(note, nlp);
        LinearLayout row = new LinearLayout(k.c);
        // Trying on sends "try" at once with the skin id and no confirmation.
        TextView tryBt = k.button("Примерить", 1, 9);
        row.addView(tryBt, boxLp(0));
        ShopKit.click(tryBt, () -> s.act("try", String.valueOf(skin.id)));
        TextView action;
        // An owned skin can be worn directly; an unowned one sends "buy_skin" only after the
        // confirmation.
        if (skin.owned) {
            action = k.button("Надеть", 0, 9);
            ShopKit.click(action, () -> s.act("wear", String.valueOf(skin.id)));
        } else {
            action = k.button("Купить", 0, 9);
            ShopKit.click(action, () -> s.confirm("Купить одежду?", skin.name,
                    s.bal.price(skin.price), "Купить",
                    () -> s.act("buy_skin", String.valueOf(skin.id))));
        }
        row.addView(action, boxLp(1));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, k.px(22));
        rlp.topMargin = k.px(5);
        card.addView(row, rlp);
    }

    /**
     * The service box takes weight 1 above a fixed 22 px buy button, and the description scrolls
     * inside it when it does not fit.
     */
    private void serviceCard(ShopData.Service service) {
        LinearLayout box = new LinearLayout(k.c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(k.px(8), k.px(7), k.px(8), k.px(7));
        box.setBackground(k.grad(0xB30C1920, 0xB30C1920, 4.0f, 0x1AFFFFFF));
        TextView t = k.line(service.name, 13, 0xFFFFFFFF, k.black);
        t.setAllCaps(true);
        box.addView(t);
        ScrollView sc = new ScrollView(k.c);
        TextView desc = k.text(service.desc, 8, 0xBFFFFFFF, k.medium);
        desc.setLineSpacing(0, 1.15f);
        sc.addView(desc);
        LinearLayout.LayoutParams dsc = new LinearLayout.LayoutParams(-1, 0, 1);
        dsc.topMargin = k.px(5);
        box.addView(sc, dsc);
        // The current name is shown only on the service keyed "name" and only once data has
        // supplied a non-empty nick.
        if ("name".equals(service.key) && !nick.isEmpty()) {
            box.addView(k.line("Сейчас: " + nick, 8, tint, k.bold));
        }
        LinearLayout pill = pricePill(service.price, 10);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-2, k.px(15));
        plp.topMargin = k.px(5);
        box.addView(pill, plp);
        card.addView(box, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView buy = k.button("Купить услугу", 0, 9);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, k.px(22));
        blp.topMargin = k.px(5);
        card.addView(buy, blp);
        ShopKit.click(buy, () -> {
            // A name change asks for the new name instead of a plain confirmation
            if ("name".equals(service.key))
                s.input("Новое имя", "Латиницей, Имя_Фамилия, с заглавных букв. Цена "
                                + ShopKit.mg(s.bal.price(service.price)) + ".", nick, 20, false, "Сменить",
                        v -> s.act("service", "name:" + v));
            else
                s.confirm(service.name + "?", service.desc, s.bal.price(service.price), "Купить",
                        () -> s.act("service", service.key));
        });
    }

    /**
     * Records the selected id before replacing the list, because sel is only a position: if sel
     * pointed at model 411 and new data lists 411 first, sel becomes 0.
     */
    @Override void onData(JSONObject d) {
        int keep = selectedId();
        if (mode == CARS) {
            cars = ShopData.cars(d);
            // optInt and optString keep the previous value when the key is absent.
            testSec = d.optInt("test", testSec);
        } else if (mode == SKINS) {
            skins = ShopData.skins(d);
        } else {
            services = ShopData.services(d);
            nick = d.optString("nick", nick);
        }
        // If the id is no longer present, sel stays as it was and fillList clamps it when it is
        // out of range.
        restoreSel(keep);
        fillList();
        fillCard();
    }

    /**
     * Services have no id here, so the result is -1 and a services page keeps its index across
     * updates.
     */
    private int selectedId() {
        if (mode == CARS && sel < cars.size()) return cars.get(sel).model;
        if (mode == SKINS && sel < skins.size()) return skins.get(sel).id;
        return -1;
    }

    private void restoreSel(int id) {
        // Negative means there is nothing to look up, which covers the services mode and an index
        // past the end of the list.
        if (id < 0) return;
        for (int i = 0; i < count(); i++) {
            // -2 never equals a non-negative id, and services never get this far because of the
            // check above.
            int value = mode == CARS ? cars.get(i).model : mode == SKINS ? skins.get(i).id : -2;
            if (value == id) {
                sel = i;
                break;
            }
        }
    }

    @Override void onBalance() {
        // card is null until build() has run. The list and the detail card are rebuilt here, so
        // their prices pick up the new s.bal values.
        if (card != null && count() > 0) {
            fillList();
            fillCard();
        }
    }

    /**
     * sec gives the mode's section key and title its heading text.
     */
    @Override String sec() { return mode == CARS ? "cars" : mode == SKINS ? "skins" : "services"; }
    @Override String title() { return mode == CARS ? "Уникальное авто" : mode == SKINS ? "Магазин одежды" : "Услуги"; }
}
