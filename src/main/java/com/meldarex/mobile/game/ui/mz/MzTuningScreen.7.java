package com.meldarex.mobile.game.ui.mz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MzTuningScreen extends MzGameScreen implements MzTuneCart.Host {

    /**
     * Maps a part category (the index) to a slot. -1 marks a category that matches no slot, so
     * ownOfSlot never returns its parts.
     */
    private static final int[] CAT_SLOT        = {7, 0, 1, 12, 2, 3, 6, 4, 10, 11, 14, 15, -1, 5, 9, 8};
    /**
     * ST_KEY and ST_DEF are parallel: the default of ST_KEY[i] is ST_DEF[i], and both hold 27
     * entries.
     */
    private static final String[] ST_KEY       = {"wc", "c1", "c2", "tn", "cb", "ww", "wo", "sh", "ws", "rcb", "rww", "rwo", "rws", "tc",
            "g1", "g2", "g3", "g4", "lt", "lk", "lc", "pt", "pg", "wt", "wg", "vn", "vc"};
    private static final int[] ST_DEF          = {-1, -1, -1, 0, 0, 100, 0, 0, 100, 0, 100, 0, 100, -1, -1, -1, -1, -1, 0, -1, -1, 0, -1, 0, -1, 0, -1};
    private static final String[] DRIVE_NAME   = {"ЗАВОДСКОЙ", "ПЕРЕДНИЙ", "ЗАДНИЙ", "ПОЛНЫЙ"};
    private static final String[] NITRO_NAME   = {"СТАНДАРТ", "НИТРО 2x", "НИТРО 5x", "НИТРО 10x"};
    /**
     * One decimals count per handling parameter, 25 entries to match hCur, hEdit and ptsHCount.
     */
    private static final int[] H_DEC           = {0, 2, 2, 0, 2, 0, 0, 2, 2, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 3, 3, 0, 2, 2, 2};

    private MzTuneCart cart;
    private LinearLayout cartRow;
    private String cartRowItem;
    private Typeface fBold;
    private Typeface fMed;
    private FrameLayout frame;
    private long lastPrevAt;
    private long mg;
    private LinearLayout pane;
    private String pendingPrev;
    private float sdp;
    private final int[] hCur = new int[25];
    private final int[] hEdit = new int[25];
    private final List<Integer> own = new ArrayList<>();
    private final List<int[]> parts;
    private String sel;

    /** Adds the cart row for the selected item under the pane, if the cart is active. */
    private void addCartRow(Context ctx) {
        // Both fields are cleared first, so fillCartRow does nothing when no row gets built.
        cartRow = null;
        cartRowItem = null;
        MzTuneCart c = cart;
        // An empty sel means nothing is selected.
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
        // The key is copied to a local, so the buttons keep acting on this item even if a later
        // rebuild changes cartRowItem.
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
        // The flush comes before the cart operation, so a queued preview is not sent after it.
        flushPreview();
        send(op, item);
    }

    @Override
    public void cartChanged() {
        // While a preview is pending or just sent, keep the edited values and refresh only the cart row.
        boolean previewing = pendingPrev != null || System.currentTimeMillis() - lastPrevAt < 700L;
        if (!previewing) {
            for (int i = 0; i < 25; i++) hEdit[i] = cart.hOf(i, hCur[i]);
        }
        rebuildLeft();
        // Rebuilding the whole pane here would recreate the controls being edited, so only the
        // cart row is redrawn.
        if (previewing) fillCartRow(frame.getContext());
        else rebuildPane();
    }

    /** Title and shown value of a cart key such as «h:3» or «st:c1». */
    @Override
    public String[] cartItem(String key) {
        int colon = key.indexOf(':');
        // A key without a colon is its own kind with an empty argument, e.g. «hydro» gives kind
        // «hydro» and arg "".
        String kind = colon < 0 ? key : key.substring(0, colon);
        String arg = colon < 0 ? "" : key.substring(colon + 1);
        String removal = "СНЯТИЕ";
        switch (kind) {
            case "h": {
                int id = num(key);
                if (id >= 0 && id < 25) {
                    int value = cart.hOf(id, 0);
                    return new String[]{H_NAME[id], value == 0 ? "ЗАВОДСКОЕ" : hShowWithDev(id, value)};
                }
                return new String[]{"ПАРАМЕТР", ""};
            }
            case "pj":
                // pj is shown 1-based: 0 reads «ВИНИЛ №1». A value of 3 or more means removal.
                return new String[]{"ВИНИЛ", cart.pj < 3 ? "ВИНИЛ №" + (cart.pj + 1) : removal};
            case "st": {
                int idx = stFind(arg);
                Integer value = cart.stOf(arg);
                String name = idx >= 0 ? ST_NAME[idx].toUpperCase() : arg.toUpperCase();
                String shown = "";
                if (value != null) {
                    // A value equal to the key's default counts as reset, whatever the key's unit.
                    if (idx >= 0 && value == ST_DEF[idx]) {
                        shown = "ЗАВОДСКОЕ / СНЯТИЕ";
                    } else if (arg.equals("vn")) {
                        FrameLayout f = frame;
                        // The catalogue is loaded before the lookup whenever a frame exists to
                        // supply a context.
                        if (f != null) MzVinylCatalog.load(f.getContext());
                        shown = MzVinylCatalog.nameOf(value).toUpperCase();
                    } else {
                        switch (arg) {
                            case "c1": case "c2": case "wc": case "tc": case "lk":
                            case "lc": case "vc": case "pg": case "wg":
                                // The alpha byte is dropped, e.g. 0xFF12AB34 shows as «ЦВЕТ
                                // #12AB34».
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
                // Levels above 3 are clamped to the last name, so 7 still reads «НИТРО 10x».
                return new String[]{"НИТРО", cart.perf[7] > 0 ? NITRO_NAME[Math.min(3, cart.perf[7])] : removal};
            default:
                return new String[]{key, ""};
        }
    }

    static int ptsHCount() { return 25; }
    static String ptsHName(int id) { return id >= 0 && id < H_NAME.length ? H_NAME[id] : "ПАРАМЕТР " + (id + 1); }

    static String ptsHUnit(int id) { return id >= 0 && id < H_UNIT.length ? H_UNIT[id] : ""; }
    // Decimals to show for a handling parameter, 2 when the index is out of range.
    static int ptsHDec(int id) { return id >= 0 && id < H_DEC.length ? H_DEC[id] : 2; }
    static String ptsDrive(int m) { return m >= 0 && m < DRIVE_NAME.length ? DRIVE_NAME[m] : "?"; }
    static String ptsNitro(int s) { return s >= 0 && s < NITRO_NAME.length ? NITRO_NAME[s] : "?"; }
    static String ptsCoat(int i) { return i >= 0 && i < COAT_NAME.length ? COAT_NAME[i] : "?"; }
    static String ptsStName(String k) { int i = stFind(k); return i >= 0 ? ST_NAME[i] : null; }
    /**
     * Unknown keys give 0 here, while ptsStName gives null for them.
     */
    static int ptsStDef(String k) { int i = stFind(k); return i >= 0 ? ST_DEF[i] : 0; }
    // The game's own name of a part id, or «№id» when the engine gives none.
    static String ptsPartName(int id) {
        byte[] b = null;
        // Throwable is caught so a missing native library or a native failure falls back to the
        // placeholder instead of reaching the UI.
        try { b = nativePartName(id); } catch (Throwable ignored) {}
        String s = b == null ? "" : new String(b, java.nio.charset.StandardCharsets.UTF_8);
        return s.isEmpty() ? "№" + id : s;
    }

    /** Arrow stepper row: a value label with up/down arrows. */
    private interface Dir { void step(int dir); }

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
        // The up arrow steps by -1 and the down arrow by +1. Both use one drawable, and the down
        // one is rotated 180°.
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

    private View title(Context ctx, String name, String hint) {
        LinearLayout t = new LinearLayout(ctx);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setPadding(0, 0, 0, px(5));
        t.addView(text(ctx, name, 0xFFF1F1F1, 10, fBold));
        if (hint != null) t.addView(text(ctx, hint, 0x99F1F1F1, 6.5f, fMed));
        return t;
    }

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

    private TextView text(Context ctx, String s, int color, float sp, Typeface tf) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextColor(color);
        // Sizes are scaled by sdp and set in raw pixels, the same scale px() uses.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * sdp);
        if (tf != null) t.setTypeface(tf);
        t.setIncludeFontPadding(false);
        return t;
    }

    private static Typeface font(Context c, int resId) {
        try {
            return androidx.core.content.res.ResourcesCompat.getFont(c, resId);
        } catch (Exception e) {
            return Typeface.DEFAULT_BOLD;
        }
    }

    /**
     * Rounded to the nearest pixel, e.g. with sdp 2.5, px(5) is 13.
     */
    private int px(float dp) { return Math.round(dp * sdp); }

    // ── parsing ──────────────────────────────────────────────────────────
    private static int num(String k) {
        // With no colon the whole key is parsed. A missing or non-numeric argument yields 0, so
        // «h:x» reads as parameter 0.
        try { return Integer.parseInt(k.substring(k.indexOf(':') + 1)); } catch (Exception e) { return 0; }
    }

    private static int stIndex(String k) {
        for (int i = 0; i < ST_KEY.length; i++) if (ST_KEY[i].equals(k)) return i;
        // An unknown key yields 0, the same index as «wc».
        return 0;
    }

    private static void readInts(org.json.JSONArray a, int[] dst) {
        if (a == null) return;
        // Only the shorter of the two lengths is copied. Entries past it, or all of dst when a is
        // null, keep their old values.
        for (int i = 0; i < dst.length && i < a.length(); i++) dst[i] = a.optInt(i);
    }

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
        for (int pid : own) {
            int c = catOf(pid);
            // The first owned part whose category maps to the slot wins. Parts with no known
            // category (-1) are skipped.
            if (c >= 0 && c < CAT_SLOT.length && CAT_SLOT[c] == slot) return pid;
        }
        return 0;
    }

    private int catOf(int id) {
        for (int[] p : parts) if (p[0] == id) return p[1];
        return -1;
    }

    /** The game's own name of a part id, or «Деталь id» when the engine gives none. */
    private String partName(int id) {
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
    private static final class MzUiFmt {
        static String rub(long v) {
            return com.meldarex.mobile.launcher.mz.MzUi.money(v) + " \u20BD";
        }

        static String mg(long v) {
            return com.meldarex.mobile.launcher.mz.MzUi.money(v) + " MG";
        }
    }

    /** Colour wheel: the angle picks the hue, the distance from the centre the
     *  saturation; brightness is set apart and the emitted colour is 24-bit RGB. */
    private static final class ColorWheel extends View {
        private final Paint hueP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint satP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dimP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float hue, sat;
        private float val = 1f;
        private final Listener l;

        interface Listener { void onColor(int rgb); }

        ColorWheel(Context c, int initRgb, Listener l) {
            super(c);
            this.l = l;
            float[] hsv = new float[3];
            Color.colorToHSV(0xFF000000 | initRgb, hsv);
            hue = hsv[0];
            sat = hsv[1];
            // A floor of 0.05 keeps the overlay from hiding the wheel entirely when the starting
            // colour is black.
            val = Math.max(0.05f, hsv[2]);
            ringP.setStyle(Paint.Style.STROKE);
            ringP.setColor(0xFFFFFFFF);
        }

        /**
         * Clamped to 0.02..1, and unlike setRgb it reports the new colour to the listener.
         */
        void setBrightness(float b) { val = Math.max(0.02f, Math.min(1f, b)); invalidate(); emit(); }

        void setRgb(int rgb) {
            float[] hsv = new float[3];
            Color.colorToHSV(0xFF000000 | rgb, hsv);
            hue = hsv[0]; sat = hsv[1];
            val = Math.max(0.05f, hsv[2]);
            // No emit here, so setting the colour from code does not call the listener back.
            invalidate();
        }

        private void emit() {
            if (l != null) l.onColor(Color.HSVToColor(new float[]{hue, sat, val}) & 0xFFFFFF);
        }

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
            // A black overlay whose alpha grows as brightness falls, e.g. val 0.5 gives alpha 127.
            dimP.setColor((int) ((1f - val) * 255f) << 24);
            c.drawCircle(cx, cy, r, dimP);
            // The angle is negated because screen y points down. The knob sits at sat × r from the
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
            // Touches outside the circle are clamped to full saturation at the rim.
            sat = Math.min(1f, (float) Math.sqrt(dx * dx + dy * dy) / r);
            hue = (float) Math.toDegrees(Math.atan2(-dy, dx));
            // atan2 returns -180..180, so it is shifted into 0..360, e.g. -90 becomes 270.
            hue = (hue + 360f) % 360f;
            // Keeps a scrolling parent from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
            emit();
            // Every event is consumed, so move events keep arriving after the initial down.
            return true;
        }

        float brightness() { return val; }
    }

    private interface IntsCall {
        int[] call();
    }

    /** Runs a native read; null when it throws. */
    private static int[] safeInts(IntsCall c) {
        try { return c.call(); } catch (Throwable t) { return null; }
    }

    /** Runs the action, ignoring anything it throws. */
    private static void safe(Runnable r) {
        try { r.run(); } catch (Throwable ignored) {}
    }
}
