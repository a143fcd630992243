/*
 * Builds the player menu entirely in code: a full-screen background, a top row with a daily-login
 * button, three pills and a close button, and a body with a character card, a shop/inventory
 * column, a three-by-two tile grid and a strip of three chips. Every clickable element except the
 * close button passes its string id to tile(String), which opens a local screen, asks the server
 * through MzUserMenuBridge, or reports that the section is not ready. onData feeds JSON frames
 * into apply, which writes into views kept as fields, so onCreateView must have run before any
 * frame is applied. Tile and Bar are custom views that position a figure by fractions and draw
 * experience progress.
 */
package com.meldarex.mobile.game.ui.usermenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.ui.MzStyle;
import com.meldarex.mobile.game.ui.mz.MzGameScreen;
import com.meldarex.mobile.game.ui.mz.MzGameUi;
import com.meldarex.mobile.game.ui.mz.MzUserMenuBridge;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * «Меню игрока».
 */
public class UserMenuScreen extends MzGameScreen {

    /** x0,x1,y0,y1 — положение фигуры в долях своей плитки. */
    static final class Fig {
        final String key;
        final float x0;
        final float y0;
        final float x1;
        final float y1;

        /**
         * Parameters come in the order x0, x1, y0, y1, which differs from the field order, so new
         * Fig("donate", 0.50f, 1.0f, 0.06f, 1.0f) gives x0=0.50, x1=1.0, y0=0.06, y1=1.0.
         */
        Fig(String key, float x0, float x1, float y0, float y1) {
            this.key = key;
            this.x0 = x0;
            this.x1 = x1;
            this.y0 = y0;
            this.y1 = y1;
        }
    }

    /**
     * Looked up by key when a tile is built, and every tile id built by this screen has an entry
     * here. An x1 of 1.0 pins the figure to the tile's right edge. anims (0.98) and phone (0.94)
     * fall below the 0.999 threshold in figRect, so their figures are centred in their band
     * instead.
     */
    private static final Fig[] FIGS = {
            new Fig("donate", 0.50f, 1.0f, 0.06f, 1.0f),
            new Fig("inventory", 0.62f, 1.0f, 0.06f, 1.0f),
            new Fig("family", 0.42f, 1.0f, 0.42f, 1.0f),
            new Fig("fraction", 0.42f, 1.0f, 0.46f, 1.0f),
            new Fig("arena", 0.52f, 1.0f, 0.30f, 1.0f),
            new Fig("gps", 0.42f, 1.0f, 0.40f, 1.0f),
            new Fig("anims", 0.52f, 0.98f, 0.26f, 0.98f),
            new Fig("phone", 0.62f, 0.94f, 0.34f, 1.0f)
    };

    /**
     * Created first in onCreateView; every builder below uses it for sizes and text, so nothing
     * may be built before it is set.
     */
    private UmKit kit;
    /**
     * Filled by the tile builder keyed by id; a second tile with the same id would replace the
     * first here.
     */
    private final Map<String, Tile> tiles = new HashMap<>();
    private TextView dayText;
    private TextView dailyDot;
    private TextView questsBadge;
    private android.widget.ImageView portrait;
    private TextView charName;
    private TextView charLevel;
    private TextView xpText;
    private Bar xpBar;
    private UmPercent.Ring invRing;
    private TextView invText;
    private TextView famDesc;
    private TextView orgDesc;
    /**
     * Starts at -2 so that the first showSkin(-1) call from buildChar differs from it and actually
     * draws the silhouette instead of returning early.
     */
    private int shownSkin = -2;
    /**
     * Makes apply log its first frame only once per screen instance.
     */
    private boolean told;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        Activity a = activity;
        // kit must be assigned before buildTop and buildBody, which read it for every size.
        kit = new UmKit(a);

        FrameLayout root = new FrameLayout(a);

        ImageView back = new ImageView(a);
        back.setImageResource(R.drawable.mz_um_back);
        back.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The background image is added first so it sits behind the frame and crops to fill the
        // whole root.
        root.addView(back, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // каркас: верхний ярус с кнопками, тело ниже
        UmPercent frame = new UmPercent(a);
        root.addView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The top row and the body share the same first and third fractions, so their left and
        // right edges line up.
        frame.addView(buildTop(a), new UmPercent.LP(
                0.0466f, 0.0411f, 0.9534f, 0.1318f));
        frame.addView(buildBody(a), new UmPercent.LP(
                0.0466f, 0.1712f, 0.9534f, 0.955f));
        return root;
    }

    // ================= верхний ярус =================

