/*
 * Builds and runs a full-screen vehicle tuning screen over a native 3D view. It has three tabs, a
 * left list of groups and items, a right detail pane and a confirmation overlay, all built in
 * code, plus touch handling that turns drags and pinches into native orbit and zoom calls. Server
 * messages go through onData, which stores balances, handling deltas, price tables, owned parts
 * and style values and then rebuilds both panels; refreshParts pulls the part list, model info and
 * live handling numbers from native code. Every pick goes through select, which sets sel, rebuilds
 * the list and the pane and chooses a camera preset; rebuildPane then dispatches on the prefix of
 * sel to one pane builder. Edits go out as throttled "prev" messages and purchases as "buy",
 * "perf", "hnd" or "rm" once ask is confirmed, while leaveDetail reverts a preview nobody paid
 * for. While the MzTuneCart is active, panes show the cart's values and a cart row, and handling
 * edits are previewed instead of applied.
 */
package com.meldarex.mobile.game.ui.mz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the cart's host: MzTuneCart calls cartSend, cartChanged and cartItem back here. This
 * class reads cart.active, cart.hOf, cart.stOf, cart.pj, cart.perf and cart.own to show pending
 * cart values in place of owned ones.
 */
public class MzTuningScreen extends MzGameScreen implements MzTuneCart.Host {
    /**
     * ownSt starts as a clone of these values, and removable() lists every style slot whose owned
     * value differs from its entry here. paneColor treats a negative owned value as not yet
     * bought. paneSlider lets a negative glass value g1..g4 fall back to the shared tn value.
     */
    private static final int[] ST_DEF = {-1, -1, -1, 0, 0, 100, 0, 0, 100, 0, 100, 0, 100, -1, -1, -1, -1, -1, 0, -1,
            -1, 0, -1, 0, -1, 0, -1};
    // hints for the handling parameters, by index
    private static final String[] H_HINT = {"\u041f\u0440\u0435\u0434\u0435\u043b \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u0438 \u043c\u0430\u0448\u0438\u043d\u044b.",
            "\u041a\u0430\u043a \u0431\u044b\u0441\u0442\u0440\u043e \u043c\u0430\u0448\u0438\u043d\u0430 \u043d\u0430\u0431\u0438\u0440\u0430\u0435\u0442 \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c.",
            "\u0411\u043e\u043b\u044c\u0448\u0435 - \u043e\u0431\u043e\u0440\u043e\u0442\u044b \u0440\u0430\u0441\u0442\u0443\u0442 \u0438 \u043f\u0430\u0434\u0430\u044e\u0442 \u043c\u0435\u0434\u043b\u0435\u043d\u043d\u0435\u0435.",
            "\u041a\u0430\u043a\u0438\u0435 \u043a\u043e\u043b\u0435\u0441\u0430 \u0432\u0435\u0434\u0443\u0449\u0438\u0435.",
            "\u0411\u043e\u043b\u044c\u0448\u0435 - \u043a\u043e\u0440\u043e\u0447\u0435 \u0442\u043e\u0440\u043c\u043e\u0437\u043d\u043e\u0439 \u043f\u0443\u0442\u044c.",
            "\u0411\u043e\u043b\u044c\u0448\u0435 \u043d\u0430 \u043f\u0435\u0440\u0435\u0434 - \u0443\u0441\u0442\u043e\u0439\u0447\u0438\u0432\u0435\u0435 \u043f\u0440\u0438 \u0442\u043e\u0440\u043c\u043e\u0436\u0435\u043d\u0438\u0438, \u043c\u0435\u043d\u044c\u0448\u0435 - \u043b\u0435\u0433\u0447\u0435 \u0437\u0430\u043d\u043e\u0441.",
            "\u0411\u043e\u043b\u044c\u0448\u0435 \u0443\u0433\u043e\u043b - \u043e\u0441\u0442\u0440\u0435\u0435 \u043f\u043e\u0432\u043e\u0440\u043e\u0442 \u043d\u0430 \u043c\u0430\u043b\u043e\u0439 \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u0438.",
            "\u0411\u043e\u043b\u044c\u0448\u0435 - \u043c\u0430\u0448\u0438\u043d\u0430 \u0434\u0435\u0440\u0436\u0438\u0442 \u0434\u043e\u0440\u043e\u0433\u0443, \u043c\u0435\u043d\u044c\u0448\u0435 - \u0441\u043a\u043e\u043b\u044c\u0437\u0438\u0442.",
            "\u0411\u043e\u043b\u044c\u0448\u0435 - \u043b\u0435\u0433\u0447\u0435 \u0441\u0440\u044b\u0432 \u0432 \u0437\u0430\u043d\u043e\u0441 \u043f\u043e\u0434 \u0433\u0430\u0437\u043e\u043c.",
            "\u0421\u043a\u043e\u043b\u044c\u043a\u043e \u0441\u0446\u0435\u043f\u043b\u0435\u043d\u0438\u044f \u043d\u0430 \u043f\u0435\u0440\u0435\u0434\u043d\u0438\u0445 \u043a\u043e\u043b\u0435\u0441\u0430\u0445.",
            "\u0422\u044f\u0436\u0435\u043b\u0435\u0435 - \u0443\u0441\u0442\u043e\u0439\u0447\u0438\u0432\u0435\u0435 \u0432 \u0442\u043e\u043b\u043a\u043e\u0442\u043d\u0435, \u043d\u043e \u043c\u0435\u0434\u043b\u0435\u043d\u043d\u0435\u0435 \u0440\u0430\u0437\u0433\u043e\u043d.",
            "\u0411\u043e\u043b\u044c\u0448\u0435 - \u043c\u0430\u0448\u0438\u043d\u0430 \u043d\u0435\u043e\u0445\u043e\u0442\u043d\u0435\u0435 \u0432\u0440\u0430\u0449\u0430\u0435\u0442\u0441\u044f \u0432 \u0437\u0430\u043d\u043e\u0441\u0435.",
            "\u041c\u0435\u043d\u044c\u0448\u0435 - \u0432\u044b\u0448\u0435 \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u043d\u0430 \u043f\u0440\u044f\u043c\u043e\u0439.",
            "\u0421\u043c\u0435\u0449\u0435\u043d\u0438\u0435 \u0446\u0435\u043d\u0442\u0440\u0430 \u043c\u0430\u0441\u0441 \u0432\u0431\u043e\u043a - \u043c\u0430\u0448\u0438\u043d\u0443 \u0442\u044f\u043d\u0435\u0442 \u0432 \u0441\u0442\u043e\u0440\u043e\u043d\u0443.",
            "\u0412\u043f\u0435\u0440\u0435\u0434 - \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u0430\u044f \u043f\u043e\u0432\u043e\u0440\u0430\u0447\u0438\u0432\u0430\u0435\u043c\u043e\u0441\u0442\u044c, \u043d\u0430\u0437\u0430\u0434 - \u0437\u0430\u043d\u043e\u0441.",
            "\u041d\u0438\u0436\u0435 - \u043c\u0435\u043d\u044c\u0448\u0435 \u043a\u0440\u0435\u043d \u0438 \u043e\u043f\u0440\u043e\u043a\u0438\u0434\u044b\u0432\u0430\u043d\u0438\u044f.",
            "\u041c\u0435\u043d\u044c\u0448\u0435 - \u043c\u0430\u0448\u0438\u043d\u0430 \u043a\u0440\u0435\u043f\u0447\u0435 \u0432 \u0430\u0432\u0430\u0440\u0438\u044f\u0445.",
            "\u0416\u0435\u0441\u0442\u0447\u0435 - \u043c\u0435\u043d\u044c\u0448\u0435 \u043a\u0440\u0435\u043d, \u043c\u044f\u0433\u0447\u0435 - \u043b\u0443\u0447\u0448\u0435 \u043d\u0430 \u043a\u043e\u0447\u043a\u0430\u0445.",
            "\u0411\u043e\u043b\u044c\u0448\u0435 - \u043a\u0443\u0437\u043e\u0432 \u043c\u0435\u043d\u044c\u0448\u0435 \u0440\u0430\u0441\u043a\u0430\u0447\u0438\u0432\u0430\u0435\u0442\u0441\u044f.",
            "\u0425\u043e\u0434 \u043f\u043e\u0434\u0432\u0435\u0441\u043a\u0438 \u0432\u0432\u0435\u0440\u0445: \u0432\u044b\u0448\u0435 - \u043a\u0443\u0437\u043e\u0432 \u043d\u0438\u0436\u0435 \u0441\u0430\u0434\u0438\u0442\u0441\u044f \u043d\u0430 \u043e\u0442\u0431\u043e\u0439.",
            "\u0425\u043e\u0434 \u043f\u043e\u0434\u0432\u0435\u0441\u043a\u0438 \u0432\u043d\u0438\u0437: \u043d\u0438\u0436\u0435 - \u0431\u043e\u043b\u044c\u0448\u0435 \u0445\u043e\u0434 \u043a\u043e\u043b\u0435\u0441\u0430.",
            "\u0416\u0435\u0441\u0442\u043a\u043e\u0441\u0442\u044c \u043f\u043e\u0434\u0432\u0435\u0441\u043a\u0438 \u043d\u0430 \u043f\u0435\u0440\u0435\u0434\u043d\u0435\u0439 \u043e\u0441\u0438 \u043e\u0442\u043d\u043e\u0441\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u0437\u0430\u0434\u043d\u0435\u0439.",
            "\u0411\u043e\u043b\u044c\u0448\u0435 - \u043c\u0435\u043d\u044c\u0448\u0435 \u043a\u043b\u0435\u0432\u043e\u043a \u043d\u043e\u0441\u043e\u043c \u043f\u0440\u0438 \u0442\u043e\u0440\u043c\u043e\u0436\u0435\u043d\u0438\u0438.",
            "\u0412\u044b\u0448\u0435 - \u043d\u043e\u0441 \u0432\u044b\u0448\u0435. \u0420\u0430\u0437\u043d\u0430\u044f \u0432\u044b\u0441\u043e\u0442\u0430 \u043e\u0441\u0435\u0439 \u0434\u0430\u0435\u0442 \u043d\u0430\u043a\u043b\u043e\u043d \u043a\u0443\u0437\u043e\u0432\u0430; \u044d\u0442\u043e \u043f\u043e\u0434\u0432\u0435\u0441\u043a\u0430, \u0430 \u043d\u0435 \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0430.",
            "\u0412\u044b\u0448\u0435 - \u043a\u043e\u0440\u043c\u0430 \u0432\u044b\u0448\u0435. \u041d\u0438\u0436\u0435 \u0437\u0430\u0434\u0430 - \u0441\u0442\u043e\u0439\u043a\u0430 \u00ab\u043d\u0430 \u043a\u043e\u0440\u043c\u0443\u00bb, \u0432\u044b\u0448\u0435 - \u00ab\u043a\u043b\u0438\u043d\u00bb."};
    /**
     * One title per handling field, 25 in all, indexed by field like H_UNIT, H_DEC, H_GROUP, hp,
     * hCur and the four-float blocks in hs.
     */
    private static final String[] H_NAME = {"МАКС. СКОРОСТЬ", "УСКОРЕНИЕ", "ИНЕРЦИЯ ДВИГАТЕЛЯ", "ПРИВОД",
            "СИЛА ТОРМОЗОВ", "БАЛАНС ТОРМОЗОВ", "УГОЛ ПОВОРОТА", "СЦЕПЛЕНИЕ", "СРЫВ В ЗАНОС",
            "БАЛАНС СЦЕПЛЕНИЯ", "МАССА", "ИНЕРЦИЯ ПОВОРОТА", "СОПРОТИВЛЕНИЕ ВОЗДУХА", "ЦЕНТР МАСС ВБОК",
            "ЦЕНТР МАСС ВПЕРЕД", "ЦЕНТР МАСС ПО ВЫСОТЕ", "УРОН ОТ УДАРОВ", "ЖЕСТКОСТЬ ПОДВЕСКИ",
            "ДЕМПФИРОВАНИЕ", "ХОД ВВЕРХ", "ХОД ВНИЗ", "БАЛАНС ПОДВЕСКИ", "АНТИКЛЕВОК", "ВЫСОТА ПЕРЕДА",
            "ВЫСОТА ЗАДА"};
    /**
     * Unit suffix per handling slot, never null. A unit starting with "%" makes hFmt show the
     * fraction as a whole percent (brake bias, front traction bias, suspension bias).
     */
    private static final String[] H_UNIT = {" км/ч", " м/с²", "", "", " м/с²", "%", "°", "", "", "%",
            " кг", " кг", "", " м", " м", " м", "", "", "", " м", " м", "%", "", " м", " м"};
    /** Handling group names, indexed like HG_ICON and HG_CAM. */
    private static final String[] HG_NAME = {"ДВИГАТЕЛЬ", "ТОРМОЗА И РУЛЬ", "ШИНЫ", "КУЗОВ", "ПОДВЕСКА"};
    /** Indexed like PERF_KEY; only nitro (7) and hydraulics (8) get a row. */
    private static final String[] PERF_NAME = {"ДВИГАТЕЛЬ", "ТУРБО", "ТРАНСМИССИЯ", "ТОРМОЗА", "ПОДВЕСКА",
            "ШИНЫ", "ЧИП-ТЮНИНГ", "НИТРО", "ГИДРАВЛИКА"};
    /** Row icon per perf slot, 0 for none. */
    private static final int[] PERF_ICON = {0, 0, 0, 0, 0, 0, 0, R.drawable.mz_tun_engine, R.drawable.mz_tun_susp};
    /**
     * Part category names, indexed like CAT_SLOT and CAT_CAM. Category 0 (wheels) has its own row
     * and category 12 has no slot.
     */
    private static final String[] CAT_NAME = {"ДИСКИ", "СПОЙЛЕРЫ", "КАПОТЫ", "ВОЗДУХОЗАБОРНИКИ", "КРЫШИ",
            "ПОРОГИ", "ВЫХЛОПЫ", "ФАРЫ", "ПЕРЕДНИЕ БАМПЕРЫ", "ЗАДНИЕ БАМПЕРЫ", "ПЕРЕДНИЕ ДУГИ",
            "ЗАДНИЕ ДУГИ", "ПРОЧЕЕ", "НИТРО", "ГИДРАВЛИКА", "СТЕРЕО"};
    /** Style names, parallel to ST_KEY and ST_DEF. */
    private static final String[] ST_NAME = {"Цвет дисков", "Основной цвет", "Второй цвет", "Тонировка стекол",
            "Развал", "Ширина колес", "Вылет", "Высота подвески", "Размер колес", "Развал сзади",
            "Ширина колес сзади", "Вылет сзади", "Размер колес сзади", "Цвет тонировки", "Лобовое стекло",
            "Передние боковые", "Задние боковые", "Заднее стекло", "Тонировка фар", "Цвет тонировки фар",
            "Цвет фар", "Покрытие кузова", "Отблеск кузова", "Покрытие дисков", "Отблеск дисков", "Винил",
            "Цвет винила"};
    /** Coats for "pt" and "wt": 0 standard, 3 pearl and 4 chrome take a glint colour. */
    private static final String[] COAT_NAME = {"СТАНДАРТ", "МАТОВОЕ", "МЕТАЛЛИК", "ПЕРЛАМУТР", "ХРОМ"};
    /** One hint per coat, indexed like COAT_NAME. */
    private static final String[] COAT_HINT = {"Заводская краска без эффектов.", "Без блеска, ровный цвет.",
            "Краска с блестками металла.", "Перелив к краю кузова, цвет отлива - в отблеске.",
            "Зеркальный блеск, оттенок - в отблеске."};
    /**
     * Camera preset per perf slot, indexed like PERF_KEY. select and setFreeCam pass
     * PERF_CAM[slot] to nativeCam while a "perf:" item is selected, e.g. "perf:8" uses preset 5.
     */
    private static final int[] PERF_CAM = {0,0,0,3,5,3,0,2,5};
    /**
     * Maps a part category (the index) to a slot. -1 marks a category that matches no slot, so
     * ownOfSlot never returns its parts and cartItemOf returns null for it.
     */
    private static final int[] CAT_SLOT = {7,0,1,12,2,3,6,4,10,11,14,15,-1,5,9,8};
    // camera id for each part category, one per CAT_SLOT entry
    private static final int[] CAT_CAM = {3,2,1,1,4,5,2,1,1,2,1,2,0,2,5,0};

    /**
     * Maps each handling field to a group in HG_NAME: fields 0–3 to group 0, 4–6 to group 1, 7–9
     * to group 2, 10–16 to group 3 and 17–24 to group 4. rebuildLeft lists a group's fields in
     * field order, and addGroup selects the lowest field of the group first, so the order here
     * decides which field opens first.
     */
    private static final int[] H_GROUP = {
        0,0,0,0, 1,1,1, 2,2,2, 3,3,3,3,3,3,3,
        4,4,4,4,4,4,4,4
    };
    /**
     * One icon per handling group, shown on the group rows at the top level of the tuning tab.
     */
    private static final int[] HG_ICON = {
        R.drawable.mz_tun_engine, R.drawable.mz_tun_brakes,
        R.drawable.mz_tun_tires, R.drawable.mz_tun_bodykits,
        R.drawable.mz_tun_susp
    };
    /**
     * Camera preset per handling group. A field's preset is HG_CAM[H_GROUP[field]], so field 20
     * (group 4) uses preset 5.
     */
    private static final int[] HG_CAM = {0,3,3,5,5};

    /**
     * Key sent with a "perf" purchase as "<key>:<option>". Buying nitro option 2 sends "nitro:2",
     * and removing hydraulics sends "hydro:0".
     */
    private static final String[] PERF_KEY = {
            "engine", "turbo", "trans", "brakes", "susp",
            "tires", "chip", "nitro", "hydro"};
    /**
     * Highest option index per perf slot. paneOptions cycles optIndex through 0..max, so nitro
     * (max 3) has four choices, matching NITRO_NAME, and hydraulics (max 1) has two.
     */
    private static final int[] PERF_MAX = {5, 5, 5, 5, 5, 5, 3, 3, 1};
    /** Drive-type labels, index 0 = stock. */
    private static final String[] DRIVE_NAME = {"ЗАВОДСКОЙ", "ПЕРЕДНИЙ", "ЗАДНИЙ",
            "ПОЛНЫЙ"};
    /**
     * Decimals per handling field, 25 entries to match hCur, hEdit and ptsHCount.
     */
    private static final int[] H_DEC = {0, 2, 2, 0, 2, 0, 0, 2, 2, 0, 0, 0, 2,
            2, 2, 2, 2, 2, 2, 3, 3, 0, 2, 2, 2};

    /**
     * Nitro labels indexed by nitro level 0–3, read from perf[7] or cart.perf[7] by optName,
     * removable and cartItem.
     */
    private static final String[] NITRO_NAME = { "СТАНДАРТ", "НИТРО 2x", "НИТРО 5x", "НИТРО 10x" };
    /**
     * Parallel to ST_DEF: ST_DEF[i] is the stock value of ST_KEY[i]. Both arrays must keep the
     * same length and order (27 entries).
     */
    private static final String[] ST_KEY = {"wc", "c1", "c2", "tn", "cb", "ww", "wo", "sh", "ws", "rcb", "rww",
            "rwo", "rws", "tc", "g1", "g2", "g3", "g4", "lt", "lk", "lc", "pt", "pg", "wt", "wg", "vn", "vc"};

