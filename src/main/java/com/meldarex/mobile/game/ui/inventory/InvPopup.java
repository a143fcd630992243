/*
 * Manages a single modal overlay on a host FrameLayout and builds the inventory dialogs in it: a
 * quantity picker, a yes/no confirm, an option list, money entry and a bare titled card. Every
 * builder goes through open, which first closes any existing layer, so at most one popup is shown,
 * and layer records whether one is open. Confirming buttons call close before they invoke the
 * caller's callback, so the callback can open the next popup without it being removed. parse turns
 * typed amounts into numbers for this class and for GiveMoneyScreen.
 */
package com.meldarex.mobile.game.ui.inventory;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.List;

final class InvPopup {
    private final InvKit kit;
    private final FrameLayout host;
    /**
     * Non-null only while a popup is attached to host; isOpen and close rely on this.
     */
    private FrameLayout layer;

    InvPopup(InvKit kit, FrameLayout host) {
        this.kit = kit;
        this.host = host;
    }

    boolean isOpen() { return layer != null; }

    void close() {
        if (layer == null) return;
        // The keyboard is hidden while the layer is still attached, so its window token is still
        // valid.
        hideKeyboard(layer);
        host.removeView(layer);
        layer = null;
    }

    /**
     * Returns the empty card for the caller to fill; widthDp is converted through kit.px.
     */
    private LinearLayout open(float widthDp) {
        close();
        layer = new FrameLayout(kit.c);
        layer.setBackgroundColor(0xB3000000);
        layer.setClickable(true);
        // The dim layer closes on a tap outside the card, and the clickable card swallows its own
        // taps so they do not close it.
        layer.setOnClickListener(v -> close());

        LinearLayout card = kit.col();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(kit.round(0xF01A1822, 8));
        card.setPadding(kit.px(14), kit.px(12), kit.px(14), kit.px(12));
        card.setClickable(true);
        layer.addView(card, new FrameLayout.LayoutParams(kit.px(widthDp), -2, Gravity.CENTER));
        host.addView(layer, new FrameLayout.LayoutParams(-1, -1));

        // Starts transparent and fades in over 120 ms.
        layer.setAlpha(0f);
        layer.animate().alpha(1f).setDuration(120).start();
        return card;
    }

    /**
     * For callers that supply their own content; only the title is added here.
     */
    LinearLayout card(float widthDp, String title) {
        LinearLayout card = open(widthDp);
        TextView head = kit.text(title, 11, 0xFFEEECD5, kit.black);
        head.setAllCaps(true);
        head.setPadding(0, 0, 0, kit.px(8));
        card.addView(head);
        return card;
    }

    void quantity(String title, String preview, int max, int preset,
                  String buttonText, int buttonColor, IntCb onConfirm) {
        // Nothing to choose for a single item.
        if (max <= 1) {
            // This branch also covers a max of 0 or below, which still reports 1.
            onConfirm.on(1);
            return;
        }
        LinearLayout card = open(230);
        TextView head = kit.text(title, 9, 0x66EEECD5, kit.bold);
        head.setAllCaps(true);
        card.addView(head);
        TextView bigTitle = kit.text(preview, 17, Color.WHITE, kit.black);
        bigTitle.setPadding(0, kit.px(3), 0, kit.px(8));
        card.addView(bigTitle);

        // The start value is clamped to 1..max: preset 0 gives 1, and preset 50 with max 20 gives
        // 20. It is held in a one-element array so the lambdas below can change it.
        final int[] cur = {Math.max(1, Math.min(max, preset))};
        LinearLayout row = kit.row();
        row.setGravity(Gravity.CENTER);
        TextView minus = kit.pill("−", 0x33FFFFFF, Color.WHITE, null);
        TextView value = kit.text("", 15, Color.WHITE, kit.black);
        value.setGravity(Gravity.CENTER);
        value.setBackground(kit.round(0x1AFFFFFF, 4));
        TextView plus = kit.pill("+", 0x33FFFFFF, Color.WHITE, null);
        TextView allBtn = kit.pill("все", 0x40B6FF3C, 0xFFB6FF3C, null);
        row.addView(minus, new LinearLayout.LayoutParams(kit.px(28), kit.px(28)));
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(kit.px(70), kit.px(28));
        vlp.setMargins(kit.px(5), 0, kit.px(5), 0);
        row.addView(value, vlp);
        row.addView(plus, new LinearLayout.LayoutParams(kit.px(28), kit.px(28)));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-2, kit.px(28));
        alp.setMargins(kit.px(8), 0, 0, 0);
        row.addView(allBtn, alp);
        card.addView(row);

