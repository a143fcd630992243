/*
 * Turns a JSON payload into a list screen with a detail card for the selected row. onData parses
 * the payload into Item records, buildRows inflates one tappable row per item, and select
 * highlights a row and fills the card from that item's card object, falling back to the item's own
 * title and sub. items, rowViews and selected are shared state kept index-aligned: rowViews[i] is
 * the row for items[i], and selected indexes both. Card buttons come from the item's own array or
 * else the sheet-wide one, at most three, and a click passes the button id and the item id to
 * send.
 */
package com.meldarex.mobile.game.ui.mz;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.mz.MzButton;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Универсальный список с карточкой выбранной строки.
 * Левая часть: заголовок, подзаголовок, строки со значением. Правая: карточка выбранной строки
 * (заголовок, текст, строки карточки, до 3 кнопок). Строка выбирается тапом; при сохранении ввода
 * выбор держится по id строки, иначе берётся "sel" из данных. Пустой список показывает "empty".
 */
public class MzListScreen extends MzGameScreen {

    private TextView title, sub, empty;
    private LinearLayout rows, cardRows, cardButtons;
    private View card;
    private TextView cardTitle, cardText;
    /**
     * Rebuilt on each onData; rowViews is filled by buildRows in the same order, so one index
     * addresses both lists.
     */
    private final ArrayList<Item> items = new ArrayList<>();
    private final ArrayList<View> rowViews = new ArrayList<>();
    /**
     * Used when the selected item has no buttons of its own and when nothing is selected.
     */
    private JSONArray commonButtons;
    /**
     * -1 means no row is selected; onData reads it before rebuilding so the selection survives a
     * refresh.
     */
    private int selected = -1;

    // вход: {"tpl":"list", title, sub, items:[{id,title,sub,value,dim,card:{...},buttons:[...]}], sel, empty, buttons}
    @Override protected View onCreateView(LayoutInflater inflater, ViewGroup root) {
        View v = inflater.inflate(R.layout.mz_game_list, root, false);
        this.root = v;
        title = v.findViewById(R.id.list_title);
        sub = v.findViewById(R.id.list_sub);
        empty = v.findViewById(R.id.list_empty);
        rows = v.findViewById(R.id.list_rows);
        card = v.findViewById(R.id.list_card);
        cardTitle = v.findViewById(R.id.card_title);
        cardText = v.findViewById(R.id.card_text);
        cardRows = v.findViewById(R.id.card_rows);
        cardButtons = v.findViewById(R.id.card_buttons);
        MzUi.click(v.findViewById(R.id.list_close), this::requestClose);
        return v;
    }

    @Override protected void onData(JSONObject d, boolean keepInput) throws JSONException {
        // id выбранной строки запоминается до перестройки списка
        String keepId = null;
        // Read before items.clear(), because after the clear the old index would point into the
        // new list; the bounds check drops a stale index.
        if (keepInput && selected >= 0 && selected < items.size()) keepId = items.get(selected).id;
        // Null when the key is absent, so wanted stays null and the first row is chosen.
        String forcedSel = d.optString("sel", null);

        title.setText(d.optString("title"));
        sub.setText(d.optString("sub"));
        // optString without a fallback yields "" for a missing key, so an absent sub hides the
        // line.
        sub.setVisibility(d.optString("sub").isEmpty() ? View.GONE : View.VISIBLE);
        empty.setText(d.optString("empty", activity.getString(R.string.mz_game_empty)));
        commonButtons = d.optJSONArray("buttons");
        items.clear();
        JSONArray its = d.optJSONArray("items");
        if (its != null) for (int i = 0; i < its.length(); i++) {
            JSONObject o = its.optJSONObject(i);
            // Non-object entries are skipped, but the default id below still uses the array index:
            // for items [5, {...}] the only Item gets id "1".
            if (o == null) continue;
            Item it = new Item();
            // A supplied id can equal another entry's default index id; the search below takes the
            // first match.
            it.id = o.optString("id", String.valueOf(i));
            it.title = o.optString("title");
            it.sub = o.optString("sub");
            it.value = o.optString("value");
            it.dim = o.optBoolean("dim", false);
            it.card = o.optJSONObject("card");
            it.buttons = o.optJSONArray("buttons");
            items.add(it);
        }
        buildRows();
        // восстановить позицию: сперва прежний выбранный id, иначе "sel" из данных; не найдено — первая строка
        int sel = 0;
        // A kept id wins over "sel" even when it no longer exists; for example, kept "r4" missing
        // from the new list selects row 0, not the "sel" row.
        String wanted = keepId != null ? keepId : forcedSel;
        if (wanted != null) for (int i = 0; i < items.size(); i++)
            if (wanted.equals(items.get(i).id)) { sel = i; break; }
        // An empty list selects -1, which shows only the common buttons on the card.
        select(items.isEmpty() ? -1 : sel);
    }