    private View buildTop(Context ctx) {
        // Children run left to right: daily button, three pills, a weighted spacer, then the close
        // button.
        LinearLayout top = new LinearLayout(ctx);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        // ежедневный вход — первым
        LinearLayout daily = new LinearLayout(ctx);
        daily.setOrientation(LinearLayout.HORIZONTAL);
        daily.setGravity(Gravity.CENTER_VERTICAL);
        daily.setPadding(kit.px(10), 0, kit.px(10), 0);
        daily.setBackground(kit.box(0xb312140f, 0xffb6ff3c, 1, 5));
        // One colour shared by the daily button's border, icon and label.
        int mint = 0xffb6ff3c;
        daily.addView(icon(ctx, R.drawable.mz_um_ic_prizes, mint),
                iconLp(11));
        daily.addView(kit.line("ЕЖЕДНЕВНЫЙ ВХОД", 7, mint, kit.black),
                marginLeft(ViewGroup.LayoutParams.WRAP_CONTENT, kit.px(5)));
        View sep = new View(ctx);
        sep.setBackgroundColor(MzStyle.accent(85));
        // Math.max keeps the separator at least one pixel wide even when px(1) rounds down to
        // zero.
        LinearLayout.LayoutParams sepLp = new LinearLayout.LayoutParams(
                Math.max(1, kit.px(1)), kit.px(12));
        sepLp.leftMargin = kit.px(7);
        sepLp.rightMargin = kit.px(7);
        daily.addView(sep, sepLp);
        // Placeholder text until apply writes the day number.
        dayText = kit.line("ЗАГРУЗКА..", 7, 0xffffffff, kit.black);
        daily.addView(dayText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Hidden until apply sees a positive dclaim value.
        dailyDot = dot(ctx, "");
        daily.addView(dailyDot, marginLeft(kit.px(6), kit.px(5)));
        dailyDot.setVisibility(View.GONE);
        top.addView(daily, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        MzUi.click(daily, () -> tile("daily"));

        top.addView(pill(ctx, "promo", R.drawable.mz_um_ic_promo, "ПРОМОКОД", null),
                pillLp());
        top.addView(pill(ctx, "prizes", R.drawable.mz_um_ic_prizes, "ПРИЗЫ", null),
                pillLp());
        // Kept as a field and passed into the quests pill so apply can later set its count and
        // visibility.
        questsBadge = dot(ctx, "");
        questsBadge.setVisibility(View.GONE);
        top.addView(pill(ctx, "quests", R.drawable.mz_um_ic_quests, "ЗАДАНИЯ", questsBadge),
                pillLp());

        // резинка, чтобы крестик ушёл к правому краю
        View gap = new View(ctx);
        // Zero width with weight 1 takes all the spare width, pushing the close button to the
        // right end.
        top.addView(gap, new LinearLayout.LayoutParams(0, 1, 1f));

        ImageView x = new ImageView(ctx);
        x.setImageResource(R.drawable.mz_um_close);
        x.setScaleType(ImageView.ScaleType.FIT_CENTER);
        top.addView(x, new LinearLayout.LayoutParams(kit.px(25), kit.px(25)));
        // Goes through the overridden requestClose, so screens opened from the menu close too.
        MzUi.tap(x, this::requestClose);
        return top;
    }

    /**
     * Builds a rounded pill with a dark-tinted icon, a label and an optional badge after the
     * label; a tap routes id to tile(String).
     */
    private View pill(Context ctx, String id, int iconRes, String text, TextView badge) {
        LinearLayout pill = new LinearLayout(ctx);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(kit.px(10), 0, kit.px(10), 0);
        pill.setBackground(MzStyle.primary(kit.sdp * 5));

        pill.addView(icon(ctx, iconRes, 0xff12140f), iconLp(10));
        pill.addView(kit.line(text, 7, 0xff12140f, kit.black),
                marginLeft(ViewGroup.LayoutParams.WRAP_CONTENT, kit.px(5)));
        if (badge != null) {
            pill.addView(badge, marginLeft(kit.px(9), kit.px(5)));
        }
        MzUi.click(pill, () -> tile(id));
        return pill;
    }

    /**
     * Fills the row's height and leaves a 6-unit gap to the previous item.
     */
    private LinearLayout.LayoutParams pillLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = kit.px(6);
        return lp;
    }

    /**
     * mutate gives this view its own drawable state, so the tint does not spread to other users of
     * the same resource.
     */
    private ImageView icon(Context ctx, int res, int tint) {
        ImageView v = new ImageView(ctx);
        Drawable d = ctx.getResources().getDrawable(res, null).mutate();
        d.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        v.setImageDrawable(d);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return v;
    }

    /**
     * Square size in kit units; for example iconLp(11) gives px(11) by px(11).
     */
    private LinearLayout.LayoutParams iconLp(float spSize) {
        return new LinearLayout.LayoutParams(kit.px(spSize), kit.px(spSize));
    }

    /**
     * Height always equals the width argument, since both branches yield w: marginLeft(kit.px(6),
     * kit.px(5)) gives a px(6) square with a px(5) left margin, and WRAP_CONTENT gives wrap in
     * both directions.
     */
    private LinearLayout.LayoutParams marginLeft(int w, int margin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w,
                w == ViewGroup.LayoutParams.WRAP_CONTENT
                        ? ViewGroup.LayoutParams.WRAP_CONTENT : w);
        lp.leftMargin = margin;
        return lp;
    }

