/*
 * Builds the VIP page of the shop: `build()` places an empty horizontal row, and `onData()` later
 * fills it from server JSON, so `build()` must run first. `onData` stores the tier list, the
 * seconds remaining on the current VIP and the period length, then `fill()` rebuilds up to three
 * cards. Each card compares the player's tier in `s.bal.vip` with its own tier to choose between a
 * renew button with remaining time, an inert dimmed button, or a buy button. Buying or renewing
 * asks `s.confirm` first and only then sends `s.act("vip", tier)`.
 */
package com.meldarex.mobile.game.ui.shop;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Страница VIP в магазине: три карточки уровней. */
final class ShopVipPage extends ShopPage {

    /**
     * Replaced on every `onData`; the order of this list decides which colour and icon each card
     * gets.
     */
    private List<ShopData.Vip> vips = new ArrayList<>();
    /**
     * `left` is seconds remaining on the active VIP, read by `daysLeft()`; `days` is the offered
     * period and keeps its last value, starting at 30, when a response omits it.
     */
    private int left, days = 30;
    private LinearLayout row;

    /**
     * Per-card colours indexed by card position 0..2, not by tier value.
     */
    private static final int[]
            TOP = {0x1AFF7439, 0x1AFFFDF4, 0x1AFFD339},
            BOTTOM = {0x1A653920, 0x1A4F4F4F, 0x1A655620},
            STROKE = {0xFFFF7439, 0xFFC5C5C5, 0xFFFFD339};

    /**
     * Only three entries, which is why `fill()` stops after three cards.
     */
    private static final int[] ICON = {
            R.drawable.mz_shop_vip_bronze,
            R.drawable.mz_shop_vip_silver,
            R.drawable.mz_shop_vip_gold};

    ShopVipPage(MzShopScreen s) { super(s); }

    @Override String title() { return "VIP"; }
    @Override String sec() { return "vip"; }

    @Override View build() {
        ShopKit.Percent p = new ShopKit.Percent(k.c);
        row = new LinearLayout(k.c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        p.add(row, 0.0466f, 0.210f, 0.9534f, 0.965f);
        return p;
    }

    /**
     * Clears and rebuilds all cards on each data update; equal weights split the row width evenly,
     * with an 8px gap before every card but the first.
     */
    private void fill() {
        row.removeAllViews();
        for (int i = 0; i < vips.size() && i < 3; i++) {
            LinearLayout.LayoutParams lp = ShopKit.weight();
            if (i > 0) lp.leftMargin = k.px(8);
            row.addView(card(vips.get(i), i), lp);
        }
    }

    private View card(final ShopData.Vip v, int idx) {
        LinearLayout card = new LinearLayout(k.c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(k.px(8), k.px(7), k.px(8), k.px(7));
        card.setBackground(k.grad(0x10000000 | TOP[idx], 0x10000000 | BOTTOM[idx],
                3, STROKE[idx]));

        LinearLayout top = new LinearLayout(k.c);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = k.line(v.title + " vip", 15, v.color, k.black);
        t.setAllCaps(true);
        top.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(k.image(ICON[idx], ImageView.ScaleType.FIT_CENTER),
                new LinearLayout.LayoutParams(k.px(22), k.px(22)));
        card.addView(top);

        LinearLayout perks = new LinearLayout(k.c);
        perks.setOrientation(LinearLayout.VERTICAL);
        for (String perk : v.perks) {
            LinearLayout rowL = new LinearLayout(k.c);
            rowL.addView(k.line("•", 9, v.color, k.black),
                    new LinearLayout.LayoutParams(k.px(7), -2));
            TextView tx = k.text(perk, 7.5f, 0xD9FFFFFF, k.medium);
            tx.setLineSpacing(0, 1.1f);
            rowL.addView(tx, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = k.px(4);
            perks.addView(rowL, lp);
        }
        // Height 0 with weight 1 lets the perk list take the card's spare height, so the price
        // strip and button sit at the bottom of each card.
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, 0, 1);
        plp.topMargin = k.px(4);
        card.addView(perks, plp);

        // With `s.bal.vip` at 2, the tier-2 card is `mine`, the tier-1 card is `higher` and the
        // tier-3 card gets a plain buy button.
        boolean mine = s.bal.vip == v.tier;
        boolean higher = s.bal.vip > v.tier;

        if (mine) {
            card.addView(k.line("Активен · осталось " + daysLeft(), 8.5f,
                    0xFF72FF50, k.black));
        }
        LinearLayout price = new LinearLayout(k.c);
        price.setGravity(Gravity.CENTER_VERTICAL);
        price.setPadding(k.px(4), k.px(2), k.px(4), k.px(2));
        price.setBackground(k.round(0x40221E15, 2));
        price.addView(k.mgAmount(v.price, 9, v.color));
        price.addView(k.line(" / " + days + " дней", 7.5f, 0x99FFFFFF, k.bold));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
        clp.topMargin = k.px(4);
        card.addView(price, clp);

        TextView btn;
        if (higher) {
            btn = k.button("Действует уровень выше", 2, 7.5f);
            btn.setAlpha(0.6f);
        } else {
            btn = k.button((mine ? "Продлить на " : "Купить на ") + days + " дней", 0, 8);
            // Copied into a final local so the click lambdas can pick the renew or buy wording.
            final boolean renew = mine;
            ShopKit.click(btn, () -> s.confirm(
                    v.title + " VIP на " + days + " дней?",
                    renew ? "Срок продлится с текущего окончания." : "Цвет ника и скидка включатся сразу.",
                    v.price, renew ? "Продлить" : "Купить", () ->
                    s.act("vip", String.valueOf(v.tier))));
        }
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, k.px(20));
        blp.topMargin = k.px(5);
        card.addView(btn, blp);
        return card;
    }

    /**
     * Whole days when at least one remains, otherwise hours with a floor of one: 200000 s gives "2
     * дн.", 5000 s gives "1 ч.", and 0 s also shows "1 ч.".
     */
    private String daysLeft() {
        int d = left / 86400;
        if (d > 0) return d + " дн.";
        return Math.max(1, left / 3600) + " ч.";
    }

    @Override void onData(JSONObject root) {
        vips = ShopData.vips(root);
        left = root.optInt("left");
        days = root.optInt("days", days);
        fill();
    }
}
