/*
 * Shows a complaint inbox filtered by a column of tabs, plus a modal form for filing a new
 * complaint. select clears the list and sends "open" with the tab key. onServer handles each
 * reply: "created" empties and closes the form, and "items" rebuilds the cards only when the
 * reply's "f" matches the selected tab. The modal is layered over the inbox in the root
 * FrameLayout and starts hidden, and onBack closes it before anything else. submit blocks double
 * sends with the sending flag and a sequence-tagged timeout that re-enables the button.
 */
package com.meldarex.mobile.game.ui.usermenu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldarex.mobile.launcher.mz.MzUi;

import org.json.JSONArray;
import org.json.JSONObject;

/** Complaint inbox and modal composer. */
final class UmComplaintsScreen extends UmScreen {
    /**
     * Each pair is a key and a label. The key is sent to the server and compared with the reply's
     * "f", and the array order fixes the order of the tabs array.
     */
    private static final String[][] FILTERS = {
        {"all", "Все жалобы"},
        {"new", "Создано"},
        {"comment", "Получен комментарий"},
        {"done", "Рассмотрено"},
        {"on_me", "На меня"},
        {"from_me", "От меня"}
    };

    /**
     * The selected filter key, also returned by openArg.
     */
    private String filter = "all";
    private final TextView[] tabs = new TextView[FILTERS.length];
    private LinearLayout list;
    private TextView empty;

    private FrameLayout modal;
    private EditText nick;
    private EditText rules;
    private EditText text;
    /**
     * The form's submit button, whose label onServer and the timeout restore. The side panel's
     * "create" button in buildBody is a separate local that only opens the modal.
     */
    private TextView create;
    /**
     * True from a valid submit until hideModal runs or the timeout fires; while it is set, further
     * submit taps are ignored.
     */
    private boolean sending;
    /**
     * Bumped on each submit so that an older pending timeout can't reset the state of a newer
     * send.
     */
    private int sendSeq;

    @Override protected String title() { return "Жалобы"; }
    @Override protected String openArg() { return filter; }

    @Override protected View buildBody() {
        Activity a = activity;
        FrameLayout root = new FrameLayout(a);

        LinearLayout side = new LinearLayout(a);
        side.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(side, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout filters = new LinearLayout(a);
        filters.setOrientation(LinearLayout.VERTICAL);
        filters.setPadding(k.px(8), k.px(8), k.px(8), k.px(8));
        filters.setBackground(k.box(0xE0161A13, 0x80A72242, 1, 4));
        for (int i = 0; i < FILTERS.length; i++) {
            final String key = FILTERS[i][0];
            TextView t = k.line(FILTERS[i][1], 7.5f, 0x99FFFFFF, k.bold);
            t.setGravity(Gravity.CENTER_VERTICAL);
            t.setPadding(k.px(8), 0, k.px(8), 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, k.px(20));
            if (i > 0) lp.topMargin = k.px(4);
            filters.addView(t, lp);
            tabs[i] = t;
            // key is captured fresh on each pass, so each tab selects its own filter.
            MzUi.tap(t, () -> select(key));
        }
        View spacer = new View(a);
        // The weighted spacer pushes the create button to the bottom of the filter column.
        filters.addView(spacer, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView create = k.button("Создать жалобу", true);
        filters.addView(create, new LinearLayout.LayoutParams(-1, k.px(22)));
        MzUi.click(create, this::showModal);
        side.addView(filters, new LinearLayout.LayoutParams(0, -1, .27f));

        FrameLayout listHost = new FrameLayout(a);
        ScrollView scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        listHost.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        empty = k.text("Загрузка..", 8f, 0x66FFFFFF, k.medium);
        empty.setGravity(Gravity.CENTER);
        // empty sits over the scroll in the same frame; it shows the loading or "no complaints"
        // text and is hidden once items arrive.
        listHost.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(0, -1, .73f);
        listLp.leftMargin = k.px(10);
        side.addView(listHost, listLp);

        // Added last, so the modal is drawn above the whole inbox.
        root.addView(buildModal(a), new FrameLayout.LayoutParams(-1, -1));
        // Called after tabs is filled; on first build it highlights "all".
        paintTabs();
        return root;
    }

    private View buildModal(Context a) {
        modal = new FrameLayout(a);
        modal.setBackgroundColor(0xB3000000);
        // A clickable overlay takes the touches itself, so the tabs and list beneath it can't be
        // tapped while the form is open.
        modal.setClickable(true);
        modal.setVisibility(View.GONE);

        LinearLayout form = new LinearLayout(a);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(k.px(12), k.px(10), k.px(12), k.px(12));
        form.setBackground(k.box(0xFF1D211A, 0x80A72242, 1, 5));
        form.addView(k.line("СОЗДАНИЕ ЖАЛОБЫ", 10f, 0xFFFFFFFF, k.black),
                new LinearLayout.LayoutParams(-1, -2));

        nick = k.input("Жалоба на игрока под ником...", false, 24);
        form.addView(nick, lp(22, 8));
        rules = k.input("Пункты правил через запятую, например 2.1, 3.4", false, 60);
        form.addView(rules, lp(22, 6));
        text = k.input("Комментарий: что произошло, где и когда", true, 400);
        text.setMinLines(3);
        form.addView(text, lp(58, 6));
        form.addView(k.text("Скриншоты можно приложить к жалобе в лаунчере.", 6.5f, 0x66FFFFFF, k.medium),
                lp(-2, 5));

        LinearLayout buttons = new LinearLayout(a);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = k.button("Отмена", false);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, k.px(22), 1));
        create = k.button("Создать жалобу", true);
        LinearLayout.LayoutParams createLp = new LinearLayout.LayoutParams(0, k.px(22), 1);
        createLp.leftMargin = k.px(8);
        buttons.addView(create, createLp);
        form.addView(buttons, lp(-2, 8));

        MzUi.click(cancel, this::hideModal);
        MzUi.click(create, this::submit);
        modal.addView(form, new FrameLayout.LayoutParams(k.px(230), -2, Gravity.CENTER));
        return modal;
    }