    private void buildRows() {
        // Rows are always rebuilt from scratch, so each tap lambda holds the index that matches
        // the current items list.
        rows.removeAllViews();
        rowViews.clear();
        LayoutInflater inf = activity.getLayoutInflater();
        for (int i = 0; i < items.size(); i++) {
            final int idx = i;
            Item it = items.get(i);
            View row = inf.inflate(R.layout.mz_game_list_row, rows, false);
            ((TextView) row.findViewById(R.id.row_title)).setText(it.title);
            TextView s = row.findViewById(R.id.row_sub);
            s.setText(it.sub);
            s.setVisibility(it.sub.isEmpty() ? View.GONE : View.VISIBLE);
            TextView value = row.findViewById(R.id.row_value);
            value.setText(it.value);
            value.setVisibility(it.value.isEmpty() ? View.GONE : View.VISIBLE);
            // Dim rows are faded but stay tappable; only their buttons are disabled, in
            // buildButtons.
            row.setAlpha(it.dim ? 0.45f : 1f);
            MzUi.tap(row, () -> select(idx));
            rows.addView(row);
            rowViews.add(row);
        }
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets selected, repaints every row background, then either clears the card or fills it from
     * the item.
     */
    private void select(int idx) {
        selected = idx;
        for (int i = 0; i < rowViews.size(); i++)
            rowViews.get(i).setBackgroundResource(i == idx ? R.drawable.mz_game_row_selected : R.drawable.mz_game_row);
        if (idx < 0 || idx >= items.size()) {
            // Ничего не выбрано: карточка пустая, но общие кнопки листа (buttons) остаются видны
            card.setVisibility(commonButtons != null && commonButtons.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            cardTitle.setText(""); cardText.setText(""); cardRows.removeAllViews();
            // Empty item id and dim=false, so common buttons are clickable unless marked disabled.
            buildButtons(commonButtons, "", false);
            return;
        }
        card.setVisibility(View.VISIBLE);
        Item it = items.get(idx);
        // карточка берётся из item.card, а отсутствующие поля берём из самого item
        JSONObject c = it.card != null ? it.card : new JSONObject();
        cardTitle.setText(c.optString("title", it.title));
        String ct = c.optString("text", it.sub);
        cardText.setText(ct);
        cardText.setVisibility(ct.isEmpty() ? View.GONE : View.VISIBLE);
        cardRows.removeAllViews();
        JSONArray cr = c.optJSONArray("rows");
        // Each card row is a [key, value] array; non-array entries are skipped and a missing
        // element shows as "".
        if (cr != null) for (int i = 0; i < cr.length(); i++) {
            JSONArray r = cr.optJSONArray(i);
            if (r != null) cardRows.addView(kvRow(r.optString(0), r.optString(1)));
        }
        // An item's own buttons replace the common ones entirely; the two arrays are not merged.
        buildButtons(it.buttons != null ? it.buttons : commonButtons, it.id, it.dim);
    }

    /**
     * Builds one key/value line: the key takes the remaining width (weight 1), and the value wraps
     * its content and is aligned to the end.
     */
    private View kvRow(String k, String v) {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setPadding(0, sdp(com.intuit.sdp.R.dimen._3sdp), 0, sdp(com.intuit.sdp.R.dimen._3sdp));
        TextView tk = text(k, 0x99FFFFFF, R.font.montserrat_medium);
        TextView tv = text(v, 0xFFFFFFFF, R.font.montserrat_bold);
        tv.setGravity(Gravity.END);
        r.addView(tk, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        r.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return r;
    }

    private TextView text(String s, int color, int font) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextColor(color);
        // Size is given in pixels taken from the sdp dimension, so it scales with the screen.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(com.intuit.sdp.R.dimen._9sdp));
        // If the font cannot be loaded, the TextView keeps its default typeface.
        try {
            Typeface f = ResourcesCompat.getFont(activity, font);
            if (f != null) t.setTypeface(f);
        } catch (Throwable ignored) {}
        return t;
    }

    private void buildButtons(JSONArray btns, String id, boolean dim) {
        // ряд кнопок чистится всегда; нет кнопок — ряд скрывается
        cardButtons.removeAllViews();
        // Null hides the row; an empty array leaves it visible with no buttons.
        if (btns == null) { cardButtons.setVisibility(View.GONE); return; }
        cardButtons.setVisibility(View.VISIBLE);
        // At most three buttons. Null entries still count toward the cap, so [null, a, b, c] shows
        // only a and b.
        int n = Math.min(3, btns.length());
        for (int i = 0; i < n; i++) {
            JSONObject b = btns.optJSONObject(i);
            if (b == null) continue;
            final String bid = b.optString("id");
            // Only "outline" and "dim" change the look; "accent" and any unknown style keep
            // MzButton's defaults.
            String style = b.optString("style", "accent");
            final boolean disabled = b.optBoolean("disabled", false);
            MzButton mb = new MzButton(activity);
            mb.setText(b.optString("text", bid));
            mb.setAllCaps(true);
            mb.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(com.intuit.sdp.R.dimen._10sdp));
            try { Typeface f = ResourcesCompat.getFont(activity, R.font.montserrat_black);
                if (f != null) mb.setTypeface(f); } catch (Throwable ignored) {}
            if ("outline".equals(style)) { mb.setOutlined(true);
                mb.setBackColour(0x99FFFFFF); mb.setTextColor(0xFFFFFFFF); }
            else if ("dim".equals(style)) { mb.setBackColour(0x33FFFFFF); mb.setTextColor(0xFFFFFFFF);
                mb.setOutlined(true); }
            // Zero width with weight 1 splits the row equally between the buttons.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            // The margin goes only between buttons, never before the first one.
            if (i > 0) lp.setMarginStart(sdp(com.intuit.sdp.R.dimen._8sdp));
            cardButtons.addView(mb, lp);
            // A dim item disables every one of its buttons; otherwise the click sends this
            // button's id together with the item id captured here.
            if (!dim && !disabled) MzUi.click(mb, () -> send(bid, id)); else mb.setEnabled(false);
        }
    }

    private int sdp(int res) { return activity.getResources().getDimensionPixelSize(res); }

    private static final class Item {
        String id, title, sub, value;
        boolean dim;
        JSONObject card;
        JSONArray buttons;
    }

    // ── демо-данные для галереи: n строк списка ──
    static String demo(int n) {
        try {
            JSONObject o = new JSONObject();
            o.put("tpl", "list");
            o.put("title", n > 10 ? "Проверка канала" : "Работа");
            o.put("sub", n > 10 ? n + " строк одним сообщением" : "Вакансии рядом с вами");
            JSONArray items = new JSONArray();
            String[] who = {"Курьер", "Механик", "Таксист", "Дальнобойщик", "Повар", "Охранник", "Продавец", "Грузчик"};
            for (int i = 0; i < n; i++) {
                JSONObject it = new JSONObject();
                it.put("id", "r" + i);
                it.put("title", who[i % who.length] + (n > 10 ? " #" + (i + 1) : ""));
                it.put("sub", (i % 3 == 0 ? "Свободно 2 места" : "Смена 20 минут"));
                long pay = 1200 + i * 150;
                it.put("value", MzUi.money(pay) + " ₽");
                if (i == 5) it.put("dim", true);
                JSONObject card = new JSONObject();
                card.put("text", "Развозите заказы по району. Платят за каждую доставку, стаж растет с каждой сменой.");
                JSONArray rows = new JSONArray();
                rows.put(new JSONArray().put("Зарплата").put(MzUi.money(pay) + " ₽"));
                rows.put(new JSONArray().put("Стаж").put(String.valueOf(40 + i + 1)));
                rows.put(new JSONArray().put("Нужен уровень").put(String.valueOf(1 + (i % 4))));
                card.put("rows", rows);
                it.put("card", card);
                items.put(it);
            }
            o.put("items", items);
            JSONArray btns = new JSONArray();
            btns.put(new JSONObject().put("id", "take").put("text", "Устроиться"));
            btns.put(new JSONObject().put("id", "route").put("text", "Маршрут").put("style", "outline"));
            btns.put(new JSONObject().put("id", "info").put("text", "Подробнее").put("style", "dim"));
            o.put("buttons", btns);
            return o.toString();
        } catch (JSONException e) {
            // A JSON error falls back to a bare list payload with no items.
            return "{\"tpl\":\"list\"}";
        }
    }

}
