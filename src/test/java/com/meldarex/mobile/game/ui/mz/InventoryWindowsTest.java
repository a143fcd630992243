/*
 * Drives the inventory, trade, trade request, passport and give-money windows through
 * MzGameUi.fromNative, in the same way the engine does, on a Robolectric SAMP activity. It reads
 * back what the windows sent from the "EngineStub" log. Each test feeds a JSON payload, finds
 * views only among those the player can see, clicks them, and then asserts both the screen and the
 * exact ordered list of actions sent. The helpers idle the main looper after every engine call and
 * click, so posted UI work has already run before anything is checked.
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
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.SAMP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The inventory windows: opened, updated and closed as the engine does, tapped as a player taps. */
@RunWith(RobolectricTestRunner.class)
public class InventoryWindowsTest {
    /**
     * Four item definitions, for ids 1, 2, 5 and 8. The tests depend on the names and on the kind
     * field: "heal" offers a heal button, "repair" offers a repair button, and "res" offers no use
     * at all.
     */
    private static final String DEFS = "[[1,\"Аптечка\",\"medkit\",\"heal\",10,500,\"Лечит.\",0,0],"
            + "[2,\"Ремкомплект\",\"repair\",\"repair\",5,2000,\"\",1,0],"
            + "[5,\"Вода\",\"water\",\"drink\",10,500,\"\",0,0],"
            + "[8,\"Металл\",\"metal\",\"res\",1000,0,\"Ресурс.\",0,0]]";
    /** Slot 0: 3 medkits, 1: one repair kit, 2: 4 metal; an unknown id and a slot out of range. Left open for more keys. */
    private static final String BAG = "{\"defs\":" + DEFS + ",\"slots\":50,\"w\":13550,\"wmax\":30000,"
            + "\"items\":[[0,1,3],[1,2,1],[2,8,4],[7,99,1],[80,1,1]],\"res\":[[8,20],[99,5]],\"cloth\":[26,291]";

    /**
     * The hint shown while a move waits for its target cell.
     */
    private static final String MOVE_HINT = "Выберите ячейку, куда переложить";

    private SAMP game;

    @Before
    public void startGame() {
        // The log is cleared on both sides of setup, so startup logging never reaches assertSent.
        ShadowLog.clear();
        game = Robolectric.buildActivity(SAMP.class).setup().get();
        ShadowLog.clear();
    }

    // ---- playing the engine ----

