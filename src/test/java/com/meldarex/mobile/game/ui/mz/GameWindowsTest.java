/*
 * Drives MzGameUi the way the engine does, through fromNative, closeAllFromNative and
 * notifyFromNative, then checks what a player would see and what went back to the engine. Each
 * test builds a fresh SAMP activity, pauses Choreographer frames and clears the log, so every
 * check of actions() sees only calls made in that test, read from log entries under the EngineStub
 * tag. Time moves only through the helpers, which idle the main looper in 16 ms steps, and taps
 * wait out the click guard so the next tap in a row is not dropped. Views are found by their exact
 * shown text or by resource id inside a named window's root.
 */
package com.meldarex.mobile.game.ui.mz;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.SAMP;
import com.meldarex.mobile.launcher.util.MaximoMusic;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The in-game windows (MzGameUi and its screens), driven as the engine drives them and tapped as a player taps. */
@RunWith(RobolectricTestRunner.class)
public class GameWindowsTest {
    /**
     * Pay-template payload with a title, the recipient's nick and id, a signed sum, the OK label
     * and the ref that the ok and cancel actions carry back. Tests later swap the ref for t2 to
     * check that the newest ref is the one sent.
     */
    private static final String PAY = "{\"tpl\":\"pay\",\"title\":\"Перевод\",\"nick\":\"Ivan_Petrov\",\"pid\":12,"
            + "\"sum\":2300,\"text\":\"За ремонт\",\"ok\":\"Перевести\",\"ref\":\"t1\"}";
    /**
     * Interaction menu for target veh:12. Rows with loc survive a server update. Repair is dim and
     * shows its hint instead of acting, and kick has nofav, so its row gets no pin.
     */
    private static final String ACTS = "{\"target\":\"veh:12\",\"title\":\"Elegy\",\"acts\":["
            + "{\"id\":\"sit\",\"text\":\"Сесть\",\"loc\":true},{\"id\":\"pass\",\"text\":\"Пассажиром\",\"loc\":true},"
            + "{\"id\":\"lock\",\"text\":\"Открыть\"},{\"id\":\"trunk\",\"text\":\"Багажник\"},{\"id\":\"pts\",\"text\":\"ПТС\"},"
            + "{\"id\":\"repair\",\"text\":\"Починить\",\"dim\":true,\"hint\":\"Нужен ремкомплект\"},"
            + "{\"id\":\"kick\",\"text\":\"Выгнать\",\"nofav\":true}]}";
    /**
     * List-template payload with four rows and four buttons. r0 carries a card, r1 a sub line, r2
     * is dim and r3 has its own buttons that replace the window's. The fourth window button is
     * past the cap of three, and route starts disabled.
     */
    private static final String LIST = "{\"tpl\":\"list\",\"title\":\"Работа\",\"items\":["
            + "{\"id\":\"r0\",\"title\":\"Курьер\",\"value\":\"1 200 ₽\",\"card\":{\"text\":\"Развоз\",\"rows\":[[\"Зарплата\",\"1 200 ₽\"]]}},"
            + "{\"id\":\"r1\",\"title\":\"Механик\",\"sub\":\"Смена 20 минут\"},{\"id\":\"r2\",\"title\":\"Повар\",\"dim\":true},"
            + "{\"id\":\"r3\",\"title\":\"Таксист\",\"buttons\":[{\"id\":\"call\",\"text\":\"Вызвать\"}]}],"
            + "\"buttons\":[{\"id\":\"take\",\"text\":\"Устроиться\"},{\"id\":\"route\",\"text\":\"Маршрут\",\"style\":\"outline\","
            + "\"disabled\":true},{\"id\":\"info\",\"text\":\"Подробнее\",\"style\":\"dim\"},{\"id\":\"x\",\"text\":\"Лишняя\"}]}";

    private SAMP game;

    @Before
    public void startGame() {
        // setup() takes the activity through create, start and resume, so the window and decor
        // view exist before any engine call.
        game = Robolectric.buildActivity(SAMP.class).setup().get();
        // Frames and animations advance only with the clock, so waiting never jumps toasts and timers ahead.
        ShadowChoreographer.setPaused(true);
        // Cleared after setup so that log lines written while the activity started do not count as
        // actions of the test.
        ShadowLog.clear();
    }

    /**
     * Releases the music player fetched for this activity so it does not outlive the test.
     */
    @After
    public void stopMusic() { MaximoMusic.get(game).release(); }

    // ── helpers ──

