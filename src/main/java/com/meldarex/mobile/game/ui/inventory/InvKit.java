package com.meldarex.mobile.game.ui.inventory;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.mz.MzUi;

import org.json.JSONArray;

/**
 * View and format kit of the inventory windows. Every size is given in design units of one
 * _1sdp each, so the windows scale with the screen; text sizes use the same scale in raw pixels.
 */
final class InvKit {

    /** Cell background of an empty or plain slot, and of each item tier 1..3 in the bag grid. */
    private static final int CELL_BG = 0x1AFFFFFF;
    private static final int[] TIER_BG = {CELL_BG, 0x332E8BFF, 0x33A24BFF, 0x33FFB300};
    /** Move source: lime fill with a lime outline. */
    private static final int MOVE_BG = 0x40B6FF3C;
    private static final int MOVE_LINE = 0xFFB6FF3C;

    final Context c;
    /** Pixels per design unit. */
    final float sdp;
    final Typeface black, bold, medium;

    InvKit(Activity activity) {
        c = activity;
        sdp = activity.getResources().getDimension(R.dimen._1sdp);
        black = font(activity, R.font.montserrat_black);
        bold = font(activity, R.font.montserrat_bold);
        medium = font(activity, R.font.montserrat_medium);
    }

    private static Typeface font(Context ctx, int resId) {
        try {
            Typeface t = ResourcesCompat.getFont(ctx, resId);
            if (t != null) return t;
        } catch (Exception ignored) {
        }
        return Typeface.DEFAULT_BOLD;
    }

    /** Design units to whole pixels, e.g. with sdp 2.5, px(5) is 13. */
    int px(float units) { return Math.round(units * sdp); }

    LinearLayout col() {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    LinearLayout row() {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    Drawable round(int argb, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(argb);
        g.setCornerRadius(radius * sdp);
        return g;
    }

    TextView text(String s, float size, int color, Typeface face) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(face);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * sdp);
        t.setIncludeFontPadding(false);
        return t;
    }

    /** Small rounded label; a tap action is wired only when one is given. */
    TextView pill(String s, int bg, int fg, Runnable onTap) {
        TextView t = text(s, 8.5f, fg, bold);
        t.setGravity(Gravity.CENTER);
        t.setAllCaps(true);
        t.setPadding(px(7), 0, px(7), 0);
        t.setBackground(round(bg, 4));
        if (onTap != null) MzUi.tap(t, onTap);
        return t;
    }

    /** Full-size action button; the caller gives its height through the layout params. */
    TextView button(String s, int bg, int fg, Runnable onTap) {
        TextView t = text(s, 10, fg, bold);
        t.setGravity(Gravity.CENTER);
        t.setAllCaps(true);
        t.setSingleLine(true);
        t.setPadding(px(8), 0, px(8), 0);
        t.setBackground(round(bg, 4));
        MzUi.tap(t, onTap);
        return t;
    }

