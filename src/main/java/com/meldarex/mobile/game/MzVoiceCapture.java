/*
 * Captures mono 16-bit microphone audio on a dedicated thread and streams it to native code in 20
 * ms frames. start checks the record permission, quits any running Worker and launches a new one,
 * which first waits for the old one to exit. stop only signals the current Worker. The Worker
 * tries sources and rates through open, enables the available voice effects, and reports a flag
 * mask, the rate and a description via nativeStatus. It then reads frames into nativeFrame until
 * it is quit or a read fails, and failures are reported with flags 0.
 */
package com.meldarex.mobile.game;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;
import android.util.Log;

/**
 пробует микрофоны по убыванию качества и следит за эффектами
 */
public final class MzVoiceCapture {

    private static final String TAG = "MzVoice";
    /**
     * Tried in this order for each source, so 48 kHz is used whenever the device accepts it.
     */
    private static final int[] RATES = {48000, 16000};

    /**
     * Set by attach and read by start's permission check and by appendOutput.
     */
    private static Context appContext;
    /**
     * Guards the worker field so that concurrent start and stop calls see one current Worker.
     */
    private static final Object LOCK = new Object();
    private static Worker worker;

    private MzVoiceCapture() {
    }

    public static void attach(Context ctx) {
        appContext = ctx.getApplicationContext();
        try {
            nativeInit();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "натив голоса не найден: " + e.getMessage());
        }
    }

    /**
     * Returns 0 without starting when the permission is denied, and 1 once a new Worker is
     * launched. The permission check is skipped if attach has not run.
     */
    static int start() {
        if (appContext != null
                && appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return 0;
        }
        synchronized (LOCK) {
            Worker old = worker;
            if (old != null) {
                old.quit();
            }
            // The old Worker is passed in so the new thread can join it before opening an
            // AudioRecord.
            worker = new Worker(old);
            worker.start();
        }
        return 1;
    }

    static void stop() {
        synchronized (LOCK) {
            if (worker != null) {
                worker.quit();
            }
        }
    }

    private static final class Worker extends Thread {
        /**
         * Used only once, to join the predecessor at startup.
         */
        private final Worker prev;
        /**
         * Volatile because quit writes it from the caller's thread while run polls it between
         * reads.
         */
        private volatile boolean running = true;

        Worker(Worker prev) {
            super("MzVoiceCapture");
            this.prev = prev;
        }

        /**
         * The interrupt wakes the thread if it is still inside the join on its predecessor. The
         * read loop sees running false before its next blocking read.
         */
        void quit() {
            running = false;
            interrupt();
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // ждём, пока предыдущий поток отпустит микрофон
            if (prev != null) {
                try {
                    // Waits at most 500 ms, then carries on whether or not the predecessor has
                    // exited.
                    prev.join(500L);
                } catch (InterruptedException ignored) {
                }
            }
            // Catches a quit that arrived during the join, including the interrupt that ends the
            // join early.
            if (!running) {
                return;
            }
            AudioRecord record = null;
            int source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            int rate = 0;
            // Bit 1 marks a running capture. Later steps add 2 for AEC, 4 for NS, 8 for AGC and 16
            // for VOICE_COMMUNICATION, so that source with AEC and NS enabled reports 1|2|4|16 =
            // 23.
            int flags = 1;
            // The order is VOICE_COMMUNICATION at 48000 then 16000, then MIC at 48000 then 16000.
            // The labeled break leaves both loops at the first combination that initializes.
            search:
            for (int candidate : new int[]{
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    MediaRecorder.AudioSource.MIC}) {
                for (int candidateRate : RATES) {
                    record = open(candidate, candidateRate);
                    if (record != null) {
                        source = candidate;
                        rate = candidateRate;
                        break search;
                    }
                }
            }
            if (record == null) {
                report(0, 0, "AudioRecord не открылся ни на одном источнике");
                return;
            }

            StringBuilder info = new StringBuilder();
            AcousticEchoCanceler aec = null;
            NoiseSuppressor ns = null;
            AutomaticGainControl agc = null;
            try {
                // The effects attach to this record's audio session, so they apply only to this
                // capture.
                int session = record.getAudioSessionId();

                if (AcousticEchoCanceler.isAvailable()) {
                    aec = AcousticEchoCanceler.create(session);
                    // A bit is set only when the effect reports itself enabled after setEnabled,
                    // not merely when it exists.
                    if (enable(aec)) {
                        flags |= 2;
                    }
                }
                if (NoiseSuppressor.isAvailable()) {
                    ns = NoiseSuppressor.create(session);
                    if (enable(ns)) {
                        flags |= 4;
                    }
                }
                if (AutomaticGainControl.isAvailable()) {
                    agc = AutomaticGainControl.create(session);
                    if (enable(agc)) {
                        flags |= 8;
                    }
                }

                info.append(source == MediaRecorder.AudioSource.VOICE_COMMUNICATION
                        ? "VOICE_COMMUNICATION" : "MIC")
                        .append(" ").append(rate).append(" Гц");
                // state labels each effect as absent, not created, on, off or failed to query.
                info.append(", AEC ").append(state(AcousticEchoCanceler.isAvailable(), aec));
                info.append(", NS ").append(state(NoiseSuppressor.isAvailable(), ns));
                info.append(", AGC ").append(state(AutomaticGainControl.isAvailable(), agc));

                record.startRecording();
                // startRecording can return without throwing yet not reach the recording state.
                // That case is reported with flags 0, and the finally block still releases
                // everything.
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    report(0, rate,
                            info + ": startRecording не пошел (микрофон занят?)");
                    return;
                }
                // флаг 0x10 — запись идёт через VOICE_COMMUNICATION
                if (source == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
                    flags |= 16;
                }
                // getRoutedDevice can return null, and then the input type is left out of the
                // description.
                AudioDeviceInfo routed = record.getRoutedDevice();
                if (routed != null) {
                    info.append(", вход ").append(routed.getType());
                }

                appendOutput(info);
                report(flags, rate, info.toString());

                // кадр 20 мс
                int samples = rate / 50;
                // For a 20 ms frame, 48000 Hz gives 960 samples and 16000 Hz gives 320.
                short[] frame = new short[samples];
                while (true) {
                    int have = 0;
                    // A blocking read can return fewer samples than asked for, so this loop
                    // accumulates until the frame is full. It checks running before each read.
                    do {
                        if (!running) {
                            return;
                        }
                        int read = record.read(frame, have, samples - have, AudioRecord.READ_BLOCKING);
                        // A negative value is an AudioRecord error code. It ends the capture with
                        // flags 0 and the value in the message.
                        if (read < 0) {
                            report(0, rate, "read вернул " + read);
                            return;
                        }
                        have += read;
                    } while (have != samples);
                    // The same array is refilled for every frame, so nativeFrame receives the same
                    // buffer on each call.
                    nativeFrame(frame, samples, rate);
                }
            } catch (Throwable t) {
                // Any Throwable, including runtime errors from the effects or the device, is
                // logged and reported with flags 0 before cleanup runs.
                Log.e(TAG, "запись голоса: " + t);
                report(0, rate, "исключение: " + t.getClass().getSimpleName());
            } finally {
                release(aec);
                release(ns);
                release(agc);
                try {
                    // stop is guarded because recording may never have started if an earlier step
                    // failed.
                    record.stop();
                } catch (Throwable ignored) {
                }
                record.release();
            }
        }
    }

    /**
     * Returns an initialized AudioRecord or null. An instance that fails to initialize is released
     * here, so callers only receive working records.
     */
    private static AudioRecord open(int source, int rate) {
        try {
            int floor = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // A non-positive minimum size means the rate and format combination was rejected or
            // the query failed.
            if (floor <= 0) {
                return null;
            }
            // буфер не меньше ~200 мс
            int buffer = Math.max(floor, rate / 5 * 2);
            // rate / 5 * 2 is the byte count for 200 ms of 16-bit mono. For example, 48000 / 5 * 2
            // = 19200 bytes, which is 9600 samples.
            AudioRecord rec = new AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, buffer);
            if (rec.getState() == AudioRecord.STATE_INITIALIZED) {
                return rec;
            }
            rec.release();
        } catch (Throwable t) {
            Log.w(TAG, "источник " + source + " " + rate + " Гц: " + t);
        }
        return null;
    }

    /**
     * Adds the audio mode and an output label. A wired or USB headset takes priority and stops the
     * scan. Bluetooth is recorded but scanning continues, so a later wired device still overrides
     * it. An exception keeps whatever was appended so far.
     */
    private static void appendOutput(StringBuilder info) {
        try {
            AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) {
                return;
            }
            info.append(", режим ").append(am.getMode());
            String out = "динамик";
            for (AudioDeviceInfo dev : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = dev.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    out = "проводная гарнитура";
                    break;
                }
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    out = "bluetooth";
                }
            }
            info.append(", вывод ").append(out);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true only when the effect confirms it is enabled after the request. A null effect or
     * any exception counts as not enabled.
     */
    private static boolean enable(AudioEffect effect) {
        if (effect == null) {
            return false;
        }
        try {
            effect.setEnabled(true);
            return effect.getEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    private static String state(boolean available, AudioEffect effect) {
        if (!available) {
            return "нет";
        }
        if (effect == null) {
            return "не создан";
        }
        try {
            return effect.getEnabled() ? "вкл" : "выкл";
        } catch (Throwable t) {
            return "ошибка";
        }
    }

    private static void release(AudioEffect effect) {
        if (effect == null) {
            return;
        }
        try {
            effect.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Falls back to logging the description when the native side is not loaded.
     */
    private static void report(int flags, int rate, String info) {
        try {
            nativeStatus(flags, rate, info);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, info);
        }
    }

    private static native void nativeInit();

    private static native void nativeStatus(int flags, int rate, String info);

    private static native void nativeFrame(short[] frame, int samples, int rate);
}
