/*
 * Robolectric tests for the in-game shop window. Each test starts the SAMP activity, feeds "shop"
 * frames through MzGameUi.fromNative as the engine would, taps visible views by their exact text,
 * and checks both what is shown and which "shop" actions reached the EngineStub log. Frames, the
 * roulette, the 400 ms tap guard and the 6 s wait all run on a paused clock, so they fire only
 * when engine, tap, back or idleFor move it forward. Sent actions are matched as whole formatted
 * strings in log order.
 */
package com.meldarex.mobile.game.ui.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.meldarex.mobile.game.SAMP;
import com.meldarex.mobile.launcher.util.MaximoMusic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

/** The in-game shop window ("shop"), opened and fed as the engine does, tapped as a player taps. */
@RunWith(RobolectricTestRunner.class)
public class ShopWindowTest {
    /**
     * A JSON fragment rather than an object: the "items" key and its array, appended after other
     * keys inside an update payload. It holds two cases. "daily" costs 25 and has two prizes;
     * "start" costs 100 and has three. Prize indexes in the "won" events refer to positions in
     * these lists, so an index past the end, such as 7 for "daily", matches no prize.
     */
    private static final String CASES = "\"items\":["
            + "[\"daily\",\"Ежедневный\",\"gift\",25,[[1,10,0,60,\"\"],[2,400,4,40,\"BMW X5\"]]],"
            + "[\"start\",\"Стартовый\",\"bronze\",100,[[0,50000,0,50,\"\"],[3,14,1,30,\"Образ №1\"],"
            + "[2,562,4,20,\"Nissan GT-R\"]]]]";

    /**
     * A fresh activity from startGame for each test. It supplies the root view, the back press and
     * the music instance released afterwards.
     */
    private SAMP game;

    @Before
    public void startGame() {
        // Frames (and so the roulette and the toasts) advance only with the clock the test moves.
        ShadowChoreographer.setPaused(true);
        // Clears the log before startup so entries from an earlier test in the same process cannot
        // leak in.
        ShadowLog.clear();
        game = Robolectric.buildActivity(SAMP.class).setup().get();
        // Shop frames are only fed once the UI reports that play has started.
        assertTrue(MzGameUi.inGame());
        // Cleared again after startup so shopActions and count see only what the test body caused.
        ShadowLog.clear();
    }

    @After
    public void stopMusic() {
        // Releases the MaximoMusic instance tied to this activity after every test.
        MaximoMusic.get(game).release();
    }


    /**
     * Delivers one frame as the native side would: window "shop", an action and a JSON payload,
     * each as bytes. It asserts that fromNative accepted the frame, then runs one frame so the
     * resulting layout and posted work land before the next assertion.
     */
    private static void engine(String action, String json) {
        assertTrue(MzGameUi.fromNative(MzGameUi.bytes("shop"), MzGameUi.bytes(action), MzGameUi.bytes(json)));
        idle();
    }

    /**
     * Keeps only MzGameUi.nativeAction calls whose window argument is "shop", in the order they
     * were logged.
     */
    private static List<String> shopActions() {
        return ShadowLog.getLogsForTag("EngineStub").stream().map(item -> item.msg)
                .filter(m -> m.startsWith("MzGameUi.nativeAction(\"shop\",")).collect(Collectors.toList());
    }

    private static boolean sent(String action, String data) {
        // An exact match on the whole call. sent("case", "start:1") matches only
        // MzGameUi.nativeAction("shop","case","start:1"), and an empty data string matches only a
        // call with "".
        return shopActions().contains("MzGameUi.nativeAction(\"shop\",\"" + action + "\",\"" + data + "\")");
    }

    private static long count(String action) {
        // The prefix ends with the closing quote and the comma. So count("case") also counts
        // "case" calls with any data, but never an action such as "cases".
        return shopActions().stream().filter(m -> m.startsWith("MzGameUi.nativeAction(\"shop\",\"" + action + "\",")).count();
    }

    /** One frame: a pending layout pass holds posted work back until its frame runs. */
    private static void idle() {
        // Twenty milliseconds is enough for one frame to run.
        idleFor(20);
    }

    private static void idleFor(long ms) {
        // Advances the paused main looper clock by ms and runs every task that falls due within
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }


