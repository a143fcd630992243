/*
 * Builds and runs a tablet sandbox panel. A left column lists ten sections, and the right side
 * shows a per-section toolbar above a ListView of rows. Selecting a section requests its server
 * data lazily, once per list. Style data is re-requested on every selection. onData caches each
 * reply and redraws only when that section is open. onState tracks vehicle, skin, hour and sandbox
 * mode, and reselects the open section when something it shows has changed. Actions go to the host
 * as commands, or become preview notices and canned JSON when there is no game. Style edits are
 * throttled through a pending map, and redraws that arrive during a slider drag wait until the
 * drag ends.
 */
package com.meldarex.mobile.game.ui.mz;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldarex.mobile.game.ui.MzStyle;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Планшетная "Песочница": слева список разделов, справа тулбар с поиском
 *  и список-сетка. Данные разделов (машины/скины/анимы/интерьеры)
 *  запрашиваются лениво, при первом открытии раздела. */
final class MzTabletSandbox {
    /**
     * ARGB colours written as decimal ints. The alpha byte is set, so they read as negative
     * numbers. C_OURS marks cars flagged as own and skins of kind 1, C_MONSTER marks skins of kind
     * 2, and C_GOOD marks the current skin and confirming actions.
     */
    private static final int C_BG = -16053493, C_SIDE = -15329770, C_CELL = -14540250,
            C_GROUP = -14869219, C_LINE = -12763843, C_TEXT = -1,
            C_DIM = -7434605, C_ACCENT = -4784324, C_SUB = -5197642,
            C_OURS = -4692454, C_MONSTER = -8772829, C_DANGER = -4705238,
            C_GOOD = -13726902;

    /**
     * Section indices. They index KEYS, TITLES, SANDBOX_ONLY, ON_FOOT, sideItems and filter in
     * parallel, so all these arrays must keep the same length and order.
     */
    private static final int S_CARS = 0, S_WEAPONS = 1, S_MONSTERS = 2, S_SKINS = 3,
            S_ANIMS = 4, S_VEHICLE = 5, S_STYLE = 6, S_TELEPORT = 7, S_WORLD = 8, S_PLAYERS = 9;
    /**
     * These keys double as data-request keys for cars, skins, anims and style. Teleport data
     * travels under "ints" instead, which is why onData and cached special-case that key.
     */
    private static final String[] KEYS = {"cars", "weapons", "monsters", "skins", "anims",
            "vehicle", "style", "teleport", "world", "players"};
    private static final String[] TITLES = {"Транспорт", "Оружие", "Монстры", "Скины",
            "Анимации", "Машина", "Стайлинг", "Телепорт", "Время и погода", "Игроки"};
    /** Разделы только для режима песочницы: без него они скрываются. */
    private static final boolean[] SANDBOX_ONLY = {false, true, true, true, false,
            false, false, false, true, false};
    /** Разделы, требующие быть пешком (а не в машине). */
    private static final boolean[] ON_FOOT = {true, true, true, true, true,
            false, false, false, false, false};

    /**
     * Index 0 shows every car. Any other index i keeps only cars whose category field equals i-1,
     * so "Мото" at index 2 matches category 1.
     */
    private static final String[] CAR_CATS = {"Все", "Авто", "Мото", "Лодки",
            "Самолеты", "Вертолеты", "Прочее"};
    /** Заголовок группы, id оружия, названия. */
    private static final Object[][] WEAPONS = {
            {"Пистолеты", new int[]{22,23,24}, new String[]{"Пистолет","С глушителем","Desert Eagle"}},
            {"Дробовики", new int[]{25,26,27}, new String[]{"Дробовик","Обрез","SPAS-12"}},
            {"Пистолеты-пулеметы", new int[]{28,29,32}, new String[]{"Micro Uzi","MP5","Tec-9"}},
            {"Автоматы и винтовки", new int[]{30,31,33,34}, new String[]{"AK-47","M4","Винтовка","Снайперская"}},
            {"Тяжелое", new int[]{35,36,37,38}, new String[]{"РПГ","РПГ самонавод.","Огнемет","Миниган"}},
            {"Ближний бой", new int[]{1,2,3,4,5,6,7,8,9,14,15}, new String[]{"Кастет","Клюшка","Дубинка",
                    "Нож","Бита","Лопата","Кий","Катана","Бензопила","Цветы","Трость"}},
            {"Прочее", new int[]{41,42}, new String[]{"Баллончик","Огнетушитель"}}
    };
    /** id, ru, подсказка. */
    private static final String[][] MONSTERS = {
            {"zombie", "Зомби", "HP 110-190, удар 13-16, после 5 ударов валит"},
            {"hunter", "Охотник", "HP 600, прыгает и прижимает: жми «Вырваться»"},
            {"tank", "Танк", "HP 5800, удар 110 и подброс, кидает камни"},
            {"charger", "Громила", "HP 800, удар 45 и отбрасывание"},
            {"witch", "Ведьма", "HP 1100, плачет; подойти ближе 7 м - разозлить"},
            {"clown", "Клоун", "зомби-клоун: стягивает зомби на цель"},
            {"hazmat", "Хазмат", "зомби-хазмат: подбегает и взрывается"}
    };
    /** Точки телепорта: название, команда, подсказка. */
    private static final String[][] POINTS = {
            {"Спавн", "/tp spawn", "вернуться в город"},
            {"Саут-Сентрал", "/tp city", "городской район"},
            {"Ebisu Minami", "/tp ebisu", "японский дрифт-корт в небе"}
    };
    /** Названия погоды по id: номер попадает прямо в /weather. */
    private static final String[] WEATHER = {"Ясно, жара", "Солнечно", "Ясно, смог",
            "Солнечно, смог", "Облачно", "Солнечно (СФ)", "Ясно (СФ)", "Облачно (СФ)",
            "Дождь", "Туман", "Солнечно (Вегас)", "Жара (Вегас)", "Облачно (Вегас)",
            "Ясно (село)", "Солнечно (село)", "Облачно (село)", "Дождь (село)",
            "Жара (пустыня)", "Солнечно (пустыня)", "Песчаная буря", "Под водой",
            "Темная", "Зеленоватая"};
    /** Быстрые цвета пикера: две строки по 12 плиток. */
    private static final int[] PALETTE = {16777215, 13159632, 9080726, 3816770, 921361,
            13637656, 7998476, 15755792, 15909402, 10279211, 3057738, 1006122, 1288350,
            2869488, 2851071, 1060986, 6958041, 10574824, 15755956, 13639818,
            7028510, 14271392, 13214778, 7039786};

    /**
     * Owner of the panel. Every server interaction goes through its hasGame, action, requestClose
     * and closeApp.
     */
    private final MzTabletScreen host;
    /**
     * sdp scales design units to pixels. Both px() and the text sizes multiply by it.
     */
    private final Activity activity; private final float sdp;
    private final Typeface fontMedium, fontBold;

    /**
     * toolbar is emptied and refilled for each section. sideList holds the single rounded group of
     * section items.
     */
    private LinearLayout root, sideList, toolbar;
    private ListView list;
    private EditText search;
    private TextView headerState;
    /**
     * One item per section. select restyles them all and re-applies their visibility.
     */
    private final TextView[] sideItems = new TextView[KEYS.length];
    /**
     * Stays -1 until the first select. The toolbar, row and search code return early while it is
     * negative.
     */
    private int section = -1;
    /**
     * Lowercased, trimmed search text kept per section, so switching sections restores each one's
     * own query. The constructor fills every slot with "" because the row builders call isEmpty on
     * it.
     */
    private final String[] filter = new String[KEYS.length];
    /**
     * Index into CAR_CATS, kept across section switches.
     */
    private int carCat = 0;

    /**
     * Static, so loaded lists outlive a single sandbox instance. cached() consults them, which
     * lets a new instance skip re-requesting a list that is already non-empty.
     */
    private static JSONArray cars, skins, animCustom, animStock, interiors;
    /**
     * Latest style reply. styleChange and styleNow write new values into it, so rebuilt sliders
     * and pickers show local edits before the server answers.
     */
    private JSONObject style;
    /** Дальность появления монстров, м. */
    private static int sMonsterDist = 8;
    /**
     * Style tab index: 0 colour, 1 wheels, 2 body kit, 3 wheel geometry. Index 4, the lights tab,
     * falls into rowsStyle's default branch.
     */
    private int styleTab = 0;
    /**
     * sandboxOn and online start true, so sandbox-only sections are visible and no offline notice
     * shows before the first state push.
     */
    private boolean sandboxOn = true, inVeh, animOn, online = true;
    /**
     * dragging is true between seek-bar touch start and stop. The two flags record redraws that
     * were held back during a drag and must run once it ends.
     */
    private boolean dragging, rebuildAfterDrag, reselectAfterDrag;
    /**
     * -1 means unknown. A negative hour leaves the clock out of the world header and highlights no
     * hour cell.
     */
    private int skin = -1, hour = -1, minute, model = -1, vid = -1;
    /**
     * Uptime in milliseconds of the last style flush, the reference point for the 250 ms throttle.
     */
    private long styleSentAt;

