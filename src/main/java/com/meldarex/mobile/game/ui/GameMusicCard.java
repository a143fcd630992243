/*
 * A floating music card laid over the activity, which mirrors and controls the shared MaximoMusic
 * instance while that instance reports a game session. The constructor inflates the layout; with
 * no session it marks itself dismissed and attaches nothing. Otherwise it attaches the overlay,
 * wires the buttons and seek bar to music, registers a listener and starts a 500 ms ticker. Both
 * the listener and the ticker call refresh, which redraws the times, progress and icons, and
 * dismisses the card once the session ends. dismissed is the shared stop flag: once set, the
 * public methods and any pending callbacks return early, and nothing here clears it.
 */
package com.meldarex.mobile.game.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.util.MaximoMusic;

import java.util.Locale;

/**
 * Cartão flutuante de música sobreposto ao jogo, controlando o MaximoMusic
 * enquanto houver uma sessão de jogo ativa.
 */
public class GameMusicCard {

    /**
     * The compact card's size as a fraction of full size, and its gap from the overlay's top-right
     * corner in dp, converted to pixels when used.
     */
    private static final float COMPACT_SCALE = 0.60f;
    private static final float COMPACT_MARGIN_DP = 8f;

    private final Activity activity;
    private final MaximoMusic music;
    private final ConstraintLayout overlay;
    private final View card;
    private final ImageView play, volume;
    private final SeekBar seek;
    private final TextView cur, total;

    /**
     * Bound to the main looper, so the ticker runs on the UI thread and can update views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean dragging = false;
    private boolean dismissed = false;
    private boolean compact = false;

    private final MaximoMusic.Listener listener =
            new MaximoMusic.Listener() {
                @Override public void onMusicStateChanged(boolean playing, int state) { refresh(); }
            };
    /**
     * Reposts itself every 500 ms so the position display keeps moving between state-change
     * callbacks. It stops when dismissed is set, and dismiss also removes it.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (dismissed) return;
            refresh();
            handler.postDelayed(this, 500);
        }
    };

    public GameMusicCard(Activity activity) {
        this.activity = activity;
        music = MaximoMusic.get(activity);

        // Inflated without a parent; its layout params come from addContentView below.
        overlay = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.game_music_card, null);
        card = overlay.findViewById(R.id.mx_gm_card);
        play = overlay.findViewById(R.id.mx_gm_play);
        volume = overlay.findViewById(R.id.mx_gm_volume);
        seek = overlay.findViewById(R.id.mx_gm_seek);
        cur = overlay.findViewById(R.id.mx_gm_time_cur);
        total = overlay.findViewById(R.id.mx_gm_time_total);

        // sem sessão de jogo ativa o cartão não é mostrado
        if (!music.hasGameSession()) {
            // The card stays detached, isShowing returns false, and later calls do nothing.
            dismissed = true;
            return;
        }

        activity.addContentView(overlay, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));

        // × fecha o player do jogo
        overlay.findViewById(R.id.mx_gm_close).setOnClickListener(v -> music.closeGamePlayer());

        play.setOnClickListener(v -> music.toggle());
        // anterior e próximo voltam ao começo da faixa
        View.OnClickListener toStart = v -> { music.seekToMs(0); refresh(); };
        overlay.findViewById(R.id.mx_gm_prev).setOnClickListener(toStart);
        overlay.findViewById(R.id.mx_gm_next).setOnClickListener(toStart);
        volume.setOnClickListener(v -> {
            // Toggles mute: 0 goes to 55 percent, and any other level goes to 0, so the earlier
            // level is not remembered.
            music.setVolumePercent(music.getVolumePercent() == 0 ? 55 : 0);
            refresh();
        });

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Progress is taken as thousandths of the duration, and the long cast keeps the
                // product from overflowing int; for example, 240000 ms at progress 500 gives
                // 120000 ms. While the user drags, only the time text follows; the seek is applied
                // on release.
                if (fromUser) cur.setText(fmt((int) ((long) music.getDurationMs() * p / 1000L)));
            }
            // dragging stops refresh from moving the thumb under the user's finger.
            @Override public void onStartTrackingTouch(SeekBar s) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar s) {
                music.seekToMs((int) ((long) music.getDurationMs() * s.getProgress() / 1000L));
                dragging = false;
                refresh();
            }
        });

        music.addListener(listener);
        refresh();
        handler.postDelayed(ticker, 500);
    }

    /** Traz o cartão para cima das demais views. */
    public void bringToFront() { if (!dismissed) overlay.bringToFront(); }

    /** Minimiza o cartão para o canto superior direito. */
    public void compact() {
        if (dismissed || compact) return;
        compact = true;
        applyLayoutAnimation(true);
    }

    /** Restaura o cartão para a posição original. */
    public void expand() {
        if (dismissed || !compact) return;
        compact = false;
        applyLayoutAnimation(false);
    }

    private void applyLayoutAnimation(boolean compactState) {
        // Posted to the card so that its measured size and position are read after layout, and
        // skipped if the card was dismissed in the meantime.
        card.post(() -> {
            if (dismissed) return;
            float margin = COMPACT_MARGIN_DP * activity.getResources().getDisplayMetrics().density;
            // ancora pelo lado direito (e topo) p/ escalar para o canto superior direito
            card.setPivotX(card.getWidth());
            card.setPivotY(0f);
            if (compactState) {
                // The translation moves the card's right edge to the overlay width minus the
                // margin; for example, overlay 1080, card right 900 and margin 24 give translateX
                // 156. targetY likewise brings the top edge down to the margin.
                float targetX = overlay.getWidth() - card.getRight() - margin;
                float targetY = -card.getTop() + margin;
                card.animate()
                        .scaleX(COMPACT_SCALE).scaleY(COMPACT_SCALE)
                        .translationX(targetX)
                        .translationY(targetY)
                        .setDuration(350)
                        .start();
            } else {
                card.animate()
                        .scaleX(1f).scaleY(1f)
                        .translationX(0f).translationY(0f)
                        .setDuration(350)
                        .start();
            }
        });
    }

    private void refresh() {
        if (dismissed) return;
        // The end of a session dismisses the card from inside the refresh cycle.
        if (!music.hasGameSession()) { dismiss(); return; }
        int dur = music.getDurationMs();
        // The position is clamped to the duration when the duration is known; for example, pos
        // 90000 with dur 180000 gives progress 500. An unknown or zero duration shows progress 0.
        int pos = Math.min(music.getPositionMs(), dur > 0 ? dur : Integer.MAX_VALUE);
        if (!dragging) {
            seek.setProgress(dur > 0 ? (int) ((long) pos * 1000 / dur) : 0);
            cur.setText(fmt(pos));
        }
        total.setText(fmt(dur));
        play.setImageResource(music.isPlaying() ? R.drawable.mx_ic_pause : R.drawable.mx_ic_play);
        volume.setImageResource(music.getVolumePercent() == 0 ? R.drawable.mx_ic_volume_off : R.drawable.mx_ic_volume);
    }

    /** Remove o cartão. */
    public void dismiss() {
        // Safe to call more than once. The overlay is hidden but stays attached to the activity.
        if (dismissed) return;
        dismissed = true;
        handler.removeCallbacks(ticker);
        music.removeListener(listener);
        card.animate().cancel();
        overlay.setVisibility(View.GONE);
    }

    public boolean isShowing() { return !dismissed; }

    /**
     * For example, 125000 ms gives "02:05", and negative values give "00:00". Minutes are not
     * capped, so 6000000 ms gives "100:00".
     */
    private static String fmt(int ms) {
        int s = Math.max(0, ms / 1000);
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
