/*
 * Builds a two-column character page whose views are created once in buildBody and kept in fields,
 * then filled in place by onServer from each server reply. The left column holds a level ring with
 * the level number drawn over it, the name and ID, a weighted XP bar and three money rows. The
 * right column is a scrolling grid of stat cards, rebuilt from the reply's "rows" array. buildBody
 * must run before onServer, because onServer dereferences every one of these fields.
 */
package com.meldarex.mobile.game.ui.usermenu;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The character statistics page: a level ring, XP bar and money figures on the left,
 * a grid of server-provided stat cards on the right.
 */
final class UmCharScreen extends UmScreen {

    /**
     * These views are kept so that onServer can change their text and weights without rebuilding
     * the profile column.
     */
    private TextView name;
    private TextView id;
    private TextView level;
    private UmPercent.Ring ring;
    /**
     * Its two children are weighted; onServer reads the second one back with getChildAt(1), so the
     * order in which they are added matters.
     */
    private LinearLayout xpBar;
    private View xpFill;
    private TextView xpText;
    private TextView cash;
    private TextView bank;
    private TextView mg;
    private LinearLayout grid;

    @Override protected String title() { return "Статистика персонажа"; }

    @Override protected View buildBody() {
        Activity a = activity;
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout profile = new LinearLayout(a);
        profile.setOrientation(LinearLayout.VERTICAL);
        profile.setGravity(Gravity.CENTER_HORIZONTAL);
        profile.setPadding(k.px(10), k.px(12), k.px(10), k.px(10));
        profile.setBackground(k.box(0xE0161A13, 0x66B6FF3C, 1, 4));

        FrameLayout levelBox = new FrameLayout(a);
        // The ring goes into the FrameLayout first, so ringCenter with the level text is drawn
        // over it.
        ring = new UmPercent.Ring(a, 0x33FFFFFF, 0xFFB6FF3C, k.px(3), k.px(4));
        levelBox.addView(ring, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout ringCenter = new LinearLayout(a);
        ringCenter.setOrientation(LinearLayout.VERTICAL);
        ringCenter.setGravity(Gravity.CENTER);
        level = k.text("-", 24f, 0xFFB6FF3C, k.black);
        ringCenter.addView(level, new LinearLayout.LayoutParams(-2, -2));
        ringCenter.addView(k.text("УРОВЕНЬ", 6f, 0xCCB6FF3C, k.black), new LinearLayout.LayoutParams(-2, -2));
        levelBox.addView(ringCenter, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        profile.addView(levelBox, new LinearLayout.LayoutParams(k.px(66), k.px(66)));

        name = k.line("Загрузка..", 10f, 0xFFFFFFFF, k.black); name.setGravity(Gravity.CENTER);
        profile.addView(name, top(-1, 8));
        id = k.line("", 7f, 0x99FFFFFF, k.medium); id.setGravity(Gravity.CENTER);
        profile.addView(id, top(-1, 2));

        xpBar = new LinearLayout(a);
        xpBar.setBackground(UmKit.round(0x26FFFFFF, k.sdp * 3));
        xpFill = new View(a); xpFill.setBackground(UmKit.round(0xFFB6FF3C, k.sdp * 3));
        // xpFill starts at weight 0 and xpRest at weight 1, so the bar shows empty until a reply
        // sets the real weights.
        xpBar.addView(xpFill, new LinearLayout.LayoutParams(0, -1, 0));
        View xpRest = new View(a);
        xpBar.addView(xpRest, new LinearLayout.LayoutParams(0, -1, 1));
        profile.addView(xpBar, new LinearLayout.LayoutParams(-1, k.px(5)) {{ topMargin = k.px(8); }});
        xpText = k.line("", 6.5f, 0x99FFFFFF, k.medium); xpText.setGravity(Gravity.CENTER);
        profile.addView(xpText, top(-1, 3));

        View line = new View(a); line.setBackgroundColor(0x1AFFFFFF);
        // Math.max keeps the divider at least 1 high even if k.px(0.8f) comes out as 0.
        profile.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, k.px(0.8f))) {{ topMargin = k.px(9); }});
        cash = money(profile, "Наличные");
        bank = money(profile, "Банк");
        mg = money(profile, "Orvelin coin");
        // Both columns use a base width of 0, so the weights split the width between them, 30% to
        // the profile and 70% to the scroll.
        root.addView(profile, new LinearLayout.LayoutParams(0, -1, .30f));

        ScrollView scroll = new ScrollView(a); scroll.setVerticalScrollBarEnabled(false);
        grid = new LinearLayout(a); grid.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(grid, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(0, -1, .70f);
        scrollLp.leftMargin = k.px(10);
        root.addView(scroll, scrollLp);
        return root;
    }

