/*
 * Drives the game activity's overlays: chat, game keyboard, input bar, button panel, pause menu,
 * settings, control layout, player list, clothes page and music card. The engine's side is played
 * by calling these overlays directly, and the player's side by clicking views found by their exact
 * label anywhere in the window. Results are read from views, saved files, preferences and the
 * calls logged under the EngineStub tag. Each test starts with a freshly built activity, no saved
 * *_settings.json files and an empty log, and the music player is released afterwards.
 */
package com.meldarex.mobile.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.SAMP;
import com.meldarex.mobile.game.ui.pause.GameSettings;
import com.meldarex.mobile.launcher.CrashReporter;
import com.meldarex.mobile.launcher.util.MaximoMusic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The game activity's overlays, driven as the engine drives them and tapped as a player taps. */
@RunWith(RobolectricTestRunner.class)
public class GameOverlaysTest {
    /**
     * Rebuilt before every test, so no overlay state carries from one test to the next.
     */
    private SAMP game;

    @Before
    public void startGame() {
        ShadowLog.clear();
        game = Robolectric.buildActivity(SAMP.class).setup().get();
        // Settings saved by an earlier test would change the defaults the assertions expect, so
        // every *_settings.json in the SAMP folder is deleted.
        for (File f : new File(game.getExternalFilesDir(null), "SAMP").listFiles()) {
            if (f.getName().endsWith("_settings.json")) f.delete();
        }
        // Cleared again so calls made while the activity started do not count.
        ShadowLog.clear();
    }

    @After
    public void stopMusic() {
        MaximoMusic.get(game).release();
    }

    private static List<String> engineCalls() {
        return ShadowLog.getLogsForTag("EngineStub").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static void idle() {
        // Runs only tasks that are already due; looper time does not advance, so delayed work
        // needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View root() {
        return game.getWindow().getDecorView();
    }

    /** The shown views whose text is exactly text, in layout order. */
    private static List<TextView> withText(View v, String text) {
        List<TextView> out = new ArrayList<>();
        // contentEquals compares characters only, so text with spans still matches; hidden views
        // are included, and callers filter on isShown when they need to.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(withText(((ViewGroup) v).getChildAt(i), text));
        }
        return out;
    }

    private TextView tap(String text) {
        List<TextView> found = withText(root(), text).stream().filter(View::isShown).collect(Collectors.toList());
        // Exactly one shown view must carry the label, which is also the failure message;
        // performClick must return true, meaning a click listener ran.
        assertEquals(text, 1, found.size());
        assertTrue(found.get(0).performClick());
        idle();
        return found.get(0);
    }

    /** Taps the option named name in the settings row titled title. */
    private void option(String title, String name) {
        // Climbs from the first view titled title to its parent row and clicks the first view
        // named name in that row, so options with the same name in other rows are not hit.
        withText((View) withText(root(), title).get(0).getParent(), name).get(0).performClick();
        idle();
    }

    private LinearLayout chatLines() {
        return game.findViewById(R.id.chat_messages);
    }