    /**
     * With axOwnR, the owned front and rear values the axle sliders were last seeded from.
     * paneWheelAxle compares them with ownSt to notice that a server update changed the owned
     * values, and then reseeds the sliders.
     */
    private int axOwnF;
    private int axOwnR;
    /**
     * Holds the balance caption and balanceText; hidden with the other panels in free-camera mode.
     */
    private LinearLayout balanceBox;
    /**
     * Shows a loading label until the first onData, then cash and MG formatted by MzUiFmt.
     */
    private TextView balanceText;
    /**
     * Read from each data message together with cash and mg; optLong leaves it 0 when the key is
     * missing.
     */
    private long bank;
    /**
     * Created in onCreateView. stNow, pjNow, slotNow and addCartRow test it for null, while
     * leaveDetail, select and the pane builders use it directly and so need the view to be built
     * first.
     */
    private MzTuneCart cart;
    /**
     * Set by the first non-full data message, so the "cart" request is sent once per screen
     * instance.
     */
    private boolean cartHello;
    /**
     * With cartRowItem, the cart row added under the current pane and the cart key it shows.
     * addCartRow resets both on every pane rebuild, which lets fillCartRow refresh only this row
     * when cartChanged sees a recent preview.
     */
    private LinearLayout cartRow;
    private String cartRowItem;
    private long cash;
    /**
     * Full-screen overlay that ask fills with a dialog and hideConfirm hides. Being clickable, it
     * takes taps on its dimmed area itself, so they don't reach the panels underneath.
     */
    private FrameLayout confirm;
    private Typeface fBold;
    private Typeface fMed;
    private FrameLayout frame;
    private View freeBtn;
    private TextView freeBtnText;
    /**
     * True while the side panels, tabs, shades and cart are hidden so the car can be viewed
     * freely; onBackPressedInner leaves this mode before leaving any group.
     */
    private boolean freeCam;
    /**
     * False until the first onData; until then rebuildPane clears the pane and draws nothing,
     * because hp, hc and the prices are not filled yet.
     */
    private boolean haveData;
    /** Per handling field 4 floats: base, step per 100%, min, max. */
    private float[] hs;
    /**
     * Uptime of the last preview that was sent. Starting at Long.MIN_VALUE / 2 keeps
     * uptimeMillis() - lastPrevAt large and positive, so the first preview goes out at once and
     * cartChanged does not see a recent preview. Long.MIN_VALUE itself would overflow that
     * subtraction into a negative wait.
     */
    private long lastPrevAt = Long.MIN_VALUE / 2;
    private LinearLayout leftList;
    private ScrollView leftScroll;
    private View leftShade;
    /**
     * MG balance, shown after the rouble cash on balanceText.
     */
    private long mg;
    /**
     * Option index shown in paneOptions. select sets it to -1 whenever the selection changes, so
     * the next paneOptions reseeds it from the cart's level or the owned level.
     */
    private int optIndex;
    /**
     * Number of factory paintjobs, taken from info[2] in refreshParts. At 0, the factory vinyl row
     * is left out of the vinyl group and paneVinyl shows only a notice.
     */
    private int paintjobs;
    private LinearLayout pane;
    /**
     * Preview key waiting to be sent, such as "cb:-5", or null when nothing is pending;
     * flushPreview sends it and clears it.
     */
    private String pendingPrev;
    /**
     * Id shown as picked in paneWheels, paneKit and paneVinyl, seeded by select. 0 means the stock
     * part; in paneVinyl, -1 means no paintjob.
     */
    private int pickId;
    /**
     * True once a preview was sent that no purchase has committed. Without an active cart,
     * leaveDetail then sends "revert". onData clears it without a revert, because a fresh snapshot
     * replaces the shown state.
     */
    private boolean previewed;
    private View rightShade;
    /**
     * Density scale from MzSetWidgets.sdp(ctx, 1f). px() and text() multiply by it, and camera
     * drags divide by it.
     */
    private float sdp;
    private LinearLayout tabsRow;
    /**
     * Owned level per perf slot, indexed like PERF_KEY and read from "perf"; only slots 7 and 8
     * get panes.
     */
    private final int[] perf = new int[9];
    /**
     * Owned handling delta per field from "h", where 0 means stock. For the drive-type field, the
     * value is an index into DRIVE_NAME.
     */
    private final int[] hCur = new int[25];
    /**
     * Value being edited per field. onData copies it from hCur and then overlays cart values, and
     * select and cartChanged reset it the same way.
     */
    private final int[] hEdit = new int[25];
    /** Per handling field: min delta, max delta, cost percent, kind (0 percent, 1 stepped, 2 drive type). */
    private final int[][] hp = new int[25][];
    /** Handling price anchors: 30%, 100%, 400%, minimum charge, drive type. */
    private final long[] hc = new long[5];
    /**
     * Owned part ids from "own", cleared and refilled by each data message.
     */
    private final List<Integer> own = new ArrayList<>();
    /**
     * 3 means no paintjob applied; it is also the fallback when a message has no "pj".
     */
    private int ownPj = 3;
    /**
     * Owned style values indexed by ST_KEY. readInts overwrites only as many entries as the
     * message sends, so entries beyond that keep their earlier or default values.
     */
    private final int[] ownSt = ST_DEF.clone();
    /**
     * Perf option prices as [perf slot][option - 1][pair]. paneOptions reads element 0 of the pair
     * as the price. onData fills at most 9 slots, 5 options and 2 values each, leaving the rest
     * unchanged.
     */
    private final long[][][] pp;
    /**
     * Price table from "sp", read by key with optLong, so a missing key prices as 0 unless the
     * call gives a fallback key. It is replaced only when a message carries "sp".
     */
    private JSONObject sp;
    /**
     * With paint2, read from info[27] and info[28] in refreshParts and -1 until then. A value of 0
     * makes the colour, coat and vinyl panes show a notice instead of controls.
     */
    private int paint1;
    private int paint2;
    /**
     * Pairs of [part id, category index] from nativeParts. The category indexes CAT_NAME and
     * CAT_SLOT, and catOf, countParts and partsOf all search this list.
     */
    private final List<int[]> parts;
    /**
     * Active tab index set by setTab, in the tab-row order tuning, styling, removal.
     */
    private int tab;
    /**
     * Id of the selected item, e.g. "h:3", "style:c1", "cat:5", "vcat:2" or "rm:part:1012". Its
     * prefix picks the pane builder, the camera preset and the cart key, and an empty string means
     * nothing is selected.
     */
    private String sel;
    /**
     * Open group id such as "hg:2", "color", "kits", "wset", "tint" or "vinyl"; empty at the top
     * level. While it is non-empty, rebuildLeft adds a back row first.
     */
    private String group;
    private final TextView[] tabText;
    private final View[] tabLine;
    /**
     * Main-thread handler for the delayed refreshParts calls, throttled preview flushes and
     * deferred pane rebuilds; onClosed drops all of its pending callbacks.
     */
    private final Handler ui;
    /**
     * With coatKey, the coat picked in paneCoat. The pick survives pane rebuilds while the same
     * key stays selected and is reseeded when the key changes.
     */
    private int coatPick;
    private String coatKey;
    /**
     * With axLinked and axVal, the state of the axle panel: axVal[0] is the front value, axVal[1]
     * the rear one, and axLinked means one value for both axles.
     */
    private String axKey;
    private boolean axLinked;
    private final int[] axVal;
    /**
     * Vinyl id picked in paneVinylCat, where 0 means no vinyl and -1 means reseed from the cart or
     * the worn vinyl.
     */
    private int vinylPick;
    /**
     * A single Runnable instance, so preview can cancel an earlier posted flush with
     * removeCallbacks; a new lambda on each call would not match the posted one.
     */
    private final Runnable flushTask;

    /**
     * Sets only plain initial state. Views, fonts and the cart are created later in onCreateView.
     */
    public MzTuningScreen() {
        pp = new long[9][5][2];
        sp = new JSONObject();
        paint1 = -1;
        paint2 = -1;
        parts = new ArrayList<>();
        tab = 0;
        sel = "";
        group = "";
        tabText = new TextView[3];
        tabLine = new View[3];
        ui = new Handler(Looper.getMainLooper());
        coatPick = -1;
        coatKey = "";
        axKey = "";
        axLinked = true;
        axVal = new int[2];
        vinylPick = -1;
        flushTask = this::flushPreview;
    }

    /**
     * Formats money from MzUi.money with a rouble or MG suffix.
     */
    private static final class MzUiFmt {
        static String rub(long amount) { return MzUi.money(amount) + " ₽"; }

        static String mg(long amount) { return MzUi.money(amount) + " MG"; }
    }

    /**
     * Builds the layout in z-order: edge shades, top bar, tabs and free-camera button, the two
     * side panels, the confirm overlay above them, and the cart last. setTab(0) must come after
     * the cart exists, because leaveDetail and select read cart.active.
     */
    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        final Context ctx = container.getContext();
        // sdp must be set before the first px() or text() call, since both multiply by it.
        sdp = MzSetWidgets.sdp(ctx, 1f);
        fMed = font(ctx, R.font.montserrat_medium);
        fBold = font(ctx, R.font.montserrat_bold);

        frame = new FrameLayout(ctx);

