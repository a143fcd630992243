package com.meldarex.mobile.game.ui.mz;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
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

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Tuning screen built in code rather than from XML; it passes itself to MzTuneCart as the cart's
 * Host.
 */
public class MzTuningScreen extends MzGameScreen implements MzTuneCart.Host {
    /**
     * Default values copied into ownSt; 27 entries, so any reader of ownSt must index within that
     * length.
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
     * Holds one entry per handling slot: 25 entries, the same count as hCur, hEdit and hp. Add or
     * remove a hint together with a slot, or lookups by index go out of step.
     */
    private int axOwnF;
    private int axOwnR;
    private LinearLayout balanceBox;
    private TextView balanceText;
    private long bank;
    private MzTuneCart cart;
    private boolean cartHello;
    private LinearLayout cartRow;
    private String cartRowItem;
    private long cash;
    private FrameLayout confirm;
    private Typeface fBold;
    private Typeface fMed;
    private FrameLayout frame;
    private View freeBtn;
    private TextView freeBtnText;
    private boolean freeCam;
    private boolean haveData;
    private float[] hs;
    private long lastPrevAt;
    private LinearLayout leftList;
    private ScrollView leftScroll;
    private View leftShade;
    private long mg;
    private int optIndex;
    private int paintjobs;
    private LinearLayout pane;
    private String pendingPrev;
    private int pickId;
    private boolean previewed;
    private View rightShade;
    private float sdp;
    private LinearLayout tabsRow;
    /**
     * First dimensions line up: perf and pp both have 9 rows, hc and pp's middle level both have
     * 5.
     */
    private final int[] perf = new int[9];
    private final int[] hCur = new int[25];
    private final int[] hEdit = new int[25];
    private final int[][] hp = new int[25][];
    private final long[] hc = new long[5];
    private final List<Integer> own = new ArrayList<>();
    private int ownPj = 3;
    /**
     * Cloned so edits to ownSt never write into the shared static defaults.
     */
    private final int[] ownSt = ST_DEF.clone();
    private final long[][][] pp;
    private JSONObject sp;
    private int paint1;
    private int paint2;
    private final List<int[]> parts;
    private int tab;
    private String sel;
    private String group;
    private final TextView[] tabText;
    private final View[] tabLine;
    private final Handler ui;
    private int coatPick;
    private String coatKey;
    private String axKey;
    private boolean axLinked;
    private final int[] axVal;
    private int vinylPick;
    /**
     * Kept as one Runnable instance because Handler.removeCallbacks only cancels the exact object
     * that was posted.
     */
    private final Runnable flushTask;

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
        // Bound to the main looper, so anything posted here runs on the UI thread whatever thread
        // posts it.
        ui = new Handler(Looper.getMainLooper());
        coatPick = -1;
        coatKey = "";
        axKey = "";
        axLinked = true;
        axVal = new int[2];
        vinylPick = -1;
        // Built once here; a fresh method reference on each post would not match for removal.
        flushTask = this::flushPreview;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        final Context ctx = container.getContext();
        // Size of one sdp in pixels. The drag handler divides by it, so sdp must be set before any
        // touch arrives.
        sdp = MzSetWidgets.sdp(ctx, 1f);
        // Fonts must be loaded before the first text() call below, which takes them as arguments.
        fMed = font(ctx, R.font.montserrat_medium);
        fBold = font(ctx, R.font.montserrat_bold);

        frame = new FrameLayout(ctx);

