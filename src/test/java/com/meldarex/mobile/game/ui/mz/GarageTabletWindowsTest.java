/*
 * Opens the garage, autosalon, test drive, vehicle passport, trade and tablet windows through
 * MzGameUi.fromNative, then checks the text shown and the actions sent back. Before each test the
 * five static list caches of MzTabletSandbox are cleared by reflection, so data loaded in one test
 * cannot carry into another. sent() turns each logged nativeAction call into name|action|payload.
 * tap() finds a view by its shown text and clicks the nearest ancestor with a listener, so cards
 * and rows are tapped as a player would. idle() runs only work already due, and idleFor moves the
 * clock.
 */
package com.meldarex.mobile.game.ui.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldarex.mobile.game.SAMP;
import com.meldarex.mobile.launcher.util.MaximoMusic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Garage, autosalon, test drive, vehicle passport and tablet windows, opened as the engine opens them. */
@RunWith(RobolectricTestRunner.class)
public class GarageTabletWindowsTest {
    private SAMP game;

    @Before
    public void startGame() throws Exception {
        for (String cache : new String[] {"cars", "skins", "animCustom", "animStock", "interiors"}) {
            // getDeclaredField throws if a name is missing, so a renamed cache fails the setup.
            Field f = MzTabletSandbox.class.getDeclaredField(cache);
            f.setAccessible(true);
            f.set(null, null); // the sandbox lists are static caches; each test starts without them
        }
        // The activity is built after the caches are cleared, so it starts with none.
        game = Robolectric.buildActivity(SAMP.class).setup().get();
        ShadowLog.clear();
    }

    @After
    public void stopMusic() { MaximoMusic.get(game).release(); }

    /**
     * Runs only work that is due now, without moving the clock, so countdowns change only under
     * idleFor.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private static void engine(String name, String action, String json) {
        // Every command here must be claimed. MzGameUi.bytes does the encoding that fromNative
        // expects.
        assertTrue(MzGameUi.fromNative(MzGameUi.bytes(name), MzGameUi.bytes(action), MzGameUi.bytes(json)));
        idle();
    }

    /** The window actions the game got, as "name|action|payload". */
    private static List<String> sent() {
        // Cuts off the head, then the closing quote and parenthesis, and turns the separators
        // between the quoted arguments into bars. For example,
        // MzGameUi.nativeAction("garage","sell","7") gives garage|sell|7.
        String head = "MzGameUi.nativeAction(\"";
        return ShadowLog.getLogsForTag("EngineStub").stream().map(item -> item.msg)
                .filter(m -> m.startsWith(head))
                .map(m -> m.substring(head.length(), m.length() - 2).replace("\",\"", "|"))
                .collect(Collectors.toList());
    }

    private View root() { return game.getWindow().getDecorView(); }

    /** Shown text views whose text is text, or starts with text + newline (cells with a caption). */
    private List<TextView> shown(View in, String text) {
        // A cell with a caption on a later line is found by its first line alone.
        return all(in, TextView.class).stream().filter(t -> t.isShown() && (t.getText().toString().equals(text)
                || t.getText().toString().startsWith(text + "\n"))).collect(Collectors.toList());
    }

    private boolean showing(String text) { return !shown(root(), text).isEmpty(); }

