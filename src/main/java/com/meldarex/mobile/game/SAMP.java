package com.meldarex.mobile.game;

import android.os.Bundle;

import com.dranofen.client.GameActivity;
import com.meldarex.mobile.R;
import com.meldarex.mobile.game.ui.ButtonPanel;
import com.meldarex.mobile.game.ui.ChatWindow;
import com.meldarex.mobile.game.ui.ClothesUI;
import com.meldarex.mobile.game.ui.CustomKeyboard;
import com.meldarex.mobile.game.ui.GameMusicCard;
import com.meldarex.mobile.game.ui.keyboard.KeyboardUI;
import com.meldarex.mobile.game.ui.mz.MzGameUi;
import com.meldarex.mobile.game.ui.pause.ControlLayout;
import com.meldarex.mobile.game.ui.pause.GameSettings;
import com.meldarex.mobile.game.ui.pause.PauseMenu;
import com.meldarex.mobile.game.ui.tab.Tab;
import com.meldarex.mobile.launcher.CrashReporter;

/**
 * The game activity that every launcher starts: the multiplayer layer over the engine host. It
 * holds the in-game UI (ui_layout) and its overlays, which the engine reaches through these
 * fields and getters, and starts the helpers that the engine drives: voice capture and the Wi-Fi
 * lock while the game is in front.
 */
public class SAMP extends GameActivity implements CustomKeyboard.InputListener {
    public KeyboardUI mKeyboardUI;
    public ButtonPanel mButtonPanel;
    public PauseMenu mPauseMenu;
    public Tab mTab;
    public ClothesUI mClothesUI;
    public GameMusicCard mMusicCard;
    private ChatWindow chat;
    private GameSettings gameSettings;
    private ControlLayout controlLayout;
    private CustomKeyboard inputBar;
    private CustomKeyboard.SendTarget inputTarget;

    /** The running game activity, or null before the first onCreate. */
    public static SAMP getInstance() {
        return (SAMP) gameInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_render_screen);
        MzVoiceCapture.attach(this);
        MzRejoin.attach(this);

        // The control layout finds the chat and the button panel by their views, so they come first.
        chat = new ChatWindow(this);
        mButtonPanel = new ButtonPanel(this);
        controlLayout = new ControlLayout(this);
        mKeyboardUI = new KeyboardUI(this);
        inputBar = new CustomKeyboard(this);
        gameSettings = new GameSettings(this);
        gameSettings.loadAll();
        mPauseMenu = new PauseMenu(this);
        mTab = new Tab(this);
        mClothesUI = new ClothesUI(this);
        mMusicCard = new GameMusicCard(this);
        // The window layer goes last, above every overlay.
        MzGameUi.attach(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        NetWifiLock.acquire(this);
    }

    @Override
    public void onPause() {
        NetWifiLock.release();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mTab.onDestroy();
        super.onDestroy();
    }

    /**
     * Back goes to the top game window first, then to the pause menu's top layer; with nothing
     * open it opens the pause menu.
     */
    @Override
    public void onBackPressed() {
        if (MzGameUi.onBack()) return;
        if (!mPauseMenu.onBackPressed()) mPauseMenu.show(false);
    }

    public ChatWindow getChat() {
        return chat;
    }

    public GameSettings getGameSettings() {
        return gameSettings;
    }

    public ControlLayout getControlLayout() {
        return controlLayout;
    }

    /** The server's dialogs are drawn by the engine; this client opens none of its own. */
    public boolean isDialogShowing() {
        return false;
    }

    /** Opens the Android input bar; the entered text goes to target. */
    public void showInputBar(CustomKeyboard.SendTarget target) {
        inputTarget = target;
        inputBar.ShowInputLayout();
    }

    @Override
    public void OnInputEnd(String text) {
        if (inputTarget != null) inputTarget.onSend(text);
    }

    /** A normal exit: the session ends here, so the next start reports no crash. */
    public void exitGame() {
        CrashReporter.sessionEnded(getApplicationContext());
        finish();
    }

    /** Tells the engine that the player list was closed. */
    public native void onTabClose();
}
