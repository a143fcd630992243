/*
 * Launcher screen for touch devices: it collects a nickname, lets the user pick one of the servers
 * in ClientConfig.SERVERS while each one is pinged on its own thread with a UDP SAMP 'i' query,
 * and then starts the SAMP activity. onCreate fills in the nickname from settings.ini, builds the
 * server rows and shows device diagnostics. A background GPU probe sets mTexdbReady and runs the
 * CrashReporter checks. Pressing PLAY goes through nickname validation, the mTexdbReady gate and
 * the microphone permission flow. Each path into enterGame checks the nickname again, writes name,
 * host, port and androidkeyboard into settings.ini in windows-1251, then launches the game and
 * finishes this activity.
 */
package com.meldarex.mobile.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.SAMP;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Стартовый лаунчер под тач: ввод ника, выбор сервера (с пингом), запуск игры.
 *
 * <p>Ник и адрес сервера записываются в {@code SAMP/settings.ini} перед запуском игры.</p>
 */
public class LauncherActivity extends Activity {

    /**
     * Stored in the "crmp" preferences. It records that the runtime permission dialog was shown
     * once, so askMicrophone can tell a first request apart from a lasting denial.
     */
    private static final String KEY_MIC_ASKED = "mic_permission_asked";
    private static final String PREFS = "crmp";
    /**
     * Request code checked in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private static final int REQ_MICROPHONE = 42;
    private static final String TAG = "CRMP-Launcher";

    /** Ник: 3-20 символов, латиница/цифры/{@code _ [ ] ( ) $ @ . =}. */
    private static final Pattern NICK_OK = Pattern.compile("[A-Za-z0-9_\\[\\]()$@.=]{3,20}");

    private EditText mNick;
    private TextView mNickHint;
    private LinearLayout mServers;
    private Button mPlay;
    /**
     * Set twice: first with the synchronous diagnostics text, then replaced by the same text with
     * the GPU line appended once the probe thread finishes.
     */
    private TextView mDiag;
    /** Выбранный сервер; запись в settings.ini — только по кнопке PLAY. */
    private int mSelected = 0;
    /** true, когда фоновый опрос GPU завершён. */
    private volatile boolean mTexdbReady = false;

    /**
     * Main-looper handler; the query and probe threads post their results here because views may
     * only be changed on the UI thread.
     */
    private final Handler mUi = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        mNick = findViewById(R.id.launcher_nick);
        mNickHint = findViewById(R.id.launcher_nick_hint);
        mServers = findViewById(R.id.launcher_servers);
        mPlay = findViewById(R.id.launcher_play);
        mDiag = findViewById(R.id.launcher_diag);

        // showDiagnostics starts the GPU probe thread, so mTexdbReady can only become true after
        // this call and PLAY stays gated until then.
        showVersion();
        showDiagnostics();

