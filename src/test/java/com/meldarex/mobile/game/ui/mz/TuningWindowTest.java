/*
 * Robolectric tests for the tuning window ("tuning") and its test-drive panel ("tundrive"). Frames
 * reach MzGameUi.fromNative as UTF-8 bytes, with JSON payloads built from car() and cart(). Taps
 * look for exact visible text that must lead to exactly one clickable control. The window's
 * actions are read back from the EngineStub log and reduced to "action payload" strings, and calls
 * such as MzTuningScreen.nativeSetOpen, nativeCam and nativeParts are checked in the same log.
 * After each step the main looper runs every due task; idleFor is used where throttles or timers
 * need time to pass.
 */
package com.meldarex.mobile.game.ui.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldarex.mobile.game.SAMP;
import com.meldarex.mobile.launcher.util.MaximoMusic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The tuning window ("tuning") and its test drive ("tundrive"), driven as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
public class TuningWindowTest {
    /**
     * The log prefix shared by every action the tuning window sends to the engine.
     */
    private static final String ACTION = "MzGameUi.nativeAction(\"tuning\",";
    private SAMP game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(SAMP.class).setup().get();
        // Clears startup entries so sent() lists only actions caused by the test.
        ShadowLog.clear();
    }

    @After
    public void stopMusic() { MaximoMusic.get(game).release(); }

    /**
     * The payload is any object turned into text with String.valueOf, so a JSONObject goes out as
     * its JSON. Unlike the shop tests, the result of fromNative is not asserted here.
     */
    private static void engine(String name, String action, Object payload) {
        MzGameUi.fromNative(name.getBytes(StandardCharsets.UTF_8), action.getBytes(StandardCharsets.UTF_8),
                String.valueOf(payload).getBytes(StandardCharsets.UTF_8));
        idle();
    }

    private static List<String> engineCalls() {
        return ShadowLog.getLogsForTag("EngineStub").stream().map(i -> i.msg).collect(Collectors.toList());
    }

    /** The tuning window's actions as "action payload". */
    private static List<String> sent() {
        // Drops the prefix and the opening quote, then the closing `")`, and turns the `","`
        // separator into a space. MzGameUi.nativeAction("tuning","hnd","0:5") becomes "hnd 0:5",
        // and an empty payload leaves "close " with a trailing space.
        return engineCalls().stream().filter(c -> c.startsWith(ACTION))
                .map(c -> c.substring(ACTION.length() + 1, c.length() - 2).replace("\",\"", " "))
                .collect(Collectors.toList());
    }

    private static List<String> previews() {
        // "prev " is five characters, so "prev h:0:6" yields "h:0:6".
        return sent().stream().filter(s -> s.startsWith("prev ")).map(s -> s.substring(5)).collect(Collectors.toList());
    }

    /**
     * Runs every task already due without moving the clock; idleFor moves it.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private void back() {
        game.onBackPressed();
        idle();
    }

    /** A car in the workshop: all stock, no cart. */
    private static JSONObject car() throws Exception {
        JSONArray hp = new JSONArray();
        // Twenty-five four-number rows, with row 3 different from the rest. Row 0 lets max speed
        // go down to the -75% the handling test reaches.
        for (int i = 0; i < 25; i++) hp.put(new JSONArray(i == 3 ? new int[] {0, 3, 0, 2} : new int[] {-75, 400, 150, 0}));
        JSONArray pp = new JSONArray();
        // Nine rows of three [price, 0] pairs. The nitro test shows 60 000 ₽ and 150 000 ₽ from
        // this table.
        for (int i = 0; i < 9; i++) pp.put(new JSONArray("[[60000,0],[90000,0],[150000,0]]"));
        // cash 1500000 and mg 25 show in the header as "1 500 000 ₽   25 MG". vnk 50 halves vinyl
        // prices, and rm 5000 is the removal price shown in the nitro test.
        return new JSONObject().put("cash", 1500000).put("bank", 0).put("mg", 25)
                .put("perf", new JSONArray(new int[9])).put("h", new JSONArray(new int[25])).put("hp", hp)
                .put("hc", new JSONArray(new long[] {150000, 3000000, 400000000, 10000, 1500000})).put("pp", pp)
                .put("own", new JSONArray()).put("pj", 3)
                .put("sp", new JSONObject("{\"rm\":5000,\"wset\":10000,\"color\":20000,\"coat\":30000,\"tint\":7000,"
                        + "\"height\":8000,\"wheels\":40000,\"part\":25000,\"vinyl\":15000,\"vnk\":50}"));
    }

    /** The st values of a stock car (ST_DEF). */
    private static int[] stock() {
        // Twenty-seven slots. The tests set slot 25 to 1 to mark a worn vinyl, and slots 1 and 4
        // to build the list of fitted items.
        return new int[] {-1, -1, -1, 0, 0, 100, 0, 0, 100, 0, 100, 0, 100, -1, -1, -1, -1, -1, 0, -1, -1, 0, -1, 0, -1, 0, -1};
    }

    /** A cart of three changes: max speed +5%, red main colour, nitro 5x; a 3-minute test drive. */
    private static JSONObject cart() throws Exception {
        // Items add up to the total: 37500 + 20000 + 60000 = 117500. "d" holds the state the cart
        // would produce: h[0]=5, colour c1 16711680, shown as #FF0000, and perf[7]=2. drv
        // [180,450] is shown as "3:00 · 450 м".
        return new JSONObject("{\"items\":[[\"h:0\",37500],[\"st:c1\",20000],[\"nitro:0\",60000]],\"tot\":117500,"
                + "\"d\":{\"own\":[],\"pj\":3,\"perf\":[0,0,0,0,0,0,0,2,0],\"st\":{\"c1\":16711680},"
                + "\"h\":[5,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0]},\"drv\":[180,450]}");
    }

    private View root() { return game.getWindow().getDecorView(); }

    private static List<TextView> withText(View v, String text) {
        List<TextView> out = new ArrayList<>();
        // Same parent-first walk as in the shop tests; any TextView qualifies, and isShown
        // requires every ancestor to be visible.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(withText(((ViewGroup) v).getChildAt(i), text));
        }
        return out;
    }

    /** The view a finger on v would tap: v or its nearest ancestor with a click listener. */
    private static View target(View v) {
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        // Null when nothing up to the window root has a listener; tapIn filters those out.
        return v;
    }

    private void tap(String text) { tapIn(root(), text); }

    private static void tapIn(View scope, String text) {
        // Two labels inside one control collapse into one target through distinct(). The same text
        // on two separate controls fails, with the text as the message.
        List<View> found = withText(scope, text).stream().map(TuningWindowTest::target)
                .filter(v -> v != null).distinct().collect(Collectors.toList());
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
        idle();
    }

    private boolean shows(String text) { return !withText(root(), text).isEmpty(); }

    private TextView one(String text) {
        List<TextView> found = withText(root(), text);
        // Fails unless exactly one shown TextView carries the text.
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    /** The up (dir -1) or down (dir +1) arrow beside a stepper's value label. */
    private void arrow(String label, int dir) {
        // Assumes the value label sits in a row whose second child is a group holding the up
        // arrow, then the down arrow.
        ViewGroup arrows = (ViewGroup) ((ViewGroup) withText(root(), label).get(0).getParent()).getChildAt(1);
        arrows.getChildAt(dir < 0 ? 0 : 1).performClick();
        idle();
    }

    /**
     * Every purchase passes through this confirm dialog; the helper checks that it opens and that
     * paying closes it.
     */
    private void buyConfirmed(String button) {
        tap(button);
        assertTrue(shows("Вы действительно хотите приобрести?"));
        tap("ОПЛАТИТЬ");
        assertFalse(shows("Вы действительно хотите приобрести?"));
    }

    @Test
    public void engineOpensTheTuningWindowWhichBuysAHandlingChangeAfterConfirmAndBackClosesIt() throws Exception {
        engine("tuning", "open", car());
        assertTrue(shows("1 500 000 ₽   25 MG"));
        // Opening enables the native screen, puts the camera in position 0 and sends "cart 1".
        assertTrue(engineCalls().containsAll(List.of("MzTuningScreen.nativeSetOpen(true)", "MzTuningScreen.nativeCam(0)")));
        assertEquals(List.of("cart 1"), sent());

        idleFor(1000); // the parts refreshes at +250 and +900 ms read null from the engine
        assertEquals(2, engineCalls().stream().filter("MzTuningScreen.nativeParts()"::equals).count());
        assertTrue(shows("МАКС. СКОРОСТЬ"));
        // Five steps of 1% price out at 37 500 ₽, the same amount cart() lists for h:0.
        for (int i = 0; i < 5; i++) tap("+");
        assertTrue(shows("+5%  ·  недорого"));
        assertTrue(shows("37 500 ₽"));
        buyConfirmed("ПРИМЕНИТЬ");
        assertTrue(sent().contains("hnd 0:5"));

        back(); // leaves the engine group
        assertTrue(shows("ДВИГАТЕЛЬ"));
        ShadowLog.clear();
        back();
        // The log was cleared just before, so the close action is the only one.
        assertEquals(List.of("close "), sent());
        assertTrue(engineCalls().contains("MzTuningScreen.nativeSetOpen(false)"));
        assertFalse(MzGameUi.anyOpen());
    }

    @Test
    public void handlingPricesFollowTheBandsWithAMinimumChargeTheBoundsAndTheFlatDrivePrice() throws Exception {
        JSONObject car = car();
        car.getJSONArray("h").put(0, 50);
        JSONArray hs = new JSONArray();
        for (int i = 0; i < 25; i++) {
            // hsdemo supplies four floats per handling row. Row 0 starts at 200, so h[0]=50 shows
            // 200 km/h stock and 200 × 1.5 = 300 km/h now.
            float[] f = i == 0 ? new float[] {200, 0, 1, 5000} : i == 3 ? new float[] {2, 0, 0, 3} : new float[] {1, 0, 0, 10};
            for (float x : f) hs.put(x);
        }
        engine("tuning", "open", car.put("hsdemo", hs));
        tap("Назад");
        // The group title counts its changed details: one here.
        assertTrue(shows("ДВИГАТЕЛЬ · 1"));
        tap("ДВИГАТЕЛЬ · 1");
        assertTrue(shows("СЕЙЧАС: 300 км/ч (+50%)"));
        assertTrue(shows("ЗАВОДСКОЕ: 200 км/ч"));

        tap("ПРИМЕНИТЬ"); // nothing changed: no question
        assertFalse(shows("Вы действительно хотите приобрести?"));
        // Going from 50 to 49 moves toward stock, and the price shown equals the 10000 entry of
        // hc.
        tap("-");
        assertTrue("a step back toward stock costs the minimum charge", shows("10 000 ₽"));
        for (int i = 0; i < 2; i++) tap("+");
        assertTrue(shows("61 050 ₽")); // (hCost(51) - hCost(50)) in the 30..100% band
        // Two hundred steps down stop at -75%: 200 × 0.25 = 50 km/h.
        for (int i = 0; i < 200; i++) tap("-");
        assertTrue(shows("50 км/ч"));
        assertTrue(shows("-75%  ·  дорого"));
        // Back to stock, and applying names the detail as stock at the same 10 000 ₽.
        tap("ЗАВОДСКОЕ");
        tap("ПРИМЕНИТЬ");
        assertTrue(shows("МАКС. СКОРОСТЬ: заводское"));
        assertTrue(shows("10 000 ₽"));
        tap("ОПЛАТИТЬ");

        tap("ПРИВОД");
        assertTrue(shows("ЗАВОДСКОЙ (задний)"));
        // Any non-stock drive shows the flat 1 500 000 ₽. Down then up returns to stock, and a
        // final up selects the value sent as "hnd 3:3".
        arrow("ЗАВОДСКОЙ (задний)", 1);
        assertEquals(2, withText(root(), "ПЕРЕДНИЙ").size());
        assertTrue(shows("1 500 000 ₽"));
        arrow("ПЕРЕДНИЙ", -1);
        arrow("ЗАВОДСКОЙ (задний)", -1);
        buyConfirmed("ПРИМЕНИТЬ");
        assertEquals(List.of("hnd 0:0", "hnd 3:3"), sent().stream().filter(s -> s.startsWith("hnd")).collect(Collectors.toList()));
    }

    @Test
    public void coloursAndCoatsArePreviewedBoughtAndRevertedWhenLeftWithoutACart() throws Exception {
        engine("tuning", "open", car());
        tap("СТАЙЛИНГ");
        assertTrue(shows("СТАНДАРТНЫЙ"));
        buyConfirmed("КУПИТЬ");
        // Buying the standard colour sends 16777215, which is 0xFFFFFF.
        assertTrue(sent().contains("buy c1:16777215"));

        tap("ПОКРЫТИЕ КУЗОВА");
        assertTrue(shows("СЕЙЧАС: СТАНДАРТ"));
        tap("ХРОМ");
        assertTrue(shows("ЗЕРКАЛЬНЫЙ БЛЕСК, ОТТЕНОК - В ОТБЛЕСКЕ."));
        assertTrue(shows("30 000 ₽"));
        tap("ЦВЕТ ОТБЛЕСКА: ОТБЛЕСК КУЗОВА >");
        assertTrue(shows("ОТБЛЕСК ВИДЕН У ПЕРЛАМУТРА И ХРОМА"));
        List<String> s = sent();
        // Chrome was previewed as pt:4. Leaving for another item with no cart reverts the preview.
        assertEquals(List.of("prev pt:4", "revert "), s.subList(s.size() - 2, s.size()));

        tap("ПОКРЫТИЕ КУЗОВА");
        tap("МАТОВОЕ");
        buyConfirmed("КУПИТЬ");
        assertTrue(sent().contains("buy pt:1"));

        tap("Назад");
        ShadowLog.clear();
        tap("ЦВЕТ ФАР");
        assertTrue(engineCalls().contains("MzTuningScreen.nativeCam(1)"));
        // Relies on layout: the headlight swatch row is the fifth child beside the buy button.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) one("КУПИТЬ").getParent()).getChildAt(4); // the headlight swatch row
        swatches.getChildAt(4).performClick(); // 0xFFD34D
        idleFor(120); // previews go out at most once per 120 ms, and "prev pt:1" went out with the purchase
        // 0xFFD34D is 16 711 680 + 54 016 + 77 = 16765773.
        assertEquals(List.of("prev lc:16765773"), sent());
    }

    @Test
    public void wheelsAndBodyKitsWorkWhenTheEngineNamesNoPartsAndEveryCategoryHasACamera() throws Exception {
        engine("tuning", "open", car());
        // Lets the two parts refreshes return null before the part pages open.
        idleFor(1000);
        tap("СТАЙЛИНГ");
        tap("Назад");
        ShadowLog.clear();
        tap("ДИСКИ");
        assertTrue(shows("СТАНДАРТНЫЕ"));
        assertTrue(shows("ДЕТАЛИ ОТСУТСТВУЮТ"));
        assertTrue(engineCalls().contains("MzTuningScreen.nativeCam(3)"));
        tap("ОБВЕСЫ");
        assertTrue(shows("ДЕТАЛИ ОТСУТСТВУЮТ"));

        MzGameScreen screen = MzGameUi.find("tuning");
        // Reaches the private select through reflection, so renaming that method or changing its
        // parameter breaks this test.
        Method select = MzTuningScreen.class.getDeclaredMethod("select", String.class);
        select.setAccessible(true);
        for (int cat = 1; cat < 16; cat++) {
            ShadowLog.clear();
            select.invoke(screen, "cat:" + cat);
            // Takes the first camera call after the switch, or "none", which fails the pattern
            // below.
            String cam = engineCalls().stream().filter(c -> c.startsWith("MzTuningScreen.nativeCam(")).findFirst().orElse("none");
            assertTrue("cat:" + cat + " " + cam, cam.matches("MzTuningScreen\\.nativeCam\\([0-5]\\)"));
            assertTrue(shows("ДЕТАЛИ ОТСУТСТВУЮТ"));
        }
    }

    @Test
    public void vinylCatalogueShowsPricedVinylsBuysOneAndRemovesTheWornOne() throws Exception {
        engine("tuning", "open", car());
        tap("СТАЙЛИНГ");
        tap("Назад");
        tap("ВИНИЛЫ");
        assertTrue(shows("ГРАФИКА"));
        assertFalse("the engine reports no factory paintjobs", shows("ЗАВОДСКИЕ ВИНИЛЫ"));
        tap("ЦВЕТ ВИНИЛА");
        assertTrue(shows("СНАЧАЛА ВЫБЕРИТЕ ВИНИЛ"));
        ShadowLog.clear();
        tap("ПОЛОСЫ");
        assertTrue(engineCalls().contains("MzTuningScreen.nativeCam(5)"));
        assertTrue(shows("25 000 ₽")); // price 50 000 at vnk 50%
        assertTrue(shows("30 000 ₽"));
        assertEquals(2, withText(root(), "БЕЗ ВИНИЛА").size()); // status lines; no removal cell
        tap("ДВОЙНАЯ ПОЛОСА");
        assertTrue(shows("ЦВЕТ ВИНИЛА МЕНЯЕТСЯ >"));
        buyConfirmed("КУПИТЬ");
        assertEquals(List.of("prev vn:1", "buy vn:1"), sent());

        int[] st = stock();
        // Slot 25 set to 1 reports vinyl 1 as worn.
        st[25] = 1;
        engine("tuning", "update", car().put("st", new JSONArray(st)));
        assertTrue(shows("НАНЕСЕН: ДВОЙНАЯ ПОЛОСА"));
        tap("БЕЗ ВИНИЛА");
        tap("СНЯТЬ ВИНИЛ");
        assertTrue(shows("Вы действительно хотите снять?"));
        tap("СНЯТЬ");
        List<String> s = sent();
        // Removal previews stock vn:0, then sends "rm vn:0".
        assertEquals(List.of("prev vn:0", "rm vn:0"), s.subList(s.size() - 2, s.size()));
        tap("ЦВЕТ ВИНИЛА");
        // No update followed the removal, so the worn vinyl still names the colour page.
        assertTrue(shows("ЦВЕТ ВИНИЛА «ДВОЙНАЯ ПОЛОСА»"));
    }

    @Test
    public void nitroIsSteppedAndBoughtAndTheRemovalTabListsAndRemovesWhatIsFitted() throws Exception {
        engine("tuning", "open", car());
        tap("Назад");
        tap("НИТРО");
        assertTrue(shows("НЕ УСТАНОВЛЕНО"));
        arrow("СТАНДАРТ", -1);
        // Up from stock reaches 10x at level 3 (150 000). Down again lands on the fitted level,
        // which has no buy button. Down once more reaches level 1 at 60 000.
        assertTrue(shows("НИТРО 10x"));
        assertTrue(shows("150 000 ₽"));
        arrow("НИТРО 10x", 1);
        assertFalse("the fitted level is not for sale", shows("КУПИТЬ"));
        arrow("СТАНДАРТ", 1);
        assertTrue(shows("60 000 ₽"));
        buyConfirmed("КУПИТЬ");
        // Each arrow step sends a preview before "perf nitro:1" buys the level.
        assertEquals(List.of("cart 1", "prev nitro:3", "prev nitro:0", "prev nitro:1", "perf nitro:1"), sent());

        int[] st = stock();
        st[1] = 255;
        st[4] = -5;
        JSONObject fitted = car().put("perf", new JSONArray(new int[] {0, 0, 0, 0, 0, 0, 0, 2, 1}))
                .put("own", new JSONArray(new int[] {1010})).put("pj", 1).put("st", new JSONArray(st));
        // Each fitted item becomes one removal row, and six are checked.
        engine("tuning", "update", fitted);
        tap("СНЯТИЕ");
        for (String row : new String[] {"ДЕТАЛЬ 1010", "ВИНИЛ №2", "НИТРО 5x", "ГИДРАВЛИКА", "ОСНОВНОЙ ЦВЕТ", "РАЗВАЛ"}) assertTrue(row, shows(row));
        ShadowLog.clear();
        tap("РАЗВАЛ");
        tap("СНЯТЬ ДЕТАЛЬ");
        tap("ОТМЕНА");
        tap("СНЯТЬ ДЕТАЛЬ");
        // The removal price equals sp.rm 5000.
        assertTrue(shows("5 000 ₽"));
        tap("СНЯТЬ");
        tap("ДЕТАЛЬ 1010");
        tap("СНЯТЬ ДЕТАЛЬ");
        tap("СНЯТЬ");
        assertEquals(List.of("rm fcb:0", "rm part:1010"), sent());

        // A stock car leaves nothing to remove.
        engine("tuning", "update", car().put("st", new JSONArray(stock())));
        assertTrue(shows("ДЕТАЛИ ОТСУТСТВУЮТ"));
    }

    @Test
    public void cartShowsItsItemsAndPricesSendsItsOperationsAndFollowsCartOnlyUpdates() throws Exception {
        engine("tuning", "open", car().put("cart", cart()));
        assertTrue(shows("КОРЗИНА · 3"));
        // The total and the drive button each appear once.
        assertEquals(2, withText(root(), "117 500 ₽").size() + withText(root(), "ТЕСТ-ДРАЙВ\n3:00 · 450 м").size());
        assertFalse("a cart previews handling instead of applying it", shows("ПРИМЕНИТЬ"));
        assertTrue(shows("+5%"));
        assertTrue(shows("В КОРЗИНЕ"));
        assertTrue(shows("37 500 ₽"));

        ShadowLog.clear();
        // With a cart, "ОПЛАТИТЬ" pays just the open detail's item, sending "pay h:0".
        tap("ОПЛАТИТЬ");
        tap("ТЕСТ-ДРАЙВ\n3:00 · 450 м");
        tap("КОРЗИНА · 3");
        assertTrue(shows("ЦВЕТ #FF0000"));
        View list = (View) one("ИТОГО").getParent().getParent().getParent(); // the cart card
        // Scoped to the nitro row so only its "УБРАТЬ" is tapped.
        tapIn((View) one("НИТРО 5x").getParent().getParent(), "УБРАТЬ");
        tapIn(list, "ОПЛАТИТЬ ВСЁ");
        assertEquals(List.of("pay h:0", "drive ", "unset nitro:0", "pay all"), sent());

        // A cart-only update with no "tot" and no "drv": the total becomes the items' sum and the
        // drive button goes away. The header balance stays as it was.
        JSONObject left = new JSONObject("{\"items\":[[\"st:c1\",20000]],\"d\":{\"st\":{\"c1\":16711680}}}");
        engine("tuning", "update", new JSONObject().put("cart", left));
        assertTrue(shows("КОРЗИНА · 1"));
        assertTrue(shows("1 изм."));
        assertEquals("the total defaults to the items' sum", "20 000 ₽",
                ((TextView) ((ViewGroup) one("КОРЗИНА · 1").getParent()).getChildAt(1)).getText().toString());
        assertFalse(shows("ТЕСТ-ДРАЙВ\n0:00 · 0 м"));
        assertTrue(shows("1 500 000 ₽   25 MG"));
        assertTrue(shows("Изменение сразу видно на машине и ложится в корзину внизу."));

        // A null cart removes every cart control and brings back direct apply.
        engine("tuning", "update", "{\"cart\":null}");
        assertFalse(shows("КОРЗИНА · 1"));
        assertFalse(shows("ИТОГО"));
        assertTrue(shows("ПРИМЕНИТЬ"));
    }

    @Test
    public void backClosesConfirmFreeCameraCartListAndGroupInTurnThenAsksAboutAnUnpaidCart() throws Exception {
        engine("tuning", "open", car().put("cart", cart()));
        tap("СТАЙЛИНГ");
        tap("КУПИТЬ");
        back();
        assertFalse(shows("Вы действительно хотите приобрести?"));
        assertTrue(shows("ОСНОВНОЙ ЦВЕТ"));

        // Free camera hides the controls; Back restores them and the camera returns to position 0.
        tap("СВОБОДНЫЙ\nОБЗОР");
        assertFalse(shows("Назад"));
        assertFalse(shows("КОРЗИНА · 3"));
        ShadowLog.clear();
        back();
        assertTrue(shows("КОРЗИНА · 3"));
        assertTrue(engineCalls().contains("MzTuningScreen.nativeCam(0)"));

        tap("КОРЗИНА · 3");
        back();
        assertFalse(shows("ИТОГО"));
        assertTrue(shows("Назад"));
        back();
        assertTrue(shows("ЦВЕТ И ПОКРЫТИЕ"));

        ShadowLog.clear();
        back();
        // Leaving with an unpaid cart asks first. "ОСТАТЬСЯ" or a second Back dismisses the
        // question and sends nothing; only "ВЫЙТИ" sends close.
        assertTrue(shows("КОРЗИНА НЕ ОПЛАЧЕНА"));
        tap("ОСТАТЬСЯ");
        back();
        back();
        assertFalse(shows("КОРЗИНА НЕ ОПЛАЧЕНА"));
        assertTrue(sent().isEmpty());
        back();
        tap("ВЫЙТИ");
        assertEquals(List.of("close "), sent());
        assertFalse(MzGameUi.anyOpen());
    }

    @Test
    public void cartPreviewsAreThrottledAndACartUpdateDuringEditingKeepsTheControls() throws Exception {
        engine("tuning", "open", car().put("cart", cart()));
        // From the cart's 5, three steps reach 8. The first preview, h:0:6, goes out at once; the
        // later ones wait up to 120 ms, and only the newest, h:0:8, is sent.
        for (int i = 0; i < 3; i++) tap("+");
        assertEquals(List.of("h:0:6"), previews());
        idleFor(120);
        assertEquals(List.of("h:0:6", "h:0:8"), previews());

        // A reference to the shown value view, used to tell whether the pane is kept or rebuilt.
        TextView value = one("+8%");
        JSONObject c = cart();
        c.getJSONObject("d").getJSONArray("h").put(0, 8);
        c.getJSONArray("items").getJSONArray(0).put(1, 50000);
        // An update that arrives while editing keeps the same views and refreshes only the price.
        engine("tuning", "update", new JSONObject().put("cart", c));
        assertTrue(shows("50 000 ₽"));
        assertTrue("the edited pane is kept", value.isShown());

        // After 1 s without input, the next update rebuilds the pane, detaching the old value
        // view.
        idleFor(1000);
        c.getJSONArray("items").getJSONArray(0).put(1, 51000);
        engine("tuning", "update", new JSONObject().put("cart", c));
        assertTrue(shows("51 000 ₽"));
        assertFalse("once editing stops the pane is rebuilt", value.isShown());
        assertTrue(shows("+8%"));
        tap("ИНЕРЦИЯ ДВИГАТЕЛЯ");
        assertFalse("a cart keeps previews when a detail is left", sent().contains("revert "));
    }

    @Test
    public void testDriveCountsDownSendsDrivebackAndIsClosedWhenTheWorkshopReopens() throws Exception {
        engine("tuning", "open", car().put("cart", cart()));
        engine("tuning", "close", "");
        // The log was not cleared, so no nativeParts call appears anywhere, since close came
        // before the first refresh.
        idleFor(1000);
        assertTrue(engineCalls().contains("MzTuningScreen.nativeSetOpen(false)"));
        assertFalse("closing stops the parts refreshes", engineCalls().contains("MzTuningScreen.nativeParts()"));

        // t 65 is shown as 1:05. After 60 s the remaining 0:05 turns red, 0xFFFF5A5A.
        engine("tundrive", "open", "{\"t\":65,\"n\":3,\"sum\":117500,\"r\":450}");
        assertTrue(shows("3 изм. · 117 500 ₽ · до 450 м"));
        assertTrue(shows("1:05"));
        idleFor(60000);
        assertEquals(0xFFFF5A5A, one("0:05").getCurrentTextColor());

        ShadowLog.clear();
        // The workshop button and Back both send "driveback" and leave the panel open. Reopening
        // "tuning" removes the panel and sends "cart 1".
        tap("В АТЕЛЬЕ");
        back();
        assertNotNull("Back asks the engine instead of closing", MzGameUi.find("tundrive"));
        engine("tuning", "open", car());
        assertNull(MzGameUi.find("tundrive"));
        assertEquals(List.of("driveback ", "driveback ", "cart 1"), sent());
        assertTrue(shows("МАКС. СКОРОСТЬ"));
    }
}