    /** Spacer for a LinearLayout; it carries its own layout params, so addView(v) is enough. */
    View space(float w, float h) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(px(w), px(h)));
        return v;
    }

    /** One square item cell of the given side: icon, dimming mark and count. */
    Cell cell(float size) {
        FrameLayout f = new FrameLayout(c);
        f.setBackground(round(CELL_BG, 4));
        ImageView icon = new ImageView(c);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = px(size * 0.14f);
        f.addView(icon, new FrameLayout.LayoutParams(-1, -1));
        ((FrameLayout.LayoutParams) icon.getLayoutParams()).setMargins(pad, pad, pad, pad);
        // The mark lies over the icon but under the count, so a marked cell still shows its count.
        View mark = new View(c);
        mark.setBackground(round(0x99000000, 4));
        mark.setVisibility(View.GONE);
        f.addView(mark, new FrameLayout.LayoutParams(-1, -1));
        TextView count = text("", Math.max(6f, size * 0.17f), Color.WHITE, bold);
        count.setShadowLayer(2f, 0f, 1f, 0xCC000000);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        cp.setMargins(0, 0, px(3), px(2));
        f.addView(count, cp);
        return new Cell(f, icon, mark, count);
    }

    /**
     * Shows def (null = empty cell) with qty in the cell. The count is shown only above 1. A move
     * source gets the lime frame; with tiers set, an item's cell is tinted by its tier.
     */
    void bind(Cell cell, Def def, int qty, boolean moveSource, boolean tiers) {
        cell.mark.setVisibility(View.GONE);
        if (def == null) {
            cell.icon.setImageDrawable(null);
            cell.count.setText("");
        } else {
            cell.icon.setImageResource(icon(def.code));
            cell.count.setText(qty > 1 ? MzUi.money(qty) : "");
        }
        if (moveSource) {
            GradientDrawable g = (GradientDrawable) round(MOVE_BG, 4);
            g.setStroke(Math.max(1, px(1.5f)), MOVE_LINE);
            cell.root.setBackground(g);
        } else {
            int tier = def != null && tiers ? Math.max(0, Math.min(3, def.tier)) : 0;
            cell.root.setBackground(round(TIER_BG[tier], 4));
        }
    }

    /** Item definitions by id from rows [id, name, code, kind, stack, grams, desc, tier, price]. */
    static SparseArray<Def> defs(JSONArray rows) {
        SparseArray<Def> out = new SparseArray<>();
        if (rows == null) return out;
        for (int i = 0; i < rows.length(); i++) {
            JSONArray r = rows.optJSONArray(i);
            if (r == null) continue;
            Def d = new Def();
            d.name = r.optString(1, "");
            d.code = r.optString(2, "");
            d.kind = r.optString(3, "");
            d.weight = r.optInt(5);
            d.desc = r.optString(6, "");
            d.tier = r.optInt(7);
            out.put(r.optInt(0), d);
        }
        return out;
    }

    /** Icon of an item code; unknown codes get the generic one. */
    static int icon(String code) {
        if (code == null) return R.drawable.mz_inv_item_unknown;
        switch (code) {
            case "medkit": return R.drawable.mz_inv_item_medkit;
            case "repair": return R.drawable.mz_inv_item_repair;
            case "canister": return R.drawable.mz_inv_item_canister;
            case "burger": return R.drawable.mz_inv_item_burger;
            case "water": return R.drawable.mz_inv_item_water;
            case "chips": return R.drawable.mz_inv_item_chips;
            case "armour": return R.drawable.mz_inv_item_armour;
            case "metal": return R.drawable.mz_inv_item_metal;
            case "chem": return R.drawable.mz_inv_item_chem;
            case "bio": return R.drawable.mz_inv_item_bio;
            case "artifact": return R.drawable.mz_inv_item_artifact;
            default: return R.drawable.mz_inv_item_unknown;
        }
    }

    /** Grouped digits with the rouble sign: 25000 → "25 000 ₽". */
    static String money(long v) {
        return MzUi.money(v) + " \u20bd";
    }

    /** Grams as kilograms without the unit, at most two decimals: 13550 → "13.55", 30000 → "30". */
    static String kg(int grams) {
        long h = Math.round(grams / 10.0);
        long whole = h / 100, frac = h % 100;
        if (frac == 0) return String.valueOf(whole);
        if (frac % 10 == 0) return whole + "." + frac / 10;
        return whole + "." + (frac < 10 ? "0" : "") + frac;
    }

    /** Views of one item cell. */
    static final class Cell {
        final View root;
        final ImageView icon;
        final View mark;
        final TextView count;

        Cell(View root, ImageView icon, View mark, TextView count) {
            this.root = root;
            this.icon = icon;
            this.mark = mark;
            this.count = count;
        }
    }

    /** One item definition. */
    static final class Def {
        String name = "";
        String code = "";
        String kind = "";
        String desc = "";
        /** Weight of one piece in grams. */
        int weight;
        /** Rarity tier 0..3. */
        int tier;

        /** Filter group: 1 heal and food, 2 for the car, 3 everything else. */
        int group() {
            switch (kind) {
                case "heal":
                case "food":
                case "drink":
                    return 1;
                case "repair":
                case "fuel":
                    return 2;
                default:
                    return 3;
            }
        }

        /** Label of the "use" action, or null when the item cannot be used (resources). */
        String useText() {
            switch (kind) {
                case "heal": return "Вылечиться";
                case "food": return "Съесть";
                case "drink": return "Выпить";
                case "repair": return "Починить";
                case "fuel": return "Заправить";
                case "armour": return "Надеть";
                case "res": return null;
                default: return "Использовать";
            }
        }
    }
}
