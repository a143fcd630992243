/*
 * Builds the currency tab, where the player types an MG amount or taps a preset and sees what they
 * pay and how many rubles they get at the balance rate. Every text change, tab data update and
 * balance update runs recalc. recalc rereads the field and the screen's shared balance and
 * rewrites the three labels. The exchange button checks the amount against zero, the per-exchange
 * limit and the MG balance, in that order, before the screen asks for confirmation and sends the
 * action.
 */
package com.meldarex.mobile.game.ui.shop;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Валюта: обмен MG на наличные рубли по курсу из баланса, с лимитом на один обмен
 * (max из данных вкладки) и подсказкой «у вас сейчас Х MG».
 */
final class ShopCurrencyPage extends ShopPage {
    private EditText input;
    private TextView pay, get, rate;
    /**
     * Per-exchange limit in MG. It starts at one million and is replaced by the "max" value each
     * time tab data arrives.
     */
    private int max = 1_000_000;

    ShopCurrencyPage(MzShopScreen s) {
        super(s);
    }

    @Override
    String title() {
        return "Валюта";
    }

    @Override
    String sec() {
        return "currency";
    }

    @Override
    View build() {
        ShopKit.Percent root = new ShopKit.Percent(k.c);
        LinearLayout col = new LinearLayout(k.c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView head = k.line("Обмен MG на рубли", 15, 0xFFFFD784, k.black);
        head.setAllCaps(true);
        col.addView(head);
        // Starts empty. recalc fills it with the rate and the player's current MG.
        rate = k.line("", 8, 0x99FFFFFF, k.bold);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
        rp.topMargin = k.px(3);
        col.addView(rate, rp);

        // Поле суммы в MG (только цифры, не длиннее 9 знаков).
        input = new EditText(k.c);
        input.setSingleLine(true);
        input.setHint("Введите сумму в MG");
        input.setGravity(Gravity.CENTER);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(0x66FFFFFF);
        input.setTypeface(k.black);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * k.sdp);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Клавиатура без полноэкранного режима и без extract-поля.
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // With at most nine digits the largest entry is 999999999, so Long.parseLong in amount()
        // cannot overflow.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        input.setBackground(k.grad(0x33000000, 0x33000000, 4, 0x33FFD784));
        input.setPadding(k.px(6), k.px(5), k.px(6), k.px(5));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes the labels after every edit, including text set by the preset buttons
                // and the field being cleared after an exchange.
                recalc();
            }
        });
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
        ip.topMargin = k.px(9);
        col.addView(input, ip);

        // Быстрые суммы.
        LinearLayout quick = new LinearLayout(k.c);
        int[] qs = {100, 1000, 10000, 50000};
        for (int i = 0; i < qs.length; i++) {
            final int v = qs[i];
            TextView b = k.button(ShopKit.money(v), 2, 8);
            LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(0,
                    k.px(16), 1f);
            if (i > 0) qp.leftMargin = k.px(4);
            quick.addView(b, qp);
            // Setting the text fires the watcher above, so the labels update as if the user had
            // typed the number.
            ShopKit.tap(b, () -> input.setText(String.valueOf(v)));
        }
        LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(-1, -2);
        qlp.topMargin = k.px(5);
        col.addView(quick, qlp);

        pay = k.line("", 9, 0xFFFFD784, k.bold);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-2, -2);
        plp.topMargin = k.px(8);
        col.addView(pay, plp);
        get = k.line("", 11, 0xFFFFD784, k.black);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-2, -2);
        glp.topMargin = k.px(3);
        col.addView(get, glp);

        TextView btn = k.button("Обменять", 0, 10);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, k.px(24));
        blp.topMargin = k.px(9);
        col.addView(btn, blp);
        ShopKit.click(btn, this::exchange);

        root.add(col, .30f, .23f, .70f, .95f);
        // Fills the labels once at build time so they show the rate and zero amounts before any
        // input.
        recalc();
        return root;
    }

    /** Целое из поля; 0 если пусто/не число. */
    private long amount() {
        try {
            // Surrounding spaces are trimmed, so "  250 " gives 250. An empty field throws
            // NumberFormatException and yields 0.
            return Long.parseLong(input.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void recalc() {
        if (input == null) return;             // вкладка ещё не построена
        long mg = amount();
        rate.setText("1 MG = " + ShopKit.rub(s.bal.rate)
                + " · у вас " + ShopKit.mg(s.bal.mg));
        pay.setText("К оплате: " + ShopKit.mg(mg));
        // Uses long arithmetic. At the default rate of 100, an entry of 250 MG shows 25000 rubles.
        get.setText("Вы получите: " + ShopKit.rub(mg * s.bal.rate));
    }

    /** Обмен MG → рубли: проверка суммы, лимита и баланса, затем подтверждение. */
    private void exchange() {
        long mg = amount();
        // Checks run in a fixed order: a missing amount first, then the per-exchange limit, then
        // whether the player has enough MG.
        if (mg <= 0) {
            ShopNative.notify(2, "Введите сумму в MG");
            return;
        }
        if (mg > max) {
            ShopNative.notify(2, "За раз не больше " + ShopKit.mg(max));
            return;
        }
        if (mg > s.bal.mg) {
            // Passes the shortfall. With 300 MG on balance and 500 entered, it passes 200.
            s.showNoMg((int) (mg - s.bal.mg));
            return;
        }
        // Hides the keyboard before the confirmation dialog opens.
        s.hideKeyboard();
        s.confirm("Обменять MG?",
                "Вы получите " + ShopKit.rub(s.bal.rate * mg)
                        + " наличными.", mg, "Обменять", () -> {
            // Sends the amount as a decimal string. Clearing the field afterwards fires the
            // watcher, which resets the labels to zero.
            s.act("exchange", String.valueOf(mg));
            input.setText("");
        });
    }

    @Override
    void onData(JSONObject j) {
        // If the key is missing, the current limit is kept rather than reset to zero.
        max = j.optInt("max", max);
        recalc();
    }

    @Override
    void onBalance() {
        // The rate and MG balance live in the screen's shared balance, so a balance update only
        // needs a redraw.
        recalc();
    }

    @Override
    void onHidden() {
        // Hides the keyboard when the tab is hidden, so it does not stay open over another tab.
        s.hideKeyboard();
    }
}
