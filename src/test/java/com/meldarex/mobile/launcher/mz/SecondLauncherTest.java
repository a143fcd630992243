/*
 * Walks the second launcher's screens one by one under Robolectric against GameApiServer on
 * 127.0.0.1. Each test opens a screen with its own Intent, acts on its views, and checks the next
 * started activity, the toasts, the MzSession singleton and what the server recorded. Setup points
 * MzApi and ClientConfig at the server, replaces the first configured game server with a local
 * one, empties external files and rebinds the process-wide session. restore undoes all of this
 * after joining the background threads. call and signedIn build accounts directly through MzApi so
 * a test can start in the middle of the flow, and the rejoin tests read the engine library's calls
 * from the EngineStub log tag.
 */
package com.meldarex.mobile.launcher.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.Interface.CustomSettingsActivity;
import com.meldarex.mobile.R;
import com.meldarex.mobile.game.SAMP;
import com.meldarex.mobile.launcher.CacheSync;
import com.meldarex.mobile.launcher.ClientConfig;
import com.meldarex.mobile.launcher.gfx.GfxPrefs;
import com.meldarex.stubs.GameApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import samp.launcher.activity.SplashActivity;

/**
 * The second launcher (launcher/mz), screen by screen from each screen's start, against the game
 * API stand-in on 127.0.0.1 (MzApi.setBaseUrl, ClientConfig.setCacheManifestUrl/setCrashUrl).
 * The stand-in signs cache.json with a key of its own, so the manifest check refuses it: the
 * download and start tests run on what follows that refusal (offline cache check).
 */