    /**
     * Always full width. A negative height means wrap content, otherwise k.px(height) is used, so
     * lp(-2, 5) wraps and lp(22, 8) is fixed.
     */
    private LinearLayout.LayoutParams lp(float height, float topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1,
                height < 0 ? -2 : k.px(height));
        p.topMargin = k.px(topDp);
        return p;
    }

    /**
     * Clears the old cards and shows the loading text before the request, so no stale list stays
     * visible; a late reply for another tab is then dropped in onServer.
     */
    private void select(String key) {
        filter = key;
        paintTabs();
        empty.setText("Загрузка..");
        empty.setVisibility(View.VISIBLE);
        list.removeAllViews();
        send("open", key);
    }

    private void paintTabs() {
        for (int i = 0; i < FILTERS.length; i++) {
            boolean on = FILTERS[i][0].equals(filter);
            tabs[i].setTextColor(on ? 0xFF12140F : 0x99FFFFFF);
            // The selected tab gets a filled background and dark text; the others have no
            // background.
            tabs[i].setBackground(on ? k.box(0xFFB6FF3C, 0, 0, 3) : null);
        }
    }

    private void showModal() {
        modal.setVisibility(View.VISIBLE);
        nick.requestFocus();
    }

    /**
     * Resetting sending and the label lets the user submit again after cancelling or timing out.
     * The inputs are kept; only a "created" reply clears them.
     */
    private void hideModal() {
        UmKit.hideIme(text);
        modal.setVisibility(View.GONE);
        sending = false;
        create.setText("СОЗДАТЬ ЖАЛОБУ");
    }

    /**
     * Returns true when the back press was used to close the modal, false to leave back handling
     * to the caller.
     */
    @Override protected boolean onBack() {
        if (modal != null && modal.getVisibility() == View.VISIBLE) {
            hideModal();
            return true;
        }
        return false;
    }

    private void submit() {
        if (sending) return;
        // Spaces in the nick become underscores; item shows names with the underscores turned back
        // into spaces.
        String suspect = nick.getText().toString().trim().replace(' ', '_');
        // Newlines are flattened because the payload uses "\n" between fields: a nick "Ab Cd",
        // rules "2.1" and a comment give "Ab_Cd\n2.1\n" followed by the comment.
        String itemRules = rules.getText().toString().trim().replace('\n', ' ');
        String body = text.getText().toString().trim().replace('\n', ' ');
        // After trimming, the nick needs at least 3 characters and the comment at least 10; the
        // rules field may be empty.
        if (suspect.length() < 3) {
            toast(2, "Укажите ник нарушителя");
            return;
        }
        if (body.length() < 10) {
            toast(2, "Опишите, что произошло, - хотя бы пару предложений");
            return;
        }
        sending = true;
        create.setText("ОТПРАВКА..");
        UmKit.hideIme(text);
        send("new", suspect + "\n" + itemRules + "\n" + body);
        // If no reply arrives in time, let the user try again.
        final int seq = ++sendSeq;
        ui.postDelayed(() -> {
            if (sending && seq == sendSeq) {
                sending = false;
                create.setText("СОЗДАТЬ ЖАЛОБУ");
            }
        }, 6000);
    }

    @Override protected void onServer(JSONObject p, boolean dialog) {
        // An empty reply changes nothing.
        if (p.length() == 0) return;

        // A confirmed complaint clears and closes the form.
        if (p.has("created")) {
            nick.setText("");
            rules.setText("");
            text.setText("");
            hideModal();
        }
        if (!p.has("items")) return; // No list in this reply.
        // A reply without "f" defaults to the current filter and is accepted.
        if (!p.optString("f", filter).equals(filter)) return; // Ignore a list for a tab that is no longer selected.

        list.removeAllViews();
        JSONArray items = p.optJSONArray("items");
        // A null "items" counts as zero, so the "no complaints" text shows.
        int n = items == null ? 0 : items.length();
        empty.setText("Жалоб нет");
        empty.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < n; i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that aren't objects are skipped; the first entry gets no top margin.
            if (item != null) list.addView(item(item), lp(-2, i == 0 ? 0 : 6));
        }
    }

    /**
     * Builds one card: a header with the number, the date and a status chip, a line naming the
     * suspect and the sender, and a body that stays hidden until the card is tapped.
     */
    private View item(JSONObject j) {
        Activity a = activity;
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(k.px(10), k.px(7), k.px(10), k.px(7));
        card.setBackground(k.box(0xE0161A13, 0x1AFFFFFF, .8f, 4));

        LinearLayout head = new LinearLayout(a);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(k.line("#" + j.optInt("id"), 8f, 0xFFFFFFFF, k.black),
                new LinearLayout.LayoutParams(-2, -2));
        TextView date = k.line(j.optString("at"), 6.5f, 0x66FFFFFF, k.medium);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(0, -2, 1);
        dp.leftMargin = k.px(8);
        head.addView(date, dp);

        String state = j.optString("st");
        boolean hasAnswer = !j.optString("ans").isEmpty();
        TextView status = k.line(status(state, hasAnswer), 6.5f, statusColor(state), k.bold);
        status.setPadding(k.px(6), k.px(2), k.px(6), k.px(2));
        // The chip has a transparent fill with a border in the status color.
        status.setBackground(k.box(0, statusColor(state), .8f, 8));
        head.addView(status, new LinearLayout.LayoutParams(-2, -2));
        card.addView(head, new LinearLayout.LayoutParams(-1, -2));

        card.addView(k.line("на " + j.optString("sus").replace('_', ' ') +
                " от " + j.optString("from").replace('_', ' '), 7.5f, 0xCCFFFFFF, k.medium),
                lp(-2, 3));

        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setVisibility(View.GONE);
        String itemRules = j.optString("rules");
        if (!itemRules.isEmpty()) {
            body.addView(k.text("Пункты правил: " + itemRules, 7f, 0x99FFFFFF, k.medium), lp(-2, 5));
        }
        body.addView(k.text(j.optString("text"), 7.5f, 0xFFFFFFFF, k.regular), lp(-2, 4));
        String answer = j.optString("ans");
        if (!answer.isEmpty()) {
            // The admin name is added in parentheses only when "adm" is not empty.
            TextView adminAnswer = k.text("Администрация" +
                    (j.optString("adm").isEmpty() ? "" : " (" + j.optString("adm") + ")") + ":\n" + answer,
                    7.5f, 0xFFB6FF3C, k.medium);
            adminAnswer.setPadding(k.px(7), k.px(5), k.px(7), k.px(5));
            adminAnswer.setBackground(k.box(0x14B6FF3C, 0, 0, 3));
            body.addView(adminAnswer, lp(-2, 5));
        }
        card.addView(body, new LinearLayout.LayoutParams(-1, -2));
        // Each tap switches the body between shown and hidden.
        MzUi.tap(card, () -> body.setVisibility(body.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        return card;
    }

    /**
     * "work" reads as "comment received" when an answer exists, otherwise as "under review"; an
     * unknown state is shown as the raw string.
     */
    static String status(String state, boolean hasAnswer) {
        switch (state) {
            case "new": return "Создано";
            case "work": return hasAnswer ? "Получен комментарий" : "На рассмотрении";
            case "done": return "Рассмотрено";
            case "reject": return "Отклонено";
            default: return state;
        }
    }

    /**
     * "new" and unknown states share the muted grey default.
     */
    static int statusColor(String state) {
        switch (state) {
            case "work": return 0xFFFFC24A;
            case "done": return 0xFF6BE85A;
            case "reject": return 0xFFFF5A5A;
            default: return 0x99FFFFFF;
        }
    }
}
