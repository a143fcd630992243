/*
 * Runs a small game on screen while game files download, and ties the game view, the download
 * progress labels, the local best score and the server leaderboard together. The game view reports
 * run start, score and crash back through the listener methods. Each crash with a positive score
 * is sent to the server, and an accepted score reloads the leaderboard. The best score lives in
 * shared preferences and is written both by crashes and by a higher server value. Once any run has
 * started, `holdOnDone` keeps the next step waiting until the button is tapped.
 */
package com.meldarex.mobile.launcher.mz;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.meldarex.mobile.R;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Мини-игра на время скачивания. После падения счёт уходит на сервер,
 * лучший результат хранится локально и висит в заголовке. Кнопка под рекордом
 * отпускает в игру, когда скачивание закончилось.
 */
final class MzMiniGame implements MzMiniGameView.Listener {

    private static final String MODULE = "launcher.minigame";
    private static final String PREFS = "mz_minigame";
    private static final String K_BEST = "best";
    /**
     * Caps how many leaderboard rows are drawn. Later non-null rows are skipped but still counted.
     */
    private static final int TOP_SIZE = 10;

    private final Activity activity;
    private final MzMiniGameView game;
    private final TextView score;
    private final TextView best;
    private final View startHelp;
    private final TextView startAction;
    private final LinearLayout top;
    private final TextView current;
    private final TextView max;
    private final MzButton toGame;

    /**
     * Set only by `holdOnDone`. The button click takes it and clears it, so the continuation runs
     * at most once and later taps only log.
     */
    private Runnable pendingNext;
    /**
     * Turns true on the first run start and is never reset. Only this flag decides whether
     * `holdOnDone` blocks.
     */
    private boolean played;
    private int runs;

    /** Нужна, пока игра не скачана (нет data/gta.dat). */
    static boolean wanted(Context context) {
        File ext = context.getExternalFilesDir(null);
        // With no external storage the game counts as not downloaded, and the mini-game is not
        // wanted.
        if (ext == null) return false;
        return !new File(ext, "data/gta.dat").exists();
    }

    static MzMiniGame attach(Activity activity) {
        MzMiniGame game = new MzMiniGame(activity);
        // The leaderboard request is asynchronous, so the rows appear later through its callback.
        // The constructor has already drawn the score and the local best.
        game.loadTop();
        MzModLog.ok(activity, MODULE, "мини-игра встала, рекорд " + game.localBest());
        return game;
    }

    /** Для смока без движка: топ поддельный, прогресс скачивания с фиксированными байтами. */
    static void preview(Activity activity) {
        // Builds fake rows locally and never contacts the server. The progress call shows 412 MB
        // of 2048 MB, because 432013312 / 1048576 = 412.
        MzMiniGame game = new MzMiniGame(activity);
        JSONObject top = MzApi.obj();
        try {
            JSONArray rows = new JSONArray();
            String[] names = {"drift_king", "Nitro_Max", "apex777", "Test_Player", "rush228"};
            int[] scores = {142, 97, 88, 61, 40};
            for (int i = 0; i < names.length; i++) {
                rows.put(MzApi.obj("place", i + 1, "name", names[i], "score", scores[i]));
            }
            top.put("top", rows);
        } catch (Exception ignored) {
        }
        game.showTop(top);
        game.onProgress("gta3.img", 432013312L, 2147483648L);
    }

    private MzMiniGame(Activity activity) {
        this.activity = activity;
        this.game = activity.findViewById(R.id.la_mini_game_click_view);
        this.score = activity.findViewById(R.id.la_game_score);
        this.best = activity.findViewById(R.id.la_game_best);
        this.startHelp = activity.findViewById(R.id.la_start_game_help);
        this.startAction = activity.findViewById(R.id.la_start_game_help_action);
        this.top = activity.findViewById(R.id.la_top_layout);
        this.current = activity.findViewById(R.id.la_download_with_mini_game_current);
        this.max = activity.findViewById(R.id.la_download_with_mini_game_max);
        this.toGame = activity.findViewById(R.id.la_start_main_game_button);

        // `showScore(0)` renders "000". A stored best of 0 leaves the best label blank.
        game.setListener(this);
        showScore(0);
        showBest(localBest(), false);

        MzUi.click(toGame, () -> {
            // The field is cleared before the continuation runs, so a quick second tap finds null
            // and does nothing.
            Runnable next = pendingNext;
            pendingNext = null;
            MzModLog.ok(activity, MODULE, "игрок ушёл в игру кнопкой, заездов " + runs);
            if (next != null) next.run();
        });
    }

    void onProgress(String file, long completed, long total) {
        // Integer division truncates to whole mebibytes. For example, 1048575 bytes shows as 0.
        current.setText(activity.getString(R.string.mz_mg_mb, (int) (completed / 1048576)));
        // A total of zero or less means the size is unknown, and the max label is left empty.
        max.setText(total > 0 ? activity.getString(R.string.mz_mg_mb_max, (int) (total / 1048576)) : "");
        // Looked up on every call because the view may be absent from the layout. A null view or a
        // null file name skips the update.
        TextView currentFile = activity.findViewById(R.id.download_current_file);
        if (currentFile != null && file != null) currentFile.setText(file);
    }

