/*
 * Shows an incoming trade or car-purchase offer from another player with a seconds countdown and
 * Accept/Decline buttons. onData fills the texts from JSON (falling back to demo data when the
 * object is empty), clears the answered flag and restarts a once-per-second countdown on the main
 * looper. Accept, Decline and requestClose all go through answer, which sends "ok" or "cancel"
 * with the offer reference once, stops the countdown and closes the screen by its NAME.
 */
package com.meldarex.mobile.game.ui.inventory;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.game.ui.mz.MzGameScreen;
import com.meldarex.mobile.game.ui.mz.MzInvBridge;

import org.json.JSONObject;

/**
 * Предложение сделки от другого игрока: ник, ID и текст предложения +
 * кнопки Принять / Отказаться + обратный отсчёт.
 */
public class TradeAskScreen extends MzGameScreen {

    /**
     * Key passed to MzInvBridge.close when this screen closes itself after an answer.
     */
    static final String NAME = "trade_ask";

    private InvKit kit;
    private TextView title;
    private TextView who;
    private TextView left;
    /**
     * The offer's "ref" as a decimal string, sent back as the parameter of "ok"/"cancel"; a
     * missing "ref" yields "0" because optInt defaults to 0.
     */
    private String ref = "";
    /**
     * Guards against a second send from double taps or a close request after answering; reset on
     * every onData so a new offer can be answered.
     */
    private boolean answered;
    private int sec;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Decrements sec and reposts itself only while sec stays above 0, so with sec=20 the label
     * goes from 19 down to 0 over 20 ticks and then stops; the guard keeps a tick posted at 0 from
     * going negative.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (sec <= 0) return;
            sec--;
            left.setText("Осталось " + sec + " с");
            if (sec > 0) handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        kit = new InvKit(activity);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0x99000000);

        LinearLayout card = kit.col();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(kit.round(0xf01a1822, 8f));
        card.setPadding(kit.px(16), kit.px(12), kit.px(16), kit.px(12));
        // A clickable card consumes taps on it, so they do not fall through to the dimmed root
        // behind.
        card.setClickable(true);

        title = kit.text("обмен", 16, Color.WHITE, kit.black);
        title.setAllCaps(true);
        title.setGravity(Gravity.CENTER);
        card.addView(title, new LinearLayout.LayoutParams(-1, -2));

        who = kit.text("", 10.5f, 0xffeecdd5, kit.bold);
        who.setGravity(Gravity.CENTER);
        who.setPadding(0, kit.px(6), 0, kit.px(3));
        card.addView(who, new LinearLayout.LayoutParams(-1, -2));

        left = kit.text("", 8.5f, 0x66eeecd5, kit.medium);
        left.setPadding(0, 0, 0, kit.px(10));
        left.setGravity(Gravity.CENTER);
        card.addView(left, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, kit.px(27));
        card.addView(kit.button("Принять", 0xffb6ff3c, 0xff11101c, () -> answer("ok")), lp);
        // A separate params object is needed because only the second button gets a top margin.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, kit.px(27));
        lp2.setMargins(0, kit.px(5), 0, 0);
        card.addView(kit.button("Отказаться", 0xffbcc7d6, 0xff11101c, () -> answer("cancel")), lp2);

        root.addView(card, new FrameLayout.LayoutParams(kit.px(220), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    private void answer(String cmd) {
        if (answered) return;
        answered = true;
        // Sends before closing, and removes the tick so the countdown does not keep posting after
        // the answer.
        send(cmd, ref);
        handler.removeCallbacks(tick);
        MzInvBridge.close(NAME);
    }

    @Override
    protected void onData(JSONObject d, boolean changed) {
        // An empty object switches to demo data so the layout can be shown without a real offer.
        if (d.length() == 0) d = InvScreens.demoAsk();
        ref = String.valueOf(d.optInt("ref"));
        answered = false;
        boolean isCar = "car".equals(d.optString("kind"));
        String t = d.optString("title", "");
        // An explicit non-empty title wins; otherwise kind "car" picks the car-purchase title and
        // anything else falls back to the trade title.
        title.setText(!t.isEmpty() ? t : (isCar ? "покупка машины" : "обмен"));
        MzInvBridge.log(1, "trade_ask: предложение " + d.optString("kind")
                + " («" + title.getText() + "») от ID " + d.optInt("pid"));
        who.setText(d.optString("nick") + " (ID " + d.optInt("pid") + ")\n" + d.optString("text"));
        // Defaults to 20 seconds when "sec" is absent.
        sec = d.optInt("sec", 20);
        left.setText("Осталось " + sec + " с");
        // Removing before posting keeps a single tick chain; new data arriving mid-countdown would
        // otherwise decrement twice per second.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    /**
     * Any close request counts as a decline, so the other player always gets a "cancel".
     */
    @Override public void requestClose() { answer("cancel"); }
    @Override protected void onClosed() { handler.removeCallbacks(tick); }
}
