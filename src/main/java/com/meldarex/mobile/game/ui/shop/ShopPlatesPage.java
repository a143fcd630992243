/*
 * Shows the shop page for buying a licence plate: a scrollable list of the player's cars on the
 * left, and on the right a plate editor with a live preview, tier and price. onData fills the
 * cars, prices and availability flag. build creates the views. Each edit or tab switch runs
 * recalc, which redraws the preview, classifies the text with tier and dims the buy button. buy
 * checks the same conditions again, then sends the car id and plate text after confirmation.
 * recalc does nothing until build has created the input, so data may arrive before the views
 * exist.
 */
package com.meldarex.mobile.game.ui.shop;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Магазин → Номерные знаки: выбор машины, ввод номера, цена по тиру номера. */
final class ShopPlatesPage extends ShopPage {

    /**
     * CYR and LAT each hold 12 characters and are index-aligned: PlateFilter replaces a character
     * found at position i of CYR with position i of LAT. LAT alone also defines which letters a
     * Russian-format plate may contain.
     */
    private static final String CYR = "\u0410\u0412\u0415\u041a\u041c\u041d\u041e\u0420\u0421\u0422\u0423\u0425";
    private static final String LAT = "ABEKMHOPCTYX";

    /**
     * One owned car as sent by the server in the "cars" array: [id, model, name, plate, bought];
     * bought only changes the colour of the plate label in the list.
     */
    static final class Car {
        int id, model; String name, plate; boolean bought;
    }

    private final List<Car> cars = new ArrayList<>();
    /**
     * Base price per tier, indexed by the value tier returns (0 to 3); onData may overwrite
     * entries from the server.
     */
    private final int[] price = {300, 1500, 5000, 10000};
    /**
     * False when the server reports plates as unavailable; buy then refuses and the empty list
     * shows a different message.
     */
    private boolean ok = true;
    private boolean named = false;
    /**
     * Index into cars of the selected car; cur() treats an out-of-range value as no car.
     */
    private int sel = 0;

    private FrameLayout plateView;
    private TextView plateMain, plateRegion, carText, tierText, tabRu, tabName, hint, buy;
    private LinearLayout plateRegionBox, list, priceRow, tabs;
    private EditText input;

    static final String[] TIER = {"Обычный", "Красивый", "Блатной", "Именной"};

    ShopPlatesPage(MzShopScreen s) { super(s); }

    @Override String sec() { return "plates"; }
    @Override String title() { return "Номерные знаки"; }

