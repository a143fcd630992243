package com.meldarex.mobile.game;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

/**
 * Видеоплеер трансляции экрана на базе ExoPlayer (androidx.media3).
 * Вся работа с плеером идёт на его собственном потоке. Запросы извне приходят через volatile-поля и применяются
 * в очередном такте, состояние плеера публикуется наружу тоже через volatile-поля.
 * Ошибку воспроизведения плеер переживает сам: повторяет тот же источник с нарастающей паузой.
 */
public final class ScreenPlayer {

    private static final String TAG = "ScreenPlayer";

    // Синхронизация с часами трансляции:
    // - внутри мёртвой зоны скорость ровно 1.0;
    // - при разрыве до SEEK_THRESHOLD_MS скорость сдвигается не больше чем на ±MAX_TRIM;
    // - больший разрыв исправляется перемоткой, не чаще раза в SEEK_COOLDOWN_MS.
    private static final long SEEK_THRESHOLD_MS = 1500L; // разрыв, при котором подруливания уже мало - сбрасываем на перемотку
    private static final long TRIM_DEAD_ZONE_MS = 40L; // разрыв, при котором скорость ещё не трогаем
    private static final long SEEK_COOLDOWN_MS = 5000L; // не чаще одной перемотки в пять секунд
    private static final float MAX_TRIM = 0.03F; // максимальное отклонение скорости: ±3%
    private static final long TRIM_FULL_MS = 150L; // при таком разъезде плеер уже на полной скорости подруливания

    private static final int MIN_BUFFER_MS = 5000; // недобор, после которого начинаем просить данные
    private static final int MAX_BUFFER_MS = 15000; // больше этого вперёд не грузим
    private static final int BUFFER_FOR_PLAYBACK_MS = 1000; // с чего вообще позволено стартовать
    private static final int BUFFER_AFTER_REBUFFER_MS = 2500; // прогрев после просадки

    /** Потолок размера видео. */
    private static final int MAX_WIDTH = 854;
    private static final int MAX_HEIGHT = 480;

    /** Шаг такта: применение запросов, подстройка под часы и публикация состояния. */
    private static final long TICK_MS = 200L;

    /** User-Agent для HTTP-запросов к источнику. */
    private static final String UA =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final Surface surface;
    private final HandlerThread thread;
    private final Handler handler;

    // Ниже - состояние, которое поток плеера публикует для других потоков.
    private volatile long positionMs;

    private volatile long durationMs;
    private volatile boolean playing;
    private volatile boolean hasAudio;
    private volatile long clockErrorMs;
    private volatile String error = "";

    // Ниже - запросы извне.
    private volatile String source = "";
    private volatile long targetMs = -1L;
    private volatile boolean videoOn = true;
    private volatile float gain = 1.0f;

    // Счётчик перемоток ради синхронизации.
    private volatile int seeks;

    // Ниже - только поток плеера.
    private ExoPlayer player;
    private boolean released; // после освобождения такты и повторы ничего не делают
    private String appliedSource = "";
    private boolean appliedVideoOn = true;
    /**
     * -1 lies outside the clamped range [0, 1], so the first tick always applies the gain.
     */
    private float appliedGain = -1f;
    private float appliedSpeed = 1.0f;
    private long nextSeekAt; // ранее этого момента перемотку не делаем, даже если разрыв велик
    private int retries; // номер очередной попытки, сбрасывается при успешном проигрывании

    public ScreenPlayer(Surface surface) {
        this.surface = surface;
        thread = new HandlerThread("ScreenPlayer");
        thread.start();
        handler = new Handler(thread.getLooper());
        // The player is built on its own thread, not on the caller's.
        handler.post(this::build);
    }