@RunWith(RobolectricTestRunner.class)
public class SecondLauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps the first entry of the static SERVERS array, which setup overwrites in every test, so
     * restore can put it back.
     */
    private final ClientConfig.Server fixed = ClientConfig.SERVERS[0];
    private GameApiServer api;

    @Before
    public void pointAtStandIn() throws Exception {
        api = new GameApiServer();
        MzApi.setBaseUrl(api.baseUrl());
        ClientConfig.setCacheManifestUrl(api.rootUrl() + "/cache.json");
        ClientConfig.setCrashUrl(api.rootUrl() + "/crash");
        ClientConfig.SERVERS[0] = new ClientConfig.Server("Local RP", "127.0.0.1", 7777);
        // Serves a manifest with an empty parts list, so each cache.json request gets an answer.
        api.putFile("/cache.json", "{\"parts\":[]}".getBytes("UTF-8"));
        File ext = app.getExternalFilesDir(null);
        // Removes whatever an earlier test left in external files, deepest paths first, and keeps
        // the folder itself. installedCache and the offline cache check depend on starting from an
        // empty folder.
        if (ext.exists()) {
            try (Stream<Path> files = Files.walk(ext.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).filter(f -> !f.equals(ext)).forEach(File::delete);
            }
        }
        // the session is one per process: bind it to this test's application and empty prefs
        set(MzSession.get(), "app", null);
        MzSession.get().attach(app);
        set(null, MzDownloadActivity.class, "lastReported", "");
        // Clears the log so EngineStub lookups see only lines written during this test.
        ShadowLog.clear();
    }

    @After
    public void restore() throws Exception {
        // Waits up to 10 s for each cache and crash-upload thread, so none still talks to the
        // server after it closes or runs into the next test.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("mz-cache") || t.getName().equals("crash-upload")) t.join(10000);
        }
        // Puts the shared static configuration back to its shipped values, so other test classes
        // see the real endpoints and server list.
        ClientConfig.SERVERS[0] = fixed;
        ClientConfig.setCacheManifestUrl(ClientConfig.CACHE_MANIFEST_URL);
        ClientConfig.setCrashUrl(ClientConfig.CRASH_URL);
        MzApi.setBaseUrl(ClientConfig.BASE_URL + "/api");
        api.close();
    }

    // --- helpers ------------------------------------------------------------

    private static void set(Object target, String field, Object value) throws Exception {
        set(target, target.getClass(), field, value);
    }

    /**
     * Takes the class explicitly, so a static field can be set with a null target. The
     * three-argument form reads target.getClass() and so needs a target that is not null.
     */
    private static void set(Object target, Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static Object get(Object target, String field) throws Exception {
        // getDeclaredField sees only the fields the runtime class declares itself, not inherited
        // ones.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Tries at most 500 turns of 10 ms, about five seconds, then asserts the condition so a
        // timeout fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Past MzUi.click's double-tap guard. */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private <T extends Activity> T open(Class<T> c) {
        return open(c, null);
    }

    private <T extends Activity> T open(Class<T> c, Bundle extras) {
        Intent i = new Intent(app, c);
        if (extras != null) i.putExtras(extras);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private Intent startedFrom(Activity a) throws InterruptedException {
        // Waits until some activity has been started, then takes it off the queue, so each started
        // activity is checked only once.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private void assertGoes(Activity a, Class<?> to) throws InterruptedException {
        assertEquals(to.getName(), startedFrom(a).getComponent().getClassName());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        // Moves the looper clock 500 ms before each tap, so taps in quick succession from the test
        // are all accepted.
        later();
        a.findViewById(id).performClick();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for one API reply. */
    private static JSONObject call(java.util.function.Consumer<MzApi.Callback> request) throws InterruptedException {
        AtomicReference<Object[]> got = new AtomicReference<>();
        // The callback stores the reply and the error as a pair; a non-null pair means the reply
        // arrived. A non-null error fails the assert with the error text as its message.
        request.accept((json, err) -> got.set(new Object[] {json, err}));
        idleUntil(() -> got.get() != null);
        assertNull((String) got.get()[1], got.get()[1]);
        return (JSONObject) got.get()[0];
    }

    /** A signed-in account with a login, server 1 and one character, as the screens leave it. */
    private JSONObject signedIn() throws Exception {
        MzSession s = MzSession.get();
        // Signs in as a guest under the app's own device id, then sets the login neo_77 on the
        // server and keeps the name it returns.
        s.saveAuth(call(cb -> MzApi.authGuest(s.deviceId(app), cb)));
        s.setLogin(call(cb -> MzApi.loginSet("neo_77", cb)).getString("login"));
        // Server 1 named "Local RP" matches the local entry that setup puts at SERVERS[0].
        s.setServer(1, "Local RP");
        // Creates Ivan_Petrov and stores it as the chosen character; the returned JSON gives tests
        // its id for ticket checks.
        JSONObject c = call(cb -> MzApi.createCharacter("Ivan_Petrov", 0, 26, cb)).getJSONObject("character");
        s.setCharacter(c);
        return c;
    }

    private File external(String path) {
        return new File(app.getExternalFilesDir(null), path);
    }

    /** The files the offline cache check wants; with them the launch goes on without a manifest. */
    private void installedCache() throws Exception {
        // One byte per file is enough: startWritesSettingsAndEntersTheGame and
        // completeCacheGoesOnToPermissions pass the offline check with exactly these files.
        for (String f : new String[] {"data/gta.dat", "SAMP/gta.dat", "SAMP/handling.cfg"}) {
            external(f).getParentFile().mkdirs();
            Files.write(external(f).toPath(), new byte[] {1});
        }
    }

    // --- guest auth, login, auth screen -------------------------------------

    @Test
    public void guestSignInThenLoginThenServer() throws Exception {
        // The guest button leads to guest sign-in, and the auth screen finishes, so back does not
        // return to it.
        MzAuthActivity auth = open(MzAuthActivity.class);
        click(auth, R.id.button_guest);
        assertGoes(auth, MzGuestAuthActivity.class);
        assertTrue(auth.isFinishing());

        MzGuestAuthActivity guest = open(MzGuestAuthActivity.class);
        // The guest screen signs in by itself when opened. The session token equals the token the
        // server issued for this device id.
        assertGoes(guest, MzLoginActivity.class);
        assertTrue(MzSession.get().isLogged());
        assertEquals(api.tokenOf(MzSession.get().deviceId(app)), MzSession.get().token());

        MzLoginActivity login = open(MzLoginActivity.class);
        // Generate fills three suggestions, player100 to player102. Tapping the second copies it
        // into the field, and create stores player101 in the session and goes to server choice.
        login.findViewById(R.id.la_generate_login_button).performClick();
        idleUntil(() -> text(login, R.id.la_free_login1).equals("player100"));
        assertEquals("player102", text(login, R.id.la_free_login3));
        login.findViewById(R.id.la_free_login2).performClick();
        assertEquals("player101", text(login, R.id.login_edittext));
        click(login, R.id.login_create_button);
        assertGoes(login, MzServerActivity.class);
        assertEquals("player101", MzSession.get().login());
    }

    @Test
    public void loginRuleIsCheckedBeforeAnyRequest() throws Exception {
        MzSession.get().saveAuth(call(cb -> MzApi.authGuest("dev-1", cb)));
        MzLoginActivity login = open(MzLoginActivity.class);
        EditText field = login.findViewById(R.id.login_edittext);
        // Lengths 2 and 17 fall outside 3 to 16; a hyphen and Cyrillic letters fail the character
        // rule.
        String[][] cases = {{"ab", "Логин: от 3 до 16 символов"}, {"abcdefghijklmnopq", "Логин: от 3 до 16 символов"},
                {"ab-c", "Логин: только латиница, цифры и _"}, {"имя", "Логин: только латиница, цифры и _"}};
        for (String[] c : cases) {
            field.setText(c[0]);
            click(login, R.id.login_create_button);
            assertEquals(c[0], c[1], text(login, R.id.login_error));
        }
        // No POST /login was ever sent, because each case stopped at the local rule.
        assertFalse(api.requests().stream().anyMatch(r -> r.startsWith("POST /login")));
    }

    @Test
    public void takenLoginShowsTheServerReply() throws Exception {
        // Another device claims the 16-letter login first; then the session signs in again as the
        // device "mine".
        MzSession.get().saveAuth(call(cb -> MzApi.authGuest("other", cb)));
        call(cb -> MzApi.loginSet("abcdefghijklmnop", cb));
        MzSession.get().saveAuth(call(cb -> MzApi.authGuest("mine", cb)));
        MzLoginActivity login = open(MzLoginActivity.class);
        ((EditText) login.findViewById(R.id.login_edittext)).setText(" abcdefghijklmnop ");
        click(login, R.id.login_create_button);
        idleUntil(() -> text(login, R.id.login_error).equals("Логин занят"));
        // After the refusal the button is enabled again, and no screen is started.
        assertTrue(login.findViewById(R.id.login_create_button).isEnabled());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void knownDeviceGoesToServerAndFailuresBackToAuth() throws Exception {
        String device = MzSession.get().deviceId(app);
        // This device already has a login on the server. Guest sign-in therefore skips the login
        // screen, and the session picks up neo_77.
        MzSession.get().saveAuth(call(cb -> MzApi.authGuest(device, cb)));
        call(cb -> MzApi.loginSet("neo_77", cb));
        assertGoes(open(MzGuestAuthActivity.class), MzServerActivity.class);
        assertEquals("neo_77", MzSession.get().login());

        // With the server closed, guest sign-in goes back to the auth screen with a no-connection
        // toast.
        api.close();
        MzGuestAuthActivity guest = open(MzGuestAuthActivity.class);
        assertGoes(guest, MzAuthActivity.class);
        assertEquals("Нет связи с сервером.", toast());

        MzAuthActivity auth = open(MzAuthActivity.class);
        // This sign-in button only shows a toast and starts nothing.
        click(auth, R.id.button_vk);
        assertEquals("Вход через ВКонтакте пока недоступен", toast());
        assertTrue(text(auth, R.id.launcher_auth_left_text).contains("Яндекс"));
        assertNull(shadowOf(auth).peekNextStartedActivity());
    }

    // --- server, characters, creation, spawn ---------------------------------

    @Test
    public void serverThenCharacterThenSpawn() throws Exception {
        signedIn();
        // Clears the chosen server, so the server screen starts without one.
        MzSession.get().setServer(0, "");
        MzServerActivity server = open(MzServerActivity.class);
        LinearLayout list = server.findViewById(R.id.server_list);
        // The row text comes from the local entry at SERVERS[0], numbered from 1. Tapping it
        // stores id 1 and the name "Local RP".
        assertEquals("Сервер #1 Local RP", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        assertGoes(server, MzCharacterActivity.class);
        assertEquals(1, MzSession.get().serverId());
        assertEquals("Local RP", MzSession.get().serverName());

        MzSession.get().clearCharacter();
        MzCharacterActivity chars = open(MzCharacterActivity.class);
        LinearLayout slots = chars.findViewById(R.id.character_slots);
        // The test expects 3 rows here: the one character and empty slots. The underscore in the
        // name is shown as a space.
        idleUntil(() -> slots.getChildCount() == 3);
        assertEquals("Ivan Petrov", text(slots.getChildAt(0), R.id.character_slot_name));
        slots.getChildAt(0).performClick();
        assertGoes(chars, MzSpawnActivity.class);
        assertEquals("Ivan_Petrov", MzSession.get().characterName());

        MzSpawnActivity spawn = open(MzSpawnActivity.class);
        assertEquals("Ivan Petrov", text(spawn, R.id.spawn_character));
        // Choosing the last position stores "last" as the spawn kind and moves on to the main
        // menu.
        click(spawn, R.id.spawn_last);
        assertGoes(spawn, MzMainActivity.class);
        assertEquals("last", MzSession.get().spawnKind());
    }

    @Test
    public void blockedAndEmptySlots() throws Exception {
        signedIn();
        call(cb -> MzApi.createCharacter("Oleg_Banned", 0, 26, cb));
        // Blocking with -1 shows "навсегда" in that slot, dims it to alpha 0.6 and leaves it
        // without a click listener.
        api.block(MzSession.get().token(), "Oleg_Banned", -1);
        MzCharacterActivity chars = open(MzCharacterActivity.class);
        LinearLayout slots = chars.findViewById(R.id.character_slots);
        idleUntil(() -> slots.getChildCount() == 3);
        View banned = slots.getChildAt(1);
        assertEquals(0.6f, banned.getAlpha(), 0.001f);
        assertEquals("навсегда", text(banned, R.id.create_character_blocked_time_text));
        assertFalse(banned.hasOnClickListeners());

        View empty = slots.getChildAt(2);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.character_slot_empty).getVisibility());
        empty.performClick();
        // The empty slot opens creation without finishing the list, so back can return to it.
        assertGoes(chars, MzCharacterCreateActivity.class);
        assertFalse(chars.isFinishing());

        // On the rules screen, back starts the character list again.
        chars.findViewById(R.id.rules_button).performClick();
        Intent rules = startedFrom(chars);
        assertEquals(MzRulesActivity.class.getName(), rules.getComponent().getClassName());
        MzRulesActivity r = Robolectric.buildActivity(MzRulesActivity.class, rules).setup().get();
        r.onBackPressed();
        assertGoes(r, MzCharacterActivity.class);
    }

    @Test
    public void refusedTokenEndsTheSessionAndBouncesToTheStart() throws Exception {
        // The server does not know this token. Opening the character list logs the session out and
        // restarts the app at SplashActivity.
        MzSession.get().saveAuth(new JSONObject().put("token", "stale"));
        MzCharacterActivity chars = open(MzCharacterActivity.class);
        assertGoes(chars, SplashActivity.class);
        assertFalse(MzSession.get().isLogged());
        assertTrue(chars.isFinishing());
    }

    @Test
    public void creationWithGenderGeneratedNameAndNickRule() throws Exception {
        signedIn();
        MzCharacterCreateActivity create = open(MzCharacterCreateActivity.class);
        EditText nick = create.findViewById(R.id.character_firstname);
        // After choosing female, the generated name is the server's Anna_Smirnova.
        create.findViewById(R.id.character_female_icon).performClick();
        assertTrue(create.findViewById(R.id.character_female_icon).isSelected());
        create.findViewById(R.id.firstname_generate).performClick();
        idleUntil(() -> nick.getText().toString().equals("Anna_Smirnova"));

        // The empty nick has its own message. A leading digit, a name that is too short and a
        // hyphen all share the "Ник: латиница" prefix.
        String[][] bad = {{"", "Вы не ввели ник"}, {"1abc", "Ник: латиница"}, {"ab", "Ник: латиница"}, {"Ab-c", "Ник: латиница"}};
        for (String[] c : bad) {
            nick.setText(c[0]);
            click(create, R.id.character_next_button);
            assertTrue(c[0], text(create, R.id.character_error).startsWith(c[1]));
        }
        // Ivan_Petrov already exists from signedIn, so the server answers that the nick is taken.
        nick.setText("Ivan_Petrov");
        click(create, R.id.character_next_button);
        idleUntil(() -> text(create, R.id.character_error).equals("Ник занят"));

        nick.setText("Anna_Smirnova");
        click(create, R.id.character_next_button);
        assertGoes(create, MzSpawnActivity.class);
        assertEquals("Anna_Smirnova", MzSession.get().characterName());
        // The create request carries gender 1 after the female tap, together with skin 56.
        assertTrue(api.requests().stream().anyMatch(r -> r.contains("/character/create") && r.contains("\"skin\":56") && r.contains("\"gender\":1")));
    }

    // --- main menu -----------------------------------------------------------

    @Test
    public void startWritesSettingsAndEntersTheGame() throws Exception {
        JSONObject c = signedIn();
        MzSession.get().setSpawnKind("last");
        installedCache();
        MzMainActivity main = open(MzMainActivity.class);
        assertEquals("neo_77", text(main, R.id.main_user_login));
        assertEquals("Ivan_Petrov", text(main, R.id.main_character_name));
        assertEquals("Сервер #1 Local RP", text(main, R.id.main_server_name));
        // The money amount is grouped with a no-break space, which is replaced by a plain space
        // before comparing with "5 000".
        assertEquals("5 000", text(main, R.id.money_text).replace('\u00a0', ' '));
        idleUntil(() -> text(main, R.id.online_text).equals("0"));

        // Start writes SAMP/settings.ini and launches the game activity with CLEAR_TOP.
        click(main, R.id.start_game_text);
        Intent game = startedFrom(main);
        assertEquals(SAMP.class.getName(), game.getComponent().getClassName());
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // settings.ini is read as windows-1251 text. name, host and port come from the session and
        // the local server entry.
        String ini = new String(Files.readAllBytes(external("SAMP/settings.ini").toPath()), Charset.forName("windows-1251"));
        assertTrue(ini, ini.contains("name = Ivan_Petrov") && ini.contains("host = 127.0.0.1") && ini.contains("port = 7777"));
        // The regex keeps only the word after "ticket = ". The server maps that ticket back to
        // token/characterId/spawnKind, which here ends in "last".
        String ticket = ini.replaceAll("(?s).*ticket = (\\w+).*", "$1");
        assertEquals(MzSession.get().token() + "/" + c.getInt("id") + "/last", api.ticketFor(ticket));
        // A session.open file is expected somewhere under internal files; containsFile searches
        // every subfolder.
        assertTrue(containsFile(app.getFilesDir(), "session.open"));
    }

    private static boolean containsFile(File dir, String name) throws Exception {
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            return files.anyMatch(p -> p.getFileName().toString().equals(name));
        }
    }

    @Test
    public void startSendsIncompleteOrBrokenCacheToDownload() throws Exception {
        signedIn();
        MzMainActivity main = open(MzMainActivity.class);
        // With no cache files and the manifest refused, start goes to downloads with a toast and
        // never asks the server for a spawn.
        click(main, R.id.right_back);
        assertGoes(main, MzDownloadActivity.class);
        assertEquals("Нет связи, а игровые файлы неполны", toast());
        assertFalse(api.requests().stream().anyMatch(r -> r.contains("/character/spawn")));

        installedCache();
        // A cache_broken file in SAMP makes CacheSync report a broken cache. The test expects the
        // next main screen to be sent to downloads as it opens, with a different toast.
        Files.write(external("SAMP/cache_broken").toPath(), "gta3.img".getBytes());
        assertTrue(CacheSync.hasBrokenFlag(app));
        MzMainActivity again = open(MzMainActivity.class);
        assertGoes(again, MzDownloadActivity.class);
        assertEquals("Игровые файлы повреждены, проверяем их заново", toast());
    }

    @Test
    public void startWithoutCharacterGoesToCharacters() throws Exception {
        signedIn();
        MzSession.get().clearCharacter();
        MzMainActivity main = open(MzMainActivity.class);
        // the account's first character is taken when none is chosen
        idleUntil(() -> MzSession.get().characterName().equals("Ivan_Petrov"));
        assertEquals("Ivan_Petrov", text(main, R.id.main_character_name));
        // With the character cleared again, start goes to the character list with a toast instead
        // of launching the game.
        MzSession.get().clearCharacter();
        click(main, R.id.start_game_text);
        assertGoes(main, MzCharacterActivity.class);
        assertEquals("Сначала выберите персонажа", toast());
    }

    @Test
    public void menuNewsOverlayAccountSettingsAndMaintenance() throws Exception {
        signedIn();
        MzMainActivity main = open(MzMainActivity.class);
        View news = main.findViewById(R.id.news_fragment);
        // The news overlay opens over the main menu, and back hides it without finishing the
        // activity.
        main.findViewById(R.id.news_button).performClick();
        assertEquals(View.VISIBLE, news.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, news.getVisibility());
        assertFalse(main.isFinishing());

        // The account and settings buttons start their screens; donate only shows a toast.
        main.findViewById(R.id.left_menu_account_half).performClick();
        assertGoes(main, MzAccountActivity.class);
        main.findViewById(R.id.settings_button).performClick();
        assertGoes(main, CustomSettingsActivity.class);
        main.findViewById(R.id.donate_button).performClick();
        assertEquals("Скоро", toast());

        // With maintenance set, a newly opened main menu starts the maintenance screen with the
        // server's text and finishes itself.
        api.setMaintenance("Обновление до 18:00");
        MzMainActivity second = open(MzMainActivity.class);
        Intent maint = startedFrom(second);
        assertEquals(MzMaintenanceActivity.class.getName(), maint.getComponent().getClassName());
        assertEquals("Обновление до 18:00", maint.getStringExtra(MzMaintenanceActivity.EXTRA_TEXT));
        assertTrue(second.isFinishing());
    }

    // --- account with promo, news ---------------------------------------------

    @Test
    public void accountCardAndPromoPanel() throws Exception {
        signedIn();
        // Adds a second character and a promo code BONUS worth 100.
        call(cb -> MzApi.createCharacter("Pavel_Orlov", 0, 26, cb));
        api.addPromo("BONUS", 100);
        MzAccountActivity acc = open(MzAccountActivity.class);
        LinearLayout list = acc.findViewById(R.id.launcher_characters_list);
        idleUntil(() -> list.getChildCount() == 2);
        assertEquals("Ivan_Petrov", text(acc, R.id.account_name));
        assertEquals("Сервер #1 Local RP", text(acc, R.id.account_server_name));
        assertEquals("0 ч", text(acc, R.id.played_hours));
        // Tapping the second row shows Pavel_Orlov in the card, but the session's chosen character
        // stays Ivan_Petrov.
        list.getChildAt(1).performClick();
        assertEquals("Pavel_Orlov", text(acc, R.id.account_name));
        assertEquals("Ivan_Petrov", MzSession.get().characterName());

        View panel = acc.findViewById(R.id.promo_panel);
        acc.findViewById(R.id.player_promo_button).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        EditText code = acc.findViewById(R.id.promo_code);
        // "x" fails the local rule without a request; NOPE passes it and reaches the server's
        // not-found reply.
        code.setText("x");
        click(acc, R.id.promo_apply);
        assertEquals("Промокод: латиница и цифры, от 3 до 32 символов", text(acc, R.id.promo_result));
        code.setText("NOPE");
        click(acc, R.id.promo_apply);
        idleUntil(() -> text(acc, R.id.promo_result).equals("Промокод не найден"));
        // Counts the character list loads before the valid code, to prove that applying the code
        // reloads the list exactly once.
        long loads = api.requests().stream().filter(r -> r.startsWith("GET /characters")).count();
        // The lowercase "bonus" is accepted and shown as BONUS, and the balance gc becomes 100.
        code.setText("bonus");
        click(acc, R.id.promo_apply);
        idleUntil(() -> MzSession.get().gc() == 100);
        assertEquals("Промокод BONUS: +100 MG", text(acc, R.id.promo_result));
        idleUntil(() -> api.requests().stream().filter(r -> r.startsWith("GET /characters")).count() == loads + 1);

        // The first back closes the promo panel without leaving; the second back goes to the main
        // menu.
        acc.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertNull(shadowOf(acc).peekNextStartedActivity());
        acc.onBackPressed();
        assertGoes(acc, MzMainActivity.class);
    }

    @Test
    public void newsPagingImageAndLink() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×4 PNG is served as the first item's image.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        api.putFile("/img/one.png", png.toByteArray());
        api.addNews("First", "Body one", 1700000000L, api.rootUrl() + "/img/one.png", "https://example.org/one");
        api.addNews("Second", "Body two", 1700000100L, "", "");
        api.addNews("Third", "Body three", 1700000200L, "", "");
        Bundle back = new Bundle();
        // mz_back set to DOWNLOAD makes the news back button return to the download screen.
        back.putString("mz_back", "DOWNLOAD");
        MzNewsActivity host = open(MzNewsActivity.class, back);
        idleUntil(() -> "First".equals(text(host, R.id.news_content_header)));
        ImageView preview = host.findViewById(R.id.preview_image_view);
        idleUntil(() -> preview.getDrawable() != null);
        // Tapping the preview card opens the item's link with ACTION_VIEW.
        host.findViewById(R.id.preview_card_view).performClick();
        Intent link = startedFrom(host);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/one", link.getDataString());

        // Second has no image, so the preview is cleared. Going back twice from Second shows
        // Third, so paging wraps from the first item to the last.
        host.findViewById(R.id.launcher_news_next_button).performClick();
        assertEquals("Second", text(host, R.id.news_content_header));
        assertNull(preview.getDrawable());
        host.findViewById(R.id.launcher_news_prev_button).performClick();
        host.findViewById(R.id.launcher_news_prev_button).performClick();
        assertEquals("Third", text(host, R.id.news_content_header));
        TextView body = host.findViewById(R.id.news_content_text);
        // Fullscreen raises the body's max lines to 40 and changes the button label.
        click(host, R.id.launcher_news_fullscreen_button);
        assertEquals(40, body.getMaxLines());
        assertEquals("Свернуть", text(host, R.id.launcher_news_fullscreen_button));

        host.findViewById(R.id.news_back_button).performClick();
        assertGoes(host, MzDownloadActivity.class);
    }

    @Test
    public void emptyNewsAndUnreachableServer() throws Exception {
        // With no news, the placeholder text shows. With the server closed, the same view shows
        // the no-connection text and the fullscreen button is hidden.
        MzNewsActivity empty = open(MzNewsActivity.class);
        idleUntil(() -> empty.findViewById(R.id.news_empty).getVisibility() == View.VISIBLE
                && text(empty, R.id.news_empty).equals("Новостей пока нет"));
        api.close();
        MzNewsActivity off = open(MzNewsActivity.class);
        idleUntil(() -> text(off, R.id.news_empty).equals("Нет связи с сервером."));
        assertEquals(View.GONE, off.findViewById(R.id.launcher_news_fullscreen_button).getVisibility());
    }

    // --- download with the mini-game ------------------------------------------

    @Test
    public void downloadFailsBehindTheManifestCheckReportsOnceAndRetries() throws Exception {
        // With no cache files and the manifest refused, the download fails while the mini-game
        // view is present. The retry button, the failure texts and CacheSync.lastFailure all name
        // the problem.
        MzDownloadActivity dl = open(MzDownloadActivity.class);
        assertNotNull(dl.findViewById(R.id.la_mini_game_click_view));
        View retry = dl.findViewById(R.id.download_retry);
        idleUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("Загрузка не удалась", text(dl, R.id.download_help_text1));
        assertEquals("Нет связи с сервером", text(dl, R.id.download_current_file));
        assertTrue(CacheSync.lastFailure().contains("cache.json"));
        // One crash report tagged "setup" reaches the server. The .sig request shows the signature
        // was fetched before the refusal.
        idleUntil(() -> api.crashes().size() == 1);
        assertTrue(api.crashes().get(0).contains("setup"));
        assertTrue(api.requests().contains("GET /cache.json.sig"));

        // Retry hides the button until the same failure comes back. After waiting for the upload
        // threads the count is still 1, so a repeated failure is not reported again.
        click(dl, R.id.download_retry);
        assertEquals(View.GONE, retry.getVisibility());
        idleUntil(() -> retry.getVisibility() == View.VISIBLE);
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("crash-upload")) t.join(5000);
        assertEquals(1, api.crashes().size());
    }

    @Test
    public void completeCacheGoesOnToPermissions() throws Exception {
        installedCache();
        MzDownloadActivity dl = open(MzDownloadActivity.class);
        // With a complete cache there is no mini-game view; progress reaches 100% and the screen
        // goes on to permissions and finishes.
        assertNull(dl.findViewById(R.id.la_mini_game_click_view));
        assertGoes(dl, MzPermissionsActivity.class);
        assertEquals("100%", text(dl, R.id.download_progress));
        assertTrue(dl.isFinishing());
    }

    @Test
    public void miniGameScoreTopAndHold() throws Exception {
        MzDownloadActivity dl = open(MzDownloadActivity.class);
        MzMiniGameView view = dl.findViewById(R.id.la_mini_game_click_view);
        LinearLayout top = dl.findViewById(R.id.la_top_layout);
        // With no scores yet, the top list holds a single placeholder TextView.
        idleUntil(() -> top.getChildCount() == 1 && top.getChildAt(0) instanceof TextView
                && ((TextView) top.getChildAt(0)).getText().toString().equals("Рекордов пока нет"));

        // Touching down starts the game and hides the start hint.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(MzMiniGameView.State.RUNNING, view.state());
        assertEquals(View.INVISIBLE, dl.findViewById(R.id.la_start_game_help).getVisibility());
        // miniGame is read by reflection so the test can end a run directly.
        MzMiniGame game = (MzMiniGame) get(dl, "miniGame");
        // A score of 42 becomes the new best. It is saved under "best" in mz_minigame, sent to the
        // server, and shown first in the reloaded top list.
        game.onCrash(42, 5000);
        assertEquals("Новый рекорд: 42", text(dl, R.id.la_game_best));
        assertEquals(42, app.getSharedPreferences("mz_minigame", 0).getInt("best", 0));
        idleUntil(() -> top.getChildCount() == 1 && top.getChildAt(0).findViewById(R.id.la_top_score) != null);
        assertEquals("42", text(top.getChildAt(0), R.id.la_top_score));
        assertEquals("1.", text(top.getChildAt(0), R.id.la_top_place_number));
        // A later score of 0 still leaves just one POST /minigame/score, so it was not sent.
        game.onCrash(0, 300);
        assertEquals(1, api.requests().stream().filter(r -> r.startsWith("POST /minigame/score")).count());

        boolean[] went = {false};
        // holdOnDone returns true and keeps the callback until the start button is tapped.
        assertTrue(game.holdOnDone(() -> went[0] = true));
        assertEquals(View.VISIBLE, dl.findViewById(R.id.la_start_main_game_button).getVisibility());
        assertEquals("Файлы скачаны — можно в игру", text(dl, R.id.download_help_text1));
        click(dl, R.id.la_start_main_game_button);
        assertTrue(went[0]);
    }

    // --- rejoin -----------------------------------------------------------------

    private static String rejoin() throws Exception {
        // Loads the engine library, whose calls show up under the EngineStub log tag. The private
        // static request is called reflectively, and the first nativeResult line is returned.
        System.loadLibrary("engine");
        Method request = Class.forName("com.meldarex.mobile.game.MzRejoin").getDeclaredMethod("request");
        request.setAccessible(true);
        request.invoke(null);
        idleUntil(() -> ShadowLog.getLogsForTag("EngineStub").stream().anyMatch(l -> l.msg.startsWith("MzRejoin.nativeResult")));
        return ShadowLog.getLogsForTag("EngineStub").stream().filter(l -> l.msg.startsWith("MzRejoin.nativeResult"))
                .findFirst().get().msg;
    }

    @Test
    public void rejoinHandsTheTicketToTheEngine() throws Exception {
        JSONObject c = signedIn();
        // Building the SAMP activity sets up rejoin in the engine, which shows as a nativeInit log
        // line.
        Robolectric.buildActivity(SAMP.class).setup();
        assertTrue(ShadowLog.getLogsForTag("EngineStub").stream().anyMatch(l -> l.msg.startsWith("MzRejoin.nativeInit")));
        String got = rejoin();
        // The ticket is the text between the first pair of double quotes. No spawn kind was set,
        // so the server maps it to token/id/default.
        String ticket = got.substring(got.indexOf('"') + 1, got.indexOf('"', got.indexOf('"') + 1));
        assertEquals(MzSession.get().token() + "/" + c.getInt("id") + "/default", api.ticketFor(ticket));
        // A successful rejoin ends with a null error and false.
        assertTrue(got, got.endsWith(",null,false)"));
    }

    @Test
    public void rejoinErrorsAreHandedOnWithTheirKind() throws Exception {
        // Without a session, the error says the launcher session ended and the last argument is
        // true. A blocked character also gives true, while a closed server gives false.
        assertEquals("MzRejoin.nativeResult(null,\"Сессия лаунчера закончилась.\",true)", rejoin());
        ShadowLog.clear();
        signedIn();
        api.block(MzSession.get().token(), "Ivan_Petrov", -1);
        assertEquals("MzRejoin.nativeResult(null,\"Персонаж заблокирован\",true)", rejoin());
        ShadowLog.clear();
        api.close();
        assertEquals("MzRejoin.nativeResult(null,\"Нет связи с сервером.\",false)", rejoin());
    }

    // --- permissions, maintenance, API error, update prompts, graphics ------------

    @Test
    public void permissionsAskedOnceThenMain() throws Exception {
        MzPermissionsActivity p = open(MzPermissionsActivity.class);
        // Allow requests RECORD_AUDIO. A result of -1 means PERMISSION_DENIED, and the main menu
        // follows anyway.
        click(p, R.id.login_allow_button);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(p).getLastRequestedPermission().requestedPermissions[0]);
        p.onRequestPermissionsResult(4001, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {-1});
        assertGoes(p, MzMainActivity.class);
        // asked and refused for good: the screen passes straight on
        MzPermissionsActivity again = open(MzPermissionsActivity.class);
        assertGoes(again, MzMainActivity.class);
        assertTrue(again.isFinishing());

        // Once the permission is granted, the screen also passes straight on.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertGoes(open(MzPermissionsActivity.class), MzMainActivity.class);
    }

    @Test
    public void maintenancePollsAndReconnects() throws Exception {
        api.setMaintenance("Работы до утра");
        Bundle b = new Bundle();
        // An empty text extra shows the default message. Reconnecting while maintenance continues
        // shows a toast and the server's text.
        b.putString(MzMaintenanceActivity.EXTRA_TEXT, "");
        MzMaintenanceActivity m = open(MzMaintenanceActivity.class, b);
        assertEquals("Сервер обновляется, скоро всё заработает", text(m, R.id.launcher_update_screen_text));
        click(m, R.id.launcher_api_reconnect);
        idleUntil(() -> "Работы ещё идут".equals(toast()));
        assertEquals("Работы до утра", text(m, R.id.launcher_update_screen_text));

        api.setMaintenance(null);
        // After maintenance ends, 20 s of looper time lets the screen's polling see it and go to
        // SplashActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertGoes(m, SplashActivity.class);
        assertTrue(m.isFinishing());
    }

    @Test
    public void apiErrorAndUpdatePrompts() throws Exception {
        // Reconnect on the API error screen restarts at SplashActivity.
        MzApiErrorActivity err = open(MzApiErrorActivity.class);
        click(err, R.id.launcher_api_reconnect);
        assertGoes(err, SplashActivity.class);

        MzNeedUpdateActivity need = open(MzNeedUpdateActivity.class);
        assertEquals("Эта версия клиента больше не поддерживается", text(need, R.id.update_help1));
        // The forced-update screen has no later button and ignores back; update opens the app's
        // store page through a market: URI.
        assertEquals(View.GONE, need.findViewById(R.id.update_later).getVisibility());
        need.onBackPressed();
        assertFalse(need.isFinishing());
        click(need, R.id.update_button);
        assertEquals("market://details?id=com.meldarex.mobile", startedFrom(need).getDataString());

        MzPleaseUpdateActivity please = open(MzPleaseUpdateActivity.class);
        assertEquals("Рекомендуем обновиться", text(please, R.id.update_help2));
        // Later leads to the auth screen when nobody is signed in, and to the main menu once
        // signedIn has run.
        click(please, R.id.update_later);
        assertGoes(please, MzAuthActivity.class);
        signedIn();
        MzPleaseUpdateActivity again = open(MzPleaseUpdateActivity.class);
        click(again, R.id.update_later);
        assertGoes(again, MzMainActivity.class);
    }

    @Test
    public void graphicsPresetIsSavedForTheGame() throws Exception {
        MzGraphicsPresetActivity g = open(MzGraphicsPresetActivity.class);
        assertEquals("Ультра", text(g, R.id.preset_ultra_header));
        // The fullscreen preview opens from the icon and closes on back.
        g.findViewById(R.id.preset_ultra_fullscreen_icon).performClick();
        View full = g.findViewById(R.id.image_fullscreen_view);
        assertEquals(View.VISIBLE, full.getVisibility());
        g.onBackPressed();
        assertEquals(View.GONE, full.getVisibility());

        g.findViewById(R.id.preset_ultra).performClick();
        assertTrue(g.findViewById(R.id.preset_ultra).isSelected());
        click(g, R.id.graphics_preset_select_button);
        assertGoes(g, CustomSettingsActivity.class);
        // Selecting ultra and confirming opens settings and saves preset 3 as pending, with auto
        // turned off.
        GfxPrefs prefs = GfxPrefs.load(app);
        assertEquals(3, prefs.preset);
        assertTrue(prefs.pending);
        assertFalse(prefs.auto);
    }
}
