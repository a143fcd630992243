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
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vehicle passport (ПТС): registration data of one car on the left and its tuning marks on the
 * right, labelled with the tuning screen's tables.
 *
 * <p>Opened by {@link #openCar} (garage) or {@link #openTrade} (a car in a trade offer): the
 * window opens at once with a request frame ({@code req}), shows "loading" and asks the game with
 * {@code open} "car:ID", "trade:his" or "trade:you"; the game answers with an update that carries
 * the car. Outside the game the request is answered with demo data.
 *
 * <p>Car keys: {@code id}, {@code n} name, {@code m} model, {@code pl} plate, {@code own} owner,
 * {@code cnt} owners so far, {@code reg} registration time (Unix seconds), {@code price} state
 * value, {@code p} body colour 0xRRGGBB (-1 none); tuning: {@code perf[9]} levels (7 nitro,
 * 8 hydraulics), {@code h} [[field, value, delta %]] changed handling values, {@code st}
 * {styleKey: value}, {@code parts} [part ids], {@code pj} factory vinyl (3 = none).
 */
public class MzPtsScreen extends MzGameScreen {

    private static final int ACCENT = 0xFFB6FF3C;
    /** Style keys whose value is a 0xRRGGBB colour. */
    private static final List<String> COLOR_KEYS =
            Arrays.asList("c1", "c2", "wc", "tc", "lk", "lc", "pg", "wg", "vc");

    private float sdp;
    private Typeface medium, bold;
    private TextView title, status;
    private LinearLayout fields, marks;
    private View body;

    public MzPtsScreen() { }

    /** Passport of one of the player's cars. */
    public static void openCar(int carId) {
        MzGameUi.openLocal("pts", "{\"req\":\"car\",\"id\":" + carId + "}");
    }

    /** Passport of the car in a trade offer: the partner's ({@code his}) or our own. */
    public static void openTrade(boolean his) {
        MzGameUi.openLocal("pts", "{\"req\":\"trade\",\"his\":" + (his ? 1 : 0) + "}");
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        Context ctx = activity;
        sdp = MzSetWidgets.sdp(ctx, 1f);
        medium = MzTabletScreen.font(ctx, R.font.montserrat_medium);
        bold = MzTabletScreen.font(ctx, R.font.montserrat_bold);

        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundColor(0xB3000000);

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(px(15), px(12), px(15), px(12));
        card.setBackground(MzTabletScreen.round(0xF2232333, px(10)));

        FrameLayout head = new FrameLayout(ctx);
        LinearLayout heads = new LinearLayout(ctx);
        heads.setOrientation(LinearLayout.VERTICAL);
        heads.addView(text("ПАСПОРТ ТРАНСПОРТНОГО СРЕДСТВА", 12, 0xFFFFFFFF, bold));
        title = text("", 8.5f, 0x99FFFFFF, medium);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-2, -2);
        tl.topMargin = px(3);
        heads.addView(title, tl);
        head.addView(heads, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL));
        ImageView close = new ImageView(ctx);
        close.setImageResource(R.drawable.mz_as_close);
        MzUi.tap(close, this::requestClose);
        head.addView(close, new FrameLayout.LayoutParams(px(24), px(24), Gravity.END | Gravity.CENTER_VERTICAL));
        card.addView(head, new LinearLayout.LayoutParams(-1, -2));

        View line = new View(ctx);
        line.setBackgroundColor(0x33FFFFFF);
        LinearLayout.LayoutParams lnl = new LinearLayout.LayoutParams(-1, Math.max(1, px(0.5f)));
        lnl.topMargin = lnl.bottomMargin = px(8);
        card.addView(line, lnl);

        status = text("", 9, 0x99FFFFFF, medium);
        status.setGravity(Gravity.CENTER);
        card.addView(status, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout cols = new LinearLayout(ctx);
        cols.setOrientation(LinearLayout.HORIZONTAL);
        body = cols;
        fields = new LinearLayout(ctx);
        fields.setOrientation(LinearLayout.VERTICAL);
        cols.addView(fields, new LinearLayout.LayoutParams(px(180), -2));

        LinearLayout right = new LinearLayout(ctx);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setPadding(px(10), px(8), px(10), px(8));
        right.setBackground(MzTabletScreen.round(0x4D11101C, px(6)));
        right.addView(text("ОСОБЫЕ ОТМЕТКИ", 8, ACCENT, bold));
        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(false);
        marks = new LinearLayout(ctx);
        marks.setOrientation(LinearLayout.VERTICAL);
        sv.addView(marks, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams svl = new LinearLayout.LayoutParams(-1, -1);
        svl.topMargin = px(5);
        right.addView(sv, svl);
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(0, -1, 1f);
        rl.leftMargin = px(12);
        cols.addView(right, rl);
        card.addView(cols, new LinearLayout.LayoutParams(-1, 0, 1f));

        root.addView(card, new FrameLayout.LayoutParams(px(430), px(260), Gravity.CENTER));
        return root;
    }

    @Override
    protected void onData(JSONObject d, boolean live) throws org.json.JSONException {
        String req = d.optString("req", "");
        if (!req.isEmpty()) {
            // A request frame from openCar/openTrade: the car itself comes in the game's answer.
            String arg = "car".equals(req) ? "car:" + d.optInt("id")
                    : "trade:" + (d.optInt("his") != 0 ? "his" : "you");
            loading();
            if (MzGameUi.inGame()) send("open", arg);
            else fill(new JSONObject(demo()));
            return;
        }
        if (d.has("n")) fill(d);
        else if (!live) {
            // Opened without a car: the demo in preview, otherwise wait for the game's update.
            loading();
            if (!MzGameUi.inGame()) fill(new JSONObject(demo()));
        }
    }

    private void loading() {
        title.setText("");
        status.setText("Загрузка...");
        status.setVisibility(View.VISIBLE);
        body.setVisibility(View.GONE);
    }

    private void fill(JSONObject d) {
        status.setVisibility(View.GONE);
        body.setVisibility(View.VISIBLE);
        int id = d.optInt("id");
        title.setText("№ " + String.format(Locale.ROOT, "%06d", id));

        fields.removeAllViews();
        field("Марка, модель", d.optString("n"));
        field("Модель", String.valueOf(d.optInt("m")));
        String plate = d.optString("pl", "");
        field("Гос. номер", plate.isEmpty() ? "без номера" : plate);
        JSONObject st = d.optJSONObject("st");
        // The body colour is the tuned primary colour when there is one, else the factory paint.
        int paint = st != null && st.optInt("c1", -1) >= 0 ? st.optInt("c1") : d.optInt("p", -1);
        colorField("Цвет кузова", paint);
        field("Владелец", d.optString("own", "-"));
        if (d.has("cnt")) field("Владельцев", String.valueOf(d.optInt("cnt")));
        String reg = MzUi.date(d.optLong("reg"));
        if (!reg.isEmpty()) field("Регистрация", reg);
        if (d.has("price")) field("Стоимость", MzUi.money(d.optLong("price")) + " ₽");

        marks.removeAllViews();
        handling(d.optJSONArray("h"));
        JSONArray perf = d.optJSONArray("perf");
        if (perf != null) {
            int nitro = perf.optInt(7);
            if (nitro > 0) mark("Нитро", MzTuningScreen.ptsNitro(nitro));
            if (perf.optInt(8) > 0) mark("Гидравлика", "установлена");
        }
        int pj = d.optInt("pj", 3);
        if (pj >= 0 && pj < 3) mark("Заводской винил", "№" + (pj + 1));
        JSONArray parts = d.optJSONArray("parts");
        if (parts != null) for (int i = 0; i < parts.length(); i++) {
            mark(i == 0 ? "Детали" : "", MzTuningScreen.ptsPartName(parts.optInt(i)));
        }
        if (st != null) styles(st);
        if (marks.getChildCount() == 0) {
            marks.addView(text("Без изменений: машина в заводском состоянии", 8, 0x99FFFFFF, medium));
        }
    }

    /** Changed handling values: [field, value, delta %] each. */
    private void handling(JSONArray h) {
        if (h == null) return;
        for (int i = 0; i < h.length(); i++) {
            JSONArray e = h.optJSONArray(i);
            if (e == null) continue;
            int f = e.optInt(0, -1);
            if (f < 0 || f >= MzTuningScreen.ptsHCount()) continue;
            String v;
            // Field 3 is the drive type: its value is an index into the drive names.
            if (f == 3) v = MzTuningScreen.ptsDrive(e.optInt(1));
            else {
                v = hFmt(f, (float) e.optDouble(1));
                int delta = e.optInt(2);
                if (delta != 0) v += " (" + (delta > 0 ? "+" : "-") + Math.abs(delta) + "%)";
            }
            mark(MzTuningScreen.ptsHName(f), v);
        }
    }

    /** A handling value the way the tuning screen shows it. */
    private static String hFmt(int f, float value) {
        if (Float.isNaN(value)) return "-";
        // Top speed under 20 is in game units; 180 turns it into km/h.
        if (f == 0 && value < 20f) value *= 180f;
        String unit = MzTuningScreen.ptsHUnit(f);
        if (unit.startsWith("%")) return Math.round(value * 100f) + unit;
        return String.format(Locale.US, "%." + MzTuningScreen.ptsHDec(f) + "f", value) + unit;
    }

    private void styles(JSONObject st) {
        Iterator<String> keys = st.keys();
        boolean vinylsLoaded = false;
        while (keys.hasNext()) {
            String k = keys.next();
            String label = MzTuningScreen.ptsStName(k);
            int v = st.optInt(k, MzTuningScreen.ptsStDef(k));
            // Unknown keys and stock values are not marks.
            if (label == null || v == MzTuningScreen.ptsStDef(k)) continue;
            if (COLOR_KEYS.contains(k)) {
                colorMark(label, v);
            } else if (k.equals("pt") || k.equals("wt")) {
                mark(label, MzTuningScreen.ptsCoat(v));
            } else if (k.equals("vn")) {
                if (!vinylsLoaded) { MzVinylCatalog.load(activity); vinylsLoaded = true; }
                mark(label, MzVinylCatalog.nameOf(v));
            } else {
                mark(label, String.valueOf(v));
            }
        }
    }

    private void field(String label, String value) {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.VERTICAL);
        r.addView(text(label.toUpperCase(new Locale("ru")), 6.5f, 0x80FFFFFF, medium));
        TextView v = text(value, 9.5f, 0xFFFFFFFF, bold);
        LinearLayout.LayoutParams vl = new LinearLayout.LayoutParams(-1, -2);
        vl.topMargin = px(1.5f);
        r.addView(v, vl);
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, -2);
        rl.bottomMargin = px(6);
        fields.addView(r, rl);
    }

    private void colorField(String label, int rgb) {
        field(label, rgb >= 0 ? String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF) : "заводской");
        if (rgb >= 0) addSwatch((LinearLayout) fields.getChildAt(fields.getChildCount() - 1), rgb);
    }

    private void mark(String label, String value) {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        TextView l = text(label, 8, 0x99FFFFFF, medium);
        r.addView(l, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView v = text(value, 8, 0xFFFFFFFF, bold);
        v.setGravity(Gravity.END);
        r.addView(v, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, -2);
        rl.bottomMargin = px(4);
        marks.addView(r, rl);
    }

    private void colorMark(String label, int rgb) {
        mark(label, String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF));
        LinearLayout r = (LinearLayout) marks.getChildAt(marks.getChildCount() - 1);
        View sw = new View(activity);
        GradientDrawable bg = MzTabletScreen.round(0xFF000000 | rgb, px(2));
        bg.setStroke(Math.max(1, px(0.5f)), 0x55FFFFFF);
        sw.setBackground(bg);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(px(14), px(8));
        sl.leftMargin = px(4);
        r.addView(sw, sl);
    }

    /** Puts a colour chip to the right of a field's value. */
    private void addSwatch(LinearLayout fieldRow, int rgb) {
        TextView value = (TextView) fieldRow.getChildAt(1);
        fieldRow.removeView(value);
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        View sw = new View(activity);
        GradientDrawable bg = MzTabletScreen.round(0xFF000000 | rgb, px(2));
        bg.setStroke(Math.max(1, px(0.5f)), 0x55FFFFFF);
        sw.setBackground(bg);
        line.addView(sw, new LinearLayout.LayoutParams(px(16), px(9)));
        LinearLayout.LayoutParams vl = new LinearLayout.LayoutParams(-2, -2);
        vl.leftMargin = px(4);
        line.addView(value, vl);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(-1, -2);
        ll.topMargin = px(1.5f);
        fieldRow.addView(line, ll);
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


    /** Demo passport answered to a request outside the game. */
    static String demo() {
        return "{\"id\":7,\"n\":\"BMW M5 (F10)\",\"m\":492,\"pl\":\"А777МР\",\"own\":\"Ivan_Petrov\","
                + "\"cnt\":2,\"reg\":1700000000,\"price\":650000,\"p\":1163220,"
                + "\"perf\":[0,0,0,0,0,0,0,2,0],\"h\":[[0,240.0,20],[3,3,0],[7,0.9,20]],"
                + "\"st\":{\"c1\":16711680,\"tn\":60,\"sh\":-10,\"pt\":3},\"parts\":[1080,1001],\"pj\":3}";
    }
}