    private static boolean engine(String name, String action, String payload) {
        // fromNative takes raw UTF-8 bytes, so the Cyrillic payloads are encoded here. The
        // returned flag says whether MzGameUi claimed the name, which the routing tests assert on.
        boolean ours = MzGameUi.fromNative(name.getBytes(UTF_8), action.getBytes(UTF_8), payload.getBytes(UTF_8));
        // The handling is posted, so without one frame the views would not yet reflect the
        // command.
        idle();
        return ours;
    }

    /** Lets one frame pass: the posted work and the layout it asks for run. */
    private static void idle() { later(16); }

    /** Lets ms pass frame by frame, so animations started on the way run on. */
    private static void later(long ms) {
        // Splits ms into steps of at most 16 ms. For example, later(40) idles 16, 16 and then 8
        // ms, so timers and animations that start part way get their frames instead of one jump
        // past them.
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
    }

    /**
     * Back goes to the activity, which decides whether a window, an overlay or the game's pause
     * menu takes it.
     */
    private void back() { game.onBackPressed(); idle(); }
    private static boolean isOpen(String name) { return MzGameUi.find(name) != null; }

    /** The engine calls logged by the stand-in that start with prefix. */
    private static List<String> calls(String prefix) {
        // Keeps log order, so equality checks against List.of also check the order of the calls.
        return ShadowLog.getLogsForTag("EngineStub").stream().map(i -> i.msg).filter(m -> m.startsWith(prefix)).collect(Collectors.toList());
    }

    private static List<String> actions() { return calls("MzGameUi.nativeAction("); }

    private static String action(String name, String action, String payload) {
        // Rebuilds the exact logged text, with the payload quoted even when it is empty. For
        // example, action("jobs", "close", "") gives MzGameUi.nativeAction("jobs","close","").
        return "MzGameUi.nativeAction(\"" + name + "\",\"" + action + "\",\"" + payload + "\")";
    }

