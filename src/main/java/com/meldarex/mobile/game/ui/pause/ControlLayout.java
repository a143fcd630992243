/*
 * Runs a full-screen editor in which each on-screen control, whether a native game widget or a
 * Java panel, is shown as a labelled box that the user drags and, for most items, resizes with a
 * slider. The constructor defines the items, reads their positions from the native side and then
 * from shared preferences, and schedules a poll for native widgets. It then builds the proxy boxes
 * and the chrome: tabs, hint, slider, DONE and RESET. Drags and slider moves change an item's
 * fields, push them straight out through apply, and are saved under "w<id>_" keys when the gesture
 * ends. The first untouched layout of each plain game widget is kept under "f<id>_" keys as
 * RESET's target. Native positions live in a 640×480 space and are converted to and from
 * root-layer pixels; Java panels are stored as pixel translations.
 */
package com.meldarex.mobile.game.ui.pause;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.SAMP;

import java.util.ArrayList;
import java.util.List;

/**
 * Fullscreen edit mode for the on-screen widgets and the Java panels.
 *
 * Each widget gets a draggable proxy box; game widgets are moved and resized
 * through native calls, Java panels through view translation. Positions are
 * saved to shared preferences and re-applied at startup. Widgets are split
 * into on-foot and in-vehicle groups, with a third group shown in both.
 */
public class ControlLayout {

    /**
     * One editable control. The id range decides the path: negative ids are Java views moved by
     * translation, ids of 1000 and above are reset natively, and the rest are plain game widgets
     * with a recorded factory layout. For Java items x and y are pixel offsets from the view's
     * layout position, not 640×480 units.
     */
    private static class Item {
        final int id;
        final String label;
        final int icon;
        final int group;          // 0 on-foot, 1 in-vehicle, 2 both
        float x, y, scale = DEFAULT_SIZE;  // GTA640 units (scale is absolute, not a multiplier)
        View proxy;
        boolean customised;
        boolean locked;     // neither moved nor resized
        boolean sizeLocked; // position moves, scale is fixed
        Item(int id, String label, int icon, int group, float x, float y) {
            this.id = id; this.label = label; this.icon = icon; this.group = group;
            this.x = x; this.y = y;
        }
        /**
         * Negative ids go through applyJava and javaTarget instead of the native calls.
         */
        boolean isJava() { return id < 0; }
        /**
         * Ids of 1000 and above are skipped by the startup readiness check and by factory capture,
         * and use the native reset path in RESET.
         */
        boolean isSamp() { return id >= 1000; }
    }

    // widget ids
    private static final int WIDGET_ENTER_CAR = 0;
    private static final int WIDGET_ATTACK = 1;
    private static final int WIDGET_ACCELERATE = 2;
    private static final int WIDGET_BRAKE = 3;
    private static final int WIDGET_HANDBRAKE = 4;
    private static final int WIDGET_STEER_LEFT = 5;
    private static final int WIDGET_STEER_RIGHT = 6;
    private static final int WIDGET_HORN = 7;
    private static final int WIDGET_PHONE = 8;
    private static final int WIDGET_NITRO = 30;
    private static final int WIDGET_BUTTON_SPRINT = 31;
    private static final int WIDGET_ENTER_AIM = 19;
    private static final int WIDGET_EXIT_AIM = 20;
    private static final int WIDGET_VC_SHOOT = 21;
    /**
     * The ids at 1000 and above fall into the isSamp range.
     */
    private static final int WIDGET_SAMP_PASSENGER = 1000;
    private static final int WIDGET_SAMP_VOICE = 1001;
    private static final int WIDGET_PLAYER_INFO = 160;
    private static final int WIDGET_RADAR = 161;
    /**
     * The negative ids fall into the isJava range; javaTarget maps each of them to a view id.
     */
    private static final int WIDGET_JAVA_CHAT = -1;
    private static final int WIDGET_JAVA_PANEL = -2;

    /**
     * Group values are compared with currentGroup in applyGroupFilter; GROUP_BOTH items are
     * visible under either tab.
     */
    private static final int GROUP_ON_FOOT = 0;
    private static final int GROUP_IN_VEHICLE = 1;
    private static final int GROUP_BOTH = 2;