    /** Уже запрошенные данные: повторно не шлем. */
    private final Set<String> requested = new HashSet<>();
    /**
     * Latest unsent value for each style field. Later writes overwrite earlier ones, so a burst of
     * slider moves collapses to one value per field.
     */
    private final Map<String, Integer> stylePending = new HashMap<>();
    /**
     * Main-thread handler that runs the search debounce, the style throttle and the post-drag
     * redraws. onHidden clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Rows adapter = new Rows();
    /**
     * Debounced search rebuild. It also scrolls back to the top, because the filtered list may be
     * much shorter.
     */
    private final Runnable refilter = () -> { buildRows(); list.setSelection(0); };
    /**
     * Forced style re-request, scheduled after tune commands so the parts grid reflects what the
     * server applied.
     */
    private final Runnable styleRefresh = () -> need("style", true);
    /**
     * Kept as one instance so removeCallbacks can cancel a pending delayed flush before a new one
     * is posted.
     */
    private final Runnable styleFlush = this::flushStyle;

    MzTabletSandbox(MzTabletScreen host, Activity activity, float sdp,
                    Typeface fontMedium, Typeface fontBold) {
        this.host = host; this.activity = activity; this.sdp = sdp;
        this.fontMedium = fontMedium; this.fontBold = fontBold;
        // Every filter slot must be non-null before any section is selected, since the filters are
        // compared and searched as strings.
        for (int i = 0; i < filter.length; i++) filter[i] = "";
        build();
    }

    /**
     * Builds the whole view tree once. The toolbar and list are left empty until select fills
     * them. The search EditText is created here but not attached: searchRow places it into
     * whichever toolbar row needs it.
     */
    private void build() {
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(C_BG);

        // Шапка: назад, заголовок по центру, состояние справа.
        FrameLayout header = new FrameLayout(activity);
        header.setPadding(px(7), 0, px(7), 0);
        TextView back = text("‹ Назад", 8f, C_ACCENT, fontMedium);
        back.setPadding(0, px(3), px(8), px(3));
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL);
        header.addView(back, bl); MzUi.tap(back, host::closeApp);
        TextView headTitle = text("Песочница", 8.5f, C_TEXT, fontBold);
        header.addView(headTitle, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        headerState = text("", 6.5f, C_DIM, fontMedium);
        header.addView(headerState, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL));
        // Fixed-height header, followed by a 1-pixel divider line.
        root.addView(header, new LinearLayout.LayoutParams(-1, px(17)));
        root.addView(line(), new LinearLayout.LayoutParams(-1, 1));

