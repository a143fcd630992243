package com.meldarex.mobile.game.ui.mz;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.ui.MzStyle;
import com.meldarex.mobile.launcher.mz.MzUi;

import org.json.JSONObject;

/**
 * The MagnoPad tablet: a home screen of app tiles. The sandbox app runs inside the tablet
 * ({@link MzTabletSandbox}); the other apps are game windows, asked for with {@code app} NAME
 * (the garage opens in its "remote" mode), and the tablet closes behind them.
 *
 * <p>Payload keys: {@code tab} app to open (e.g. "sandbox", "garage", "map"), {@code sec} sandbox
 * section to select with it, {@code sb} sandbox data (handed to the sandbox). Actions sent:
 * {@code open} once when shown in game, {@code app} NAME, the sandbox's own actions ({@code data},
 * {@code cmd}, {@code anim}, {@code animstop}, {@code style}, {@code tool}, {@code players}) and
 * {@code close}.
 */
public class MzTabletScreen extends MzGameScreen {

    /** App tiles: key, title, subtitle, tile colour. */
    private static final Object[][] APPS = {
            {"sandbox", "Песочница", "машины, скины, стайлинг, телепорт", 0xFF3C6EFF},
            {"garage", "Гараж", "ваши машины, эвакуатор, GPS", 0xFF2E9E5B},
            {"map", "Карта", "карта штата и метки", 0xFFE0A030}};
    private static final int C_SCREEN = 0xFF0F1014, C_BEZEL = 0xFF05050A;

    private float sdp;
    private Typeface medium, bold;
    private MzTabletSandbox sandbox;
    private View home, sandboxView;
    /** Open app key, null on the home screen. */
    private String app;
    private boolean hello;

    public MzTabletScreen() { }

    /** Filled rounded rectangle; the radius is in pixels. */
    static GradientDrawable round(int argb, float radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(argb);
        d.setCornerRadius(radiusPx);
        return d;
    }

    /** True when a game is attached; the preview runs the apps on demo data. */
    boolean hasGame() {
        return MzGameUi.inGame();
    }

    /** An app's action to the game, on behalf of the tablet window. */
    void action(String action, String data) {
        send(action, data);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        Context ctx = activity;
        sdp = MzSetWidgets.sdp(ctx, 1f);
        medium = font(ctx, R.font.montserrat_medium);
        bold = font(ctx, R.font.montserrat_bold);

        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundColor(0x99000000);

        FrameLayout bezel = new FrameLayout(ctx);
        bezel.setPadding(px(7), px(7), px(7), px(7));
        bezel.setBackground(round(C_BEZEL, px(16)));
        FrameLayout screen = new FrameLayout(ctx);
        screen.setBackground(round(C_SCREEN, px(9)));
        // Children are clipped to the rounded screen.
        screen.setClipToOutline(true);
        bezel.addView(screen, new FrameLayout.LayoutParams(-1, -1));

        home = buildHome(ctx);
        screen.addView(home, new FrameLayout.LayoutParams(-1, -1));

        sandbox = new MzTabletSandbox(this, activity, sdp, medium, bold);
        sandboxView = sandbox.view();
        sandboxView.setVisibility(View.GONE);
        screen.addView(sandboxView, new FrameLayout.LayoutParams(-1, -1));

        root.addView(bezel, new FrameLayout.LayoutParams(px(500), px(285), Gravity.CENTER));
        return root;
    }

    private View buildHome(Context ctx) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(px(15), px(10), px(15), px(15));

        FrameLayout head = new FrameLayout(ctx);
        head.addView(text("MagnoPad", 11, 0xFFFFFFFF, bold),
                new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL));
        ImageView close = new ImageView(ctx);
        close.setImageResource(R.drawable.mz_as_close);
        MzUi.tap(close, this::requestClose);
        head.addView(close, new FrameLayout.LayoutParams(px(20), px(20), Gravity.END | Gravity.CENTER_VERTICAL));
        col.addView(head, new LinearLayout.LayoutParams(-1, px(24)));
        TextView sub = text("Приложения", 7.5f, 0x80FFFFFF, medium);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-2, -2);
        sl.topMargin = px(2); sl.bottomMargin = px(10);
        col.addView(sub, sl);

        LinearLayout tiles = new LinearLayout(ctx);
        tiles.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < APPS.length; i++) {
            final String key = (String) APPS[i][0];
            int color = (Integer) APPS[i][3];
            int fg = MzStyle.onColor(color);
            LinearLayout tile = new LinearLayout(ctx);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.BOTTOM);
            tile.setPadding(px(9), px(8), px(9), px(9));
            tile.setBackground(round(color, px(8)));
            tile.addView(text((String) APPS[i][1], 11, fg, bold));
            TextView d = text((String) APPS[i][2], 6.5f, fg, medium);
            d.setAlpha(0.8f);
            LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(-1, -2);
            dl.topMargin = px(3);
            tile.addView(d, dl);
            MzUi.tap(tile, () -> openApp(key));
            LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, px(80), 1f);
            if (i > 0) tl.leftMargin = px(8);
            tiles.addView(tile, tl);
        }
        col.addView(tiles, new LinearLayout.LayoutParams(-1, -2));
        return col;
    }

    @Override
    protected void onData(JSONObject d, boolean live) {
        // The game learns once that the tablet is up, so it can push the sandbox state.
        if (!hello) {
            hello = true;
            if (hasGame()) send("open", "");
        }
        if (d.has("sb")) sandbox.onData(d);
        String tab = d.optString("tab", "");
        if (!tab.isEmpty()) {
            openApp(tab);
            String sec = d.optString("sec", "");
            if (!sec.isEmpty() && "sandbox".equals(app)) sandbox.select(sec);
        }
    }

    private void openApp(String key) {
        if ("sandbox".equals(key)) {
            if ("sandbox".equals(app)) return;
            app = key;
            home.setVisibility(View.GONE);
            sandboxView.setVisibility(View.VISIBLE);
            sandbox.onShown();
            MzGameUi.log(0, "планшет: приложение sandbox");
            return;
        }
        for (Object[] a : APPS) {
            if (!a[0].equals(key)) continue;
            // Every other app is a game window: ask for it and get out of its way.
            if (!hasGame()) {
                MzGameUi.notify(MzNotify.INFO, "превью: приложение " + a[1], 1500);
                return;
            }
            action("app", key);
            MzGameUi.log(0, "планшет: приложение " + key);
            requestClose();
            return;
        }
        MzGameUi.log(2, "планшет: нет приложения " + key);
    }

    /** Leaves the open app for the home screen (the sandbox's "‹ Назад"). */
    void closeApp() {
        if (app == null) return;
        if ("sandbox".equals(app)) sandbox.onHidden();
        app = null;
        sandboxView.setVisibility(View.GONE);
        home.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean onBack() {
        // Back first hides the sandbox keyboard, then leaves the app; on the home screen the
        // tablet closes.
        if (app == null) return false;
        if ("sandbox".equals(app) && sandbox.onBack()) return true;
        closeApp();
        return true;
    }

    @Override
    protected void onClosed() {
        if ("sandbox".equals(app)) sandbox.onHidden();
    }

    private TextView text(String s, float size, int color, Typeface face) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * sdp);
        t.setTypeface(face);
        t.setIncludeFontPadding(false);
        return t;
    }

    private int px(float v) { return Math.round(v * sdp); }

    /** The font resource, or the default bold face when it can't be loaded. */
    static Typeface font(Context ctx, int id) {
        try { return ResourcesCompat.getFont(ctx, id); }
        catch (Throwable ignored) { return Typeface.DEFAULT_BOLD; }
    }
}
