/*
 * Death screen that counts down to respawn and then lets the player choose hospital or insurance.
 * onData stores the ready moment in uptime, clears the sent flag, fills price, insurance count and
 * killer/weapon info, and starts a tick that re-renders every 250 ms while the view is attached.
 * update derives the remaining seconds from readyAt, formats mm:ss, dims the buttons and picks the
 * hint. choose sends a choice only after the timer expires, then blocks repeats until the resend
 * runnable clears the flag after RESEND_MS. Back is swallowed and requestClose does nothing.
 */
package com.meldarex.mobile.game.ui.mz;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Экран «вы погибли»: таймер респавна, выбор — больница или страховка.
 * Таймер тикает локально; кнопки неактивны, пока таймер > 0. Есть защита от
 * дабл-тапа: команда уходит один раз, повтор разблокируется через {@link #RESEND_MS}.
 */
public class MzDeathScreen extends MzGameScreen {

    // Если игра не закрыла экран за это время — разблокируем для повтора.
    private static final long RESEND_MS = 6000;

    private TextView timer;
    private TextView price;
    private TextView info;
    private TextView hint;
    private TextView insCount;
    private View hospital;
    private View insurance;
    private View divider;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Based on uptimeMillis, so changes to the wall clock do not shift the countdown.
     */
    private long readyAt;   // uptime, когда кнопки активны
    /**
     * True from a sent choice until RESEND_MS passes or new data arrives; while set, the buttons
     * are dimmed and taps are ignored.
     */
    private boolean sent;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.mz_game_death, parent, false);
        root = v;
        timer = v.findViewById(R.id.death_timer);
        price = v.findViewById(R.id.death_price);
        info = v.findViewById(R.id.death_info);
        hint = v.findViewById(R.id.death_hint);
        insCount = v.findViewById(R.id.death_ins_count);
        hospital = v.findViewById(R.id.death_hospital);
        insurance = v.findViewById(R.id.death_insurance);
        divider = v.findViewById(R.id.death_divider);

        // The choice string is sent as the action name, with an empty parameter.
        MzUi.click(hospital, () -> choose("hospital"));
        MzUi.click(insurance, () -> choose("insurance"));
        return v;
    }

    @Override
    protected void onData(JSONObject d, boolean changed) {
        // Отрицательное значение считаем нулём.
        int sec = Math.max(0, d.optInt("sec", 0));
        // For example, sec=15 puts readyAt 15000 ms after now.
        readyAt = SystemClock.uptimeMillis() + sec * 1000L;
        sent = false;
        // Drops a pending unlock left over from the previous round.
        handler.removeCallbacks(resend);

        long price = d.optLong("price", 0);
        // A price of 0 or less shows the "free" string instead of an amount.
        this.price.setText(price > 0
                ? MzUi.money(price) : activity.getString(R.string.mz_death_free));

        int ins = d.optInt("ins", 0);
        // The insurance option is hidden entirely when the count is 0 or less.
        insurance.setVisibility(ins > 0 ? View.VISIBLE : View.GONE);
        insCount.setText(String.valueOf(ins));

        String killer = d.optString("killer");
        String weapon = d.optString("weapon");
        StringBuilder sb = new StringBuilder();
        if (!killer.isEmpty())
            sb.append(activity.getString(R.string.mz_death_killer, killer));
        // A newline is added only when a killer line precedes the weapon line.
        if (!weapon.isEmpty())
            sb.append(sb.length() > 0 ? "\n" : "")
                    .append(activity.getString(R.string.mz_death_weapon, weapon));
        info.setText(sb);
        info.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
        // The divider follows the info block, so neither shows when both killer and weapon are
        // empty.
        divider.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);

        // Removing before posting keeps one tick chain when onData repeats.
        handler.removeCallbacks(tick);
        handler.post(tick);
        MzGameUi.log(1, "экран смерти: таймер " + sec + " с, цена " + price
                + ", страховок " + ins);
    }

    private int left() {
        long ms = readyAt - SystemClock.uptimeMillis();
        // Rounds up, so 1 ms and 1000 ms both give 1 and 1001 ms gives 2; 0 appears only once
        // readyAt is reached.
        return ms <= 0 ? 0 : (int) ((ms + 999) / 1000);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            update();
            // The loop ends once hide removes the view from its parent.
            if (root != null && root.getParent() != null)
                handler.postDelayed(this, 250);
        }
    };

    private void update() {
        int left = left();
        // For example, left=75 renders "01:15".
        timer.setText(String.format(Locale.US, "%02d:%02d", left / 60, left % 60));
        // The buttons look active only when the timer is done and no choice is awaiting the game's
        // response.
        boolean ready = left == 0 && !sent;
        hospital.setAlpha(ready ? 1f : 0.5f);
        insurance.setAlpha(ready ? 1f : 0.5f);
        // Пока игра не закрыла экран, повторно не шлём — пишем, чего ждать.
        if (sent) {
            hint.setText(R.string.mz_death_sent);
        } else if (left > 0) {
            hint.setText(activity.getString(R.string.mz_death_wait, left));
        } else {
            hint.setText("");
        }
        // The hint is hidden in the ready state, when its text is empty.
        hint.setVisibility(hint.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Re-enables the buttons if the screen is still open RESEND_MS after a choice.
     */
    private final Runnable resend = () -> { sent = false; update(); };

    private void choose(String choice) {
        if (sent) return;
        int left = left();
        // An early tap only shows a notice with the remaining seconds and sends nothing.
        if (left > 0) {
            MzGameUi.notify(MzNotify.INFO,
                    activity.getString(R.string.mz_death_wait, left), 0);
            return;
        }
        sent = true;
        send(choice, "");
        MzGameUi.log(1, "экран смерти: выбор " + choice);
        // Calls update right away so the dimming and the "sent" hint appear without waiting for
        // the next tick.
        handler.postDelayed(resend, RESEND_MS);
        update();
    }

    @Override
    protected void onClosed() {
        // Both runnables must be cleared, or resend could fire update on a closed screen.
        handler.removeCallbacks(tick);
        handler.removeCallbacks(resend);
    }

    /** Демо-данные. */
    static String demo() {
        // Demo JSON using the same keys onData reads.
        return "{\"sec\":15,\"price\":0,\"ins\":2,"
                + "\"killer\":\"Ivan_Petrov\",\"weapon\":\"Desert Eagle\"}";
    }

    // Системную кнопку «Назад» поглощаем.
    @Override
    protected boolean onBack() { return true; }

    /**
     * Overriding with an empty body skips the base "close" send and the local close, so this
     * screen never closes on request.
     */
    @Override
    public void requestClose() { /* экран смерти не закрывается вручную */ }
}