        // edge shades behind the side panels
        leftShade = new View(ctx);
        // Added first so it draws beneath every later child, because FrameLayout draws children in
        // the order they were added. It fades from about 94% opacity to fully transparent.
        leftShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF0272537, 0xB0272537, 0x00272537}));
        // 200 wide covers the left panel's 10 margin plus 126 width, which is 136, with room for
        // the fade. In these LayoutParams, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        frame.addView(leftShade, new FrameLayout.LayoutParams(px(200), -1, Gravity.START));
        rightShade = new View(ctx);
        rightShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0xF0272537, 0xB0272537, 0x00272537}));
        // 230 wide covers the right panel's 14 margin plus 160 width, which is 174.
        frame.addView(rightShade, new FrameLayout.LayoutParams(px(230), -1, Gravity.END));

        // ---- top-left: back + balance ----
        LinearLayout top = new LinearLayout(ctx);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = new ImageView(ctx);
        back.setImageResource(R.drawable.mz_tun_back);
        back.setOnClickListener(v -> onBackPressedInner());
        top.addView(back, new LinearLayout.LayoutParams(px(25), px(25)));
        balanceBox = new LinearLayout(ctx);
        balanceBox.setOrientation(LinearLayout.VERTICAL);
        balanceBox.setPadding(px(6), 0, 0, 0);
        balanceBox.addView(text(ctx, "\u0423 \u0412\u0410\u0421 \u041d\u0410 \u0421\u0427\u0415\u0422\u0423",
                0x99F1F1F1, 6f, fMed));
        // Placeholder text, shown until a balance value replaces it.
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
        // Loop count 3 must match tabIcons, tabLabels, tabText and tabLine.
        for (int i = 0; i < 3; i++) {
            // Final copy of i for the click lambda, since the loop variable itself cannot be
            // captured.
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
        // Each tap flips the current freeCam state.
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
        FrameLayout.LayoutParams leftLp = new FrameLayout.LayoutParams(px(126), -1, Gravity.START);
        leftLp.leftMargin = px(10);
        // 42 keeps the panel below the tab strip, which sits at 6 plus a 3 line plus a 27 row,
        // giving 36.
        leftLp.topMargin = px(42);
        leftLp.bottomMargin = px(8);
        frame.addView(leftScroll, leftLp);

        // ---- right panel ----
        ScrollView paneScroll = new ScrollView(ctx);
        paneScroll.setVerticalScrollBarEnabled(false);
        // Without fill-viewport the ScrollView would wrap pane to its content. CENTER_VERTICAL
        // could then never centre a short list within the full height.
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
        // Clickable so taps on the overlay are consumed and never reach the frame's orbit and zoom
        // listener underneath.
        confirm.setClickable(true);
        confirm.setVisibility(View.GONE);
        // Added after both panels so that, when shown, it covers them.
        frame.addView(confirm, new FrameLayout.LayoutParams(-1, -1));

        // ---- camera: drag to orbit, pinch to zoom ----
        ScaleGestureDetector pinch = new ScaleGestureDetector(ctx,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        // getScaleFactor is the ratio since the previous scale event, not since
                        // the pinch began. Zoom is therefore applied incrementally.
                        safe(() -> nativeZoom(d.getScaleFactor()));
                        return true;
                    }
                });
        // One-element-per-axis array, so the lambda can update the last touch point; captured
        // locals must be effectively final.
        float[] last = {0f, 0f};
        frame.setOnTouchListener((v, e) -> {
            // Fed every event first, including DOWN and the second pointer, so the detector can
            // track the pinch.
            pinch.onTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    last[0] = e.getX();
                    last[1] = e.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Orbit only for a single finger with no pinch running; otherwise a two-finger
                    // zoom would also rotate.
                    if (e.getPointerCount() == 1 && !pinch.isInProgress()) {
                        final float dx = e.getX() - last[0], dy = e.getY() - last[1];
                        // Drag converted from pixels to sdp, then scaled. For example, with sdp =
                        // 3 a 30 px drag gives 30 / 3 * 2.2 = 22.
                        safe(() -> nativeOrbit(dx / sdp * 2.2f, dy / sdp * 2.2f));
                    }
                    // Updated even when no orbit was sent, so the first single-finger move after a
                    // pinch does not jump by the whole distance the finger travelled.
                    last[0] = e.getX();
                    last[1] = e.getY();
                    break;
            }
            // Always consumes the event. Returning false on DOWN would stop MOVE events from
            // reaching this listener.
            return true;
        });

        // Created only after sdp and both fonts are set, since it receives them.
        cart = new MzTuneCart(this, ctx, sdp, fMed, fBold);
        cart.attach(frame);
        // Called last, once the tab views, the panels and the cart have all been created.
        setTab(0);
        return frame;
    }
}