    /**
     * Освобождает плеер на его потоке и останавливает поток, ожидая его завершения до двух секунд.
     */
    public void release() {
        released = true; // всё, что ещё осталось в очереди, уже ничего не сделает
        // Pending ticks and retries are dropped first. The release posted next then runs, and
        // quitSafely lets it finish before the looper stops.
        handler.removeCallbacksAndMessages(null); // снимаем отложенные такты и повторы

        handler.post(() -> {
            if (player != null) {
                player.release();
                player = null;
            }

            thread.quitSafely();
        });

        try {
            // Waits at most 2 s. If interrupted, it restores the interrupt flag instead of
            // swallowing it.
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void build() {
        SAMP instance = SAMP.getInstance();

        if (instance == null) {
            error = "активность игры еще не создана";
            Log.e(TAG, error);
            return;
        }

        Context context = instance.getApplicationContext();

        try {
            DefaultHttpDataSource.Factory source = new DefaultHttpDataSource.Factory()
                    .setUserAgent(UA)
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(15_000)
                    .setReadTimeoutMs(15_000);

            // Ограничиваем размер выбираемого видео.
            DefaultTrackSelector tracks = new DefaultTrackSelector(context);

            tracks.setParameters(tracks.buildUponParameters()
                    .setMaxVideoSize(MAX_WIDTH, MAX_HEIGHT));

            DefaultLoadControl control = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            MIN_BUFFER_MS,
                            MAX_BUFFER_MS,
                            BUFFER_FOR_PLAYBACK_MS,
                            BUFFER_AFTER_REBUFFER_MS
                    )
                    .build();

            // Binding the player to this looper puts every player call and listener callback on
            // this thread. That is why the "applied" fields and PlayerWatch need no
            // synchronisation.
            player = new ExoPlayer.Builder(context)
                    .setLooper(thread.getLooper())
                    .setTrackSelector(tracks)
                    .setLoadControl(control)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(source))
                    .build();

            // Звук экрана - обычное медиа.
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                            .build(),

                    // аудиофокус плеер сам не запрашивает
                    false
            );

            player.setVideoSurface(surface);
            player.setVolume(gain);
            player.setPlayWhenReady(true);
            player.addListener(new PlayerWatch());

            Log.i(TAG, "плеер готов");
        } catch (Throwable e) {
            error = "плеер не создался: " + e;
            Log.e(TAG, error, e);
            // On failure no tick is scheduled, so the object stays inert and the cause is kept in
            // error.
            player = null;
            return;
        }