    /** The shown text views whose text is exactly text, in layout order. */
    private static List<TextView> withText(View v, String text) {
        List<TextView> out = new ArrayList<>();
        // isShown also checks the ancestors, so text inside a GONE overlay is not counted.
        // contentEquals compares the characters even when the text is a styled CharSequence rather
        // than a String.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            // Visits each parent before its children, depth first, which is what gives layout
            // order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(withText(((ViewGroup) v).getChildAt(i), text));
        }
        return out;
    }

    private List<TextView> shown(String text) { return withText(game.getWindow().getDecorView(), text); }

    private TextView one(String text) {
        List<TextView> found = shown(text);
        // The text is the assert message, so a failure names which text was missing or shown more
        // than once.
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    /** Taps a view, then lets the 400 ms double-tap guard of MzUi.click pass. */
    private static void tap(View v) {
        // performClick returns true only when a click listener is attached, so tapping a view with
        // no handler fails here.
        assertTrue(v.performClick());
        // 516 ms runs as 32 full 16 ms frames and a 4 ms remainder, which leaves more than 100 ms
        // of margin past the guard.
        later(516);
    }

    /**
     * find returns null for a closed window, so calling this on one throws a NullPointerException.
     */
    private static View in(String window, int id) { return MzGameUi.find(window).root.findViewById(id); }
    private static String text(String window, int id) { return ((TextView) in(window, id)).getText().toString(); }

    /** The row of an interact column whose label is label, or null. */
    private static View row(int column, String label) {
        List<TextView> found = withText(in("interact", column), label);
        // The label's parent is the whole row, which holds the row's click listeners and its pin.
        return found.isEmpty() ? null : (View) found.get(0).getParent();
    }

    /** A finger put down and lifted at fraction of the view's width. */
    private static void touch(View v, float fraction) {
        // x is the given fraction of the measured width, so 0.4 of a 500 px slider is 200 px. y
        // stays at 1 so the point lies inside the view.
        float x = v.getWidth() * fraction;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same instant and place make a tap rather than a drag, so the control
        // jumps straight to that position.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1, 0));
        idle();
    }

    /** The slider, segments or toggle of the settings row titled title. */
    private View control(String title) {
        ViewGroup line = (ViewGroup) one(title).getParent();
        View second = line.getChildAt(1);
        // If the row's second child is a TextView, it is the value label beside the title, and the
        // control is the second child of the row's parent, on the line below. Otherwise the second
        // child is the control itself.
        return second instanceof TextView ? ((ViewGroup) line.getParent()).getChildAt(1) : second;
    }

    private JSONObject gfx() throws Exception {
        // The settings screen writes its choices to SAMP/graphics.json in the app's external files
        // dir. Reading the file back checks what was saved rather than what is shown.
        File f = new File(game.getExternalFilesDir(null), "SAMP/graphics.json");
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), UTF_8));
    }

    private static int tint(TextView note) {
        // A toast's icon sits beside its text under the same parent, and the icon's default tint
        // colour is what tells toast kinds apart.
        return ((ImageView) ((View) note.getParent()).findViewById(R.id.note_icon)).getImageTintList().getDefaultColor();
    }

    // ── routing ──

    @Test
    public void engineOpensUpdatesAndClosesWindowsByNameAndByTemplate() {
        // MzGameUi claims the command for neither an unknown window name nor an unknown template.
        assertFalse(engine("nosuch", "open", "{}") || engine("nosuch", "open", "{\"tpl\":\"grid\"}"));
        assertTrue(engine("bank", "open", PAY));
        assertEquals("Перевод", text("bank", R.id.pay_title));
        // Once a window is opened through tpl, it is found by its name alone, so later commands
        // need not repeat the template.
        assertTrue("later commands reach a template window without tpl", engine("bank", "update", "{\"title\":\"Счёт\",\"ref\":\"t2\"}"));
        assertEquals("Счёт", text("bank", R.id.pay_title));
        assertTrue(engine("death", "open", "{\"sec\":5}"));
        assertTrue(engine("bank", "close", ""));
        assertTrue(!isOpen("bank") && isOpen("death"));
        assertFalse("a closed template window is no longer ours", engine("bank", "update", "{}"));
        // Opens, updates and closes that come from the engine send nothing back.
        assertTrue(actions().isEmpty());
    }

    @Test
    public void routingIgnoresUpdatesToClosedWindowsRepeatsOpenAsUpdateAndClaimsBadJson() {
        // An update for a window that is not open is still claimed but creates nothing. A close
        // for it is claimed as well.
        assertTrue(engine("death", "update", "{\"sec\":5}"));
        assertFalse(MzGameUi.anyOpen());
        assertTrue(engine("death", "close", ""));
        // Bad JSON is claimed for both a template window and a named one, yet nothing opens.
        assertTrue("unparsable JSON is claimed but opens nothing", engine("shop2", "open", "{bad"));
        assertTrue(engine("death", "open", "{bad"));
        assertFalse(MzGameUi.anyOpen());
        engine("jobs", "open", LIST);
        engine("jobs", "open", LIST.replace("Работа", "Вакансии"));
        // The second open of jobs replaces the first window's content instead of stacking a second
        // window, so exactly one of the two titles is shown.
        assertEquals(1, shown("Вакансии").size() + shown("Работа").size());
    }

    @Test
    public void backGoesToTheTopWindowFirstThenToThePauseMenu() {
        engine("jobs", "open", LIST);
        engine("pause", "open", "");
        // confirm exit shows the exit question over the pause menu, and that overlay is what the
        // first Back takes.
        engine("pause", "update", "{\"confirm\":\"exit\"}");
        back();
        assertEquals("the confirm overlay closes first", View.GONE, in("pause", R.id.pause_confirm).getVisibility());
        back();
        assertFalse(isOpen("pause"));
        // The pause menu is closed locally, so unlike jobs it sends no close action.
        assertTrue("local pause sends no close", actions().isEmpty());
        back();
        assertFalse(isOpen("jobs") || game.mPauseMenu.isShowing());
        assertEquals(List.of(action("jobs", "close", "")), actions());
        back();
        assertTrue("with no window open Back opens the game's pause menu", game.mPauseMenu.isShowing());
    }

    @Test
    public void engineCloseAllKeepsLocalWindowsOnMapLoad() {
        engine("pause", "open", "");
        engine("interact", "open", ACTS);
        engine("jobs", "open", LIST);
        // true keeps local windows such as pause and closes the rest. false then closes
        // everything.
        MzGameUi.closeAllFromNative(true);
        idle();
        assertTrue(isOpen("pause"));
        assertFalse(isOpen("interact") || isOpen("jobs"));
        MzGameUi.closeAllFromNative(false);
        idle();
        assertFalse(MzGameUi.anyOpen());
        assertTrue("closing from the engine sends nothing back", actions().isEmpty());
    }

    @Test
    public void engineToastsShowByKindAtMostThreeAndLeaveAfterTheirTime() {
        // Four toasts come in, of kinds 1, 2, 3 and the unknown 7. A fifth has kind 0 and empty
        // text and adds nothing, as the count of three below shows, since a fourth toast would
        // otherwise have pushed out Ошибка.
        MzGameUi.notifyFromNative(1, "Куплено".getBytes(UTF_8), 0);
        MzGameUi.notifyFromNative(2, "Ошибка".getBytes(UTF_8), 500);
        MzGameUi.notifyFromNative(3, "+2 300 ₽".getBytes(UTF_8), 20000);
        MzGameUi.notifyFromNative(7, "Инфо".getBytes(UTF_8), 0);
        MzGameUi.notifyFromNative(0, new byte[0], 0);
        later(400);
        assertTrue("the oldest of four is dropped", shown("Куплено").isEmpty());
        assertEquals(0xFFFF5A5A, tint(one("Ошибка")));
        assertEquals(0xFFFFFFFF, tint(one("+2 300 ₽")));
        assertEquals("unknown kind shows as info", 0xFFB6FF3C, tint(one("Инфо")));
        // The text sits three levels under the toast stack, which holds exactly the three
        // survivors.
        assertEquals(3, ((ViewGroup) one("Инфо").getParent().getParent().getParent()).getChildCount());
        // Total time becomes 1400 ms. The error's 500 ms was raised to 1 s, so it is gone, while
        // info, with its 3.5 s default, stays.
        later(1000);
        assertTrue("500 ms is raised to the 1 s minimum", shown("Ошибка").isEmpty());
        assertEquals(1, shown("Инфо").size());
        // At 4400 ms the info toast's 3.5 s is over.
        later(3000);
        assertTrue("0 means 3.5 s", shown("Инфо").isEmpty());
        // At 14400 ms the 20 s toast, cut to 15 s, still shows. By 15400 ms it is gone.
        later(10000);
        assertEquals("20 s is cut to 15 s", 1, shown("+2 300 ₽").size());
        later(1000);
        assertTrue(shown("+2 300 ₽").isEmpty());
    }

    // ── pause ──

    @Test
    public void pauseShowsBatteryAndPingAndOpensSettingsMapAndExit() {
        BatteryManager bm = game.getSystemService(BatteryManager.class);
        // The battery percentage comes from BatteryManager's capacity property, which is set here
        // through the Robolectric shadow.
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        engine("pause", "open", "");
        assertEquals("42%", text("pause", R.id.pause_battery_text));
        assertEquals("Пинг: 0 мс", text("pause", R.id.pause_ping));
        assertEquals(0xFFFFFFFF, ((TextView) in("pause", R.id.pause_ping)).getCurrentTextColor());
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 15);
        // Lowering the capacity and waiting one second shows that the status line re-reads it on a
        // tick, not only at open.
        later(1000);
        assertEquals("the status line ticks every second", "15%", text("pause", R.id.pause_battery_text));

        tap(in("pause", R.id.pause_settings));
        assertEquals("settings open over the pause", 1, shown("НАСТРОЙКИ").size());
        back();
        tap(in("pause", R.id.pause_exit_game));
        assertEquals("Вы действительно хотите выйти из игры?", text("pause", R.id.pause_confirm_text));
        // The right button of the exit question sends exit but leaves the menu open, so closing it
        // is up to the engine.
        tap(in("pause", R.id.pause_confirm_right));
        assertEquals(List.of(action("pause", "exit", "")), actions());
        assertTrue("exit does not close the menu", isOpen("pause"));
        tap(in("pause", R.id.pause_confirm_left));
        assertEquals(View.GONE, in("pause", R.id.pause_confirm).getVisibility());
        // Map, unlike exit, closes the pause menu as it sends its action.
        tap(in("pause", R.id.pause_map));
        assertFalse(isOpen("pause"));
        assertEquals(List.of(action("pause", "exit", ""), action("pause", "map", "")), actions());
    }

    @Test
    public void pauseSupportOpensTelegramAndDisablesTheReportWithoutServerUi() {
        engine("pause", "open", "{\"confirm\":\"support\"}");
        // With no server UI the report button is disabled and a note is shown.
        assertFalse("the stand-in engine has no server UI", in("pause", R.id.pause_confirm_right).isEnabled());
        assertEquals(View.VISIBLE, in("pause", R.id.pause_confirm_note).getVisibility());
        tap(in("pause", R.id.pause_confirm_left));
        // The left button of the support question starts an ACTION_VIEW intent for the support
        // chat.
        Intent tg = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tg.getAction());
        assertEquals("https://t.me/example_support", tg.getDataString());
        tap(in("pause", R.id.pause_exit_game));
        // Opening the exit question reuses the same overlay and restores its right button and
        // hides its note.
        assertTrue("the exit overlay re-enables the right button", in("pause", R.id.pause_confirm_right).isEnabled());
        assertEquals(View.GONE, in("pause", R.id.pause_confirm_note).getVisibility());
        assertTrue(actions().isEmpty());
    }

    // ── interaction menu ──

    @Test
    public void interactSendsTheTappedActionAndKeepsPinnedFavourites() {
        engine("interact", "open", ACTS);
        assertEquals("Elegy", text("interact", R.id.rm_title));
        // rm_row_end is the pin at the end of a row. Tapping it copies the action into the left
        // favourites column and shows a toast.
        tap(row(R.id.rm_right, "Сесть").findViewById(R.id.rm_row_end));
        assertTrue(shown("Добавлено в избранное").size() == 1 && row(R.id.rm_left, "Сесть") != null);
        // A tapped row sends its id with the menu's target as payload, then closes the menu.
        tap(row(R.id.rm_right, "Открыть"));
        assertEquals(List.of(action("interact", "lock", "veh:12")), actions());
        assertFalse(isOpen("interact"));
        // Favourites are stored as a string under fav in the mz_interact preferences, so they
        // survive closing the menu.
        assertTrue(game.getSharedPreferences("mz_interact", 0).getString("fav", "").contains("\"sit\""));

        engine("interact", "open", ACTS);
        assertTrue("favourites are kept between opens", row(R.id.rm_left, "Сесть") != null);
        tap(row(R.id.rm_left, "Сесть"));
        // The index is 1 because the lock action sent earlier is still in the log.
        assertEquals(action("interact", "sit", "veh:12"), actions().get(1));
    }

    @Test
    public void interactFavouritesAreLimitedToFiveUnpinAndDimWhereNotOffered() {
        engine("interact", "open", ACTS);
        // Five pins fill the favourites, so the sixth pin below is refused with a toast and not
        // added.
        for (String s : new String[] {"Сесть", "Пассажиром", "Открыть", "Багажник", "ПТС"})
            tap(row(R.id.rm_right, s).findViewById(R.id.rm_row_end));
        tap(row(R.id.rm_right, "Починить").findViewById(R.id.rm_row_end));
        assertEquals(1, shown("В избранном уже 5 действий: уберите одно долгим нажатием").size());
        assertNull(row(R.id.rm_left, "Починить"));
        // A nofav row's pin has no listener at all.
        assertFalse("nofav rows have no pin", row(R.id.rm_right, "Выгнать").findViewById(R.id.rm_row_end).hasOnClickListeners());
        // A long press on a favourite removes it and shows a toast.
        assertTrue(row(R.id.rm_left, "ПТС").performLongClick());
        idle();
        assertTrue(row(R.id.rm_left, "ПТС") == null && shown("Убрано из избранного").size() == 1);

        // veh:99 is not the target the menu shows, so this update is ignored.
        engine("interact", "update", "{\"target\":\"veh:99\",\"acts\":[{\"id\":\"x\",\"text\":\"Чужое\"}]}");
        assertNull("an update for another target is dropped", row(R.id.rm_right, "Чужое"));
        engine("interact", "close", "");
        engine("interact", "open", "{\"target\":\"ped:3\",\"acts\":[{\"id\":\"heal\",\"text\":\"Лечить\"}]}");
        // 500 ms lets the open animation finish before the alpha is read.
        later(500);
        View seat = row(R.id.rm_left, "Сесть");
        // sit is a favourite, but ped:3 offers only heal, so the sit row shows at half alpha and a
        // tap on it only shows a toast.
        assertEquals("a favourite not offered here is dimmed", 0.5f, seat.getAlpha(), 0.01f);
        tap(seat);
        assertTrue(shown("Сейчас недоступно").size() == 1 && actions().isEmpty());
        engine("interact", "close", "");
        engine("interact", "open", "{\"target\":\"pick\",\"acts\":[{\"id\":\"a\",\"text\":\"Игрок 1\"}]}");
        // The pick target hides the favourites column but keeps its space, which is why it is
        // INVISIBLE rather than GONE.
        assertEquals("no favourites when picking", View.INVISIBLE, in("interact", R.id.rm_left_col).getVisibility());
    }

    @Test
    public void interactUpdatesKeepLocalRowsDimRowsOnlyHintAndCloseIsSentOnce() {
        engine("interact", "open", ACTS);
        // Tapping a dim row shows its hint instead of sending anything.
        tap(row(R.id.rm_right, "Починить"));
        assertEquals(1, shown("Нужен ремкомплект").size());
        // The update replaces the server rows but keeps the loc rows, and wait adds a loading row.
        engine("interact", "update", "{\"wait\":true,\"acts\":[{\"id\":\"pass\",\"text\":\"Пассажиром!\"},{\"id\":\"hood\",\"text\":\"Капот\"}]}");
        assertTrue(row(R.id.rm_right, "Сесть") != null && row(R.id.rm_right, "Пассажиром!") != null);
        assertNull("server rows are replaced", row(R.id.rm_right, "Открыть"));
        assertTrue(row(R.id.rm_right, "Загрузка действий…") != null);
        // After 2.6 s the loading row is gone even though no further update came.
        later(2600);
        assertNull(row(R.id.rm_right, "Загрузка действий…"));
        assertTrue(actions().isEmpty());
        View menu = MzGameUi.find("interact").root;
        tap(in("interact", R.id.rm_close));
        // A tap on the backdrop while the menu fades out must not send a second close.
        menu.performClick();
        assertEquals("a backdrop tap while fading out sends no second close", List.of(action("interact", "close", "veh:12")), actions());
        engine("interact", "open", ACTS);
        tap(row(R.id.rm_right, "Багажник"));
        // Leaving through an action sends only that action. The menu sends close only when the
        // user closes it.
        assertEquals("no close after an action", List.of(action("interact", "close", "veh:12"), action("interact", "trunk", "veh:12")), actions());
    }

    // ── death ──

    @Test
    public void deathCountsDownThenSendsHospitalOrInsuranceOnce() {
        // sec starts a 15 s countdown. A price of 2300 shows grouped as 2 300, and killer and
        // weapon go on two lines.
        engine("death", "open", "{\"sec\":15,\"price\":2300,\"ins\":2,\"killer\":\"Ivan_Petrov\",\"weapon\":\"Deagle\"}");
        assertEquals("00:15", text("death", R.id.death_timer));
        assertEquals("2 300", text("death", R.id.death_price));
        assertEquals("Убийца: Ivan_Petrov\nОружие: Deagle", text("death", R.id.death_info));
        tap(in("death", R.id.death_hospital));
        // The toast and the hint carry the same text, so two views match.
        assertEquals("an early tap only tells to wait (toast beside the hint)", 2, shown("Выбор станет доступен через 15 с").size());
        later(15000);
        assertEquals("00:00", text("death", R.id.death_timer));
        tap(in("death", R.id.death_hospital));
        // Right after the hospital request the insurance tap is blocked, so only one action is in
        // the log.
        tap(in("death", R.id.death_insurance));
        assertEquals(List.of(action("death", "hospital", "")), actions());
        assertEquals("Запрос отправлен, ждём ответа сервера…", text("death", R.id.death_hint));
        later(6000);
        // Six seconds after the last request the buttons unlock and insurance is sent.
        tap(in("death", R.id.death_insurance));
        assertEquals("resending unlocks after 6 s", action("death", "insurance", ""), actions().get(1));
        back();
        assertTrue("Back is swallowed", isOpen("death"));
        // ins 0 hides the insurance button. The update has no price, and the price line then reads
        // Бесплатно.
        engine("death", "update", "{\"sec\":0,\"ins\":0}");
        assertEquals(View.GONE, in("death", R.id.death_insurance).getVisibility());
        assertEquals("Бесплатно", text("death", R.id.death_price));
    }

    // ── list and pay templates ──

    @Test
    public void listShowsRowsAndSendsTheCardButtonWithTheSelectedRow() {
        engine("jobs", "open", LIST);
        // The first row is selected at open, so its card text and card rows are shown.
        assertTrue(text("jobs", R.id.card_text).equals("Развоз") && shown("Зарплата").size() == 1);
        // The tap goes to the row, two levels above its title.
        tap((View) one("Механик").getParent().getParent());
        assertEquals("Механик / Смена 20 минут", text("jobs", R.id.card_title) + " / " + text("jobs", R.id.card_text));
        // A window button sends its id with the selected row's id as payload, here r1.
        tap(one("Устроиться"));
        tap(in("jobs", R.id.list_close));
        assertEquals(List.of(action("jobs", "take", "r1"), action("jobs", "close", "")), actions());
    }

    @Test
    public void listButtonsAreCappedDisabledOrReplacedAndSelectionFollowsTheRowId() {
        engine("jobs", "open", LIST);
        // Only the first three buttons are built.
        assertTrue("at most three buttons", shown("Лишняя").isEmpty());
        assertFalse(one("Маршрут").isEnabled());
        // Selecting the dim row r2 disables the window's buttons.
        tap((View) one("Повар").getParent().getParent());
        assertFalse("a dim row's buttons are disabled", one("Устроиться").isEnabled());
        // r3 has its own buttons, which replace the window's ones.
        tap((View) one("Таксист").getParent().getParent());
        assertTrue(shown("Устроиться").isEmpty());
        // The update puts a new row ahead of r3. The selection follows the id to its new place
        // rather than staying at its old index.
        engine("jobs", "update", "{\"items\":[{\"id\":\"n\",\"title\":\"Новое\"},{\"id\":\"r3\",\"title\":\"Таксист\","
                + "\"buttons\":[{\"id\":\"call\",\"text\":\"Вызвать\"}]}]}");
        assertEquals("the selection follows r3 to its new place", "Таксист", text("jobs", R.id.card_title));
        tap(one("Вызвать"));
        assertEquals(List.of(action("jobs", "call", "r3")), actions());
        engine("jobs", "close", "");
        // sel in an open payload chooses which row starts selected, in place of the first row.
        engine("jobs", "open", LIST.replace("\"items\":[", "\"sel\":\"r2\",\"items\":["));
        assertEquals("sel picks the first selection", "Повар", text("jobs", R.id.card_title));
        engine("jobs", "update", "{\"tpl\":\"list\",\"items\":[]}");
        assertEquals(1, shown("Здесь пока пусто").size());
    }

    @Test
    public void payShowsTheTransferAndSendsOkOncePerDataThenCancel() {
        engine("bank", "open", PAY);
        assertEquals("Получатель: Ivan_Petrov (ID 12)", text("bank", R.id.pay_to));
        // A positive sum gets a plus sign and a grouping space, so 2300 gives + 2 300.
        assertEquals("+ 2 300", text("bank", R.id.pay_sum));
        assertEquals(0xFFB6FF3C, ((TextView) in("bank", R.id.pay_sum)).getCurrentTextColor());
        tap(one("Перевести"));
        // OK disables itself after one send, so the second tap below sends nothing.
        assertFalse(in("bank", R.id.pay_ok).isEnabled());
        tap(in("bank", R.id.pay_ok));
        assertEquals(List.of(action("bank", "ok", "t1")), actions());
        // A new ref counts as new data and re-arms OK. The negative sum shows with a minus sign,
        // and with no nick the recipient line is hidden.
        engine("bank", "update", "{\"ref\":\"t2\",\"sum\":-1500}");
        assertEquals("− 1 500", text("bank", R.id.pay_sum));
        assertEquals(0xFFFF5A5A, ((TextView) in("bank", R.id.pay_sum)).getCurrentTextColor());
        assertEquals(View.GONE, in("bank", R.id.pay_to).getVisibility());
        assertTrue("new data re-arms OK", in("bank", R.id.pay_ok).isEnabled());
        // Back sends cancel with the current ref, t2.
        back();
        assertFalse(isOpen("bank"));
        assertEquals(List.of(action("bank", "ok", "t1"), action("bank", "cancel", "t2")), actions());
    }

    // ── tuning test drive ──

    @Test
    public void tuneDriveCountsDownShowsTheSumAndSendsDriveback() {
        // t is the time left, n the number of changes, sum the price and r the radius. All of
        // these join on one line with grouping spaces.
        engine("tundrive", "open", "{\"t\":30,\"n\":1,\"sum\":1546300,\"r\":450}");
        assertEquals(1, shown("1 изменение · 1 546 300 ₽ · до 450 м").size());
        assertEquals(0xFFFFFFFF, one("0:30").getCurrentTextColor());
        // 20 s later, 0:10 is left and the timer turns red.
        later(20000);
        assertEquals("red at 10 s", 0xFFFF5A5A, one("0:10").getCurrentTextColor());
        // n of 11 uses the short form of the word. An update without t keeps the running deadline.
        engine("tundrive", "update", "{\"n\":11,\"sum\":0,\"r\":0}");
        assertEquals(1, shown("11 изм. · 0 ₽ · до 0 м").size());
        assertEquals("an update without t keeps the deadline", 1, shown("0:10").size());
        // Both the button and Back send driveback under the name tuning, not tundrive, and neither
        // one closes the bar.
        tap(one("В АТЕЛЬЕ"));
        back();
        assertTrue("the bar waits for the engine to close it", isOpen("tundrive"));
        assertEquals(List.of(action("tuning", "driveback", ""), action("tuning", "driveback", "")), actions());
        // Another 15 s would go past zero, but the timer holds at 0:00.
        later(15000);
        assertEquals(1, shown("0:00").size());
    }

    // ── graphics settings ──

    private void openSettings() {
        // Opens the pause menu and then its settings, the only way into settings these tests use.
        engine("pause", "open", "");
        tap(in("pause", R.id.pause_settings));
    }

    /**
     * Counts graphics reload calls in the log, one per saved graphics change.
     */
    private static int reloads() { return calls("MzSettingsNative.nativeGfxReload()").size(); }

    @Test
    public void settingsPresetSavesGraphicsJsonAndReloadsTheEngine() throws Exception {
        openSettings();
        // The preset starts as medium.
        assertEquals(1, shown("среднее").size());
        assertTrue("no FPS limit in game", shown("Лимит FPS").isEmpty());
        // The preset's label sits in a tile, and the tile, its parent, holds the click listener.
        tap((View) shown("Ультра").get(0).getParent());
        JSONObject g = gfx();
        // Choosing Ultra writes all its values at once. They are read back as one string so that a
        // mismatch shows every value.
        assertEquals("3 100 175 3 3 2 0", g.getInt("preset") + " " + g.getInt("res") + " " + g.getInt("lod") + " " + g.getInt("visuals")
                + " " + g.getInt("car_refl") + " " + g.getInt("shadows") + " " + g.getJSONObject("extra").getInt("vlod"));
        assertFalse(g.getBoolean("auto"));
        assertFalse("in game nothing waits for the next start", g.getBoolean("pending"));
        // Saving in game reloads the engine once.
        assertEquals(1, reloads());
        assertTrue(shown("Пресет «Ультра» применён").size() == 1 && shown("ультра").size() == 1);
    }

    @Test
    public void settingsEachValueIsSavedAndEngineEditsSwitchToCustom() throws Exception {
        openSettings();
        // A tap at 0.4 of the brightness slider saves 40 and shows 40%.
        touch(control("Яркость"), 0.4f);
        assertTrue(gfx().getInt("bright") == 40 && shown("40%").size() == 1);
        // A tap at the start saves a resolution of 50. Any value off the preset's switches the
        // label to custom, and going back to the preset's value at 0.5 clears custom.
        touch(control("Разрешение"), 0f);
        assertTrue(gfx().getInt("res") == 50 && gfx().getBoolean("custom") && shown("пользовательское").size() == 1);
        touch(control("Разрешение"), 0.5f);
        assertFalse("back on the preset's value", gfx().getBoolean("custom"));
        touch(control("Тени"), 0.1f);
        assertEquals(0, gfx().getInt("shadows"));
        touch(control("Дальность машин"), 0.95f);
        touch(control("Рендер-текстуры"), 0.9f);
        control("Частицы").performClick();
        idle();
        JSONObject extra = gfx().getJSONObject("extra");
        assertEquals("0 8 0", extra.getInt("vlod") + " " + extra.getInt("rts") + " " + extra.getInt("fx_particles"));
        // Each of the seven saved changes reloads the engine: brightness, resolution twice,
        // shadows, car distance, render textures and particles.
        assertEquals(7, reloads());
        assertTrue(gfx().getBoolean("custom"));
    }

    @Test
    public void settingsSoundAndControlsGoToTheEngine() {
        openSettings();
        // Sound and control values go to nativeEngineSet as an id and a value, not to
        // graphics.json.
        tap(one("Звук"));
        touch(control("Громкость эффектов"), 0.5f);
        tap(one("Управление"));
        touch(control("Руление"), 0.75f);
        ((View) control("Вибрация").getParent()).performClick();
        idle();
        // The volume at 0.5 is sent as 50. The vibration toggle is clicked through its parent row,
        // which holds the listener.
        assertEquals(List.of("MzSettingsNative.nativeEngineSet(11,50)", "MzSettingsNative.nativeEngineSet(3,1)",
                "MzSettingsNative.nativeEngineSet(29,1)"), calls("MzSettingsNative.nativeEngineSet"));
    }
}