    /**
     * Red rounded badge; the minimum width keeps a single character from collapsing into a narrow
     * sliver.
     */
    private TextView dot(Context ctx, String text) {
        TextView t = kit.text(text, 6, 0xffffffff, kit.black);
        t.setGravity(Gravity.CENTER);
        t.setBackground(UmKit.round(0xffe5343a, kit.sdp * 50));
        t.setMinWidth(kit.px(9));
        return t;
    }

    // ================= центральное тело =================

    private View buildBody(Context ctx) {
        // The -1 and -2 values used in layout params throughout are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);

        LinearLayout row = row(ctx);
        // The three column weights 0.235, 0.345 and 0.42 add up to 1, so they split whatever width
        // the fixed gaps leave.
        row.addView(buildChar(ctx), new LinearLayout.LayoutParams(0, -1, 0.235f));
        row.addView(new View(ctx), new LinearLayout.LayoutParams(gap(), -1));
        row.addView(buildCenter(ctx), new LinearLayout.LayoutParams(0, -1, 0.345f));
        row.addView(new View(ctx), new LinearLayout.LayoutParams(gap(), -1));
        row.addView(buildGrid(ctx), new LinearLayout.LayoutParams(0, -1, 0.42f));
        // Zero height with weight 1 lets the row take all the height not used by the gap and the
        // fixed-height strip.
        body.addView(row, new LinearLayout.LayoutParams(-1, 0, 1f));

        body.addView(new View(ctx), new LinearLayout.LayoutParams(-1, gap()));
        body.addView(buildStrip(ctx), new LinearLayout.LayoutParams(-1, kit.px(29)));
        return body;
    }

    /**
     * One spacing value used for every gap between cards, tiles and chips.
     */
    private int gap() {
        return kit.px(8);
    }