        handler.postDelayed(this::tick, TICK_MS);
    }

    /**
     * Runs every TICK_MS (200 ms) on the player thread and reschedules itself even if a step
     * throws. Source is applied before the clock so that clock correction already works on the new
     * item.
     */
    private void tick() {
        if (released || player == null) {
            return;
        }

        try {
            applySource();
            applyVideoEnabled();
            applyGain();
            applyClock();
            publish();
        } catch (Throwable e) {
            // исключение не должно остановить такты; причина останется в логе
            Log.e(TAG, "такт упал", e);
        }

        handler.postDelayed(this::tick, TICK_MS);
    }

    private void applySource() {
        String wanted = source;

        if (wanted.equals(appliedSource)) {
            return;
        }

        appliedSource = wanted;
        retries = 0;
        // A new source resets the seek cooldown, so the first large gap can be seeked at once.
        nextSeekAt = 0;
        error = "";

        if (wanted.isEmpty()) {
            player.stop(); // пустой источник - останавливаемся
            player.clearMediaItems();
            playing = false;
            durationMs = 0;
            positionMs = 0;
            return;
        }

        // The clock is read only once, at the switch. Later changes to it go through applyClock. A
        // clock of 0 starts from the beginning with repeat off.
        long start = targetMs;

        // Без часов источник зацикливается; когда часы заданы, повтора нет.
        player.setRepeatMode(start < 0 ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);

        player.setMediaItem(MediaItem.fromUri(Uri.parse(wanted)), start > 0 ? start : 0);
        player.prepare();

        Log.i(TAG, "источник: " + wanted + (start > 0 ? ", с " + start + " мс" : ""));
    }

    private void applyVideoEnabled() {
        boolean wanted = videoOn;

        if (wanted == appliedVideoOn) {
            return;
        }

        appliedVideoOn = wanted;

        // Видеодорожку отключаем выбором треков, не пересоздавая плеер.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !wanted)
                .build());
    }

    private void applyGain() {
        float wanted = gain;

        if (wanted == appliedGain) {
            return;
        }

        appliedGain = wanted;
        player.setVolume(wanted);
    }

    private void applyClock() {
        long target = targetMs;

        if (target < 0) {
            // Часы не заданы - подстраиваться не под что.
            clockErrorMs = 0;
            setSpeed(1.0f);
            return;
        }

        // Пока плеер не готов, его позиции верить нельзя; ждём готовности.
        if (player.getPlaybackState() != Player.STATE_READY) {
            return;
        }

        long behind = target - player.getCurrentPosition();
        clockErrorMs = behind;
        long now = SystemClock.elapsedRealtime();

        // A gap over 1500 ms either way is corrected by seeking. During the cooldown the method
        // returns without touching the speed, so the last trim stays in effect.
        if (behind > SEEK_THRESHOLD_MS || behind < -SEEK_THRESHOLD_MS) {
            if (now < nextSeekAt) {
                return; // перемотка ещё на перезарядке
            }

            nextSeekAt = now + SEEK_COOLDOWN_MS;

            seeks++;
            // The speed is reset before the seek so that the old trim is not carried past the
            // jump.
            setSpeed(1.0f);
            player.seekTo(target);
            return;
        }

        // Gaps strictly inside ±40 ms play at exactly 1.0.
        if (behind > -TRIM_DEAD_ZONE_MS && behind < TRIM_DEAD_ZONE_MS) {
            setSpeed(1.0f);
            return;
        }

        long span = behind > 0 ? behind : -behind;
        // The trim grows linearly up to 150 ms. For example, 75 ms behind gives 0.03 * 75 / 150 =
        // 0.015, so the speed is 1.015. 100 ms ahead gives a speed of 0.98. 150 ms or more gives
        // the full ±0.03.
        float trim = span >= TRIM_FULL_MS ? MAX_TRIM : MAX_TRIM * span / TRIM_FULL_MS;

        // Плеер отстал - ускоряемся, опережает - притормаживаем.
        setSpeed(behind > 0 ? 1.0f + trim : 1.0f - trim);
    }

    private void setSpeed(float wanted) {
        // Changes under 0.002 are skipped. This is about 10 ms of gap at the trim slope of 0.0002
        // per ms, so small jitter does not call setPlaybackSpeed on every tick.
        if (Math.abs(wanted - appliedSpeed) < 0.002f) {
            return;
        }

        appliedSpeed = wanted;
        player.setPlaybackSpeed(wanted);
    }

    private void publish() {
        playing = player.isPlaying();
        positionMs = player.getCurrentPosition();

        long span = player.getDuration();
        // C.TIME_UNSET, an unknown length, is published as 0.
        durationMs = span == C.TIME_UNSET || span < 0 ? 0 : span;
    }

    private final class PlayerWatch implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_READY) {
                // Reaching READY resets the backoff, so the next failure waits 1 s again.
                retries = 0;
                error = "";
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            // Есть ли выбранная звуковая дорожка.
            boolean sound = false;

            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() == C.TRACK_TYPE_AUDIO && group.isSelected()) {
                    sound = true;
                    break;
                }
            }

            hasAudio = sound;
        }

        @Override
        public void onPlayerError(PlaybackException e) {
            error = e.getErrorCodeName() + ": " + e.getMessage();
            Log.e(TAG, "отказ плеера: " + error);
            playing = false;

            // Повторяем тот же источник с нарастающей паузой, не дольше 10 секунд.
            retries++;
            // The pause is 1000 ms on the first failure, then 2000, 4000, and 8000 ms for the
            // fourth and every later failure.
            long pause = 1000L << Math.min(retries - 1, 3);
            long sleep = pause > 10_000 ? 10_000 : pause;

            handler.postDelayed(() -> {
                if (released || player == null) {
                    return;
                }

                // если за паузу вышли на другой источник, заводить старый снова уже нельзя
                if (!appliedSource.equals(source)) {
                    return;
                }

                Log.i(TAG, "повторяем источник, попытка " + retries);
                player.prepare();
            }, sleep);
        }
    }

    /** Разрыв между часами трансляции и позицией плеера, мс; положительный - плеер отстаёт. */
    public long getClockErrorMs() {
        return clockErrorMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getError() {
        return error;
    }

    public long getPositionMs() {
        return positionMs;
    }

    /** Сколько раз плеер исправлял разрыв перемоткой, за жизнь плеера. */
    public int getSeeks() {
        return seeks;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * A negative value means no clock: the source loops and speed stays at 1.0.
     */
    public void setClock(long targetMs) {
        this.targetMs = targetMs;
    }

    public void setGain(float gain) {
        // Clamped to [0, 1]. For example, 1.5 becomes 1 and -0.2 becomes 0.
        this.gain = gain < 0 ? 0 : (gain > 1 ? 1 : gain);
    }

    public void setSource(String url) {
        // A null source becomes "", which stops playback and clears the item.
        this.source = url == null ? "" : url;
    }

    public void setVideoEnabled(boolean enabled) {
        this.videoOn = enabled;
    }
}
