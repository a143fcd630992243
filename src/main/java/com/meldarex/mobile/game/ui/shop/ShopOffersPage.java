/*
 * Shows the shop's bundle offers as cards in a horizontally scrolling row. build() creates the
 * empty row. onData parses the offers with ShopData.offers and rebuilds every card. onBalance
 * rebuilds them again so that prices follow screen.bal. fill() dereferences row without a null
 * check, so build() must run before the first onData.
 */
package com.meldarex.mobile.game.ui.shop;

import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class ShopOffersPage extends ShopPage {
    private List<ShopData.Offer> offers = new ArrayList<>();
    private LinearLayout row;

    ShopOffersPage(MzShopScreen screen) { super(screen); }
    @Override String sec() { return "offers"; }
    @Override String title() { return "Эксклюзивные предложения"; }

    @Override View build() {
        // 3 карточки на ширину, остальные листаются горизонтально
        ShopKit.Percent box = new ShopKit.Percent(kit.c);
        HorizontalScrollView hs = new HorizontalScrollView(kit.c);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setOverScrollMode(View.OVER_SCROLL_NEVER);
        row = new LinearLayout(kit.c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        hs.addView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        box.add(hs, 0.0466f, 0.21f, 0.9534f, 0.965f);
        return box;
    }

    @Override void onData(JSONObject data) {
        offers = ShopData.offers(data);
        fill();
    }
    /**
     * Rebuilding is skipped before build() has created the row and while there are no offers. Each
     * card reads screen.bal when it is made, so a balance or discount change only shows after this
     * refill.
     */
    @Override void onBalance() { if (row != null && !offers.isEmpty()) fill(); }

    private void fill() {
        // Clearing first keeps repeated onData or onBalance calls from stacking duplicate cards.
        row.removeAllViews();
        // Three cards share 0.9068 of the screen width. For example, 1080 pixels gives 1080 ×
        // 0.9068 / 3 ≈ 326.4, minus kit.px(6). The subtraction leaves room for the kit.px(8) gap
        // placed before every card after the first.
        int cw = Math.round(kit.c.getResources().getDisplayMetrics().widthPixels
                * 0.9068f / 3f - kit.px(6));
        for (int i = 0; i < offers.size(); i++) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(cw,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            if (i > 0) p.leftMargin = kit.px(8);
            row.addView(card(offers.get(i)), p);
        }
    }

    private View card(final ShopData.Offer offer) {
        LinearLayout c = new LinearLayout(kit.c);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(kit.px(7), kit.px(6), kit.px(7), kit.px(7));
        c.setBackground(kit.grad(0x33B352FF, 0x1A0C1920, 3f, 0x66B352FF));

        TextView nm = kit.line(offer.name, 13f, -1, kit.black);
        nm.setAllCaps(true);
        c.addView(nm);
        TextView ds = kit.text(offer.desc, 7.5f, 0x99FFFFFF, kit.medium);
        LinearLayout.LayoutParams pd = new LinearLayout.LayoutParams(-1, -2);
        pd.topMargin = kit.px(2);
        c.addView(ds, pd);

        // вещи набора - мини-плитки в 2 столбца
        LinearLayout items = new LinearLayout(kit.c);
        items.setOrientation(LinearLayout.VERTICAL);
        LinearLayout prowTile = null;
        // Even indexes start a new row. Each row has weight 1, so rows split the height equally.
        // Odd indexes join the current row with a kit.px(3) gap. Three items give the rows [0, 1]
        // and [2].
        for (int i = 0; i < offer.items.size(); i++) {
            if (i % 2 == 0) {
                prowTile = new LinearLayout(kit.c);
                LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(-1, 0, 1f);
                if (i > 0) pr.topMargin = kit.px(3);
                items.addView(prowTile, pr);
            }
            LinearLayout.LayoutParams pt = ShopKit.weight();
            if (i % 2 == 1) pt.leftMargin = kit.px(3);
            prowTile.addView(kit.prizeTile(offer.items.get(i), null, 6.5f), pt);
        }
        // With an odd item count, an empty weighted view fills the last row. This keeps the lone
        // tile at half width instead of stretching it across the card.
        if (offer.items.size() % 2 == 1 && prowTile != null) {
            LinearLayout.LayoutParams filler = ShopKit.weight();
            filler.leftMargin = kit.px(3);
            prowTile.addView(new View(kit.c), filler);
        }
        LinearLayout.LayoutParams pi = new LinearLayout.LayoutParams(-1, 0, 1f);
        pi.topMargin = kit.px(5);
        c.addView(items, pi);

        LinearLayout price = new LinearLayout(kit.c);
        price.setGravity(Gravity.CENTER_VERTICAL);
        price.addView(kit.mgAmount(screen.bal.price(offer.price), 11f, -1));
        // When the balance has a positive discount, the undiscounted price is shown struck through
        // next to the discounted amount.
        if (screen.bal.disc > 0) {
            TextView old = kit.line(" " + ShopKit.money(offer.price), 8f, 0xFFFDC433,
                    kit.bold);
            old.setPaintFlags(old.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            price.addView(old);
        }
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, -2);
        pp.topMargin = kit.px(5);
        c.addView(price, pp);

        TextView buy;
        // A bought offer gets a dimmed button with no click handler, so it cannot be bought again.
        if (offer.bought) {
            buy = kit.button("Куплено", 2, 8.5f);
            buy.setAlpha(0.6f);
        } else {
            buy = kit.button("Купить набор", 0, 8.5f);
            // The purchase is sent as screen.act("offer", offer.key) only after the user accepts
            // the confirmation. The dialog shows the discounted price.
            ShopKit.click(buy, () -> screen.confirm(
                    "Купить набор «" + offer.name + "»?",
                    "Все из набора выдается сразу. Если вещь уже есть - "
                            + "вместо нее MG.",
                    screen.bal.price(offer.price), "Купить", () -> screen.act("offer",
                            offer.key)));
        }
        LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(-1, kit.px(20));
        pb.topMargin = kit.px(4);
        c.addView(buy, pb);
        return c;
    }
}