        // edge shades behind the side panels
        leftShade = new View(ctx);
        // The left shade fades from nearly opaque at the edge to transparent at 200 px-units,
        // behind the left list; the right shade mirrors it at 230.
        leftShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF0272537, 0xB0272537, 0x00272537}));
        frame.addView(leftShade, new FrameLayout.LayoutParams(px(200), -1, Gravity.START));
        rightShade = new View(ctx);
        rightShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0xF0272537, 0xB0272537, 0x00272537}));
        frame.addView(rightShade, new FrameLayout.LayoutParams(px(230), -1, Gravity.END));

        // ---- top-left: back + balance ----
        LinearLayout top = new LinearLayout(ctx);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = new ImageView(ctx);
        back.setImageResource(R.drawable.mz_tun_back);
        // The on-screen back arrow takes the same path as the system back key, through
        // onBackPressedInner.
        back.setOnClickListener(v -> onBackPressedInner());
        top.addView(back, new LinearLayout.LayoutParams(px(25), px(25)));
        balanceBox = new LinearLayout(ctx);
        balanceBox.setOrientation(LinearLayout.VERTICAL);
        balanceBox.setPadding(px(6), 0, 0, 0);
        balanceBox.addView(text(ctx, "\u0423 \u0412\u0410\u0421 \u041d\u0410 \u0421\u0427\u0415\u0422\u0423",
                0x99F1F1F1, 6f, fMed));
        balanceText = text(ctx, "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430..", 0xFFF1F1F1, 8.5f, fBold);
        balanceBox.addView(balanceText);
        top.addView(balanceBox);
        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        topLp.leftMargin = px(10);
        topLp.topMargin = px(8);
        frame.addView(top, topLp);

        // ---- top-center: tabs (tuning / styling / removal) ----
        tabsRow = new LinearLayout(ctx);
        tabsRow.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable tabsBg = new GradientDrawable();
        tabsBg.setColor(0xCC272537);
        tabsBg.setCornerRadius(px(4));
        tabsRow.setBackground(tabsBg);
        int[] tabIcons = {R.drawable.mz_tun_tab_tune, R.drawable.mz_tun_tab_style, R.drawable.mz_tun_tab_remove};
        String[] tabLabels = {"\u0422\u042e\u041d\u0418\u041d\u0413", "\u0421\u0422\u0410\u0419\u041b\u0418\u041d\u0413",
                "\u0421\u041d\u042f\u0422\u0418\u0415"};
        // Builds the three tabs; idx is a final copy of i so each click lambda keeps its own tab
        // index.
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            LinearLayout tab = new LinearLayout(ctx);
            tab.setOrientation(LinearLayout.VERTICAL);
            tabLine[i] = new View(ctx);
            tab.addView(tabLine[i], new LinearLayout.LayoutParams(-1, px(3)));
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(px(10), px(3), px(12), px(4));
            ImageView ic = new ImageView(ctx);
            ic.setImageResource(tabIcons[i]);
            row.addView(ic, new LinearLayout.LayoutParams(px(18), px(18)));
            TextView lbl = text(ctx, tabLabels[i], 0xFFF1F1F1, 8f, fBold);
            lbl.setPadding(px(4), 0, 0, 0);
            tabText[i] = lbl;
            row.addView(lbl);
            tab.addView(row, new LinearLayout.LayoutParams(-2, px(27)));
            tab.setOnClickListener(v -> setTab(idx));
            tabsRow.addView(tab);
        }
        FrameLayout.LayoutParams tabsLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tabsLp.topMargin = px(6);
        frame.addView(tabsRow, tabsLp);

        // ---- top-right: free camera toggle ----
        LinearLayout free = new LinearLayout(ctx);
        free.setOrientation(LinearLayout.HORIZONTAL);
        free.setGravity(Gravity.CENTER_VERTICAL);
        free.setPadding(px(6), px(3), px(8), px(3));
        GradientDrawable freeBg = new GradientDrawable();
        freeBg.setColor(0xCC272537);
        freeBg.setCornerRadius(px(5));
        free.setBackground(freeBg);
        ImageView eye = new ImageView(ctx);
        eye.setImageResource(R.drawable.mz_tun_eye);
        free.addView(eye, new LinearLayout.LayoutParams(px(20), px(20)));
        freeBtnText = text(ctx, "\u0421\u0412\u041e\u0411\u041e\u0414\u041d\u042b\u0419\n\u041e\u0411\u0417\u041e\u0420",
                0xFFF1F1F1, 6.5f, fBold);
        freeBtnText.setPadding(px(4), 0, 0, 0);
        free.addView(freeBtnText);
        // Toggles free-camera mode; setFreeCam flips the label and hides or shows the panels.
        free.setOnClickListener(v -> setFreeCam(!freeCam));
        freeBtn = free;
        FrameLayout.LayoutParams freeLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        freeLp.rightMargin = px(10);
        freeLp.topMargin = px(8);
        frame.addView(free, freeLp);

        // ---- left panel ----
        leftScroll = new ScrollView(ctx);
        leftScroll.setVerticalScrollBarEnabled(false);
        leftList = new LinearLayout(ctx);
        leftList.setOrientation(LinearLayout.VERTICAL);
        leftScroll.addView(leftList, new FrameLayout.LayoutParams(-1, -2));
        // The left list is 126 units wide, and its top margin of 42 keeps it below the top bar and
        // tabs.
        FrameLayout.LayoutParams leftLp = new FrameLayout.LayoutParams(px(126), -1, Gravity.START);
        leftLp.leftMargin = px(10);
        leftLp.topMargin = px(42);
        leftLp.bottomMargin = px(8);
        frame.addView(leftScroll, leftLp);

        // ---- right panel ----
        ScrollView paneScroll = new ScrollView(ctx);
        paneScroll.setVerticalScrollBarEnabled(false);
        // With fillViewport, the pane is at least as tall as the scroll view, so CENTER_VERTICAL
        // centres short pane content.
        paneScroll.setFillViewport(true);
        pane = new LinearLayout(ctx);
        pane.setOrientation(LinearLayout.VERTICAL);
        pane.setGravity(Gravity.CENTER_VERTICAL);
        paneScroll.addView(pane, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams paneLp = new FrameLayout.LayoutParams(px(160), -1, Gravity.END);
        paneLp.rightMargin = px(14);
        paneLp.topMargin = px(42);
        paneLp.bottomMargin = px(8);
        frame.addView(paneScroll, paneLp);

        // full-screen confirm overlay, hidden until needed
        confirm = new FrameLayout(ctx);
        confirm.setBackgroundColor(0xE6201B2F);
        // Clickable, so taps on the dimmed area land on the overlay and not on the panels below.
        confirm.setClickable(true);
        confirm.setVisibility(View.GONE);
        frame.addView(confirm, new FrameLayout.LayoutParams(-1, -1));

        // ---- camera: drag to orbit, pinch to zoom ----
        ScaleGestureDetector pinch = new ScaleGestureDetector(ctx,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    // Sends the scale factor of each pinch step to nativeZoom, e.g. about 1.05
                    // when the fingers spread by 5%; returning true makes the detector measure the
                    // next step from this one.
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        safe(() -> nativeZoom(d.getScaleFactor()));
                        return true;
                    }
                });
        // An array, so the touch lambda can update the last finger position it holds.
        float[] last = {0f, 0f};
        // Each event reaches the pinch detector first. A one-finger drag orbits the camera, and
        // returning true keeps the frame receiving the rest of the gesture.
        frame.setOnTouchListener((v, e) -> {
            pinch.onTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    last[0] = e.getX();
                    last[1] = e.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Orbits only with one pointer and no pinch in progress, so a two-finger zoom
                    // doesn't also spin the camera.
                    if (e.getPointerCount() == 1 && !pinch.isInProgress()) {
                        final float dx = e.getX() - last[0], dy = e.getY() - last[1];
                        // Converts the pixel drag to density-independent units and scales it by
                        // 2.2. With sdp 3, a 30-pixel drag becomes 10 units and an orbit step of
                        // 22.
                        safe(() -> nativeOrbit(dx / sdp * 2.2f, dy / sdp * 2.2f));
                    }
                    // The last position is updated even when no orbit was sent, so the camera
                    // doesn't jump when a pinch ends and a one-finger drag resumes.
                    last[0] = e.getX();
                    last[1] = e.getY();
                    break;
            }
            return true;
        });

        // The cart gets the same scale and fonts and attaches its own views to the frame above
        // everything added before.
        cart = new MzTuneCart(this, ctx, sdp, fMed, fBold);
        cart.attach(frame);
        setTab(0);
        return frame;
    }

    /**
     * Handles two kinds of message. A full message without "cash" carries only cart state. Any
     * other message is a state snapshot, and one with full false also opens the screen. The
     * snapshot replaces balances, perf levels, handling deltas and prices, owned parts and style
     * values, then rebuilds both panels.
     */
    @Override protected void onData(JSONObject data, boolean full) {
        // Cart-only update: the cart parses it, and the screen refreshes only when cart.read
        // reports a change. No other state is touched.
        if (full && !data.has("cash")) {
            if (cart.read(data)) {
                cartChanged();
            }
            return;
        }
        // The first non-full message asks for the cart once; cartHello stops repeats.
        if (!full && !cartHello) {
            cartHello = true;
            send("cart", "1");
        }
        // Opening steps: close the test-drive screen locally, close other screens, mark the native
        // view open, move the camera to preset 0, and read parts again at 250 ms and 900 ms.
        if (!full) {
            // The test-drive panel's requestClose only sends "driveback", so it is closed locally.
            MzGameScreen drive = MzGameUi.find("tundrive");
            if (drive != null) MzGameUi.closeLocal(drive);
            MzGameUi.closeOthers(this);
            safe(() -> nativeSetOpen(true));
            safe(() -> nativeCam(0));
            // Each delayed run replaces parts and hs with whatever native code returns at that
            // moment; onClosed cancels runs still pending.
            ui.postDelayed(this::refreshParts, 250);
            ui.postDelayed(this::refreshParts, 900);
        }
        // optLong gives 0 for a missing key, so a message without balances shows zero.
        cash = data.optLong("cash");
        bank = data.optLong("bank");
        mg = data.optLong("mg");
        readInts(data.optJSONArray("perf"), perf);
        readInts(data.optJSONArray("h"), hCur);
        // hEdit is reset to the owned values before the cart overlay, so fields absent from the
        // cart show their owned value.
        System.arraycopy(hCur, 0, hEdit, 0, 25);
        cart.read(data);
        // With an active cart, each edited value becomes the cart's pending value for that field,
        // with hCur as the fallback passed to hOf.
        if (cart.active) {
            for (int i = 0; i < 25; i++) {
                hEdit[i] = cart.hOf(i, hCur[i]);
            }
        }
        // Each field needs four ints: min delta, max delta, cost percent and kind. A missing or
        // short entry becomes all zeros, which is kind 0 with bounds [0, 0], so its slider can
        // only sit at stock.
        JSONArray hpArr = data.optJSONArray("hp");
        for (int i = 0; i < 25; i++) {
            JSONArray a = hpArr == null ? null : hpArr.optJSONArray(i);
            if (a == null || a.length() < 4) {
                hp[i] = new int[]{0, 0, 0, 0};
            } else {
                hp[i] = new int[]{a.optInt(0), a.optInt(1), a.optInt(2),
                    a.optInt(3)};
            }
        }
        // Price anchors are 0 when "hc" is missing, which makes every handling cost 0.
        JSONArray hcArr = data.optJSONArray("hc");
        for (int i = 0; i < 5; i++) {
            hc[i] = hcArr == null ? 0 : hcArr.optLong(i);
        }
        // hs is replaced only by a full 100-float array (25 fields × 4), so a short array leaves
        // the previous or native values in place.
        JSONArray hsd = data.optJSONArray("hsdemo");
        if (hsd != null && hsd.length() >= 100) {
            hs = new float[100];
            for (int i = 0; i < 100; i++) {
                hs[i] = (float) hsd.optDouble(i);
            }
        }
        // The local JSONArray named own shadows the field, so the list is cleared here and filled
        // through this.own.
        own.clear();
        JSONArray own = data.optJSONArray("own");
        if (own != null) {
            for (int i = 0; i < own.length(); i++) this.own.add(own.optInt(i));
        }
        // A message without "pj" counts as no paintjob applied.
        ownPj = data.optInt("pj", 3);
        readInts(data.optJSONArray("st"), ownSt);
        JSONArray ppArr = data.optJSONArray("pp");
        if (ppArr != null) {
            for (int i = 0; i < 9 && i < ppArr.length(); i++) {
                JSONArray sub = ppArr.optJSONArray(i);
                for (int j = 0; sub != null && j < 5 && j < sub.length(); j++) {
                    JSONArray pair = sub.optJSONArray(j);
                    if (pair != null) {
                        pp[i][j][0] = pair.optLong(0);
                        pp[i][j][1] = pair.optLong(1);
                    }
                }
            }
        }
        JSONObject spObj = data.optJSONObject("sp");
        if (spObj != null) {
            sp = spObj;
        }
        // After a new snapshot, any open dialog closes. previewed is cleared without a revert, so
        // leaving the current pane won't undo what the server now reports.
        haveData = true;
        balanceText.setText(MzUiFmt.rub(cash) + "   " + MzUiFmt.mg(mg));
        hideConfirm();
        previewed = false;
        rebuildLeft();
        rebuildPane();
    }

    /**
     * Pulls model info, the part list and live handling numbers from native code and rebuilds both
     * panels. Does nothing while root is null.
     */
    private void refreshParts() {
        if (root == null) {
            return;
        }
        // Either read may come back null when the native call throws; each use below checks length
        // first.
        int[] info = safeInts(MzTuningScreen::nativeInfo);
        int[] ps = safeInts(MzTuningScreen::nativeParts);
        if (info != null && info.length >= 3) {
            paintjobs = info[2];
        }
        // Paint flags are taken only when info has at least 29 values; otherwise paint1 and paint2
        // keep their earlier values or -1.
        if (info != null && info.length >= 29) {
            paint1 = info[27];
            paint2 = info[28];
        }
        parts.clear();
        if (ps != null) {
            // Reads pairs, so an odd trailing value is dropped: [1010, 1, 1025, 0] gives parts
            // 1010 in category 1 and 1025 in category 0.
            for (int i = 0; i + 1 < ps.length; i += 2) {
                parts.add(new int[]{ps[i], ps[i + 1]});
            }
        }
        // Live handling numbers replace hs only when native returns at least 100 floats; anything
        // thrown is ignored and hs stays as it was.
        try {
            float[] handling = nativeHandling();
            if (handling != null && handling.length >= 100) {
                hs = handling;
            }
        } catch (Throwable ignored) {
        }
        rebuildLeft();
        rebuildPane();
    }

    /**
     * Switches tabs, clears group and selection, repaints the tab highlights and opens a default
     * item: the first handling field for tuning, the main colour for styling, and an empty pane
     * for removal.
     */
    private void setTab(int i) {
        // Runs before the state changes, so a pending preview is flushed and an unpaid preview
        // reverted while the old selection is still current.
        leaveDetail();
        tab = i;
        group = "";
        sel = "";
        for (int t = 0; t < 3; t++) {
            tabLine[t].setBackgroundColor(t == i ? 0xFFB6FF3C : 0);
            tabText[t].setTextColor(t == i ? 0xFFB6FF3C : 0xFFF1F1F1);
        }
        // The first rebuild draws the top level. For tabs 0 and 1 the list is drawn again once the
        // default group is set, and select then draws it a third time with the highlight.
        rebuildLeft();
        if (i == 0) {
            group = "hg:0";
            rebuildLeft();
            select("h:0");
        } else if (i == 1) {
            group = "color";
            rebuildLeft();
            select("style:c1");
        } else {
            rebuildPane();
        }
    }

    /**
     * Redraws the left list from tab, group and sel: a back row when a group is open, then the
     * tab's rows. Each row's click either calls select or opens a group through addGroup.
     */
    private void rebuildLeft() {
        if (leftList == null) {
            return;
        }
        leftList.removeAllViews();
        Context c = frame.getContext();
        if (!group.isEmpty()) {
            LinearLayout back = row(c, "Назад", 0, -1, false);
            // Back goes up one level: leave the detail, close the group, clear the selection and
            // redraw both panels.
            back.setOnClickListener(v -> {
                leaveDetail();
                group = "";
                sel = "";
                rebuildLeft();
                rebuildPane();
            });
            leftList.addView(back);
        }
        if (tab == 0) {
            // Lists only the fields of the open group, in field order, each with a second line
            // showing its owned deviation or the stock label.
            if (group.startsWith("hg:")) {
                int g = num(group);
                for (int i = 0; i < 25; i++) {
                    if (H_GROUP[i] != g) {
                        continue;
                    }
                    String id = "h:" + i;
                    LinearLayout r = row(c, H_NAME[i], 0, -1, id.equals(sel));
                    int val = hCur[i];
                    String body = val == 0 ? "ЗАВОД" : hDev(i, val);
                    // Text on a selected row is dark to show on the highlight; otherwise it is dim
                    // for a stock field and tier-coloured (see tierColor) for a changed one.
                    int col = id.equals(sel) ? 0xFF272537
                        : (hCur[i] == 0 ? 0x99F1F1F1 : tierColor(i, hCur[i]));
                    TextView dev = text(c, body, col, 6, fBold);
                    dev.setPadding(0, px(1), 0, 0);
                    ((LinearLayout) r.getChildAt(0)).addView(dev);
                    // Height raised from row()'s 26 to 32 to fit the second text line.
                    r.getLayoutParams().height = px(32);
                    r.setOnClickListener(v -> select(id));
                    leftList.addView(r);
                }
            } else {
                // Top level of the tuning tab: each group label gets " · n" when n of its fields
                // differ from stock. With two tyre fields changed, the tyre group shows its name
                // followed by " · 2".
                for (int i = 0; i < HG_NAME.length; i++) {
                    int cnt = 0;
                    for (int h = 0; h < 25; h++) {
                        if (H_GROUP[h] == i && hCur[h] != 0) {
                            cnt++;
                        }
                    }
                    addGroup(c, cnt > 0 ? HG_NAME[i] + " · " + cnt : HG_NAME[i],
                        HG_ICON[i], "hg:" + i);
                }
                // Only nitro and hydraulics get perf rows; the other perf slots have no entry in
                // this list.
                addRow(c, PERF_NAME[7], PERF_ICON[7], -1, "perf:7");
                addRow(c, PERF_NAME[8], PERF_ICON[8], -1, "perf:8");
            }
        } else if (tab == 1) {
            if (group.equals("kits")) {
                int n = 0;
                // Lists categories from 1 up, because category 0 (wheels) has its own row, and
                // only those with at least one part in parts; with none, a notice is shown
                // instead.
                for (int i = 1; i < CAT_NAME.length; i++) {
                    if (countParts(i) > 0) {
                        addRow(c, CAT_NAME[i], 0, -1, "cat:" + i);
                        n++;
                    }
                }
                if (n == 0) {
                    leftList.addView(
                        text(c, "ДЕТАЛИ ОТСУТСТВУЮТ", 0x99F1F1F1, 7, fBold));
                }
            } else if (group.equals("tint")) {
                addRow(c, "ВСЕ СТЕКЛА", 0, -1, "style:tn");
                addRow(c, "ЛОБОВОЕ", 0, -1, "style:g1");
                addRow(c, "ПЕРЕДНИЕ БОКОВЫЕ", 0, -1, "style:g2");
                addRow(c, "ЗАДНИЕ БОКОВЫЕ", 0, -1, "style:g3");
                addRow(c, "ЗАДНЕЕ", 0, -1, "style:g4");
                addRow(c, "ЦВЕТ ТОНИРОВКИ", 0, -1, "style:tc");
                addRow(c, "ФАРЫ И ФОНАРИ", 0, -1, "style:lt");
                addRow(c, "ЦВЕТ ТОНИРОВКИ ФАР", 0, -1, "style:lk");
            } else if (group.equals("wset")) {
                addRow(c, "РАЗВАЛ", 0, -1, "style:cb");
                addRow(c, "ВЫЛЕТ", 0, -1, "style:wo");
                addRow(c, "ШИРИНА КОЛЕС", 0, -1, "style:ww");
                addRow(c, "РАЗМЕР КОЛЕС", 0, -1, "style:ws");
            } else if (group.equals("vinyl")) {
                // Vinyl catalogue categories appear only when the catalogue loads. The
                // vinyl-colour row is always there, and the factory-paintjob row only when the
                // model has paintjobs.
                if (MzVinylCatalog.load(c)) {
                    for (int i = 0; i < MzVinylCatalog.catCount(); i++) {
                        addRow(c, MzVinylCatalog.catName(i), 0, -1, "vcat:" + i);
                    }
                }
                addRow(c, "ЦВЕТ ВИНИЛА", 0, -1, "style:vc");
                if (paintjobs > 0) {
                    addRow(c, "ЗАВОДСКИЕ ВИНИЛЫ", 0, -1, "pj");
                }
            } else if (group.equals("color")) {
                addRow(c, "ОСНОВНОЙ ЦВЕТ", 0, -1, "style:c1");
                addRow(c, "ВТОРОЙ ЦВЕТ", 0, -1, "style:c2");
                addRow(c, "ПОКРЫТИЕ КУЗОВА", 0, -1, "style:pt");
                addRow(c, "ОТБЛЕСК КУЗОВА", 0, -1, "style:pg");
                addRow(c, "ПОКРЫТИЕ ДИСКОВ", 0, -1, "style:wt");
                addRow(c, "ОТБЛЕСК ДИСКОВ", 0, -1, "style:wg");
            } else {
                addGroup(c, "ЦВЕТ И ПОКРЫТИЕ", R.drawable.mz_tun_color, "color");
                addRow(c, "ЦВЕТ ДИСКОВ", R.drawable.mz_tun_disks, -1, "style:wc");
                addRow(c, "ДИСКИ", R.drawable.mz_tun_disks, -1, "wheels");
                addGroup(c, "НАСТРОЙКА ДИСКОВ", R.drawable.mz_tun_tires, "wset");
                addGroup(c, "ОБВЕСЫ", R.drawable.mz_tun_bodykits,
                    "kits");
                addGroup(c, "ВИНИЛЫ", R.drawable.mz_tun_vinyls, "vinyl");
                addGroup(c, "ТОНИРОВКА", R.drawable.mz_tun_lights, "tint");
                addRow(c, "ЦВЕТ ФАР", R.drawable.mz_tun_lights, -1, "style:lc");
                addRow(c, "ПОДВЕСКА", R.drawable.mz_tun_susp, -1, "style:sh");
            }
        } else {
            // Removal tab: one row per entry from removable(), with id "rm:" plus the entry's key,
            // e.g. "rm:nitro:0".
            List<String[]> rm = removable();
            if (rm.isEmpty()) {
                TextView no = text(c, "ДЕТАЛИ ОТСУТСТВУЮТ", 0x99F1F1F1, 7, fBold);
                no.setPadding(px(6), px(8), 0, 0);
                leftList.addView(no);
            }
            for (String[] e : rm) {
                addRow(c, e[1], 0, -1, "rm:" + e[0]);
            }
        }
    }

    /**
     * Adds a selectable row, highlighted when id equals sel, whose click goes through select.
     */
    private void addRow(Context c, String label, int icon, int dev, String id) {
        LinearLayout r = row(c, label, icon, dev, id.equals(sel));
        r.setOnClickListener(v -> select(id));
        leftList.addView(r);
    }

    /**
     * Adds a row that opens a group and selects its first item. A handling group selects its
     * lowest field; the kits group selects its first category with parts. The vinyl group, and a
     * kits group with no parts, clear the selection and show an empty pane.
     */
    private void addGroup(Context c, String label, int icon, String gid) {
        LinearLayout r = row(c, label, icon, -1, false);
        r.setOnClickListener(v -> {
            leaveDetail();
            group = gid;
            rebuildLeft();
            if (gid.startsWith("hg:")) {
                for (int i = 0; i < 25; i++) {
                    if (H_GROUP[i] == num(gid)) {
                        select("h:" + i);
                        return;
                    }
                }
            } else switch (gid) {
                case "color":
                    select("style:c1");
                    break;
                case "wset":
                    select("style:cb");
                    break;
                case "tint":
                    select("style:tn");
                    break;
                case "vinyl":
                    sel = "";
                    rebuildPane();
                    break;
                default:
                    for (int i = 1; i < CAT_NAME.length; i++) {
                        if (countParts(i) > 0) {
                            select("cat:" + i);
                            return;
                        }
                    }
                    sel = "";
                    rebuildPane();
                    break;
            }
        });
        leftList.addView(r);
    }

    /**
     * Builds one list row: label column, optional dot bar and optional icon, in the highlight
     * colours when on. A power of -1 leaves out the dot bar and gives the row height 26 instead of
     * 32.
     */
    private LinearLayout row(Context c, String label, int icon, int power, boolean on) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(px(7), px(3), px(6), px(3));
        android.graphics.drawable.GradientDrawable bg =
            new android.graphics.drawable.GradientDrawable();
        bg.setColor(on ? 0xFFB6FF3C : 0xE61D1D1D);
        bg.setCornerRadius(px(5));
        r.setBackground(bg);

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView lb = text(c, label, on ? 0xFF272537 : 0xFFF1F1F1, 7, fBold);
        col.addView(lb);
        if (power >= 0) {
            LinearLayout bars = new LinearLayout(c);
            bars.setOrientation(LinearLayout.HORIZONTAL);
            bars.setPadding(0, px(2), 0, 0);
            // tens digit = filled dots, units digit = total dots
            int filled = power / 10;
            int total = power % 10;
            for (int i = 0; i < total; i++) {
                View dot = new View(c);
                android.graphics.drawable.GradientDrawable dd =
                    new android.graphics.drawable.GradientDrawable();
                dd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                int fillCol = on ? 0xFF272537 : 0xFFB6FF3C;
                if (i < filled) {
                    dd.setColor(fillCol);
                } else {
                    // Empty dots get an outline at least 1 pixel wide, so they stay visible when
                    // px(.7f) rounds to 0.
                    dd.setStroke(Math.max(1, px(.7f)),
                        on ? 0xFF272537 : 0x99F1F1F1);
                }
                dot.setBackground(dd);
                LinearLayout.LayoutParams dp =
                    new LinearLayout.LayoutParams(px(5), px(5));
                dp.rightMargin = px(2);
                bars.addView(dot, dp);
            }
            col.addView(bars);
        }
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        if (icon != 0) {
            ImageView gem = new ImageView(c);
            gem.setImageResource(icon);
            gem.setColorFilter(on ? 0xFF272537 : 0xFFF1F1F1);
            r.addView(gem, new LinearLayout.LayoutParams(px(16), px(16)));
        }
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(-1, px(power >= 0 ? 32 : 26));
        lp.bottomMargin = px(4);
        r.setLayoutParams(lp);
        return r;
    }

    /**
     * Makes id the selection. Only when the id changes is per-kind state reseeded: pickId for
     * parts and paintjobs, vinylPick for vinyl categories, hEdit for a handling field, and
     * optIndex for perf options. It then redraws both panels and moves the camera.
     */
    private void select(String id) {
        if (!id.equals(sel)) {
            leaveDetail();
            optIndex = -1;
            if (id.startsWith("cat:")) {
                // A category's pick starts at the part the cart or the owned list has in that
                // category's slot, or 0 for stock.
                pickId = slotNow(CAT_SLOT[num(id)]);
            } else if (id.equals("wheels")) {
                pickId = slotNow(7);
            } else if (id.equals("pj")) {
                // A paintjob pick starts at the current paintjob, or -1 when the current value is
                // 3, meaning none.
                pickId = pjNow() < 3 ? pjNow() : -1;
            } else if (id.startsWith("vcat:")) {
                vinylPick = -1;
            } else if (id.startsWith("h:")) {
                hEdit[num(id)] = cart.active
                    ? cart.hOf(num(id), hCur[num(id)]) : hCur[num(id)];
            }
        }
        // Both panels are redrawn even when id is unchanged, so reselecting the same item
        // refreshes its pane.
        sel = id;
        rebuildLeft();
        rebuildPane();
        // Camera preset by item: perf slots, handling groups and part categories use their tables,
        // and the style keys use fixed presets. Anything not listed, such as "style:c1", "pj" or a
        // removal item, gets preset 0; "style:g4" gets 2, and "style:sh" gets 5.
        int shot = 3;
        if (id.startsWith("perf:")) {
            shot = PERF_CAM[num(id)];
        } else if (id.startsWith("h:")) {
            shot = HG_CAM[H_GROUP[num(id)]];
        } else if (id.startsWith("cat:")) {
            shot = CAT_CAM[num(id)];
        } else if (id.equals("wheels") || id.equals("style:wc")
            || id.equals("style:wt") || id.equals("style:wg")
            || id.equals("style:cb") || id.equals("style:wo")
            || id.equals("style:ww") || id.equals("style:ws")) {
            shot = 3;
        } else if (id.equals("style:sh")) {
            shot = 5;
        } else if (id.startsWith("vcat:") || id.equals("style:vc")) {
            shot = 5;
        } else if (id.equals("style:g1") || id.equals("style:lc")
            || id.equals("style:lt") || id.equals("style:lk")) {
            shot = 1;
        } else if (id.equals("style:g2") || id.equals("style:g3")) {
            shot = 5;
        } else if (id.equals("style:g4")) {
            shot = 2;
        } else {
            shot = 0;
        }
        int shotArg = shot;
        safe(() -> nativeCam(shotArg));
    }

    /**
     * Closes the current detail: any pending preview is sent first, then the preview is reverted,
     * unless the cart is active, in which case the previewed edits stay as cart edits and only the
     * flag is cleared.
     */
    private void leaveDetail() {
        flushPreview();
        if (cart.active) {
            previewed = false;
        } else if (previewed) {
            send("revert", "");
            previewed = false;
        }
    }

    /**
     * Clears the pane and dispatches on the prefix of sel to one builder, then adds the cart row.
     * Before the first onData it leaves the pane empty.
     */
    private void rebuildPane() {
        if (pane == null) return;
        pane.removeAllViews();
        if (!haveData) return;
        Context ctx = frame.getContext();
        if (sel.startsWith("perf:")) {
            int p = num(sel);
            // Perf slots other than 7 and 8 get no pane content.
            if (p == 7 || p == 8) paneOptions(ctx, p);
        } else if (sel.startsWith("h:")) {
            paneHandling(ctx, num(sel));
        } else if (sel.startsWith("style:")) {
            String k = sel.substring(6);
            // Style keys are matched in order: coats first, then the colour keys, then the four
            // axle keys, and everything else (tn, g1..g4, lt, sh) gets a plain slider.
            if (k.equals("pt") || k.equals("wt")) paneCoat(ctx, k);
            else if (k.equals("c1") || k.equals("c2") || k.equals("wc")
                    || k.equals("tc") || k.equals("lk") || k.equals("lc")
                    || k.equals("pg") || k.equals("wg") || k.equals("vc"))
                paneColor(ctx, k);
            else if (axleFront(k)) paneWheelAxle(ctx, k);
            else paneSlider(ctx, k);
        } else if (sel.equals("wheels")) paneWheels(ctx);
        else if (sel.startsWith("cat:")) paneKit(ctx, num(sel));
        else if (sel.equals("pj")) paneVinyl(ctx);
        else if (sel.startsWith("vcat:")) paneVinylCat(ctx, num(sel));
        else if (sel.startsWith("rm:")) paneRemove(ctx, sel.substring(3));
        // The cart row goes under whatever the builder added, including an empty pane, as long as
        // sel maps to a cart key.
        addCartRow(ctx);
    }

    // ---- handling (fields 0..24) ---------------------------------------

    private void paneHandling(Context ctx, int field) {
        // Builds the pane for one handling field. Drive type uses an arrow stepper; every other
        // field gets a slider, minus, stock and plus buttons, and a stock-value line. refresh
        // keeps the value, deviation and cost labels in step with hEdit. Without a cart, APPLY
        // asks for confirmation and sends "hnd"; with a cart, each change is previewed at once and
        // the apply button and cost row are left out.
        int[] param = hp[field];
        int kind = param != null ? param[3] : 0;
        pane.addView(title(ctx, H_NAME[field],
                hCur[field] == 0
                        ? "СЕЙЧАС: ЗАВОДСКОЕ"
                        : "СЕЙЧАС: " + hShowWithDev(field, hCur[field])));
        TextView valueView = text(ctx, "", MzSetWidgets.ACCENT, 10.0F, fBold);
        TextView devView = text(ctx, "", -1712197135, 7.0F, fBold);
        TextView costView = text(ctx, "", -921103, 8.0F, fBold);
        // Recomputes the three labels from hEdit; the slider, the arrows and the final line of
        // this method call it.
        Runnable refresh = () -> {
            int edit = hEdit[field];
            valueView.setText(hShow(field, edit));
            devView.setText(edit == 0 ? "ЗАВОДСКОЕ"
                    : hDev(field, edit) + (kind == 2 ? "" : "  ·  " + tierName(field, edit)));
            devView.setTextColor(edit == 0 ? -1712197135 : tierColor(field, edit));
            // The cost is the charge from the owned value to the edited one, and shows "-" when
            // they are equal.
            long charge = hCharge(field, hCur[field], edit);
            costView.setText(edit == hCur[field] ? "-" : MzUiFmt.rub(charge));
        };
        if (kind == 2) {
            TextView driveView = text(ctx, "", -921103, 9.0F, fBold);
            pane.addView(arrows(ctx, driveView, step -> {
                // Cycles the drive index through 0..3 both ways: from 0 a step of -1 gives (0 - 1
                // + 4) % 4 = 3.
                hEdit[field] = (hEdit[field] + step + 4) % 4;
                driveView.setText(hShow(field, hEdit[field]));
                refresh.run();
                // Previews only with an active cart; without one, the edit stays local until
                // APPLY.
                if (cart.active) {
                    preview("h:" + field + ":" + hEdit[field]);
                }
            }));
            driveView.setText(hShow(field, hEdit[field]));
        } else {
            pane.addView(valueView);
        }
        pane.addView(devView);
        // hs[field * 4] is the stock value of the field, formatted like the current value.
        if (hs != null && kind != 2) {
            TextView stockView = text(ctx, "ЗАВОДСКОЕ: " + hFmt(field, hs[field * 4]), -1712197135, 6.5F, fMed);
            stockView.setPadding(0, px(2.0F), 0, px(2.0F));
            pane.addView(stockView);
        }
        if (kind != 2) {
            int[] bounds = hBounds(field);
            // Clamps the edit into the field's bounds before the slider is built, so a stored
            // value outside them is pulled in and shown in range.
            hEdit[field] = Math.max(bounds[0], Math.min(bounds[1], hEdit[field]));
            MzSetWidgets.Slider slider = new MzSetWidgets.Slider(ctx, bounds[0], bounds[1], hEdit[field],
                    (value, fromUser) -> {
                        hEdit[field] = value;
                        refresh.run();
                        if (cart.active) {
                            preview("h:" + field + ":" + value);
                        }
                    });
            pane.addView(slider, new LinearLayout.LayoutParams(-1, px(16.0F)));
            LinearLayout steps = new LinearLayout(ctx);
            steps.setOrientation(LinearLayout.HORIZONTAL);
            TextView minus = pill(ctx, "-", 871494129, -921103);
            // Stepped fields move 25 per tap, i.e. a quarter of one step in hs; percent fields
            // move 1.
            int step = kind == 1 ? 25 : 1;
            minus.setOnClickListener(v -> slider.setValue(hEdit[field] - step));
            TextView reset = pill(ctx, "ЗАВОДСКОЕ", 871494129, -921103);
            reset.setOnClickListener(v -> slider.setValue(0));
            TextView plus = pill(ctx, "+", 871494129, -921103);
            plus.setOnClickListener(v -> slider.setValue(hEdit[field] + step));
            steps.addView(minus, new LinearLayout.LayoutParams(px(30.0F), px(22.0F)));
            LinearLayout.LayoutParams resetLp = new LinearLayout.LayoutParams(0, px(22.0F), 1.0F);
            resetLp.leftMargin = px(4.0F);
            resetLp.rightMargin = px(4.0F);
            steps.addView(reset, resetLp);
            steps.addView(plus, new LinearLayout.LayoutParams(px(30.0F), px(22.0F)));
            LinearLayout.LayoutParams stepsLp = new LinearLayout.LayoutParams(-1, -2);
            stepsLp.topMargin = px(3.0F);
            pane.addView(steps, stepsLp);
        }
        TextView hintView = text(ctx,
                H_HINT[field] + (kind == 2 ? ""
                        : "\nДо 30% - недорого, до 100% - дорого, дальше - очень дорого."),
                -1712197135, 6.0F, fMed);
        hintView.setPadding(0, px(4.0F), 0, px(4.0F));
        pane.addView(hintView);
        // APPLY does nothing when the edit equals the owned value. Otherwise it asks with the
        // charge from hCharge and then sends "hnd" as "field:value", e.g. "7:140".
        if (!cart.active) {
            pane.addView(button(ctx, "ПРИМЕНИТЬ", MzSetWidgets.ACCENT, -14211785, () -> {
                int edit = hEdit[field];
                if (edit == hCur[field]) {
                    return;
                }
                ask(H_NAME[field] + ": " + (edit == 0 ? "заводское" : hShowWithDev(field, edit)),
                        MzUiFmt.rub(hCharge(field, hCur[field], edit)), false,
                        () -> send("hnd", field + ":" + edit));
            }));
        }
        LinearLayout costRow = new LinearLayout(ctx);
        costRow.setGravity(Gravity.CENTER_VERTICAL);
        costRow.setPadding(px(7.0F), 0, px(7.0F), 0);
        costRow.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{1726934229, 15658197}));
        costRow.addView(text(ctx, "Стоимость", -1712197135, 6.5F, fMed),
                new LinearLayout.LayoutParams(0, -2, 1.0F));
        costRow.addView(costView);
        LinearLayout.LayoutParams costLp = new LinearLayout.LayoutParams(-1, px(26.0F));
        costLp.topMargin = px(3.0F);
        // The cost row is shown only without a cart; with one, the cart row below the pane carries
        // the price.
        if (!cart.active) {
            pane.addView(costRow, costLp);
        }
        refresh.run();
    }

    /**
     * Returns a sample message in the shape onData reads: balances, perf levels, handling deltas,
     * per-field hp parameters, hc price anchors, 100 hsdemo floats and a cart block. Both arrays
     * are built in loops so that each field has exactly 4 values.
     */
    static String demo() {
        StringBuilder builder = new StringBuilder("{\"cash\":100000000,\"bank\":0,\"mg\":100000,\"veh\":5,\"model\":560,\"perf\":[0,0,0,0,0,0,0,1,0],\"fine\":[-1,-1,-1,-1,-1],\"own\":[],\"pj\":3,\"st\":[-1,-1,-1,0,-8,100,0,0,100,-3,100,0,115],\"pp\":[],\"sp\":{\"rm\":5000,\"wset\":10000},\"h\":[25,0,0,2,0,0,0,140,0,0,-20,0,0,0,0,-150,0,0,0,0,0,0,0,-100,50],\"hp\":[");
        int[][] params = {{-75, 400, 150, 0}, {-75, 400, 150, 0}, {-90, 400, 60, 0}, {0, 3, 0, 2},
                {-75, 400, 100, 0}, {-400, 400, 50, 1}, {-50, 100, 80, 0}, {-75, 400, 150, 0},
                {-90, 400, 80, 0}, {-400, 400, 60, 1}, {-75, 400, 100, 0}, {-75, 400, 80, 0},
                {-90, 400, 100, 0}, {-400, 400, 60, 1}, {-400, 400, 60, 1}, {-400, 400, 80, 1},
                {-75, 400, 120, 0}, {-75, 400, 80, 0}, {-90, 400, 60, 0}, {-400, 400, 60, 1},
                {-400, 400, 60, 1}, {-400, 400, 50, 1}, {-100, 400, 40, 0}, {-375, 375, 50, 1},
                {-375, 375, 50, 1}};
        // Writes "[min,max,cost,kind]" for each field with a comma between entries, giving 25
        // inner arrays.
        for (int field = 0; field < 25; field++) {
            builder.append(field > 0 ? "," : "").append('[').append(params[field][0]).append(',')
                    .append(params[field][1]).append(',').append(params[field][2]).append(',')
                    .append(params[field][3]).append(']');
        }
        builder.append("],\"hc\":[150000,3000000,400000000,10000,1500000],\"hsdemo\":[");
        float[][] stock = {{200.0F, 0.0F, 1.0F, 5000.0F}, {15.0F, 0.0F, 0.1F, 500.0F}, {10.0F, 0.0F, 0.1F, 500.0F},
                {3.0F, 0.0F, 0.0F, 3.0F}, {8.5F, 0.0F, 0.1F, 500.0F}, {0.52F, 0.1F, 0.0F, 1.0F},
                {30.0F, 0.0F, 5.0F, 75.0F}, {0.75F, 0.0F, 0.1F, 20.0F}, {0.85F, 0.0F, 0.05F, 20.0F},
                {0.5F, 0.1F, 0.05F, 0.95F}, {1400.0F, 0.0F, 50.0F, 100000.0F}, {2800.0F, 0.0F, 50.0F, 500000.0F},
                {2.2F, 0.0F, 0.01F, 100.0F}, {0.0F, 0.15F, -3.0F, 3.0F}, {0.1F, 0.15F, -3.0F, 3.0F},
                {-0.1F, 0.15F, -3.0F, 3.0F}, {0.5F, 0.0F, 0.05F, 25.0F}, {1.2F, 0.0F, 0.05F, 50.0F},
                {0.15F, 0.0F, 0.0F, 20.0F}, {0.28F, 0.025F, -1.0F, 1.0F}, {-0.2F, 0.025F, -1.0F, 1.0F},
                {0.5F, 0.05F, 0.1F, 0.9F}, {0.3F, 0.0F, 0.0F, 10.0F}, {0.0F, 0.04F, -0.15F, 0.15F},
                {0.0F, 0.04F, -0.15F, 0.15F}};
        for (int field = 0; field < 25; field++) {
            for (int part = 0; part < 4; part++) {
                // field + part > 0 puts a comma before every value except the first, so the 25 × 4
                // values form one flat array of 100.
                builder.append(field + part > 0 ? "," : "").append(stock[field][part]);
            }
        }
        return builder.append("],\"cart\":{\"items\":[[\"st:c1\",20000],[\"h:0\",1446300],[\"nitro:0\",60000]],\"tot\":1526300,\"d\":{\"own\":[],\"pj\":3,\"perf\":[0,0,0,0,0,0,0,2,0],\"h\":[75,0,0,2,0,0,0,140,0,0,-20,0,0,0,0,-150,0,0,0,0,0,0,0,0,0],\"st\":{\"c1\":16711680}},\"drv\":[180,450]}}")
                .toString();
    }

    /** Total price of a handling delta: linear up to 30% and 100%, quadratic up to 400%. */
    private long hCost(int field, int delta) {
        // Prices a delta from stock in tiers of hc anchors: linear from 0 to hc[0] up to 30,
        // linear from hc[0] to hc[1] up to 100, then a quadratic curve to hc[2] at 400. The result
        // is scaled by the field's cost percent. With the demo anchors (150000, 3000000,
        // 400000000) and percent 150, delta 50 gives weight 150000 + 2850000 / 70 × 20 = 964280,
        // and 964280 / 100 × 150 = 1446300.
        int[] param = hp[field];
        if (param == null) {
            return 0L;
        }
        // Drive type has one flat price for any non-stock value, so -1 and 3 cost the same.
        if (param[3] == 2) {
            return delta != 0 ? hc[4] : 0L;
        }
        // Deltas beyond ±400 are priced as 400, and the sign is ignored, so -50 costs the same as
        // +50.
        long amount = Math.min(400, Math.abs(delta));
        long weight;
        if (amount <= 30L) {
            weight = hc[0] * amount / 30L;
        } else if (amount <= 100L) {
            weight = hc[0] + (hc[1] - hc[0]) / 70L * (amount - 30L);
        } else {
            long over = amount - 100L;
            // Each division truncates before the next multiplication. With the demo anchors,
            // amount 200 gives 397000000 / 300 = 1323333, × 100 = 132333300, / 300 = 441111, × 100
            // = 44111100, plus 3000000 = 47111100; at percent 150 that is 70666650.
            weight = (hc[2] - hc[1]) / 300L * over / 300L * over + hc[1];
        }
        return weight / 100L * hp[field][2];
    }

    /**
     * The charge for changing a field from one delta to another: the cost difference between them,
     * never less than the minimum hc[3]. With the demo anchors, 50 → 0 gives a negative difference
     * and so charges 10000. For drive type, any non-stock target costs hc[4] and going back to
     * stock costs hc[3]. Equal values cost 0.
     */
    private long hCharge(int field, int from, int to) {
        if (from != to) {
            int[] param = hp[field];
            if (param != null) {
                if (param[3] == 2) {
                    return to != 0 ? hc[4] : hc[3];
                }
                return Math.max(hc[3], hCost(field, to) - hCost(field, from));
            }
        }
        return 0L;
    }

    /**
     * Slider bounds for a field, from its hp min and max. For stepped fields the range is narrowed
     * so the real value stays inside the hs limits. The result always includes 0, so stock stays
     * reachable.
     */
    private int[] hBounds(int field) {
        int[] param = hp[field];
        int min = param != null ? param[0] : 0;
        int max = param != null ? param[1] : 0;
        if (hs != null && param != null && param[3] == 1) {
            int base = field * 4;
            float stock = hs[base];
            float step = hs[base + 1];
            float low = hs[base + 2];
            float high = hs[base + 3];
            // For example, stock 0, step 0.04 and low -0.15 give ceil(-0.15 / 0.04 × 100) = -375,
            // so a field allowed -400 by hp stops at -375.
            if (step > 0.0F) {
                // keep the resulting value inside the field's own limits
                min = Math.max(min, (int) Math.ceil((low - stock) / step * 100.0F));
                max = Math.min(max, (int) Math.floor((high - stock) / step * 100.0F));
            }
        }
        // Even if hp or hs gives a range that excludes 0, such as [20, 80], it widens to [0, 80].
        return new int[]{Math.min(min, 0), Math.max(max, 0)};
    }

    /**
     * Real value of a field at a delta. With a step, ratio × step is added to stock; without one,
     * stock is scaled by 1 + ratio. The result is clamped to [low, high]. Stock 200 with delta 25
     * gives 250, and stock 0.28, step 0.025 with delta -400 gives 0.18. It returns NaN before hs
     * exists.
     */
    private float hValue(int field, int delta) {
        if (hs == null) {
            return Float.NaN;
        }
        int base = field * 4;
        float stock = hs[base];
        float step = hs[base + 1];
        float low = hs[base + 2];
        float high = hs[base + 3];
        float ratio = delta / 100.0F;
        return Math.max(low, Math.min(high, step > 0.0F ? stock + ratio * step : stock * (ratio + 1.0F)));
    }

    /**
     * Formats a real value with the field's unit and decimals, e.g. 250 for field 0 gives "250
     * км/ч", and 0.52 for a percent field gives "52%". NaN gives "-".
     */
    private String hFmt(int field, float value) {
        if (Float.isNaN(value)) {
            return "-";
        }
        // For field 0, values under 20 are multiplied by 180 before formatting, so 1.5 shows as
        // 270.
        if (field == 0 && value < 20.0F) {
            value *= 180.0F;
        }
        if (H_UNIT[field].startsWith("%")) {
            return Math.round(value * 100.0F) + H_UNIT[field];
        }
        // The decimals come from H_DEC through a built format string, e.g. "%.2f" for field 12.
        return String.format(Locale.US, "%." + H_DEC[field] + "f", value) + H_UNIT[field];
    }

    /**
     * Short deviation text for a delta. Drive type gives its label, or "?" outside 0..3. Stepped
     * fields give the real change, e.g. +0.15 м for delta 100 with step 0.15, or "-5 п.п." for a
     * percent field with step 0.05 and delta -100. Other fields give the delta as a signed percent
     * such as "+25%".
     */
    private String hDev(int field, int delta) {
        int[] param = hp[field];
        int kind = param != null ? param[3] : 0;
        if (kind == 2) {
            return delta >= 0 && delta < 4 ? DRIVE_NAME[delta] : "?";
        }
        if (kind == 1 && hs != null) {
            float diff = delta / 100.0F * hs[field * 4 + 1];
            String sign = diff >= 0.0F ? "+" : "-";
            if (H_UNIT[field].startsWith("%")) {
                return sign + Math.round(Math.abs(diff) * 100.0F) + " п.п.";
            }
            // Shows at least two decimals, so small steps like 0.025 are not rounded to 0.
            return sign + String.format(Locale.US, "%." + Math.max(2, H_DEC[field]) + "f", Math.abs(diff))
                    + H_UNIT[field];
        }
        return (delta < 0 ? "-" : "+") + Math.abs(delta) + "%";
    }

    /**
     * Text for the value at a delta. For drive type at 0, it is the stock label plus the stock
     * drive in brackets, which is hs[field * 4] rounded and clamped to 1..3. Otherwise the real
     * value is shown when hs exists, falling back to the deviation text.
     */
    private String hShow(int field, int delta) {
        int[] param = hp[field];
        if (param != null && param[3] == 2) {
            String stockDrive = hs != null
                    ? DRIVE_NAME[Math.max(1, Math.min(3, Math.round(hs[field * 4])))]
                    : "";
            return delta == 0
                    ? "ЗАВОДСКОЙ" + (!stockDrive.isEmpty() ? " (" + stockDrive.toLowerCase() + ")" : "")
                    : DRIVE_NAME[Math.max(0, Math.min(3, delta))];
        }
        return hs != null ? hFmt(field, hValue(field, delta)) : hDev(field, delta);
    }

    /**
     * Adds the deviation in brackets to hShow, e.g. "250 км/ч (+25%)". It skips the brackets for
     * drive type and when hs is missing, since hShow already shows the deviation then.
     */
    private String hShowWithDev(int field, int delta) {
        int[] param = hp[field];
        return param != null && param[3] == 2 || hs == null
                ? hShow(field, delta)
                : hShow(field, delta) + " (" + hDev(field, delta) + ")";
    }

    /**
     * Colour by price tier: up to 30 uses the accent colour, up to 100 the middle colour, and
     * above 100 the last one; drive type always uses the accent.
     */
    private int tierColor(int field, int delta) {
        int[] param = hp[field];
        if (param != null && param[3] == 2) {
            return MzSetWidgets.ACCENT;
        }
        int amount = Math.abs(delta);
        return amount > 30 ? amount <= 100 ? -19129 : -42406 : MzSetWidgets.ACCENT;
    }

    /**
     * Tier word with the same 30 and 100 thresholds as hCost and tierColor; a delta of -45 falls
     * in the middle tier.
     */
    private String tierName(int field, int delta) {
        int amount = Math.abs(delta);
        return amount <= 30 ? "недорого"
                : amount <= 100 ? "дорого"
                : "очень дорого";
    }

    // ---- nitro / hydraulics options ------------------------------------

    private void paneOptions(Context ctx, int slot) {
        // Pane for nitro (slot 7) or hydraulics (slot 8): arrows cycle through the options and
        // send an immediate preview. A label with no action marks the owned option; any other
        // option gets a buy or remove button and its price from pp.
        int max = PERF_MAX[slot];
        if (optIndex < 0 || optIndex > max) {
            // Reseeds after select set optIndex to -1 or when it is out of range, from the cart's
            // level when the cart is active, otherwise from the owned level.
            optIndex = cart.active ? cart.perf[slot] : perf[slot];
        }
        pane.addView(title(ctx, PERF_NAME[slot],
                perf[slot] > 0
                        ? "УСТАНОВЛЕНО: " + optName(slot, perf[slot])
                        : "НЕ УСТАНОВЛЕНО"));
        TextView nameView = text(ctx, optName(slot, optIndex), -921103, 9.0F, fBold);
        pane.addView(arrows(ctx, nameView, step -> {
            // Wraps both ways over max + 1 options: nitro at 0 stepping -1 gives (0 - 1 + 3 + 1) %
            // 4 = 3.
            optIndex = (optIndex + step + max + 1) % (max + 1);
            nameView.setText(optName(slot, optIndex));
            previewed = true;
            // Sent at once, not through preview(), so arrow taps are not throttled; previewed
            // makes leaveDetail revert it later.
            send("prev", (slot == 7 ? "nitro:" : "hydro:") + optIndex);
            // Posted, so the pane is rebuilt after this click handler returns rather than while
            // the clicked arrow's views are being removed.
            rebuildPaneLater();
        }));
        int chosen = optIndex;
        // The owned option gets only a status button with no action.
        if (chosen == perf[slot]) {
            pane.addView(button(ctx,
                    chosen == 0 ? "НЕ УСТАНОВЛЕНО" : "УСТАНОВЛЕНО", 1441919473, -1712197135,
                    null));
            return;
        }
        // Option n costs pp[slot][n - 1][0]; option 0 is removal and is free.
        long cost = chosen > 0 ? pp[slot][chosen - 1][0] : 0L;
        pane.addView(button(ctx,
                chosen == 0 ? "СНЯТЬ" : "КУПИТЬ", MzSetWidgets.ACCENT, -14211785,
                () -> ask(chosen == 0 ? "Снятие: " + PERF_NAME[slot].toLowerCase() : optName(slot, chosen),
                        cost > 0L ? MzUiFmt.rub(cost) : "БЕСПЛАТНО", chosen == 0,
                        () -> send("perf", PERF_KEY[slot] + ":" + chosen))));
        pane.addView(price(ctx, cost > 0L ? MzUiFmt.rub(cost) : "БЕСПЛАТНО"));
    }

    /** Название варианта опции: для слота 7 — уровень нитро, иначе стандарт / гидравлика. */
    private String optName(int code, int v) {
        // Nitro options index NITRO_NAME by level; for any other slot, 0 is the standard label and
        // every other value the hydraulics label.
        return code == 7 ? NITRO_NAME[v]
            : v == 0 ? "СТАНДАРТ" : "ГИДРАВЛИКА";
    }

    /**
     * Colour pane for one style key: a colour wheel with a brightness slider, a swatch strip and,
     * for light colour, a row of presets. Each change is previewed as "key:rgb", and BUY confirms
     * and sends "buy". When the model can't take the colour (paint1 or paint2 is 0), only a notice
     * is shown.
     */
    private void paneColor(Context c, String key) {
        final int st = stIndex(key);
        pane.addView(title(c, ST_NAME[st].toUpperCase(), ownSt[st] < 0 ? "СТАНДАРТНЫЙ" : "КУПЛЕН"));
        boolean cant = ((key.equals("c1") || key.equals("pg")) && paint1 == 0)
            || (key.equals("c2") && paint2 == 0);
        if (cant) {
            pane.addView(text(c, !key.equals("c2") ? "ЭТУ МОДЕЛЬ НЕ ПЕРЕКРАСИТЬ" : "У ЭТОЙ МОДЕЛИ НЕТ ВТОРОГО ЦВЕТА", 0x99F1F1F1, 7f, fBold));
            return;
        }
        final boolean trim = key.equals("tc") || key.equals("lk");
        final boolean glint = key.equals("pg") || key.equals("wg");
        // The pearl coat (3) and chrome coat (4) each get their own hint; every other coat shows
        // the general note.
        if (glint) {                       // подсказка зависит от выбранного покрытия
            int f = ownSt[stIndex(key.equals("pg") ? "pt" : "wt")];
            String meta = f == 3 ? "ОТЛИВ ПЕРЛАМУТРА К КРАЮ КУЗОВА"
                        : f == 4 ? "ОТТЕНОК ХРОМА" : "ОТБЛЕСК ВИДЕН У ПЕРЛАМУТРА И ХРОМА";
            pane.addView(text(c, meta, 0x99F1F1F1, 6.5f, fBold));
        }
        final boolean vinylC = key.equals("vc");
        // For the vinyl colour, the hint depends on the vinyl in the cart or the worn one: none
        // chosen, a tintable vinyl named in the text, or a multicolour one.
        final MzVinylCatalog.Vinyl vin = (vinylC && MzVinylCatalog.load(c))
            ? MzVinylCatalog.byId(stNow(stIndex("vn"))) : null;
        if (vinylC)
            pane.addView(text(c, vin == null ? "СНАЧАЛА ВЫБЕРИТЕ ВИНИЛ"
                : (vin.flags & MzVinylCatalog.F_TINT) != 0
                    ? "ЦВЕТ ВИНИЛА «" + vin.name.toUpperCase() + "»"
                    : "ЭТОТ ВИНИЛ МНОГОЦВЕТНЫЙ: ЦВЕТ ЛОЖИТСЯ ПОВЕРХ", 0x99F1F1F1, 6.5f, fBold));
        // Start colour, in order: the current value when set (≥ 0); otherwise a dark default for
        // tint colours, a light blue for glints, the vinyl's own tint, or white.
        final int[] pick = { stNow(st) >= 0 ? stNow(st) : trim ? 0x14181C : glint ? 0x9FC8FF : (vin != null && vin.tint >= 0) ? vin.tint : 0xFFFFFF };
        final View swatch = new View(c);
        // Each wheel change updates the swatch strip and sends a throttled preview such as
        // "c1:16711680".
        final ColorWheel wheel = new ColorWheel(c, pick[0], v -> { pick[0] = v; swatch.setBackgroundColor(0xFF000000 | v); preview(key + ":" + v); });
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(px(118), px(118)); wp.gravity = Gravity.CENTER_HORIZONTAL;
        pane.addView(wheel, wp);
        // The slider maps 0..100 to brightness 0..1. setBrightness clamps it to at least 0.02 and
        // emits, so moving it also previews.
        pane.addView(new MzSetWidgets.Slider(c, 0, 100, Math.round(wheel.brightness() * 100f), (v, fin) -> wheel.setBrightness(v / 100f)),
            new LinearLayout.LayoutParams(-1, px(16)));
        swatch.setBackgroundColor(0xFF000000 | pick[0]);
        pane.addView(swatch, new LinearLayout.LayoutParams(-1, px(4)));
        if (key.equals("lc")) {            // для фар — ряд готовых цветов
            final int[] swatches = { 0xFFF2D6, 0xFFFFFF, 0xCFE0FF, 0x8FB8FF, 0xFFD34D,
                0xFF8A1E, 0xFF2A2A, 0x3CFF6A, 0x2AE8FF, 0xB45CFF, 0xFF4FC8 };
            LinearLayout sw = new LinearLayout(c); sw.setOrientation(LinearLayout.HORIZONTAL);
            for (final int s : swatches) {
                View b = new View(c);
                GradientDrawable sh = new GradientDrawable(); sh.setShape(GradientDrawable.OVAL);
                sh.setColor(0xFF000000 | s);
                // A preset matching the start colour is outlined in the highlight colour; the
                // others get a faint dark edge.
                sh.setStroke(1 + px(1) / 2, s == pick[0] ? 0xFFB6FF3C : 0x66000000);
                b.setBackground(sh);
                // setRgb doesn't emit, so the preset click sends its own preview after moving the
                // wheel.
                b.setOnClickListener(w -> { pick[0] = s; wheel.setRgb(s); swatch.setBackgroundColor(0xFF000000 | s); preview(key + ":" + s); });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, px(14), 1f);
                lp.setMargins(px(1), px(3), px(1), px(1));
                sw.addView(b, lp);
            }
            pane.addView(sw, new LinearLayout.LayoutParams(-1, -2));
        }
        // Price key per kind: light colour, glint and vinyl colour try their own key and fall back
        // to "color"; tint colours use "tint" with no fallback, wheel colour "wcolor", and the
        // rest "color".
        long price = key.equals("lc") ? sp.optLong("hcolor", sp.optLong("color"))
            : trim ? sp.optLong("tint")
            : glint ? sp.optLong("glint", sp.optLong("color"))
            : vinylC ? sp.optLong("vcolor", sp.optLong("color"))
            : sp.optLong(key.equals("wc") ? "wcolor" : "color");
        pane.addView(button(c, "КУПИТЬ", 0xFFB6FF3C, 0xFF272537, () ->
            ask(ST_NAME[st], MzUiFmt.rub(price), false, () -> { flushPreview(); send("buy", key + ":" + pick[0]); })));
        pane.addView(price(c, MzUiFmt.rub(price)));
    }

    /**
     * Pane for the body or wheel coat: a grid of the five coats, three per row, with the owned
     * coat outlined and the picked coat filled. Picking previews "key:coat". For pearl or chrome,
     * a link leads to the matching glint colour, and BUY confirms and sends "buy".
     */
    private void paneCoat(Context c, String key) {
        final int st = stIndex(key);
        final boolean bodyCoat = key.equals("pt");
        final String[] coats = COAT_NAME;
        // An owned value outside 0..4, such as -1, is shown as coat 0.
        final int owned = Math.max(0, Math.min(coats.length - 1, ownSt[st]));
        pane.addView(title(c, ST_NAME[st].toUpperCase(), "СЕЙЧАС: " + coats[owned]));
        if (bodyCoat && paint1 == 0) {
            pane.addView(text(c, "ЭТУ МОДЕЛЬ НЕ ПЕРЕКРАСИТЬ", 0x99F1F1F1, 7f, fBold));
            return;
        }
        // Reseeds the pick when another coat key is opened or the pick is out of range, from the
        // cart value when active, otherwise from the owned coat.
        if (!key.equals(coatKey) || coatPick < 0 || coatPick >= coats.length) {
            coatKey = key;
            coatPick = cart.active ? Math.max(0, Math.min(coats.length - 1, stNow(st))) : owned;
        }
        LinearLayout grid = new LinearLayout(c); grid.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gbg = new GradientDrawable(); gbg.setColor(0xE61D1D1D); gbg.setCornerRadius(px(5));
        grid.setBackground(gbg); grid.setPadding(px(3), px(3), px(3), px(3));
        LinearLayout row = null;
        for (int i = 0; i < coats.length; i++) {
            // Starts a new row at indexes 0 and 3, so five coats fill rows of three and two.
            if (i % 3 == 0) { row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL); grid.addView(row); }
            final int v = i; final boolean sel = i == coatPick;
            TextView cell = text(c, coats[i], sel ? 0xFF272537 : 0xFFF1F1F1, 6f, fBold);
            cell.setGravity(Gravity.CENTER);
            GradientDrawable cb = new GradientDrawable(); cb.setColor(sel ? 0xFFEEECD5 : 0x33F1F1F1); cb.setCornerRadius(px(4));
            if (v == owned) cb.setStroke(px(1), 0xFFB6FF3C);
            cell.setBackground(cb);
            // A click previews the coat and rebuilds the pane, which moves the highlight and the
            // pearl or chrome link.
            cell.setOnClickListener(w -> { coatPick = v; preview(key + ":" + v); rebuildPane(); });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, px(24), 1f);
            cp.setMargins(px(2), px(2), px(2), px(2)); row.addView(cell, cp);
        }
        View filler = new View(c); row.addView(filler, new LinearLayout.LayoutParams(0, px(24), 1f)); // заполнитель в конце последнего ряда
        pane.addView(grid);
        TextView hint = text(c, COAT_HINT[coatPick].toUpperCase(), 0x99F1F1F1, 6.5f, fBold);
        hint.setPadding(0, px(3), 0, px(2));
        pane.addView(hint);
        // Only pearl (3) and chrome (4) take a glint colour, so only they link to pg or wg.
        if (coatPick == 3 || coatPick == 4) {      // переход к настройке цвета отблеска
            final String partner = bodyCoat ? "pg" : "wg";
            TextView leg = text(c, "ЦВЕТ ОТБЛЕСКА: " + ST_NAME[stIndex(partner)].toUpperCase() + " >", 0xFFB6FF3C, 6.5f, fBold);
            leg.setOnClickListener(w -> select("style:" + partner));
            pane.addView(leg);
        }
        // Coat price from "coat", falling back to "color".
        long price = sp.optLong("coat", sp.optLong("color"));
        final int chosen = coatPick;
        if (chosen == owned) {
            pane.addView(price(c, "УСТАНОВЛЕНО"));
            return;
        }
        pane.addView(button(c, "КУПИТЬ", 0xFFB6FF3C, 0xFF272537, () ->
            ask(ST_NAME[st] + ": " + COAT_NAME[chosen].toLowerCase(), MzUiFmt.rub(price), false,
                () -> { flushPreview(); send("buy", key + ":" + chosen); })));
        pane.addView(price(c, MzUiFmt.rub(price)));
    }

    /**
     * Slider pane for a single-value style key, i.e. glass tint, light tint and ride height. The
     * slider runs over step positions, and each move previews "key:value".
     */
    private void paneSlider(Context c, String key) {
        final int st = stIndex(key);
        int min, max, step; String unit;
        // Ranges and units per key; any other key, e.g. sh, runs from -20 to 60 in centimetres.
        // Keys cb, ws, wo and ww have cases here, but rebuildPane sends those to paneWheelAxle.
        switch (key) {
            case "cb": min = -30; max = 30; step = 1; unit = "\u00B0"; break;
            case "lt": case "tn": case "g1": case "g2": case "g3": case "g4":
                min = 0; max = 100; step = 5; unit = "%"; break;
            case "ws": min = 80; max = 160; step = 5; unit = "%"; break;
            case "wo": min = -20; max = 40; step = 1; unit = " \u0441\u043C"; break;
            case "ww": min = 60; max = 200; step = 5; unit = "%"; break;
            default:   min = -20; max = 60; step = 1; unit = " \u0441\u043C"; break;
        }
        // g1..g4 — отдельные стёкла; без своей настройки берут общую тонировку tn
        boolean perGlass = key.length() == 2 && key.charAt(0) == 'g';
        // A glass without its own value starts from the shared tint, and the title notes that.
        int base = perGlass && ownSt[st] < 0 ? ownSt[stIndex("tn")] : ownSt[st];
        pane.addView(title(c, ST_NAME[st].toUpperCase(), "СЕЙЧАС: " + base + unit
            + (perGlass && ownSt[st] < 0 ? " (КАК ВСЕ СТЕКЛА)" : "")));
        int cur = base;
        // With an active cart, the start value comes from the cart, with the same fallback to tn
        // for a glass that has none.
        if (cart.active) cur = perGlass && stNow(st) < 0 ? stNow(stIndex("tn")) : stNow(st);
        final int[] val = { Math.max(min, Math.min(max, cur)) };
        TextView vLab = text(c, val[0] + unit, 0xFFB6FF3C, 9f, fBold);
        pane.addView(vLab);
        // Positions run from 0 to (max - min) / step. For ws (80..160 by 5) that is 16 positions,
        // and position 4 gives 80 + 4 × 5 = 100%. The start position uses integer division, so a
        // value between steps rounds down.
        pane.addView(new MzSetWidgets.Slider(c, 0, (max - min) / step, (val[0] - min) / step, (pos, fin) -> {
            val[0] = min + pos * step; vLab.setText(val[0] + unit); preview(key + ":" + val[0]);
        }), new LinearLayout.LayoutParams(-1, px(16)));
        // Цена: тонировка и стёкла — tint, высота — height, остальное — wset.
        long sP = sp.optLong(key.equals("tn") || key.equals("lt") || perGlass ? "tint" : key.equals("sh") ? "height" : "wset");
        pane.addView(button(c, "КУПИТЬ", 0xFFB6FF3C, 0xFF272537, () ->
            ask(ST_NAME[st] + ": " + val[0] + unit, MzUiFmt.rub(sP), false,
                () -> { flushPreview(); send("buy", key + ":" + val[0]); })));
        pane.addView(price(c, MzUiFmt.rub(sP)));
    }

    /** Ключи настроек колёс, задаваемых по осям. */
    private static boolean axleFront(String key) {
        // These four keys each have a rear counterpart "r" + key in ST_KEY that paneWheelAxle
        // reads, and removable adds an "f" prefix to them.
        return key.equals("cb") || key.equals("ww") || key.equals("wo") || key.equals("ws");
    }

    /** Ключ превью без значения: часть строки до первого двоеточия. */
    private static String prevKey(String key) {
        // "cb:-5" gives "cb" and "fcb:3" gives "fcb". preview compares these parts to decide when
        // a pending preview of another setting must be sent first.
        int c = key.indexOf(':');
        return c >= 0 ? key.substring(0, c) : key;
    }

    private static int axClamp(int v, int mn, int mx) { return Math.max(mn, Math.min(mx, v)); }

    /** Сколько значений осей отличается от пары (front, rear); при связке обе сравниваются с передним. */
    private int axChanged(int front, int rear) {
        // Counts how many axles would change; each is charged once in paneWheelAxle. With owned 0
        // and 0, linked, and axVal[0] = -5, both the front and the linked rear differ, so the
        // count is 2 and the price is 2 × wset.
        return (front != axVal[0] ? 1 : 0) + ((axLinked ? axVal[0] : axVal[1]) != rear ? 1 : 0);
    }

    /** Список покупок для осей, значения которых отличаются от (front, rear). */
    private List<String> axBuys(String base, int front, int rear) {
        // Turns the panel state into buy keys. Linked gives one key, such as "cb:-5", when either
        // axle differs. Split gives "fcb:-5" and/or "rcb:2" for each axle that differs.
        List<String> out = new ArrayList<String>();
        if (axLinked) {
            // связанные оси — одна покупка на обе
            if (axVal[0] != front || axVal[0] != rear) out.add(base + ":" + axVal[0]);
        } else {
            // раздельно: префикс f — передняя ось, r — задняя
            if (axVal[0] != front) out.add("f" + base + ":" + axVal[0]);
            if (axVal[1] != rear)  out.add("r" + base + ":" + axVal[1]);
        }
        return out;
    }

    /**
     * Pane for a wheel setting set per axle: a toggle between one value for both axles and
     * separate front and rear values, one or two sliders, a live price of wset per changed axle,
     * and BUY, which sends one "buy" per key from axBuys.
     */
    private void paneWheelAxle(Context c, String axle) {
        final int ownFront = ownSt[stIndex(axle)], ownRear = ownSt[stIndex("r" + axle)];
        int min, max, step;
        String unit = "%", label;
        switch (axle) {
            case "ww": min = 60; max = 200; step = 5; label = "\u0428\u0418\u0420\u0418\u041d\u0410 \u041a\u041e\u041b\u0415\u0421"; break;
            case "wo": min = -20; max = 40; step = 1; unit = " см"; label = "ВЫЛЕТ"; break;
            case "cb": min = -30; max = 30; step = 1; unit = "°"; label = "РАЗВАЛ"; break;
            default: min = 80; max = 160; step = 5; label = "\u0420\u0410\u0417\u041c\u0415\u0420 \u041a\u041e\u041b\u0415\u0421"; break;
        }
        final int lo = min, inc = step;
        final String suffix = unit, heading = label;
        // another axle setting or changed owned values: re-seed the slider values
        if (!axle.equals(axKey) || ownFront != axOwnF || ownRear != axOwnR) {
            if (!axle.equals(axKey)) axLinked = ownFront == ownRear;
            axKey = axle;
            axOwnF = ownFront;
            axOwnR = ownRear;
            axVal[0] = axClamp(ownFront, min, max);
            axVal[1] = axLinked ? axVal[0] : axClamp(ownRear, min, max);
        }
        pane.addView(title(c, label, "СЕЙЧАС: ПЕРЕД " + ownFront + unit + " · ЗАД " + ownRear + unit));

        // axle selector: one value for both axles / front + rear separately
        LinearLayout linkRow = new LinearLayout(c);
        linkRow.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < 2; i++) {
            final boolean linked = i == 0;
            final boolean on = linked == axLinked;
            TextView btn = text(c, linked ? "\u041e\u0411\u0415 \u041e\u0421\u0418" : "\u0420\u0410\u0417\u0414\u0415\u041b\u042c\u041d\u041e",
                    on ? -14211785 : -921103, 6.5f, fBold);
            btn.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(on ? -1119019 : 871494129); bg.setCornerRadius(px(4));
            btn.setBackground(bg);
            btn.setOnClickListener(v -> {
                if (axLinked == linked) return;
                axLinked = linked;
                // Switching to linked copies the front value onto the rear and previews it, so the
                // car matches the single slider.
                if (linked && axVal[1] != axVal[0]) { axVal[1] = axVal[0]; preview(axle + ":" + axVal[0]); }
                rebuildPane();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, px(20), 1f);
            lp.setMargins(i == 0 ? 0 : px(2), 0, i == 0 ? px(2) : 0, px(4));
            linkRow.addView(btn, lp);
        }
        pane.addView(linkRow);

        long unit_cost = sp.optLong("wset");
        // Reuses a price() row; child 1 is its value text, which updatePrice rewrites after every
        // slider move.
        LinearLayout priceLine = (LinearLayout) price(c, "");
        TextView priceTxt = (TextView) priceLine.getChildAt(1);
        Runnable updatePrice = () -> {
            int changed = axChanged(ownFront, ownRear);
            priceTxt.setText(changed == 0 ? "УСТАНОВЛЕНО" : MzUiFmt.rub(unit_cost * changed));
        };
        // One slider when linked, two when split.
        for (int i = 0; i < (axLinked ? 1 : 2); i++) {
            final int idx = i;
            String name = !axLinked ? (i == 0 ? "ПЕРЕДНЯЯ ОСЬ: " : "ЗАДНЯЯ ОСЬ: ") : "ОБЕ ОСИ: ";
            TextView val = text(c, name + axVal[i] + unit, MzSetWidgets.ACCENT, 8f, fBold);
            val.setPadding(0, i == 0 ? 0 : px(3), 0, 0); pane.addView(val);
            // Same position mapping as paneSlider: for cb (-30..30 by 1), position 25 gives -5°.
            MzSetWidgets.Slider sl = new MzSetWidgets.Slider(c, 0, (max - min) / step, (axVal[i] - min) / step, (v, send) -> {
                int value = lo + v * inc;
                axVal[idx] = value;
                if (axLinked) axVal[1] = value;
                val.setText(name + value + suffix);
                // The preview key is the plain setting when linked, and "f" or "r" plus the
                // setting when split, e.g. "rcb:-5".
                preview((!axLinked ? (idx == 0 ? "f" : "r") + axle : axle) + ":" + value);
                updatePrice.run();
            });
            pane.addView(sl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(16)));
        }
        pane.addView(button(c, "КУПИТЬ", MzSetWidgets.ACCENT, -14211785, () -> {
            List<String> keys = axBuys(axle, ownFront, ownRear);
            if (keys.isEmpty()) return;
            ask(axLinked ? heading + ": " + axVal[0] + suffix : heading + ": ПЕРЕД " + axVal[0] + suffix + " · ЗАД " + axVal[1] + suffix,
                    MzUiFmt.rub(unit_cost * axChanged(ownFront, ownRear)),
                    false, () -> { flushPreview(); for (String k : keys) send("buy", k); });
        }));
        pane.addView(priceLine); updatePrice.run();
    }

    /**
     * Wheel pane: a grid of tiles, four per row, for stock plus every wheel part (category 0),
     * with the owned tile outlined and the picked tile filled. A tap sends an immediate preview,
     * and buyPart adds the buy control for slot 7.
     */
    private void paneWheels(Context c) {
        List<int[]> items = partsOf(0);
        int cur = ownOfSlot(7);
        pane.addView(title(c, "\u0414\u0418\u0421\u041a\u0418",
                cur > 0 ? "\u0423\u0421\u0422\u0410\u041d\u041e\u0412\u041b\u0415\u041d\u042b: " + partName(cur) : "\u0421\u0422\u0410\u041d\u0414\u0410\u0420\u0422\u041d\u042b\u0415"));
        if (items.isEmpty()) { pane.addView(text(c, "\u0414\u0415\u0422\u0410\u041b\u0418 \u041e\u0422\u0421\u0423\u0422\u0421\u0422\u0412\u0423\u042e\u0422", -1712197135, 7f, fBold)); return; }
        LinearLayout grid = new LinearLayout(c); grid.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gbg = new GradientDrawable(); gbg.setColor(-434299619); gbg.setCornerRadius(px(5));
        grid.setBackground(gbg); grid.setPadding(px(3), px(3), px(3), px(3));
        // id 0 = stock wheels
        List<Integer> ids = new ArrayList<>(); ids.add(0);
        for (int[] it : items) ids.add(it[0]);
        LinearLayout row = null;
        for (int i = 0; i < ids.size(); i++) {
            if (i % 4 == 0) { row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL); grid.addView(row); }
            final int id = ids.get(i);
            // Stock counts as owned when no wheel part is fitted.
            final boolean sel = id == pickId, own = id == cur || id == 0 && cur == 0;
            TextView tile = text(c, id == 0 ? "\u0421\u0422\u041e\u041a" : partName(id), sel ? -14211785 : -921103, 5.5f, fBold);
            tile.setGravity(Gravity.CENTER);
            GradientDrawable tb = new GradientDrawable();
            tb.setColor(sel ? -1119019 : 871494129); tb.setCornerRadius(px(4));
            if (own) tb.setStroke(px(1), MzSetWidgets.ACCENT);
            tile.setBackground(tb);
            // Sends "unpart:7" for stock or "part:<id>" at once, bypassing the throttle, and
            // redraws the pane to move the highlight.
            tile.setOnClickListener(v -> {
                pickId = id; previewed = true;
                send("prev", id == 0 ? "unpart:7" : "part:" + id);
                rebuildPane();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, px(27), 1f);
            lp.setMargins(px(2), px(2), px(2), px(2)); row.addView(tile, lp);
        }
        // Pads the last row with empty cells up to a multiple of four: 6 tiles get 2 fillers. ids
        // grows only to stop the loop.
        while (ids.size() % 4 != 0) {
            ids.add(-1);
            row.addView(new View(c), new LinearLayout.LayoutParams(0, px(27), 1f));
        }
        pane.addView(grid);
        buyPart(c, pickId, 7, "wheels", "Диски " + (pickId > 0 ? partName(pickId) : ""));
    }

    /**
     * Kit pane for a part category: arrows cycle through stock and the category's parts, each with
     * an immediate preview, and buyPart adds the control for the category's slot.
     */
    private void paneKit(Context c, int cat) {
        List<int[]> real = partsOf(cat);
        int slot = CAT_SLOT[cat];
        int cur = ownOfSlot(slot);
        pane.addView(title(c, CAT_NAME[cat],
                cur > 0 ? "\u0423\u0421\u0422\u0410\u041d\u041e\u0412\u041b\u0415\u041d\u041e: " + partName(cur) : "\u0421\u0422\u0410\u041d\u0414\u0410\u0420\u0422\u041d\u042b\u0419"));
        if (real.isEmpty()) { pane.addView(text(c, "\u0414\u0415\u0422\u0410\u041b\u0418 \u041e\u0422\u0421\u0423\u0422\u0421\u0422\u0412\u0423\u042e\u0422", -1712197135, 7f, fBold)); return; }
        List<Integer> ids = new ArrayList<>(); ids.add(0);
        for (int[] it : real) ids.add(it[0]);
        // Starts at the picked part's position, or at stock when pickId is not in the list.
        final int[] idx = {Math.max(0, ids.indexOf(pickId))};
        TextView label = text(c, kitName(ids.get(idx[0]), idx[0]), -921103, 8f, fBold);
        pane.addView(arrows(c, label, dir -> {
            // Wraps both ways; with stock plus 3 parts, stepping -1 from position 0 lands on
            // position 3.
            idx[0] = (idx[0] + dir + ids.size()) % ids.size();
            pickId = ids.get(idx[0]);
            label.setText(kitName(pickId, idx[0]));
            previewed = true;
            send("prev", pickId == 0 ? "unpart:" + slot : "part:" + pickId);
            rebuildPaneLater();
        }));
        buyPart(c, pickId, slot, "part", pickId > 0 ? partName(pickId) : CAT_NAME[cat]);
    }

    // label of a kit entry: its position in the list and the part name
    private String kitName(int id, int pos) {
        // Position 0 is stock; other positions show their index and the part name on two lines.
        return id == 0 ? "СТАНДАРТНЫЙ" : "МОДИФИКАЦИЯ " + pos + "\n" + partName(id);
    }

    /**
     * Adds the buy control for a picked part. When the pick is the fitted part or stock, only a
     * status button with no action is shown, with a different text depending on whether a part is
     * fitted. Otherwise BUY is priced by priceKey in sp and sends "buy" as "part:<id>" after
     * confirmation.
     */
    private void buyPart(Context c, int id, int slot, String priceKey, String title) {
        int cur = ownOfSlot(slot);
        if (id == cur || id == 0) {
            this.pane.addView(button(c, id == 0 && cur != 0 ? "\u0421\u041d\u042f\u0422\u042c - \u0412\u041a\u041b\u0410\u0414\u041a\u0410 \u00AB\u0421\u041d\u042F\u0422\u0418\u0415\u00BB" : id == 0 ? "\u0421\u0422\u0410\u041d\u0414\u0410\u0420\u0422\u041D\u042B\u0419" : "\u0423\u0421\u0422\u0410\u041D\u041E\u0412\u041B\u0415\u041D\u0410", 1441919473, -1712197135, null));
            return;
        }
        final long cost = sp.optLong(priceKey);
        this.pane.addView(button(c, "\u041A\u0423\u041F\u0418\u0422\u042C", MzSetWidgets.ACCENT, -14211785,
                () -> ask(title, MzUiFmt.rub(cost), false,
                        () -> send("buy", "part:" + id))));
        this.pane.addView(price(c, MzUiFmt.rub(cost)));
    }

    /**
     * Factory paintjob pane: arrows cycle through the model's paintjobs plus a final no-paintjob
     * position, each with an immediate "pj" preview. A paintjob that is not applied gets BUY
     * priced by "vinyl".
     */
    private void paneVinyl(Context c) {
        pane.addView(title(c, "\u0412\u0418\u041D\u0418\u041B\u042B",
                ownPj < 3 ? "\u041D\u0410\u041D\u0415\u0421\u0415\u041D: \u0412\u0418\u041D\u0418\u041B \u2116" + (ownPj + 1) : "\u0411\u0415\u0417 \u0412\u0418\u041D\u0418\u041B\u0410"));
        if (paintjobs <= 0) {
            pane.addView(text(c, "\u0414\u041B\u042F \u042D\u0422\u041E\u0419 \u041C\u0410\u0428\u0418\u041D\u042B \u0412\u0418\u041D\u0418\u041B\u041E\u0412 \u041D\u0415\u0422", -1712197135, 7f, fBold));
            return;
        }
        // positions 0..paintjobs-1 = paintjob, position paintjobs = no vinyl
        int total = paintjobs + 1;
        // Starts at pickId when it is a valid paintjob, otherwise at the applied paintjob; 3,
        // meaning none, maps to the last position.
        final int[] cur = {pickId >= 0 && pickId < paintjobs ? pickId : (ownPj >= 3 ? paintjobs : ownPj)};
        TextView label = text(c, cur[0] >= paintjobs ? "\u0411\u0415\u0417 \u0412\u0418\u041D\u0418\u041B\u0410" : "\u0412\u0418\u041D\u0418\u041B \u2116" + (cur[0] + 1), -921103, 9f, fBold);
        pane.addView(arrows(c, label, dir -> {
            cur[0] = (cur[0] + dir + total) % total;
            pickId = cur[0] >= paintjobs ? -1 : cur[0];
            label.setText(cur[0] >= paintjobs ? "\u0411\u0415\u0417 \u0412\u0418\u041D\u0418\u041B\u0410" : "\u0412\u0418\u041D\u0418\u041B \u2116" + (cur[0] + 1));
            previewed = true;
            // The last position is sent as pj 3, the no-paintjob value.
            send("prev", "pj:" + (cur[0] >= paintjobs ? 3 : cur[0]));
            rebuildPaneLater();
        }));
        final int shown = cur[0];
        // No buy button for the no-paintjob position or for the applied paintjob.
        if (shown >= paintjobs || shown == ownPj) {
            pane.addView(button(c, shown == ownPj ? "\u041D\u0410\u041D\u0415\u0421\u0415\u041D" : "\u0411\u0415\u0417 \u0412\u0418\u041D\u0418\u041B\u0410", 1441919473, -1712197135, null));
            return;
        }
        final long cost = sp.optLong("vinyl");
        pane.addView(button(c, "\u041A\u0423\u041F\u0418\u0422\u042C", MzSetWidgets.ACCENT, -14211785,
                () -> ask("\u0412\u0438\u043D\u0438\u043B \u2116" + (shown + 1), MzUiFmt.rub(cost), false,
                        () -> send("buy", "pj:" + shown))));
        pane.addView(price(c, MzUiFmt.rub(cost)));
    }

    /**
     * Pane for one vinyl catalogue category: a two-column grid of thumbnails, names and prices,
     * plus a no-vinyl cell when a vinyl is worn or in the cart. Picking previews "vn:<id>". The
     * bottom shows a status, a remove button (when no vinyl is picked but one is worn) or BUY.
     */
    private void paneVinylCat(Context ctx, int cat) {
        int idx = stIndex("vn");
        int wornId = this.ownSt[idx];
        pane.addView(title(ctx, MzVinylCatalog.catName(cat),
                wornId > 0 ? "НАНЕСЕН: " + MzVinylCatalog.nameOf(wornId).toUpperCase() : "БЕЗ ВИНИЛА"));
        if (!MzVinylCatalog.load(ctx)) {
            pane.addView(text(ctx, "КАТАЛОГ ВИНИЛОВ НЕ НАЙДЕН", 0x99F1F1F1, 7f, fBold));
            return;
        }
        if (paint1 == 0) {
            pane.addView(text(ctx, "КУЗОВ ЭТОЙ МОДЕЛИ НЕ ПЕРЕКРАСИТЬ - ВИНИЛ НЕ ЛЯЖЕТ", 0x99F1F1F1, 7f, fBold));
            return;
        }
        // Reseeds only after select set it to -1, from the cart when it is active, otherwise from
        // the worn vinyl.
        if (vinylPick < 0) vinylPick = cart.active ? stNow(idx) : wornId;
        // Price table passed to priceOf, 100 when "vnk" is missing.
        int priceTab = sp.optInt("vnk", 100);
        java.util.List<MzVinylCatalog.Vinyl> vinyls = MzVinylCatalog.ofCat(cat);
        java.util.List<MzVinylCatalog.Vinyl> variants = new java.util.ArrayList<>();
        // The null entry stands for the no-vinyl cell and has id 0.
        if (wornId > 0 || stNow(idx) > 0) variants.add(null);
        variants.addAll(vinyls);

        LinearLayout row = null;
        LinearLayout grid = new LinearLayout(ctx);
        grid.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < variants.size(); i++) {
            if (i % 2 == 0) {
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row);
            }
            MzVinylCatalog.Vinyl var = variants.get(i);
            int vid = var == null ? 0 : var.id;
            boolean picked = vid == vinylPick;

            LinearLayout cell = new LinearLayout(ctx);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(px(2), px(2), px(2), px(2));
            GradientDrawable cellBg = new GradientDrawable();
            cellBg.setColor(picked ? 0xFFEEECD5 : 0xE61D1D1D);
            cellBg.setCornerRadius(px(4));
            // The worn vinyl's cell gets the highlight outline, including the no-vinyl cell when
            // nothing is worn.
            if (vid == wornId) cellBg.setStroke(px(1), 0xFFB6FF3C);
            cell.setBackground(cellBg);

            ImageView tile = new ImageView(ctx);
            tile.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Bitmap tb = var == null ? null : MzVinylCatalog.thumb(ctx, vid);
            if (tb != null) tile.setImageBitmap(tb);
            cell.addView(tile, new LinearLayout.LayoutParams(-1, px(30)));

            TextView nm = text(ctx, var == null ? "БЕЗ ВИНИЛА" : var.name.toUpperCase(),
                    picked ? 0xFF272537 : 0xFFF1F1F1, 5.5f, fBold);
            nm.setGravity(Gravity.CENTER);
            nm.setSingleLine(true);
            nm.setEllipsize(TextUtils.TruncateAt.END);
            cell.addView(nm, new LinearLayout.LayoutParams(-1, -2));
            if (var != null) {
                TextView pr = text(ctx, MzUiFmt.rub(MzVinylCatalog.priceOf(var, priceTab)), picked ? 0xFF272537 : 0x99F1F1F1, 5.0f, fMed);
                pr.setGravity(Gravity.CENTER);
                cell.addView(pr, new LinearLayout.LayoutParams(-1, -2));
            }
            cell.setOnClickListener(v -> {
                vinylPick = vid;
                previewed = true;
                preview("vn:" + vid);
                rebuildPane();
            });
            LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(0, -2, 1f);
            glp.setMargins(px(2), px(2), px(2), px(2));
            row.addView(cell, glp);
        }
        // An odd cell count gets an empty partner cell, so the last cell keeps half the width.
        if (row != null && variants.size() % 2 == 1) {
            row.addView(new View(ctx), new LinearLayout.LayoutParams(0, px(10), 1f));
        }
        pane.addView(grid);

        // A tintable picked vinyl gets a link to the vinyl colour pane.
        MzVinylCatalog.Vinyl pickV = MzVinylCatalog.byId(vinylPick);
        if (pickV != null && (pickV.flags & MzVinylCatalog.F_TINT) != 0) {
            TextView gotoC = text(ctx, "ЦВЕТ ВИНИЛА МЕНЯЕТСЯ >", 0xFFB6FF3C, 6.5f, fBold);
            gotoC.setPadding(0, px(3), 0, px(2));
            gotoC.setOnClickListener(v -> select("style:vc"));
            pane.addView(gotoC);
        }

        // Picking the worn vinyl shows only a status; picking none while a vinyl is worn offers
        // removal for the "rm" price and sends "rm" as "vn:0".
        if (vinylPick == wornId) pane.addView(price(ctx, wornId > 0 ? "НАНЕСЕН" : "БЕЗ ВИНИЛА"));
        else if (vinylPick <= 0) {
            long sum = sp.optLong("rm");
            pane.addView(button(ctx, "СНЯТЬ ВИНИЛ", 0xFFEEECD5, 0xFF272537,
                    () -> ask("Винил «" + MzVinylCatalog.nameOf(wornId) + "»", MzUiFmt.rub(sum), true,
                            () -> { flushPreview(); send("rm", "vn:0"); })));
            pane.addView(price(ctx, MzUiFmt.rub(sum)));
        } else {
            MzVinylCatalog.Vinyl pv = pickV;
            if (pv == null) return;
            long price = MzVinylCatalog.priceOf(pv, priceTab);
            int vid = pv.id;
            pane.addView(button(ctx, "КУПИТЬ", 0xFFB6FF3C, 0xFF272537,
                    () -> ask("Винил «" + pv.name + "»", MzUiFmt.rub(price), false,
                            () -> { flushPreview(); send("buy", "vn:" + vid); })));
            pane.addView(price(ctx, MzUiFmt.rub(price)));
        }
    }

    /**
     * Collects [key, label] pairs for everything that can be removed: owned parts (with the wheel
     * part marked), the applied paintjob, nitro, hydraulics, and each style value that differs
     * from ST_DEF.
     */
    private java.util.List<String[]> removable() {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        int wheel = ownOfSlot(7);
        for (int id : own)
            out.add(new String[]{"part:" + id, (id == wheel ? "ДИСКИ " : "")
                    + partName(id).toUpperCase()});
        if (ownPj < 3) out.add(new String[]{"pj:0", "ВИНИЛ №" + (ownPj + 1)});
        if (perf[7] > 0) out.add(new String[]{"nitro:0", NITRO_NAME[perf[7]]});
        if (perf[8] > 0) out.add(new String[]{"hydro:0", "ГИДРАВЛИКА"});
        // Axle keys get the "f" prefix, so removing camber sends "fcb:0"; every style key is sent
        // with value 0.
        for (int st = 0; st < ST_KEY.length; st++)
            if (ownSt[st] != ST_DEF[st])
                out.add(new String[]{(axleFront(ST_KEY[st]) ? "f" : "") + ST_KEY[st] + ":0", ST_NAME[st].toUpperCase()});
        return out;
    }

    /**
     * Removal pane for one entry: its label as title, a remove button priced by "rm", and on
     * confirmation an "rm" message with the entry's key.
     */
    private void paneRemove(Context ctx, String sel) {
        String title = sel;
        // Takes the label from removable(), keeping the raw key as title when no entry matches.
        for (String[] r : removable()) if (r[0].equals(sel)) title = r[1];
        pane.addView(title(ctx, title, "УСТАНОВЛЕНА"));
        long sum = sp.optLong("rm");
        String finalTitle = title;
        pane.addView(button(ctx, "СНЯТЬ ДЕТАЛЬ", 0xFFEEECD5, 0xFF272537,
                () -> ask(finalTitle, MzUiFmt.rub(sum), true, () -> {
                    // Clears the selection without a redraw; the next data message rebuilds both
                    // panels.
                    send("rm", sel);
                    this.sel = "";
                })));
        pane.addView(price(ctx, MzUiFmt.rub(sum)));
    }

    /**
     * Fills the confirm overlay with a question, the item line, the cost and cancel and confirm
     * buttons, then shows it. The question and confirm wording switch between buying and removing.
     * Confirm hides the overlay before running go, so an action that opens another dialog is not
     * hidden straight after.
     */
    private void ask(String nameLine, String costLine, boolean remove, Runnable go) {
        Context ctx = frame.getContext();
        // Old dialog views are removed, so only the latest request is on screen.
        confirm.removeAllViews();
        LinearLayout packet = new LinearLayout(ctx);
        packet.setOrientation(LinearLayout.VERTICAL);
        packet.setPadding(px(14), px(12), px(14), px(12));
        android.graphics.drawable.GradientDrawable packetBg = new android.graphics.drawable.GradientDrawable();
        packetBg.setColor(0xF2272537);
        packetBg.setStroke(px(1), 0x33F1F1F1);
        packetBg.setCornerRadius(px(8));
        packet.setBackground(packetBg);

        LinearLayout head = new LinearLayout(ctx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(ctx);
        icon.setImageResource(R.drawable.mz_tun_check);
        icon.setColorFilter(0xFFB6FF3C);
        head.addView(icon, new LinearLayout.LayoutParams(px(18), px(18)));
        TextView question = text(ctx, remove ? "Вы действительно хотите снять?" : "Вы действительно хотите приобрести?", 0xFFF1F1F1, 8f, fBold);
        question.setPadding(px(6), 0, 0, 0);
        head.addView(question);
        packet.addView(head);

        TextView nm = text(ctx, nameLine, 0xFFB6FF3C, 9f, fBold);
        nm.setPadding(0, px(10), 0, px(10));
        packet.addView(nm);

        LinearLayout foot = new LinearLayout(ctx);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout costBox = new LinearLayout(ctx);
        costBox.setOrientation(LinearLayout.VERTICAL);
        costBox.addView(text(ctx, "Стоимость:", 0x99F1F1F1, 6.5f, fMed));
        costBox.addView(text(ctx, costLine, 0xFFF1F1F1, 9f, fBold));
        foot.addView(costBox, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView no = pill(ctx, "ОТМЕНА", 0x33F1F1F1, 0xFFF1F1F1);
        no.setOnClickListener(v -> hideConfirm());
        LinearLayout.LayoutParams noLp = new LinearLayout.LayoutParams(px(62), px(26));
        foot.addView(no, noLp);
        View gap = new View(ctx);
        foot.addView(gap, new LinearLayout.LayoutParams(px(5), 1));
        TextView yes = pill(ctx, remove ? "СНЯТЬ" : "ОПЛАТИТЬ", 0xFFB6FF3C, 0xFF272537);
        yes.setOnClickListener(v -> {
            hideConfirm();
            go.run();
        });
        LinearLayout.LayoutParams yesLp = new LinearLayout.LayoutParams(px(70), px(26));
        foot.addView(yes, yesLp);
        packet.addView(foot);

        FrameLayout.LayoutParams alignLp = new FrameLayout.LayoutParams(px(230), -2, Gravity.CENTER);
        confirm.addView(packet, alignLp);
        confirm.setVisibility(View.VISIBLE);
    }

    private void hideConfirm() {
        if (confirm != null) confirm.setVisibility(View.GONE);
    }

    /**
     * Hides or shows every panel, shade and the cart together. On leaving free camera, it returns
     * to the camera preset of the selected perf slot or handling group, or to preset 0 for
     * anything else.
     */
    private void setFreeCam(boolean on) {
        freeCam = on;
        int vis = on ? View.GONE : View.VISIBLE;
        leftScroll.setVisibility(vis);
        ((View) pane.getParent()).setVisibility(vis);
        tabsRow.setVisibility(vis);
        leftShade.setVisibility(vis);
        rightShade.setVisibility(vis);
        balanceBox.setVisibility(vis);
        cart.setHidden(on);
        freeBtnText.setText(on ? "ВЕРНУТЬСЯ" : "СВОБОДНЫЙ\nОБЗОР");
        if (!on) {
            int cam = 0;
            if (sel.startsWith("perf:")) cam = PERF_CAM[num(sel)];
            else if (sel.startsWith("h:")) cam = HG_CAM[H_GROUP[num(sel)]];
            final int c = cam;
            safe(() -> nativeCam(c));
        }
    }

    /**
     * Closes one layer per press, in order: confirm dialog, cart layer, free camera, open group.
     * Only then does it close the screen, letting the cart ask first; when askExit returns true,
     * closing is left to the callback passed to it.
     */
    private void onBackPressedInner() {
        if (confirm.getVisibility() == View.VISIBLE) {
            hideConfirm();
            return;
        }
        if (cart.layerOpen()) {
            cart.closeLayer();
            return;
        }
        if (freeCam) {
            setFreeCam(false);
            return;
        }
        if (!group.isEmpty()) {
            leaveDetail();
            group = "";
            sel = "";
            rebuildLeft();
            rebuildPane();
            return;
        }
        if (cart.askExit(this::requestClose)) return;
        requestClose();
    }

    /**
     * Always returns true, so the back press stays with this screen.
     */
    @Override
    protected boolean onBack() {
        onBackPressedInner();
        return true;
    }

    /**
     * Drops every pending delayed refresh, preview flush and rebuild before telling native code
     * the screen is closed.
     */
    @Override
    protected void onClosed() {
        ui.removeCallbacksAndMessages(null);
        safe(() -> nativeSetOpen(false));
    }

    // Sends preview requests at most once per 120 ms; a change of preview target flushes the pending one first.
    private void preview(String key) {
        // Queues a preview and sends at most one every 120 ms. The newest key replaces a pending
        // one for the same setting, and a pending key for another setting is sent first. If the
        // last send was 50 ms ago, the flush is posted for 70 ms later; a later call within that
        // window replaces the key and reposts.
        if (pendingPrev != null && !prevKey(pendingPrev).equals(prevKey(key)))
            flushPreview();
        previewed = true;
        pendingPrev = key;
        long wait = android.os.SystemClock.uptimeMillis() - lastPrevAt;
        if (wait >= 120) flushPreview();
        else {
            ui.removeCallbacks(flushTask);
            ui.postDelayed(flushTask, 120 - wait);
        }
    }

    /**
     * Sends the pending preview, if any, and starts the next 120 ms window from now.
     */
    private void flushPreview() {
        if (pendingPrev == null) return;
        send("prev", pendingPrev);
        pendingPrev = null;
        lastPrevAt = android.os.SystemClock.uptimeMillis();
    }

    /**
     * Posts a rebuild to run after the current click handler returns.
     */
    private void rebuildPaneLater() {
        ui.post(this::rebuildPane);
    }

    /**
     * Returns -1 for an unknown key, unlike stIndex, which returns 0.
     */
    private static int stFind(String key) {
        for (int i = 0; i < ST_KEY.length; i++) if (ST_KEY[i].equals(key)) return i;
        return -1;
    }

    /**
     * Current value of a style slot: the cart's pending value when the cart is active and has one,
     * otherwise the owned value; an out-of-range index gives 0.
     */
    private int stNow(int st) {
        if (st < 0 || st >= ST_KEY.length) return 0;
        if (cart != null && cart.active) {
            Integer v = cart.stOf(ST_KEY[st]);
            if (v != null) return v;
        }
        return ownSt[st];
    }

    /**
     * Current paintjob, from the cart when it is active, where 3 means none.
     */
    private int pjNow() {
        return cart != null && cart.active ? cart.pj : ownPj;
    }

    /**
     * Part in a slot, from the cart's part list when the cart is active, otherwise from the owned
     * list; 0 means stock.
     */
    private int slotNow(int slot) {
        if (cart != null && cart.active) return partInSlot(cart.own, slot);
        return ownOfSlot(slot);
    }

    /**
     * Name of the first category mapped to the slot, e.g. slot 7 gives CAT_NAME[0]; a slot with no
     * category gets a generic label.
     */
    private String slotName(int slot) {
        for (int i = 0; i < CAT_SLOT.length && i < CAT_NAME.length; i++)
            if (CAT_SLOT[i] == slot) return CAT_NAME[i];
        return "ДЕТАЛЬ";
    }

    /**
     * Maps a selection id to the cart key that holds its change, or null when there is none.
     * "style:c1" gives "st:c1", "cat:1" gives "part:0", and "rm:fcb:0" drops the "f" to give
     * "st:cb". "rm:part:<id>" gives the slot of that part's category, or null when the part has no
     * known category.
     */
    private String cartItemOf(String key) {
        if (key.startsWith("h:")) return key;
        if (key.equals("perf:7")) return "nitro:0";
        if (key.equals("perf:8")) return "hydro:0";
        if (key.startsWith("style:")) return "st:" + key.substring(6);
        if (key.startsWith("vcat:")) return "st:vn";
        if (key.equals("wheels")) return "part:7";
        if (key.startsWith("cat:")) {
            int c = num(key);
            return (c >= 0 && c < CAT_SLOT.length && CAT_SLOT[c] >= 0) ? "part:" + CAT_SLOT[c] : null;
        }
        if (key.equals("pj")) return "pj:0";
        if (key.startsWith("rm:")) {
            String x = key.substring(3);
            int c = x.indexOf(':');
            String sub = c < 0 ? x : x.substring(0, c);
            if (sub.equals("part")) {
                c = catOf(num(x));
                return (c >= 0 && c < CAT_SLOT.length) ? "part:" + CAT_SLOT[c] : null;
            }
            if (sub.equals("pj") || sub.equals("nitro") || sub.equals("hydro")) return sub + ":0";
            if (stFind(sub) < 0 && sub.length() > 1 && stFind(sub.substring(1)) >= 0) sub = sub.substring(1);
            return stFind(sub) >= 0 ? "st:" + sub : null;
        }
        return null;
    }

    /** Adds the cart row for the selected item under the pane, if the cart is active. */
    private void addCartRow(Context ctx) {
        // The row is added only with an active cart, a selection, and a cart key for it; cartRow
        // and cartRowItem are always reset first.
        cartRow = null;
        cartRowItem = null;
        MzTuneCart c = cart;
        if (c == null || !c.active || sel.isEmpty()) return;
        cartRowItem = cartItemOf(sel);
        if (cartRowItem == null) return;
        cartRow = new LinearLayout(ctx);
        cartRow.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = px(5);
        pane.addView(cartRow, lp);
        fillCartRow(ctx);
    }

    /**
     * Rebuilds the cart row in place. A negative price from the cart means the item is not in the
     * cart yet, and only a hint is shown. Otherwise the row shows the price with remove and pay
     * buttons, which send "unset" or "pay" with the item key.
     */
    private void fillCartRow(Context ctx) {
        if (cartRow == null || cartRowItem == null) return;
        cartRow.removeAllViews();
        long cost = cart.priceOf(cartRowItem);
        if (cost < 0) {
            // Not in the cart yet: only a hint is shown.
            cartRow.addView(text(ctx, "Изменение сразу видно на машине и ложится в корзину внизу.",
                    0x99F1F1F1, 6, fMed));
            return;
        }
        LinearLayout r = new LinearLayout(ctx);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(px(6), px(3), px(3), px(3));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x33B6FF3C);
        bg.setCornerRadius(px(5));
        r.setBackground(bg);
        LinearLayout info = new LinearLayout(ctx);
        info.setOrientation(LinearLayout.VERTICAL);
        info.addView(text(ctx, "В КОРЗИНЕ", 0xFFB6FF3C, 6, fBold));
        info.addView(text(ctx, MzUiFmt.rub(cost), 0xFFF1F1F1, 8, fBold));
        r.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        String item = cartRowItem;
        TextView remove = pill(ctx, "УБРАТЬ", 0x33F1F1F1, 0xFFF1F1F1);
        remove.setOnClickListener(v -> cartSend("unset", item));
        r.addView(remove, new LinearLayout.LayoutParams(px(46), px(22)));
        TextView pay = pill(ctx, "ОПЛАТИТЬ", 0xFFB6FF3C, 0xFF272537);
        pay.setOnClickListener(v -> cartSend("pay", item));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(54), px(22));
        lp.leftMargin = px(3);
        r.addView(pay, lp);
        cartRow.addView(r);
    }

    @Override
    public void cartSend(String op, String item) {
        flushPreview();
        send(op, item);
    }

    @Override
    public void cartChanged() {
        // While a preview is pending or just sent, keep the edited values and refresh only the cart row.
        boolean previewing = pendingPrev != null || android.os.SystemClock.uptimeMillis() - lastPrevAt < 700L;
        // A preview pending or sent within 700 ms counts as in progress. hEdit and the pane are
        // then left alone, so an echo from the cart doesn't reset a slider being dragged; only the
        // list and the cart row are redrawn.
        if (!previewing) {
            for (int i = 0; i < 25; i++) hEdit[i] = cart.hOf(i, hCur[i]);
        }
        rebuildLeft();
        if (previewing) fillCartRow(frame.getContext());
        else rebuildPane();
    }

    /** Title and shown value of a cart key such as «h:3» or «st:c1». */
    @Override
    public String[] cartItem(String key) {
        // Builds [title, value text] for a cart key. Handling keys show the value from the cart,
        // style keys a colour code, coat name, unit or the stock marker, part keys the part in the
        // slot, and perf keys the level; unknown kinds give the key and an empty value.
        int colon = key.indexOf(':');
        String kind = colon < 0 ? key : key.substring(0, colon);
        String arg = colon < 0 ? "" : key.substring(colon + 1);
        String removal = "СНЯТИЕ";
        switch (kind) {
            case "h": {
                int id = num(key);
                if (id >= 0 && id < 25) {
                    // Passes 0 as fallback, so a field missing from the cart shows as stock.
                    int value = cart.hOf(id, 0);
                    return new String[]{H_NAME[id], value == 0 ? "ЗАВОДСКОЕ" : hShowWithDev(id, value)};
                }
                return new String[]{"ПАРАМЕТР", ""};
            }
            case "pj":
                return new String[]{"ВИНИЛ", cart.pj < 3 ? "ВИНИЛ №" + (cart.pj + 1) : removal};
            case "st": {
                int idx = stFind(arg);
                Integer value = cart.stOf(arg);
                String name = idx >= 0 ? ST_NAME[idx].toUpperCase() : arg.toUpperCase();
                String shown = "";
                if (value != null) {
                    // A value equal to ST_DEF is shown as stock or removal instead of a number.
                    if (idx >= 0 && value == ST_DEF[idx]) {
                        shown = "ЗАВОДСКОЕ / СНЯТИЕ";
                    } else if (arg.equals("vn")) {
                        FrameLayout f = frame;
                        if (f != null) MzVinylCatalog.load(f.getContext());
                        shown = MzVinylCatalog.nameOf(value).toUpperCase();
                    } else {
                        switch (arg) {
                            case "c1": case "c2": case "wc": case "tc": case "lk":
                            case "lc": case "vc": case "pg": case "wg":
                                // Colours are shown as six hex digits of the lower 24 bits, e.g.
                                // 16711680 gives #FF0000.
                                shown = String.format(Locale.ROOT, "ЦВЕТ #%06X", value & 0xFFFFFF);
                                break;
                            case "pt": case "wt":
                                shown = value >= 0 && value < COAT_NAME.length ? COAT_NAME[value] : String.valueOf(value);
                                break;
                            case "cb": case "rcb":
                                shown = value + "°";
                                break;
                            case "wo": case "rwo": case "sh":
                                shown = value + " СМ";
                                break;
                            case "tn": case "lt": case "ww": case "rww": case "ws": case "rws":
                            case "g1": case "g2": case "g3": case "g4":
                                shown = value + "%";
                                break;
                            default:
                                shown = String.valueOf(value);
                                break;
                        }
                    }
                }
                return new String[]{name, shown};
            }
            case "part": {
                int slot = num(key);
                int now = slotNow(slot);
                return new String[]{slotName(slot), now != 0 ? partName(now) : removal};
            }
            case "hydro":
                return new String[]{"ГИДРАВЛИКА", cart.perf[8] > 0 ? "УСТАНОВКА" : removal};
            case "nitro":
                return new String[]{"НИТРО", cart.perf[7] > 0 ? NITRO_NAME[Math.min(3, cart.perf[7])] : removal};
            default:
                return new String[]{key, ""};
        }
    }

    /**
     * Static lookups into the tables above with bound checks. An unknown id or key gives a
     * fallback value (a generated name, "?", "", null, 0 or 2 decimals) instead of throwing.
     */
    static int ptsHCount() { return 25; }
    static String ptsHName(int id) { return id >= 0 && id < H_NAME.length ? H_NAME[id] : "ПАРАМЕТР " + (id + 1); }

    static String ptsHUnit(int id) { return id >= 0 && id < H_UNIT.length ? H_UNIT[id] : ""; }
    // Decimals to show for a handling parameter, 2 when the index is out of range.
    static int ptsHDec(int id) { return id >= 0 && id < H_DEC.length ? H_DEC[id] : 2; }
    static String ptsDrive(int m) { return m >= 0 && m < DRIVE_NAME.length ? DRIVE_NAME[m] : "?"; }
    static String ptsNitro(int s) { return s >= 0 && s < NITRO_NAME.length ? NITRO_NAME[s] : "?"; }
    static String ptsCoat(int i) { return i >= 0 && i < COAT_NAME.length ? COAT_NAME[i] : "?"; }
    static String ptsStName(String k) { int i = stFind(k); return i >= 0 ? ST_NAME[i] : null; }
    static int ptsStDef(String k) { int i = stFind(k); return i >= 0 ? ST_DEF[i] : 0; }
    // The game's own name of a part id, or «№id» when the engine gives none.
    static String ptsPartName(int id) {
        // Unlike partName, this fallback is "№" followed by the id, and any error from the native
        // call is ignored.
        byte[] b = null;
        try { b = nativePartName(id); } catch (Throwable ignored) {}
        String s = b == null ? "" : new String(b, java.nio.charset.StandardCharsets.UTF_8);
        return s.isEmpty() ? "№" + id : s;
    }

    /** Arrow stepper row: a value label with up/down arrows. */
    private interface Dir { void step(int dir); }

    /**
     * Wraps a value label with up and down arrows; up calls d.step(-1) and down d.step(1). The
     * callers wrap the index modulo the list size, so both arrows loop.
     */
    private View arrows(Context ctx, TextView val, Dir d) {
        LinearLayout r = new LinearLayout(ctx);
        r.setGravity(Gravity.CENTER_VERTICAL);
        android.graphics.drawable.GradientDrawable boxBg =
                new android.graphics.drawable.GradientDrawable();
        boxBg.setColor(0xE61D1D1D);
        boxBg.setCornerRadius(px(5));
        r.setBackground(boxBg);
        r.setPadding(px(7), px(4), px(4), px(4));
        r.addView(val, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout ar = new LinearLayout(ctx);
        ar.setOrientation(LinearLayout.VERTICAL);
        ImageView up = new ImageView(ctx);
        up.setImageResource(R.drawable.mz_tun_arrow);
        up.setOnClickListener(v -> d.step(-1));
        ImageView dn = new ImageView(ctx);
        dn.setImageResource(R.drawable.mz_tun_arrow);
        dn.setRotation(180);
        dn.setOnClickListener(v -> d.step(1));
        ar.addView(up, new LinearLayout.LayoutParams(px(34), px(20)));
        ar.addView(dn, new LinearLayout.LayoutParams(px(34), px(20)));
        r.addView(ar);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.bottomMargin = px(5);
        r.setLayoutParams(rp);
        return r;
    }

    /**
     * A title line with an optional dimmer hint below it; a null hint adds nothing.
     */
    private View title(Context ctx, String name, String hint) {
        LinearLayout t = new LinearLayout(ctx);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setPadding(0, 0, 0, px(5));
        t.addView(text(ctx, name, 0xFFF1F1F1, 10, fBold));
        if (hint != null) t.addView(text(ctx, hint, 0x99F1F1F1, 6.5f, fMed));
        return t;
    }

    /**
     * A full-width pill; with a null onTap it gets no listener and only shows a status.
     */
    private TextView button(Context ctx, String s, int bg, int fg, Runnable onTap) {
        TextView b = pill(ctx, s, bg, fg);
        if (onTap != null) b.setOnClickListener(v -> onTap.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, px(28));
        lp.topMargin = px(4);
        b.setLayoutParams(lp);
        return b;
    }

    private TextView pill(Context ctx, String s, int bg, int fg) {
        TextView b = text(ctx, s, fg, 7.5f, fBold);
        b.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        gd.setColor(bg);
        gd.setCornerRadius(px(5));
        b.setBackground(gd);
        return b;
    }

    /**
     * Builds a cost row with the label at child 0 and the value at child 1; paneWheelAxle reads
     * child 1 to update the value.
     */
    private View price(Context ctx, String value) {
        LinearLayout r = new LinearLayout(ctx);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(px(7), 0, px(7), 0);
        r.setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x66EEECD5, 0x00EEECD5}));
        TextView lbl = text(ctx, "Стоимость", 0x99F1F1F1, 6.5f, fMed);
        r.addView(lbl, new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(text(ctx, value, 0xFFF1F1F1, 8, fBold));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, px(26));
        lp.topMargin = px(3);
        r.setLayoutParams(lp);
        return r;
    }

    /**
     * Sizes are given in scaled units and set in pixels as size × sdp, so 8 at sdp 3 is 24 px.
     * Font padding is off so the fixed-height rows don't clip text.
     */
    private TextView text(Context ctx, String s, int color, float sp, Typeface tf) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * sdp);
        if (tf != null) t.setTypeface(tf);
        t.setIncludeFontPadding(false);
        return t;
    }

    /**
     * Falls back to the default bold typeface if the font resource can't be loaded.
     */
    private static Typeface font(Context c, int resId) {
        try {
            return androidx.core.content.res.ResourcesCompat.getFont(c, resId);
        } catch (Exception e) {
            return Typeface.DEFAULT_BOLD;
        }
    }

    /**
     * Rounds to the nearest pixel: at sdp 2.75, px(5) gives 13.75, which rounds to 14.
     */
    private int px(float dp) { return Math.round(dp * sdp); }

    // ── parsing ──────────────────────────────────────────────────────────
    private static int num(String k) {
        // Parses everything after the first colon, or the whole string when there is none: "h:12"
        // gives 12, "part:45" gives 45, and "rm:part:45" gives 0 because "part:45" does not parse.
        try { return Integer.parseInt(k.substring(k.indexOf(':') + 1)); } catch (Exception e) { return 0; }
    }

    /**
     * Falls back to index 0 ("wc") for an unknown key, so callers always get a valid index.
     */
    private static int stIndex(String k) {
        for (int i = 0; i < ST_KEY.length; i++) if (ST_KEY[i].equals(k)) return i;
        return 0;
    }

    /**
     * Copies only the overlap of both lengths, leaving dst unchanged when a is null and keeping
     * the tail when a is shorter.
     */
    private static void readInts(org.json.JSONArray a, int[] dst) {
        if (a == null) return;
        for (int i = 0; i < dst.length && i < a.length(); i++) dst[i] = a.optInt(i);
    }

    /**
     * The argument is compared with a part's category index, as the callers pass CAT_NAME indexes.
     */
    private int countParts(int slot) {
        int n = 0;
        for (int[] p : parts) if (p[1] == slot) n++;
        return n;
    }

    private List<int[]> partsOf(int slot) {
        List<int[]> out = new ArrayList<>();
        for (int[] p : parts) if (p[1] == slot) out.add(p);
        return out;
    }

    /** Owned part id fitted in the given slot, or 0 if none. */
    private int ownOfSlot(int slot) {
        // Searches the owned parts through partInSlot.
        return partInSlot(own, slot);
    }

    /** The first part of ids whose category maps to the slot, or 0 if none. */
    private int partInSlot(List<Integer> ids, int slot) {
        // Returns the first match in list order, so if two ids map to the same slot, the earlier
        // one wins.
        for (int pid : ids) {
            int c = catOf(pid);
            // Parts with no known category (-1) are skipped, and slot -1 matches no part.
            if (slot >= 0 && c >= 0 && c < CAT_SLOT.length && CAT_SLOT[c] == slot) return pid;
        }
        return 0;
    }

    /**
     * Category of a part id from the native part list, or -1 when the id is not listed.
     */
    private int catOf(int id) {
        for (int[] p : parts) if (p[0] == id) return p[1];
        return -1;
    }

    /** The game's own name of a part id, or «Деталь id» when the engine gives none. */
    private String partName(int id) {
        // Decodes the native bytes as UTF-8; a null or empty result, or an exception, gives a
        // generic label with the id.
        byte[] b = null;
        try { b = nativePartName(id); } catch (Throwable ignored) {}
        String s = b == null ? "" : new String(b, java.nio.charset.StandardCharsets.UTF_8);
        return s.isEmpty() ? ("Деталь " + id) : s;
    }

    private static native int[] nativeInfo();
    private static native int[] nativeParts();
    private static native byte[] nativePartName(int id);
    private static native void nativeOrbit(float dx, float dy);
    private static native void nativeZoom(float factor);
    private static native void nativeCam(int presetOrMinus1);
    private static native void nativeSetOpen(boolean open);
    // Current handling values read back from the engine.
    private static native float[] nativeHandling();

    /** Colour wheel: the angle picks the hue, the distance from the centre the
     *  saturation; brightness is set apart and the emitted colour is 24-bit RGB. */
    private static final class ColorWheel extends View {
        /**
         * A colour picker view: hue from the angle, saturation from the distance to the centre,
         * brightness held apart. A touch updates hue and saturation and emits, setBrightness
         * updates brightness and emits, and setRgb moves the knob without emitting.
         */
        private final Paint hueP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint satP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dimP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float hue, sat;
        private float val = 1f;
        private final Listener l;

        interface Listener { void onColor(int rgb); }

        /**
         * Starts from the given colour; brightness gets a floor of 0.05, so a black start colour
         * still leaves the wheel visible.
         */
        ColorWheel(Context c, int initRgb, Listener l) {
            super(c);
            this.l = l;
            float[] hsv = new float[3];
            Color.colorToHSV(0xFF000000 | initRgb, hsv);
            hue = hsv[0];
            sat = hsv[1];
            val = Math.max(0.05f, hsv[2]);
            ringP.setStyle(Paint.Style.STROKE);
            ringP.setColor(0xFFFFFFFF);
        }

        /**
         * Brightness is clamped to 0.02..1 and emitted at once, so the brightness slider previews
         * too.
         */
        void setBrightness(float b) { val = Math.max(0.02f, Math.min(1f, b)); invalidate(); emit(); }

        /**
         * Does not call emit, so callers send their own preview.
         */
        void setRgb(int rgb) {
            float[] hsv = new float[3];
            Color.colorToHSV(0xFF000000 | rgb, hsv);
            hue = hsv[0]; sat = hsv[1];
            val = Math.max(0.05f, hsv[2]);
            invalidate();
        }

        private void emit() {
            // Emits only the lower 24 bits, without alpha, so values like 16711680 go out as-is.
            if (l != null) l.onColor(Color.HSVToColor(new float[]{hue, sat, val}) & 0xFFFFFF);
        }

        /**
         * Rebuilds the shaders for the new size. The sweep goes through 13 hue stops every 30°,
         * from 360 down to 0, so hue rises counter-clockwise on screen as onTouchEvent reads it.
         * The radial white fade makes the centre unsaturated.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
            // True colour wheel: sweep hue around, fade saturation outward.
            int[] wheel = new int[13];
            for (int i = 0; i < 13; i++)
                wheel[i] = Color.HSVToColor(new float[]{(360f - i * 30f) % 360f, 1f, 1f});
            hueP.setShader(new android.graphics.SweepGradient(cx, cy, wheel, null));
            satP.setShader(new android.graphics.RadialGradient(cx, cy, r,
                    0xFFFFFFFF, 0x00FFFFFF, android.graphics.Shader.TileMode.CLAMP));
            ringP.setStrokeWidth(Math.max(2f, r * 0.03f));
        }

        @Override protected void onDraw(Canvas c) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float r = Math.min(getWidth(), getHeight()) / 2f;
            c.drawCircle(cx, cy, r, hueP);
            c.drawCircle(cx, cy, r, satP);
            // Darkens by drawing black with alpha (1 - val) × 255: val 0.5 gives alpha 127, i.e.
            // 0x7F000000.
            dimP.setColor((int) ((1f - val) * 255f) << 24);
            c.drawCircle(cx, cy, r, dimP);
            // The knob sits at angle -hue, since screen y points down, and at sat × r from the
            // centre.
            double a = Math.toRadians(-hue);
            float kx = cx + (float) Math.cos(a) * sat * r;
            float ky = cy + (float) Math.sin(a) * sat * r;
            c.drawCircle(kx, ky, r * 0.07f, ringP);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float r = Math.min(getWidth(), getHeight()) / 2f;
            float dx = e.getX() - cx, dy = e.getY() - cy;
            // Saturation is the distance over the radius, capped at 1; hue comes from atan2(-dy,
            // dx), mapped to 0..360. A touch straight above the centre gives hue 90.
            sat = Math.min(1f, (float) Math.sqrt(dx * dx + dy * dy) / r);
            hue = (float) Math.toDegrees(Math.atan2(-dy, dx));
            hue = (hue + 360f) % 360f;
            // Stops the parent ScrollView from taking over the drag, so vertical finger moves stay
            // on the wheel.
            getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
            emit();
            return true;
        }

        float brightness() { return val; }
    }

    private interface IntsCall {
        int[] call();
    }

    /** Runs a native read; null when it throws. */
    private static int[] safeInts(IntsCall c) {
        // Returns null when the native read throws, including link errors, so callers only test
        // for null.
        try { return c.call(); } catch (Throwable t) { return null; }
    }

    /** Runs the action, ignoring anything it throws. */
    private static void safe(Runnable r) {
        // Runs the action and drops anything it throws, including errors from native methods.
        try { r.run(); } catch (Throwable ignored) {}
    }
}