    /**
     * Reference resolution for native widget coordinates; the conversion helpers scale by
     * rootW/rootH against these values.
     */
    private static final float GTA_W = 640f;
    private static final float GTA_H = 480f;

    private static final String PREFS = "control_layout";
    /**
     * Slider range in scale units. The SeekBar runs from 0 to MAX_SIZE - MIN_SIZE (56), and
     * progress p maps to scale MIN_SIZE + p.
     */
    private static final float MIN_SIZE = 8f;
    private static final float MAX_SIZE = 64f;
    private static final float DEFAULT_SIZE = 24f;

    private final FrameLayout root;
    private final SAMP activity;
    private final SharedPreferences prefs;
    /**
     * Items in definition order, which is also the order in which proxies are added to root and so
     * their stacking order.
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * Item whose proxy was last touched. It is read by the slider listener and cleared by
     * applyGroupFilter when its group is hidden.
     */
    private Item selected;

    private TextView hint;
    private android.widget.SeekBar sizeBar;

    private TextView tabOnFoot, tabInVehicle;
    /**
     * Tab now shown; the editor starts on the on-foot group.
     */
    private int currentGroup = GROUP_ON_FOOT;
    /** Run after DONE closes the screen. */
    public Runnable onClose;

    public ControlLayout(final SAMP activity) {
        this.activity = activity;
        // Both the user edits and the factory records live in this single private preferences
        // file.
        prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        root = new FrameLayout(activity);
        // opaque full-screen layer that swallows every touch
        root.setBackgroundColor(0xFF000000);
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) { return true; }
        });
        root.setVisibility(View.GONE);
        // The layer is added above the activity's existing content and starts GONE until show is
        // called.
        activity.addContentView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The order matters here. syncFromGame needs the items, and the proxies need the items'
        // scale. The chrome comes after the proxies, and select and applyGroupFilter use hint and
        // sizeBar, so those touch paths only work once buildChrome has run.
        defineItems();
        // Native widgets may not be readable yet; in that case only the saved preferences take
        // effect here, and the startup poll reads the native side again later.
        syncFromGame();
        scheduleStartupApply();
        buildProxies();
        buildChrome();
    }

    // ---------------------------------------------------------------
    // items
    // ---------------------------------------------------------------

    private void defineItems() {
        // The x and y given here are fallbacks in 640×480 units, used when neither the native read
        // nor the preferences supply a value.
        items.add(new Item(WIDGET_ATTACK, "FIST", R.drawable.control_settings_fist_btn, GROUP_ON_FOOT, 591.2f, 256.7f));
        items.add(new Item(WIDGET_BUTTON_SPRINT, "SPRINT", R.drawable.control_settings_sprint_btn, GROUP_ON_FOOT, 586f, 367.1f));
        items.add(new Item(WIDGET_EXIT_AIM, "EXIT AIM", R.drawable.control_settings_aim_btn, GROUP_ON_FOOT, 517.6f, 258.4f));
        items.add(new Item(WIDGET_ENTER_AIM, "AIM", R.drawable.control_settings_aim_btn, GROUP_ON_FOOT, 492.8f, 224.6f));
        items.add(new Item(WIDGET_VC_SHOOT, "SHOOT", R.drawable.control_settings_shot_btn, GROUP_ON_FOOT, 463.5f, 310f));
        items.add(new Item(WIDGET_PHONE, "PHONE", R.drawable.control_settings_voice_btn, GROUP_ON_FOOT, 66.7f, 250.7f));
        items.add(new Item(WIDGET_SAMP_PASSENGER, "PASSENGER", R.drawable.control_settings_enter_car_btn, GROUP_ON_FOOT, 552.8f, 236.5f));

        items.add(new Item(WIDGET_ACCELERATE, "GAS", R.drawable.control_settings_acceleration_btn, GROUP_IN_VEHICLE, 586.9f, 378.3f));
        items.add(new Item(WIDGET_BRAKE, "BRAKE", R.drawable.control_settings_brake_btn, GROUP_IN_VEHICLE, 526.4f, 380.8f));
        items.add(new Item(WIDGET_HANDBRAKE, "HANDBRAKE", R.drawable.control_settings_hand_brake_btn, GROUP_IN_VEHICLE, 589.8f, 278f));
        items.add(new Item(WIDGET_HORN, "HORN", R.drawable.control_settings_horn_btn, GROUP_IN_VEHICLE, 499.7f, 251.5f));
        items.add(new Item(WIDGET_STEER_LEFT, "LEFT", R.drawable.control_settings_left_arrow_btn, GROUP_IN_VEHICLE, 43.5f, 330.5f));
        items.add(new Item(WIDGET_STEER_RIGHT, "RIGHT", R.drawable.control_settings_right_arrow_btn, GROUP_IN_VEHICLE, 120.7f, 330.3f));
        items.add(new Item(WIDGET_NITRO, "NITRO", R.drawable.control_settings_nitro_btn, GROUP_IN_VEHICLE, 524f, 152.3f));

        items.add(new Item(WIDGET_ENTER_CAR, "ENTER", R.drawable.control_settings_enter_car_btn, GROUP_BOTH, 601.9f, 159.4f));
        items.add(new Item(WIDGET_SAMP_VOICE, "VOICE", R.drawable.control_settings_voice_btn, GROUP_BOTH, 434f, 212.3f));
        Item radar = new Item(WIDGET_RADAR, "RADAR", 0, GROUP_BOTH, 60f, 380f);
        items.add(radar);
        Item hud = new Item(WIDGET_PLAYER_INFO, "HUD", 0, GROUP_BOTH, 450f, 20f);
        // A size-locked item passes -1 as the scale to the native side, never saves an "s" key and
        // is skipped by factory capture.
        hud.sizeLocked = true;  // only moved, never resized
        items.add(hud);
        // Java panels start at offset 0,0, meaning their own layout position.
        items.add(new Item(WIDGET_JAVA_CHAT, "CHAT", 0, GROUP_BOTH, 0, 0));
        items.add(new Item(WIDGET_JAVA_PANEL, "BUTTONS", 0, GROUP_BOTH, 0, 0));
    }

    /**
     * Native values are read first and saved preferences then override them, so a customised item
     * keeps its edit and the rest follow the game. A scale of 0 or less from the native side is
     * ignored and the current scale is kept. For size-locked items only x and y are taken from
     * preferences.
     */
    private void syncFromGame() {
        // Only indices 0 to 2 (x, y, scale) are read from this buffer.
        float[] buf = new float[7];
        for (Item it : items) {
            if (!it.isJava() && readWidget(it.id, buf)) {
                it.x = buf[0];
                it.y = buf[1];
                if (buf[2] > 0) it.scale = buf[2];
            }
            // The presence of the "x" key is what marks an item as customised; savePosition always
            // writes it.
            it.customised = prefs.contains(key(it, "x"));
            if (it.customised) {
                it.x = prefs.getFloat(key(it, "x"), it.x);
                it.y = prefs.getFloat(key(it, "y"), it.y);
                if (!it.sizeLocked) it.scale = prefs.getFloat(key(it, "s"), it.scale);
            }
        }
    }

    /** guarded JNI so the layer is inert on a library build without these. */
    private boolean readWidget(int widgetId, float[] out) {
        // If the native method is not linked, this returns false and the item keeps its defined or
        // saved values.
        try { return nativeReadWidget(widgetId, out); }
        catch (UnsatisfiedLinkError ignored) { return false; }
    }

    private boolean resetSampWidget(int widgetId, float[] out) {
        try { return nativeResetSampWidget(widgetId, out); }
        catch (UnsatisfiedLinkError ignored) { return false; }
    }

    public native boolean nativeReadWidget(int widgetId, float[] out);
    
    public native void nativeResetWidgets();
    
    public native boolean nativeResetSampWidget(int widgetId, float[] out);

    /**
     * Key format "w<id>_<axis>", for example "w161_x" for the radar. Negative ids give keys such
     * as "w-1_x".
     */
    private static String key(Item it, String axis) { return "w" + it.id + "_" + axis; }

    /**
     * Polls every 500 ms, up to 30 times, until a game widget is readable;
     * then loads positions, records the factory layout and applies saved edits.
     */
    private void scheduleStartupApply() {
        // The first check runs 500 ms after construction. If no widget is ready after 30 attempts
        // (about 15 s), the runnable stops and applyAll is never called from here.
        root.postDelayed(new Runnable() {
            // The counter lives in the anonymous runnable, so each re-post of this same instance
            // continues the count.
            int attempt = 0;
            @Override public void run() {
                attempt++;
                float[] buf = new float[7];
                boolean ready = false;
                for (Item it : items) {
                    // One readable plain game widget is taken as a sign that the native layer is
                    // up; Java and ids of 1000 and above don't count.
                    if (!it.isJava() && !it.isSamp() && readWidget(it.id, buf)) { ready = true; break; }
                }
                if (!ready) {
                    if (attempt < 30) root.postDelayed(this, 500);
                    return;
                }
                syncFromGame();            // pick up the shipped values now they exist
                captureFactoryDefaults();  // ...and keep them as RESET's target
                applyAll();
            }
        }, 500);
    }

    /**
     * Factory defaults are recorded before any edit is applied. Only customised items are pushed;
     * the others keep whatever the game shows.
     */
    public void applyAll() {
        captureFactoryDefaults();
        for (Item it : items) if (it.customised) apply(it);
    }

    /**
     * Remember each game widget's current, not yet customised layout, once,
     * as the target for RESET.
     */
    private void captureFactoryDefaults() {
        float[] buf = new float[7];
        SharedPreferences.Editor ed = null;
        for (Item it : items) {
            // Java panels, size-locked items and ids of 1000 and above get no factory record.
            // RESET handles them by zeroing the translation or by the native reset instead.
            if (it.isJava() || it.sizeLocked || it.isSamp()) continue;
            // A customised widget may already have been moved natively, so its current value would
            // not be a factory one. An existing record is never overwritten, so the first capture
            // across all runs is the one that stays.
            if (it.customised || hasFactory(it)) continue;  // already shifted, or already recorded
            if (!readWidget(it.id, buf)) continue;
            // The editor is opened lazily, so nothing is written when no item needs a record.
            if (ed == null) ed = prefs.edit();
            ed.putFloat(factoryKey(it, "x"), buf[0]);
            ed.putFloat(factoryKey(it, "y"), buf[1]);
            // The scale is stored as read, even when it is 0 or less.
            ed.putFloat(factoryKey(it, "s"), buf[2]);
        }
        if (ed != null) ed.apply();
    }

    private static String factoryKey(Item it, String axis) { return "f" + it.id + "_" + axis; }

    private boolean hasFactory(Item it) { return prefs.contains(factoryKey(it, "x")); }

    private void apply(Item it) {
        if (it.isJava()) { applyJava(it); return; }
        // The -1 scale tells the native side to leave the size alone for size-locked items. An
        // unlinked native method makes this a no-op.
        try { nativeUpdateWidget(it.id, it.x, it.y, it.sizeLocked ? -1f : it.scale); }
        catch (UnsatisfiedLinkError ignored) {}
    }

    public native void nativeUpdateWidget(int widgetId, float x, float y, float scale);

    private void applyJava(Item it) {
        View v = javaTarget(it);
        if (v == null) return;
        // Translation is relative to the view's laid-out position, which is why Java items store
        // offsets from getLeft/getTop.
        v.setTranslationX(it.x);
        v.setTranslationY(it.y);
    }

    // ---------------------------------------------------------------
    // Proxies
    // ---------------------------------------------------------------

    private void buildProxies() {
        for (final Item it : items) {
            // Each proxy is a box with a centred bold label that fills it.
            FrameLayout p = new FrameLayout(activity);
            p.setBackgroundResource(R.drawable.control_widget_box);

            TextView lbl = new TextView(activity);
            lbl.setText(it.label);
            lbl.setTextColor(0xFFFFFFFF);
            lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            lbl.setTypeface(Typeface.DEFAULT_BOLD);
            lbl.setGravity(Gravity.CENTER);
            lbl.setIncludeFontPadding(false);
            lbl.setPadding(dp(2), dp(2), dp(2), dp(2));
            p.addView(lbl, new FrameLayout.LayoutParams(-1, -1));

            // At build time the Java targets may not be laid out yet, so proxyW/proxyH usually
            // fall back to the scale-based size. layoutProxies sets the real size when the editor
            // is shown.
            int sz = (int) proxyW(it);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sz, (int) proxyH(it));
            lp.gravity = Gravity.TOP | Gravity.START;
            p.setLayoutParams(lp);

            p.setOnTouchListener(new View.OnTouchListener() {
                // Per-proxy state: true only when the finger went down on a proxy that was already
                // selected. This gives the "tap once to select, again to drag" behaviour.
                boolean armed;
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // This is read before select() changes selected, so it compares
                            // against the previous selection.
                            armed = selected == it;
                            select(it);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            if (it.locked) return true;
                            if (!armed) return true; // first tap selects
                            // Raw screen coordinates are used so the proxy is centred under the
                            // finger.
                            float nx = e.getRawX() - v.getWidth() / 2f;
                            float ny = e.getRawY() - v.getHeight() / 2f;
                            v.setX(nx);
                            v.setY(ny);
                            if (it.isJava()) {
                                View tgt = javaTarget(it);
                                // Java offsets are taken relative to the target's layout position,
                                // to match applyJava's translation. Without a target the raw pixel
                                // position is kept.
                                it.x = tgt != null ? nx - tgt.getLeft() : nx;
                                it.y = tgt != null ? ny - tgt.getTop() : ny;
                            } else {
                                // The top-left of the proxy is turned back into a 640×480 point
                                // near its centre, using the current proxy size.
                                it.x = viewToGtaX(nx, v.getWidth());
                                it.y = viewToGtaY(ny, v.getHeight());
                            }
                            // The edit is applied on every move so the real widget follows the
                            // finger live.
                            apply(it);
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // This runs on any lift or cancel, so even a plain selecting tap marks
                            // the item customised and saves its current values.
                            it.customised = true;
                            savePosition(it);
                            return true;
                    }
                    return false;
                }
            });

            it.proxy = p;
            root.addView(p);
        }
    }

    /** Size and place each proxy over the widget it stands for. */
    private void layoutProxies() {
        for (Item it : items) {
            if (it.proxy == null) continue;
            if (it.isJava()) {
                View tgt = javaTarget(it);
                // proxy covers the panel, capped at 30% x 22% of the screen
                int maxW = (int) (screenW() * 0.30f);
                int maxH = (int) (screenH() * 0.22f);
                int w = tgt != null && tgt.getWidth() > 0 ? Math.min(tgt.getWidth(), maxW) : (int) convertToSize(it.scale);
                int h = tgt != null && tgt.getHeight() > 0 ? Math.min(tgt.getHeight(), maxH) : (int) convertToSize(it.scale);
                it.proxy.getLayoutParams().width = w;
                it.proxy.getLayoutParams().height = h;
                it.proxy.requestLayout();
                // The proxy is placed at the target's layout position plus its stored translation,
                // so it sits over the moved panel.
                it.proxy.setX((tgt != null ? tgt.getLeft() : 0) + it.x);
                it.proxy.setY((tgt != null ? tgt.getTop() : 0) + it.y);
            } else {
                // Game widget proxies are square; scale 24 on a 1920 px wide root gives 150 px.
                int sz = (int) convertToSize(it.scale);
                it.proxy.getLayoutParams().width = sz;
                it.proxy.getLayoutParams().height = sz;
                it.proxy.requestLayout();
                // the proxy is centred on the widget's coordinate
                it.proxy.setX(gtaToScreenX(it.x) - sz / 2f);
                it.proxy.setY(gtaToScreenY(it.y) - sz / 2f);
            }
        }
    }

    private float proxyW(Item it) {
        View tgt = javaTarget(it);
        return tgt != null && tgt.getWidth() > 0 ? tgt.getWidth() : convertToSize(it.scale);
    }
    private float proxyH(Item it) {
        View tgt = javaTarget(it);
        return tgt != null && tgt.getHeight() > 0 ? tgt.getHeight() : convertToSize(it.scale);
    }

    private View javaTarget(Item it) {
        // Both lookups use findViewById on the activity, so they return null if the view is not in
        // the current layout.
        if (it.id == WIDGET_JAVA_CHAT) return activity.findViewById(R.id.chat_scroll);
        if (it.id == WIDGET_JAVA_PANEL) return activity.findViewById(R.id.buttonpanel_scroll);
        return null;
    }

    // ---------------------------------------------------------------
    // Chrome
    // ---------------------------------------------------------------

    private TextView makeTab(String text, final int group, int leftMarginDp) {
        // A tab only switches currentGroup and refilters; it does not change selected itself.
        final TextView tab = new TextView(activity);
        tab.setText(text);
        tab.setTextColor(0xFFFFFFFF);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setGravity(Gravity.CENTER);
        tab.setBackgroundResource(R.drawable.settings_chip);
        tab.setPadding(dp(20), dp(13), dp(20), dp(13));
        tab.setMinWidth(dp(112));
        tab.setClickable(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.topMargin = dp(14);
        lp.leftMargin = dp(leftMarginDp);
        tab.setLayoutParams(lp);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                currentGroup = group;
                applyGroupFilter();
            }
        });
        // Tabs are added after the proxies, so they are drawn above them.
        root.addView(tab);
        return tab;
    }

    /**
     * Shows only the proxies of the current group (plus those shown in both),
     * marks the active tab and drops a selection that is now hidden.
     */
    private void applyGroupFilter() {
        for (Item it : items) {
            if (it.proxy == null) continue;
            // GROUP_BOTH items show under either tab; the rest show only under their own tab.
            boolean show = it.group == GROUP_BOTH || it.group == currentGroup;
            it.proxy.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (tabOnFoot != null) tabOnFoot.setSelected(currentGroup == GROUP_ON_FOOT);
        if (tabInVehicle != null) tabInVehicle.setSelected(currentGroup == GROUP_IN_VEHICLE);
        // A hidden proxy can't be touched, so its selection is dropped to keep the slider from
        // editing an invisible item.
        if (selected != null && selected.group != GROUP_BOTH && selected.group != currentGroup) {
            selected = null;
            hint.setText("DRAG TO MOVE");
        }
    }

    private void buildChrome() {
        tabOnFoot = makeTab("ON FOOT", GROUP_ON_FOOT, 16);
        tabInVehicle = makeTab("IN VEHICLE", GROUP_IN_VEHICLE, 140);

        // hint chip
        hint = new TextView(activity);
        hint.setText("DRAG TO MOVE");
        hint.setTextColor(0xB3FFFFFF);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hint.setBackgroundResource(R.drawable.settings_chip);
        hint.setPadding(dp(16), dp(8), dp(16), dp(8));
        hint.setTypeface(Typeface.DEFAULT_BOLD);
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        hlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        hlp.topMargin = dp(18);
        hint.setLayoutParams(hlp);
        root.addView(hint);

        // size slider (resize only - position is always a drag)
        sizeBar = new android.widget.SeekBar(activity);
        // 0..56 here matches the scale range 8..64, and the starting progress of 16 matches
        // DEFAULT_SIZE 24.
        sizeBar.setMax((int) (MAX_SIZE - MIN_SIZE));
        sizeBar.setProgress((int) (DEFAULT_SIZE - MIN_SIZE));
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                dp(300), FrameLayout.LayoutParams.WRAP_CONTENT);
        slp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        slp.bottomMargin = dp(34);
        sizeBar.setLayoutParams(slp);
        sizeBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(android.widget.SeekBar b, int p, boolean fromUser) {
                // Programmatic changes, such as select() calling setProgress, report fromUser
                // false and so don't resize anything.
                if (!fromUser || selected == null) return;
                if (selected.locked || selected.sizeLocked) return;
                // Example: progress 40 gives scale 48. The edit is applied at once and all proxies
                // are laid out again so the box follows.
                selected.scale = MIN_SIZE + p;
                apply(selected);
                layoutProxies();
            }
            @Override public void onStartTrackingTouch(android.widget.SeekBar b) {}
            @Override public void onStopTrackingTouch(android.widget.SeekBar b) {
                if (selected == null) return;
                // Saving happens once, when the thumb is released. For size-locked items
                // savePosition writes only x and y.
                selected.customised = true;
                savePosition(selected);
            }
        });
        root.addView(sizeBar);

        // done button
        TextView done = new TextView(activity);
        done.setText("DONE");
        done.setTextColor(0xFFFFFFFF);
        done.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        done.setTypeface(Typeface.DEFAULT_BOLD);
        done.setBackgroundResource(R.drawable.settings_pill);
        done.setPadding(dp(30), dp(15), dp(30), dp(15));
        done.setMinWidth(dp(120));
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dlp.gravity = Gravity.END | Gravity.TOP;
        dlp.topMargin = dp(14);
        dlp.rightMargin = dp(16);
        done.setLayoutParams(dlp);
        done.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { 
                // onClose runs as soon as the fade-out starts, not when the layer becomes GONE.
                hide();
                if (onClose != null) onClose.run();
            }
        });
        root.addView(done);

        // reset button
        TextView reset = new TextView(activity);
        reset.setText("RESET");
        reset.setTextColor(0xFFFFFFFF);
        reset.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        reset.setTypeface(Typeface.DEFAULT_BOLD);
        reset.setBackgroundResource(R.drawable.settings_chip);
        reset.setPadding(dp(26), dp(14), dp(26), dp(14));
        reset.setMinWidth(dp(120));
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rlp.gravity = Gravity.START | Gravity.BOTTOM;
        rlp.bottomMargin = dp(30);
        rlp.leftMargin = dp(16);
        reset.setLayoutParams(rlp);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // drop all saved edits, then restore each item's default place
                SharedPreferences.Editor ed = prefs.edit();
                for (Item it : items) {
                    ed.remove(key(it, "x"));
                    ed.remove(key(it, "y"));
                    ed.remove(key(it, "s"));
                }
                ed.apply();
                float[] out = new float[7];
                for (Item it : items) {
                    it.customised = false;
                    if (it.isJava()) {
                        View tgt = javaTarget(it);
                        if (tgt != null) {
                            tgt.setTranslationX(0f);
                            tgt.setTranslationY(0f);
                        }
                        // Java panels go back to offset 0,0, and their translation is cleared
                        // directly on the view.
                        it.x = 0f;
                        it.y = 0f;
                    } else if (it.isSamp()) {
                        // SA-MP widgets are reset on the native side
                        if (resetSampWidget(it.id, out)) {
                            it.x = out[0];
                            it.y = out[1];
                            if (out[2] > 0) it.scale = out[2];
                        }
                    } else if (hasFactory(it)) {
                        // back to the recorded factory layout
                        it.x = prefs.getFloat(factoryKey(it, "x"), it.x);
                        it.y = prefs.getFloat(factoryKey(it, "y"), it.y);
                        if (!it.sizeLocked) it.scale = prefs.getFloat(factoryKey(it, "s"), it.scale);
                        apply(it);
                    }
                }
                // The proxies are redrawn from the restored fields, and the group filter is run
                // again so visibility and tab state stay consistent.
                layoutProxies();
                applyGroupFilter();
            }
        });
        root.addView(reset);
    }

    // ---------------------------------------------------------------
    // Selection
    // ---------------------------------------------------------------

    private void select(Item it) {
        // same is true on a second tap of an already-selected item, which switches the hint from
        // "TAP AGAIN" to the drag prompt.
        boolean same = selected == it;
        selected = it;
        // Only one proxy carries the selected state at a time, and the box drawable can show it.
        for (Item other : items) if (other.proxy != null) other.proxy.setSelected(other == selected);
        if (it.locked) hint.setText(it.label + "   ·   LOCKED");
        else if (it.sizeLocked) hint.setText(same ? it.label + "   ·   DRAG TO MOVE" : it.label + "   ·   TAP AGAIN TO MOVE");
        else hint.setText(same ? it.label + "   ·   DRAG TO MOVE, SLIDER TO RESIZE" : it.label + "   ·   TAP AGAIN TO MOVE");
        // Progress is truncated to an int, so a scale of 24.7 shows as 16. Because setProgress
        // here is not from the user, it does not feed back into the scale.
        sizeBar.setProgress((int) (it.scale - MIN_SIZE));
        sizeBar.setEnabled(!it.locked && !it.sizeLocked);
        // The slider is disabled and dimmed for items that can't be resized.
        sizeBar.setAlpha(it.locked || it.sizeLocked ? 0.35f : 1f);
    }

    /**
     * apply() is used so that saving does not block the UI thread. The "s" key is left out for
     * size-locked items, which matches syncFromGame not reading it back for them.
     */
    private void savePosition(Item it) {
        SharedPreferences.Editor ed = prefs.edit()
                .putFloat(key(it, "x"), it.x)
                .putFloat(key(it, "y"), it.y);
        if (!it.sizeLocked) ed.putFloat(key(it, "s"), it.scale);
        ed.apply();
    }

    // ---------------------------------------------------------------
    // Coordinate conversion
    // ---------------------------------------------------------------

    private float gtaToScreenX(float gx) { return gx / GTA_W * rootW(); }
    /**
     * Example: gy 240 on a 1080 px tall root gives 540 px. The X version maps gx 320 on 1920 px to
     * 960.
     */
    private float gtaToScreenY(float gy) { return gy / GTA_H * rootH(); }
    // widget scale in GTA units -> proxy size in pixels
    private float convertToSize(float scale) { return rootW() * (scale / 0.96f * 2f / GTA_W); }
    // proxy top-left in pixels -> stored GTA 640x480 coordinate near the proxy centre
    private float viewToGtaX(float vx, float size) { return ((vx + size / 2f) / rootW()) * GTA_W; }
    /**
     * The proxy height is divided by 2.2 here, not 2. Example: vy 500, size 150, rootH 1080 gives
     * (500 + 68.2) / 1080 × 480 ≈ 252.5.
     */
    private float viewToGtaY(float vy, float size) { return ((vy + size / 2.2f) / rootH()) * GTA_H; }
    private float viewToGtaSize(float ps) { return ps / 2f / rootW() * GTA_W; }

    /**
     * Before the layer is first laid out, for example while it is still GONE, the width is 0, so
     * the display metrics stand in.
     */
    private int rootW() { return root.getWidth() > 0 ? root.getWidth() : screenW(); }
    private int rootH() { return root.getHeight() > 0 ? root.getHeight() : screenH(); }
    private int screenW() { return activity.getResources().getDisplayMetrics().widthPixels; }
    private int screenH() { return activity.getResources().getDisplayMetrics().heightPixels; }

    private int dp(float v) {
        // The result is truncated to whole pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                activity.getResources().getDisplayMetrics());
    }

    // ---------------------------------------------------------------
    // Visibility
    // ---------------------------------------------------------------

    public void show() {
        // The layer is made visible and moved to the top before the work is posted, so the layout
        // and measurements in the runnable see a laid-out root.
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
        root.post(new Runnable() { @Override public void run() {
            // The native side is read again each time the editor opens, so the proxies reflect any
            // changes the game made meanwhile.
            syncFromGame();
            // also record factory places for widgets that only became readable now
            captureFactoryDefaults();
            layoutProxies();
            applyGroupFilter();
        }});
        // The fade-in starts from fully transparent over 200 ms.
        root.setAlpha(0f);
        root.animate().alpha(1f).setDuration(200).start();
    }

    public void hide() {
        // The visibility changes only when the fade ends, so isShowing stays true for these 150
        // ms.
        root.animate().alpha(0f).setDuration(150)
                .withEndAction(new Runnable() { @Override public void run() {
                    root.setVisibility(View.GONE);
                    // Alpha is set back to 1 once the layer is hidden; show sets it to 0 again
                    // before the next fade-in.
                    root.setAlpha(1f);
                }}).start();
    }

    public boolean isShowing() { return root.getVisibility() == View.VISIBLE; }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
}