    private View root() {
        // Searches start at the activity window's decor view.
        return game.getWindow().getDecorView();
    }

    /**
     * A depth-first, parent-before-children walk, so later entries come from later siblings or
     * deeper views. It keeps only views that are shown. A null text accepts any view of the type.
     * Otherwise the view is cast to TextView and compared by characters, so this is only called
     * with TextView types.
     */
    private static <T extends View> List<T> find(View v, Class<T> type, String text) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v) && v.isShown() && (text == null || text.contentEquals(((TextView) v).getText()))) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), type, text));
        }
        return out;
    }

    private List<TextView> shown(String text) {
        return find(root(), TextView.class, text);
    }

    private boolean showing(String text) {
        return !shown(text).isEmpty();
    }

    /** The views that a tap on text would click (the text or its nearest clickable parent), in layout order. */
    private List<View> targets(String text) {
        // A LinkedHashSet keeps first-found order and drops a control reached from two of its own
        // texts.
        LinkedHashSet<View> out = new LinkedHashSet<>();
        for (TextView t : shown(text)) {
            View v = t;
            while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            if (v != null) out.add(v);
        }
        return new ArrayList<>(out);
    }

    /** Taps the topmost control showing text, then lets the 400 ms repeat guard of the buttons pass. */
    private void tap(String text) {
        // Taps the last target, which the walk order treats as the topmost, so a dialog's button
        // wins over a page button with the same text.
        List<View> t = targets(text);
        assertFalse("no control shows " + text, t.isEmpty());
        assertTrue(t.get(t.size() - 1).performClick());
        // 450 ms outlasts the 400 ms repeat guard, so the next tap in a test is not swallowed.
        idleFor(450);
    }

    private void back() {
        game.onBackPressed();
        idle();
    }

    /** The text field on top (a dialog's field lies above the page's). */
    private EditText field() {
        // The last EditText in walk order. It assumes at least one is shown; with none, get(-1)
        // throws.
        List<EditText> f = find(root(), EditText.class, null);
        return f.get(f.size() - 1);
    }


    /**
     * The full path: open, catalogue, case page, paid open, roulette, prize, hand-off to
     * inventory, close.
     */
    @Test
    public void engineOpensTheShopAndTheRouletteGivesThePrizeTheGameDrew() {
        // An empty open payload asks the engine for the "cases" section, as the next assertion
        // checks.
        engine("open", "{}");
        assertTrue(sent("open", "cases"));
        engine("update", "{\"sec\":\"cases\",\"bal\":{\"mg\":1000,\"rub\":5000}," + CASES + "}");
        assertTrue(showing("Основные кейсы"));
        tap("Стартовый");
        assertTrue(showing("Кейс «Стартовый»"));
        assertTrue(showing("50%"));
        tap("Открыть за 100 MG");
        assertTrue(sent("case", "start:1"));

        // "won" and "comp" pair up by position. Here one prize is drawn at index 1 of "start" with
        // no compensation, and the frame's balance of 900 replaces 1000.
        engine("update", "{\"ev\":\"won\",\"case\":\"start\",\"won\":[1],\"comp\":[0],\"bal\":{\"mg\":900}}");
        // 7 s lets the roulette run to its end; 500 ms into a spin the prize is not yet shown, as
        // the Back test checks.
        idleFor(7000);
        assertTrue(showing("Ваш приз"));
        assertTrue(showing("Необычный"));
        assertTrue(showing("в инвентаре"));
        assertTrue(showing("900"));
        tap("В инвентарь");
        assertTrue(sent("inventory", ""));
        assertFalse(showing("Ваш приз"));

        engine("close", "");
        assertFalse(MzGameUi.anyOpen());
    }


    @Test
    public void casesDiscountTheDailyFreeOpenCountsShortfallWaitAndIgnoreABadPrize() {
        engine("open", "{\"tab\":\"cases\"}");
        // Worked numbers: disc 20 shows the 100 MG case as 80 beside its old 100, and free 1 shows
        // the free-open counter.
        engine("update", "{\"sec\":\"cases\",\"disc\":20,\"free\":1,\"bal\":{\"mg\":150}," + CASES + "}");
        assertTrue(showing("Бесплатно: 1"));
        assertTrue(showing("80"));
        assertTrue(showing("100"));
        tap("Ежедневный");
        assertTrue(showing("Открыть бесплатно"));
        assertTrue(showing("Бесплатных открытий сегодня: 1"));
        // Daily at 20% off costs 20 MG. X2 costs 40 and X10 costs 200, so with 150 MG the
        // shortfall is 50 MG and no "case" action goes out.
        tap("X2");
        assertTrue(showing("Открыть за 40 MG"));
        tap("X10");
        tap("Открыть за 200 MG");
        assertTrue(showing("Не хватает 50 MG. Пополните баланс, чтобы продолжить."));
        assertEquals(0, count("case"));
        tap("Пополнить");
        assertTrue(sent("topup", ""));
        assertFalse(showing("Недостаточно MG"));

        tap("X1");
        tap("Открыть бесплатно");
        assertTrue(sent("case", "daily:1"));
        // A second tap while the first open's answer is awaited sends nothing.
        tap("Открыть бесплатно");
        assertEquals("no second open while the answer is awaited", 1, count("case"));
        // No answer comes, and 6 s later the lock lifts, so the next tap sends a second "case".
        idleFor(6000);
        tap("Открыть бесплатно");
        assertEquals("the wait ends after 6 s", 2, count("case"));

        // Index 7 lies outside the two daily prizes, so no prize panel appears. free 0 switches
        // the button to the paid 20 MG price.
        engine("update", "{\"ev\":\"won\",\"case\":\"daily\",\"free\":0,\"won\":[7],\"comp\":[0]}");
        idleFor(7000);
        assertFalse(showing("Ваш приз"));
        assertTrue(showing("Бесплатное открытие - завтра"));
        assertTrue(showing("Открыть за 20 MG"));

        // A win for another case opens that case; a prize the player had is paid in MG.
        engine("update", "{\"ev\":\"won\",\"case\":\"start\",\"won\":[2,1],\"comp\":[0,75]}");
        assertTrue(showing("Кейс «Стартовый»"));
        idleFor(7000);
        assertTrue(showing("Ваши призы"));
        assertTrue(showing("уже было · +75 MG"));
        assertTrue(showing("в гараже"));
        assertFalse(showing("В инвентарь"));
        tap("В гараж");
        assertTrue(sent("garage", ""));
        assertFalse(showing("Ваши призы"));
    }

    /**
     * Worked timing: the first open at T; the second at about T+1490 ms (450 + 20 + 1000 + 20);
     * the third at about T+6440. That third tap is 6.4 s after the first open but only 4.95 s
     * after the second, so it must still be blocked.
     */
    @Test
    public void aQuickSecondOpenWaitsForItsOwnAnswerNotForTheFirstOnesTimer() {
        engine("open", "{\"case\":\"start\"}");
        engine("update", "{\"sec\":\"cases\",\"bal\":{\"mg\":1000}," + CASES + "}");
        tap("Быстрое открытие: выкл");
        tap("Открыть за 100 MG");
        engine("update", "{\"ev\":\"won\",\"case\":\"start\",\"won\":[0],\"comp\":[0]}");
        idleFor(1000);
        back();
        tap("Открыть за 100 MG");
        idleFor(4500);
        tap("Открыть за 100 MG");
        assertEquals(2, count("case"));
    }

    /**
     * Each Back unwinds one level: the spin, then the prize, then the case page, and only then the
     * shop itself, which sends "close".
     */
    @Test
    public void backEndsTheSpinThenClosesThePrizeThenLeavesTheCaseThenClosesTheShop() {
        engine("open", "{\"case\":\"start\"}");
        assertTrue(sent("open", "cases"));
        engine("update", "{\"sec\":\"cases\",\"bal\":{\"mg\":1000}," + CASES + "}");
        assertTrue("a case named on opening opens when the list comes", showing("Кейс «Стартовый»"));
        tap("Открыть за 100 MG");
        engine("update", "{\"ev\":\"won\",\"case\":\"start\",\"won\":[0],\"comp\":[0]}");
        idleFor(500);
        assertFalse(showing("Ваш приз"));
        back();
        assertTrue(showing("Ваш приз"));
        assertTrue(showing("наличными"));
        back();
        assertFalse(showing("Ваш приз"));
        assertTrue(showing("Кейс «Стартовый»"));
        back();
        assertTrue(showing("Основные кейсы"));
        assertFalse(showing("Кейс «Стартовый»"));
        assertEquals(0, count("close"));
        back();
        assertTrue(sent("close", ""));
        assertFalse(MzGameUi.anyOpen());
    }

    @Test
    public void carsTestDriveBuyAfterConfirmGoToGarageWhenOwnedAndKeepTheChosenModel() {
        engine("open", "{\"tab\":\"cars\"}");
        assertTrue(sent("open", "cars"));
        engine("update", "{\"sec\":\"cars\",\"bal\":{\"mg\":10000},\"test\":45,\"items\":["
                + "[411,\"Murcielago\",6000,350,22,90,2,60,0],[429,\"Zonda R\",5000,340,24,85,2,40,1]]}");
        assertTrue(showing("Тест-драйв: 45 с рядом с вами"));
        assertTrue(showing("350 км/ч"));
        tap("Тест-драйв");
        assertTrue(sent("test", "411"));
        tap("Купить авто");
        assertTrue(showing("Купить машину?"));
        tap("Отмена");
        assertFalse(showing("Купить машину?"));
        tap("Купить авто");
        // The topmost "Купить" is the confirm dialog's button, so exactly one buy_car goes out.
        tap("Купить");
        assertEquals(1, count("buy_car"));
        assertTrue(sent("buy_car", "411"));

        tap("Zonda R");
        tap("В гараже");
        assertTrue(sent("garage", ""));
        // A new model is put first, yet Zonda R stays selected (340 km/h), so the selection
        // follows the id, not the list position.
        engine("update", "{\"sec\":\"cars\",\"items\":[[500,\"New\",100,1,1,1,1,1,0],"
                + "[411,\"Murcielago\",6000,350,22,90,2,60,0],[429,\"Zonda R\",5000,340,24,85,2,40,1]]}");
        assertTrue("the chosen model stays chosen when the list changes", showing("В гараже"));
        assertTrue(showing("340 км/ч"));
    }

    @Test
    public void skinTryOnStepsTheShopAsideUntilBackOrTheGameEndsIt() {
        engine("open", "{\"tab\":\"skins\"}");
        engine("update", "{\"sec\":\"skins\",\"bal\":{\"mg\":300},\"items\":[[299,\"Ведьма\",450,0],[300,\"Клоун\",450,1]]}");
        tap("Примерить");
        assertTrue(sent("try", "299"));
        engine("update", "{\"ev\":\"try\",\"skin\":299,\"name\":\"Ведьма\",\"price\":450,\"owned\":0}");
        assertTrue(showing("Примерка"));
        assertFalse(showing("Примерить"));
        // 450 MG against a balance of 300 leaves a shortfall of 150.
        tap("Купить за 450 MG");
        assertTrue(showing("Не хватает 150 MG. Пополните баланс, чтобы продолжить."));
        // During a try-on, Back ends it, sends "tryend" and closes the shortfall notice with it.
        back();
        assertTrue(sent("tryend", ""));
        assertFalse(showing("Недостаточно MG"));
        assertFalse(showing("Примерка"));
        assertTrue(showing("Примерить"));

        // An update carrying only "bal" raises the balance to 1000 while the skin list stays as it
        // was.
        engine("update", "{\"bal\":{\"mg\":1000}}");
        tap("Купить");
        assertTrue(showing("Купить одежду?"));
        tap("Купить");
        assertTrue(sent("buy_skin", "299"));

        tap("Клоун");
        tap("Надеть");
        assertTrue(sent("wear", "300"));
        tap("Примерить");
        engine("update", "{\"ev\":\"try\",\"skin\":300,\"name\":\"Клоун\",\"price\":450,\"owned\":1}");
        assertFalse(showing("Купить за 450 MG"));
        // A try-on ended by the game restores the page without sending a second "tryend".
        engine("update", "{\"ev\":\"tryend\"}");
        assertTrue(showing("Примерить"));
        assertFalse(showing("Примерка"));
        assertEquals("the game's own end is not echoed back", 1, count("tryend"));
    }

    @Test
    public void servicesAskForTheNewNameOrConfirmOtherServices() {
        engine("open", "{\"tab\":\"services\"}");
        engine("update", "{\"sec\":\"services\",\"bal\":{\"mg\":1000},\"nick\":\"Ivan_Petrov\",\"items\":["
                + "[\"name\",\"Смена имени\",\"Имя_Фамилия\",300],[\"gender\",\"Смена пола\",\"Пол меняется\",150]]}");
        assertTrue(showing("Сейчас: Ivan_Petrov"));
        tap("Купить услугу");
        assertTrue(showing("Новое имя"));
        // The name dialog starts out filled with the current "nick".
        assertEquals("Ivan_Petrov", field().getText().toString());
        field().setText("   ");
        tap("Сменить");
        assertTrue("an empty name keeps the dialog open", showing("Новое имя"));
        assertEquals(0, count("service"));
        // The name is trimmed before it is sent; a blank name sends nothing and keeps the dialog
        // open.
        field().setText(" Petr_Ivanov ");
        tap("Сменить");
        assertTrue(sent("service", "name:Petr_Ivanov"));
        assertFalse(showing("Новое имя"));

        tap("Смена пола");
        tap("Купить услугу");
        assertTrue(showing("Смена пола?"));
        tap("Купить");
        assertTrue(sent("service", "gender"));
    }

    @Test
    public void exchangeChecksAmountThenLimitThenBalanceBeforeConfirming() {
        engine("open", "{\"tab\":\"currency\"}");
        assertTrue(sent("open", "currency"));
        engine("update", "{\"sec\":\"currency\",\"bal\":{\"mg\":1000},\"rate\":50,\"max\":20000}");
        assertTrue(showing("1 MG = 50 ₽ · у вас 1 000 MG"));
        tap("Обменять");
        assertTrue(showing("Введите сумму в MG"));
        tap("50 000");
        tap("Обменять");
        assertTrue(showing("За раз не больше 20 000 MG"));
        tap("10 000");
        assertTrue(showing("Вы получите: 500 000 ₽"));
        tap("Обменять");
        assertTrue(showing("Не хватает 9 000 MG. Пополните баланс, чтобы продолжить."));
        tap("Отмена");
        tap("100");
        tap("Обменять");
        assertTrue(showing("Вы получите 5 000 ₽ наличными."));
        assertEquals(0, count("exchange"));
        // The first "Обменять" only opens the confirm dialog; this second one sends, and then the
        // amount resets to 0.
        tap("Обменять");
        assertTrue(sent("exchange", "100"));
        assertTrue(showing("К оплате: 0 MG"));
    }

    @Test
    public void offersAndVipSellOnlyWhatCanBeBought() {
        engine("open", "{\"tab\":\"offers\"}");
        // disc 10 shows 500 as 450, with the old price shown as " 500", leading space included.
        // The second offer's fifth field of 1 gives a "Куплено" label with no click listener.
        engine("update", "{\"sec\":\"offers\",\"disc\":10,\"bal\":{\"mg\":5000},\"items\":["
                + "[\"novice\",\"Старт\",\"Деньги\",500,0,[[0,5000000,1,0,\"\"]]],[\"racer\",\"Гонщик\",\"Машины\",3500,1,[]]]}");
        assertTrue(showing("450"));
        assertTrue(showing(" 500"));
        assertTrue(showing("5 000 000 ₽"));
        assertFalse(shown("Куплено").get(0).hasOnClickListeners());
        tap("Купить набор");
        assertTrue(showing("Купить набор «Старт»?"));
        tap("Купить");
        assertTrue(sent("offer", "novice"));
        assertEquals(1, count("offer"));

        tap("VIP");
        assertTrue(sent("open", "vip"));
        // With vip 2 active: level 2 offers renewal, level 1 shows a label that cannot be clicked,
        // and level 3 offers a purchase. "left":180000 is shown as 2 days.
        engine("update", "{\"sec\":\"vip\",\"vip\":2,\"left\":180000,\"days\":30,\"items\":["
                + "[1,\"bronze\",300,16711680,[\"Цвет ника\"]],[2,\"silver\",700,255,[]],[3,\"gold\",1500,65280,[]]]}");
        assertTrue(showing("Цвет ника"));
        assertFalse(shown("Действует уровень выше").get(0).hasOnClickListeners());
        assertTrue(showing("Активен · осталось 2 дн."));
        tap("Продлить на 30 дней");
        assertTrue(showing("Срок продлится с текущего окончания."));
        tap("Продлить");
        assertTrue(sent("vip", "2"));
        tap("Купить на 30 дней");
        assertTrue(showing("gold VIP на 30 дней?"));
        tap("Купить");
        assertTrue(sent("vip", "3"));
    }

    @Test
    public void platesMapCyrillicPriceByTierAndCheckCarPlateAndBalance() {
        engine("open", "{\"tab\":\"plates\"}");
        // "price" holds one MG price per plate tier; an empty "cars" list blocks buying with a
        // hint.
        engine("update", "{\"sec\":\"plates\",\"bal\":{\"mg\":2000},\"price\":[100,1500,5000,9000],\"cars\":[]}");
        tap("Купить номер");
        assertTrue(showing("Сначала нужна своя машина: автосалон или кейс «Авто»"));
        engine("update", "{\"sec\":\"plates\",\"cars\":[[3,579,\"G500\",\"A777AA77\",1],[7,400,\"X5\",\"MZ 0007\",0]]}");
        // Input is normalized on entry: Cyrillic letters become their Latin look-alikes, text is
        // upper-cased and the dash is dropped, giving A111BC45 in the 1 500 tier.
        field().setText("а111вс45-");
        assertEquals("A111BC45", field().getText().toString());
        assertTrue(showing("Красивый"));
        assertTrue(showing("1 500"));
        tap("X5");
        assertTrue(showing("X5 · сейчас MZ 0007"));
        tap("Купить номер");
        assertTrue(showing("Красивый номер на X5. Прежний номер пропадет."));
        tap("Купить");
        assertTrue(sent("plate", "7:A111BC45"));

        field().setText("A000AA45");
        assertTrue(showing("Такой номер выдать нельзя"));
        tap("Купить номер");
        assertTrue(showing("Российский номер: A777AA77"));
        field().setText("A001AA45");
        assertTrue(showing("Блатной"));

        tap("Именной");
        assertEquals("", field().getText().toString());
        // The name-plate tier starts from an empty field and refuses MZ123. ANNA costs 9000, which
        // leaves a shortfall of 7 000 against 2000 MG.
        field().setText("MZ123");
        assertTrue(showing("Такой номер выдать нельзя"));
        field().setText("ANNA");
        assertEquals(2, shown("Именной").size());
        tap("Купить номер");
        assertTrue(showing("Не хватает 7 000 MG. Пополните баланс, чтобы продолжить."));
        assertEquals(1, count("plate"));

        // "ok":0 replaces the page with an unavailability notice.
        engine("update", "{\"sec\":\"plates\",\"ok\":0,\"cars\":[]}");
        assertTrue(showing("Номерные знаки пока недоступны."));
    }

    @Test
    public void headerKeepsTheBalanceTopsUpAndDialogsCloseByBackOrATapBeside() {
        engine("open", "{\"tab\":\"offers\"}");
        // Balances are grouped by thousands with spaces: 12345 becomes "12 345".
        engine("update", "{\"bal\":{\"mg\":12345,\"rub\":6000000}}");
        assertTrue(showing("12 345"));
        assertTrue(showing("6 000 000 ₽"));
        engine("update", "{\"sec\":\"offers\",\"items\":[[\"novice\",\"Старт\",\"Деньги\",500,0,[]]]}");
        assertTrue("a frame without bal keeps the balance", showing("12 345"));
        tap("+");
        assertTrue(sent("topup", ""));

        tap("Купить набор");
        back();
        assertFalse(showing("Купить набор «Старт»?"));
        assertTrue("Back closes only the dialog", MzGameUi.anyOpen());
        tap("Купить набор");
        // The nearest clickable view at or above the dialog title. Clicking it closes the dialog
        // without sending "offer" or "close".
        View dim = targets("Купить набор «Старт»?").get(0);
        assertTrue(dim.performClick());
        idle();
        assertFalse(showing("Купить набор «Старт»?"));
        assertEquals(0, count("offer"));
        assertEquals(0, count("close"));

        // The header's back arrow closes the whole shop and sends "close".
        tap("‹");
        assertTrue(sent("close", ""));
        assertFalse(MzGameUi.anyOpen());
    }
}
