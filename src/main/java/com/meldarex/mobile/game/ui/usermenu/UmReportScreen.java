/*
 * Builds a two-pane screen for the player's reports: a list of their reports on the left, and on
 * the right either the form for a new report (a question or a complaint about an online player) or
 * the selected report with its answer. buildBody must run first, because it creates every view
 * that the later methods repaint. Server messages arrive in onServer, which updates items, the
 * player list and the selected id, then calls paintList, paintPlayers, showItem or showForm.
 * submit sends a "new" request and sets sending to block repeat sends until a "created" reply
 * arrives or a 6 s timer clears it.
 */
package com.meldarex.mobile.game.ui.usermenu;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldarex.mobile.launcher.mz.MzUi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Репорты. Слева список обращений игрока, справа форма нового обращения
 * (вопрос администрации либо жалоба на игрока в сети) или выбранное обращение.
 * Элементы items: {@code id, st, text, at, ans, adm}; players — пары {@code [id, name]}.
 */
final class UmReportScreen extends UmScreen {

    /**
     * Caps the input length and is the denominator of the "n / 250" counter.
     */
    private static final int MAX = 250;

    // ---- данные с сервера ----
    private JSONArray items = new JSONArray();
    /** id репорта, открытого в правой части; -1 — показывать форму. */
    private int selId = -1;
    /** id игрока, на которого подаётся жалоба; -1 — не выбран. */
    private int target = -1;

    // ---- правая панель ----
    private boolean aboutPlayer;
    private EditText input;
    private TextView counter, modeQ, modeP, send;
    private HorizontalScrollView playersBox;
    private LinearLayout players;
    private LinearLayout form, detail;

    // ---- левая панель ----
    private LinearLayout list;
    /**
     * Shows "Загрузка.." until the first paintList replaces its text with the "no reports yet"
     * message.
     */
    private TextView empty;
    /**
     * Set by submit; cleared either by a "created" reply or by the unlock timer, and while true
     * any further submit returns at once.
     */
    private boolean sending;
    /** Pending 6 s timer from the last submit; null before the first send. */
    private Runnable unlock;

    @Override protected String title() { return "Репорт"; }

    @Override
    protected View buildBody() {
        // The left pane takes weight 0.33 and the right pane 0.67 of this horizontal row.
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);

        // ---- левая: список обращений + «Создать обращение» ----
        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setPadding(k.px(8), k.px(8), k.px(8), k.px(8));
        left.setBackground(k.box(0xe0161a13, 0x80b9b9b9, 1f, 4));

        TextView create = k.button("Создать обращение", true);
        left.addView(create, new LinearLayout.LayoutParams(-1, k.px(22)));
        // Always opens question mode; passing -1 leaves any previously chosen complaint target in
        // place.
        MzUi.click(create, () -> showForm(false, -1));

        left.addView(k.line("МОИ ОБРАЩЕНИЯ", 7, 0x66ffffff, k.black),
                ml(-1, -2, k.px(9)));

        // The empty label is stacked over the scrolling list in one frame, so the placeholder
        // fills the same area the cards would.
        FrameLayout frame = new FrameLayout(activity);
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        frame.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        empty = k.text("Загрузка..", 7, 0x66ffffff, k.medium);
        empty.setGravity(Gravity.CENTER);
        frame.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        // Height 0 with weight 1 makes the frame fill whatever height remains below the button and
        // the heading.
        left.addView(frame, ml(-1, 0, 1, k.px(5)));
        row.addView(left, new LinearLayout.LayoutParams(0, -1, 0.33f));

        // ---- правая: форма и / или выбранное обращение ----
        FrameLayout right = new FrameLayout(activity);
        right.setBackground(k.box(0xe0161a13, 0x1affffff, 0.8f, 4));
        right.setPadding(k.px(12), k.px(10), k.px(12), k.px(10));

        View formV = buildForm(activity);
        right.addView(formV, new FrameLayout.LayoutParams(-1, -1));

        ScrollView detailScroll = new ScrollView(activity);
        detailScroll.setVerticalScrollBarEnabled(false);
        detail = new LinearLayout(activity);
        detail.setOrientation(LinearLayout.VERTICAL);
        detailScroll.addView(detail, new FrameLayout.LayoutParams(-1, -2));
        // The detail view starts hidden so the form shows first; showForm and showItem switch
        // between the two through detail.getParent(), which is this scroll view.
        detailScroll.setVisibility(View.GONE);
        right.addView(detailScroll, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(0, -1, 0.67f);
        rightLp.leftMargin = k.px(10);
        row.addView(right, rightLp);
        return row;
    }

