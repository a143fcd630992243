/*
 * Shows the account screen for the signed-in player. load() fetches the characters through MzApi,
 * keeps the non-null entries in chars and picks the one whose id matches the session's character
 * (otherwise index 0). render() then rebuilds the name list and fills the card through show().
 * Tapping a row changes only the local selection and redraws; it never touches the session. The
 * promo panel's callback calls load() again, so the card is refreshed after a code is applied.
 */
package com.meldarex.mobile.launcher.mz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Экран аккаунта: карточка выбранного персонажа (уровень, наигранные часы, деньги/банк,
 * текущий сервер), ниже список персонажей (тап — выбрать), кнопка промокода с повторной
 * {@link #load()} после применения, «поменять персонажа/сервер» ведут на соответствующие экраны.
 */
public class MzAccountActivity extends MzActivity {

    private LinearLayout list;
    private View card;
    private TextView empty;
    /**
     * chars and selected are shared by load, render and the row taps. Whenever render gets past
     * its empty check, selected is a valid index, because load resets it to 0 and rows only store
     * indices below chars.size().
     */
    private final List<JSONObject> chars = new ArrayList<>();
    private int selected;
    private MzPromoPanel promo;

    @Override
    protected MzNav.Screen screen() { return MzNav.Screen.ACCOUNT; }

    @Override
    protected MzNav.Screen backTarget() { return MzNav.Screen.MAIN; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.mz_account);
        list = findViewById(R.id.launcher_characters_list);
        card = findViewById(R.id.account_card);
        empty = findViewById(R.id.empty_characters_help);

        // The header arrow goes straight to MAIN, the same target as backTarget, but it skips the
        // promo check in onBackPressed.
        MzUi.tap(findViewById(R.id.account_back_button), new Runnable() { @Override public void run() { MzNav.back(MzAccountActivity.this, MzNav.Screen.MAIN); }});
        MzUi.click(findViewById(R.id.account_change_character), new Runnable() { @Override public void run() { MzNav.goAndFinish(MzAccountActivity.this, MzNav.Screen.CHARACTER); }});
        MzUi.click(findViewById(R.id.account_change_server), new Runnable() { @Override public void run() { MzNav.goAndFinish(MzAccountActivity.this, MzNav.Screen.SERVER); }});

        promo = MzPromoPanel.attach(this, findViewById(R.id.player_promo_button), new Runnable() {
            @Override
            public void run() { load(); }
        });

        load();
    }

    @Override
    public void onBackPressed() {
        // While the promo panel is open, system back only closes it. Otherwise MzActivity sends
        // the user to backTarget, which is MAIN.
        if (promo != null && promo.isShown()) { promo.hide(); return; }
        super.onBackPressed();
    }

    /** Загружает персонажей и отрисовывает список с карточкой выбранного. */
    private void load() {
        setBusy(true);
        MzApi.characters(new MzApi.Callback() {
            @Override
            public void onResult(JSONObject json, String error) {
                // The reply can arrive after the screen has closed, so views are not touched then.
                if (isFinishing() || isDestroyed()) return;
                setBusy(false);
                if (json == null) {
                    // bounceIfLoggedOut returns true once it has gone to the splash and finished,
                    // so nothing more may run.
                    if (bounceIfLoggedOut()) return;
                    toast(error != null ? error : getString(R.string.mz_error_getting_characters));
                    return;
                }
                // The list is cleared before refilling, so a reload after a promo does not
                // duplicate rows.
                chars.clear();
                for (JSONObject c : MzApi.array(json, "characters")) if (c != null) chars.add(c);
                // Активный — тот, чей id совпадает с сессией; иначе первый.
                selected = 0;
                for (int i = 0; i < chars.size(); i++) {
                    // optInt gives 0 when id is absent, so such a character matches only a session
                    // characterId of 0.
                    if (chars.get(i).optInt("id") == MzSession.get().characterId()) { selected = i; break; }
                }
                render();
            }
        });
    }

    private void render() {
        // render runs again on every row tap, so old rows are removed first.
        list.removeAllViews();
        boolean has = !chars.isEmpty();
        card.setVisibility(has ? View.VISIBLE : View.GONE);
        empty.setVisibility(has ? View.GONE : View.VISIBLE);
        // With no characters, the card is hidden and show is never called, so chars.get(selected)
        // cannot run on an empty list.
        if (!has) return;

        for (int i = 0; i < chars.size(); i++) {
            // at holds a final copy of i for the tap closure.
            final int at = i;
            JSONObject c = chars.get(i);
            // The row is inflated with attachToRoot false because addView attaches it below. The
            // cast relies on the layout's root being a TextView.
            TextView row = (TextView) LayoutInflater.from(this)
                    .inflate(R.layout.mz_rules_category, list, false);
            row.setText(c.optString("name"));
            row.setSelected(i == selected);
            MzUi.tap(row, new Runnable() {
                @Override
                public void run() { selected = at; render(); }
            });
            list.addView(row);
        }
        show(chars.get(selected));
    }

    /** Карточка активного: ник, сервер, уровень, наигранное, деньги карман/банк. */
    private void show(JSONObject c) {
        ((TextView) findViewById(R.id.account_name)).setText(c.optString("name"));

        // The server line comes from the session, not from the character, so picking another row
        // leaves it unchanged. Level defaults to 1. Hours are minutes / 60 with integer division,
        // so 119 minutes shows 1.
        TextView server = findViewById(R.id.account_server_name);
        server.setText(getString(R.string.mz_main_server_line,
                MzSession.get().serverId(), MzSession.get().serverName()));

        ((TextView) findViewById(R.id.player_level)).setText(String.valueOf(c.optInt("level", 1)));
        ((TextView) findViewById(R.id.played_hours)).setText(
                getString(R.string.mz_account_hours, c.optInt("minutes") / 60));

        ((TextView) findViewById(R.id.money_text)).setText(MzUi.money(c.optInt("cash")));
        ((TextView) findViewById(R.id.bank_text)).setText(MzUi.money(c.optInt("bank")));
    }
}