    @Override View build() {
        ShopKit.Percent p = new ShopKit.Percent(k.c);

        // ── левая колонка: список машин ───────────────────────────────────────
        FrameLayout listPane = new FrameLayout(k.c);
        listPane.setBackground(k.grad(0xB30C1920, 0xB30C1920, 4, 0x1AFFFFFF));
        ScrollView sv = new ScrollView(k.c);
        sv.setVerticalScrollBarEnabled(false);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list = new LinearLayout(k.c); list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(k.px(4), k.px(4), k.px(4), k.px(4));
        sv.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listPane.addView(sv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        p.add(listPane, 0.0466f, 0.200f, 0.4414f, 0.965f);

        // ── правая колонка: управление номером ────────────────────────────────
        LinearLayout right = new LinearLayout(k.c); right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView t = k.line("Блатные номера", 14f, 0xFFFFD784, k.black); t.setAllCaps(true);
        right.addView(t);
        carText = k.line("", 7.5f, 0x99FFFFFF, k.bold);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.topMargin = k.px(2);
        right.addView(carText, lp);

        tabs = new LinearLayout(k.c);
        tabRu = k.button("Российский", 1, 8f);
        tabName = k.button("Именной", 2, 8f);
        tabs.addView(tabRu, new LinearLayout.LayoutParams(0, k.px(17), 1f));
        LinearLayout.LayoutParams tn = new LinearLayout.LayoutParams(0, k.px(17), 1f); tn.leftMargin = k.px(4);
        tabs.addView(tabName, tn);
        ShopKit.tap(tabRu, () -> setNamed(false));
        ShopKit.tap(tabName, () -> setNamed(true));
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-1, -2); tl.topMargin = k.px(6);
        right.addView(tabs, tl);

        // превью номерной таблички
        plateView = buildPlate();
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(k.px(150), k.px(34));
        pl.topMargin = k.px(8); right.addView(plateView, pl);

        input = new EditText(k.c);
        input.setSingleLine(true); input.setGravity(Gravity.CENTER);
        input.setTextColor(0xFFFFFFFF); input.setHintTextColor(0x66FFFFFF);
        input.setTypeface(k.black); input.setTextSize(TypedValue.COMPLEX_UNIT_PX, k.sdp * 11f);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        // PlateFilter runs first, so the 8-character limit counts the already converted and
        // stripped characters.
        input.setFilters(new InputFilter[]{ new PlateFilter(), new InputFilter.LengthFilter(8) });
        input.setBackground(k.grad(0x33000000, 0x33000000, 4, 0x33FFD784));
        input.setPadding(k.px(6), k.px(4), k.px(6), k.px(4));
        // Every change, including the clearing done by setNamed, goes through recalc, so the
        // preview and price never lag the text.
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable e) { recalc(); }
        });
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(-1, -2);
        il.topMargin = k.px(7); right.addView(input, il);

        hint = k.line("", 6.5f, 0x66FFFFFF, k.medium); hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(-1, -2); hl.topMargin = k.px(3);
        right.addView(hint, hl);

        LinearLayout tr = new LinearLayout(k.c); tr.setGravity(Gravity.CENTER_VERTICAL);
        tierText = k.line("", 9f, 0xFFFFFFFF, k.black);
        tr.addView(tierText);
        priceRow = new LinearLayout(k.c); priceRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams prp = new LinearLayout.LayoutParams(-2, -2); prp.leftMargin = k.px(6);
        tr.addView(priceRow, prp);
        LinearLayout.LayoutParams tll = new LinearLayout.LayoutParams(-2, -2); tll.topMargin = k.px(6);
        right.addView(tr, tll);

        buy = k.button("Купить номер", 0, 10f);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-1, k.px(23)); bl.topMargin = k.px(7);
        right.addView(buy, bl);
        ShopKit.click(buy, this::buy);

        p.add(right, 0.4714f, 0.200f, 0.9534f, 0.965f);
        // Sets the initial Russian mode, tab colours and hint; this must come after input, hint
        // and priceRow exist, because it calls recalc.
        setNamed(false);
        return p;
    }

    private FrameLayout buildPlate() {
        FrameLayout pv = new FrameLayout(k.c);
        pv.setBackground(k.grad(0xFFFFFFFF, 0xFFEDEDED, 3, 0xFF111111));
        LinearLayout pl = new LinearLayout(k.c); pl.setGravity(Gravity.CENTER_VERTICAL);
        pl.setPadding(k.px(4), k.px(2), k.px(3), k.px(2));

        plateMain = k.line("", 17f, 0xFF111111, k.black); plateMain.setGravity(Gravity.CENTER);
        pl.addView(plateMain, new LinearLayout.LayoutParams(0, -1, 1f));

        // Регион и флаг (только для российского номера)
        plateRegionBox = new LinearLayout(k.c); plateRegionBox.setOrientation(LinearLayout.VERTICAL);
        plateRegionBox.setGravity(Gravity.CENTER);
        View div = new View(k.c); div.setBackgroundColor(0xFF111111);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(k.px(0.8f), -1); dp.rightMargin = k.px(3);
        pl.addView(div, dp);
        plateRegion = k.line("", 12f, 0xFF111111, k.black);
        plateRegionBox.addView(plateRegion);
        LinearLayout rus = new LinearLayout(k.c); rus.setGravity(Gravity.CENTER_VERTICAL);
        rus.addView(k.line("RUS", 5f, 0xFF111111, k.black));
        LinearLayout flag = new LinearLayout(k.c); flag.setOrientation(LinearLayout.VERTICAL);
        int[] fc = {0xFFFFFFFF, 0xFF1C57D8, 0xFFD52B1E};
        for (int c : fc) { View vv = new View(k.c); vv.setBackgroundColor(c);
            flag.addView(vv, new LinearLayout.LayoutParams(k.px(6), k.px(1.4f))); }
        flag.setBackgroundColor(0xFF888888); flag.setPadding(1, 1, 1, 1);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-2, -2); fp.leftMargin = k.px(1.5f);
        rus.addView(flag, fp);
        plateRegionBox.addView(rus);
        pl.addView(plateRegionBox, new LinearLayout.LayoutParams(-2, -1));
        pv.addView(pl, new FrameLayout.LayoutParams(-1, -1));
        return pv;
    }

    /**
     * Switches between Russian and named mode. It clears the input because a text valid in one
     * mode is usually invalid in the other. setText fires the watcher's recalc, and the explicit
     * recalc repeats it.
     */
    private void setNamed(boolean n) {
        named = n;
        tabRu.setBackground(n ? k.grad(0x26FFFFFF, 0x14FFFFFF, 4, 0x1AFFFFFF) : k.grad(0x1AB6FF3C, 0x0AB6FF3C, 4, 0xFFB6FF3C));
        tabName.setBackground(n ? k.grad(0x1AB6FF3C, 0x0AB6FF3C, 4, 0xFFB6FF3C) : k.grad(0x26FFFFFF, 0x14FFFFFF, 4, 0x1AFFFFFF));
        input.setHint(n ? "MAGNOZIX" : "A777AA77");
        hint.setText(n ? "Именной: 3-8 латинских букв и цифр"
                : "Буква, три цифры, две буквы, регион: A123BC45. Буквы " + spaced(LAT));
        input.setText("");
        recalc();
    }

    private static String spaced(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) { if (i > 0) sb.append(' '); sb.append(s.charAt(i)); }
        return sb.toString();
    }

    private String text() { return input == null ? "" : input.getText().toString(); }

    private static boolean isPlateLetter(char c) { return LAT.indexOf(c) >= 0; }
    private static boolean isDigit(char c) { return c >= '0' && c <= '9'; }

    /** Тир номера или -1. 0 обычный, 1 красивый, 2 блатной, 3 именной. */
    static int tier(String t, boolean n) {
        int len = t.length();
        // Named mode: 3 to 8 characters, each A-Z or a digit, with at least one letter. "MZ"
        // followed only by digits is refused, e.g. "MZ123" gives -1, while "MZ12A" passes.
        if (n) {
            if (len < 3 || len > 8) return -1;
            boolean letter = false, digits = true;
            for (int i = 0; i < len; i++) {
                char c = t.charAt(i);
                if (c >= 'A' && c <= 'Z') letter = true;
                else if (!isDigit(c)) return -1;
                if (i >= 2 && !isDigit(c)) digits = false;
            }
            if (!letter || t.startsWith("MZ") && digits) return -1;
            // A named text that also forms a valid Russian plate takes the Russian tier, e.g.
            // "A777AA77" gives 2, not 3; otherwise it is tier 3.
            return tier(t, false) >= 0 ? tier(t, false) : 3;
        }
        // Russian mode: exactly 8 characters in the form letter, three digits, two letters, two
        // region digits, with letters taken only from LAT.
        if (len != 8) return -1;
        char[] a = t.toCharArray();
        if (!isPlateLetter(a[0]) || !isDigit(a[1]) || !isDigit(a[2]) || !isDigit(a[3])
                || !isPlateLetter(a[4]) || !isPlateLetter(a[5]) || !isDigit(a[6]) || !isDigit(a[7])) return -1;
        // The number "000" and a region ending in "00" are refused, e.g. "A000BC45" and "A123BC00"
        // give -1.
        if (t.startsWith("000", 1) || t.endsWith("00")) return -1;
        // A digit pattern means three equal digits or a number starting with "00". A letter
        // pattern means the three letters are equal.
        boolean patt = a[1] == a[2] && a[2] == a[3] || t.startsWith("00", 1);
        boolean let = a[0] == a[4] && a[4] == a[5];
        // Both patterns give 2, one gives 1, none gives 0. For example "A123BC45" gives 0,
        // "A777BC45" gives 1 and "A005AA12" gives 2.
        return patt && let ? 2 : patt || let ? 1 : 0;
    }

    /**
     * Redraws everything that depends on the text, mode, selected car, prices and balance. It is
     * called from the watcher, tabs, car taps, onData and onBalance.
     */
    private void recalc() {
        if (input == null) return;
        String t = text();
        boolean n = named;
        if (n) {
            plateMain.setText(t.isEmpty() ? "MAGNOZIX" : t);
            plateMain.setTextColor(t.isEmpty() ? 0x55111111 : 0xFF111111);
            plateRegionBox.setVisibility(View.GONE);
        } else {
            // An empty input previews the placeholder in grey, but the tier below is still
            // computed from the real, empty text.
            String s = t.isEmpty() ? "A777AA77" : t;
            StringBuilder sb = new StringBuilder();
            // The first six characters form the main field, with a space before index 1 and index
            // 4, and the rest becomes the region. "A123BC45" shows "A 123 BC" and "45". A partial
            // text such as "A12" shows "A 12" with an empty region.
            int main = Math.min(s.length(), 6);
            for (int i = 0; i < main; i++) { if (i == 1 || i == 4) sb.append(' '); sb.append(s.charAt(i)); }
            plateMain.setText(sb.toString());
            plateMain.setTextColor(t.isEmpty() ? 0x55111111 : 0xFF111111);
            plateRegion.setText(s.length() > 6 ? s.substring(6) : "");
            plateRegion.setTextColor(t.isEmpty() ? 0x55111111 : 0xFF111111);
            plateRegionBox.setVisibility(View.VISIBLE);
        }

        int tr = tier(t, named);
        // Cleared on every pass so that at most one price view is shown, and none when the text is
        // invalid.
        priceRow.removeAllViews();
        if (tr < 0) {
            tierText.setText(t.isEmpty() ? "Введите номер" : "Такой номер выдать нельзя");
            tierText.setTextColor(t.isEmpty() ? 0x99FFFFFF : 0xFFFF6B6B);
        } else {
            tierText.setText(TIER[tr]);
            tierText.setTextColor(tr == 0 ? 0xFFFFFFFF : tr == 3 ? 0xFF5FECFF : 0xFFFFD784);
            priceRow.addView(k.mgAmount(s.bal.price(price[tr]), 9f, 0xFFFFFFFF));
        }

        Car c = cur();
        carText.setText(c == null ? "Номер ставится на вашу машину" : c.name + " · сейчас " + c.plate);
        // Only dims the button; buy is still clickable and explains the blocking reason itself.
        buy.setAlpha(ok && c != null && tr >= 0 ? 1f : 0.45f);
    }

    /**
     * Returns null when there are no cars or sel points past the list.
     */
    private Car cur() { return sel >= 0 && sel < cars.size() ? cars.get(sel) : null; }

    /**
     * Checks availability, then car, then plate validity, then balance, and shows a notice for the
     * first failure. The request is "id:plate", e.g. "17:A777AA77". The lambda captures c and t at
     * click time, so changing the selection while the dialog is open does not change what is sent.
     */
    private void buy() {
        Car c = cur();
        if (!ok) { ShopNative.notify(2, "Номерные знаки пока недоступны"); return; }
        if (c == null) { ShopNative.notify(2, "Сначала нужна своя машина: автосалон или кейс «Авто»"); return; }
        String t = text();
        int tr = tier(t, named);
        if (tr < 0) { ShopNative.notify(2, named ? "Именной номер: 3-8 латинских букв и цифр"
                : "Российский номер: A777AA77"); return; }
        long cost = s.bal.price(price[tr]);
        // The shortfall is passed as an int, e.g. cost 5000 with 3200 on balance gives 1800.
        if (cost > s.bal.mg) { s.showNoMg((int) (cost - s.bal.mg)); return; }
        s.hideKeyboard();
        s.confirm("Купить номер " + t + "?",
                TIER[tr] + " номер на " + c.name + ". Прежний номер пропадет.", cost, "Купить",
                () -> s.act("plate", c.id + ":" + t));
    }

    /**
     * Rebuilds all rows. Row heights are fractions of the screen height: 15% per car, and 50% for
     * the empty-list message.
     */
    private void fillList() {
        list.removeAllViews();
        int h = list.getResources().getDisplayMetrics().heightPixels;
        if (cars.isEmpty()) {
            TextView m = k.line(ok ? "У вас пока нет машин.\nКупите машину в автосалоне или выиграйте в кейсе «Авто»."
                    : "Номерные знаки пока недоступны.", 8f, 0x99FFFFFF, k.bold);
            m.setGravity(Gravity.CENTER); m.setSingleLine(false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Math.round(h * 0.50f));
            list.addView(m, lp);
            return;
        }
        // Falls back to the first car when the list shrank below the old selection.
        if (sel >= cars.size()) sel = 0;
        for (int i = 0; i < cars.size(); i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Math.round(h * 0.150f));
            if (i > 0) lp.topMargin = k.px(4);
            list.addView(carRow(i), lp);
        }
    }

    /**
     * Builds one car row, highlighted when i is the current selection.
     */
    private View carRow(int i) {
        Car c = cars.get(i);
        boolean active = i == sel;
        LinearLayout row = new LinearLayout(k.c); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(k.px(4), k.px(2), k.px(5), k.px(2));
        row.setBackground(k.grad(active ? 0x1AB6FF3C : 0x0AFFFFFF, 0x0317A4A4, 4,
                active ? 0xFFB6FF3C : 0x1AFFFFFF));
        row.addView(k.image(k.carImage(c.model), ImageView.ScaleType.FIT_CENTER),
                new LinearLayout.LayoutParams(k.px(46), -1));
        LinearLayout info = new LinearLayout(k.c); info.setOrientation(LinearLayout.VERTICAL);
        info.addView(k.line(c.name, 8f, 0xFFFFFFFF, k.black));
        TextView pt = k.line(c.plate, 7.5f, c.bought ? 0xFFFFD784 : 0x99FFFFFF, k.bold);
        pt.setPadding(k.px(3), k.px(0.6f), k.px(3), k.px(0.6f));
        pt.setBackground(k.round(0x33000000, 2));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, -2); pp.topMargin = k.px(2);
        info.addView(pt, pp);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, -2, 1f); ip.leftMargin = k.px(5);
        row.addView(info, ip);
        // The list is rebuilt, not restyled, to move the highlight. recalc then updates the car
        // line and the button.
        ShopKit.tap(row, () -> { sel = i; fillList(); recalc(); });
        return row;
    }

    /**
     * Applies a server snapshot; a missing "ok" counts as available.
     */
    @Override void onData(JSONObject d) {
        ok = d.optInt("ok", 1) != 0;
        JSONArray p = d.optJSONArray("price");
        // Only the first four entries are read. A missing or unreadable entry keeps its previous
        // price, so a short array updates a prefix only.
        if (p != null) for (int i = 0; i < price.length && i < p.length(); i++)
            price[i] = p.optInt(i, price[i]);
        // The selected id must be read before cars.clear(). It lets the selection follow the same
        // car when the server reorders the list. If the id is gone, sel keeps its old index and
        // fillList may reset it to 0.
        int keep = cur() != null ? cur().id : -1;
        cars.clear();
        JSONArray a = d.optJSONArray("cars");
        if (a != null) for (int i = 0; i < a.length(); i++) {
            JSONArray c = a.optJSONArray(i);
            // Entries that are not arrays are skipped without affecting the indices of later cars.
            if (c == null) continue;
            Car x = new Car(); x.id = c.optInt(0); x.model = c.optInt(1);
            x.name = c.optString(2); x.plate = c.optString(3); x.bought = c.optInt(4) != 0;
            if (x.id == keep) sel = cars.size();
            cars.add(x);
        }
        // list is null until build has run; recalc has its own guard.
        if (list != null) fillList();
        recalc();
        ShopNative.log(1, "номера: машин " + cars.size() + (ok ? "" : ", таблицы нет"));
    }

    /**
     * Refreshes the displayed price and the button state after the balance changes.
     */
    @Override void onBalance() { recalc(); }
    @Override void onHidden() { s.hideKeyboard(); }

    /** Кириллицу приводит к латинским буквам номера, мусор убирает. */
    private static final class PlateFilter implements InputFilter {
        /**
         * Upper-cases each inserted character and maps it through CYR to LAT. It drops anything
         * that is not A-Z or 0-9, e.g. "a-1" becomes "A1".
         */
        @Override public CharSequence filter(CharSequence s, int a, int b, Spanned d, int da, int db) {
            StringBuilder sb = new StringBuilder();
            boolean bad = false;
            for (int i = a; i < b; i++) {
                char c = Character.toUpperCase(s.charAt(i));
                int cy = CYR.indexOf(c);
                if (cy >= 0) c = LAT.charAt(cy);
                if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) sb.append(c);
                // A character that was upper-cased, remapped or dropped marks the input as
                // changed. A dropped character that was already upper case is caught by the length
                // check below.
                if (c != s.charAt(i)) bad = true;
            }
            // Returning null keeps the typed text unchanged, with its spans; otherwise the
            // filtered string replaces it.
            return bad || sb.length() != b - a ? sb.toString() : null;
        }
    }
}