        // Тело: узкий левый список разделов + правая тулбар+сетка.
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.HORIZONTAL);
        // Zero height with weight 1 makes the body take all the height left under the header.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));

        ScrollView side = new ScrollView(activity);
        side.setBackgroundColor(C_SIDE);
        side.setVerticalScrollBarEnabled(false);
        sideList = new LinearLayout(activity); sideList.setOrientation(LinearLayout.VERTICAL);
        sideList.setPadding(px(4), px(4), px(4), px(4));
        LinearLayout sideGroup = new LinearLayout(activity);
        sideGroup.setOrientation(LinearLayout.VERTICAL);
        sideGroup.setBackground(MzTabletScreen.round(C_GROUP, 5 * sdp));
        for (int i = 0; i < KEYS.length; i++) {
            TextView item = text(TITLES[i], 7f, C_TEXT, fontMedium);
            item.setPadding(px(6), px(5), px(6), px(5));
            sideItems[i] = item;
            sideGroup.addView(item, new LinearLayout.LayoutParams(-1, -2));
            final int idx = i; MzUi.tap(item, () -> select(idx));
        }
        sideList.addView(sideGroup, new LinearLayout.LayoutParams(-1, -2));
        side.addView(sideList, new FrameLayout.LayoutParams(-1, -2));
        // The sidebar gets 27% of the width, and the right pane gets 73% through its own weight
        // below.
        body.addView(side, new LinearLayout.LayoutParams(0, -1, 0.27f));
        body.addView(line(), new LinearLayout.LayoutParams(1, -1));

        LinearLayout right = new LinearLayout(activity);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setPadding(px(5), px(4), px(5), 0);
        toolbar = new LinearLayout(activity); toolbar.setOrientation(LinearLayout.VERTICAL);
        right.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));
        list = new ListView(activity);
        // No divider, a transparent selector and no cache colour hint keep rows flat. Combined
        // with the adapter's isEnabled false, list rows never show a pressed state.
        list.setDivider(null);
        list.setSelector(new ColorDrawable(0));
        list.setCacheColorHint(0);
        list.setVerticalScrollBarEnabled(true);
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // clipToPadding false with bottom padding leaves empty space after the last row while
        // content still scrolls through the padding.
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, px(8));
        list.setAdapter(adapter);
        right.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        body.addView(right, new LinearLayout.LayoutParams(0, -1, 0.73f));

        // A single EditText is shared by every section with a search field. Its text is swapped
        // per section in searchRow.
        search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint("Поиск");
        search.setHintTextColor(C_DIM);
        search.setTextColor(C_TEXT);
        search.setTypeface(fontMedium);
        search.setTextSize(TypedValue.COMPLEX_UNIT_PX, 7f * sdp);
        search.setBackground(MzTabletScreen.round(C_GROUP, 5 * sdp));
        search.setPadding(px(6), px(3.5f), px(6), px(3.5f));
        // The no-extract and no-fullscreen flags keep the panel visible behind the keyboard in
        // landscape. The DONE action is handled by the listener below, which hides the keyboard
        // and consumes the event.
        search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_DONE);
        search.setOnEditorActionListener((v, actionId, event) -> { hideIme(); return true; });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            // Normalises the text before comparing it with the stored filter. This makes the
            // setText in searchRow, which writes back the same value, a no-op. Typing "abc"
            // quickly schedules a single rebuild 160 ms after the last keystroke, because each
            // change cancels the previous post.
            @Override public void afterTextChanged(Editable s) {
                if (section < 0) return;
                String value = s.toString().trim().toLowerCase(Locale.ROOT);
                if (value.equals(filter[section])) return;
                filter[section] = value;
                handler.removeCallbacks(refilter);
                handler.postDelayed(refilter, 160);
            }
        });
    }

    /**
     * Reopens the last section, which re-runs its data request and redraw, or the first one on the
     * first show. Without a game, demo state is pushed after select, so onState may then reselect,
     * for example if Skins was open and the skin changes from -1 to 7.
     */
    void onShown() {
        if (section < 0) select(0);
        else select(section);
        if (!host.hasGame()) demoState();
    }
    /**
     * Flushes pending style values before clearing the handler, so a throttled final value is sent
     * rather than dropped. Clearing also cancels pending search rebuilds and style refreshes.
     */
    void onHidden() { hideIme(); flushStyle(); handler.removeCallbacksAndMessages(null); }
    /**
     * Returns true only when the search field had focus, so a back press first closes the keyboard
     * and only a later one reaches the host.
     */
    boolean onBack() { return hideIme(); }

    /**
     * An unknown key matches nothing and selects nothing.
     */
    void select(String key) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) select(i);
    }

    /**
     * Also used with the already-open section to refresh it. In that case the keyboard stays up,
     * the scroll position is kept and nothing is logged.
     */
    void select(int idx) {
        if (idx < 0 || idx >= KEYS.length) return;
        boolean changed = idx != section;
        if (changed) hideIme();
        section = idx;
        for (int i = 0; i < sideItems.length; i++) {
            boolean active = i == idx;
            sideItems[i].setBackground(active ? MzTabletScreen.round(C_ACCENT, 5 * sdp) : null);
            sideItems[i].setTextColor(active ? MzStyle.onColor(C_ACCENT) : C_TEXT);
            // Sandbox-only items disappear when the latest state reports sandbox mode off.
            // shownSection moves the view away from such a section.
            sideItems[i].setVisibility(SANDBOX_ONLY[i] && !sandboxOn ? View.GONE : View.VISIBLE);
        }
        // Only sections backed by server data request anything. Style is forced each time, so it
        // always describes the vehicle the player is in now.
        switch (idx) {
            case S_CARS: need("cars", false);
                break;
            case S_SKINS: need("skins", false);
                break;
            case S_ANIMS: need("anims", false);
                break;
            case S_TELEPORT: need("ints", false);
                break;
            case S_STYLE: need("style", true);
                break;
            default:
        }
        buildToolbar();
        buildRows();
        if (changed) list.setSelection(0);
        if (changed) MzGameUi.log(0,
                "планшет: песочница, раздел " + KEYS[idx]);
    }

    /** Запрос данных у игры. force - перечитать несмотря на кэш (стайлинг).
     *  Демо-режим (без игры) отдаёт фейковые данные по ключу. */
    private void need(String key, boolean force) {
        // force bypasses both the requested set and the cache. The key is recorded before sending,
        // so reselecting while a reply is still pending does not send it again.
        if (!force && (requested.contains(key) || cached(key))) return;
        requested.add(key);
        // Without a game, demoData answers at once by calling onData with canned JSON.
        if (host.hasGame()) host.action("data", key); else demoData(key);
    }

    /**
     * A list counts as cached only when it is non-empty. An empty reply therefore gets
     * re-requested by a new instance, but not by this one, whose requested set already holds the
     * key.
     */
    private static boolean cached(String key) {
        switch (key) {
            case "cars": return cars != null && cars.length() > 0;
            case "skins": return skins != null && skins.length() > 0;
            case "anims": return animStock != null && animStock.length() > 0;
            case "ints": return interiors != null && interiors.length() > 0;
            default: return false;
        }
    }

    /** Ответ на запрос данных или пуш состояния. */
    void onData(JSONObject msg) {
        // The "sb" field names the payload. State pushes go to onState, and unknown kinds are
        // ignored without a redraw.
        String key = msg.optString("sb");
        switch (key) {
            case "cars": cars = msg.optJSONArray("items"); break;
            case "skins": skins = msg.optJSONArray("items"); break;
            case "anims":
                animCustom = msg.optJSONArray("custom");
                animStock = msg.optJSONArray("stock");
                break;
            case "ints": interiors = msg.optJSONArray("items"); break;
            case "style":
                // Rebuilding now would replace the SeekBar under the user's finger. The reply is
                // stored and the redraw runs when the drag stops.
                style = msg;
                if (dragging) { rebuildAfterDrag = true; return; }
                break;
            case "state": onState(msg); return;
            default: return;
        }
        // Перерисовать, только если открыт раздел этих данных.
        if (section >= 0 && (KEYS[section].equals(key) || ("ints".equals(key) && section == S_TELEPORT))) {
            buildToolbar(); buildRows();
        }
    }

    /** Пуш состояния игры: режим доступа, машина, скин, время. */
    private void onState(JSONObject msg) {
        // Missing fields default so that sandbox and online read as on, and skin, hour, vehicle id
        // and model read as unknown (-1).
        boolean nextVeh = msg.optInt("inVeh") != 0;
        boolean nextAnim = msg.optInt("anim") != 0;
        boolean nextSandbox = msg.optInt("sandbox", 1) != 0;
        int nextSkin = msg.optInt("skin", -1);
        int nextHour = msg.optInt("hour", -1);
        int nextVid = msg.optInt("vid", -1);
        int nextModel = msg.optInt("model", -1);
        // Minute and online are applied without forcing a rebuild. online shows in the header at
        // once and in the rows on the next rebuild.
        minute = msg.optInt("min", 0);
        online = msg.optInt("online", 1) != 0;
        // True when entering or leaving a vehicle, or switching to another vehicle id.
        boolean vehicleChanged = nextVeh != inVeh || nextVid != vid;
        // Skins and animations only need a redraw when the skin or animation state they show has
        // changed. A vehicle or sandbox change always redraws.
        boolean rebuild = vehicleChanged
                || section == S_SKINS && nextSkin != skin
                || section == S_ANIMS && nextAnim != animOn
                || section == S_WORLD && nextHour != hour
                || nextSandbox != sandboxOn;
        inVeh = nextVeh; animOn = nextAnim; skin = nextSkin; hour = nextHour; vid = nextVid; model = nextModel;
        sandboxOn = nextSandbox;
        // The header shows, in priority order: offline, in a vehicle with its model id, or on
        // foot.
        headerState.setText(!online ? "нет связи"
                : nextVeh ? "в машине · модель " + model : "пешком");
        if (vehicleChanged && inVeh) requested.remove("style");
        // select re-applies side-item visibility as well as the toolbar and rows. It is held
        // back during a drag, for the same reason as style data, and runs when the drag ends.
        if (rebuild && section >= 0) { if (dragging) reselectAfterDrag = true; else select(shownSection()); }
    }

    /**
     * The open section, or Cars when sandbox mode is off and the open section is sandbox-only, so
     * no hidden section stays on screen.
     */
    private int shownSection() {
        // For example, with sandbox mode turned off while Weapons (1) is open, this returns Cars
        // (0).
        return section >= 0 && SANDBOX_ONLY[section] && !sandboxOn ? S_CARS : section;
    }

    // === Тулбар раздела ===

    private void buildToolbar() {
        // Always cleared first. On-foot sections leave it empty while in a vehicle with a game,
        // and Style leaves it empty until styleReady.
        toolbar.removeAllViews();
        if (section < 0) return;
        LinearLayout row;
        switch (section) {
            case S_CARS:
                if (inVeh && host.hasGame()) return;
                // Picking a category rebuilds the chips to move the highlight, then the rows, then
                // scrolls to the top.
                row = chipRow(CAR_CATS, carCat, i -> { carCat = i; buildToolbar(); buildRows(); list.setSelection(0); });
                toolbar.addView(scrollRow(row), rowLp());
                toolbar.addView(searchRow(button("Убрать мою машину", C_CELL, () -> cmd("/dv"))), rowLp());
                break;
            case S_WEAPONS:
                if (inVeh && host.hasGame()) return;
                toolbar.addView(buttons(button("Набор оружия", C_CELL, () -> cmd("/weap")),
                        button("Здоровье и броня", C_GOOD, () -> cmd("/heal"))), rowLp());
                break;
            case S_MONSTERS: {
                if (inVeh && host.hasGame()) return;
                toolbar.addView(buttons(button("Убрать всех своих", C_DANGER, () -> cmd("/mz clear"))), rowLp());
                TextView distanceLabel = text("", 7f, C_SUB, fontMedium);
                // Reads the static distance each time it runs, so the label stays in sync after
                // each drag step.
                Runnable showDistance = () -> distanceLabel.setText("Дальность появления: " + sMonsterDist + " м");
                showDistance.run();
                toolbar.addView(distanceLabel, rowLp());
                // Progress 0 to 45 maps to 5 to 50 m; the default 8 m starts at progress 3. No
                // rows are rebuilt, because each monster cell reads the distance at tap time.
                SeekBar distance = seek(45, sMonsterDist - 5, value -> {
                    sMonsterDist = value + 5;
                    showDistance.run();
                }, null);
                toolbar.addView(distance, rowLp());
                break;
            }
            case S_SKINS:
                if (inVeh && host.hasGame()) return;
                // The status line counts the loaded list and shows the current skin id, or "-"
                // while it is unknown.
                int count = skins == null ? 0 : skins.length();
                String status = count == 0
                        ? "Список скинов не загружен: не докачана часть кеша «Скины»."
                        : "Скинов: " + count + ". Сейчас: " + (skin < 0 ? "-" : skin) + ". Сверху - новые.";
                toolbar.addView(text(status, 6.5f, C_SUB, fontMedium), rowLp());
                toolbar.addView(searchRow(null), rowLp());
                break;
            case S_ANIMS:
                if (inVeh && host.hasGame()) return;
                // The Stop button exists only while an animation is known to play. Tapping it
                // clears the flag locally and rebuilds the toolbar without waiting for a state
                // push.
                View stop = animOn ? button("Стоп", C_DANGER, () -> {
                    host.action("animstop", ""); animOn = false; buildToolbar();
                }) : null;
                toolbar.addView(searchRow(stop), rowLp());
                break;
            case S_STYLE:
                // Tabs appear only once valid style data is loaded. Switching tabs flushes pending
                // values first, because the sliders that produced them are about to be replaced.
                if (!styleReady()) break;
                row = chipRow(new String[]{"Цвет", "Диски", "Обвес", "Колеса", "Свет"}, styleTab, i -> {
                    flushStyle(); styleTab = i; buildToolbar(); buildRows(); list.setSelection(0);
                });
                toolbar.addView(scrollRow(row), rowLp());
                break;
            default:
        }
    }

    private View searchRow(View extra) {
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        // A View can have only one parent. The shared search field is detached from the previous
        // toolbar row before it is added here.
        if (search.getParent() instanceof ViewGroup)
            ((ViewGroup) search.getParent()).removeView(search);
        // Restores this section's own query. setText runs only when the text differs, and
        // afterTextChanged then finds it equal to the filter and skips the debounce.
        String value = filter[section];
        if (!value.equals(search.getText().toString().trim().toLowerCase(Locale.ROOT)))
            search.setText(value);
        line.addView(search, new LinearLayout.LayoutParams(0, -2, 1f));
        if (extra != null) {
            LinearLayout.LayoutParams lpE = new LinearLayout.LayoutParams(-2, -2);
            lpE.leftMargin = px(4);
            line.addView(extra, lpE);
        }
        return line;
    }

    // === Сетка действий по разделам ===

    private void buildRows() {
        // Builds a fresh list each time and hands it to the adapter. The offline notice, if any,
        // comes first.
        List<Row> rows = new ArrayList<>();
        // With no section open, it returns before adapter.set, so the list keeps whatever rows it
        // had.
        if (section < 0) return;
        if (!online && host.hasGame())
            rows.add(Row.text("Нет связи с сервером - команды песочницы сейчас не дойдут."));
        // On-foot sections in a vehicle show only the notice, without their own rows.
        if (ON_FOOT[section] && inVeh && host.hasGame()) {
            rows.add(Row.text("Доступно пешком - выйдите из машины. В машине работают разделы «Машина» и «Стайлинг»."));
            adapter.set(rows);
            return;
        }
        switch (section) {
            case S_CARS: rowsCars(rows); break;
            case S_WEAPONS: rowsWeapons(rows); break;
            case S_MONSTERS: rowsMonsters(rows); break;
            case S_SKINS: rowsSkins(rows); break;
            case S_ANIMS: rowsAnims(rows); break;
            case S_VEHICLE: rowsVehicle(rows); break;
            case S_STYLE: rowsStyle(rows); break;
            case S_TELEPORT: rowsTeleport(rows); break;
            case S_WORLD: rowsWorld(rows); break;
            case S_PLAYERS: rowsPlayers(rows); break;
            default:
        }
        adapter.set(rows);
    }

    /**
     * Each item is [model id, name, category, own flag]. A null list shows a loading line; an
     * empty one shows "Ничего не нашлось."
     */
    private void rowsCars(List<Row> rows) {
        if (cars == null) { rows.add(Row.text("Загрузка списка…")); return; }
        String filter = this.filter[S_CARS];
        List<Cell> f = new ArrayList<>();
        for (int i = 0; i < cars.length(); i++) {
            JSONArray item = cars.optJSONArray(i);
            if (item == null) continue;
            int mid = item.optInt(0);
            String name = item.optString(1);
            int category = item.optInt(2);
            boolean mine = item.optInt(3) != 0;
            if (carCat != 0 && category != carCat - 1) continue;
            // The filter matches a name substring or an id prefix. For example, "41" keeps model
            // 411 but not 400.
            if (!filter.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(filter)
                    && !String.valueOf(mid).startsWith(filter)) continue;
            f.add(new Cell(name, String.valueOf(mid), mine ? C_OURS : C_CELL,
                    () -> { cmd("/car " + mid); host.requestClose(); }));
        }
        if (f.isEmpty()) rows.add(Row.text("Ничего не нашлось."));
        // With no matches this adds no rows, leaving only the notice above.
        grid(rows, f, 3);
    }

    /**
     * One heading and a 3-column grid per group. Each cell captures its own weapon id for the /gun
     * command.
     */
    private void rowsWeapons(List<Row> rows) {
        for (Object[] group : WEAPONS) {
            rows.add(Row.head((String) group[0]));
            int[] ids = (int[]) group[1];
            String[] names = (String[]) group[2];
            List<Cell> f = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                f.add(new Cell(names[i], null, C_CELL, () -> cmd("/gun " + id)));
            }
            grid(rows, f, 3);
        }
        rows.add(Row.text("Гранаты и коктейли убраны из меню: чужой бросок у зрителя пока не виден."));
    }

    private void rowsMonsters(List<Row> rows) {
        rows.add(Row.text("Монстр появится перед тобой и пойдет на ближайшего."));
        for (String[] monster : MONSTERS) {
            String type = monster[0];
            // One full-width cell per monster. The command reads sMonsterDist at tap time, so a
            // later distance change applies without a rebuild.
            rows.add(Row.cells(1, new Cell(monster[1], monster[2], C_CELL,
                    () -> cmd("/mz " + type + " " + sMonsterDist))));
        }
    }

    /**
     * Each item is [id, name, kind]. The filter matches a name substring or an id prefix, as in
     * rowsCars.
     */
    private void rowsSkins(List<Row> rows) {
        if (skins == null) { rows.add(Row.text("Загрузка списка…")); return; }
        String filter = this.filter[S_SKINS];
        List<Cell> f = new ArrayList<>();
        for (int i = 0; i < skins.length(); i++) {
            JSONArray item = skins.optJSONArray(i);
            if (item == null) continue;
            int id = item.optInt(0);
            String name = item.optString(1);
            int kind = item.optInt(2);
            if (!filter.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(filter)
                    && !String.valueOf(id).startsWith(filter)) continue;
            // The current skin takes priority over kind, so a kind-1 skin that is being worn shows
            // as current.
            int color = id == skin ? C_GOOD : kind == 1 ? C_OURS : kind == 2 ? C_MONSTER : C_CELL;
            f.add(new Cell(name, String.valueOf(id), color, () -> {
                // The skin is set locally and the rows are rebuilt, so the highlight moves before
                // the server's state push arrives.
                cmd("/skin " + id); skin = id; buildRows();
            }));
        }
        if (f.isEmpty()) rows.add(Row.text("Ничего не нашлось."));
        grid(rows, f, 3);
    }

    /**
     * Custom groups are [title, [[lib, name, label, loop]...]] and stock items are [lib, name].
     * Both lists must be present before anything shows.
     */
    private void rowsAnims(List<Row> rows) {
        if (animCustom == null || animStock == null) { rows.add(Row.text("Загрузка списка…")); return; }
        String filter = this.filter[S_ANIMS];
        int shown = 0;
        for (int i = 0; i < animCustom.length(); i++) {
            JSONArray group = animCustom.optJSONArray(i);
            if (group == null) continue;
            JSONArray anims = group.optJSONArray(1);
            List<Cell> f = new ArrayList<>();
            for (int j = 0; anims != null && j < anims.length(); j++) {
                JSONArray item = anims.optJSONArray(j);
                if (item == null) continue;
                String lib = item.optString(0), name = item.optString(1), ru = item.optString(2);
                boolean loop = item.optInt(3) != 0;
                // Custom entries match on their label or anim name; stock entries match on library
                // or anim name.
                if (!filter.isEmpty() && !ru.toLowerCase(Locale.ROOT).contains(filter)
                        && !name.toLowerCase(Locale.ROOT).contains(filter)) continue;
                f.add(new Cell(ru, null, C_OURS, () -> anim(lib, name, loop)));
            }
            // A group with no matches is skipped, heading included.
            if (f.isEmpty()) continue;
            rows.add(Row.head(group.optString(0)));
            grid(rows, f, 3);
            shown += f.size();
        }
        List<Cell> stockCells = new ArrayList<>();
        for (int i = 0; i < animStock.length(); i++) {
            JSONArray item = animStock.optJSONArray(i);
            if (item == null) continue;
            String lib = item.optString(0), name = item.optString(1);
            if (!filter.isEmpty() && !lib.toLowerCase(Locale.ROOT).contains(filter)
                    && !name.toLowerCase(Locale.ROOT).contains(filter)) continue;
            // Stock animations are always sent with loop on.
            stockCells.add(new Cell(name, lib, C_CELL, () -> anim(lib, name, true)));
        }
        if (!stockCells.isEmpty()) {
            rows.add(Row.head("Стандартные"));
            grid(rows, stockCells, 3);
        }
        // shown counts custom cells; together with the stock cells it decides the "nothing found"
        // line.
        if (shown + stockCells.size() == 0) rows.add(Row.text("Ничего не нашлось."));
    }

    private void rowsVehicle(List<Row> rows) {
        // Without a game this check is skipped, so the demo shows the vehicle actions on foot.
        if (!inVeh && host.hasGame()) {
            rows.add(Row.text("Сядьте в машину: здесь двигатель, двери, фары, починка и редактор handling."));
            return;
        }
        List<Cell> actions = new ArrayList<>();
        actions.add(new Cell("Двигатель", null, C_CELL, () -> cmd("/engine")));
        actions.add(new Cell("Двери", null, C_CELL, () -> cmd("/lock")));
        actions.add(new Cell("Фары", null, C_CELL, () -> cmd("/lights")));
        actions.add(new Cell("Починить", null, C_GOOD, () -> cmd("/fix")));
        actions.add(new Cell("Перевернуть", null, C_CELL, () -> cmd("/flip")));
        actions.add(new Cell("Закись азота", null, C_CELL, () -> cmd("/nos")));
        grid(rows, actions, 3);
        // The handling-editor tool is offered only in sandbox mode, while the basic vehicle
        // actions are always offered.
        if (sandboxOn) {
            rows.add(Row.head("Инструменты"));
            rows.add(Row.cells(1, new Cell("Редактор handling", "откроется окно меню «III» поверх игры",
                    C_CELL, () -> tool(0))));
        }
        rows.add(Row.text("Цвет, диски, обвес и колеса - в разделе «Стайлинг»."));
    }

    // === Стайлинг ===

    private boolean styleReady() {
        // Needs a vehicle (or no game, for the demo) and a style reply whose ok flag is set. A
        // refused reply keeps the tabs hidden.
        if ((inVeh || !host.hasGame()) && style != null && style.optInt("ok") != 0) return true;
        return false;
    }

    /**
     * The checks run in order: on foot, then no data yet, then refused with the server's reason,
     * then the current tab.
     */
    private void rowsStyle(List<Row> rows) {
        if (!inVeh && host.hasGame()) {
            rows.add(Row.text("Сядьте в машину - стайлинг для той, в которой сидите."));
            return;
        }
        if (style == null) { rows.add(Row.text("Загрузка…")); return; }
        if (style.optInt("ok") == 0) {
            rows.add(Row.text(style.optString("why", "Стайлинг недоступен.")));
            return;
        }
        switch (styleTab) {
            case 0:
                rows.add(Row.head("Основной цвет"));
                // A negative c1 means the server colour. The picker then previews f1, or a fixed
                // default when f1 is missing, and labels the value "как было".
                rows.add(Row.view(colorPicker("c1", style.optInt("c1", -1),
                        style.optInt("f1", 0x808080), "Цвет сервера")));
                rows.add(Row.head("Вторичный цвет"));
                rows.add(Row.view(colorPicker("c2", style.optInt("c2", -1),
                        style.optInt("f2", 0x808080), "Цвет сервера")));
                // Paintjobs 0 to 2 each get a cell, and id 3 is sent for no paintjob. The row
                // appears only when the pj flag is set.
                if (style.optInt("pj") != 0) {
                    rows.add(Row.head("Винил"));
                    List<Cell> pjs = new ArrayList<>();
                    for (int i = 0; i < 3; i++) {
                        int pj = i;
                        pjs.add(new Cell("Винил " + (i + 1), null, C_CELL,
                                () -> tune("/tune p " + pj)));
                    }
                    pjs.add(new Cell("Без винила", null, C_CELL, () -> tune("/tune p 3")));
                    grid(rows, pjs, 4);
                }
                break;
            case 1: {
                // Category 0 holds the wheels. A model without it gets a notice instead of a grid,
                // but the wheel-colour picker still shows.
                JSONArray disks = category(0);
                rows.add(Row.head("Диски"));
                if (disks == null) rows.add(Row.text("На эту модель диски не ставятся."));
                else partRows(rows, disks, "Стоковые", 3);
                rows.add(Row.head("Цвет дисков"));
                rows.add(Row.view(colorPicker("wc", style.optInt("wc", -1),
                        0xC0C0C0, "Как есть")));
                break;
            }
            case 2:
                boolean any = false;
                JSONArray cats = style.optJSONArray("cats");
                for (int i = 0; cats != null && i < cats.length(); i++) {
                    JSONArray cat = cats.optJSONArray(i);
                    // Categories with id 0 are skipped here, since the wheels have their own tab.
                    if (cat == null || cat.optInt(0) == 0) continue;
                    any = true;
                    rows.add(Row.head(cat.optString(1)));
                    partRows(rows, cat, "Снять", 3);
                }
                if (!any) rows.add(Row.text("На эту модель обвесов нет."));
                rows.add(Row.head("Тонировка"));
                rows.add(Row.view(slider("Тонировка", "tn", "%")));
                break;
            case 3:
                rows.add(Row.view(slider("Развал", "cb", " град")));
                rows.add(Row.view(slider("Ширина колес", "ww", "%")));
                rows.add(Row.view(slider("Вылет колес", "wo", " см")));
                rows.add(Row.view(slider("Размер колес", "ws", "%")));
                rows.add(Row.view(slider("Высота подвески", "sh", " см")));
                rows.add(Row.cells(1, new Cell("Сбросить все", null, C_DANGER, () -> {
                    // Each field is sent at once through styleNow, bypassing the throttle, then
                    // the rows are rebuilt so the sliders show the reset values.
                    for (String[] field : new String[][]{{"cb", "0"}, {"ww", "100"}, {"wo", "0"},
                            {"ws", "100"}, {"sh", "0"}, {"wc", "-1"}}) styleNow(field[0], Integer.parseInt(field[1]));
                    buildRows();
                })));
                rows.add(Row.text("Размер колес и высоту видят игроки на клиенте 1.0.66 и новее, остальное - с 1.0.65."));
                break;
            default:
                rows.add(Row.text("Свет фар и фонарей настраивается по модели, глядя на машину: окно меню «III» откроется поверх игры, планшет закроется."));
                rows.add(Row.cells(2,
                        new Cell("Свет модели", "яркость фонарей, стопов, фар", C_CELL, () -> tool(1)),
                        new Cell("Поворотники и пучки", "место и размер пучков", C_CELL, () -> tool(2))));
                break;
        }
    }

    /** {catId, название, текущая деталь, [[id, название]...]}. */
    private JSONArray category(int catId) {
        // Linear search through style.cats. It returns null when style, cats or the id is missing.
        JSONArray cats = style == null ? null : style.optJSONArray("cats");
        for (int i = 0; cats != null && i < cats.length(); i++) {
            JSONArray cat = cats.optJSONArray(i);
            if (cat != null && cat.optInt(0) == catId) return cat;
        }
        return null;
    }

    /**
     * Part items are [id, name]. current is the installed part id, with -1 when the field is
     * missing.
     */
    private void partRows(List<Row> rows, JSONArray cat, String stockLabel, int columns) {
        int current = cat.optInt(2, -1);
        JSONArray parts = cat.optJSONArray(3);
        List<Cell> f = new ArrayList<>();
        for (int i = 0; parts != null && i < parts.length(); i++) {
            JSONArray item = parts.optJSONArray(i);
            if (item == null) continue;
            int id = item.optInt(0);
            // The installed part is highlighted. For example, with current 1080, the "Switch" cell
            // in the demo data gets the accent colour.
            f.add(new Cell(item.optString(1), null, id == current ? C_ACCENT : C_CELL,
                    () -> tune("/tune m " + id)));
        }
        // The stock cell is danger-coloured only when a part is installed. Tapping it removes that
        // part, and with nothing installed the tap does nothing.
        f.add(new Cell(stockLabel, null, current <= 0 ? C_CELL : C_DANGER,
                () -> { if (current > 0) tune("/tune rm " + current); }));
        grid(rows, f, columns);
    }

    private void rowsTeleport(List<Row> rows) {
        rows.add(Row.text("Дрифт-арены висят в небе. Если ты за рулем - машина едет с тобой."));
        List<Cell> cells = new ArrayList<>();
        for (String[] point : POINTS) {
            String command = point[1];
            // Each teleport command is followed by a request to close the tablet.
            cells.add(new Cell(point[0], point[2], C_CELL, () -> { cmd(command); host.requestClose(); }));
        }
        grid(rows, cells, 3);
        // The fixed teleport points are shown even while the interior list is still loading.
        if (interiors == null) { rows.add(Row.text("Загрузка интерьеров…")); return; }
        rows.add(Row.head("Интерьеры (" + interiors.length()
                + "). Внутри город пропадает, выйти - «Спавн»."));
        List<Cell> interiorCells = new ArrayList<>();
        for (int i = 0; i < interiors.length(); i++) {
            JSONArray item = interiors.optJSONArray(i);
            if (item == null) continue;
            // Interiors are addressed by their position in the received list. /int uses that
            // index, so it depends on the server keeping the same order.
            int index = i;
            interiorCells.add(new Cell(item.optString(0), item.optString(1), C_CELL,
                    () -> { cmd("/int " + index); host.requestClose(); }));
        }
        grid(rows, interiorCells, 2);
    }

    private void rowsWorld(List<Row> rows) {
        // With hour 14 and minute 20 the heading reads "сейчас 14:20". While the hour is unknown,
        // it is just "Время".
        rows.add(Row.head(hour >= 0
                ? String.format(Locale.ROOT, "Время · сейчас %02d:%02d (час игры - 2 минуты)", hour, minute)
                : "Время"));
        List<Cell> hours = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            int h = i;
            hours.add(new Cell(String.format(Locale.ROOT, "%02d:00", i), null,
                    i == hour ? C_ACCENT : C_CELL, () -> cmd("/time " + h)));
        }
        // 24 hour cells in 6 columns, giving 4 rows. The current hour gets the accent colour.
        grid(rows, hours, 6);
        rows.add(Row.head("Погода"));
        rows.add(Row.cells(1, new Cell("Авто", "по часам: днем 10, вечером и ночью 1",
                C_GOOD, () -> cmd("/weather auto"))));
        List<Cell> weather = new ArrayList<>();
        // Ids 0 to 45 all get a cell in 3 columns, named from WEATHER where an entry exists. The
        // id is shown as the subtitle.
        for (int id = 0; id <= 45; id++) {
            int weatherId = id;
            weather.add(new Cell(id < WEATHER.length ? WEATHER[id] : "Погода " + id,
                    String.valueOf(id), C_CELL, () -> cmd("/weather " + weatherId)));
        }
        grid(rows, weather, 3);
        rows.add(Row.text("Время и погода общие для сервера: меняются у всех игроков."));
    }

    private void rowsPlayers(List<Row> rows) {
        rows.add(Row.cells(1, new Cell("Список игроков", "кто на сервере, пинг", C_CELL,
                () -> { host.action("players", ""); host.requestClose(); })));
    }

    // === Исполнение ===

    private void cmd(String text) {
        // Without a game, the command is shown for 1500 ms as a preview notice instead of being
        // sent.
        if (!host.hasGame()) { MzGameUi.notify(MzNotify.INFO, "превью: " + text, 1500); return; }
        host.action("cmd", text);
    }

    /**
     * Each tune pushes the style re-request 800 ms past the latest call, so several quick taps
     * cause a single refresh.
     */
    private void tune(String text) {
        cmd(text);
        handler.removeCallbacks(styleRefresh);
        handler.postDelayed(styleRefresh, 800);
    }

    private void anim(String lib, String name, boolean loop) {
        if (!host.hasGame()) { MzGameUi.notify(MzNotify.INFO, "превью: " + lib + " " + name, 1500); return; }
        host.action("anim", lib + " " + name + " " + (loop ? 1 : 0));
        // Set locally so the Stop button appears right away. With no game it is never set, because
        // the preview path returns first.
        animOn = true;
        buildToolbar();
    }

    /**
     * Sends a tool id (0 handling, 1 model lights, 2 indicators and beams, as passed by the style
     * and vehicle rows) and asks the host to close the tablet.
     */
    private void tool(int kind) { host.action("tool", String.valueOf(kind)); host.requestClose(); }

    // === Стайлинг: слайдеры и палитра ===

    /** Отправка с прореживанием: не чаще раза в 250 мс. Последнее значение всегда
     *  уходит - flushStyle дошлет pending. */
    private void styleChange(String field, int value) {
        // The local style JSON is updated before sending, so rebuilt controls keep the new value.
        // With style null, only the pending map changes.
        try { if (style != null) style.put(field, value); } catch (Exception ignored) {}
        stylePending.put(field, value);
        long now = SystemClock.uptimeMillis();
        // Example: a flush at t=0 sets styleSentAt to 0. A change at t=100 posts a flush 150 ms
        // later, at t=250. A change at t=200 replaces it with one 50 ms later, still at t=250,
        // which sends the newest value.
        if (now - styleSentAt > 250) flushStyle();
        else { handler.removeCallbacks(styleFlush); handler.postDelayed(styleFlush, 250 - (now - styleSentAt)); }
    }

    /**
     * Each pending field goes out as its own action. Without a game the map is cleared and nothing
     * is sent, and styleSentAt still advances.
     */
    private void flushStyle() {
        if (stylePending.isEmpty()) return;
        styleSentAt = SystemClock.uptimeMillis();
        for (Map.Entry<String, Integer> entry : stylePending.entrySet())
            if (host.hasGame()) host.action("style", entry.getKey() + " " + entry.getValue());
        stylePending.clear();
    }

    /**
     * For discrete actions such as resets: it records the value and flushes at once, ignoring the
     * 250 ms spacing.
     */
    private void styleNow(String field, int value) {
        stylePending.put(field, value);
        try { if (style != null) style.put(field, value); } catch (Exception ignored) {}
        flushStyle();
    }

    /**
     * One picker step (MzColorPickerTask): shows the HSV colour on the swatch and as hex, then
     * sends it through the style throttle.
     */
    void applyColorPicker(float[] hsv, GradientDrawable swatch, TextView hex, String field) {
        // The alpha byte is dropped, so the hex label and the style field hold 24-bit RGB. For
        // example, hue 0 at full saturation and value gives 0xFF0000, shown as "#FF0000".
        int argb = Color.HSVToColor(hsv) & 0xFFFFFF;
        swatch.setColor(0xFF000000 | argb);
        hex.setText(String.format(Locale.ROOT, "#%06X", argb));
        styleChange(field, argb);
    }

    /**
     * Reads [min, max] from style.lim for this field, defaulting to 0 to 100. It needs style to be
     * non-null, which rowsStyle guarantees by returning earlier.
     */
    private View slider(final String title, final String field, final String unit) {
        JSONObject limits = style.optJSONObject("lim");
        JSONArray range = limits == null ? null : limits.optJSONArray(field);
        final int min = range == null ? 0 : range.optInt(0);
        final int max = range == null ? 100 : range.optInt(1);
        // The stored value is clamped into range before it seeds the label and bar. A value of 500
        // with limits [-75, 75] shows as 75.
        final int baseValue = Math.max(min, Math.min(max, style.optInt(field, 0)));
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(0, px(2), 0, px(2));
        final TextView label = text(title + ": " + baseValue + unit, 7f, C_TEXT, fontMedium);
        wrap.addView(label, new LinearLayout.LayoutParams(-1, -2));
        // The bar runs 0 to max-min and its progress is offset by min. With cb limits [-75, 75]
        // the bar max is 150, and a value of 0 sits at progress 75.
        wrap.addView(seek(max - min, baseValue - min, value -> {
            int real = min + value;
            label.setText(title + ": " + real + unit);
            styleChange(field, real);
        }, this::flushStyle), new LinearLayout.LayoutParams(-1, -2));
        return wrap;
    }

    /** Пикер цвета: две строки плиток + тон/насыщ/яркость с превьюшкой.
     *  Кнопка сброса шлет -1. */
    private View colorPicker(final String field, int current, int factory, final String stockLabel) {
        // Without a stored colour (-1), the factory colour drives the swatch and sliders while the
        // label says "как было". The reset button sends -1 and rebuilds.
        final int base = current >= 0 ? current : factory;
        final float[] hsv = new float[3];
        // The packed RGB is split into bytes to seed the hsv array. That array is shared by the
        // palette taps, the three sliders and the refresh task.
        Color.RGBToHSV((base >> 16) & 255, (base >> 8) & 255, base & 255, hsv);
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(0, px(1), 0, px(3));
        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        final View swatch = new View(activity);
        final GradientDrawable swatchBg = MzTabletScreen.round(0xFF000000 | base, sdp * 4);
        swatchBg.setStroke(Math.max(1, px(0.5f)), 0x55FFFFFF);
        swatch.setBackground(swatchBg);
        head.addView(swatch, new LinearLayout.LayoutParams(px(26), px(14)));
        final TextView hex = text(current >= 0
                ? String.format(Locale.ROOT, "#%06X", base) : "как было",
                7f, C_SUB, fontMedium);
        LinearLayout.LayoutParams lpH = new LinearLayout.LayoutParams(0, -2, 1f);
        lpH.leftMargin = px(5);
        head.addView(hex, lpH);
        head.addView(button(stockLabel, C_CELL, () -> { styleNow(field, -1); buildRows(); }),
                new LinearLayout.LayoutParams(-2, -2));
        wrap.addView(head, new LinearLayout.LayoutParams(-1, -2));
        // Filled by the slider loop below. Palette taps read it only when tapped, by which time
        // all three bars exist.
        final SeekBar[] sliders = new SeekBar[3];
        final Runnable refresh = new MzColorPickerTask(this, hsv, swatchBg, hex, field);
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setPadding(0, px(2), 0, 0);
            for (int i = 0; i < 12; i++) {
                final int argb = PALETTE[row * 12 + i];
                View dot = new View(activity);
                GradientDrawable bg = MzTabletScreen.round(0xFF000000 | argb, sdp * 3);
                bg.setStroke(Math.max(1, px(0.4f)), 0x33FFFFFF);
                dot.setBackground(bg);
                LinearLayout.LayoutParams lpDot = new LinearLayout.LayoutParams(0, px(11), 1f);
                lpDot.rightMargin = px(1.5f);
                line.addView(dot, lpDot);
                MzUi.tap(dot, () -> {
                    // setProgress from code is not from the user, so the sliders' callbacks stay
                    // quiet. refresh is run once instead, with the new hsv.
                    Color.RGBToHSV((argb >> 16) & 255, (argb >> 8) & 255, argb & 255, hsv);
                    sliders[0].setProgress(Math.round(hsv[0]));
                    sliders[1].setProgress(Math.round(hsv[1] * 100));
                    sliders[2].setProgress(Math.round(hsv[2] * 100));
                    refresh.run(); flushStyle();      // палитра - дискретно, без дребезга
                });
            }
            wrap.addView(line, new LinearLayout.LayoutParams(-1, -2));
        }
        final String[] names = {"Тон", "Насыщенность", "Яркость"};
        // Hue uses whole degrees 0 to 359; saturation and value use percent 0 to 100, divided by
        // 100 back into hsv.
        final int[] maxes = {359, 100, 100};
        final int[] starts = {Math.round(hsv[0]), Math.round(hsv[1] * 100), Math.round(hsv[2] * 100)};
        for (int i = 0; i < 3; i++) {
            final int axis = i;
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Узкая колонка с названием: ползунок получает всю остальную ширину.
            TextView axisName = text(names[i], 6.5f, C_SUB, fontMedium);
            axisName.setSingleLine(true);
            row.addView(axisName, new LinearLayout.LayoutParams(px(50), -2));
            sliders[i] = seek(maxes[i], starts[i], v -> {
                if (axis == 0) hsv[0] = v;
                else if (axis == 1) hsv[1] = v / 100f;
                else hsv[2] = v / 100f;
                refresh.run();
            }, this::flushStyle);
            // The hue bar sits over a rainbow rail, and its own progress drawable is made
            // transparent so the rail shows through.
            if (i == 0) {
                FrameLayout hueRail = new FrameLayout(activity);
                View rail = new View(activity);
                GradientDrawable rainbow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000});
                rainbow.setCornerRadius(sdp * 2);
                rail.setBackground(rainbow);
                FrameLayout.LayoutParams lpRail = new FrameLayout.LayoutParams(-1, px(3.5f), Gravity.CENTER_VERTICAL);
                lpRail.leftMargin = px(6); lpRail.rightMargin = px(6);
                hueRail.addView(rail, lpRail);
                sliders[i].setProgressDrawable(new ColorDrawable(0));
                hueRail.addView(sliders[i], new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL));
                row.addView(hueRail, new LinearLayout.LayoutParams(0, -2, 1f));
                wrap.addView(row, new LinearLayout.LayoutParams(-1, -2));
            } else {
                row.addView(sliders[i], new LinearLayout.LayoutParams(0, -2, 1f));
                wrap.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
        }
        return wrap;
    }

    // === Виджеты ===

    private SeekBar seek(int max, int progress, IntFn onChange, Runnable onFlush) {
        SeekBar bar = new SeekBar(activity);
        bar.setMax(max);
        // The initial progress is clamped to 0..max, so a stored value outside the range cannot
        // put the thumb off the bar.
        bar.setProgress(Math.max(0, Math.min(max, progress)));
        bar.setPadding(px(6), px(4), px(6), px(4));
        bar.setThumbTintList(ColorStateList.valueOf(C_ACCENT));
        bar.setProgressTintList(ColorStateList.valueOf(C_ACCENT));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int p, boolean fromUser) {
                // Only user drags call back. Programmatic setProgress, as used by palette taps,
                // does not.
                if (fromUser) onChange.on(p);
            }
            @Override public void onStartTrackingTouch(SeekBar b) {
                dragging = true;
                // Stops the ListView around the bar from taking the gesture as a scroll while
                // dragging.
                b.getParent().requestDisallowInterceptTouchEvent(true);
            }
            // Flushes the style first, then runs any redraw deferred during the drag. A reselect
            // covers the toolbar and rows, so it also clears the rebuild flag. Both are posted so
            // they run after the touch event returns.
            @Override public void onStopTrackingTouch(SeekBar b) {
                dragging = false;
                if (onFlush != null) onFlush.run();
                if (reselectAfterDrag) {
                    reselectAfterDrag = false; rebuildAfterDrag = false;
                    handler.post(() -> select(shownSection()));
                }
                if (rebuildAfterDrag) { rebuildAfterDrag = false; handler.post(() -> { buildToolbar(); buildRows(); }); }
            }
        });
        return bar;
    }

    /**
     * Single-int callback shared by seek bars and chip rows.
     */
    interface IntFn { void on(int value); }

    /**
     * The selected chip gets the accent background and a contrasting text colour from
     * MzStyle.onColor; the others use the group colour.
     */
    private LinearLayout chipRow(String[] labels, int selected, IntFn onPick) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < labels.length; i++) {
            TextView chip = text(labels[i], 6.8f, C_TEXT, fontMedium);
            chip.setPadding(px(6), px(3), px(6), px(3));
            chip.setBackground(MzTabletScreen.round(i == selected ? C_ACCENT : C_GROUP, sdp * 20));
            if (i == selected) chip.setTextColor(MzStyle.onColor(C_ACCENT));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = px(3);
            row.addView(chip, lp);
            final int index = i; MzUi.tap(chip, () -> onPick.on(index));
        }
        return row;
    }

    /**
     * Lets a chip row wider than the pane scroll sideways without a scroll bar or over-scroll
     * glow.
     */
    private View scrollRow(View content) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(content);
        return scroll;
    }

    /**
     * Lays the views side by side, each wrapped to content with a 4-unit right gap.
     */
    private LinearLayout buttons(View... items) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < items.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = px(4);
            row.addView(items[i], lp);
        }
        return row;
    }

    /**
     * Rounded, centred text with a fixed size; the tap goes through MzUi.tap.
     */
    private TextView button(String label, int color, Runnable onTap) {
        TextView button = text(label, 7f, C_TEXT, fontMedium);
        button.setGravity(Gravity.CENTER);
        button.setPadding(px(7), px(4), px(7), px(4));
        button.setBackground(MzTabletScreen.round(color, sdp * 5));
        MzUi.tap(button, onTap);
        return button;
    }

    /**
     * Full-width, wrap-height layout parameters with a small bottom gap, used for every toolbar
     * row.
     */
    private LinearLayout.LayoutParams rowLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = px(3);
        return lp;
    }

    private View line() { View v = new View(activity); v.setBackgroundColor(C_LINE); return v; }

    /**
     * The size is in pixels scaled by sdp, not in sp. Font padding is off, so the padding set by
     * callers controls the spacing.
     */
    private TextView text(String value, float sp, int color, Typeface face) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(color);
        view.setTypeface(face);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * sdp);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Rounds to the nearest pixel. With sdp 2.5, px(3.5f) is round(8.75), which is 9.
     */
    private int px(float dp) { return Math.round(dp * sdp); }

    /**
     * Returns false when the search field is missing or unfocused, which is what lets onBack pass
     * the press on. Any error from the input service is swallowed, and focus is still cleared.
     */
    private boolean hideIme() {
        if (search == null || !search.hasFocus()) return false;
        try {
            InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) im.hideSoftInputFromWindow(search.getWindowToken(), 0);
        } catch (Throwable ignored) {}
        search.clearFocus();
        // Re-applies MzUi.immersive to the activity after the keyboard is dismissed.
        MzUi.immersive(activity);
        return true;
    }

    View view() { return root; }

    // === Сетка как планшетные строки ===

    static final class Cell {
        /**
         * sub is an optional second line drawn smaller and fainter. tap runs through MzUi.tap when
         * the cell is bound.
         */
        final String title, sub; final int colour; final Runnable tap;
        Cell(String title, String sub, int colour, Runnable tap) {
            this.title = title; this.sub = sub; this.colour = colour; this.tap = tap;
        }
    }

    static final class Row {
        /**
         * A cell row's type is CELLS plus its column count, so 1 column gives 4 and 6 columns give
         * 9. That keeps each column count in its own recycle pool.
         */
        static final int HEAD = 0, TEXT = 1, VIEW = 2, CELLS = 3; // +n по числу колонок
        int type; String text; View view; Cell[] cells;
        static Row head(String t) { Row r = new Row(); r.type = HEAD; r.text = t; return r; }
        static Row text(String t) { Row r = new Row(); r.type = TEXT; r.text = t; return r; }
        static Row view(View v) { Row r = new Row(); r.type = VIEW; r.view = v; return r; }
        /**
         * Arrays.copyOf pads a short array with nulls, which render as invisible slots, and would
         * cut a longer one down to columns.
         */
        static Row cells(int columns, Cell... items) {
            Row r = new Row(); r.type = CELLS + columns;
            // Ровно columns ячеек; короткий хвост - пустые слоты.
            r.cells = items.length == columns ? items
                    : Arrays.copyOf(items, columns);
            return r;
        }
    }

    /** Адаптер строк с переиспользованием вью. */
    private final class Rows extends BaseAdapter {
        /**
         * set takes the caller's list reference, so buildRows always passes a new list instead of
         * mutating the shown one.
         */
        private List<Row> rows = new ArrayList<>();
        void set(List<Row> items) {
            rows = items;
            notifyDataSetChanged();
        }
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        /**
         * Ten types cover 0 to 9: headings, text, the unused VIEW slot and cell rows of 1 to 6
         * columns. Rows wider than 6 columns share type 9, and bindCells checks the child count on
         * reuse.
         */
        @Override public int getViewTypeCount() { return 3 + 6 + 1; }
        @Override public int getItemViewType(int position) {
            int type = rows.get(position).type;
            // Готовые вью не переиспользуются.
            return type == Row.VIEW ? -1 : Math.min(type, 9);
        }
        /**
         * No row is clickable as a list item. Taps are handled by the cells' own listeners.
         */
        @Override public boolean isEnabled(int position) { return false; }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            Row row = rows.get(position);
            switch (row.type) {
                case Row.HEAD: {
                    // Heading and text rows have separate view types, so convertView here is
                    // always a TextView built for the same kind.
                    TextView view = convertView instanceof TextView ? (TextView) convertView
                            : text("", 6.5f, C_DIM, fontBold);
                    view.setPadding(px(2), px(6), px(2), px(2.5f));
                    view.setText(row.text);
                    return view;
                }
                case Row.TEXT: {
                    TextView view = convertView instanceof TextView ? (TextView) convertView
                            : text("", 6.8f, C_SUB, fontMedium);
                    view.setPadding(px(2), px(3), px(2), px(3));
                    view.setLineSpacing(0, 1.15f);
                    view.setText(row.text);
                    return view;
                }
                case Row.VIEW:
                    // Returned as is. A prebuilt view belongs to exactly one row.
                    return row.view;
                default:
                    return bindCells(row, convertView);
            }
        }

        private View bindCells(Row row, View convertView) {
            // A recycled row is reused only when it has the same number of cells. Otherwise a new
            // row of equal-weight cells is built.
            int columns = row.cells.length;
            LinearLayout line = convertView instanceof LinearLayout
                    && ((LinearLayout) convertView).getChildCount() == columns
                    ? (LinearLayout) convertView : null;
            if (line == null) {
                line = new LinearLayout(activity);
                line.setOrientation(LinearLayout.HORIZONTAL);
                line.setPadding(0, px(1.2f), 0, px(1.2f));
                for (int i = 0; i < columns; i++) {
                    TextView cell = text("", 7f, C_TEXT, fontMedium);
                    cell.setGravity(Gravity.CENTER);
                    cell.setMinHeight(px(21));
                    cell.setPadding(px(4), px(3), px(4), px(3));
                    cell.setMaxLines(2);
                    cell.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
                    lp.leftMargin = i == 0 ? 0 : px(1.2f);
                    lp.rightMargin = i == columns - 1 ? 0 : px(1.2f);
                    line.addView(cell, lp);
                }
            }
            for (int i = 0; i < columns; i++) {
                TextView cell = (TextView) line.getChildAt(i);
                Cell item = row.cells[i];
                // An empty slot is kept but made invisible, so it still takes its share of the
                // width and the filled cells keep their column alignment.
                if (item == null) {
                    cell.setText("");
                    cell.setMaxLines(2);
                    cell.setVisibility(View.INVISIBLE);
                    cell.setOnClickListener(null);
                    continue;
                }
                cell.setVisibility(View.VISIBLE);
                cell.setBackground(MzTabletScreen.round(item.colour, 5 * sdp));
                // The text colour is derived from the cell's background through MzStyle.onColor.
                int on = MzStyle.onColor(item.colour);
                cell.setTextColor(on);
                if (item.sub != null && !item.sub.isEmpty()) {
                    SpannableStringBuilder value = new SpannableStringBuilder(item.title);
                    int caption = value.length();
                    value.append('\n').append(item.sub);
                    value.setSpan(new AbsoluteSizeSpan(Math.round(5.6f * sdp)), caption,
                            value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The subtitle keeps the text's RGB with alpha 0xB3 (179 of 255, about 70%)
                    // and a smaller absolute size. Three lines are allowed so it fits under a
                    // two-line title.
                    value.setSpan(new ForegroundColorSpan((on & 0xFFFFFF) | 0xB3000000),
                            caption, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    cell.setText(value);
                    cell.setMaxLines(3);
                } else {
                    cell.setMaxLines(2);
                    cell.setText(item.title);
                }
                // The tap is rebound on every bind, so a recycled cell never keeps the previous
                // row's action.
                MzUi.tap(cell, item.tap);
            }
            return line;
        }
    }

    /**
     * Splits the cells into rows of exactly columns slots. For example, 7 cells in 3 columns make
     * rows of 3, 3, and 1 followed by 2 empty slots.
     */
    private static void grid(List<Row> rows, List<Cell> cells, int columns) {
        for (int i = 0; i < cells.size(); i += columns) {
            Cell[] line = new Cell[columns];
            for (int j = 0; j < columns && i + j < cells.size(); j++) line[j] = cells.get(i + j);
            rows.add(Row.cells(columns, line));
        }
    }

    // === Демо-данные для сборки без сервера ===

    private void demoState() {
        // A canned state push for use without a game: on foot, sandbox on, skin 7, 14:20, online.
        // It goes through onState like a real push.
        try { onState(new JSONObject("{\"sb\":\"state\",\"inVeh\":0,\"sandbox\":1,\"skin\":7,"
                + "\"hour\":14,\"min\":20,\"model\":-1,\"vid\":-1,\"anim\":0,\"online\":1}")); }
        catch (Exception ignored) {}
    }

    /**
     * Canned replies in the same shape as server data, fed through onData. Keys not listed here
     * return without a reply, so those sections show nothing loaded.
     */
    private void demoData(String key) {
        String json;
        switch (key) {
            case "cars": json = "{\"sb\":\"cars\",\"items\":[[411,\"BMW M5 F90\",0,1],"
                    + "[560,\"Toyota Crown S130\",0,1],[400,\"Landstalker\",0,0],"
                    + "[401,\"Bravura\",0,0],[402,\"Buffalo\",0,0],[461,\"PCJ-600\",1,0],"
                    + "[487,\"Maverick\",4,0],[452,\"Speeder\",2,0]]}"; break;
            case "skins": json = "{\"sb\":\"skins\",\"items\":[[312,\"Новый 1\",1],[313,\"Новый 2\",1],"
                    + "[7,\"Горожанин\",0],[23,\"Скейтер\",0],[290,\"Зомби\",2],[300,\"Охотник\",2]]}"; break;
            case "anims": json = "{\"sb\":\"anims\",\"custom\":[[\"Танцы\",[[\"MZDANCE\",\"rmdanced_1\","
                    + "\"Dance 1\",1],[\"MZDANCE\",\"rmdanced_2\",\"Dance 2\",1]]]],"
                    + "\"stock\":[[\"PED\",\"WALK_player\"],[\"DANCING\",\"dnce_M_a\"],"
                    + "[\"GANGS\",\"hndshkaa\"]]}"; break;
            case "ints": json = "{\"sb\":\"ints\",\"items\":[[\"Мэрия\",\"объектов: 64\"],"
                    + "[\"Хэллоуинский лес\",\"объектов: 298\"]]}"; break;
            // The demo style has ok set and limits for every slider, plus one wheel category and
            // one body-kit category, so every style tab has content.
            case "style": json = "{\"sb\":\"style\",\"ok\":1,\"vid\":3,\"model\":560,"
                    + "\"c1\":-1,\"c2\":-1,\"wc\":-1,\"tn\":20,\"cb\":0,\"ww\":100,"
                    + "\"wo\":0,\"ws\":100,\"sh\":0,\"f1\":13369344,\"f2\":16777215,\"pj\":1,"
                    + "\"lim\":{\"cb\":[-75,75],\"ww\":[20,1000],\"wo\":[-50,100],"
                    + "\"ws\":[20,500],\"sh\":[-20,300],\"tn\":[0,100]},"
                    + "\"cats\":[[0,\"Диски\",1080,[[1080,\"Switch\"],[1081,\"Grove\"],[1082,\"Import\"]]],"
                    + "[1,\"Спойлеры\",-1,[[1000,\"Pro\"],[1001,\"Win\"]]]]}"; break;
            default: return;
        }
        // A parse failure is swallowed, which leaves the section in its loading state.
        try { onData(new JSONObject(json)); } catch (Exception ignored) {}
    }
}