    private static void engine(String name, String action, String payload) {
        // fromNative takes UTF-8 byte arrays. The test fails if the call returns false, for
        // example for a window name the UI does not handle.
        assertTrue(MzGameUi.fromNative(utf8(name), utf8(action), utf8(payload)));
        idle();
    }

    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Asserts the window actions sent to the engine since the last check, then forgets them. */
    private static void assertSent(String... calls) {
        // Only lines from the stub that record nativeAction count. Any other logging under the
        // same tag is ignored.
        List<String> sent = ShadowLog.getLogsForTag("EngineStub").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("MzGameUi.nativeAction(")).collect(Collectors.toList());
        // A limit of -1 keeps the trailing empty payload. "inventory|open|" splits into three
        // parts, the last being "". Without the limit split would drop that part, and p[2] would
        // throw. With no arguments, this checks that nothing was sent.
        assertEquals(Arrays.stream(calls).map(c -> c.split("\\|", -1)).map(p -> "MzGameUi.nativeAction(\""
                + p[0] + "\",\"" + p[1] + "\",\"" + p[2] + "\")").collect(Collectors.toList()), sent);
        ShadowLog.clear();
    }

    // ---- finding views as a player sees them ----

    private static void all(View v, List<View> out) {
        // isShown also requires every ancestor to be visible. Children of a hidden group are still
        // walked, but none of them is added.
        if (v.isShown()) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
    }

    /** Every view the player can see, in layout order. */
    private List<View> shown() {
        List<View> out = new ArrayList<>();
        all(game.getWindow().getDecorView(), out);
        return out;
    }

    private TextView text(String s) {
        // This needs an exact match on the whole text, and contentEquals also accepts styled
        // CharSequence text. It returns null when nothing matches.
        return shown().stream().filter(v -> v instanceof TextView && s.contentEquals(((TextView) v).getText()))
                .map(v -> (TextView) v).findFirst().orElse(null);
    }

    private boolean shows(String s) { return text(s) != null; }

    private void assertShows(String... texts) { for (String t : texts) assertTrue(t, shows(t)); }

    /** Taps the one shown, tappable view with exactly this text. */
    private void tap(String s) {
        List<View> hits = shown().stream().filter(v -> v instanceof TextView && v.hasOnClickListeners()
                && s.contentEquals(((TextView) v).getText())).collect(Collectors.toList());
        // Exactly one tappable match is required, so an ambiguous label fails the test and names
        // that label.
        assertEquals(s, 1, hits.size());
        click(hits.get(0));
    }

    private static void click(View v) {
        // performClick returns true only when a click listener ran, so a dead view fails here.
        assertTrue(v.performClick());
        idle();
    }

    /**
     * Runs action and asserts it raised the note text. Checked before idling: idling plays the note's
     * countdown animation, which moves the clock on until the note is gone.
     */
    private void assertNote(String text, Runnable action) {
        action.run();
        assertShows(text);
        idle();
        assertFalse(shows(text));
    }

    private View image(int res) {
        // A view is matched by the identity of the ConstantState of its drawable, because
        // drawables loaded from the same resource share that state.
        Object state = game.getDrawable(res).getConstantState();
        return shown().stream().filter(v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && ((ImageView) v).getDrawable().getConstantState() == state).findFirst().orElse(null);
    }

    /** Cell i of the g-th item grid on screen (trade: 0 own bag, 1 partner's offer, 2 own offer). */
    private ViewGroup cell(int g, int i) {
        // The grids are counted in layout order among the shown views. In the inventory, grid 0 is
        // the bag.
        List<View> grids = shown().stream().filter(v -> v instanceof GridLayout).collect(Collectors.toList());
        return (ViewGroup) ((GridLayout) grids.get(g)).getChildAt(i);
    }

    /**
     * Child 1 of a cell is the overlay. In the sort test, cells outside the chosen category have
     * it visible.
     */
    private static boolean marked(ViewGroup cell) { return cell.getChildAt(1).getVisibility() == View.VISIBLE; }

    /** The number a quantity picker shows, between its − and + buttons. */
    private String picked() { return ((TextView) ((ViewGroup) text("−").getParent()).getChildAt(1)).getText().toString(); }

    /**
     * Returns the first shown EditText, or null when no input is on screen.
     */
    private EditText input() {
        return (EditText) shown().stream().filter(v -> v instanceof EditText).findFirst().orElse(null);
    }

    // ---- inventory ----

    @Test
    public void inventoryAsksForItsBagShowsItAndSendsUseCraftAndClose() {
        engine("inventory", "open", "");
        // Opening with an empty payload asks the engine for the bag and shows the loading text
        // until an update arrives.
        assertSent("inventory|open|");
        assertShows("Загрузка..");

        engine("inventory", "update", BAG + "}");
        assertFalse(shows("Загрузка.."));
        ViewGroup header = (ViewGroup) text(" / 75").getParent();
        // The occupied count is the sibling just before " / 75" in the header.
        assertEquals("3", ((TextView) header.getChildAt(header.indexOfChild(text(" / 75")) - 1)).getText().toString());
        assertShows("13.55 / 30 кг");
        click(cell(0, 0));
        assertShows("Аптечка");
        tap("Вылечиться");
        assertFalse(shows("Аптечка"));
        click((View) text("создание предметов").getParent());
        click(image(R.drawable.mz_inv_close));
        // Using an item sends its slot index, 0 here. Craft and close send empty payloads.
        assertSent("inventory|use|0", "inventory|craft|", "inventory|close|");
        assertNull(MzGameUi.find("inventory"));
    }

    @Test
    public void bagPayloadSkipsUnknownItemsDimsLockedSlotsAndWarnsOfWeight() {
        // Opening with a payload sends no "open" request, which is why assertSent finds nothing at
        // the end.
        engine("inventory", "open", BAG + ",\"give\":{\"id\":12,\"nick\":\"Bob\"}}");
        assertEquals(1f, cell(0, 49).getAlpha(), 0f);
        // The bag has 50 slots, so cell 49 keeps full alpha and cell 50 onward is dimmed to 0.35.
        assertEquals(0.35f, cell(0, 50).getAlpha(), 0f);
        click(cell(0, 7)); // id without a definition: no tooltip
        assertFalse(shows("Переложить"));
        assertEquals(0x66EEECD5, text("13.55 / 30 кг").getCurrentTextColor());
        assertShows("Передать: Bob");

        engine("inventory", "update", "{\"defs\":" + DEFS + ",\"w\":27000,\"items\":[[4,5,2]]}");
        // Red starts between 26990 and 27000 grams. The test pins the boundary at 27000, which is
        // 0.9 of the 30000 maximum.
        assertEquals(0xFFFF6565, text("27 / 30 кг").getCurrentTextColor());
        engine("inventory", "update", "{\"defs\":" + DEFS + ",\"w\":26990}");
        assertEquals(0x66EEECD5, text("26.99 / 30 кг").getCurrentTextColor());
        // An update replaces the whole item list, so slot 0 is now empty.
        click(cell(0, 0)); // the old medkits are gone
        assertFalse(shows("Переложить"));
        assertFalse("an update without give drops the recipient", shows("Передать: Bob"));
        // After an update without "slots", cell 60 is shown at full alpha.
        assertEquals(1f, cell(0, 60).getAlpha(), 0f);
        assertSent();
    }

    @Test
    public void sortMenuFiltersLocallyAndOnlyItsLastEntryAsksTheEngine() {
        engine("inventory", "open", BAG + "}");
        TextView label = text("Все предметы");
        click((View) label.getParent());
        // Picking a category changes the label and the overlays locally, without sending anything.
        tap("Лечение и еда");
        assertEquals("Лечение и еда", label.getText().toString());
        assertFalse(marked(cell(0, 0)));
        assertTrue(marked(cell(0, 1)));
        assertTrue(marked(cell(0, 2)));
        click((View) label.getParent());
        tap("Упорядочить инвентарь");
        // The last menu entry leaves the label unchanged and only sends "sort".
        assertEquals("Лечение и еда", label.getText().toString());
        assertSent("inventory|sort|");
    }

    @Test
    public void resourcesAndWardrobeListThePayloadAndBodySlotsGoToTheEngine() {
        engine("inventory", "open", BAG + "}");
        tap("Ресурсы");
        assertShows("Металл", "20 шт.");
        assertFalse(shows("5 шт."));
        tap("Закрыть");
        // An update without "res" leaves the resource list empty.
        engine("inventory", "update", "{\"defs\":" + DEFS + ",\"cloth\":[26,291]}");
        tap("Ресурсы");
        assertShows("Ресурсов пока нет");
        tap("Закрыть");

        click(image(R.drawable.mz_inv_slot_hat));
        click(image(R.drawable.mz_inv_slot_shirt));
        // The first cloth id is shown as the one being worn. Choosing the other id sends "wear"
        // with that id.
        assertShows("Одежда №26", "надета");
        tap("Надеть");
        assertFalse(shows("Одежда №291"));
        assertSent("inventory|body|hat", "inventory|wear|291");
    }

    @Test
    public void moveStartsByLongPressOrTooltipAndBackUndoesPopupThenMoveOrTooltipThenWindow() {
        engine("inventory", "open", BAG + "}");
        // A long press on an empty cell is consumed but starts no move.
        assertTrue(cell(0, 3).performLongClick()); // empty: nothing to move
        assertFalse(shows(MOVE_HINT));
        cell(0, 0).performLongClick();
        idle();
        assertShows(MOVE_HINT);
        // Tapping the source cell again cancels the move.
        click(cell(0, 0));
        assertFalse(shows(MOVE_HINT));
        click(cell(0, 1));
        tap("Переложить");
        click(cell(0, 5));
        // The move payload is the source slot and the target slot, 1 then 5.
        assertSent("inventory|move|1:5");

        cell(0, 0).performLongClick();
        click((View) text("Все предметы").getParent());
        // Back undoes layers in order: the open popup first, then the pending move, then the
        // tooltip, and only then the window itself, which sends "close".
        game.onBackPressed();
        assertFalse(shows("Показать"));
        assertShows(MOVE_HINT);
        game.onBackPressed();
        assertFalse(shows(MOVE_HINT));
        click(cell(0, 0));
        game.onBackPressed();
        assertFalse(shows("Переложить"));
        assertSent();
        game.onBackPressed();
        assertSent("inventory|close|");
        assertNull(MzGameUi.find("inventory"));
    }

    @Test
    public void useAndSplitAreOfferedByKindAndStackAndThePickerStaysInRange() {
        engine("inventory", "open", BAG + "}");
        // A stack of one has nothing to split.
        click(cell(0, 1)); // a single repair kit: use, no split
        assertShows("Починить");
        assertFalse(shows("Разделить"));
        click(cell(0, 2)); // a resource: no use
        assertFalse(shows("Использовать"));
        assertShows("Разделить");

        click(cell(0, 0));
        tap("Разделить");
        // The picker starts at half the stack using integer division, so 3 / 2 = 1.
        assertEquals("1", picked()); // half of 3
        tap("+");
        tap("+");
        // The ceiling is the stack minus one, so 3 allows at most 2 and each part keeps an item.
        assertEquals("2", picked()); // each part keeps one
        tap("−");
        tap("−");
        assertEquals("1", picked());
        tap("все");
        assertEquals("2", picked());
        SeekBar bar = (SeekBar) shown().stream().filter(v -> v instanceof SeekBar).findFirst().get();
        // Seek bar progress 0 maps to the minimum of 1, not to 0.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
        assertEquals("1", picked());
        tap("Разделить");
        // The split payload is the slot and the amount.
        assertSent("inventory|split|0:1");
    }

    @Test
    public void giveGoesToTheKnownRecipientOrToOnePickedFromTheNearReply() {
        engine("inventory", "open", BAG + ",\"give\":{\"id\":12,\"nick\":\"Bob\"}}");
        click(cell(0, 1));
        // With a known recipient, a single item goes straight away with no picker. The payload is
        // slot, count and player id, so here 1:1:12.
        tap("Передать Bob");
        assertFalse(shows("все"));
        click(cell(0, 0));
        tap("Передать Bob");
        tap("все");
        tap("Передать");
        assertSent("inventory|give|1:1:12", "inventory|give|0:3:12");

        engine("inventory", "update", BAG + "}"); // no recipient now
        // A "near" reply with no give pending shows no list.
        engine("inventory", "update", "{\"near\":[[7,\"Ann\"],[9,\"Bo\"]]}"); // nothing pending
        assertFalse(shows("Bo (ID 9)"));
        click(cell(0, 0));
        tap("Передать");
        tap("+");
        // The give picker starts at 1, so one "+" yields the 2 that is sent later. Without a
        // recipient the engine is first asked for nearby players.
        tap("Передать");
        assertSent("inventory|near|");
        engine("inventory", "update", "{\"near\":[[7,\"Ann\"],[9,\"Bo\"]]}");
        // Picking a player from the list completes the pending give with that player's id.
        tap("Bo (ID 9)");
        assertSent("inventory|give|0:2:9");

        click(cell(0, 1));
        tap("Передать");
        assertSent("inventory|near|");
        assertNote("Рядом никого нет: подойдите к игроку", () -> {
            // runOneTask is used rather than engine(), because a full idle would play out the note
            // before assertNote could see it.
            MzGameUi.fromNative(utf8("inventory"), utf8("update"), utf8("{\"near\":[]}"));
            shadowOf(Looper.getMainLooper()).runOneTask();
        });
        assertSent();
    }

    @Test
    public void dropSendsOnlyAfterTheConfirm() {
        engine("inventory", "open", BAG + "}");
        for (String answer : new String[] {"Нет", "Выбросить"}) {
            click(cell(0, 0));
            tap("Выбросить");
            // The drop picker starts at the whole stack.
            assertEquals("3", picked()); // the whole stack
            tap("Выбросить");
            assertShows("Выбросить Аптечка x3? Предмет пропадет навсегда.");
            // On the first pass "Нет" sends nothing. Only the confirmed second pass sends "drop".
            tap(answer);
        }
        assertSent("inventory|drop|0:3");
    }

    // ---- trade ----

    private static String trade(String items, String trade) {
        // The trade payload around the caller's bag and the caller's own trade keys. It gives a
        // 50000 wallet, one car (id 4, model 411), and a partner "Alex" who is ready, offers 7000
        // and offers one medkit.
        return "{\"defs\":" + DEFS + ",\"items\":" + items + ",\"trade\":{\"ref\":3,\"cash\":50000,\"cars\":[[4,411]],"
                + "\"his\":{\"nick\":\"Alex\",\"id\":12,\"ready\":1,\"money\":7000,\"items\":[[-1,1,1]]}," + trade + "}}";
    }

    /**
     * The player already offers 25000 and two waters from slot 2.
     */
    private static final String OFFER = "\"you\":{\"money\":25000,\"items\":[[2,5,2]]}";

    @Test
    public void tradeShowsBothSidesAndSendsAddDelMoneyCarReadyAndClose() {
        engine("trade", "open", trade("[[0,1,5],[1,2,1],[2,5,2]]", OFFER));
        // Money is shown with spaces between groups of thousands, so 7000 becomes "7 000 ₽".
        assertShows("Alex · ID 12", "готов к обмену", "7 000 ₽", "25 000 ₽");
        click(cell(0, 0));
        // The add picker starts at everything left in the slot, which is 5 medkits here.
        assertEquals("5", picked());
        tap("−");
        tap("Добавить");
        // Tapping an entry in the own offer grid removes it by its offer index.
        click(cell(2, 0));
        click(cell(2, 1)); // empty offer cell
        click((View) text("вы предлагаете").getParent());
        tap("Готово");
        tap("машина");
        tap("Машина 411 (№4)");
        tap("готов");
        click(image(R.drawable.mz_trade_back));
        // "Готово" sends the prefilled 25000 unchanged. The car is sent by its id, 4.
        assertSent("trade|add|0:4", "trade|del|0", "trade|money|25000", "trade|car|4", "trade|ready|", "trade|close|");
        assertNull(MzGameUi.find("trade"));
    }

    @Test
    public void tradeOffersOnlyWhatIsLeftUpToFourteenEntriesAndASingleItemAtOnce() {
        engine("trade", "open", trade("[[0,1,5],[1,2,1],[2,5,2]]", OFFER));
        // Slot 2 holds 2 waters and both are already offered, so nothing is left to add.
        assertNote("Все из этой ячейки уже в обмене", () -> cell(0, 2).performClick()); // both waters offered
        click(cell(0, 1));
        assertFalse(shows("Добавить"));
        // A single remaining item is added at once, with no picker.
        assertSent("trade|add|1:1");

        StringBuilder full = new StringBuilder("\"you\":{\"items\":[[3,5,1]");
        for (int i = 1; i < 14; i++) full.append(",[3,5,1]");
        // There are 14 offer entries of one water each from slot 3, and slot 3 holds 20 waters.
        engine("trade", "update", trade("[[0,1,5],[3,5,20]]", full + "]}"));
        // A fresh slot is refused at 14 entries.
        assertNote("В обмене уже 14 предметов", () -> cell(0, 0).performClick());
        click(cell(0, 3)); // a slot already offered can still be topped up
        // 20 held minus 14 offered leaves 6.
        assertEquals("6", picked());
        assertSent();
    }

    @Test
    public void moneyPickerReadsOnlyDigitsAndCapsChipsAtTheWallet() {
        engine("trade", "open", trade("[]", OFFER));
        // Only digits are kept: "1 2x5" becomes 125 and "-5" becomes 5. An empty field sends 0,
        // and typed values are capped at 100000000 rather than at the wallet.
        String[][] cases = {{"1 2x5", "125"}, {"-5", "5"}, {"", "0"}, {"999999999999", "100000000"}};
        for (String[] c : cases) {
            click((View) text("вы предлагаете").getParent());
            input().setText(c[0]);
            tap("Готово");
            assertSent("trade|money|" + c[1]);
        }
        click((View) text("вы предлагаете").getParent());
        // The field is prefilled with the offer from the payload, which none of the sends above
        // changed.
        assertEquals("25000", input().getText().toString());
        tap("+10к");
        assertEquals("35000", input().getText().toString());
        tap("+100к");
        // 35000 plus 100000 would exceed the 50000 wallet, so the chip stops at 50000.
        assertEquals("50000", input().getText().toString());
        input().setText("");
        tap("все");
        assertEquals("50000", input().getText().toString());
    }

    @Test
    public void carTradeHostGetsTheCarListOnceTheTimerLocksAndBackClosesThePopupFirst() {
        String car = "\"kind\":\"car\",\"host\":1,\"you\":{}";
        engine("trade", "open", trade("[]", car));
        // The host of a car trade with no car offered gets the car popup on open.
        assertShows("Машина в обмен");
        game.onBackPressed();
        assertFalse(shows("Машина в обмен"));
        // An update does not reopen a popup that was closed with Back.
        engine("trade", "update", trade("[]", car));
        assertFalse(shows("Машина в обмен"));
        assertSent();

        engine("trade", "update", trade("[]", "\"kind\":\"car\",\"host\":1,\"you\":{\"car\":[4,411]}"));
        tap("машина");
        assertShows("Машина 411 (№4) - в обмене");
        tap("Убрать машину из обмена");
        assertSent("trade|car|0");

        // The timer is in seconds and is shown as mm:ss.
        engine("trade", "update", trade("[]", car + ",\"timer\":3"));
        assertShows("00:03");
        // Cancelling during the countdown sends "ready" again, which is the first entry of the
        // final assertSent.
        tap("отменить сделку");
        engine("trade", "update", trade("[]", car + ",\"timer\":0"));
        // Timer 0 hides the cancel button.
        assertFalse(shows("отменить сделку"));
        game.onBackPressed();
        assertSent("trade|ready|", "trade|close|");
    }

    // ---- trade request ----

    @Test
    public void tradeRequestCountsDownAndAcceptsWithItsRef() {
        engine("trade_ask", "open", "{\"ref\":5,\"nick\":\"Ann\",\"pid\":7,\"kind\":\"car\",\"text\":\"продаёт машину\",\"sec\":3}");
        assertShows("покупка машины", "Ann (ID 7)\nпродаёт машину", "Осталось 3 с");
        // The countdown drops by one for each second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShows("Осталось 2 с");
        tap("Принять");
        assertSent("trade_ask|ok|5");
        assertNull(MzGameUi.find("trade_ask"));
    }

    @Test
    public void tradeRequestRestartsOnANewOfferStopsAtZeroAndBackDeclinesOnce() {
        engine("trade_ask", "open", "{\"ref\":5,\"title\":\"Сделка\",\"sec\":3}");
        assertShows("Сделка");
        // A new offer replaces the old ref and restarts from its own seconds. Without a title, the
        // default title is shown.
        engine("trade_ask", "update", "{\"ref\":6,\"sec\":2}");
        assertShows("обмен");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 2 seconds minus 1 leaves 1. A second countdown would have shown 0.
        assertTrue("one countdown, not two", shows("Осталось 1 с"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertShows("Осталось 0 с");
        assertSent();
        // Reaching zero neither sends anything nor closes the window.
        assertNotNull(MzGameUi.find("trade_ask"));
        game.onBackPressed();
        // Back declines with the newest ref, 6, and only once.
        assertSent("trade_ask|cancel|6");
        assertNull(MzGameUi.find("trade_ask"));
    }

    // ---- passport ----

    @Test
    public void passportShowsTheDocumentAndItsCloseIconCloses() {
        engine("passport", "open", "{\"name\":\"Alex Sample\",\"num\":123,\"sex\":\"Мужской\",\"level\":21,\"law\":\"Чист\"}");
        // The number is zero-padded to six digits. The missing membership field shows its default
        // text.
        assertShows("Серия MZ № 000123", "Alex Sample", "Мужской", "21 год", "Чист", "Не состоит");
        click(image(R.drawable.mz_inv_close));
        assertSent("passport|close|");
        assertNull(MzGameUi.find("passport"));
    }

    @Test
    public void passportAgesTakeTheRussianPluralAndTheBackdropCloses() {
        engine("passport", "open", "{\"name\":\"A\"}");
        // Without a level, the age shows as 1.
        assertShows("1 год");
        // Russian plural rules apply: a last digit of 1 takes "год" and 2 to 4 take "года", except
        // when the last two digits are 11 to 14, which take "лет", as 111 shows.
        String[][] cases = {{"3", "3 года"}, {"11", "11 лет"}, {"12", "12 лет"}, {"22", "22 года"}, {"25", "25 лет"}, {"111", "111 лет"}};
        for (String[] c : cases) {
            engine("passport", "update", "{\"level\":" + c[0] + "}");
            assertShows(c[1]);
        }
        // Clicking the root backdrop closes the window, just as the icon does.
        click(MzGameUi.find("passport").root);
        assertSent("passport|close|");
    }

    // ---- give money ----

    private static final String GIVE = "{\"pid\":12,\"nick\":\"Bob\",\"cash\":25000,\"max\":10000}";

    @Test
    public void giveMoneyNeedsTwoPressesAndSendsPidAndAmount() {
        engine("givemoney", "open", GIVE);
        assertShows("Кому: Bob (ID 12)", "Наличными у вас: 25 000 ₽");
        input().setText("5000");
        // The amount preview updates as the text changes, before any press.
        assertShows("− 5 000 ₽");
        tap("Передать");
        // The first press only arms the button, which then shows the amount to confirm.
        assertSent();
        tap("Подтвердить 5 000 ₽");
        assertSent("givemoney|ok|12:5000");
        // After sending, the button returns to its unarmed label.
        assertShows("Передать");
    }

    @Test
    public void giveMoneyRefusesEmptyOverCashAndOverLimitAndAnEditDisarms() {
        engine("givemoney", "open", GIVE);
        String[][] cases = {{"", "Введите сумму"}, {"abc", "Введите сумму"},
                {"30000", "Столько наличных у вас нет"}, {"20000", "За раз можно передать не больше 10 000 ₽"}};
        for (String[] c : cases) {
            input().setText(c[0]);
            assertNote(c[1], () -> text("Передать").performClick());
            assertShows("Передать");
        }
        tap("все");
        // "все" fills the smaller of cash and max: min(25000, 10000) = 10000.
        assertEquals("10000", input().getText().toString());
        input().setText("9500");
        tap("+1к");
        // 9500 plus 1000 is capped at the 10000 max.
        assertEquals("10000", input().getText().toString());
        tap("Передать");
        // Editing the amount after arming disarms the button, so the next press arms again instead
        // of sending.
        input().setText("6000");
        tap("Передать");
        assertSent();
        tap("Отмена");
        // Cancel sends "close". The window is then reopened to check that the backdrop also closes
        // it.
        assertSent("givemoney|close|");

        engine("givemoney", "open", GIVE);
        click(MzGameUi.find("givemoney").root);
        assertSent("givemoney|close|");
    }
}
