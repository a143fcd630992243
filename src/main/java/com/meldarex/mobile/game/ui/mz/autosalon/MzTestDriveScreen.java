package com.meldarex.mobile.game.ui.mz.autosalon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.game.ui.mz.MzGameScreen;
import com.meldarex.mobile.launcher.mz.MzModLog;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Autosalon test drive: a compact bar at the top edge with the car, the distance limit and a
 * countdown; touches beside the bar reach the game. "ЗАВЕРШИТЬ" (and Back) end the drive by
 * closing the window, which sends {@code close}.
 *
 * <p>Payload keys: {@code t} seconds left (moves the deadline), {@code n} car name,
 * {@code r} allowed distance from the salon in metres (0 = no limit).
 */
public class MzTestDriveScreen extends MzGameScreen {

    private static final String MODULE = "autosalon";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AsKit kit;
    private TextView info, timer;
    private long endAt;
    private String car = "";
    private int range;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Rounded up to whole seconds, so 0:00 shows only once the time is fully up.
            long left = Math.max(0, (endAt - SystemClock.elapsedRealtime() + 999) / 1000);
            timer.setText(String.format(Locale.ROOT, "%d:%02d", left / 60, left % 60));
            timer.setTextColor(left <= 10 ? 0xFFFF5A5A : 0xFFFFFFFF);
            if (left > 0) handler.postDelayed(this, 250);
        }
    };

    public MzTestDriveScreen() { }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        kit = new AsKit(activity);
        FrameLayout root = new PassFrame(activity);

        LinearLayout panel = kit.row();
        panel.setPadding(kit.px(10), kit.px(5), kit.px(5), kit.px(5));
        panel.setBackground(AsKit.stroke(0xE6272537, 0x66B6FF3C, Math.max(1, kit.px(0.7f)), kit.px(8)));
        // A tap on the bar itself must not fall through to the game.
        panel.setClickable(true);

        LinearLayout left = kit.col();
        left.addView(kit.text("ТЕСТ-ДРАЙВ", 6, 0x99F1F1F1, true));
        info = kit.text("", 7.5f, 0xFFF1F1F1, false);
        left.addView(info);
        panel.addView(left);

        timer = kit.text("0:00", 13, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
        tp.leftMargin = tp.rightMargin = kit.px(10);
        panel.addView(timer, tp);

        TextView end = kit.button("ЗАВЕРШИТЬ", 7.5f, 0xFFB6FF3C, 0xFF272537, 5);
        end.setPadding(kit.px(10), 0, kit.px(10), 0);
        MzUi.click(end, this::requestClose);
        panel.addView(end, new LinearLayout.LayoutParams(-2, kit.px(24)));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        lp.topMargin = kit.px(6);
        root.addView(panel, lp);
        return root;
    }

    @Override
    protected void onData(JSONObject d, boolean live) throws JSONException {
        // A first frame with no keys at all is a local preview: it shows a demo drive.
        if (!live && d.length() == 0) d = new JSONObject("{\"t\":60,\"n\":\"BMW M5 (F10)\",\"r\":500}");
        // The deadline moves only when "t" comes; otherwise the running countdown continues.
        if (d.has("t")) endAt = SystemClock.elapsedRealtime() + d.optInt("t") * 1000L;
        car = d.optString("n", car);
        range = d.optInt("r", range);
        info.setText(range > 0 ? car + " · до " + range + " м от салона" : car);
        handler.removeCallbacks(tick);
        handler.post(tick);
        if (!live) MzModLog.info(activity, MODULE, "тест-драйв: " + car + ", " + d.optInt("t") + " с");
    }

    @Override
    protected void onClosed() {
        handler.removeCallbacks(tick);
    }

    /** Root over the 3D view: touches that miss the bar go on to the game. */
    static final class PassFrame extends FrameLayout {
        PassFrame(Context ctx) { super(ctx); }

        @Override public boolean onTouchEvent(MotionEvent e) { return false; }
    }
}
