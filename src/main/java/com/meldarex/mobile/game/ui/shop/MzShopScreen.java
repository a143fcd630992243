package com.meldarex.mobile.game.ui.shop;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.game.ui.mz.MzGameScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The in-game shop ("shop"): a header with the title, the MG and ruble balance and a top-up
 * button, a tab per page, and the pages themselves. Frames with "sec" carry one page's data,
 * frames with "ev" carry an event; every frame may carry the balance. Out of the game (preview)
 * ShopDemo answers section requests and actions.
 */
public class MzShopScreen extends MzGameScreen {

    ShopKit kit;
    /** Exists before the pages are built: Plates and Currency read it in build(). */
    ShopData.Bal bal = new ShopData.Bal();
    /** Free opens of the daily case left today. */
    int freeLeft;

    private final List<ShopPage> pages = new ArrayList<>();
    private ShopCasesPage cases;
    private ShopPage cur;

    private View back;
    private ShopKit.Percent frame;
    private TextView titleView, rubView, tryName;
    private LinearLayout mgBox, tryBar, tryButtons;
    private final List<TextView> tabViews = new ArrayList<>();
    private FrameLayout overlay, dialogLayer;
    private View dialog;

    /** Skin try-on: the shop steps aside so the player sees the character. */
    private boolean tryOn;