    /** Форма нового обращения. Живёт в правой панели, пока не открыт репорт. */
    private View buildForm(Context ctx) {
        form = new LinearLayout(ctx);
        form.setOrientation(LinearLayout.VERTICAL);

        form.addView(k.line("СОЗДАНИЕ ОБРАЩЕНИЯ", 10, 0xffffffff, k.black),
                new LinearLayout.LayoutParams(-1, -2));

        LinearLayout tabs = new LinearLayout(ctx);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        modeQ = k.line("Вопрос администрации", 7.5f, 0xffffffff, k.bold);
        modeP = k.line("Жалоба на игрока в сети", 7.5f, 0xffffffff, k.bold);
        for (TextView t : new TextView[]{modeQ, modeP}) {
            t.setGravity(Gravity.CENTER);
            t.setPadding(k.px(8), 0, k.px(8), 0);
        }
        tabs.addView(modeQ, new LinearLayout.LayoutParams(0, k.px(20), 1));
        LinearLayout.LayoutParams modePLp = new LinearLayout.LayoutParams(0, k.px(20), 1);
        modePLp.leftMargin = k.px(6);
        tabs.addView(modeP, modePLp);
        form.addView(tabs, ml(-1, -2, k.px(8)));
        MzUi.tap(modeQ, () -> setMode(false));
        MzUi.tap(modeP, () -> setMode(true));

        // выбор цели по id
        playersBox = new HorizontalScrollView(ctx);
        playersBox.setHorizontalScrollBarEnabled(false);
        players = new LinearLayout(ctx);
        players.setOrientation(LinearLayout.HORIZONTAL);
        // players gets no tag until a "players" message arrives, so paintPlayers shows the "no
        // other players" line until then.
        playersBox.addView(players, new FrameLayout.LayoutParams(-2, -1));
        form.addView(playersBox, ml(-1, k.px(20), k.px(6)));

        input = k.input("Введите Ваш вопрос", true, MAX);
        form.addView(input, ml(-1, 0, 1, k.px(6)));
        // The watcher reads counter, which is assigned further down, so no text change may happen
        // before that line runs.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int n, int a) { }
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                // Counts the raw text including spaces and newlines; submit trims later, so the
                // counter can read higher than what is sent.
                counter.setText(s.length() + " / " + MAX);
            }
        });

        LinearLayout bottom = new LinearLayout(ctx);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.addView(k.text("Грамотно описанный вопрос ускоряет ответ. Ответ придет сюда и всплывашкой.",
                6.5f, 0x66ffffff, k.medium), new LinearLayout.LayoutParams(0, -2, 1));
        counter = k.line("0 / " + MAX, 6.5f, 0x66ffffff, k.medium);
        LinearLayout.LayoutParams counterLp = new LinearLayout.LayoutParams(-2, -2);
        counterLp.leftMargin = k.px(8);
        bottom.addView(counter, counterLp);
        send = k.button("Отправить", true);
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(k.px(80), k.px(22));
        sendLp.leftMargin = k.px(8);
        bottom.addView(send, sendLp);
        MzUi.click(send, this::submit);
        form.addView(bottom, ml(-1, -2, k.px(6)));

        // Must be the last step: setMode touches modeQ, modeP, playersBox and input, which all
        // exist only from here on.
        setMode(false);
        return form;
    }

    /**
     * Only swaps the tab highlight, the player-chip row and the hint; target is kept, so switching
     * back to complaints keeps the previous choice.
     */
    private void setMode(boolean player) {
        aboutPlayer = player;
        modeQ.setTextColor(player ? 0x99ffffff : 0xff12140f);
        modeQ.setBackground(player ? k.box(0x0fffffff, 0x33ffffff, 0.8f, 3)
                : k.box(0xffb6ff3c, 0, 0, 3));
        modeP.setTextColor(player ? 0xff12140f : 0x99ffffff);
        modeP.setBackground(player ? k.box(0xffb6ff3c, 0, 0, 3)
                : k.box(0x0fffffff, 0x33ffffff, 0.8f, 3));
        playersBox.setVisibility(player ? View.VISIBLE : View.GONE);
        input.setHint(player ? "Что нарушил игрок: где, когда, как" : "Введите Ваш вопрос");
    }

    /** Показать форму. {@code targetId >= 0} — заранее выбрать игрока для жалобы. */
    private void showForm(boolean player, int targetId) {
        // Clearing selId stops the next onServer from jumping back to a report.
        selId = -1;
        ((View) detail.getParent()).setVisibility(View.GONE);
        form.setVisibility(View.VISIBLE);
        setMode(player);
        if (targetId >= 0) target = targetId;
        // Repainting both lists updates chip highlighting for the target and removes the active
        // highlight from the card list.
        paintPlayers();
        paintList();
    }

    private void submit() {
        if (sending) return;
        // Newlines become spaces so the one newline added at send time stays the only separator;
        // for example "  Hi\nthere " becomes "Hi there".
        String q = input.getText().toString().trim().replace('\n', ' ');
        // The length is checked after trimming, so five spaces count as empty.
        if (q.length() < 5) { toast(2, "Опишите вопрос подробнее - хотя бы несколько слов"); return; }
        if (aboutPlayer && target < 0) { toast(2, "Выберите игрока, на которого жалуетесь"); return; }

        sending = true;
        send.setText("..");
        UmKit.hideIme(input);
        // Payload examples: a complaint about id 17 sends "p17\nHi there"; a question sends "q\nHi
        // there".
        send("new", (aboutPlayer ? "p" + target : "q") + "\n" + q);

        // если ответа нет через 6 с, снова разрешаем отправку
        if (unlock != null) ui.removeCallbacks(unlock);
        unlock = () -> {
            // A new send cancels the previous timer. It does nothing if a "created" reply
            // already cleared the flag.
            if (!sending) return;
            sending = false;
            send.setText("ОТПРАВИТЬ");
        };
        // If no "created" reply comes within 6000 ms, the button label and the sending flag are
        // restored.
        ui.postDelayed(unlock, 6000);
    }

    @Override
    protected void onServer(JSONObject msg, boolean cup) {
        // An empty object changes nothing and triggers no repaint.
        if (msg.length() == 0) return;

        // Does not cancel the unlock timer; when that timer later fires, it sees sending is false
        // and does nothing.
        if (msg.has("created")) {                       // успешно создан: к нему и переходим
            input.setText("");
            sending = false;
            send.setText("ОТПРАВИТЬ");
            // A non-numeric "created" value yields -1, so the screen stays on the form.
            selId = msg.optInt("created", -1);
        }
        if (msg.has("items")) {
            JSONArray it = msg.optJSONArray("items");
            // A missing or non-array "items" value becomes an empty list, which paints the "no
            // reports" placeholder.
            items = it != null ? it : new JSONArray();
        }
        if (msg.has("players")) {
            JSONArray p = msg.optJSONArray("players");
            // optJSONArray yields null for a non-array value; paintPlayers treats null as no
            // players.
            players.setTag(p);                          // список игроков держим в теге
            paintPlayers();
        }
        paintList();

        // If selId is not among the items, showItem returns and leaves the panes as they were;
        // with no items at all the form is shown in its current mode.
        if (selId >= 0) showItem(selId);
        else if (items.length() == 0) showForm(aboutPlayer, -1);   // обращений нет — показываем форму
    }

    // ==================================================================
    // Списки игроков и обращений
    // ==================================================================

    private void paintPlayers() {
        // Rebuilds every chip on each call; tapping a chip sets target and calls this again, so
        // the highlight moves.
        players.removeAllViews();
        JSONArray pl = (JSONArray) players.getTag();
        if (pl == null || pl.length() == 0) {
            players.addView(k.line("Других игроков в сети нет", 7, 0x66ffffff, k.medium),
                    new LinearLayout.LayoutParams(-2, -1));
            return;
        }
        for (int i = 0; i < pl.length(); i++) {
            JSONArray p = pl.optJSONArray(i);
            if (p == null) continue;
            // A missing or non-numeric id reads as 0.
            int id = p.optInt(0);
            boolean selected = id == target;
            // Underscores become spaces and the id is appended; for example ["12","Nick_Name"]
            // shows as "Nick Name [12]".
            TextView chip = k.line(p.optString(1).replace('_', ' ') + " [" + id + "]", 7,
                    selected ? 0xff12140f : 0xccffffff, k.bold);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(k.px(8), 0, k.px(8), 0);
            chip.setBackground(selected ? k.box(0xffb6ff3c, 0, 0, 10)
                    : k.box(0x14ffffff, 0x33ffffff, 0.8f, 10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -1);
            // Only chips after the first get a left gap.
            if (i > 0) lp.leftMargin = k.px(5);
            players.addView(chip, lp);
            MzUi.tap(chip, () -> { target = id; paintPlayers(); });
        }
    }

    private void paintList() {
        list.removeAllViews();
        // Overwrites the initial loading text; the label is visible only when items is empty.
        empty.setText("Обращений пока нет");
        empty.setVisibility(items.length() == 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            // A card without an id reads as 0 and is still listed.
            int id = it.optInt("id");
            boolean active = id == selId;

            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(k.px(7), k.px(5), k.px(7), k.px(5));
            card.setBackground(active ? k.box(0x1fb6ff3c, 0x66b6ff3c, 0.8f, 3)
                    : k.box(0x0affffff, 0, 0, 3));

            LinearLayout head = new LinearLayout(activity);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.addView(k.line("#" + id, 7.5f, 0xffffffff, k.black),
                    new LinearLayout.LayoutParams(0, -2, 1));
            String st = it.optString("st");
            // The answered flag passed to the status text is whether "ans" is non-empty.
            head.addView(k.line(UmComplaintsScreen.status(st, !it.optString("ans").isEmpty()),
                    6.5f, UmComplaintsScreen.statusColor(st), k.bold),
                    new LinearLayout.LayoutParams(-2, -2));
            card.addView(head, new LinearLayout.LayoutParams(-1, -2));

            TextView text = k.line(it.optString("text"), 6.5f, 0x99ffffff, k.medium);
            card.addView(text, ml(-1, -2, k.px(2)));

            // The first card gets no top margin and every later card gets one.
            list.addView(card, ml(-1, -2, i > 0 ? k.px(4) : 0));
            // showItem sets selId and repaints this list, so the tapped card becomes the active
            // one.
            MzUi.tap(card, () -> showItem(id));
        }
    }

    // ==================================================================
    // Правый просмотр выбранного обращения
    // ==================================================================

    private void showItem(int id) {
        // Linear scan over items; if ids repeat, the last match wins.
        JSONObject it = null;
        for (int i = 0; i < items.length(); i++) {
            if (items.optJSONObject(i) != null && items.optJSONObject(i).optInt("id") == id)
                it = items.optJSONObject(i);
        }
        // An unknown id leaves selId, the list and both panes untouched.
        if (it == null) return;
        selId = id;
        // Repaints the list first so that the chosen card is highlighted before the detail pane is
        // rebuilt.
        paintList();

        form.setVisibility(View.GONE);
        ((View) detail.getParent()).setVisibility(View.VISIBLE);
        // The detail pane is rebuilt from scratch each time, so there are never stale bubbles from
        // the previous report.
        detail.removeAllViews();

        String st = it.optString("st");
        detail.addView(k.line("ОБРАЩЕНИЕ #" + id + " · "
                        + UmComplaintsScreen.status(st, !it.optString("ans").isEmpty()).toUpperCase(),
                9, 0xffffffff, k.black), new LinearLayout.LayoutParams(-1, -2));

        // задал игрок
        detail.addView(bubble(it.optString("text"), it.optString("at"), false), bubbleLp(false));

        // ответ администрации — пузырь правым краем, с именем
        String ans = it.optString("ans");
        // An answered report shows the admin bubble; an unanswered one shows the waiting note
        // instead.
        if (!ans.isEmpty()) {
            String admin = it.optString("adm");
            // Falls back to a generic label when "adm" is empty.
            detail.addView(bubble(ans, admin.isEmpty() ? "Администрация" : "Администратор " + admin, true),
                    bubbleLp(true));
        } else {
            TextView wait = k.text("Ответа пока нет. Обычно администрация отвечает в течение суток - "
                    + "ответ придет всплывашкой.", 7, 0x66ffffff, k.medium);
            detail.addView(wait, ml(-1, -2, k.px(8)));
        }

        TextView again = k.button("Задать еще вопрос", false);
        detail.addView(again, ml(-2, k.px(22), k.px(10)));
        // Same as the left-pane create button: question mode, with the previous target kept.
        MzUi.click(again, () -> showForm(false, -1));
    }

    /**
     * One bubble is a name line above the body; admin bubbles get the accent fill, border and name
     * colour, player bubbles a plain fill with no border.
     */
    private View bubble(String text, String who, boolean admin) {
        LinearLayout b = new LinearLayout(activity);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(k.px(9), k.px(6), k.px(9), k.px(6));
        b.setBackground(k.box(admin ? 0x1fb6ff3c : 0x14ffffff, admin ? 0x66b6ff3c : 0, admin ? 0.8f : 0, 5));
        TextView name = k.line(who, 6.5f, admin ? 0xffb6ff3c : 0x66ffffff, k.bold);
        b.addView(name, new LinearLayout.LayoutParams(-2, -2));
        TextView body = k.text(text, 7.5f, 0xffffffff, k.regular);
        b.addView(body, ml(-2, -2, k.px(3)));
        return b;
    }

    /**
     * Admin bubbles align to the end with a 30-unit left margin, player bubbles to the start with
     * a right margin, so the two sides stay offset.
     */
    private LinearLayout.LayoutParams bubbleLp(boolean admin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = k.px(8);
        lp.gravity = admin ? Gravity.END : Gravity.START;
        if (admin) lp.leftMargin = k.px(30); else lp.rightMargin = k.px(30);
        return lp;
    }

    /**
     * Builds LinearLayout params of the given width and height where only the top margin is set.
     */
    private LinearLayout.LayoutParams ml(int w, int h, int m) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.topMargin = m;
        return lp;
    }

    /**
     * Weighted variant; callers pass height 0 with weight 1 to fill the remaining height.
     */
    private LinearLayout.LayoutParams ml(int w, int h, float weight, int m) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h, weight);
        lp.topMargin = m;
        return lp;
    }
}