    private TextView view(String text) {
        List<TextView> found = shown(root(), text);
        // A name shown in both a list and a detail pane matches twice. Only the clickable match is
        // kept, and the assert still demands exactly one.
        if (found.size() > 1) found = found.stream().filter(View::hasOnClickListeners).collect(Collectors.toList());
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    /** Taps the shown view with that text, or its nearest clickable ancestor (cards, tiles, rows). */
    private void tap(String text) {
        // Walks up from a label to the card, tile or row that holds the listener.
        View v = view(text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        assertTrue(v.performClick());
        idle();
    }

    private static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    private void back() { game.onBackPressed(); idle(); }

    /** Lays the tablet's list out tall enough that every row is built. */
    private void layoutList() {
        // ListView builds only the rows that fit its height, so an exact 600 by 20000 px layout
        // builds every row before they are searched.
        ListView list = all(MzGameUi.find("tablet").root, ListView.class).get(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 20000);
    }

    /**
     * The closing brace is left off so each test can append its mode and other fields and then
     * close the object. Car 3 has a plate, car 7 has none and shows MZ 0007, and car 9 is being
     * towed with 3 s left. evac shows as the tow fee and wait as the tow time in seconds.
     */
    private static final String CARS = "{\"cars\":["
            + "{\"id\":3,\"n\":\"ВАЗ-2105\",\"u\":1,\"sell\":25000,\"pl\":\"А001АА\"},"
            + "{\"id\":7,\"n\":\"BMW M5\",\"sell\":650000},"
            + "{\"id\":9,\"n\":\"Mercedes G500\",\"sell\":1000000,\"tow\":3}],\"evac\":500,\"wait\":30";

    // --- garage, autosalon, test drive ---------------------------------------------------------

    @Test
    public void garageShowsThePlayersCarsAndSendsTheActionsForTheChosenOne() {
        // With no sel the first car is selected, so the GPS tap sends gps for car 3.
        engine("garage", "open", CARS + ",\"mode\":\"remote\"}");
        assertTrue(showing("АВТОМОБИЛИ") && showing("Машин: 3") && showing("ВАЗ-2105") && showing("А001АА") && showing("MZ 0007"));
        tap("GPS-метка");
        tap("BMW M5");
        // The second ImageView in the card is the star. It sends fav and lights up before any
        // reply.
        all((View) view("BMW M5").getParent(), ImageView.class).get(1).performClick(); // the star
        idle();
        ImageView star = all((View) view("BMW M5").getParent(), ImageView.class).get(1);
        assertEquals("the star lights at once", 0xFFB6FF3C, star.getImageTintList().getDefaultColor());
        tap("Маршрут до стоянки");
        // Selling first asks, naming the car and its price. Only ПРОДАТЬ sends sell.
        tap("Продать государству");
        assertTrue(showing("BMW M5 за 650 000 ₽. Тюнинг продается вместе с машиной."));
        tap("ПРОДАТЬ");
        // Back then closes the garage and sends close with an empty payload.
        back();
        assertEquals(List.of("garage|gps|3", "garage|fav|7", "garage|route|7", "garage|sell|7", "garage|close|"), sent());
        assertNull(MzGameUi.find("garage"));
    }

    @Test
    public void aSaleConfirmedAfterAnUpdateMovedTheSelectionSellsTheCarThatWasAskedAbout() {
        // sel 7 selects BMW at open. The update moves the selection to car 9 while the question is
        // open, yet the sale still goes to car 7, the car the question named.
        engine("garage", "open", CARS + ",\"mode\":\"remote\",\"sel\":7}");
        tap("Продать государству");
        engine("garage", "update", "{\"sel\":9}");
        tap("ПРОДАТЬ");
        assertEquals(List.of("garage|sell|7"), sent());
    }

    @Test
    public void garageSearchFiltersByNameAndUpdatesKeepOrReplaceTheList() {
        engine("garage", "open", CARS + "}");
        EditText search = all(MzGameUi.find("garage").root, EditText.class).get(0);
        // Leading and trailing spaces are ignored, and the match is case-insensitive, as BMW and
        // opel show.
        search.setText("  BMW ");
        assertTrue(showing("BMW M5"));
        assertFalse(showing("ВАЗ-2105") || showing("Mercedes G500"));
        search.setText("opel");
        assertFalse(showing("BMW M5"));
        assertFalse("the empty-garage text is for an empty garage, not a search", showing(
                "Гараж пуст. Машины продает автосалон у спавна, их дают кейсы магазина."));
        search.setText("");

        // An update without cars keeps the list and only moves the selection.
        engine("garage", "update", "{\"sel\":9}");
        assertTrue("an update without cars keeps them", showing("BMW M5"));
        tap("Продать государству");
        assertTrue(showing("Mercedes G500 за 1 000 000 ₽. Тюнинг продается вместе с машиной."));
        // ОТКАЗАТЬСЯ closes the question without sending anything.
        tap("ОТКАЗАТЬСЯ");
        // The new list lacks car 9, and car 7 has no sell price. The selection falls back to the
        // first car, and the price reads 0 ₽.
        engine("garage", "update", "{\"cars\":[{\"id\":7,\"n\":\"BMW M5\"}]}");
        assertFalse(showing("Mercedes G500"));
        tap("Продать государству");
        assertTrue("a selected car that left the list falls back to the first", showing("BMW M5 за 0 ₽. Тюнинг продается вместе с машиной."));
        back();
        // An empty list shows the empty-garage text and hides every action, so nothing can be
        // sent.
        engine("garage", "update", "{\"cars\":[]}");
        assertTrue(showing("Гараж пуст. Машины продает автосалон у спавна, их дают кейсы магазина."));
        assertFalse("no car, no actions", showing("ПТС") || showing("Продать государству")
                || showing("Эвакуатор · 500 ₽") || showing("Маршрут до стоянки"));
        assertEquals(List.of(), sent());
    }

    @Test
    public void garageTakeAndParkOnTheLotFollowTheCarsStateAndTheFee() {
        // lot mode shows the lot title, a fee on the take button and no route. near names the car
        // next to the player.
        engine("garage", "open", CARS + ",\"mode\":\"lot\",\"fee\":200,\"near\":7}");
        assertTrue(showing("АВТОСТОЯНКА"));
        assertFalse("no route on the lot", showing("Маршрут до стоянки"));
        // Car 3 is selected but is not the near car, so parking is dimmed to half alpha. The tap
        // below still sends park 3.
        assertEquals(0.5f, view("Поставить на стоянку").getAlpha(), 0f); // car 3 is not the nearby one
        tap("Поставить на стоянку");
        tap("BMW M5");
        tap("Забрать · 200 ₽");
        engine("garage", "update", "{\"fee\":0,\"near\":3}");
        assertTrue("the mode is kept when an update leaves it out", showing("АВТОСТОЯНКА"));
        // After fee 0 the take label loses its price part, and it still sends spawn for the
        // selected car 7.
        tap("Забрать");
        tap("ВАЗ-2105");
        assertEquals(1f, view("Поставить на стоянку").getAlpha(), 0f);
        tap("Mercedes G500");
        // The tow badge is inside the card, so tapping it selects the car just as tapping the card
        // does.
        tap("ЭВАКУАТОР 0:03");  // a tap on the badge selects the card too
        tap("Забрать");
        assertEquals(List.of("garage|park|3", "garage|spawn|7", "garage|spawn|7", "garage|spawn|9"), sent());
    }

    @Test
    public void garageTowIsConfirmedCancelledAtOnceCountedDownAndBackClosesTheQuestionFirst() {
        // evac 0 makes the tow free, and sel 7 selects BMW.
        engine("garage", "open", CARS + ",\"mode\":\"remote\",\"evac\":0,\"sel\":7}");
        tap("Эвакуатор");
        // The wait of 30 comes from the list payload and is joined with a no-break space.
        assertTrue(showing("BMW M5 привезут к вам через 30\u00a0с. Стоимость бесплатно - списывается по приезде. Ждите на улице, пешком."));
        // Back first hides the question and keeps the window open.
        back();
        assertFalse("Back hides the question", showing("ПРИНЯТЬ"));
        assertNotNull("and leaves the window open", MzGameUi.find("garage"));
        tap("Эвакуатор");
        tap("ПРИНЯТЬ");

        tap("Mercedes G500");
        // Cancelling a running tow sends at once, without a question.
        tap("Отменить эвакуатор · 0:03");
        assertFalse("cancelling asks nothing", showing("ПРИНЯТЬ"));
        // One second later, both the badge and the button count down to 0:02.
        idleFor(1000);
        assertTrue(showing("ЭВАКУАТОР 0:02") && showing("Отменить эвакуатор · 0:02"));
        // The countdown stops at 0:00 instead of going negative.
        idleFor(5000);
        assertTrue("the countdown stops at zero", showing("ЭВАКУАТОР 0:00"));
        back();
        assertEquals(List.of("garage|evac|7", "garage|tow_cancel|9", "garage|close|"), sent());
        assertNull(MzGameUi.find("garage"));
    }

    /**
     * Autosalon payload: the balance, owned and allowed garage places, the test drive length and
     * the colour choices as ints. Each car has its model id m, price p and specs, and q is the
     * stock shown as В наличии.
     */
    private static final String SALON = "{\"title\":\"Салон Эконом\",\"cash\":100000,\"own\":0,\"slots\":2,\"test\":60,"
            + "\"colors\":[16777215,16711680],\"cars\":["
            + "{\"m\":400,\"n\":\"Landstalker\",\"p\":40000,\"v\":160,\"f\":12,\"t\":60,\"s\":4,\"k\":200},"
            + "{\"m\":411,\"n\":\"Infernus\",\"p\":90000,\"v\":240,\"f\":18,\"t\":70,\"s\":2,\"k\":50,\"q\":3}]}";

    @Test
    public void autosalonSellsTheChosenCarInTheChosenColourAndOffersATestDrive() {
        engine("autosalon", "open", SALON);
        assertTrue(showing("Салон Эконом") && showing("Баланс: 100 000 ₽") && showing("В гараже: 0 из 2"));
        // Selecting a car sends sel with its model id and shows its stock and specs.
        tap("Infernus");
        assertTrue(showing("В наличии: 3"));
        TextView specs = view("Скорость: 240 км/ч\nРасход: 18 л/100 км\nБак: 70 л\nМест: 2\nБагажник: 50 кг");
        // The row after the specs holds the colour dots. Its second child is the second colour,
        // which is sent as color 16711680.
        ViewGroup detail = (ViewGroup) specs.getParent();
        ((ViewGroup) detail.getChildAt(detail.indexOfChild(specs) + 1)).getChildAt(1).performClick(); // the red dot
        idle();
        tap("Тест-драйв · 60 с");
        // The buy is sent as model:colour.
        tap("Купить · 90 000 ₽");
        assertTrue(showing("Infernus за 90 000 ₽. Машина встанет в ваш гараж."));
        tap("КУПИТЬ");
        assertEquals(List.of("autosalon|sel|411", "autosalon|color|16711680", "autosalon|test|411", "autosalon|buy|411:16711680"), sent());
    }

    @Test
    public void autosalonBuyButtonNamesTheFirstBlockAndOnlyAFreeBuyIsAsked() {
        // Gone is out of stock, Dear costs more than the balance and Cheap fits the balance. own
        // equals slots, so the garage is full.
        engine("autosalon", "open", "{\"cash\":100000,\"own\":2,\"slots\":2,\"cars\":["
                + "{\"m\":1,\"n\":\"Gone\",\"p\":500000,\"q\":0},{\"m\":2,\"n\":\"Dear\",\"p\":300000},"
                + "{\"m\":3,\"n\":\"Cheap\",\"p\":1000}]}");
        assertTrue(showing("нет в наличии"));
        // The payload gives no test length, so there is no test drive button.
        assertFalse("no test drive without a length", showing("Тест-драйв · 0 с"));
        // The buy button names the first block in place of the price. Tapping it asks nothing and
        // sends nothing.
        tap("Нет в наличии");
        tap("Cheap");
        tap("Гараж заполнен");
        assertFalse(showing("КУПИТЬ"));
        // Freeing one place leaves Dear blocked only by money: 300 000 minus 100 000 leaves it 200
        // 000 short.
        engine("autosalon", "update", "{\"own\":1}");
        tap("Dear");
        tap("Не хватает 200 000 ₽");
        assertFalse(showing("КУПИТЬ"));
        tap("Cheap");
        tap("Купить · 1 000 ₽");
        back();
        // Back hides the question before it closes the window.
        assertFalse("Back hides the question first", showing("КУПИТЬ"));
        tap("Купить · 1 000 ₽");
        tap("КУПИТЬ");
        back();
        // With no colour chosen, the colour part is -1.
        assertEquals(List.of("autosalon|sel|3", "autosalon|sel|2", "autosalon|sel|3", "autosalon|buy|3:-1", "autosalon|close|"), sent());
        assertNull(MzGameUi.find("autosalon"));
    }

    @Test
    public void testDriveCountsDownTheEngineTimeAndEndingItClosesTheWindow() {
        // t of 75 shows as 1:15, and r is the distance shown beside the name.
        engine("testdrive", "open", "{\"t\":75,\"n\":\"Infernus\",\"r\":500}");
        assertTrue(showing("Infernus · до 500 м от салона") && showing("1:15"));
        // Ending sends close and closes the window at once.
        tap("ЗАВЕРШИТЬ");
        assertEquals(List.of("testdrive|close|"), sent());
        assertNull(MzGameUi.find("testdrive"));
    }

    @Test
    public void testDriveKeepsItsDeadlineUntilTheEngineMovesItAndTurnsRedAtTenSeconds() {
        engine("testdrive", "open", "{\"t\":75,\"n\":\"Infernus\",\"r\":500}");
        // After 65.5 of the 75 s the timer reads 0:10 and is red.
        idleFor(65_500);
        TextView timer = view("0:10");
        assertEquals(0xFFFF5A5A, timer.getCurrentTextColor());
        // An update without t keeps the deadline and only changes the name.
        engine("testdrive", "update", "{\"n\":\"Turismo\"}");
        assertTrue("no new time: the countdown goes on", showing("0:10") && showing("Turismo · до 500 м от салона"));
        // A new t restarts the countdown and the colour goes back to white. r 0 leaves only the
        // name.
        engine("testdrive", "update", "{\"t\":90,\"r\":0}");
        assertTrue(showing("1:30") && showing("Turismo") && timer.getCurrentTextColor() == 0xFFFFFFFF);
        // 100 s later the timer rests at 0:00.
        idleFor(100_000);
        assertTrue(showing("0:00"));
        back();
        assertEquals(List.of("testdrive|close|"), sent());
    }

    // --- vehicle passport ----------------------------------------------------------------------

    @Test
    public void garagePassportAsksTheGameForTheCarAndShowsItsAnswer() {
        engine("garage", "open", CARS + "}");
        tap("BMW M5");
        // ПТС asks the game for the car by its id and shows a loading line until the pts update
        // arrives.
        tap("ПТС");
        assertTrue(showing("Загрузка..."));
        engine("pts", "update", "{\"id\":7,\"n\":\"BMW M5\",\"m\":492,\"pl\":\"А777МР\",\"own\":\"Ivan_Petrov\","
                + "\"cnt\":2,\"price\":650000,\"p\":1163220}");
        assertTrue(!showing("Загрузка...") && showing("№ 000007") && showing("BMW M5") && showing("А777МР") && showing("Ivan_Petrov")
                && showing("650 000 ₽"));
        assertTrue(showing("#11BFD4") && showing("Без изменений: машина в заводском состоянии"));
        // Closing the passport leaves the garage under it open.
        back();
        assertEquals(List.of("pts|open|car:7", "pts|close|"), sent());
        assertNull(MzGameUi.find("pts"));
        assertNotNull("the garage under it stays", MzGameUi.find("garage"));
    }

    @Test
    public void tradePassportAsksForThePartnersOrOurOwnOfferedCar() {
        // The trade payload offers a car on each side, and each side gets a passport chip.
        engine("trade", "open", "{\"defs\":[],\"trade\":{\"you\":{\"car\":[4,411]},\"his\":{\"car\":[12,562]}}}");
        List<TextView> chips = all(MzGameUi.find("trade").root, TextView.class).stream()
                .filter(t -> t.getText().toString().contains("ПТС - нажмите")).collect(Collectors.toList());
        assertEquals(2, chips.size());
        // The first chip asks for the partner's car, his, and the second asks for ours, you.
        chips.get(0).performClick();
        idle();
        assertTrue(showing("Загрузка..."));
        back();
        chips.get(1).performClick();
        idle();
        assertEquals(List.of("pts|open|trade:his", "pts|close|", "pts|open|trade:you"), sent());
    }

    @Test
    public void passportMarksOnlyTheTuningThatDiffersFromStock() {
        // An empty open shows the loading line and waits for the car's data.
        engine("pts", "open", "{}");
        assertTrue("in the game an empty open waits for the car", showing("Загрузка..."));
        engine("pts", "update", "{\"id\":12,\"n\":\"Sultan\",\"m\":560,\"p\":255,"
                + "\"perf\":[0,0,0,0,0,0,0,2,1],\"h\":[[0,1.0,20],[3,2,0],[5,0.45,-10],[99,1,1]],"
                + "\"st\":{\"c1\":16711680,\"c2\":-1,\"tn\":60,\"ww\":100,\"pt\":3,\"xx\":5},\"parts\":[1080,1001],\"pj\":1}");
        // With no plate or owner the passport shows fallback text, and rows whose keys are missing
        // are left out.
        assertTrue(showing("без номера") && showing("-"));
        assertFalse("no owners, registration or price rows without their keys", showing("ВЛАДЕЛЬЦЕВ") || showing("РЕГИСТРАЦИЯ") || showing("СТОИМОСТЬ"));
        // The tuned main colour c1 also sets the body colour, so its hex appears twice.
        assertEquals("the tuned main colour is the body colour", 2, shown(root(), "#FF0000").size());
        assertTrue(showing("180 км/ч (+20%)") && showing("ЗАДНИЙ") && showing("45% (-10%)") && showing("НИТРО 5x")
                && showing("установлена") && showing("№2") && showing("№1080") && showing("№1001")
                && showing("60") && showing("ПЕРЛАМУТР"));
        // Handling id 99 gets no ПАРАМЕТР row, and a second colour of -1 and a wheel width of 100
        // are not listed.
        assertFalse(showing("ПАРАМЕТР 100") || showing("Второй цвет") || showing("Ширина колес"));
        // An update with only the id keeps the car already shown.
        engine("pts", "update", "{\"id\":12}");
        assertTrue("an update without a car keeps the shown one", showing("Sultan"));
        // p of -1 shows as заводской, and with no changes the stock note appears.
        engine("pts", "update", "{\"id\":5,\"n\":\"Stock\",\"p\":-1,\"pj\":3,\"st\":{\"c1\":-1}}");
        assertTrue(showing("заводской") && showing("Без изменений: машина в заводском состоянии"));
        assertEquals(List.of(), sent());
    }

    // --- tablet ---------------------------------------------------------------------------------

    @Test
    public void tabletSandboxListsTheGamesCarsAndSpawnsTheTappedOne() {
        // Opening the tablet sends open, and entering the sandbox then asks for the cars list.
        engine("tablet", "open", "{}");
        assertTrue(showing("MagnoPad"));
        tap("Песочница");
        engine("tablet", "update", "{\"sb\":\"cars\",\"items\":[[411,\"Infernus\",0,1],[461,\"PCJ-600\",1,0]]}");
        // The list has to be laid out before its rows exist.
        layoutList();
        // Tapping a car sends its spawn command and closes the tablet.
        tap("Infernus");
        assertEquals(List.of("tablet|open|", "tablet|data|cars", "tablet|cmd|/car 411", "tablet|close|"), sent());
        assertNull(MzGameUi.find("tablet"));
    }

    @Test
    public void tabletOpensTheAskedAppAndBackLeavesTheKeyboardThenTheAppThenTheTablet() {
        // tab and sec open the sandbox's skins section at once, which asks for cars and then for
        // skins.
        engine("tablet", "open", "{\"tab\":\"sandbox\",\"sec\":\"skins\"}");
        engine("tablet", "update", "{\"sb\":\"skins\",\"items\":[[7,\"Горожанин\",0],[290,\"Зомби\",2]]}");
        assertTrue(showing("Скинов: 2. Сейчас: -. Сверху - новые."));
        EditText search = all(MzGameUi.find("tablet").root, EditText.class).get(0);
        // The search field takes focus, as when the keyboard is up.
        assertTrue(search.requestFocus());
        // The first Back clears the search focus. The second leaves the app for the home screen,
        // and the third closes the tablet.
        back();
        assertFalse(search.hasFocus());
        assertTrue("the first Back only hides the keyboard", showing("Скинов: 2. Сейчас: -. Сверху - новые."));
        back();
        assertTrue("the second leaves the app", showing("MagnoPad"));
        // An unknown tab leaves the home screen as it is.
        engine("tablet", "update", "{\"tab\":\"nosuchapp\"}");
        assertTrue(showing("MagnoPad"));
        back();
        assertNull(MzGameUi.find("tablet"));

        engine("tablet", "open", "{}");
        // Opening the garage app sends app garage and closes the tablet.
        tap("Гараж");
        assertEquals(List.of("tablet|open|", "tablet|data|cars", "tablet|data|skins", "tablet|close|",
                "tablet|open|", "tablet|app|garage", "tablet|close|"), sent());
        assertNull(MzGameUi.find("tablet"));
    }

    @Test
    public void sandboxFiltersCarsAndFollowsTheGamesStatePushes() {
        engine("tablet", "open", "{\"tab\":\"sandbox\"}");
        engine("tablet", "update", "{\"sb\":\"cars\",\"items\":[[411,\"Infernus\",0,1],[461,\"PCJ-600\",1,0],[487,\"Maverick\",4,0]]}");
        layoutList();
        // Each filter tap rebuilds the list, so it is laid out again before being searched.
        tap("Мото");
        layoutList();
        assertTrue(showing("PCJ-600"));
        assertFalse(showing("Infernus") || showing("Maverick"));
        tap("Все");
        EditText search = all(MzGameUi.find("tablet").root, EditText.class).get(0);
        // Nothing changes until typing pauses. After 200 ms the digits 48 match the start of model
        // 487, so only Maverick remains.
        search.setText("48");
        layoutList();
        assertTrue("the search waits for typing to pause", showing("Infernus"));
        idleFor(200);
        layoutList();
        assertTrue("a number matches the start of the model id", showing("Maverick"));
        assertFalse(showing("Infernus") || showing("PCJ-600"));
        search.setText("");
        idleFor(200);
        tap("Оружие");
        // A state push with sandbox 0 removes the sandbox-only sections and moves the open one
        // back to cars. online 0 shows the offline note.
        engine("tablet", "update", "{\"sb\":\"state\",\"sandbox\":0,\"online\":0}");
        layoutList();
        assertFalse("sandbox-only sections go", showing("Оружие"));
        assertTrue("and the open one falls back to the cars", showing("Infernus"));
        assertTrue(showing("нет связи") && showing("Нет связи с сервером - команды песочницы сейчас не дойдут."));
        // In a vehicle, the cars list gives way to a note on what works inside a car.
        engine("tablet", "update", "{\"sb\":\"state\",\"inVeh\":1,\"vid\":5,\"model\":411}");
        layoutList();
        assertTrue(showing("в машине · модель 411")
                && showing("Доступно пешком - выйдите из машины. В машине работают разделы «Машина» и «Стайлинг»."));
        assertFalse(showing("Infernus"));
        tap("Машина");
        layoutList();
        // Починить sends /fix as a sandbox command.
        tap("Починить");
        assertEquals(List.of("tablet|open|", "tablet|data|cars", "tablet|cmd|/fix"), sent());
    }

    @Test
    public void sandboxColourPickerSendsPaletteAndSliderColoursThroughTheThrottle() throws Exception {
        // Styling needs a car, so a note shows until the state push puts the player in vehicle 3.
        engine("tablet", "open", "{\"tab\":\"sandbox\",\"sec\":\"style\"}");
        layoutList();
        assertTrue(showing("Сядьте в машину - стайлинг для той, в которой сидите."));
        engine("tablet", "update", "{\"sb\":\"state\",\"inVeh\":1,\"vid\":3,\"model\":560}");
        // The style push carries the current colours. The picker rows built from it are given a
        // second to settle.
        engine("tablet", "update", "{\"sb\":\"style\",\"ok\":1,\"c1\":-1,\"f1\":13369344,\"c2\":255,\"pj\":0,\"cats\":[]}");
        layoutList();
        idleFor(1000);
        // The first picker row sits two levels above its как было label, and its second child
        // holds the palette tiles.
        ViewGroup first = (ViewGroup) view("как было").getParent().getParent();
        ((ViewGroup) first.getChildAt(1)).getChildAt(0).performClick(); // the white tile
        assertTrue("a tile is sent at once", showing("#FFFFFF"));

        TextView hex = view("#0000FF");
        // In the row showing #0000FF, the third SeekBar is brightness.
        SeekBar brightness = all((View) hex.getParent().getParent(), SeekBar.class).get(2);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(brightness).getOnSeekBarChangeListener();
        // Calls the listener directly, in the same order a user drag would.
        drag.onStartTrackingTouch(brightness);
        drag.onProgressChanged(brightness, 60, true);
        // Progress 20 scales the blue 255 down to 51, which shows as #000033.
        drag.onProgressChanged(brightness, 20, true);
        assertEquals("#000033", hex.getText().toString());
        // Only the tile's send is in the log. The drag values are held back because the tile was
        // sent under 250 ms earlier.
        assertEquals("held back within 250 ms of the last send", 1, sent().stream().filter(a -> a.contains("|style|")).count());
        idleFor(250);
        // Releasing after the wait sends the last held value, c2 51.
        drag.onStopTrackingTouch(brightness);
        // The reset sends c1 -1 at once, and the row shows как было again.
        shown(root(), "Цвет сервера").get(0).performClick(); // the main colour's reset, sent at once
        idle();
        layoutList();
        assertTrue(showing("как было"));

        hex = view("#000033");
        View swatch = ((ViewGroup) hex.getParent()).getChildAt(0);
        // The screen's sandbox field is private, so it is read by reflection to build a picker
        // task on it.
        Field sandbox = MzTabletScreen.class.getDeclaredField("sandbox");
        sandbox.setAccessible(true);
        // Hue 120 at full saturation and value is green, 0xFF00FF00. run() sets the swatch and the
        // hex text to it, and after the 250 ms wait c2 65280 is sent.
        new MzColorPickerTask((MzTabletSandbox) sandbox.get(MzGameUi.find("tablet")), new float[] {120, 1, 1},
                (GradientDrawable) swatch.getBackground(), hex, "c2").run();
        assertEquals("#00FF00", hex.getText().toString());
        assertEquals(0xFF00FF00, ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor());
        idleFor(250);
        assertEquals(List.of("tablet|open|", "tablet|data|cars", "tablet|data|style", "tablet|data|style",
                "tablet|style|c1 16777215", "tablet|style|c2 51", "tablet|style|c1 -1", "tablet|style|c2 65280"), sent());
    }
}
