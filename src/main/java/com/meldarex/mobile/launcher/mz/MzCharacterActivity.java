/*
 * Builds the character slot picker. On each resume, load() fetches the characters, passes the
 * response to the session's account flags and reads the slot count; render() then makes one tile
 * per slot by matching each character's slot field. An empty tile opens character creation without
 * finishing this screen. A playable tile stores the character in the session and goes to SPAWN,
 * finishing this screen. A blocked tile is dimmed, shows the ban text and takes no taps.
 */
package com.meldarex.mobile.launcher.mz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Выбор персонажа: шапка с «назад», «Правила», «Жалобы» и ряд слотов. Пустой слот ведёт
 * на {@link MzNav.Screen#CHARACTER_CREATE}, занятый и не заблокированный — выбирает
 * персонажа и ведёт на {@link MzNav.Screen#SPAWN}.
 */
public class MzCharacterActivity extends MzActivity {

    /** Число слотов, если ответ его не даёт или даёт меньше одного. */
    private static final int SLOTS_FALLBACK = 3;

    private LinearLayout slotsBox;

    /** Берётся из поля {@code slots} ответа со списком персонажей. */
    private int slots = SLOTS_FALLBACK;

    @Override
    protected MzNav.Screen screen() { return MzNav.Screen.CHARACTER; }

    @Override
    protected MzNav.Screen backTarget() { return MzNav.Screen.SERVER; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.mz_character);

        slotsBox = findViewById(R.id.character_slots);

        MzUi.tap(findViewById(R.id.create_character_back_button), new Runnable() { @Override public void run() { MzNav.back(MzCharacterActivity.this, MzNav.Screen.SERVER); }});
        MzUi.click(findViewById(R.id.rules_button), new Runnable() { @Override public void run() {
            Bundle a = new Bundle();
            // Rules gets this screen's enum name under mz_back and is opened with go rather than
            // goAndFinish, so this screen stays open.
            a.putString("mz_back", MzNav.Screen.CHARACTER.name());
            MzNav.go(MzCharacterActivity.this, MzNav.Screen.RULES, a, false);
        }});
        MzUi.click(findViewById(R.id.complaints_button), new Runnable() { @Override public void run() { toast(getString(R.string.mz_soon)); }});
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading runs on every resume, so the slots are fetched again after returning from
        // character creation, which leaves this screen open.
        load();
    }

    /** Загружает персонажей и рисует слоты; при ошибке — сообщение или выход на сплэш. */
    private void load() {
        setBusy(true);
        View busyView = findViewById(R.id.mz_busy);
        if (busyView != null) busyView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.mz_rotate));
        MzApi.characters(new MzApi.Callback() {
            @Override
            public void onResult(JSONObject json, String error) {
                if (isFinishing() || isDestroyed()) return;
                setBusy(false);
                if (json == null) {
                    if (bounceIfLoggedOut()) return;
                    toast(error != null ? error : getString(R.string.mz_error_getting_characters));
                    return;
                }
                MzSession.get().readAccountFlags(json);
                // A missing slots field, zero or a negative value falls back to 3; for example,
                // slots 0 gives 3 tiles and slots 5 gives 5.
                slots = json.optInt("slots", SLOTS_FALLBACK);
                if (slots < 1) slots = SLOTS_FALLBACK;
                render(MzApi.array(json, "characters"));
            }
        });
    }

    /** Рисует {@link #slots} ячеек; в каждую — персонаж с совпадающим полем {@code slot}, если есть. */
    private void render(JSONObject[] chars) {
        slotsBox.removeAllViews();
        // For each slot, the first character with a matching slot field fills it. Characters with
        // a missing slot (-1) or an index of slots or more are never shown.
        for (int slot = 0; slot < slots; slot++) {
            JSONObject occupant = null;
            for (JSONObject c : chars) {
                if (c != null && c.optInt("slot", -1) == slot) { occupant = c; break; }
            }
            slotsBox.addView(makeSlot(slotsBox, slot, occupant));
        }
    }

    /** Одна плитка слота: свободная, занятая или заблокированная. */
    private View makeSlot(ViewGroup parent, int index, final JSONObject c) {
        View v = LayoutInflater.from(this).inflate(R.layout.mz_character_slot, parent, false);

        // Все плитки, кроме первой, — с левым отступом 10dp:
        if (index > 0) {
            // The cast holds because the tile was inflated against slotsBox, a LinearLayout, so it
            // carries LinearLayout.LayoutParams.
            android.widget.LinearLayout.LayoutParams lp =
                    (android.widget.LinearLayout.LayoutParams) v.getLayoutParams();
            lp.leftMargin = MzUi.dp(this, 10f);
            v.setLayoutParams(lp);
        }

        View empty = v.findViewById(R.id.character_slot_empty);
        TextView level = v.findViewById(R.id.create_character_level);
        TextView levelHelp = v.findViewById(R.id.create_character_level_help);
        ImageView icon = v.findViewById(R.id.create_character_icon);
        TextView name = v.findViewById(R.id.character_slot_name);
        TextView blocked = v.findViewById(R.id.create_character_blocked_text);
        TextView blockedTime = v.findViewById(R.id.create_character_blocked_time_text);

        // Only the empty marker is shown; the blocked texts keep the layout's own visibility.
        if (c == null) {
            empty.setVisibility(View.VISIBLE);
            level.setVisibility(View.GONE);
            levelHelp.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
            MzUi.tap(v, new Runnable() { @Override public void run() { MzNav.go(MzCharacterActivity.this, MzNav.Screen.CHARACTER_CREATE); }});
            return v;
        }

        empty.setVisibility(View.GONE);
        level.setText(String.valueOf(c.optInt("level", 1)));
        // Underscores are shown as spaces, so "A_B" appears as "A B".
        name.setText(c.optString("name", "").replace('_', ' '));

        /* blocked_until: -1 — блокировка навсегда, время в секундах в будущем — блокировка
           до этой даты; иначе плитка нажимаема и ведёт в мир с этим персонажем. */
        long until = c.optLong("blocked_until", 0);
        // A tile is playable unless until is -1 or lies in the future in epoch seconds. For
        // example, 0 or -5 is playable, now-10 (expired) is playable, now+3600 shows a dated ban,
        // and -1 shows a permanent ban.
        if (until != -1 && (until <= 0 || until <= System.currentTimeMillis() / 1000L)) {
            MzUi.tap(v, new Runnable() { @Override public void run() {
                MzSession.get().setCharacter(c);
                MzNav.goAndFinish(MzCharacterActivity.this, MzNav.Screen.SPAWN);
            }});
            return v;
        }
        blocked.setVisibility(View.VISIBLE);
        blockedTime.setVisibility(View.VISIBLE);
        // Seconds are turned into milliseconds and formatted in the device's locale and time zone.
        blockedTime.setText(until == -1
                ? getString(R.string.mz_ban_forever)
                : getString(R.string.mz_ban_before, new SimpleDateFormat("dd.MM.yyyy HH:mm",
                Locale.getDefault()).format(new Date(until * 1000L))));
        icon.setVisibility(View.GONE);
        level.setVisibility(View.GONE);
        levelHelp.setVisibility(View.GONE);
        // A blocked tile gets no tap handler, so tapping it does nothing.
        v.setAlpha(0.6f);
        return v;
    }
}