    private static MotionEvent touch(int action, float x, float y) {
        // No source is set, so these arrive as plain touches.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void chatShowsColouredLinesAndSendsTypedTextThroughTheGameKeyboard() {
        ChatWindow chat = game.getChat();
        chat.setVisible(true);
        chat.addMessage("hi {FF0000}all".getBytes(StandardCharsets.UTF_8), 0xFFFFFF, "Ann".getBytes(StandardCharsets.UTF_8), 0x00FF00);
        idle();
        TextView line = (TextView) chatLines().getChildAt(0);
        // The colour code is stripped from the shown text; in "Ann: hi all", index 9 is the first
        // l of all and must carry the code's red with full alpha added, while index 0 carries the
        // nick's green.
        assertEquals("Ann: hi all", line.getText().toString());
        Spanned text = (Spanned) line.getText();
        ForegroundColorSpan[] red = text.getSpans(9, 10, ForegroundColorSpan.class);
        assertEquals(0xFFFF0000, red[red.length - 1].getForegroundColor());
        assertEquals(0xFF00FF00, text.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());

        // A long press copies the whole line to the clipboard.
        line.performLongClick();
        ClipboardManager clip = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Ann: hi all", clip.getPrimaryClip().getItemAt(0).getText().toString());

        View list = game.findViewById(R.id.chat_scroll);
        // A tap on the chat area opens the game keyboard; the typed keys and the slash button fill
        // the strip, and the return key sends "hi/" and then hides both the keyboard and the
        // strip.
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        idle();
        assertTrue(game.mKeyboardUI.isVisible());
        tap("h");
        tap("i");
        game.findViewById(R.id.chat_btn_slash).performClick();
        EditText strip = game.findViewById(R.id.chat_input_strip);
        assertEquals("hi/", strip.getText().toString());
        tap("⏎");
        assertTrue(engineCalls().contains("ChatWindow.nativeOnChatInput(\"hi/\")"));
        assertFalse(game.mKeyboardUI.isVisible());
        assertEquals(View.GONE, strip.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // no double tap
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        idle();
        // The up arrow brings the last sent line back into the strip.
        tap("▲");
        assertEquals("hi/", strip.getText().toString());
    }

    @Test
    public void chatKeepsOnlyTheNewestLinesAndTakesMalformedCodesAsText() {
        ChatWindow chat = game.getChat();
        chat.setMaxMessages(50);
        for (int i = 0; i < 32; i++) chat.addMessage(("line " + i).getBytes(StandardCharsets.UTF_8), 0xFFFFFF, null, 0);
        // A five-digit code and a code with non-hex letters are not colour codes, so they stay in
        // the text unchanged.
        chat.addMessage("{12345}x{GGGGGG}".getBytes(StandardCharsets.UTF_8), 0xFFFFFF, null, 0);
        idle();
        assertEquals(30, chatLines().getChildCount());
        assertEquals("line 3", ((TextView) chatLines().getChildAt(0)).getText().toString());
        assertEquals("{12345}x{GGGGGG}", ((TextView) chatLines().getChildAt(29)).getText().toString());

        chat.setMaxMessages(6);
        idle();
        assertEquals(6, chatLines().getChildCount());
        assertEquals("line 27", ((TextView) chatLines().getChildAt(0)).getText().toString());
    }

    @Test
    public void withTheAndroidKeyboardSetTheChatUsesTheInputBarWithItsHistory() {
        game.mPauseMenu.show(true);
        idle();
        tap("SETTINGS");
        tap("GAME");
        // Choosing ANDROID in the game settings makes a chat tap open the input bar instead of the
        // game keyboard.
        tap("ANDROID");
        assertTrue(GameSettings.isAndroidKeyboard());
        tap("CLOSE");
        game.mPauseMenu.resume();
        idle();

        View list = game.findViewById(R.id.chat_scroll);
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        idle();
        assertFalse(game.mKeyboardUI.isVisible());
        assertTrue(game.findViewById(R.id.main_input).isShown());
        EditText field = game.findViewById(R.id.main_et_input);
        // Each DONE sends the text and closes the bar, so the history holds one and then two.
        for (String text : new String[] {"one", "two"}) {
            field.setText(text);
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        assertTrue(engineCalls().containsAll(List.of("ChatWindow.nativeOnChatInput(\"one\")", "ChatWindow.nativeOnChatInput(\"two\")")));
        assertFalse(game.findViewById(R.id.main_input).isShown());

        // next walks back from the newest entry: two, then one, then an empty field past the
        // oldest; prev from there returns to one.
        game.findViewById(R.id.main_but_input_next).performClick();
        assertEquals("two", field.getText().toString());
        game.findViewById(R.id.main_but_input_next).performClick();
        assertEquals("one", field.getText().toString());
        game.findViewById(R.id.main_but_input_next).performClick();
        assertEquals("", field.getText().toString());
        game.findViewById(R.id.main_but_input_prev).performClick();
        assertEquals("one", field.getText().toString());
    }

    @Test
    public void buttonPanelExpandsAndSendsEachKeyToTheEngine() {
        ButtonPanel panel = game.mButtonPanel;
        // >> expands the panel; TAB and SPACE send key ids 0 and 9.
        tap(">>");
        assertTrue(withText(root(), "TAB").get(0).isShown());
        tap("TAB");
        tap("SPACE");
        assertEquals(List.of("ButtonPanel.nativeOnButtonClick(0)", "ButtonPanel.nativeOnButtonClick(9)"),
                engineCalls().stream().filter(c -> c.startsWith("ButtonPanel")).collect(Collectors.toList()));

        // After the engine sets the caption E, a key labelled E appears and sends id 3.
        panel.setKeyCaption("E");
        idle();
        ShadowLog.clear();
        tap("E");
        assertEquals(List.of("ButtonPanel.nativeOnButtonClick(3)"), engineCalls());

        // Pausing hides the panel; after show and unpause it is visible again but collapsed, and
        // hide removes it.
        panel.setPaused(true);
        idle();
        assertFalse(game.findViewById(R.id.buttonpanel_scroll).isShown());
        panel.show();
        panel.setPaused(false);
        idle();
        assertTrue(game.findViewById(R.id.buttonpanel_scroll).isShown());
        assertFalse("a pause collapses the keys", withText(root(), "TAB").get(0).isShown());
        panel.hide();
        idle();
        assertFalse(game.findViewById(R.id.buttonpanel_scroll).isShown());
    }

    @Test
    public void pauseMenuOpensItsLayersAndBackClosesThemInOrder() {
        game.onBackPressed();
        idle();
        assertTrue(game.mPauseMenu.isShowing());
        assertTrue(engineCalls().contains("PauseMenu.nativeToggleMap(true)"));

        // Each back step closes one layer: map to menu, control layout to the settings page,
        // settings page to menu, and finally the menu itself.
        tap("MAP");
        assertFalse(game.mPauseMenu.isShowing());
        assertTrue(game.findViewById(R.id.map_back_button).isShown());
        game.onBackPressed();
        idle();
        assertTrue(game.mPauseMenu.isShowing());

        tap("SETTINGS");
        tap("CONTROL LAYOUT");
        assertTrue(game.getControlLayout().isShowing());
        game.onBackPressed();
        idle();
        assertFalse(game.getControlLayout().isShowing());
        assertTrue(withText(root(), "CONTROL LAYOUT").get(0).isShown());
        game.onBackPressed();
        idle();
        assertTrue(game.mPauseMenu.isShowing());

        ShadowLog.clear();
        game.onBackPressed();
        idle();
        assertFalse(game.mPauseMenu.isShowing());
        // Closing the menu must send resume before turning the map off.
        assertEquals(List.of("PauseMenu.nativeResume()", "PauseMenu.nativeToggleMap(false)"),
                engineCalls().stream().filter(c -> c.startsWith("PauseMenu")).collect(Collectors.toList()));
    }

    @Test
    public void exitNeedsASecondTapThatSurvivesNoReopeningAndEndsTheSession() {
        // sessionStarted leaves a marker file that the exit below must remove.
        CrashReporter.sessionStarted(game);
        File marker = new File(game.getFilesDir(), "crash/session.open");
        game.mPauseMenu.show(true);
        idle();
        // The first EXIT GAME tap only arms the exit; hiding and reopening the menu disarms it, so
        // the tap after reopening still does not finish the activity.
        tap("EXIT GAME");
        assertFalse(game.isFinishing());
        game.mPauseMenu.hide();
        game.mPauseMenu.show(true);
        idle();
        tap("EXIT GAME");
        assertFalse(game.isFinishing());
        assertTrue(marker.isFile());
        tap("TAP AGAIN TO EXIT");
        assertTrue(game.isFinishing());
        // a normal exit: the next launcher start finds no session left open to report
        assertFalse(marker.exists());
    }

    @Test
    public void settingsAreSavedPushedToTheEngineAndHandedToTheChat() throws Exception {
        game.mPauseMenu.show(true);
        idle();
        tap("SETTINGS");
        tap("GRAPHICS");
        // HIGH for VISUAL FX is pushed as updateMenuParam(5,3) and saved to graphic_settings.json
        // as the active entry with value 3.
        option("VISUAL FX", "HIGH");
        assertTrue(engineCalls().contains("GameSettings.updateMenuParam(5,3)"));
        String saved = new String(Files.readAllBytes(new File(game.getExternalFilesDir(null), "SAMP/graphic_settings.json").toPath()));
        assertTrue(saved, saved.contains("{\"name\":\"HIGH\",\"value\":3,\"isActive\":true}"));

        tap("GAME");
        // A chat limit of 12 chosen in settings caps the 20 added messages at 12 lines.
        option("CHAT MESSAGES", "12");
        ChatWindow chat = game.getChat();
        for (int i = 0; i < 20; i++) chat.addMessage(("m" + i).getBytes(StandardCharsets.UTF_8), 0xFFFFFF, null, 0);
        idle();
        assertEquals(12, chatLines().getChildCount());

        tap("AUDIO");
        ShadowLog.clear();
        // The slider is the second child of the row that holds the OVERALL VOLUME title.
        SeekBar master = (SeekBar) ((ViewGroup) withText(root(), "OVERALL VOLUME").get(0).getParent()).getChildAt(1);
        master.setProgress(50);
        // setProgress does not call onStopTrackingTouch, so the test calls it; the one change
        // sends two params, 8 with 50 and 9 with 30.
        shadowOf(master).getOnSeekBarChangeListener().onStopTrackingTouch(master);
        assertEquals(List.of("GameSettings.updateMenuParam(8,50)", "GameSettings.updateMenuParam(9,30)"), engineCalls());

        // RESET puts the first audio param back to its default of 100.
        tap("RESET");
        List<GameSettings.Param> audio = game.getGameSettings().load(GameSettings.CATEGORY_AUDIO);
        assertEquals(100, audio.get(0).active().value);
    }

    @Test
    public void savedSettingsAreReconciledWithTheDefaultsAndABrokenFileIsIgnored() throws Exception {
        File graphic = new File(game.getExternalFilesDir(null), "SAMP/graphic_settings.json");
        graphic.getParentFile().mkdirs();
        // The saved file holds a value of 500 for paramId 7 and a six-entry list for paramId 5
        // with the last entry active.
        Files.write(graphic.toPath(), ("[{\"paramId\":7,\"type\":2,\"deeps\":[{\"value\":500,\"isActive\":true}]},"
                + "{\"paramId\":5,\"type\":1,\"deeps\":[{\"isActive\":false},{},{},{},{},{\"isActive\":true}]}]").getBytes());
        // Loading reconciles the file with the defaults: the test expects 100 at index 3 rather
        // than 500, HIGH active at index 1, and AUTO at index 4.
        List<GameSettings.Param> params = game.getGameSettings().load(GameSettings.CATEGORY_GRAPHIC);
        assertEquals(100, params.get(3).active().value);
        assertEquals("HIGH", params.get(1).active().name);
        assertEquals("AUTO", params.get(4).active().name);

        File game1 = new File(game.getExternalFilesDir(null), "SAMP/game_settings.json");
        // Unparseable JSON is ignored, and the game category loads with GAME active at index 3.
        Files.write(game1.toPath(), "{not json".getBytes());
        assertEquals("GAME", game.getGameSettings().load(GameSettings.CATEGORY_GAME).get(3).active().name);
    }

    @Test
    public void controlLayoutMovesAWidgetSavesItAndResetForgetsIt() {
        game.getControlLayout().show();
        idle();
        View fist = (View) withText(root(), "FIST").get(0).getParent();
        ShadowLog.clear();
        // A first down and up come before the drag; the second press moves FIST to (320,240),
        // which sends nativeUpdateWidget for widget 1 and stores w1_x in the control_layout
        // preferences.
        fist.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        fist.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 0));
        fist.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        fist.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 320, 240));
        fist.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 320, 240));
        assertTrue(engineCalls().stream().anyMatch(c -> c.startsWith("ControlLayout.nativeUpdateWidget(1,")));
        android.content.SharedPreferences prefs = game.getSharedPreferences("control_layout", Context.MODE_PRIVATE);
        assertTrue(prefs.contains("w1_x"));

        // RESET removes the stored position, and DONE closes the editor.
        tap("RESET");
        assertFalse(prefs.contains("w1_x"));
        tap("DONE");
        idle();
        assertFalse(game.getControlLayout().isShowing());
    }

    @Test
    public void playerListShowsTheEngineListFiltersItAndReportsClosing() {
        // The player rows come from parallel arrays of ids, names and two further per-player
        // columns, plus a last array of two values.
        game.mTab.updateList(new int[] {0, 7, 12}, new String[] {"Ann", "Bob", "Anton"},
                new int[] {1, 2, 3}, new int[] {10, 20, 30}, new int[] {50, 60});
        game.mTab.show("A very long server name that is cut");
        idle();
        RecyclerView list = game.findViewById(R.id.players_list);
        list.measure(0, 0);
        list.layout(0, 0, 800, 600);
        assertEquals(3, list.getAdapter().getItemCount());
        // The name is cut to its first 25 characters, "A very long server name t", with two dots
        // added.
        assertEquals("A very long server name t..", ((TextView) game.findViewById(R.id.players_list_server_name)).getText().toString());

        ((EditText) game.findViewById(R.id.search_view)).setText("an");
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        ((EditText) game.findViewById(R.id.search_view)).setText("1");
        idle();
        assertEquals(1, list.getAdapter().getItemCount());

        // Clicking the input layout closes the tab and reports it through SAMP.onTabClose.
        game.mTab.getInputLayout().performClick();
        assertFalse(game.mTab.isTabOpen());
        assertTrue(engineCalls().contains("SAMP.onTabClose()"));
    }

    @Test
    public void clothesShopSendsThePageActionsAsCommands() throws Exception {
        game.mClothesUI.show();
        idle();
        // Without roupas.html in SAMP/NET the page is not opened and a toast says so.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("ROUPAS.HTML nao encontrado"));

        File html = new File(game.getExternalFilesDir(null), "SAMP/NET/roupas.html");
        html.getParentFile().mkdirs();
        Files.write(html.toPath(), "<html></html>".getBytes());
        game.mClothesUI.show();
        idle();
        WebView web = findWeb(root());
        assertNotNull(web);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("SAMP/NET/roupas.html"));
        Object bridge = shadowOf(web).getJavascriptInterface("nativeBridge");
        // The bridge is called by reflection, the way the page's script would call it;
        // setAccessible allows the call when the bridge class is not public.
        java.lang.reflect.Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
        post.invoke(bridge, "{\"action\":\"purchase_request\",\"category\":\"bones\",\"index\":2}");
        // item_selected sends nothing, so only the purchase, with category and index joined into
        // the command, and the close command are logged.
        post.invoke(bridge, "{\"action\":\"item_selected\",\"category\":\"x 1\",\"index\":2}");
        post.invoke(bridge, "{\"action\":\"close\"}");
        idle();
        assertEquals(List.of("ClothesUI.sendCommand(\"/roupas_comprar bones 2\")", "ClothesUI.sendCommand(\"/roupas_fechar\")"), engineCalls());
        assertFalse(game.mClothesUI.isShow);
    }

    private static WebView findWeb(View v) {
        // Depth-first search that returns the first WebView found, or null.
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWeb(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void musicCardControlsTheTrackCarriedIntoTheGame() {
        // Every media source reports a length of 120 s and needs no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        MaximoMusic music = MaximoMusic.get(game);
        music.attach();
        // Game mode gives the music a game session, so an activity built afterwards shows the
        // music card.
        music.enterGameMode();
        assertTrue(music.hasGameSession());
        SAMP withMusic = Robolectric.buildActivity(SAMP.class).setup().get();
        assertTrue(withMusic.mMusicCard.isShowing());

        View play = withMusic.findViewById(R.id.mx_gm_play);
        // Play pauses the running track; the first volume press mutes to 0 and the second restores
        // 55.
        play.performClick();
        assertFalse(music.isPlaying());
        withMusic.findViewById(R.id.mx_gm_volume).performClick();
        assertEquals(0, music.getVolumePercent());
        withMusic.findViewById(R.id.mx_gm_volume).performClick();
        assertEquals(55, music.getVolumePercent());

        withMusic.findViewById(R.id.mx_gm_close).performClick();
        // The card is hidden only after looper time passes, so one second is advanced.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(withMusic.mMusicCard.isShowing());
        assertFalse(withMusic.findViewById(R.id.mx_gm_card).isShown());
    }
}
