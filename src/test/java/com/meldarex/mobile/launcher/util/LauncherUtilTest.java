package com.meldarex.mobile.launcher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.SAMP;
import com.meldarex.mobile.launcher.pack.IniFix;
import com.sun.net.httpserver.HttpServer;

import org.ini4j.Wini;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import samp.launcher.activity.SplashActivity;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The launcher/util helpers: nick, notifications, music, server launch, ini guard, links, views. */
@RunWith(RobolectricTestRunner.class)
public class LauncherUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File ini = new File(app.getExternalFilesDir(null), "SAMP/settings.ini");

    private File write(String path, String text) throws Exception {
        File f = new File(app.getExternalFilesDir(null), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String iniText() throws Exception {
        return new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // -- NickManager / NickRules ------------------------------------------------

    private AlertDialog nickDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstNickIsAskedInADialogSavedAndWrittenToSettingsInItsWireForm() throws Exception {
        write("SAMP/settings.ini", "[client]\nname = Player\n");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        int[] proceeded = {0};
        NickManager.ensureNick(activity, () -> proceeded[0]++);
        AlertDialog dialog = nickDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Escolha seu nick", ((TextView) dialog.findViewById(R.id.mx_nick_title)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.mx_nick_cancel).getVisibility());
        EditText input = dialog.findViewById(R.id.mx_nick_input);
        Button ok = dialog.findViewById(R.id.mx_nick_ok);
        TextView error = dialog.findViewById(R.id.mx_nick_error);
        assertFalse(ok.isEnabled());

        input.setText("  Ana \u00A0 Lima ");
        assertTrue(ok.isEnabled());
        assertEquals("No jogo: Ana_Lima", error.getText().toString());
        ok.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, proceeded[0]);
        assertEquals("Ana Lima", NickManager.getNick(app));
        assertEquals("Ana_Lima", new Wini(ini).get("client", "name"));

        // with a stored nick the game goes on at once, settings.ini rewritten from it
        write("SAMP/settings.ini", "[client]\nname = Other\n");
        NickManager.ensureNick(activity, () -> proceeded[0]++);
        assertEquals(2, proceeded[0]);
        assertEquals("Ana_Lima", new Wini(ini).get("client", "name"));
        assertEquals(dialog, nickDialog());
    }

    @Test
    public void nickDialogExplainsShortAndForeignNicksAndChangingCanBeCancelled() {
        app.getSharedPreferences("com.meldarex.mobile", Context.MODE_PRIVATE).edit()
                .putString("PLAYER_NICK", "Old_Nick").putBoolean("PLAYER_NICK_CONFIRMED", true).apply();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NickManager.showDialog(activity, false, nick -> { throw new AssertionError(nick); });
        AlertDialog dialog = nickDialog();
        EditText input = dialog.findViewById(R.id.mx_nick_input);
        Button ok = dialog.findViewById(R.id.mx_nick_ok);
        TextView error = dialog.findViewById(R.id.mx_nick_error);
        assertEquals("Trocar nick", ((TextView) dialog.findViewById(R.id.mx_nick_title)).getText().toString());
        assertEquals("Old_Nick", input.getText().toString());
        assertEquals("", error.getText().toString());

        input.setText("Al");
        assertFalse(ok.isEnabled());
        assertEquals("Nick curto demais: minimo 3 caracteres", error.getText().toString());
        assertEquals(activity.getColor(R.color.mx_error), error.getCurrentTextColor());
        input.setText("João");
        assertFalse(ok.isEnabled());
        assertEquals("Use so letras, numeros e _ [ ] ( ) $ @ . =", error.getText().toString());
        ok.performClick();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.mx_nick_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Old_Nick", NickManager.getNick(app));
    }

    @Test
    public void nickRulesNormaliseSpacesAndCheckTheWireForm() {
        assertEquals("Ana Lima", NickRules.normalizeDisplay("\u2007Ana\t\u202F Lima\n"));
        assertEquals("Ana_Lima", NickRules.toWire("Ana Lima"));
        assertTrue(NickRules.differsOnWire("Ana Lima"));
        assertFalse(NickRules.differsOnWire("Ana_Lima"));
        assertTrue(NickRules.isValidDisplay("[Ok]$(x)@.="));
        assertFalse(NickRules.isValidDisplay("  a  "));
        assertFalse(NickRules.isValidDisplay("A2345678901 345678901"));
        assertFalse(NickRules.isValidWire(null));
        // an unconfirmed or no longer valid stored nick counts as none
        SharedPreferences prefs = app.getSharedPreferences("com.meldarex.mobile", Context.MODE_PRIVATE);
        prefs.edit().putString("PLAYER_NICK", "Ana").apply();
        assertNull(NickManager.getNick(app));
        prefs.edit().putString("PLAYER_NICK", "Zé").putBoolean("PLAYER_NICK_CONFIRMED", true).apply();
        assertFalse(NickManager.hasNick(app));
    }

    // -- NotificationHelper / NotificationStore ---------------------------------

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private View big(Notification n) {
        return n.bigContentView.apply(app, new FrameLayout(app));
    }

    /** showRemote runs off the main thread, as its banner download blocks. */
    private void showRemote(String title, String message, String image, String type, String url) throws Exception {
        Thread worker = new Thread(() -> NotificationHelper.showRemote(app, title, message, image, type, url));
        worker.start();
        while (worker.isAlive()) {
            idle();
            worker.join(20);
        }
    }

    @Test
    public void aPostIsNotifiedWithItsBannerOnItsChannelAndKeptInTheHistory() throws Exception {
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/mx_ic_link.png").toPath());
        images.createContext("/banner.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(png); }
        });
        images.start();
        try {
            showRemote("Evento hoje", "Corrida as 20h", "http://127.0.0.1:" + images.getAddress().getPort() + "/banner.png",
                    "EVENT", "https://project-site.example/evento");
        } finally {
            images.stop(0);
        }

        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("mx_events", n.getChannelId());
        assertEquals(2, n.actions.length);
        assertEquals("Abrir link", n.actions[0].title.toString());
        assertEquals("https://project-site.example/evento", shadowOf(n.actions[0].actionIntent).getSavedIntent().getDataString());
        assertEquals("Abrir launcher", n.actions[1].title.toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Corrida as 20h", tap.getStringExtra(NotificationHelper.EXTRA_MESSAGE));
        assertEquals("EVENT", tap.getStringExtra(NotificationHelper.EXTRA_TYPE));
        View expanded = big(n);
        assertEquals("Evento hoje", ((TextView) expanded.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.banner).getVisibility());

        List<NotificationStore.Item> history = NotificationStore.list(app);
        assertEquals(1, history.size());
        assertEquals("Evento hoje", history.get(0).title);
        assertEquals("https://project-site.example/evento", history.get(0).url);
    }

    @Test
    public void channelsAreMadeAndPostsWithoutTitleImageOrSafeLinkFallBack() throws Exception {
        notifications().createNotificationChannel(new NotificationChannel("web_app_channel", "old", 3));
        NotificationHelper.ensureChannels(app);
        assertTrue(shadowOf(notifications()).isChannelDeleted("web_app_channel"));
        String[][] channels = {{"mx_news", "Noticias"}, {"mx_updates", "Atualizacoes"}, {"mx_events", "Eventos"}, {"mx_download", "Download"}};
        int[] importance = {4, 4, 3, 2};
        for (int i = 0; i < 4; i++) {
            NotificationChannel c = notifications().getNotificationChannel(channels[i][0]);
            assertEquals(channels[i][1], c.getName().toString());
            assertEquals(importance[i], c.getImportance());
        }
        assertNull(notifications().getNotificationChannel("mx_download").getSound());

        showRemote(" ", null, "ftp://127.0.0.1/x.png", "update", "javascript:alert(1)");
        showRemote("Patch", "v2", null, "surprise", null);
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(2, posted.size());
        for (Notification n : posted) {
            assertEquals(1, n.actions.length);
            assertEquals(View.GONE, big(n).findViewById(R.id.banner).getVisibility());
        }
        List<NotificationStore.Item> history = NotificationStore.list(app);
        assertEquals("Patch", history.get(0).title);
        assertEquals("update", history.get(1).type);
        assertEquals("Novidade no servidor", history.get(1).title);
        assertEquals("", history.get(1).url);
        List<String> used = new ArrayList<>();
        for (Notification n : posted) used.add(n.getChannelId());
        assertTrue(used.containsAll(List.of("mx_updates", "mx_news")));

        // notifications switched off: the post is only kept in the history
        shadowOf(notifications()).setNotificationsEnabled(false);
        showRemote("Silencio", "", null, "news", null);
        assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
        assertEquals(3, NotificationStore.list(app).size());
    }

    @Test
    public void downloadProgressIsOneOngoingNotificationReplacedWhenDone() {
        NotificationHelper.showDownloadProgress(app, 40, "gta3.img");
        Notification progress = shadowOf(notifications()).getNotification(7001);
        assertEquals("mx_download", progress.getChannelId());
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(40, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        NotificationHelper.showDownloadProgress(app, -1, null);
        assertTrue(shadowOf(notifications()).getNotification(7001).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        NotificationHelper.showDownloadDone(app);
        Notification done = shadowOf(notifications()).getNotification(7001);
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals("mx_updates", done.getChannelId());
        assertEquals("Download concluido", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);
        NotificationHelper.cancelDownload(app);
        assertEquals(0, shadowOf(notifications()).size());
    }

    // -- MaximoMusic / MusicController ------------------------------------------

    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void freshMusic() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Field instance = MaximoMusic.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void launcherMusicPlaysWhileScreensAreStartedAndFinishesItsTrackInTheGame() {
        MaximoMusic music = MaximoMusic.get(app);
        music.attach();
        assertTrue(music.isPlaying());
        ShadowMediaPlayer player = players.get(0);
        assertEquals(R.raw.maximo_theme, player.getSourceResId());
        assertEquals(0.55f * 0.55f, player.getLeftVolume(), 1e-6);
        music.setVolumePercent(150);
        assertEquals(1f, player.getLeftVolume(), 1e-6);

        // between two screens the music goes on; after the last one it pauses
        music.detach();
        music.attach();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(music.isPlaying());
        music.detach();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(music.isPlaying());

        // the game takes the playing track over and releases it at its end
        music.attach();
        music.enterGameMode();
        assertTrue(music.hasGameSession());
        music.detach();
        music.pauseForGameBackground();
        assertFalse(music.isPlaying());
        music.resumeFromGameBackground();
        assertTrue(music.isPlaying());
        player.invokeCompletionListener();
        assertFalse(music.isGameMode());
        assertFalse(music.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        // the screen that stopped during the game no longer counts as started
        music.attach();
        music.detach();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(music.isPlaying());
    }

    @Test
    public void switchedOffMusicStaysOffAndATrackThatFailsIsNotRetriedUntilToggled() {
        MaximoMusic music = MaximoMusic.get(app);
        music.attach();
        music.toggle();
        assertFalse(music.isPlaying());
        assertFalse(app.getSharedPreferences("mx_music", 0).getBoolean("enabled", true));
        music.detach();
        music.attach();
        assertFalse(music.isPlaying());
        // not playing when the game starts: nothing is carried over
        music.enterGameMode();
        assertFalse(music.isGameMode());

        music.toggle();
        assertTrue(music.isPlaying());
        players.get(players.size() - 1).invokeErrorListener(1, -38);
        assertTrue(music.hasFailed());
        music.detach();
        music.attach();
        assertFalse(music.isPlaying());
        music.toggle();
        assertTrue(music.isPlaying());
    }

    @Test
    public void musicControllerPlaysLauncherMusicAndFollowsTheHostScreen() {
        MusicController music = new MusicController(app);
        assertTrue(music.hasTrack());
        music.setVolumePercent(-5);
        assertEquals(0, app.getSharedPreferences("configlauncher", 0).getInt("mx_music_volume", 60));
        music.setVolumePercent(60);
        music.toggle();
        assertTrue(music.isPlaying());
        ShadowMediaPlayer player = players.get(0);
        assertEquals(app.getResources().getIdentifier("launcher_music", "raw", app.getPackageName()), player.getSourceResId());
        assertEquals(0.6f, player.getLeftVolume(), 1e-6);

        music.onHostPause();
        assertFalse(music.isPlaying());
        music.toggle();
        assertFalse(music.isPlaying());
        music.onHostResume();
        assertTrue(music.isPlaying());
        music.toggle();
        music.onHostPause();
        music.onHostResume();
        assertFalse(music.isPlaying());
        music.release();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    // -- ServerConnector / KeyboardGuard / FixedSettings / IniFix ---------------

    @Test
    public void connectWritesTheServerTurnsTheAndroidKeyboardOffAndStartsTheGame() throws Exception {
        write("SAMP/settings.ini", "[client]\nname = Ana\nhost = old\n\n[gui]\nandroidkeyboard = 1\nfps = 60\n");
        write("Text/american.dxt", "text");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(ServerConnector.connect(activity, new SAMPServerInfo("127.0.0.1", 7777)));
        Wini saved = new Wini(ini);
        assertEquals("127.0.0.1", saved.get("client", "host"));
        assertEquals("7777", saved.get("client", "port"));
        assertEquals("Ana", saved.get("client", "name"));
        assertEquals("0", saved.get("gui", "androidkeyboard"));
        assertEquals("60", saved.get("gui", "fps"));
        assertTrue(KeyboardGuard.last().iniFixed);
        assertEquals(SAMP.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // without the game's text and font files the game is not started
        new File(app.getExternalFilesDir(null), "Text/american.dxt").delete();
        Activity again = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(ServerConnector.connect(again, new SAMPServerInfo("10.0.0.2", 7778)));
        assertEquals("Some important files in your modified data are missing, such as \"Text\" and \"Textures\". Please, fix it"
                + " and after try again. ( You can get that files in my discord channel )", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aMissingOrBrokenSettingsIniIsRestoredFromTheApk() throws Exception {
        KeyboardGuard.Report missing = KeyboardGuard.check(app);
        assertTrue(missing.iniRestored);
        assertTrue(missing.iniOk);
        assertFalse(missing.iniFixed);
        assertEquals("[client]\nname = Player\nhost = \nport = 7777\n\n[gui]\nandroidkeyboard = 0\n", iniText());

        write("SAMP/settings.ini", "name = loose key\n\u0000\u0001");
        KeyboardGuard.Report broken = KeyboardGuard.check(app);
        assertTrue(broken.iniRestored && broken.iniOk);
        assertEquals("name = loose key\n\u0000\u0001", new String(
                Files.readAllBytes(new File(ini.getPath() + ".bad").toPath()), StandardCharsets.UTF_8));
        assertTrue(broken.toString().startsWith("settings.ini: OK (androidkeyboard=0) [restaurado do APK]"));
    }

    @Test
    public void fixedSettingsKeepTheKeyboardOffInPrefsAndIni() throws Exception {
        write("SAMP/settings.ini", "[client]\nname = Ana\n");
        FixedSettings.apply(app);
        SharedPreferences prefs = app.getSharedPreferences("configlauncher", 0);
        assertFalse(prefs.getBoolean("ANDROID_KEYBOARD", true));
        assertTrue(prefs.getBoolean("AIM", false));
        assertEquals(4, prefs.getInt("VERSION", 0));
        Wini saved = new Wini(ini);
        assertEquals("false", saved.get("gui", "androidkeyboard"));
        assertEquals("0.3.7-R5", saved.get("client", "version"));
        assertEquals("true", saved.get("gui", "VoiceChatEnable"));

        // "false" already means off: the guard leaves the file as it is
        String before = iniText();
        KeyboardGuard.Report report = KeyboardGuard.check(app);
        assertTrue(report.iniOk);
        assertFalse(report.iniFixed || report.iniRestored);
        assertEquals(before, iniText());
    }

    @Test
    public void iniFixChangesOnlyTheKeyOfItsSection() {
        String text = "[client]\r\nandroidkeyboard = 1\r\n[gui]\r\n; comment\r\nfps=60\r\n";
        assertTrue(IniFix.looksValid(text));
        assertEquals("[client]\r\nandroidkeyboard = 1\r\n[gui]\r\nandroidkeyboard = 0\r\n; comment\r\nfps=60\r\n",
                IniFix.enforce(text, "gui", "androidkeyboard", "0"));
        assertEquals("[client]\r\nandroidkeyboard = 1\r\n[gui]\r\n; comment\r\nfps = 30\r\n",
                IniFix.enforce(text, "gui", "fps", "30"));
        assertEquals("[client]\nname = A\n[gui]\nandroidkeyboard = 0\n",
                IniFix.enforce("[client]\nname = A", "gui", "androidkeyboard", "0"));
        assertNull(IniFix.read(text, "gui", "androidkeyboard"));
        assertEquals("60", IniFix.read(text, "gui", "fps"));
        assertTrue(IniFix.asBool(" Yes ", false));
        assertFalse(IniFix.asBool("off", true));
        assertTrue(IniFix.asBool("maybe", true));
        assertFalse(IniFix.looksValid("[gui]\nfps = 60\n"));
        assertFalse(IniFix.looksValid("fps = 60\n[client]\n"));
        assertFalse(IniFix.looksValid("[client]\njust words\n"));
    }

    // -- ServerConfigParser -----------------------------------------------------

    @Test
    public void serversJsonGivesItsFirstValidServer() throws Exception {
        ServerConfigParser.ServerConfig server = ServerConfigParser.parse(
                "{\"query\":[{\"name\":\"  Maximo RP  \",\"ip\":\"play.maximo-rp.example\",\"port\":\"7777\","
                        + "\"number\":2,\"maxplayers\":500.0,\"password\":true,\"extra\":1},{\"name\":5}]}");
        assertEquals("Maximo RP", server.name);
        assertEquals("play.maximo-rp.example", server.ip);
        assertEquals(7777, server.port);
        assertEquals(2, server.number);
        assertEquals(500, server.maxPlayers);
        assertTrue(server.password);
        assertEquals(128, ServerConfigParser.parse("{\"query\":[{\"name\":\"" + "n".repeat(200)
                + "\",\"ip\":\"10.0.0.1\",\"port\":1}]}").name.length());
    }

    @Test
    public void serversJsonErrorsSayWhatIsWrong() {
        String[][] cases = {
                {"", "servers.json is empty"},
                {"[1]", "servers.json is not valid JSON"},
                {"{\"query\":[]}", "servers.json: \"query\" is empty"},
                {"{\"query\":[{\"ip\":\"1.2.3.4\",\"port\":1}]}", "servers.json: missing \"name\""},
                {"{\"query\":[{\"name\":\"a\",\"ip\":\"256.1.1.1\",\"port\":1}]}", "servers.json: invalid \"ip\""},
                {"{\"query\":[{\"name\":\"a\",\"ip\":\"0.0.0.0\",\"port\":1}]}", "servers.json: invalid \"ip\""},
                {"{\"query\":[{\"name\":\"a\",\"ip\":\"host.123\",\"port\":1}]}", "servers.json: invalid \"ip\""},
                {"{\"query\":[{\"name\":\"a\",\"ip\":\"-bad.example\",\"port\":1}]}", "servers.json: invalid \"ip\""},
                {"{\"query\":[{\"name\":\"a\",\"ip\":\"1.2.3.4\",\"port\":70000}]}", "servers.json: \"port\" must be 1-65535"},
                {"{\"query\":[{\"name\":\"a\",\"ip\":\"1.2.3.4\",\"port\":7777.5}]}", "servers.json: \"port\" must be an integer"},
                {"{\"query\":[{\"name\":\"a\",\"ip\":127,\"port\":1}]}", "servers.json: \"ip\" must be text"},
                {"{\"query\":[{\"name\":\"a\",\"ip\":\"1.2.3.4\",\"port\":1,\"maxplayers\":-1}]}", "servers.json: \"maxplayers\" must be >= 0"},
        };
        for (String[] c : cases) {
            ServerConfigParser.ConfigException e = assertThrows(c[0], ServerConfigParser.ConfigException.class,
                    () -> ServerConfigParser.parse(c[0]));
            assertEquals(c[0], c[1], e.getMessage());
        }
    }

    // -- SocialLinks -------------------------------------------------------------

    @Test
    public void socialLinksListTheConfiguredOnesAndOpenOnlyWebAddresses() {
        List<SocialLinks.Link> links = SocialLinks.configured(app);
        List<String> names = new ArrayList<>();
        for (SocialLinks.Link link : links) names.add(link.name);
        assertEquals(List.of("Discord", "Instagram", "YouTube", "TikTok", "Site oficial"), names);
        assertEquals(R.drawable.mx_ic_discord, links.get(0).iconRes);

        SocialLinks.open(app, " HTTPS://discord.gg/example ");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("HTTPS://discord.gg/example", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        SocialLinks.open(app, "intent://evil");
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app).checkActivities(true);
        SocialLinks.open(app, "https://youtube.com/@example");
        assertEquals("Nenhum aplicativo para abrir o link.", ShadowToast.getTextOfLatestToast());
    }

    // -- HeroImageView / MaxHeightScrollView ------------------------------------

    @Test
    public void heroImageCoversTheViewAlignedRightAndScrollViewHeightIsCapped() {
        HeroImageView hero = new HeroImageView(app);
        hero.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)));
        hero.layout(0, 0, 600, 1080);
        float[] m = new float[9];
        hero.getImageMatrix().getValues(m);
        assertEquals(1.08f, m[Matrix.MSCALE_X], 1e-4);
        assertEquals(1.08f, m[Matrix.MSCALE_Y], 1e-4);
        assertEquals(-480f, m[Matrix.MTRANS_X], 1e-2);
        assertEquals(0f, m[Matrix.MTRANS_Y], 1e-4);

        MaxHeightScrollView scroll = new MaxHeightScrollView(app);
        View tall = new View(app);
        tall.setMinimumHeight(2000);
        scroll.addView(tall, new ViewGroup.LayoutParams(100, 2000));
        scroll.setMaxHeightPx(400);
        int width = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        scroll.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(400, scroll.getMeasuredHeight());
        scroll.measure(width, View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(300, scroll.getMeasuredHeight());
        scroll.setMaxHeightPx(0);
        scroll.measure(width, View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST));
        assertEquals(900, scroll.getMeasuredHeight());
    }
}
