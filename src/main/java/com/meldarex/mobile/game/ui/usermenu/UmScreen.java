/*
 * Provides the shared shell for user-menu screens. onCreateView stacks a cropped background, a
 * fractional layout frame, a header row and a body container, then asks the subclass for its body
 * view. Data arrives through the final onData, which either forwards it to onServer or, when
 * nothing came, sends an "open" request and feeds onServer an empty root followed by optional demo
 * JSON. The header's back arrow closes only this screen, while the close icon also closes the
 * screen registered under UmScreens.MENU. Subclasses supply title, buildBody and onServer, and may
 * override wantsServer and openArg.
 */
package com.meldarex.mobile.game.ui.usermenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.ui.mz.MzGameScreen;
import com.meldarex.mobile.game.ui.mz.MzUserMenuBridge;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** База экранов пользовательского меню: шапка (стрелка · заголовок · правый слот · крестик). */
abstract class UmScreen extends MzGameScreen {
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    protected final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Created at the start of onCreateView, before buildHeader and buildBody run, so it is null
     * until the view is built.
     */
    protected UmKit k;
    protected FrameLayout body;
    /**
     * Created in buildHeader, which runs before buildBody, so subclasses can already add buttons
     * to it from buildBody.
     */
    protected LinearLayout headerRight; // кнопки справа в шапке (по умолчанию пусто)
    private TextView titleView;

    protected abstract String title();

    /** Тело экрана. Вызывается после построения шапки и body. */
    protected abstract View buildBody();

    /** Запрашивать ли данные у сервера при открытии (false - только демо/заглушка). */
    protected boolean wantsServer() {
        return true;
    }

    /** Экран работает локально. */
    @Override protected boolean isLocal() {
        return true;
    }

    /** Меняет заголовок в шапке. */
    protected void setTitle(String t) {
        // Before the header exists titleView is null and the call does nothing; the Russian locale
        // gives the same casing used for the initial title.
        if (titleView != null) titleView.setText(t.toUpperCase(new Locale("ru")));
    }

    /** Пришли данные (живые/демо) - раскладываем по полям. */
    protected abstract void onServer(JSONObject root, boolean demo) throws JSONException;

    /** Аргумент запроса у сервера. */
    protected String openArg() {
        return "";
    }

    @Override
    protected final void onData(JSONObject root, boolean hadHost) throws JSONException {
        // Host data or any non-empty root goes straight to onServer, with hadHost passed as the
        // second argument.
        if (hadHost || root.length() != 0) {
            onServer(root, hadHost);
            return;
        }
        // Данных нет: запрашиваем их у сервера (если экран это умеет), затем демо для вида.
        if (wantsServer()) send("open", openArg());
        onServer(root, false);
        // In the game the lookup is skipped and the empty string suppresses the second call.
        // Example: outside the game, for a screen whose name() is um_gps, onServer first gets the
        // empty root with false, then the parsed GPS demo with true.
        String demo = MzUserMenuBridge.inGame() ? "" : UmScreens.demo(name()); // в игре демо отключено
        if (!demo.isEmpty()) onServer(new JSONObject(demo), true);
    }

    protected void toast(int type, String msg) {
        MzUserMenuBridge.notify(type, msg);
    }

    protected void closeAll() { // крестик: закрыть и экран, и меню
        // Closes this screen first, then the menu it was opened from.
        requestClose();
        MzUserMenuBridge.close(UmScreens.MENU);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        Activity ctx = activity;
        k = new UmKit(ctx);
        FrameLayout host = new FrameLayout(ctx);

        ImageView bg = new ImageView(ctx);
        bg.setImageResource(R.drawable.mz_um_back);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        host.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        UmPercent frame = new UmPercent(ctx);
        host.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // шапка и тело размещаются в долях экрана
        frame.addView(buildHeader(ctx), new UmPercent.LP(0.0466f, 0.0350f, 0.9534f, 0.135f));
        body = new FrameLayout(ctx);
        frame.addView(body, new UmPercent.LP(0.0466f, 0.16f, 0.9534f, 0.955f));
        // buildBody runs only after k, titleView, headerRight and body exist, so a subclass can
        // use all of them while building.
        body.addView(buildBody(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return host;
    }

    private View buildHeader(Context ctx) {
        LinearLayout h = new LinearLayout(ctx);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);

        Arrow back = new Arrow(ctx);
        // The back button is a square 22 units on a side, converted to pixels by k.
        int b = k.px(22f);
        h.addView(back, new LinearLayout.LayoutParams(b, b));
        MzUi.tap(back, this::requestClose);

        titleView = k.line(title().toUpperCase(new Locale("ru")), 13f, Color.WHITE, k.black);
        // Zero width with weight 1 makes the title take whatever space the arrow, right slot and
        // close icon leave, so those keep their own sizes.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tlp.leftMargin = k.px(9f);
        h.addView(titleView, tlp);

        headerRight = new LinearLayout(ctx); // дополнительные кнопки справа. По умолчанию пусто
        headerRight.setOrientation(LinearLayout.HORIZONTAL);
        headerRight.setGravity(Gravity.CENTER_VERTICAL);
        h.addView(headerRight, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView x = new ImageView(ctx); // PNG-крестик, закрывает сразу и меню, и экран
        x.setImageResource(R.drawable.mz_um_close);
        x.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams xlp = new LinearLayout.LayoutParams(k.px(25f), k.px(25f));
        xlp.leftMargin = k.px(10f);
        h.addView(x, xlp);
        MzUi.tap(x, this::closeAll);
        return h;
    }

    /** Стрелка назад: светлый круг с тёмной ломаной. */
    static final class Arrow extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path p = new Path();

        Arrow(Context c) {
            super(c);
            fill.setColor(0xFFF2F2F2);   // серо-белый
            line.setColor(0xFF1B1B1F);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeCap(Paint.Cap.ROUND);
            line.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // Everything scales from r, half the smaller side, so the arrow stays round in a
            // non-square view. Example: a 44×44 px view gives r 22, a circle of radius 19.8 and a
            // stroke width of 3.08.
            float r = Math.min(w, h) / 2f;
            float cx = w / 2f, cy = h / 2f;
            c.drawCircle(cx, cy, r * 0.9f, fill);
            line.setStrokeWidth(r * 0.14f);
            p.reset();
            // The chevron runs from upper right to a tip left of centre and back to lower right.
            // With r 22 and centre 22, the tip is at x 17.16 and the ends are at x 24.64, y 14.96
            // and 29.04.
            p.moveTo(cx + r * 0.12f, cy - r * 0.32f);
            p.lineTo(cx - r * 0.22f, cy);
            p.lineTo(cx + r * 0.12f, cy + r * 0.32f);
            c.drawPath(p, line);
        }
    }
}
