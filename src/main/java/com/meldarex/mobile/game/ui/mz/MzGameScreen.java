package com.meldarex.mobile.game.ui.mz;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Один экран поверх игры: показывает пришедшие из JSON данные
 * и шлёт действия обратно.
 */
public abstract class MzGameScreen {

    protected Activity activity;
    protected View root;
    private String name;

    /** Создать разметку экрана внутри {@code parent}. */
    protected abstract View onCreateView(LayoutInflater inflater, ViewGroup parent);

    /** Пришли новые данные для экрана. */
    protected abstract void onData(JSONObject data, boolean changed) throws JSONException;

    /** Экран скрыт/уничтожен — снять обработчики, таймеры. */
    protected void onClosed() { }

    /** @return {@code true}, если экран сам справился с системным back. */
    protected boolean onBack() { return false; }

    protected boolean isLocal() { return false; }

    /** Имя экрана. */
    public final String name() { return name; }

    /** Создаёт разметку и добавляет её в {@code parent} скрытой. */
    final void attach(Activity activity, String name, ViewGroup parent) {
        this.activity = activity;
        this.name = name;
        root = onCreateView(activity.getLayoutInflater(), parent);
        // A clickable root keeps touches from reaching the views underneath.
        root.setClickable(true);
        root.setFocusable(true);
        // Attached invisible rather than gone, so it is already laid out when show fades it in.
        root.setVisibility(View.INVISIBLE);
        parent.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    final void show() {
        // Alpha is set to 0 before the view becomes visible so it doesn't flash fully opaque.
        root.setAlpha(0f);
        root.setVisibility(View.VISIBLE);
        root.animate().alpha(1f).setDuration(150).start();
    }

    final void hide() {
        // onClosed runs before the fade, so timers stop at once. The view leaves its parent only
        // after the 120 ms fade, and a hidden screen needs attach again to be reused.
        onClosed();
        View v = root;
        v.animate().alpha(0f).setDuration(120).withEndAction(() -> {
            // The parent check skips removal if the view was already detached.
            if (v.getParent() instanceof ViewGroup)
                ((ViewGroup) v.getParent()).removeView(v);
        }).start();
    }

    protected final void send(String action, String param) {
        MzGameUi.send(name, action, param);
    }

    /** Отправить «close» и закрыть экран локально. */
    public void requestClose() {
        // The game is told first, then the screen closes locally without waiting for a reply.
        send("close", "");
        MzGameUi.closeLocal(this);
    }

    /** Хелпер — вытащить вью из собственного корня. */
    protected final <T extends View> T find(int id) {
        return root.findViewById(id);
    }
}