        SeekBar bar = new SeekBar(kit.c);
        // The bar runs 0..max-1 and the value is progress + 1, so with max 20 a progress of 19
        // means 20 items.
        bar.setMax(max - 1);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.setMargins(0, kit.px(8), 0, kit.px(8));
        card.addView(bar, blp);

        // This holder gives the button lambdas one shared routine that writes the label and moves
        // the bar.
        final Runnable[] sync = new Runnable[1];
        sync[0] = () -> {
            value.setText(String.valueOf(cur[0]));
            // The bar is moved only when it disagrees with cur; setProgress from code reports
            // fromUser as false, which the listener ignores, so there is no feedback loop.
            if (bar.getProgress() != cur[0] - 1) bar.setProgress(cur[0] - 1);
        };
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int progress, boolean fromUser) {
                // Only drags update cur; moves made in code come from sync, which has already set
                // it.
                if (!fromUser) return;
                cur[0] = progress + 1;
                value.setText(String.valueOf(cur[0]));
            }
            public void onStartTrackingTouch(SeekBar b) {}
            public void onStopTrackingTouch(SeekBar b) {}
        });
        MzUi.tap(minus, () -> { if (cur[0] > 1) cur[0]--; sync[0].run(); });
        MzUi.tap(plus, () -> { if (cur[0] < max) cur[0]++; sync[0].run(); });
        MzUi.tap(allBtn, () -> { cur[0] = max; sync[0].run(); });
        // The first run shows the clamped start value and positions the bar.
        sync[0].run();

        card.addView(kit.button(buttonText, buttonColor, 0xFF11101C, () -> {
            // close runs first so onConfirm can open another popup.
            close();
            onConfirm.on(cur[0]);
        }), new LinearLayout.LayoutParams(-1, kit.px(27)));
    }

    void confirm(String text, String yes, int yesColor, Runnable onYes) {
        LinearLayout card = open(210);
        TextView t = kit.text(text, 10, Color.WHITE, kit.medium);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, 0, 0, kit.px(10));
        card.addView(t);
        card.addView(kit.button(yes, yesColor, 0xFF11101C, () -> {
            close();
            onYes.run();
        }), new LinearLayout.LayoutParams(-1, kit.px(27)));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, kit.px(27));
        clp.setMargins(0, kit.px(5), 0, 0);
        card.addView(kit.button("Нет", 0xFFBCC7D6, 0xFF11101C, this::close), clp);
    }

    /**
     * Each row reports its index in options, and the caller maps that index back to its item.
     */
    void pick(String title, List<String> options, IntCb onPick) {
        LinearLayout card = open(230);
        TextView head = kit.text(title, 11, 0xFFEEECD5, kit.black);
        head.setAllCaps(true);
        head.setPadding(0, 0, 0, kit.px(8));
        card.addView(head);

        ScrollView sv = new ScrollView(kit.c);
        LinearLayout list = kit.col();
        sv.addView(list);
        for (int i = 0; i < options.size(); i++) {
            final int idx = i;
            TextView row = kit.button(options.get(i), 0x26FFFFFF, Color.WHITE, () -> {
                close();
                onPick.on(idx);
            });
            row.setAllCaps(false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, kit.px(27));
            lp.setMargins(0, 0, 0, kit.px(4));
            list.addView(row, lp);
        }
        card.addView(sv, new LinearLayout.LayoutParams(-1,
                Math.min(kit.px(31) * options.size(), kit.px(190))));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, kit.px(27));
        clp.setMargins(0, kit.px(6), 0, 0);
        card.addView(kit.button("Закрыть", 0xFFBCC7D6, 0xFF11101C, this::close), clp);
    }

    /**
     * Here max is also the cash figure shown in the label, and a max of 0 or less turns off the
     * chip cap. The send button passes whatever parse returns to onSend, which is 0 for empty
     * input.
     */
    void money(String title, String preview, long preset, long max, String buttonText, LongCb onSend) {
        LinearLayout card = open(250);
        TextView head = kit.text(title, 11, 0xFFEEECD5, kit.black);
        head.setAllCaps(true);
        card.addView(head);
        if (preview != null && !preview.isEmpty()) {
            TextView line = kit.text(preview, 8.5f, 0x66EEECD5, kit.medium);
            line.setPadding(0, kit.px(2), 0, 0);
            card.addView(line);
        }
        EditText input = new EditText(kit.c);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_DONE);
        input.setSingleLine(true);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(0x66FFFFFF);
        input.setHint("0 ₽");
        input.setGravity(Gravity.CENTER);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * kit.sdp);
        input.setTypeface(kit.black);
        input.setBackground(kit.round(0x1AFFFFFF, 4));
        input.setPadding(0, 0, 0, 0);
        // A preset of 0 or less leaves the field empty so the hint shows.
        if (preset > 0) input.setText(String.valueOf(preset));
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(-1, kit.px(32));
        ilp.setMargins(0, kit.px(8), 0, kit.px(6));
        card.addView(input, ilp);

        LinearLayout quick = kit.row();
        long[] add = {1_000, 10_000, 100_000, 1_000_000};
        String[] lab = {"+1к", "+10к", "+100к", "+1 млн"};
        for (int i = 0; i < 4; i++) {
            // Captured per chip so each chip adds its own step.
            final long v = add[i];
            TextView chip = kit.pill(lab[i], 0x26FFFFFF, Color.WHITE, null);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, 8 * kit.sdp);
            chip.setPadding(kit.px(2), 0, kit.px(2), 0);
            MzUi.tap(chip, () -> {
                long cur = parse(input.getText().toString()) + v;
                // For example, with max 50000 and 45000 typed, "+10к" gives 55000, which is
                // written as 50000.
                if (max > 0 && cur > max) cur = max;
                input.setText(String.valueOf(cur));
            });
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, kit.px(22), 1);
            clp.setMargins(0, 0, kit.px(3), 0);
            quick.addView(chip, clp);
        }
        quick.addView(kit.pill("все", 0x40B6FF3C, 0xFFB6FF3C, () ->
                input.setText(String.valueOf(max))), new LinearLayout.LayoutParams(-2, kit.px(22)));
        card.addView(quick, new LinearLayout.LayoutParams(-1, -2));

        TextView have = kit.text("Наличными: " + InvKit.money(max), 8.5f, 0x66EEECD5, kit.medium);
        have.setPadding(0, kit.px(6), 0, kit.px(8));
        card.addView(have);

        card.addView(kit.button(buttonText, 0xFFB6FF3C, 0xFF11101C, () -> {
            long v = parse(input.getText().toString());
            close();
            onSend.on(v);
        }), new LinearLayout.LayoutParams(-1, kit.px(27)));
    }

    // Reads only the digits of the text; the result is capped at 100000000.
    static long parse(String s) {
        // "1 500 ₽" reads as 1500 and empty text reads as 0; checking the cap after every digit
        // keeps long input from overflowing the long.
        long v = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                v = v * 10 + (c - '0');
                if (v > 100000000L) return 100000000L;
            }
        }
        return v;
    }

    /**
     * Any exception from the input method service is swallowed, so closing a popup cannot throw
     * from here.
     */
    private static void hideKeyboard(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Callback for int results, either the chosen quantity or the picked index.
     */
    interface IntCb {
        void on(int value);
    }

    /**
     * Callback for the amount entered in the money popup.
     */
    interface LongCb {
        void on(long value);
    }
}
