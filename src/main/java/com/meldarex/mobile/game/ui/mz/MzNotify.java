/*
 * Shows transient notes in a vertical stack pinned bottom-centre of the overlay passed in. show
 * styles a note by kind, fades it in, shrinks its progress bar over the lifetime and posts dismiss
 * for when that lifetime ends. shown lists the notes currently counted on screen, oldest first;
 * dismiss removes a note from shown at once and from the stack only after its fade, so the stack
 * can briefly hold more views than MAX. told makes each kind log only its first note per instance.
 */
package com.meldarex.mobile.game.ui.mz;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.intuit.sdp.R;

import java.util.ArrayList;

/**
 * Уведомления поверх игры.
 *
 * Стопка прижата к нижнему краю экрана по центру, на экране не больше MAX уведомлений, новые
 * добавляются под старыми. Каждое живёт заданное время, а полоска на нём сходит в ноль как обратный
 * отсчёт; по истечении уведомление гаснет и схлопывается по высоте.
 */
public final class MzNotify {
    private static final int MAX = 3;
    /**
     * Used whenever the caller passes a lifetime of zero or less.
     */
    private static final int DEFAULT_TTL = 3500;
    private static final int IN_MS = 500;
    private static final int OUT_MS = 300;

    // виды: иконка + цвет + (для MONEY) фон
    public static final int INFO = 0, OK = 1, ERROR = 2, MONEY = 3;

    private final Activity activity;
    private final LinearLayout stack;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<View> shown = new ArrayList<>();
    private final boolean[] told = new boolean[4];

    MzNotify(Activity activity, FrameLayout overlay) {
        this.activity = activity;
        // Extra height below the stack that is also kept out of the transparent region.
        int shield = activity.getResources().getDimensionPixelSize(R.dimen._20sdp);
        stack = new LinearLayout(activity) {
            // стопка и полоса под ней исключаются из прозрачной области окна
            @Override public boolean gatherTransparentRegion(Region region) {
                if (region != null && getChildCount() > 0 && getVisibility() == View.VISIBLE) {
                    int[] loc = new int[2];
                    getLocationInWindow(loc);
                    region.op(loc[0], loc[1], loc[0] + getWidth(),
                            loc[1] + getHeight() + shield, Region.Op.DIFFERENCE);
                }
                return super.gatherTransparentRegion(region);
            }
        };
        stack.setOrientation(LinearLayout.VERTICAL);
        stack.setGravity(Gravity.CENTER_HORIZONTAL);
        // Тапы не перехватываем, игровые кнопки под низом остаются живыми.
        stack.setClickable(false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen._40sdp);
        overlay.addView(stack, lp);
    }

    public void show(int kind, String text, int ttlMs) {
        if (text == null || text.isEmpty()) return;
        // Out-of-range kinds fall back to INFO.
        if (kind < 0 || kind > MONEY) kind = INFO;
        // Examples: 0 gives 3500, 500 is raised to 1000, and 20000 is cut to 15000.
        int ttl = ttlMs <= 0 ? DEFAULT_TTL : Math.max(1000, Math.min(15000, ttlMs));
        // самые старые убираются, на экране не больше MAX
        while (shown.size() >= MAX) dismiss(shown.get(0));

        View note = activity.getLayoutInflater().inflate(com.meldarex.mobile.R.layout.mz_game_notify, stack, false);
        ImageView icon = note.findViewById(com.meldarex.mobile.R.id.note_icon);
        TextView msg = note.findViewById(com.meldarex.mobile.R.id.note_text);
        View progress = note.findViewById(com.meldarex.mobile.R.id.note_progress);
        msg.setText(text);

        int color;
        switch (kind) {
            case OK:
                icon.setImageResource(com.meldarex.mobile.R.drawable.mz_ic_note_ok);
                color = 0xFF6BE85A; break;
            case ERROR:
                icon.setImageResource(com.meldarex.mobile.R.drawable.mz_ic_note_err);
                color = 0xFFFF5A5A; break;
            case MONEY:
                // MONEY also swaps the background and uses larger, heavier text.
                note.setBackgroundResource(com.meldarex.mobile.R.drawable.mz_game_notify_money);
                icon.setImageResource(com.meldarex.mobile.R.drawable.mz_ic_coin);
                msg.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.getResources().getDimension(R.dimen._12sdp));
                try {
                    Typeface f = ResourcesCompat.getFont(activity, com.meldarex.mobile.R.font.montserrat_black);
                    if (f != null) msg.setTypeface(f);
                } catch (Throwable ignored) {}
                color = 0xFFFFFFFF; break;
            default:
                icon.setImageResource(com.meldarex.mobile.R.drawable.mz_ic_note_info);
                color = 0xFFB6FF3C; break;
        }
        icon.setImageTintList(ColorStateList.valueOf(color));
        // For MONEY the bar is translucent white instead of the kind colour.
        progress.setBackgroundColor(kind == MONEY ? 0x99FFFFFF : color);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int gap = activity.getResources().getDimensionPixelSize(R.dimen._4sdp);
        // The top margin spaces each note from the one above it.
        lp.topMargin = gap;
        stack.addView(note, lp);
        shown.add(note);

        // появляется снизу вверх с проявлением
        note.setAlpha(0f);
        // Starts 20sdp low and slides up to its place while fading in.
        note.setTranslationY(activity.getResources().getDimension(R.dimen._20sdp));
        note.animate().alpha(1f).translationY(0f)
                .setDuration(IN_MS).setInterpolator(new DecelerateInterpolator()).start();

        // полоска сходит в ноль за время жизни, это и есть обратный отсчёт
        progress.setPivotX(0f);
        progress.animate().scaleX(0f).setDuration(ttl)
                .setInterpolator(new LinearInterpolator()).start();

        Runnable dismiss = () -> dismiss(note);
        // This callback is not cancelled when the note leaves early; the later call then does
        // nothing, because shown no longer holds the note.
        handler.postDelayed(dismiss, ttl);

        // Logs only the first note of each kind.
        if (!told[kind]) {
            told[kind] = true;
            MzGameUi.log(1, "уведомление показано: вид " + kind + ", «" + text + "»");
        }
    }

    private void dismiss(View note) {
        // Guards against a second dismiss for the same note, from the timer or from the overflow
        // loop.
        if (!shown.remove(note)) return; // уже ушло
        // Height is captured once; if it is 0 (not laid out yet), only the alpha animates.
        int h = note.getHeight();
        ValueAnimator a = ValueAnimator.ofFloat(1f, 0f);
        a.setDuration(OUT_MS);
        a.addUpdateListener(anim -> {
            float t = (float) anim.getAnimatedValue();
            note.setAlpha(t);
            // высота схлопывается вместе с прозрачностью, иначе выше оставался бы просвет
            ViewGroup.LayoutParams lp = note.getLayoutParams();
            if (h > 0 && lp != null) {
                // For example, h=80 at t=0.5 sets 40; the floor of 1 keeps the height positive
                // until the view is removed.
                lp.height = Math.max(1, Math.round(h * t));
                note.setLayoutParams(lp);
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // The view leaves the stack only once the fade has finished.
                stack.removeView(note);
            }
        });
        a.start();
    }
}