        // Предзаполняем из settings.ini — последний ник сохраняется между запусками.
        String nick = readSetting("name", suggestNick());
        mNick.setText(nick);
        mNick.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable s) { validate(); }
        });

        // Starts one network query thread per configured server.
        buildServerList();
        // The watcher was attached after setText, so the prefilled nickname is validated here
        // explicitly to set the initial PLAY state and hint.
        validate();

        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { play(); }
        });
    }

    // -- диагностика устройства ------------------------------------------------

    /** Показывает версию и номер сборки приложения. */
    private void showVersion() {
        TextView view = findViewById(R.id.launcher_version);
        if (view == null) return;
        // ClientConfig values are kept as the fallback if the PackageManager lookup throws.
        String name = ClientConfig.VERSION_NAME;
        int code = ClientConfig.VERSION_CODE;
        try {
            android.content.pm.PackageInfo info =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            name = info.versionName;
            code = info.versionCode;
        } catch (Throwable ignored) {}
        view.setText("Версия " + name + " (сборка " + code + ")");
    }

    /** Сразу показываем то, что не требует GL; GPU — после фоновой проверки. */
    private void showDiagnostics() {
        StringBuilder sb = new StringBuilder();
        sb.append("ABI: ").append(
                Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?");
        sb.append("  •  ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL);
        sb.append("\nAndroid ").append(Build.VERSION.RELEASE);

        try {
            ActivityManager am =
                    (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // totalMem is in bytes, and integer division converts it to whole MiB. For example,
            // 3,900,000,000 bytes shows as 3719.
            long ram = mi.totalMem / (1024 * 1024);
            sb.append("  •  ОЗУ ").append(ram).append(" МБ");
        } catch (Throwable ignored) {}

        long pageSize = 0L;
        try {
            pageSize = android.system.Os.sysconf(android.system.OsConstants._SC_PAGESIZE);
            sb.append("\nСтраница памяти: ").append(pageSize / 1024).append(" КБ");
            // A 16384-byte page shows as "16 КБ" with the marker; the common 4096-byte page gets
            // no marker.
            if (pageSize > 4096L) sb.append("  ← важно");
        } catch (Throwable ignored) {}

        // The base text is handed to probeGpu so the background thread builds on it instead of
        // reading the view.
        String diagnostics = sb.toString() + logTail();
        mDiag.setText(diagnostics);
        probeGpu(diagnostics);
    }

    /** Последние строки лога прошлого запуска. */
    private String logTail() {
        java.io.File f = new java.io.File(getExternalFilesDir(null), "samp_log.txt");
        // A missing or empty log gives a one-line "none" note.
        if (!f.exists() || f.length() == 0) return "\nЛог прошлого запуска: нет";
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r")) {
            // Reads at most the last 1400 bytes. A 5000-byte file starts at 3600, and a smaller
            // file is read whole.
            long start = Math.max(0, raf.length() - 1400);
            raf.seek(start);
            byte[] b = new byte[(int) (raf.length() - start)];
            raf.readFully(b);
            String[] lines = new String(b, "UTF-8").split("\n");
            StringBuilder out = new StringBuilder("\n\nЛог прошлого запуска (последние строки):");
            // Shows up to the last four lines. With 10 lines, i runs from 6 to 9; lines that are
            // blank after trim are skipped, so fewer may appear.
            int from = Math.min(lines.length, 4);
            for (int i = lines.length - from; i < lines.length; i++) {
                String line = lines[i].trim();
                if (!line.isEmpty()) out.append('\n').append(line);
            }
            return out.toString();
        } catch (Exception ignored) {
            return "\nЛог прошлого запуска: не прочитан";
        }
    }

    /**
     * Опрашивает GPU на фоновом потоке, затем проверяет прошлую сессию
     * и дописывает результат опроса к диагностике.
     */
    private void probeGpu(final String diagnostics) {
        new Thread(new Runnable() {
            @Override public void run() {
                String gpu;
                try {
                    gpu = GpuProbe.run(getApplicationContext()).line;
                } catch (Throwable ignored) {
                    gpu = "GPU: ошибка опроса";
                }
                // Set even when the probe threw, so a probe error never blocks launching. The
                // field is volatile so the UI thread sees the write.
                mTexdbReady = true;
                // The crash reporter calls run on this thread before the UI update, so the GPU
                // line appears only after they return.
                CrashReporter.checkPreviousSession(getApplicationContext());
                CrashReporter.uploadPending(getApplicationContext());
                final String text = diagnostics + "\n" + gpu;
                mUi.post(new Runnable() {
                    @Override public void run() { mDiag.setText(text); }
                });
            }
        }, "gpu-probe").start();
    }

    // -- settings.ini ----------------------------------------------------------

    /** SAMP/settings.ini во внешней папке приложения. */
    private File settingsFile() {
        return new File(getExternalFilesDir(null), "SAMP/settings.ini");
    }

    /** Стандартный авто-ник, когда в settings.ini ника нет. */
    private String suggestNick() {
        // nextInt(9000) yields 0..8999, so names range from Player1000 to Player9999, always four
        // digits.
        int n = 1000 + new java.util.Random().nextInt(9000);
        return "Player" + n;
    }

    /**
     * Достаёт значение первой строки {@code key = value} из settings.ini (cp1251).
     * Пустое значение или ошибка чтения дают {@code fallback}.
     */
    private String readSetting(String key, String fallback) {
        File f = settingsFile();
        if (!f.exists()) return fallback;
        try {
            byte[] buf = new byte[(int) f.length()];
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            try { in.read(buf); } finally { in.close(); }
            String text = new String(buf, "windows-1251");
            // The key is inserted into the pattern as is. (?m) makes ^ and $ work per line, and
            // the first match wins. For example, "name = Foo_Bar " yields "Foo_Bar".
            Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*(.*)$")
                               .matcher(text);
            if (m.find()) {
                String v = m.group(1).trim();
                // An empty value, as in the "name = " template line, falls through to the
                // fallback.
                if (!v.isEmpty()) return v;
            }
        } catch (Exception e) {
            Log.w(TAG, "не смог прочитать " + key, e);
        }
        return fallback;
    }

    /**
     * Дописывает/обновляет {@code name} и {@code host}/{@code port} в {@code settings.ini}.
     * Если файла нет — создаёт минимальный с нужной секцией. Остальные ключи не трогаем.
     */
    private void writeSettings(String nick, ClientConfig.Server srv) {
        File f = settingsFile();
        try {
            String text;
            if (f.exists()) {
                byte[] buf = new byte[(int) f.length()];
                java.io.FileInputStream in = new java.io.FileInputStream(f);
                try { in.read(buf); } finally { in.close(); }
                text = new String(buf, "windows-1251");
            } else {
                // Creates the SAMP folder. The template holds [client] with empty keys, which the
                // replaceOrAppend calls below fill in.
                f.getParentFile().mkdirs();
                text = "[client]\nname = \nhost = \nport = \n";
            }
            text = replaceOrAppend(text, "name", nick);
            text = replaceOrAppend(text, "host", srv.host);
            text = replaceOrAppend(text, "port", String.valueOf(srv.port));
            // Включаем экранную клавиатуру Android в секции [gui].
            text = replaceOrAppend(text, "androidkeyboard", "1", "gui");
            java.io.FileOutputStream out = new java.io.FileOutputStream(f);
            // The whole text is written back in the encoding it was read with, so untouched lines
            // keep their content.
            try { out.write(text.getBytes("windows-1251")); } finally { out.close(); }
        } catch (Exception e) {
            // A failure is only logged; enterGame still launches the game with whatever
            // settings.ini already holds.
            Log.e(TAG, "не смог записать settings.ini", e);
        }
    }

    /** Заменяет строки {@code key = ...} или дописывает ключ в секцию {@code [client]}. */
    private String replaceOrAppend(String text, String key, String value) {
        return replaceOrAppend(text, key, value, "client");
    }

    private String replaceOrAppend(String text, String key, String value, String section) {
        // Matches the key in any section. replaceAll rewrites every such line to "key = value".
        // quoteReplacement keeps a '$' in the nickname, which NICK_OK allows, from being read as a
        // group reference.
        Pattern p = Pattern.compile("(?m)^\\s*" + key + "\\s*=.*$");
        Matcher m = p.matcher(text);
        if (m.find()) return m.replaceAll(Matcher.quoteReplacement(key + " = " + value));
        // Ключа нет - вставим сразу после заголовка секции, иначе секцию с ключом в конец файла.
        Pattern sec = Pattern.compile("(?m)^\\s*\\[" + section + "\\]\\s*$");
        Matcher sm = sec.matcher(text);
        if (sm.find()) {
            // Inserts right after the header text, before its newline. For example,
            // "[client]\nport = 1" becomes "[client]\nname = X\nport = 1".
            int at = sm.end();
            return text.substring(0, at) + "\n" + key + " = " + value + text.substring(at);
        }
        // Without the section header, a new section holding only this key is appended at the end.
        return text + "\n[" + section + "]\n" + key + " = " + value + "\n";
    }

    // -- список серверов -------------------------------------------------------

    private void buildServerList() {
        // Clearing first keeps child index j equal to the SERVERS index that the click handler
        // relies on.
        mServers.removeAllViews();
        for (int i = 0; i < ClientConfig.SERVERS.length; i++) {
            final int idx = i;
            final ClientConfig.Server srv = ClientConfig.SERVERS[i];
            View row = getLayoutInflater().inflate(R.layout.item_server, mServers, false);
            TextView name = row.findViewById(R.id.server_title);
            final TextView info = row.findViewById(R.id.server_detail);
            name.setText(srv.name);
            info.setText(srv.host + ":" + srv.port + "  -  проверяю…");
            // mSelected starts at 0, so the first server is highlighted initially.
            row.setSelected(i == mSelected);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Only the index and highlight change here; settings.ini is written later in
                    // enterGame.
                    mSelected = idx;
                    for (int j = 0; j < mServers.getChildCount(); j++)
                        mServers.getChildAt(j).setSelected(j == idx);
                }
            });
            mServers.addView(row);
            // Each thread gets its own row's TextView, so replies update the matching row.
            queryServer(srv, info);
        }
    }

    /** SAMP-запрос 'i' к серверу на фоновом потоке; итог — в {@code info}. */
    private void queryServer(final ClientConfig.Server srv, final TextView info) {
        new Thread(new Runnable() {
            @Override public void run() {
                String text;
                DatagramSocket sock = null;
                try {
                    // The DNS lookup happens here on the background thread; a lookup failure lands
                    // in the catch below.
                    InetAddress ip = InetAddress.getByName(srv.host);
                    byte[] ipb = ip.getAddress();
                    // The 11-byte request is "SAMP" (4 bytes), the address bytes (4), the port as
                    // a little-endian short (2) and the opcode 'i' (1).
                    ByteBuffer q = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
                    q.put((byte) 'S').put((byte) 'A').put((byte) 'M').put((byte) 'P');
                    q.put(ipb);
                    q.putShort((short) srv.port);
                    q.put((byte) 'i');
                    sock = new DatagramSocket();
                    // The 4-second timeout makes receive throw when there is no reply, which is
                    // reported as unavailable.
                    sock.setSoTimeout(4000);
                    sock.send(new DatagramPacket(q.array(), 11, ip, srv.port));
                    byte[] rb = new byte[2048];
                    DatagramPacket rp = new DatagramPacket(rb, rb.length);
                    sock.receive(rp);
                    // Skips the first 11 reply bytes, the same length as the request header. Next
                    // come a password flag byte and two little-endian 16-bit counts, masked with
                    // 0xFFFF to the range 0..65535.
                    ByteBuffer r = ByteBuffer.wrap(rb, 11, rp.getLength() - 11)
                            .order(ByteOrder.LITTLE_ENDIAN);
                    r.get(); // passworded
                    int players = r.getShort() & 0xFFFF;
                    int max = r.getShort() & 0xFFFF;
                    text = srv.host + ":" + srv.port + "  -  онлайн " + players + "/" + max;
                } catch (Exception e) {
                    // Any exception here, including a short reply underflowing the buffer, yields
                    // the "unavailable" text.
                    text = srv.host + ":" + srv.port + "  -  недоступен";
                } finally {
                    if (sock != null) sock.close();
                }
                final String t = text;
                mUi.post(new Runnable() {
                    @Override public void run() { info.setText(t); }
                });
            }
        }, "samp-query").start();
    }

    // -- запуск ----------------------------------------------------------------

    private void validate() {
        String nick = mNick.getText().toString().trim();
        boolean ok = NICK_OK.matcher(nick).matches();
        // PLAY is enabled only while the trimmed nickname fully matches NICK_OK.
        mPlay.setEnabled(ok);
        mNickHint.setText(ok
                ? "3-20 символов: латиница, цифры, _ [ ] ( ) $ @ . ="
                : "Ник не подходит: 3-20 символов, латиница и цифры");
    }

    private void play() {
        final String nick = mNick.getText().toString().trim();
        if (!NICK_OK.matcher(nick).matches()) return;
        // Запуск ждёт окончания фонового опроса GPU.
        if (!mTexdbReady) {
            Toast.makeText(this, "Определяем видеочип, секунду…", Toast.LENGTH_SHORT).show();
            return;
        }
        // A false result means a dialog or permission request is now showing; the game then starts
        // from onRequestPermissionsResult or the dialog's negative button.
        if (!askMicrophone()) return;
        enterGame();
    }

    private boolean microphoneGranted() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * true, если микрофон уже разрешён. Иначе запрашивает разрешение или,
     * когда система больше не показывает запрос, предлагает открыть настройки.
     */
    private boolean askMicrophone() {
        if (microphoneGranted()) return true;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        boolean alreadyAsked = prefs.getBoolean(KEY_MIC_ASKED, false);
        // The first call also sees no rationale, so the stored flag is what separates a first
        // request from a denial the system no longer asks about.
        if (alreadyAsked
                && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            showMicrophoneSettingsDialog();
            return false;
        }
        // The flag is saved before requesting, so the next refusal without a rationale goes to the
        // settings dialog.
        prefs.edit().putBoolean(KEY_MIC_ASKED, true).apply();
        requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_MICROPHONE);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_MICROPHONE) return;
        // An empty result array, as when the request is cancelled, is treated as a denial.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Без микрофона голосовой чат только на приём, но игру не блокируем.
            Toast.makeText(this,
                    "Без микрофона голосовой чат работает только на прием",
                    Toast.LENGTH_LONG).show();
        }
        // The game starts whether or not the permission was granted.
        enterGame();
    }

    private void showMicrophoneSettingsDialog() {
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Микрофон")
                .setMessage("Доступ к микрофону запрещен, поэтому в голосовом чате вас будет не слышно"
                        + " - только вы будете слышать других.\n\n"
                        + "Выдать разрешение можно в настройках приложения.")
                .setPositiveButton("Настройки", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Only opens the app's system settings page; the game is not started, so
                        // the user presses PLAY again on return.
                        startActivity(new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    }
                })
                .setNegativeButton("Играть без микрофона", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        enterGame();
                    }
                })
                .show();
    }

    private void enterGame() {
        String nick = mNick.getText().toString().trim();
        // Checked again because this method is also reached from permission and dialog callbacks.
        if (!NICK_OK.matcher(nick).matches()) return;

        // Ник и выбранный сервер пишем в settings.ini перед запуском игры.
        writeSettings(nick, ClientConfig.SERVERS[mSelected]);

        CrashReporter.sessionStarted(getApplicationContext());

        Intent game = new Intent(this, SAMP.class);
        game.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // finish() removes the launcher once the game activity has started.
        startActivity(game);
        finish();
    }
}