    /**
     * Скачивание закончилось. Если в мини-игру уже играли, держим переход дальше
     * до нажатия кнопки. Возвращает false, когда можно идти дальше сразу.
     */
    boolean holdOnDone(Runnable next) {
        // If no run was ever started, the caller proceeds right away and `pendingNext` stays
        // untouched.
        if (!played) return false;
        this.pendingNext = next;
        toGame.setVisibility(View.VISIBLE);
        TextView title = activity.findViewById(R.id.download_help_text1);
        if (title != null) title.setText(R.string.mz_mg_ready);
        MzModLog.ok(activity, MODULE, "скачано во время игры, ждём кнопку");
        return true;
    }

    @Override
    public void onRunStarted() {
        played = true;
        // Counts every run for the exit log, but only the first run is logged here.
        runs++;
        startHelp.setVisibility(View.INVISIBLE);
        if (runs == 1) MzModLog.ok(activity, MODULE, "первый заезд начат");
    }

    @Override
    public void onScore(int value) {
        showScore(value);
    }

    @Override
    public void onCrash(int value, long millis) {
        startAction.setText(R.string.mz_mg_again);
        startHelp.setVisibility(View.VISIBLE);
        int prev = localBest();
        // Strictly greater, so a tie does not count as a record. With a stored 50 and a score of
        // 50, the label shows 50 with the normal colour and nothing is written.
        boolean newBest = value > prev;
        if (newBest) {
            prefs().edit().putInt(K_BEST, value).apply();
        }
        showBest(Math.max(prev, value), newBest);
        MzModLog.info(activity, MODULE, "заезд окончен, счёт " + value + ", " + (millis / 1000) + " с");
        // Zero scores are never submitted. A best of zero also stays hidden.
        if (value > 0) submit(value, millis);
    }

    private void showScore(int value) {
        // Pads to at least three digits: 7 becomes "007", while 1234 stays "1234".
        score.setText(String.format(Locale.US, "%03d", value));
    }

    private void showBest(int value, boolean isNew) {
        // A best of zero or below blanks the label instead of showing "0".
        if (value <= 0) {
            best.setText("");
            return;
        }
        best.setText(activity.getString(isNew ? R.string.mz_mg_new_best : R.string.mz_mg_best, MzUi.money(value)));
        // The colour is set on every call, so a later non-new call turns an accent highlight back
        // to the muted colour.
        best.setTextColor(ContextCompat.getColor(activity, isNew ? R.color.mz_accent : R.color.mz_ink_60));
    }

    private int localBest() {
        return prefs().getInt(K_BEST, 0);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Отправляет счёт и время заезда на сервер, после приёма обновляет топ. */
    private void submit(int value, long millis) {
        MzExtraApi.minigameScore(value, millis, new MzApi.Callback() {
            @Override
            public void onResult(JSONObject data, String error) {
                // The reply can arrive after the screen has closed. Touching views then is
                // skipped.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (data == null) {
                    MzModLog.warn(activity, MODULE, "счёт не принят: " + error);
                    return;
                }
                MzModLog.ok(activity, MODULE, "счёт принят, место " + data.optInt("place"));
                // The list is fetched again so the new placement shows up.
                loadTop();
            }
        });
    }

    private void loadTop() {
        MzExtraApi.minigameTop(new MzApi.Callback() {
            @Override
            public void onResult(JSONObject data, String error) {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (data == null) {
                    MzModLog.warn(activity, MODULE, "таблица рекордов не пришла: " + error);
                    return;
                }
                showTop(data);
            }
        });
    }

    private void showTop(JSONObject data) {
        top.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        JSONObject[] rows = MzApi.array(data, "top");
        int shown = 0;
        for (JSONObject row : rows) {
            // Null rows are skipped before the post-increment, so they use no slot. `shown`
            // compares its old value, so rows 1 to 10 pass. Afterwards it holds the 1-based
            // position that `place` falls back to, so a first row without "place" shows 1.
            if (row == null || shown++ >= TOP_SIZE) continue;
            View view = inflater.inflate(R.layout.mz_mini_game_top_entry, top, false);
            TextView place = view.findViewById(R.id.la_top_place_number);
            place.setText(activity.getString(R.string.mz_mg_place, row.optInt("place", shown)));
            TextView name = view.findViewById(R.id.la_top_name);
            name.setText(row.optString("name", "-"));
            TextView points = view.findViewById(R.id.la_top_score);
            points.setText(MzUi.money(row.optInt("score")));
            top.addView(view);
        }
        // Zero only when the response held no non-null rows.
        if (shown == 0) {
            // Пустой топ: показываем заглушку.
            TextView empty = new TextView(activity);
            empty.setText(R.string.mz_mg_top_empty);
            empty.setTypeface(ResourcesCompat.getFont(activity, R.font.mz_font_bold));
            empty.setTextColor(ContextCompat.getColor(activity, R.color.mz_ink_60));
            // Unit 0 is raw pixels, matching `getDimension`, which returns pixels.
            empty.setTextSize(0, activity.getResources().getDimension(com.intuit.sdp.R.dimen._11sdp));
            top.addView(empty);
        }
        // Рекорд с сервера больше локального: сохраняем и показываем его.
        int server = data.optInt("best", 0);
        // Local best is only ever raised here. A server best of 120 over a local 90 stores 120 and
        // shows it without the new-record style.
        if (server > localBest()) {
            prefs().edit().putInt(K_BEST, server).apply();
            showBest(server, false);
        }
    }
}