    public MzShopScreen() {
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        Context ctx = activity;
        // The kit comes first: every page copies it in its constructor.
        kit = new ShopKit(ctx);
        cases = new ShopCasesPage(this);
        pages.add(cases);
        pages.add(new ShopOffersPage(this));
        pages.add(new ShopVipPage(this));
        pages.add(new ShopCurrencyPage(this));
        pages.add(new ShopCatalogPage(this, ShopCatalogPage.CARS));
        pages.add(new ShopCatalogPage(this, ShopCatalogPage.SKINS));
        pages.add(new ShopCatalogPage(this, ShopCatalogPage.SERVICES));
        pages.add(new ShopPlatesPage(this));

        FrameLayout host = new FrameLayout(ctx);
        back = new View(ctx);
        back.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xF2101A20, 0xF2070B0F}));
        host.addView(back, match());

        frame = new ShopKit.Percent(ctx);
        // Pages are built before any data arrives: their onData uses the views from build().
        FrameLayout pageHost = new FrameLayout(ctx);
        for (ShopPage p : pages) {
            p.view = p.build();
            p.view.setVisibility(View.GONE);
            pageHost.addView(p.view, match());
        }
        frame.add(pageHost, 0f, 0f, 1f, 1f);
        frame.add(buildHeader(), 0.0466f, 0.035f, 0.9534f, 0.105f);
        HorizontalScrollView tabScroll = new HorizontalScrollView(ctx);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout tabs = new LinearLayout(ctx);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        for (ShopPage p : pages) {
            TextView t = kit.button(p.title(), 2, 7.5f);
            t.setPadding(kit.px(7), 0, kit.px(7), 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -1);
            if (!tabViews.isEmpty()) lp.leftMargin = kit.px(4);
            tabs.addView(t, lp);
            tabViews.add(t);
            ShopKit.tap(t, () -> show(p));
        }
        tabScroll.addView(tabs, new FrameLayout.LayoutParams(-2, -1));
        frame.add(tabScroll, 0.0466f, 0.118f, 0.9534f, 0.168f);
        host.addView(frame, match());

        // Result overlays of the pages (the case prize screen) lie over the header too.
        overlay = new FrameLayout(ctx);
        overlay.setVisibility(View.GONE);
        host.addView(overlay, match());

        tryBar = buildTryBar();
        tryBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams tb = new FrameLayout.LayoutParams(-2, -2,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tb.bottomMargin = kit.px(14);
        host.addView(tryBar, tb);

        dialogLayer = new FrameLayout(ctx);
        dialogLayer.setVisibility(View.GONE);
        host.addView(dialogLayer, match());
        return host;
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private View buildHeader() {
        LinearLayout h = new LinearLayout(kit.c);
        h.setGravity(Gravity.CENTER_VERTICAL);

        TextView backBtn = circle("‹");
        h.addView(backBtn, new LinearLayout.LayoutParams(kit.px(20), kit.px(20)));
        // The arrow steps back like the system Back and closes the shop at the top level.
        ShopKit.tap(backBtn, () -> {
            if (!onBack()) requestClose();
        });

        titleView = kit.line("Магазин", 13, 0xFFFFFFFF, kit.black);
        titleView.setAllCaps(true);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, -2, 1);
        tl.leftMargin = kit.px(8);
        h.addView(titleView, tl);

        mgBox = new LinearLayout(kit.c);
        mgBox.setGravity(Gravity.CENTER_VERTICAL);
        mgBox.setPadding(kit.px(6), 0, kit.px(6), 0);
        mgBox.setBackground(kit.round(0x99000000, 3));
        h.addView(mgBox, new LinearLayout.LayoutParams(-2, kit.px(17)));

        rubView = kit.line("", 9, 0xFFFFD784, kit.black);
        rubView.setGravity(Gravity.CENTER_VERTICAL);
        rubView.setPadding(kit.px(6), 0, kit.px(6), 0);
        rubView.setBackground(kit.round(0x99000000, 3));
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-2, kit.px(17));
        rl.leftMargin = kit.px(4);
        h.addView(rubView, rl);

        TextView topup = kit.button("+", 0, 12);
        topup.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(kit.px(17), kit.px(17));
        pl.leftMargin = kit.px(4);
        h.addView(topup, pl);
        ShopKit.click(topup, () -> act("topup", ""));

        TextView close = circle("✕");
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(kit.px(20), kit.px(20));
        cl.leftMargin = kit.px(10);
        h.addView(close, cl);
        ShopKit.tap(close, this::requestClose);
        paintBal();
        return h;
    }

    private TextView circle(String glyph) {
        TextView t = kit.line(glyph, 11, 0xFF1B1B1F, kit.black);
        t.setGravity(Gravity.CENTER);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(0xFFF2F2F2);
        t.setBackground(d);
        return t;
    }

    private LinearLayout buildTryBar() {
        LinearLayout bar = new LinearLayout(kit.c);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setGravity(Gravity.CENTER_HORIZONTAL);
        bar.setPadding(kit.px(10), kit.px(6), kit.px(10), kit.px(7));
        bar.setBackground(kit.grad(0xE60C1920, 0xE6070B0F, 4, 0x335FFFC5));
        bar.setClickable(true);
        TextView head = kit.line("Примерка", 7, 0x99FFFFFF, kit.black);
        head.setAllCaps(true);
        bar.addView(head);
        tryName = kit.line("", 11, 0xFFFFFFFF, kit.black);
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(-2, -2);
        nl.topMargin = kit.px(2);
        bar.addView(tryName, nl);
        tryButtons = new LinearLayout(kit.c);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(kit.px(190), kit.px(20));
        bl.topMargin = kit.px(5);
        bar.addView(tryButtons, bl);
        return bar;
    }

    // ================= pages =================

    private void show(ShopPage p) {
        if (p == cur) return;
        if (cur != null) {
            cur.onHidden();
            cur.view.setVisibility(View.GONE);
        }
        cur = p;
        p.view.setVisibility(View.VISIBLE);
        for (int i = 0; i < pages.size(); i++) {
            boolean on = pages.get(i) == p;
            TextView t = tabViews.get(i);
            t.setBackground(on ? kit.grad(0x1AB6FF3C, 0x0AB6FF3C, 4, 0xFFB6FF3C)
                    : kit.grad(0x26FFFFFF, 0x14FFFFFF, 4, 0x1AFFFFFF));
            t.setTextColor(on ? 0xFFB6FF3C : 0xFFFFFFFF);
        }
        // The default title first: a page may replace it in onShown (an open case does).
        setTitle(p.title());
        p.onShown();
        request(p.sec());
    }

    /** Ask for a page's data: "open" with the section id, or the demo data out of the game. */
    private void request(String sec) {
        if (ShopNative.inGame()) send("open", sec);
        else feed(ShopDemo.section(this, sec));
    }

    private ShopPage page(String sec) {
        for (ShopPage p : pages) if (p.sec().equals(sec)) return p;
        return null;
    }

    @Override
    protected void onData(JSONObject data, boolean changed) {
        if (!changed) {
            // First frame: it may name the tab ("tab", or the section it carries) and a case to
            // open at once ("case").
            ShopPage first = page(data.optString("tab", data.optString("sec")));
            String key = data.optString("case");
            if (!key.isEmpty()) first = cases;
            show(first != null ? first : pages.get(0));
            // openKey waits for the case list if it has not come yet.
            if (!key.isEmpty()) cases.openKey(key);
        }
        feed(data);
    }

    /** One frame from the game or the demo: balance, then the section or the event. */
    private void feed(JSONObject f) {
        bal = ShopData.Bal.from(f, bal);
        freeLeft = f.optInt("free", freeLeft);
        paintBal();
        String sec = f.optString("sec");
        String ev = f.optString("ev");
        ShopPage target = sec.isEmpty() ? null : page(sec);
        if (target != null) target.onData(f);
        if ("try".equals(ev)) startTry(f);
        else if ("tryend".equals(ev)) endTry();
        else if (!ev.isEmpty()) for (ShopPage p : pages) p.onEvent(ev, f);
        // The page that just took its data has painted with the new balance already.
        for (ShopPage p : pages) if (p != target) p.onBalance();
    }

    private void paintBal() {
        mgBox.removeAllViews();
        mgBox.addView(kit.mgAmount(bal.mg, 9, 0xFFFFFFFF));
        rubView.setText(ShopKit.rub(bal.rub));
    }

    // ================= for the pages =================

    void setTitle(String t) {
        titleView.setText(t);
    }

    /** A player action: to the game, or to the demo, whose answer is fed back as a frame. */
    void act(String action, String data) {
        ShopNative.log(0, action + " " + data);
        if (ShopNative.inGame()) {
            send(action, data);
            return;
        }
        JSONObject r = ShopDemo.act(this, action, data);
        if (r != null) feed(r);
    }

    /** Purchase confirmation showing the MG price. */
    void confirm(String title, String text, long price, String ok, Runnable onOk) {
        LinearLayout card = dialogCard(title, text);
        LinearLayout row = new LinearLayout(kit.c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(kit.line("Стоимость: ", 8, 0x99FFFFFF, kit.bold));
        row.addView(kit.mgAmount(price, 10, 0xFFFFFFFF));
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-2, -2);
        rl.topMargin = kit.px(6);
        card.addView(row, rl);
        dialogButtons(card, ok, () -> {
            closeDialog();
            onOk.run();
        });
        openDialog(card);
    }

    /**
     * Text input dialog. digits limits the field to numbers. The entered text, trimmed, goes to
     * onText; an empty field keeps the dialog open.
     */
    void input(String title, String hint, String initial, int maxLen, boolean digits, String ok,
               Consumer<String> onText) {
        LinearLayout card = dialogCard(title, hint);
        EditText field = new EditText(kit.c);
        field.setSingleLine(true);
        field.setText(initial);
        field.setSelection(field.getText().length());
        field.setTextColor(0xFFFFFFFF);
        field.setTypeface(kit.black);
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * kit.sdp);
        field.setInputType(digits ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
        field.setBackground(kit.grad(0x33000000, 0x33000000, 4, 0x33FFD784));
        field.setPadding(kit.px(6), kit.px(4), kit.px(6), kit.px(4));
        LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(-1, -2);
        fl.topMargin = kit.px(6);
        card.addView(field, fl);
        Runnable submit = () -> {
            String v = field.getText().toString().trim();
            if (v.isEmpty()) return;
            hideKeyboard();
            closeDialog();
            onText.accept(v);
        };
        field.setOnEditorActionListener((tv, id, e) -> {
            submit.run();
            return true;
        });
        dialogButtons(card, ok, submit);
        openDialog(card);
        field.requestFocus();
    }

    /** Not enough MG: how much is missing, with a way to top up. */
    void showNoMg(int need) {
        LinearLayout card = dialogCard("Недостаточно MG",
                "Не хватает " + ShopKit.mg(need) + ". Пополните баланс, чтобы продолжить.");
        dialogButtons(card, "Пополнить", () -> {
            closeDialog();
            act("topup", "");
        });
        openDialog(card);
    }

    void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) im.hideSoftInputFromWindow(root.getWindowToken(), 0);
        View f = activity.getCurrentFocus();
        if (f != null) f.clearFocus();
    }

    void showOverlay(View v, FrameLayout.LayoutParams lp) {
        overlay.removeAllViews();
        overlay.addView(v, lp);
        overlay.setVisibility(View.VISIBLE);
    }

    void hideOverlay() {
        overlay.removeAllViews();
        overlay.setVisibility(View.GONE);
    }

    // ================= dialogs =================

    private LinearLayout dialogCard(String title, String text) {
        LinearLayout card = new LinearLayout(kit.c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(kit.px(12), kit.px(10), kit.px(12), kit.px(10));
        card.setBackground(kit.grad(0xFF16222A, 0xFF0C1318, 5, 0x33FFFFFF));
        card.setClickable(true);
        TextView t = kit.text(title, 12, 0xFFFFFFFF, kit.black);
        t.setAllCaps(true);
        card.addView(t);
        TextView x = kit.text(text, 8, 0xBFFFFFFF, kit.medium);
        x.setLineSpacing(0, 1.15f);
        LinearLayout.LayoutParams xl = new LinearLayout.LayoutParams(-1, -2);
        xl.topMargin = kit.px(5);
        card.addView(x, xl);
        return card;
    }

    private void dialogButtons(LinearLayout card, String ok, Runnable onOk) {
        LinearLayout row = new LinearLayout(kit.c);
        TextView cancel = kit.button("Отмена", 2, 9);
        row.addView(cancel, ShopKit.weight());
        ShopKit.click(cancel, this::closeDialog);
        TextView yes = kit.button(ok, 0, 9);
        LinearLayout.LayoutParams yl = ShopKit.weight();
        yl.leftMargin = kit.px(6);
        row.addView(yes, yl);
        ShopKit.click(yes, onOk);
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, kit.px(22));
        rl.topMargin = kit.px(9);
        card.addView(row, rl);
    }

    private void openDialog(LinearLayout card) {
        // One dialog at a time: a new one replaces the old.
        dialogLayer.removeAllViews();
        FrameLayout dim = new FrameLayout(kit.c);
        dim.setBackgroundColor(0xB3000000);
        // A tap beside the card cancels.
        ShopKit.tap(dim, this::closeDialog);
        dim.addView(card, new FrameLayout.LayoutParams(kit.px(230), -2, Gravity.CENTER));
        dialogLayer.addView(dim, match());
        dialogLayer.setVisibility(View.VISIBLE);
        dialog = dim;
    }

    private void closeDialog() {
        if (dialog == null) return;
        hideKeyboard();
        dialogLayer.removeAllViews();
        dialogLayer.setVisibility(View.GONE);
        dialog = null;
    }

    // ================= skin try-on =================

    /** {"ev":"try", skin, name, price, owned}: the game dressed the character to preview a skin. */
    private void startTry(JSONObject f) {
        String skin = String.valueOf(f.optInt("skin"));
        String name = f.optString("name");
        int price = f.optInt("price");
        boolean owned = f.optInt("owned") != 0;
        closeDialog();
        hideKeyboard();
        tryOn = true;
        back.setVisibility(View.INVISIBLE);
        frame.setVisibility(View.INVISIBLE);
        // Touches around the bar reach the game, so the camera can turn around the character.
        root.setClickable(false);
        tryName.setText(name);
        tryButtons.removeAllViews();
        TextView action;
        if (owned) {
            action = kit.button("Надеть", 0, 8.5f);
            ShopKit.click(action, () -> act("wear", skin));
        } else {
            action = kit.button("Купить за " + ShopKit.mg(bal.price(price)), 0, 8.5f);
            ShopKit.click(action, () -> {
                int cost = bal.price(price);
                if (cost > bal.mg) showNoMg((int) (cost - bal.mg));
                else confirm("Купить одежду?", name, cost, "Купить", () -> act("buy_skin", skin));
            });
        }
        tryButtons.addView(action, ShopKit.weight());
        TextView leave = kit.button("В магазин", 2, 8.5f);
        LinearLayout.LayoutParams ll = ShopKit.weight();
        ll.leftMargin = kit.px(5);
        tryButtons.addView(leave, ll);
        ShopKit.click(leave, this::leaveTry);
        tryBar.setVisibility(View.VISIBLE);
    }

    /** The player ends the try-on: the game is told, and the shop comes back at once. */
    private void leaveTry() {
        act("tryend", "");
        endTry();
    }

    private void endTry() {
        if (!tryOn) return;
        tryOn = false;
        closeDialog();
        tryBar.setVisibility(View.GONE);
        back.setVisibility(View.VISIBLE);
        frame.setVisibility(View.VISIBLE);
        root.setClickable(true);
    }

    // ================= back and close =================

    @Override
    protected boolean onBack() {
        if (tryOn) {
            leaveTry();
            return true;
        }
        if (dialog != null) {
            closeDialog();
            return true;
        }
        // The case prize overlay closes through its page, which also stops its animation.
        if (cases.overlayBack()) return true;
        return cur != null && cur.onBack();
    }

    @Override
    protected void onClosed() {
        if (tryOn) leaveTry();
        if (cur != null) cur.onHidden();
        hideKeyboard();
    }
}