    private View buildChar(Context ctx) {
        FrameLayout card = new FrameLayout(ctx);
        // Gradient background runs top to bottom; the stroke goes on the foreground so it is drawn
        // above the card's children.
        GradientDrawable gv = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xe0263216, 0xe0171c12, 0xf012140f});
        gv.setCornerRadius(kit.sdp * 3);
        card.setBackground(gv);
        card.setForeground(kit.box(0, MzStyle.accent(140), 1, 3));
        // Clips children, such as the glow, to the same rounded corners as the background.
        roundClip(card);

        // радиальная подсветка за портретом
        View glow = new View(ctx);
        GradientDrawable rg = new GradientDrawable();
        rg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        rg.setColors(new int[]{MzStyle.accent(80), MzStyle.accent(0)});
        rg.setGradientCenter(0.5f, 0.52f);
        // The radius is in pixels from kit, centred slightly below the card's middle behind the
        // portrait.
        rg.setGradientRadius(kit.px(78));
        glow.setBackground(rg);
        card.addView(glow, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout col = column(ctx);
        col.setPadding(kit.px(9), kit.px(8), kit.px(9), kit.px(9));

        TextView title = kit.text("ПЕРСОНАЖ", 15, 0xffb6ff3c, kit.black);
        title.setShadowLayer(kit.sdp * 2, 0, kit.sdp * 0.5f, 0x80000000);
        // fitWidth is applied to the title here and to every tile title.
        UmKit.fitWidth(title);
        col.addView(title, new LinearLayout.LayoutParams(-1, -2));

        // Shows generic text until apply receives a non-empty name.
        charName = kit.line("Статистика персонажа", 8,
                0x99ffffff, kit.medium);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(-1, -2);
        nameLp.topMargin = kit.px(2.5f);
        col.addView(charName, nameLp);

        portrait = new android.widget.ImageView(ctx);
        portrait.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams pt = new LinearLayout.LayoutParams(-1, 0, 1f);
        pt.topMargin = kit.px(4);
        pt.bottomMargin = kit.px(6);
        col.addView(portrait, pt);
        // Must run after portrait is assigned, since showSkin writes into it.
        showSkin(-1);

        LinearLayout stats = row(ctx);
        stats.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout lvl = column(ctx);
        lvl.setGravity(Gravity.CENTER);
        lvl.setBackground(MzStyle.primary(kit.sdp * 5));
        charLevel = kit.text("1", 11, 0xff12140f, kit.black);
        charLevel.setGravity(Gravity.CENTER);
        lvl.addView(charLevel, new LinearLayout.LayoutParams(-2, -2));
        lvl.addView(kit.text("УР.", 5.5f, 0xff12140f, kit.black),
                new LinearLayout.LayoutParams(-2, -2));
        // Fixed square level badge; the experience column beside it takes the remaining width by
        // weight.
        stats.addView(lvl, new LinearLayout.LayoutParams(kit.px(25), kit.px(25)));

        LinearLayout xc = column(ctx);
        LinearLayout xp = row(ctx);
        xp.setGravity(Gravity.BOTTOM);
        xp.addView(kit.line("ОПЫТ", 6.5f, 0x99ffffff, kit.bold),
                new LinearLayout.LayoutParams(0, -2, 1f));
        xpText = kit.line("0 / 0", 7, 0xffffffff, kit.bold);
        xp.addView(xpText, new LinearLayout.LayoutParams(-2, -2));
        xc.addView(xp, new LinearLayout.LayoutParams(-1, -2));
        xpBar = new Bar(ctx);
        LinearLayout.LayoutParams xbLp = new LinearLayout.LayoutParams(-1, kit.px(5));
        xbLp.topMargin = kit.px(3);
        xc.addView(xpBar, xbLp);
        LinearLayout.LayoutParams xcLp = new LinearLayout.LayoutParams(0, -2, 1f);
        xcLp.leftMargin = kit.px(7);
        stats.addView(xc, xcLp);
        col.addView(stats, new LinearLayout.LayoutParams(-1, -2));

        card.addView(col, new FrameLayout.LayoutParams(-1, -1));
        // The whole card opens the character screen through tile("character").
        MzUi.click(card, () -> tile("character"));
        return card;
    }

    /** Подстановка скина: картинкой из ресурсов или силуэтом. */
    private void showSkin(int skin) {
        // Returning on an unchanged skin keeps repeated frames from decoding and trimming the
        // bitmap again.
        if (skin == shownSkin) {
            return;
        }
        shownSkin = skin;
        // The drawable is found by the name mz_shop_skin_<skin>. getIdentifier returns 0 when no
        // such resource exists, and negative skins skip the lookup, so both cases fall through to
        // the silhouette.
        int id = skin >= 0
                ? activity.getResources().getIdentifier(
                "mz_shop_skin_" + skin, "drawable", activity.getPackageName())
                : 0;
        if (id != 0) {
            portrait.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            // The decoded skin is trimmed to its opaque area before display, so transparent
            // margins do not shrink it inside FIT_CENTER.
            portrait.setImageBitmap(trim(BitmapFactory.decodeResource(activity.getResources(), id)));
            MzUserMenuBridge.log(1, "портрет: скин " + skin);
        } else {
            android.graphics.drawable.Drawable d = activity.getResources()
                    .getDrawable(R.drawable.mz_um_character_fig, null).mutate();
            // Silhouette is tinted with the accent and anchored to the bottom with FIT_END.
            d.setColorFilter(MzStyle.accent(0x99), PorterDuff.Mode.SRC_IN);
            portrait.setScaleType(android.widget.ImageView.ScaleType.FIT_END);
            portrait.setImageDrawable(d);
            // Logs only when a real skin id had no picture; the -1 default stays silent.
            if (skin >= 0) {
                MzUserMenuBridge.log(0,
                        "портрет: картинки скина " + skin + " нет, силуэт");
            }
        }
    }

    /**
     * Обрезка по непрозрачному содержимому.
     */
    private static Bitmap trim(Bitmap src) {
        // A null bitmap, as decodeResource can return, passes straight through.
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        // Reads every pixel into one array of width times height ints.
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        // Bounds start inverted (left at width, right at -1) so the first opaque pixel sets all
        // four.
        int l = w, r = -1, t = h, b = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // >>> 24 takes the alpha byte of the ARGB pixel; alpha above 16 counts as content,
                // so faint fringes are cut away.
                if ((px[y * w + x] >>> 24) > 16) {
                    if (x < l) {
                        l = x;
                    }
                    if (x > r) {
                        r = x;
                    }
                    if (y < t) {
                        t = y;
                    }
                    if (y > b) {
                        b = y;
                    }
                }
            }
        }
        // A fully transparent bitmap leaves the bounds inverted and is returned unchanged.
        if (r < l || b < t) {
            return src;
        }
        // The bounds are inclusive, hence the +1: opaque columns 10 through 89 give a width of 80.
        return Bitmap.createBitmap(src, l, t, r - l + 1, b - t + 1);
    }

    private void roundClip(View v) {
        // Same 3-unit radius as the card's gradient corners, so the clip matches the drawn shape.
        final float r = kit.sdp * 3;
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
            }
        });
        v.setClipToOutline(true);
    }

    private View buildCenter(Context ctx) {
        LinearLayout col = column(ctx);
        // The shop tile gets weight 1.1 against 1 for inventory, making it slightly taller.
        col.addView(tile(ctx, "donate", "магазин",
                        0xffb6ff3c, 0x99b6ff3c,
                        "Скины, машины,\nкейсы и MG", 15, 8.5f),
                new LinearLayout.LayoutParams(-1, 0, 1.1f));
        col.addView(new View(ctx), new LinearLayout.LayoutParams(-1, gap()));

        Tile inv = tile(ctx, "inventory", "инвентарь",
                0xffff8a4a, 0x80a43917,
                "Предметы, одежда\nи вещи", 15, 8.5f);
        col.addView(inv, new LinearLayout.LayoutParams(-1, 0, 1f));

        // кольцо заполнения — на плитке инвентаря
        invRing = new UmPercent.Ring(ctx, 0x26ffffff, 0xffff8a4a, kit.px(1), kit.px(2));
        invText = kit.text("0/0", 6, 0xffff8a4a, kit.black);
        inv.addRing(invRing, invText, null);
        return col;
    }

    private View buildGrid(Context ctx) {
        LinearLayout col = column(ctx);
        // три ряда по две плитки
        String[][] rows = {{"family", "семья", "Вы не состоите\nв семье"},
                {"fraction", "организация", "Вы не состоите\nв организации"},
                {"arena", "арена", "Быстрые игры\nс другими игроками"},
                {"gps", "навигатор", "Места\nи маршруты"},
                {"anims", "анимации", "Жесты, позы\nи танцы"},
                {"phone", "планшет", "MagnoPad:\nприложения"}};
        int[][] tint = {{0xff70ce36, 0x804da417}, {0xff5b7dff, 0x801736a4},
                {0xffe899ec, 0x80ff0ce7}, {0xff36cec5, 0x8017a49b},
                {0xffff5a5a, 0x80ff3636}, {0xff36ce85, 0x8036ff9f}};
        for (int i = 0; i < 3; i++) {
            // Gaps are inserted only between rows and between the two tiles of a row, never at the
            // edges.
            if (i > 0) {
                col.addView(new View(ctx), new LinearLayout.LayoutParams(-1, gap()));
            }
            LinearLayout r = row(ctx);
            for (int c = 0; c < 2; c++) {
                int n = i * 2 + c;
                if (c > 0) {
                    r.addView(new View(ctx), new LinearLayout.LayoutParams(gap(), -1));
                }
                r.addView(tile(ctx, rows[n][0], rows[n][1],
                                tint[n][0], tint[n][1], rows[n][2], 11, 7),
                        new LinearLayout.LayoutParams(0, -1, 1f));
            }
            col.addView(r, new LinearLayout.LayoutParams(-1, 0, 1f));
        }
        // Read after the loop has built the tiles; both have a description, so desc is non-null
        // here.
        famDesc = tiles.get("family").desc;
        orgDesc = tiles.get("fraction").desc;
        return col;
    }

    private View buildStrip(Context ctx) {
        // Three chips with equal weight split the strip's width between two fixed gaps.
        LinearLayout strip = row(ctx);
        strip.addView(chip(ctx, "complaints", "жалобы", "На нарушителя правил",
                        0xffff4f73, R.drawable.mz_ic_rm_shield),
                new LinearLayout.LayoutParams(0, -1, 1f));
        strip.addView(new View(ctx), new LinearLayout.LayoutParams(gap(), -1));
        strip.addView(chip(ctx, "report", "репорт", "Вопрос администрации",
                        0xffd0d0d0, R.drawable.mz_ic_support),
                new LinearLayout.LayoutParams(0, -1, 1f));
        strip.addView(new View(ctx), new LinearLayout.LayoutParams(gap(), -1));
        strip.addView(chip(ctx, "settings", "настройки", "Графика, звук, управление",
                        0xff4fb3ff, R.drawable.mz_ic_settings),
                new LinearLayout.LayoutParams(0, -1, 1f));
        return strip;
    }

    private View chip(Context ctx, String id, String title, String sub, int accent, int iconRes) {
        LinearLayout chip = row(ctx);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(kit.px(6), 0, kit.px(8), 0);

        // подсветка цветом раздела, переходящая в тёмный фон
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{(accent & 0x00ffffff) | 0x33000000, 0xb312140f});
        g.setCornerRadius(kit.sdp * 3);
        g.setStroke(Math.max(1, kit.px(1)), (accent & 0x00ffffff) | 0x66000000);
        chip.setBackground(g);

        FrameLayout box = new FrameLayout(ctx);
        box.setBackground(UmKit.round((accent & 0x00ffffff) | 0x2e000000, kit.sdp * 4));
        ImageView ic = icon(ctx, iconRes, accent);
        box.addView(ic, new FrameLayout.LayoutParams(kit.px(12), kit.px(12), Gravity.CENTER));
        chip.addView(box, new LinearLayout.LayoutParams(kit.px(19), kit.px(19)));

        LinearLayout text = column(ctx);
        text.setGravity(Gravity.CENTER_VERTICAL);
        // The Russian locale makes the upper-case title independent of the device language.
        text.addView(kit.line(title.toUpperCase(new Locale("ru")), 9, accent, kit.black),
                new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams sub2 = new LinearLayout.LayoutParams(-2, -2);
        sub2.topMargin = kit.px(1.5f);
        text.addView(kit.line(sub, 6.5f, 0x99ffffff, kit.medium), sub2);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1f);
        tp.leftMargin = kit.px(6);
        chip.addView(text, tp);

        // Trailing arrow icon, dimmed to 40% white.
        chip.addView(icon(ctx, R.drawable.mz_ic_set_next, 0x66ffffff), iconLp(10));
        MzUi.click(chip, () -> tile(id));
        return chip;
    }

    private LinearLayout column(Context ctx) {
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        return c;
    }

    private LinearLayout row(Context ctx) {
        LinearLayout r = new LinearLayout(ctx);
        r.setOrientation(LinearLayout.HORIZONTAL);
        return r;
    }

    // ================= плитка =================

    private Tile tile(Context ctx, String id, String title, int titleColor, int stroke,
                      String desc, float titleSp, float descSp) {
        // Linear scan over FIGS; if a key appeared twice the last entry would win, and an id with
        // no entry leaves spec null, which gives a tile with no figure.
        Fig spec = null;
        for (Fig f : FIGS) {
            if (f.key.equals(id)) {
                spec = f;
            }
        }
        Tile tile = new Tile(ctx, kit, id, spec, stroke);

        // The title is upper-cased with the Russian locale, the same way as the chip titles.
        TextView t = kit.text(title.toUpperCase(new Locale("ru")),
                titleSp, titleColor, kit.black);
        t.setShadowLayer(kit.sdp * 2, 0, kit.sdp * 0.5f, 0x80000000);
        UmKit.fitWidth(t);
        tile.text.addView(t, new LinearLayout.LayoutParams(-1, -2));
        if (desc != null) {
            TextView dsc = kit.text(desc, descSp, 0x99ffffff, kit.medium);
            dsc.setShadowLayer(kit.sdp * 2, 0, kit.sdp * 0.5f, 0xa0000000);
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1, -2);
            dp.topMargin = kit.px(2.5f);
            tile.text.addView(dsc, dp);
            // Kept on the tile so buildGrid can hand the family and organisation descriptions to
            // apply.
            tile.desc = dsc;
        }
        tiles.put(id, tile);
        // The tile itself is the click target, so a tap anywhere on it, including over the text,
        // routes the id.
        MzUi.click(tile, () -> tile(id));
        return tile;
    }

    // ================= навигация =================

    private void tile(String id) {
        // Every id is logged before dispatch. Shop, inventory, tablet, arena and settings close
        // the menu first and then open their target. The other ids open a local screen over the
        // menu, and an unknown id does nothing.
        MzUserMenuBridge.log(0, "плитка " + id);
        switch (id) {
            case "donate":
                requestClose();
                openForeign("shop", "shop");
                return;
            case "inventory":
                requestClose();
                openForeign("inventory", "inventory");
                return;
            case "phone":
                requestClose();
                // A null server screen means the tablet is never requested from the server; it is
                // either local or reported as not ready.
                openForeign("tablet", null);
                return;
            case "report":
                MzGameUi.openLocal("um_rep", "");
                return;
            case "fraction":
                MzGameUi.openLocal("um_org", "");
                return;
            case "family":
                MzGameUi.openLocal("um_family", "");
                return;
            case "character":
                MzGameUi.openLocal("um_char", "");
                return;
            case "gps":
                MzGameUi.openLocal("um_gps", "");
                return;
            case "arena":
                requestClose();
                MzUserMenuBridge.send("arena", "open", "");
                return;
            case "quests":
                MzGameUi.openLocal("um_quests", "");
                return;
            case "settings":
                requestClose();
                // Settings use a registered local screen when one exists, and otherwise ask the
                // bridge for the stock pause screen.
                if (MzGameUi.isRegistered("settings")) {
                    MzGameUi.openLocal("settings", "");
                } else {
                    MzUserMenuBridge.send("pause", "stock", "");
                }
                return;
            case "anims":
                MzGameUi.openLocal("um_anims", "");
                return;
            case "daily":
                MzGameUi.openLocal("um_daily", "");
                return;
            case "promo":
                MzGameUi.openLocal("um_promo", "");
                return;
            case "prizes":
                MzGameUi.openLocal("um_prizes", "");
                return;
            case "complaints":
                MzGameUi.openLocal("um_cmp", "");
                return;
            default:
        }
    }

    /**
     * Есть локальный экран — открываем его. Нет, но в игре и известен экран сервера —
     * просим сервер его показать. Иначе сообщаем, что раздел не готов.
     */
    private void openForeign(String localId, String serverScreen) {
        // Checked in order: a local screen wins, then a server request when a server screen is
        // named and the game is running, then a not-ready notice.
        if (MzGameUi.isRegistered(localId)) {
            MzGameUi.openLocal(localId, "");
            MzUserMenuBridge.log(1, "открыт экран " + localId);
            return;
        }
        if (serverScreen != null && MzUserMenuBridge.inGame()) {
            MzUserMenuBridge.send(serverScreen, "open", "");
            MzUserMenuBridge.log(0,
                    "экрана " + localId + " у клиента нет - спросил сервер");
            return;
        }
        MzUserMenuBridge.notify(MzUserMenuBridge.N_INFO, "Раздел еще не готов");
        MzUserMenuBridge.log(2, "экрана " + localId + " нет");
    }

    // ================= данные =================

    @Override
    protected void onData(JSONObject d, boolean local) {
        // Only a non-local frame with no keys is treated as a request. Any other frame, including
        // an empty local one, is applied directly.
        if (!local && d.length() == 0) {
            // пустой кадр: просим данные у сервера, а вне игры сразу показываем болванку
            send("open", "");
            if (!MzUserMenuBridge.inGame()) {
                try {
                    // Outside the game the demo payload fills the views right away; any parse
                    // failure is swallowed and leaves the views as they were.
                    apply(new JSONObject(UmScreens.demo("user_menu")));
                } catch (Exception ignored) {
                }
            }
            return;
        }
        apply(d);
    }

    private void apply(JSONObject d) {
        if (!told) {
            told = true;
            MzUserMenuBridge.log(1,
                    "меню открыто (своя раскладка), данные сервера пришли");
        }
        // Every key has a default, so a partial frame resets missing values instead of keeping old
        // ones.
        int day = d.optInt("day", 1);
        dayText.setText(day + " ДЕНЬ");
        // The daily dot shows only for a positive dclaim.
        dailyDot.setVisibility(d.optInt("dclaim", 0) > 0 ? View.VISIBLE : View.GONE);

        int qc = d.optInt("quests", 0);
        // A zero or missing count clears and hides the badge.
        questsBadge.setText(qc > 0 ? String.valueOf(qc) : "");
        questsBadge.setVisibility(qc > 0 ? View.VISIBLE : View.GONE);

        // need is clamped to at least 1 so the division never divides by zero, and xp to at least
        // 0. For example xp=250 and need=1000 give 0.25, while xp above need is clamped to 1 by
        // Bar.setProgress.
        int next = Math.max(1, d.optInt("need", 1));
        int xp = Math.max(0, d.optInt("xp", 0));
        charLevel.setText(String.valueOf(d.optInt("lvl", 1)));
        xpText.setText(UmKit.money(xp) + " / " + UmKit.money(next));
        xpBar.setProgress(xp / (float) next);

        String n = d.optString("name", "");
        // Underscores in the name become spaces, so "a_b" is shown as "a b". An empty name
        // restores the generic caption.
        charName.setText(n.isEmpty() ? "Статистика персонажа" : n.replace('_', ' '));
        // есть скин — портрет по картинке, нет — силуэт
        showSkin(d.optInt("skin", -1));

        String fam = d.optString("fam", "");
        famDesc.setText(fam.isEmpty() ? "Вы не состоите\nв семье" : fam);
        String org = d.optString("org", "");
        // Empty strings fall back to the same default descriptions the tiles were built with.
        orgDesc.setText(org.isEmpty() ? "Вы не состоите\nв организации" : org);

        invText.setText(d.optString("inv", "0/0"));
        // invp is read as a percentage, so 45 gives 0.45 on the ring.
        invRing.setProgress(d.optInt("invp", 0) / 100f);
    }

    @Override
    public void requestClose() {
        // вместе с меню закрываем и открытые из него экраны
        for (String id : new String[]{"um_char", "um_family",
                "um_org", "um_cmp", "um_rep", "um_gps",
                "um_anims", "um_promo", "um_prizes",
                "um_daily", "um_quests"}) {
            // Sub-screens are closed before the base close runs.
            MzUserMenuBridge.close(id);
        }
        super.requestClose();
    }

    @Override
    protected boolean isLocal() {
        return true;
    }

    // =================== плитка меню ===================

    /**
     * Плитка: фон, фигура в своём прямоугольнике и текст поверх.
     */
    static final class Tile extends ViewGroup {
        /**
         * Measures and lays out its four kinds of child itself: background, figure, text column
         * and an optional ring box.
         */
        final UmKit kit;
        final Fig spec;
        final ImageView bg;
        final ImageView fig;
        final LinearLayout text;
        /**
         * ring, desc and ringBox stay null unless the builder or addRing sets them.
         */
        View ring;
        TextView desc;
        FrameLayout ringBox;

        Tile(Context ctx, UmKit kit, String id, Fig spec, int stroke) {
            super(ctx);
            this.kit = kit;
            this.spec = spec;

            bg = new ImageView(ctx);
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The background is found by the name mz_um_<id>_bg.
            bg.setImageResource(res(ctx, "mz_um_" + id + "_bg"));
            addView(bg);

            fig = new ImageView(ctx);
            // растягиваем до рассчитанного прямоугольника
            fig.setScaleType(ImageView.ScaleType.FIT_XY);
            // The figure image is loaded only when the tile has a Fig; otherwise the view stays
            // empty and is measured to zero.
            if (spec != null) {
                fig.setImageResource(res(ctx, "mz_um_" + id + "_fig"));
            }
            addView(fig);

            text = new LinearLayout(ctx);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(kit.px(8), kit.px(7), kit.px(8), kit.px(8));
            addView(text);

            // The stroke colour is drawn as the foreground, above all children.
            setForeground(kit.box(0, stroke, 1, 3));
            final float r = kit.sdp * 3;
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
                }
            });
            // Clipping to the rounded outline trims the cropped background and the figure at the
            // corners.
            setClipToOutline(true);
        }

        private static int res(Context ctx, String name) {
            // Returns 0 when no drawable has that name.
            return ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        }

        /** Кольцо с подписью в центре — для плитки инвентаря. */
        void addRing(View ring, TextView head, TextView sub) {
            // The ring fills a frame, with the head and optional sub text centred over it. The
            // frame is added last, so it draws above the text column.
            ringBox = new FrameLayout(getContext());
            ringBox.addView(ring, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout mid = new LinearLayout(getContext());
            mid.setOrientation(LinearLayout.VERTICAL);
            mid.setGravity(Gravity.CENTER);
            head.setGravity(Gravity.CENTER);
            mid.addView(head, new LinearLayout.LayoutParams(-2, -2));
            if (sub != null) {
                mid.addView(sub, new LinearLayout.LayoutParams(-2, -2));
            }
            ringBox.addView(mid, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            this.ring = ring;
            addView(ringBox);
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // Takes the offered sizes as they are, whatever the spec mode, so the tile always
            // fills what its parent gives it.
            int w = MeasureSpec.getSize(wSpec);
            int h = MeasureSpec.getSize(hSpec);
            setMeasuredDimension(w, h);
            bg.measure(exact(w), exact(h));
            text.measure(exact(w), exact(h));
            if (ringBox != null) {
                // The ring box is a fixed 27-unit square.
                ringBox.measure(exact(kit.px(27)), exact(kit.px(27)));
            }
            if (spec == null) {
                fig.measure(exact(0), exact(0));
                return;
            }
            // The same figRect call in onLayout gives the same rectangle, so the figure is laid
            // out at exactly the size it was measured to.
            int[] r = figRect(w, h);
            fig.measure(exact(r[2] - r[0]), exact(r[3] - r[1]));
        }

        /**
         * Прямоугольник фигуры: по высоте полосы y0..y1 с пропорциями картинки;
         * если шире полосы x0..x1 — ужимается по ширине, низ остаётся на месте.
         */
        private int[] figRect(int w, int h) {
            // ar is the image's width over its height, falling back to 1 when there is no drawable
            // or its height is not positive.
            Drawable d = fig.getDrawable();
            float ar = d != null && d.getIntrinsicHeight() > 0
                    ? (float) d.getIntrinsicWidth() / d.getIntrinsicHeight() : 1f;
            float l = spec.x0 * w;
            float r = spec.x1 * w;
            float t = spec.y0 * h;
            float b = spec.y1 * h;
            // Example: a 200x100 donate tile with a 100x200 image (ar 0.5) gives band x 100..200
            // and y 6..100, so fh=94 and fw=47. That fits, and the right-pinned left edge is 153,
            // giving the rectangle (153, 6, 200, 100).
            float fh = b - t;
            float fw = fh * ar;
            // The half-pixel slack avoids shrinking for tiny float overshoot. Example: with ar 2
            // in the same band, fw=188 exceeds 100.5, so fh becomes 50, t becomes 50 and fw
            // becomes 100, keeping the bottom at 100.
            if (fw > r - l + 0.5f) {
                // шире отведённого — ужимаем по ширине
                fh = (r - l) / ar;
                t = b - fh;
                fw = r - l;
            }
            // x1 at or near 1.0 pins the figure to the right edge; otherwise it is centred inside
            // x0..x1.
            float left = spec.x1 >= 0.999f ? r - fw : (l + r - fw) / 2f;
            return new int[]{Math.round(left), Math.round(t), Math.round(left + fw), Math.round(t + fh)};
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Positions are relative to the tile, so only width and height are used.
            int w = r - l;
            int h = b - t;
            bg.layout(0, 0, w, h);
            if (spec != null) {
                int[] fr = figRect(w, h);
                fig.layout(fr[0], fr[1], fr[2], fr[3]);
            }
            text.layout(0, 0, w, h);
            if (ringBox != null) {
                int rs = ringBox.getMeasuredWidth();
                // кольцо в левом нижнем углу с отступом 8dp
                int pad = kit.px(8);
                // Places the ring box in the bottom-left corner, using its measured size and a
                // px(8) inset on both sides.
                ringBox.layout(pad, h - pad - rs, pad + rs, h - pad);
            }
        }

        private static int exact(int v) {
            // Negative sizes are clamped to 0 before making an exact spec.
            return MeasureSpec.makeMeasureSpec(Math.max(0, v), MeasureSpec.EXACTLY);
        }
    }

    /** Полоса опыта: фон и градиентная заливка поверх. */
    static final class Bar extends View {
        /**
         * back draws the faint track and front the gradient fill.
         */
        private final Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint front = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private float progress;

        Bar(Context ctx) {
            super(ctx);
            back.setColor(0x26ffffff);
        }

        void setProgress(float p) {
            // Clamps to 0..1, so 1.3 becomes 1 and -0.2 becomes 0. invalidate schedules a redraw
            // with the new value.
            progress = Math.max(0, Math.min(1, p));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // A radius of half the height gives a capsule shape.
            float r = h / 2f;
            box.set(0, 0, w, h);
            canvas.drawRoundRect(box, r, r, back);
            if (progress <= 0) {
                return;
            }
            // The gradient spans the full width, so a partial fill shows only the start of the
            // colour ramp.
            front.setShader(new LinearGradient(0, 0, w, 0, 0xffb6ff3c, 0xff6be85a,
                    Shader.TileMode.CLAMP));
            // The fill is never narrower than the bar is tall, so tiny progress still draws a
            // round cap: w=200, h=5 and progress 0.01 give width 5 instead of 2.
            box.set(0, 0, Math.max(h, w * progress), h);
            canvas.drawRoundRect(box, r, r, front);
        }
    }
}
