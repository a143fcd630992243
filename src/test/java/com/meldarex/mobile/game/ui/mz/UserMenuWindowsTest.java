/*
 * Robolectric tests that drive the in-game user menu and its screens through the same entry points
 * the native engine uses, then read back what the windows sent to the engine. Each test opens
 * windows with MzGameUi.fromNative, taps labels found by their exact text in the view tree, and
 * checks both what is shown and the "name|action|payload" lines recovered from the log. The prize
 * and promo screens talk to a local GameApiServer over HTTP, so those tests step the main looper
 * by hand until the reply is handled. The helpers share no state across tests; each test gets a
 * fresh activity and server.
 */
package com.meldarex.mobile.game.ui.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.meldarex.mobile.game.SAMP;
import com.meldarex.mobile.launcher.mz.MzApi;
import com.meldarex.mobile.launcher.util.MaximoMusic;
import com.meldarex.stubs.GameApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The user menu and the screens behind its tiles, driven as the engine drives them; prizes and promo talk to the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserMenuWindowsTest {
    private SAMP game;
    private GameApiServer api;

    @Before
    public void startGame() throws Exception {
        // The base URL must point at the local server before the activity is built, so any request
        // made during setup already reaches it.
        api = new GameApiServer();
        MzApi.setBaseUrl(api.baseUrl());
        game = Robolectric.buildActivity(SAMP.class).setup().get();
        // Clearing the log drops whatever setup wrote, so sent() sees only actions caused by the
        // test itself.
        ShadowLog.clear();
    }

    @After
    public void stop() {
        api.close();
        // Both the HTTP server and the music player outlive the activity, so each test releases
        // them here or they would carry over into the next test.
        MaximoMusic.get(game).release();
    }

    private static void idle() {
        // Runs every task due now on the main looper without moving the clock, so posted UI work
        // from a click or engine frame completes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(long ms) {
        // Moves the looper clock forward by ms and runs whatever falls due, which is how the tests
        // step past click guards and send timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The engine's command, as the native side sends it. */
    private static void engine(String name, String action, String payload) {
        // A false return means the UI did not accept the command, and the test fails at once
        // rather than on a later lookup.
        assertTrue(MzGameUi.fromNative(name.getBytes(UTF_8), action.getBytes(UTF_8), payload.getBytes(UTF_8)));
        // fromNative posts its work, so the window only exists once the looper has run.
        idle();
    }

    /** What the windows sent to the engine, as "name|action|payload". */
    private static List<String> sent() {
        String head = "MzGameUi.nativeAction(\"";
        // For a log line such as MzGameUi.nativeAction("um_rep","close","") the head and the
        // closing quote and bracket are cut, leaving um_rep","close"," and the separators become
        // bars: "um_rep|close|". Order follows the log, so tests can compare whole lists.
        return ShadowLog.getLogsForTag("EngineStub").stream().map(l -> l.msg).filter(m -> m.startsWith(head))
                .map(m -> m.substring(head.length(), m.length() - 2).replace("\",\"", "|")).collect(Collectors.toList());
    }

    private static boolean open(String name) {
        // A screen counts as open only while MzGameUi can still find it by name.
        return MzGameUi.find(name) != null;
    }

    private static View screen(String name) {
        assertTrue(name + " is open", open(name));
        return MzGameUi.find(name).root;
    }

    /**
     * Walks the tree depth first, the root before its children, so the results come in layout
     * order; tests that pick get(0) or get(1) rely on that order to tell two views with the same
     * text apart.
     */
    private static <T extends View> List<T> all(View v, Class<T> type, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v) && p.test(type.cast(v))) out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(all(((ViewGroup) v).getChildAt(i), type, p));
        }
        return out;
    }

    private static List<TextView> withText(View in, String text) {
        // contentEquals needs the whole text to match, so looking for "2" does not also find
        // "12/40".
        return all(in, TextView.class, t -> text.contentEquals(t.getText()));
    }

    private static TextView text(View in, String text) {
        List<TextView> found = withText(in, text);
        assertFalse("shows " + text, found.isEmpty());
        return found.get(0);
    }

    private static void shows(View in, String... texts) {
        for (String t : texts) assertTrue(t, text(in, t).isShown());
    }

    private static EditText field(View in, String hint) {
        // An unknown hint gives an empty list and get(0) then throws instead of failing an
        // assertion; a view with no hint compares as the string "null".
        return all(in, EditText.class, e -> hint.equals(String.valueOf(e.getHint()))).get(0);
    }

    private static void type(View in, String hint, String value) {
        field(in, hint).setText(value);
    }

    private static View clickable(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    /**
     * A player's tap, once MzUi.click's 400 ms guard against double taps has passed. It leaves the
     * looper alone, so a toast can still be read: idling runs a toast's animations to their end.
     */
    private static void press(View in, String text) {
        // 450 ms is just over the 400 ms guard, so every press is accepted no matter how soon it
        // follows the previous one.
        later(450);
        assertTrue(clickable(text(in, text)).performClick());
    }

    private static void tap(View in, String text) {
        press(in, text);
        idle();
    }

    /** Whether MzNotify's layer, above the windows, shows a toast with this text. */
    private boolean toasts(String text) {
        // The last child of the activity content holds the window layers, and its second child is
        // taken as the notification layer.
        ViewGroup content = game.findViewById(android.R.id.content);
        View notes = ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(1);
        return withText(notes, text).stream().anyMatch(View::isShown);
    }

    /** Runs the main looper's tasks one by one until the API's reply has been handled. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Deadline of 30 s in nanoseconds. The loop runs one task at a time rather than idling,
        // because idling would play a toast to its end before it could be read.
        for (long end = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean(); ) {
            assertTrue("the API reply was handled in time", System.nanoTime() < end);
            // When nothing is queued the reply is still on a background thread, so the test sleeps
            // 5 ms and lets it post its result.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void engineOpensTheUserMenuWhichShowsItsDataAndEachTileOpensItsScreen() {
        engine("user_menu", "open", "");
        assertEquals(List.of("user_menu|open|"), sent());
        // Name underscores become spaces ("Ivan_Petrov" shows as "Ivan Petrov") and xp with need
        // form "230 / 400".
        engine("user_menu", "update", "{\"name\":\"Ivan_Petrov\",\"lvl\":7,\"xp\":230,\"need\":400,\"day\":3,\"dclaim\":1,"
                + "\"quests\":2,\"fam\":\"Corleone\",\"inv\":\"12/40\",\"invp\":30}");
        View menu = screen("user_menu");
        shows(menu, "Ivan Petrov", "7", "230 / 400", "3 ДЕНЬ", "2", "Corleone", "Вы не состоите\nв организации", "12/40");

        String[][] tiles = {{"ПЕРСОНАЖ", "um_char"}, {"СЕМЬЯ", "um_family"}, {"ОРГАНИЗАЦИЯ", "um_org"}, {"ЖАЛОБЫ", "um_cmp"},
                {"РЕПОРТ", "um_rep"}, {"НАВИГАТОР", "um_gps"}, {"АНИМАЦИИ", "um_anims"}, {"ПРОМОКОД", "um_promo"},
                {"ПРИЗЫ", "um_prizes"}, {"ЕЖЕДНЕВНЫЙ ВХОД", "um_daily"}, {"ЗАДАНИЯ", "um_quests"}};
        // Each tile is checked from a clean log, so the request it sends is not mixed with those
        // of earlier tiles.
        for (String[] tile : tiles) {
            ShadowLog.clear();
            tap(menu, tile[0]);
            String name = tile[1];
            assertTrue(name, open(name));
            // Promo and prizes get their data from the HTTP API, so they send no open action;
            // complaints open with the "all" filter as payload, the others with an empty one.
            assertEquals("asks for its data: " + name, !name.equals("um_promo") && !name.equals("um_prizes"),
                    sent().contains(name + "|open|" + (name.equals("um_cmp") ? "all" : "")));
            // Back must close only the tile's screen and leave the menu beneath it open for the
            // next tile.
            game.onBackPressed();
            idle();
            assertTrue("Back closes the top screen: " + name, !open(name) && open("user_menu"));
        }
        // Unlike the other tiles, the shop replaces the menu instead of stacking over it.
        tap(menu, "МАГАЗИН");
        assertFalse(open("user_menu"));
        assertTrue(open("shop"));
    }

    /** The back arrow (or the cross) in the header of a user-menu screen. */
    private static View headerButton(String name, boolean cross) {
        // The screen root's second child holds the header as its first child; the back arrow is
        // the header's first child and the cross its last.
        ViewGroup header = (ViewGroup) ((ViewGroup) ((ViewGroup) screen(name)).getChildAt(1)).getChildAt(0);
        return header.getChildAt(cross ? header.getChildCount() - 1 : 0);
    }

    @Test
    public void backArrowCrossAndMapLoadCloseTheRightWindows() {
        engine("user_menu", "open", "{\"day\":1}");
        engine("um_rep", "open", "");
        engine("um_char", "open", "");
        // The arrow on um_char closes that screen only, while um_rep and the menu below stay.
        assertTrue(headerButton("um_char", false).performClick());
        idle();
        assertFalse("the arrow closes only its screen", open("um_char"));
        assertTrue(open("user_menu") && open("um_rep"));

        // true stands for a map load, which keeps the menu windows open; the false call further
        // down closes them.
        MzGameUi.closeAllFromNative(true);
        idle();
        assertTrue("the menu stays over a map load", open("user_menu") && open("um_rep"));
        ShadowLog.clear();
        // The cross on a screen closes the menu as well, yet sends a close only for the screen it
        // sits on.
        assertTrue(headerButton("um_rep", true).performClick());
        idle();
        assertFalse("the cross closes the menu too", open("um_rep") || open("user_menu"));
        assertEquals(List.of("um_rep|close|"), sent());
        engine("user_menu", "update", "{\"day\":5}");
        assertFalse("an update does not reopen a closed menu", open("user_menu"));

        engine("user_menu", "open", "");
        engine("um_gps", "open", "");
        engine("um_anims", "open", "");
        ShadowLog.clear();
        // The menu's own cross is found by layout: the sixth child of the grandparent of the tasks
        // tile label.
        View menuCross = ((ViewGroup) text(screen("user_menu"), "ЗАДАНИЯ").getParent().getParent()).getChildAt(5);
        assertTrue(menuCross.performClick());
        idle();
        // Closing the menu also closes the screens opened over it, with a single close action sent
        // for the menu.
        assertFalse(open("user_menu") || open("um_gps") || open("um_anims"));
        assertEquals(List.of("user_menu|close|"), sent());
        engine("user_menu", "open", "");
        engine("um_daily", "open", "");
        MzGameUi.closeAllFromNative(false);
        idle();
        assertFalse(open("user_menu") || open("um_daily"));
    }

    @Test
    public void characterStatsShowTheProfileAndItsStatCards() {
        // A frame that already carries data fills the screen at once; 100000000 is grouped by
        // thousands as "100 000 000 ₽", and level 7 leads to the "до 8 уровня" line, one level
        // above.
        engine("um_char", "open", "{\"name\":\"Ivan_Petrov\",\"id\":12,\"lvl\":7,\"xp\":230,\"need\":400,\"cash\":100000000,"
                + "\"bank\":250000,\"mg\":100000,\"rows\":[[\"Убийств\",\"21\"],[\"Смертей\",\"15\"],[\"У/С\",\"1.40\"],[\"Пол\",\"мужской\"]]}");
        shows(screen("um_char"), "СТАТИСТИКА ПЕРСОНАЖА", "Ivan Petrov", "ID 12", "230 / 400 опыта до 8 уровня", "100 000 000 ₽",
                "250 000 ₽", "100 000 MG", "Убийств", "21", "1.40", "мужской");
        assertTrue("a filled frame needs no request", sent().isEmpty());
    }

    @Test
    public void statRowsThatAreNotPairsAreLeftOutAndTheRestKeepThreeALine() {
        // The 0 in rows is not a name-value pair and is skipped, while the two pairs after it
        // still show.
        engine("um_char", "open", "{\"name\":\"Ivan_Petrov\",\"rows\":[0,[\"Убийств\",\"21\"],[\"Смертей\",\"15\"]]}");
        shows(screen("um_char"), "Убийств", "21", "Смертей", "15");
    }

    @Test
    public void familyAndOrganisationShowMembershipAndPassCreateOrApplyToTheEngine() {
        engine("um_family", "open", "");
        engine("um_family", "update", "{\"member\":1,\"name\":\"Corleone\",\"invites\":2}");
        // The family name is shown in capitals, "Corleone" as "CORLEONE".
        shows(screen("um_family"), "CORLEONE", "Приглашений: 2");
        tap(screen("um_family"), "СОЗДАТЬ СЕМЬЮ - 50 000 ₽");
        engine("um_org", "open", "{\"invites\":0}");
        View org = screen("um_org");
        shows(org, "ВЫ НЕ СОСТОИТЕ В ОРГАНИЗАЦИИ", "Приглашений нет");
        // press rather than tap, so the toast from applying is still visible when checked.
        press(org, "ПОДАТЬ ЗАЯВЛЕНИЕ");
        assertTrue(toasts("Набор в организации откроется вместе с фракциями"));
        assertEquals(List.of("um_family|open|", "um_family|create|", "um_org|apply|"), sent());
    }

    @Test
    public void complaintsListByFilterAndANewComplaintGoesToTheEngine() {
        engine("um_cmp", "open", "");
        engine("um_cmp", "update", "{\"f\":\"all\",\"items\":[{\"id\":14,\"at\":\"27.09 17:12\",\"st\":\"work\",\"sus\":\"Oleg_Morozov\","
                + "\"from\":\"Ivan_Petrov\",\"rules\":\"2.1\",\"text\":\"Оскорблял в чате\",\"ans\":\"Проверяем журнал\",\"adm\":\"Admin\"}]}");
        View s = screen("um_cmp");
        shows(s, "на Oleg Morozov от Ivan Petrov", "27.09 17:12");
        // The same text appears twice, once as a tab and once as the card's state, so both are
        // counted.
        assertEquals("the tab and the state", 2, withText(s, "Получен комментарий").size());
        assertFalse(text(s, "Оскорблял в чате").isShown());
        // A card opens collapsed, its complaint text hidden until the id label is tapped.
        tap(s, "#14");
        assertTrue("a tap expands the card", text(s, "Администрация (Admin):\nПроверяем журнал").isShown());

        // Switching tab sends a fresh open with the filter name, on_me here, and shows a loading
        // line until the list arrives.
        tap(s, "На меня");
        assertTrue(text(s, "Загрузка..").isShown());
        tap(s, "СОЗДАТЬ ЖАЛОБУ");
        type(s, "Жалоба на игрока под ником...", " Oleg Morozov ");
        type(s, "Пункты правил через запятую, например 2.1, 3.4", "2.1, 3.4");
        type(s, "Комментарий: что произошло, где и когда", "Оскорблял\nв чате у спавна");
        // The first match is the button that opened the form; the second in layout order is the
        // form's send button.
        tap(withText(s, "СОЗДАТЬ ЖАЛОБУ").get(1), "СОЗДАТЬ ЖАЛОБУ");
        // Traced payload: the nick " Oleg Morozov " is trimmed and its space becomes an
        // underscore, the comment's line break becomes a space, and nick, rules and comment are
        // joined by line breaks.
        assertEquals(List.of("um_cmp|open|all", "um_cmp|open|on_me", "um_cmp|new|Oleg_Morozov\n2.1, 3.4\nОскорблял в чате у спавна"), sent());
        assertTrue(text(s, "ОТПРАВКА..").isShown());
        // A reply carrying "created" closes the form and clears its fields; the empty items for
        // on_me show the no-complaints line.
        engine("um_cmp", "update", "{\"created\":15,\"f\":\"on_me\",\"items\":[]}");
        assertFalse("the form closes", field(s, "Жалоба на игрока под ником...").isShown());
        assertEquals("", field(s, "Жалоба на игрока под ником...").getText().toString());
        assertTrue(text(s, "Жалоб нет").isShown());
    }

    @Test
    public void complaintFormChecksItsFieldsGuardsResendingAndClosesFirstOnBack() {
        engine("um_cmp", "open", "");
        View s = screen("um_cmp");
        tap(s, "СОЗДАТЬ ЖАЛОБУ");
        TextView send = withText(s, "СОЗДАТЬ ЖАЛОБУ").get(1);
        // "Ol" is too short for a nick, so the send is refused with a toast and nothing reaches
        // the engine.
        type(s, "Жалоба на игрока под ником...", "Ol");
        type(s, "Комментарий: что произошло, где и когда", "Оскорблял в чате");
        press(send, "СОЗДАТЬ ЖАЛОБУ");
        assertTrue(toasts("Укажите ник нарушителя"));
        type(s, "Жалоба на игрока под ником...", "Oleg");
        // The trimmed comment is still too short, so this send is refused too.
        type(s, "Комментарий: что произошло, где и когда", " коротко  ");
        press(send, "СОЗДАТЬ ЖАЛОБУ");
        assertTrue(toasts("Опишите, что произошло, - хотя бы пару предложений"));
        idle();
        type(s, "Комментарий: что произошло, где и когда", "Оскорблял в чате");
        tap(send, "СОЗДАТЬ ЖАЛОБУ");
        // 450 ms for the tap plus 5000 ms here plus 450 ms for the next press: at 5.45 s after
        // sending the button still reads as sending and ignores the press.
        later(5000);
        press(send, "ОТПРАВКА..");
        assertEquals("one complaint while waiting", 1, sent().stream().filter(a -> a.startsWith("um_cmp|new|")).count());
        // By 6.05 s the wait has run out without a reply and the button is back to its normal
        // label, so the same complaint can go again.
        later(600);
        assertEquals("СОЗДАТЬ ЖАЛОБУ", send.getText().toString());
        tap(send, "СОЗДАТЬ ЖАЛОБУ");
        // The rules field was left empty, so the payload holds an empty middle line between nick
        // and comment.
        assertEquals(List.of("um_cmp|open|all", "um_cmp|new|Oleg\n\nОскорблял в чате", "um_cmp|new|Oleg\n\nОскорблял в чате"), sent());

        // The screen is on the "all" tab, so a list sent for "done" is not shown.
        engine("um_cmp", "update", "{\"f\":\"done\",\"items\":[{\"id\":3,\"st\":\"done\"}]}");
        assertTrue("a list for another tab is dropped", withText(s, "#3").isEmpty());
        // With the form open, the first Back only closes the form; the second closes the screen.
        game.onBackPressed();
        idle();
        assertTrue(open("um_cmp"));
        assertFalse(send.isShown());
        game.onBackPressed();
        idle();
        assertFalse(open("um_cmp"));
    }

    @Test
    public void reportsShowTheirAnswersAndANewQuestionOpensOnceCreated() {
        engine("um_rep", "open", "");
        engine("um_rep", "update", "{\"items\":[{\"id\":5,\"at\":\"27.09 16:40\",\"st\":\"done\",\"text\":\"Как открыть планшет?\","
                + "\"ans\":\"Плитка «Планшет»\",\"adm\":\"Admin\"}]}");
        View s = screen("um_rep");
        tap(s, "#5");
        shows(s, "ОБРАЩЕНИЕ #5 · РАССМОТРЕНО", "Администратор Admin", "Плитка «Планшет»");
        tap(s, "ЗАДАТЬ ЕЩЕ ВОПРОС");
        type(s, "Введите Ваш вопрос", "Где\nкупить машину?");
        // The counter counts characters as typed: "Где\nкупить машину?" is 3 + 1 + 6 + 1 + 7 = 18,
        // out of a 250 limit.
        shows(s, "18 / 250");
        tap(s, "ОТПРАВИТЬ");
        // A plain question goes as "q", a line break and the text, with the text's line break
        // turned into a space.
        assertEquals(List.of("um_rep|open|", "um_rep|new|q\nГде купить машину?"), sent());
        engine("um_rep", "update", "{\"created\":6,\"items\":[{\"id\":6,\"st\":\"new\",\"text\":\"Где купить машину?\"},"
                + "{\"id\":5,\"st\":\"done\",\"text\":\"Как открыть планшет?\"}]}");
        // After a reply with "created": 6 the new report's card is shown open and the question
        // field is emptied.
        shows(s, "ОБРАЩЕНИЕ #6 · СОЗДАНО", "Ответа пока нет. Обычно администрация отвечает в течение суток - ответ придет всплывашкой.");
        assertEquals("", field(s, "Введите Ваш вопрос").getText().toString());
    }

    @Test
    public void reportAboutAPlayerNeedsATextAndAChosenPlayer() {
        // Players arrive as [id, name] pairs and are listed as "Kirill Belov [7]", underscore
        // replaced by a space.
        engine("um_rep", "open", "{\"items\":[],\"players\":[[3,\"Oleg_Morozov\"],[7,\"Kirill_Belov\"]]}");
        View s = screen("um_rep");
        tap(s, "Жалоба на игрока в сети");
        type(s, "Что нарушил игрок: где, когда, как", " abc ");
        // " abc " is too short once trimmed, and the next attempt fails on the missing player, so
        // neither refusal sends anything.
        press(s, "ОТПРАВИТЬ");
        assertTrue(toasts("Опишите вопрос подробнее - хотя бы несколько слов"));
        type(s, "Что нарушил игрок: где, когда, как", "Таранит машины у спавна");
        press(s, "ОТПРАВИТЬ");
        assertTrue(toasts("Выберите игрока, на которого жалуетесь"));
        assertTrue(sent().isEmpty());
        // The chosen player's id goes into the payload as "p7".
        tap(s, "Kirill Belov [7]");
        tap(s, "ОТПРАВИТЬ");
        // At 5.45 s after sending, the button shows ".." and a tap on it sends nothing; 600 ms
        // later it is free and a second report goes through.
        later(5000);
        tap(s, "..");
        assertEquals("one report while waiting", List.of("um_rep|new|p7\nТаранит машины у спавна"), sent());
        later(600);
        tap(s, "ОТПРАВИТЬ");
        assertEquals(2, sent().size());
    }

    @Test
    public void aPlayerListUpdateKeepsAComplaintAComplaint() {
        engine("um_rep", "open", "{\"items\":[],\"players\":[[7,\"Kirill_Belov\"]]}");
        View s = screen("um_rep");
        tap(s, "Жалоба на игрока в сети");
        tap(s, "Kirill Belov [7]");
        // A new player list must keep both the complaint mode and the chosen player, so the send
        // still carries p7.
        engine("um_rep", "update", "{\"items\":[],\"players\":[[7,\"Kirill_Belov\"],[3,\"Oleg_Morozov\"]]}");
        type(s, "Что нарушил игрок: где, когда, как", "Таранит машины у спавна");
        tap(s, "ОТПРАВИТЬ");
        assertEquals(List.of("um_rep|new|p7\nТаранит машины у спавна"), sent());
    }

    @Test
    public void animationTapPlaysItAndClosesTheMenu() {
        engine("user_menu", "open", "");
        engine("um_anims", "open", "{\"cats\":[{\"k\":\"talk\",\"t\":\"Общение\",\"a\":[[\"ON_LOOKERS\",\"wave_loop\",\"Помахать\",1],"
                + "[\"GANGS\",\"prtial_gngtlkA\",\"Говорить\",0]]},{\"k\":\"dance\",\"t\":\"Танцы\",\"a\":[[\"DANCING\",\"dnce_M_a\",\"Танец\"]]}]}");
        View s = screen("um_anims");
        shows(s, "Помахать", "Говорить");
        // Category tabs filter the list, so the talk category's entries leave the view.
        tap(s, "Танцы");
        assertTrue(withText(s, "Помахать").isEmpty());
        ShadowLog.clear();
        tap(s, "Танец");
        // Playing an animation also closes the screen, and with it the menu, in one step.
        assertEquals("the loop flag defaults to 1", List.of("um_anims|anim|DANCING dnce_M_a 1", "um_anims|close|"), sent());
        assertFalse(open("um_anims") || open("user_menu"));
    }

    @Test
    public void favouriteAnimationsAreKeptAcrossOpeningsAndStopEndsTheAnimation() {
        String cats = "{\"cats\":[{\"k\":\"talk\",\"t\":\"Общение\",\"a\":[[\"ON_LOOKERS\",\"wave_loop\",\"Помахать\",1],"
                + "[\"GANGS\",\"prtial_gngtlkA\",\"Говорить\"]]}]}";
        engine("um_anims", "open", cats);
        View s = screen("um_anims");
        // A long press toggles a favourite; it is stored as "library/name;" in the mz_um_anims
        // preferences under the key fav.
        assertTrue(clickable(text(s, "Говорить")).performLongClick());
        assertTrue(toasts("Добавлено в избранное"));
        assertEquals("GANGS/prtial_gngtlkA;", game.getSharedPreferences("mz_um_anims", Context.MODE_PRIVATE).getString("fav", ""));
        game.onBackPressed();
        idle();

        engine("um_anims", "open", cats);
        s = screen("um_anims");
        // With a favourite stored, the screen opens on a star tab holding only favourites.
        shows(s, "Говорить", "★");
        assertTrue("favourites open first", withText(s, "Помахать").isEmpty());
        clickable(text(s, "Говорить")).performLongClick();
        idle();
        // The second long press removes the favourite, leaving the stored string empty, and the
        // screen falls back to the hint on how to add one.
        assertEquals("", game.getSharedPreferences("mz_um_anims", Context.MODE_PRIVATE).getString("fav", null));
        assertTrue(text(s, "Долгое касание по анимации - добавить в избранное").isShown());
        ShadowLog.clear();
        tap(s, "ОСТАНОВИТЬ");
        assertEquals(List.of("um_anims|stop|", "um_anims|close|"), sent());
        assertFalse(open("um_anims"));
    }

    /**
     * Day states go 2, 1, 0 for the first three days; only one day has st 1 and a single ПОЛУЧИТЬ
     * button is found for it.
     */
    private static final String DAYS = "{\"streak\":3,\"done\":0,\"big30\":\"150 000 ₽\",\"days\":[{\"d\":1,\"r\":\"5 000 ₽\",\"st\":2},"
            + "{\"d\":2,\"r\":\"300 опыта\",\"st\":1},{\"d\":3,\"r\":\"10 000 ₽\",\"st\":0},{\"d\":7,\"r\":\"редкий скин\",\"st\":0}]}";

    @Test
    public void dailyRewardIsClaimedAndAQuestRewardTaken() {
        engine("um_daily", "open", "");
        engine("um_daily", "update", DAYS);
        View s = screen("um_daily");
        // For this frame, streak 3 with done 0 is shown as a series of 2 days.
        shows(s, "✓ ПОЛУЧЕНО", "СУПЕРПРИЗ", "30 дней подряд: 150 000 ₽ и редкий скин", "СЕРИЯ: 2 ДН.");
        tap(s, "ПОЛУЧИТЬ");
        engine("um_quests", "open", "{\"streak\":4,\"done\":1,\"task\":\"1 000 ₽\",\"xp\":50,\"bonus\":\"2 000 ₽\",\"tasks\":["
                + "{\"id\":\"t0\",\"t\":\"Проведите в игре 15 минут\",\"p\":20,\"n\":15,\"st\":1},"
                + "{\"id\":\"t1\",\"t\":\"Выполните 5 задач\",\"p\":2,\"n\":5,\"st\":0}]}");
        View q = screen("um_quests");
        // Progress is capped at the goal: p 20 with n 15 shows as "15 / 15"; the unfinished task
        // shows as not done.
        shows(q, "ЕЖЕДНЕВНЫЕ ЗАДАНИЯ", "1 000 ₽ + 50 опыта", "+2 000 ₽", "4", "15 / 15", "2 / 5", "Не выполнено");
        // Only the finished task offers the take button, so the action carries its id t0.
        tap(q, "ЗАБРАТЬ");
        assertEquals(List.of("um_daily|open|", "um_daily|claim|", "um_quests|take|t0"), sent());
    }

    @Test
    public void dailyClaimWaitsForAReplyOrOneAndAHalfSeconds() {
        engine("um_daily", "open", DAYS);
        View s = screen("um_daily");
        // After a claim the button stays locked until the engine replies or about 1.5 s pass.
        tap(s, "ПОЛУЧИТЬ");
        later(600);
        tap(s, "ПОЛУЧИТЬ"); // 1.05 s later
        assertEquals(1, sent().size());
        later(100);
        tap(s, "ПОЛУЧИТЬ"); // 1.6 s after the first
        assertEquals(2, sent().size());
        // The update stands for the engine's reply to the claim.
        engine("um_daily", "update", DAYS);
        tap(screen("um_daily"), "ПОЛУЧИТЬ");
        assertEquals("a reply frees the button at once", 3, sent().size());
    }

    @Test
    public void prizesReadTheTelegramOfferAndCheckTheSubscriptionWithTheApi() throws Exception {
        engine("um_prizes", "open", "");
        View s = screen("um_prizes");
        // The offer text only appears once GET /subscription has answered.
        await(() -> !withText(s, "+50 MG за подписку").isEmpty());
        tap(s, "ПОДПИСАТЬСЯ");
        // peek reads the channel intent without consuming it; the get that follows consumes it, so
        // the next get sees the intent from the check.
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).peekNextStartedActivity().getAction());
        assertEquals(GameApiServer.CHANNEL_URL, shadowOf(game).getNextStartedActivity().getDataString());

        tap(s, "ПРОВЕРИТЬ");
        // Before the player has started the bot, a check opens the bot link with ?start=guest and
        // asks for another check.
        await(() -> toasts("Нажмите «Запустить» у бота, затем «Проверить» еще раз"));
        assertEquals(GameApiServer.BOT_URL + "?start=guest", shadowOf(game).getNextStartedActivity().getDataString());

        // The bot is started but the channel is not joined yet, so this check fails and the button
        // stays.
        api.startBot("guest");
        tap(s, "ПРОВЕРИТЬ");
        await(() -> toasts("Подписка на канал не найдена"));
        assertTrue("a failed check can be repeated", text(s, "ПРОВЕРИТЬ").isShown());

        api.joinChannel("guest");
        tap(s, "ПРОВЕРИТЬ");
        await(() -> toasts("+50 MG за подписку"));
        shows(s, "Награда получена");
        assertFalse(text(s, "ПРОВЕРИТЬ").isShown());
        // A granted reward asks the engine to refresh the user menu, and the server credits 50 to
        // guest.
        assertEquals(List.of("user_menu|refresh|"), sent());
        assertEquals(50, api.gc("guest"));
        assertEquals(List.of("GET /subscription", "POST /subscription/check {\"kind\":\"telegram\"}"), api.requests().subList(0, 2));
    }

    @Test
    public void promoCodeIsAppliedOnceThroughTheApi() throws Exception {
        api.addPromo("SUMMER_24", 100);
        engine("um_promo", "open", "");
        View s = screen("um_promo");
        // The code is trimmed but its case is kept in the request, while the reply's code shows in
        // capitals in the toast and the result line.
        type(s, "Промокод", " summer_24 ");
        press(s, "АКТИВИРОВАТЬ");
        // press keeps the looper still, so the busy label is seen before the request completes.
        assertTrue("busy until the reply", text(s, "ПРОВЕРЯЕМ..").isShown());
        await(() -> toasts("Промокод SUMMER_24: +100 MG"));
        shows(s, "Промокод SUMMER_24: +100 MG", "АКТИВИРОВАТЬ");
        // A successful code empties the field.
        assertEquals("", field(s, "Промокод").getText().toString());
        assertEquals(List.of("user_menu|refresh|"), sent());
        assertEquals(List.of("POST /promo/apply {\"code\":\"summer_24\"}"), api.requests());
        assertEquals(100, api.gc("guest"));

        type(s, "Промокод", "SUMMER_24");
        // The keyboard's done action applies the code the same way as the button.
        field(s, "Промокод").onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        await(() -> !withText(s, "Промокод уже активирован").isEmpty());
        assertEquals("a refused code stays for correction", "SUMMER_24", field(s, "Промокод").getText().toString());
        // A refused code sends no refresh, so the log still holds only the first one.
        assertEquals(1, sent().size());
    }

    @Test
    public void promoRefusesMalformedCodesBeforeAnyRequestAndPrizesShowAnUnreachableApi() throws Exception {
        engine("um_promo", "open", "");
        View s = screen("um_promo");
        // Too short, a space and non-Latin letters: each breaks the rule of 3 to 32 Latin letters
        // and digits and is refused before any request.
        for (String code : new String[] {"ab", "bad code", "код123"}) {
            type(s, "Промокод", code);
            tap(s, "АКТИВИРОВАТЬ");
            assertTrue(code, text(s, "Промокод - латиница и цифры, от 3 до 32 символов").isShown());
        }
        assertTrue(api.requests().isEmpty());

        // The server is closed right after its address is taken, so the prizes screen points at a
        // port where nothing answers.
        GameApiServer gone = new GameApiServer();
        MzApi.setBaseUrl(gone.baseUrl());
        gone.close();
        engine("um_prizes", "open", "");
        View prizes = screen("um_prizes");
        await(() -> !withText(prizes, "Нет связи с сервером.").isEmpty());
        tap(prizes, "ОТКРЫТЬ");
        // ОТКРЫТЬ on the prizes screen opens the daily rewards screen.
        assertTrue("the hub opens the daily rewards", open("um_daily"));
    }

    @Test
    public void navigatorListsPlacesByCategoryAndRoutesToTheTappedOne() {
        engine("user_menu", "open", "");
        engine("um_gps", "open", "");
        engine("um_gps", "update", "{\"on\":1,\"cats\":[[\"imp\",\"Важные места\"],[\"bank\",\"Банки\"],[\"city\",\"Город\"]],\"items\":["
                + "{\"i\":1,\"c\":\"imp\",\"t\":\"Доска дня\",\"s\":\"Награды и задания дня\",\"d\":137},"
                + "{\"i\":3,\"c\":\"bank\",\"t\":\"Банкомат\",\"d\":1000},{\"i\":6,\"c\":\"city\",\"t\":\"Центр города\",\"d\":2247}]}");
        View s = screen("um_gps");
        // Distances under a kilometre show in metres, 137 as "137 м".
        shows(s, "Доска дня", "Награды и задания дня", "137 м");
        tap(s, "Город");
        // 2247 m shows as "2,2 км" with a decimal comma; the Город tab hides places of other
        // categories.
        shows(s, "Центр города", "2,2 км");
        assertTrue(withText(s, "Доска дня").isEmpty());
        // Removing the route mark sends reset and hides the button.
        tap(s, "УБРАТЬ МЕТКУ");
        assertFalse(text(s, "УБРАТЬ МЕТКУ").isShown());
        engine("um_gps", "update", "{\"items\":[{\"i\":7,\"c\":\"city\",\"t\":\"Мэрия\",\"d\":0}]}");
        // A distance of 0 shows as "0 м".
        shows(s, "Мэрия", "0 м");
        tap(s, "Мэрия");
        // The log was not cleared, so both opens lead the list; tapping a place routes to its id
        // and closes the navigator and the menu.
        assertEquals(List.of("user_menu|open|", "um_gps|open|", "um_gps|reset|", "um_gps|route|7", "um_gps|close|"), sent());
        assertFalse(open("um_gps") || open("user_menu"));
    }
}