    /**
     * Full width or the given w, height set to wrap content, and a top margin taken from k.px(dp).
     */
    private LinearLayout.LayoutParams top(int w, float dp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, -2); p.topMargin = k.px(dp); return p;
    }

    /** One money figure: muted label with the value bolded to its right. */
    private TextView money(LinearLayout into, String label) {
        // The label has weight 1 so it pushes the value to the right edge; only the value view is
        // returned, because onServer updates only the number.
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(k.line(label, 7f, 0x99FFFFFF, k.medium), new LinearLayout.LayoutParams(0, -2, 1));
        TextView value = k.line("-", 8f, 0xFFFFFFFF, k.bold);
        row.addView(value, new LinearLayout.LayoutParams(-2, -2));
        into.addView(row, top(-1, 6));
        return value;
    }

    /**
     * An empty object is ignored, so the views keep their previous values.
     */
    @Override protected void onServer(JSONObject p, boolean dialog) {
        if (p.length() == 0) return;
        name.setText(p.optString("name", "").replace('_', ' '));
        id.setText("ID " + p.optInt("id", 0));
        // xpNeed is clamped to at least 1 so the division below can't divide by zero; missing
        // fields default to level 1 and 0 XP.
        int lv = p.optInt("lvl", 1), xp = p.optInt("xp", 0), xpNeed = Math.max(1, p.optInt("need", 1));
        level.setText(String.valueOf(lv));
        // The ratio is clamped to 0..1; for example xp 150 and need 400 give 0.375, so the fill
        // gets weight 0.375 and the rest 0.625, filling 37.5% of the bar, and any xp above need
        // gives a full bar.
        float progress = Math.max(0f, Math.min(1f, xp / (float) xpNeed));
        ring.setProgress(progress);
        LinearLayout.LayoutParams fill = (LinearLayout.LayoutParams) xpFill.getLayoutParams(); fill.weight = progress;
        LinearLayout.LayoutParams rest = (LinearLayout.LayoutParams) xpBar.getChildAt(1).getLayoutParams(); rest.weight = 1 - progress;
        // Changing the weights on the existing LayoutParams objects doesn't by itself trigger a
        // new layout, so one is requested explicitly.
        xpBar.requestLayout();
        xpText.setText(xp + " / " + xpNeed + " опыта до " + (lv + 1) + " уровня");
        cash.setText(UmKit.money(p.optLong("cash", 0)) + " ₽");
        bank.setText(UmKit.money(p.optLong("bank", 0)) + " ₽");
        mg.setText(UmKit.money(p.optLong("mg", 0)) + " MG");
        // The grid is cleared before the rows check, so a reply without "rows" leaves it empty
        // rather than stale.
        grid.removeAllViews();
        // Stat cards are rebuilt from rows of [label, value], three per line.
        JSONArray rows = p.optJSONArray("rows");
        if (rows == null) return;
        LinearLayout current = null;
        int shown = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            // Entries that aren't arrays are skipped without counting toward shown, so they leave
            // no gap in the grid.
            if (row == null) continue;
            // A new horizontal row starts at every third shown card; only rows after the first get
            // a top margin.
            if (shown % 3 == 0) {
                current = new LinearLayout(activity); current.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, k.px(40));
                if (shown > 0) rp.topMargin = k.px(8);
                grid.addView(current, rp);
            }
            LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(k.px(9), k.px(4), k.px(9), k.px(4));
            card.setBackground(k.box(0xE0161A13, 0x1AFFFFFF, .8f, 4));
            card.addView(k.line(row.optString(0), 6.5f, 0x99FFFFFF, k.medium), new LinearLayout.LayoutParams(-1, -2));
            card.addView(k.line(row.optString(1), 10f, 0xFFFFFFFF, k.black), top(-1, 3));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -1, 1);
            // Only the second and third cards in a row get a left margin, so the first card sits
            // flush with the edge.
            if (shown % 3 > 0) cp.leftMargin = k.px(8);
            current.addView(card, cp);
            shown++;
        }
        // Pads the last row with weighted spacers so its cards keep the width of cards in full
        // rows; 7 cards give 7 % 3 = 1 and (3 - 1) % 3 = 2 spacers, and 6 cards give 0. When no
        // card was shown, current is null and the loop adds nothing.
        int missing = (3 - shown % 3) % 3;
        for (int i = 0; i < missing && current != null; i++) { LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, -1, 1); sp.leftMargin = k.px(8); current.addView(new View(activity), sp); }
    }
}
