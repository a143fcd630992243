/*
 * Shows an overlay listing the actions available for one target, built from JSON given to onData,
 * and sends the chosen action id back through send before closing itself. Rows flagged local on
 * the first payload stay on screen while later updates for the same target replace the server
 * rows. fill rebuilds both columns from the merged list: the right column holds the current
 * actions, and the left column holds favorites pinned in SharedPreferences. arc then runs after
 * layout to set each row's margin and start the entrance animation for rows that enter marked.
 */
package com.meldarex.mobile.game.ui.mz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MzInteractScreen extends MzGameScreen {

    /**
     * SharedPreferences file and key where favorites are stored as a JSON array of id, text and
     * ico.
     */
    private static final String PREFS = "mz_interact";
    private static final String KEY_FAV = "fav";
    /**
     * Cap on pinned favorites, enforced when adding and again when reading.
     */
    private static final int MAX_FAV = 5;
    /**
     * Start delay added per row index, so rows fly in one after another.
     */
    private static final long STAGGER_MS = 40;

    /**
     * Tint applied to every row's icon and end glyph.
     */
    private static final int INK = 0xFF2E261E;

    private LinearLayout left;
    private View leftCol;
    private TextView leftEmpty;
    private LinearLayout right;
    private TextView title, sub;

    /**
     * Empty until the first payload. Later updates that name a different target are dropped.
     */
    private String target = "";
    private boolean waiting;
    /**
     * Set once an event has gone out, either an action or "close", so at most one is sent per
     * opening.
     */
    private boolean sent;
    private final ArrayList<Act> local = new ArrayList<>();
    private final ArrayList<Act> server = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private static final long WAIT_MS = 2500;
    /**
     * After WAIT_MS, clears the loading state and rebuilds without animation, so the loading row
     * gives way to the rows or the empty line.
     */
    private final Runnable waitOver = () -> { waiting = false; fill(false); };

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.mz_game_interact, parent, false);
        root = v;
        left = v.findViewById(R.id.rm_left);
        leftCol = v.findViewById(R.id.rm_left_col);
        right = v.findViewById(R.id.rm_right);
        title = v.findViewById(R.id.rm_title);
        sub = v.findViewById(R.id.rm_sub);
        leftEmpty = v.findViewById(R.id.rm_left_empty);

        MzUi.click(v.findViewById(R.id.rm_close), this::requestClose);
        // A tap on the backdrop closes the overlay. Info rows are clickable so their taps stop
        // before reaching it.
        v.setOnClickListener(x -> requestClose());
        return v;
    }

    @Override
    protected void onData(JSONObject d, boolean isUpdate) {
        // A payload without "target" keeps the current one, so such an update still passes the
        // check below.
        String tgt = d.optString("target", target);
        if (isUpdate && !tgt.equals(target)) return;

        // A first build resets everything, including sent, so a reused screen can send again.
        if (!isUpdate) {
            target = tgt;
            sent = false;
            local.clear();
            server.clear();
        } else {
            // An update replaces only the server rows. The local rows from the first build remain
            // and are merged in again.
            server.clear();
        }

        if (d.has("title")) title.setText(d.optString("title"));
        if (d.has("sub")) {
            sub.setText(d.optString("sub"));
            sub.setVisibility(d.optString("sub").isEmpty() ? View.GONE : View.VISIBLE);
        }

        JSONArray acts = d.optJSONArray("acts");
        if (acts != null) for (int i = 0; i < acts.length(); i++) {
            JSONObject o = acts.optJSONObject(i);
            if (o == null) continue;
            Act a = Act.from(o);
            // Rows without an id are skipped, because favorites and merging match rows by id.
            if (a.id.isEmpty()) continue;
            // "loc" counts only on the first build. In an update, a row with that flag is treated
            // as a server row.
            if (a.loc && !isUpdate) local.add(a); else server.add(a);
        }

        // Each payload cancels the previous timer, so an old timeout cannot end a newer wait
        // early.
        handler.removeCallbacks(waitOver);
        waiting = d.optBoolean("wait", false);
        if (waiting) handler.postDelayed(waitOver, WAIT_MS);

        fill(!isUpdate); // fly in only on first build
    }

    /** Local rows first (replaced by the server's version when present), then server-only rows. */
    private ArrayList<Act> merged() {
        ArrayList<Act> out = new ArrayList<>();
        // Example: local [sit, pass] and server [pass*, lock] give [sit, pass*, lock]. Local order
        // is kept, and the server copy of each row wins.
        for (Act l : local) {
            Act srv = find(server, l.id);
            out.add(srv != null ? srv : l);
        }
        for (Act s : server) if (find(local, s.id) == null) out.add(s);
        return out;
    }

    /**
     * Linear scan by id that returns the first match, or null.
     */
    private static Act find(ArrayList<Act> list, String id) {
        for (Act a : list) if (a.id.equals(id)) return a;
        return null;
    }

    private void fill(boolean animate) {
        // Does nothing without an activity, since inflating and reading strings both need it.
        if (activity == null) return;
        ArrayList<Act> acts = merged();
        LayoutInflater inf = activity.getLayoutInflater();

        right.removeAllViews();
        int i = 0;
        // An index of -1 means the row gets no entrance; otherwise it is the row's position in the
        // stagger.
        for (Act a : acts) addRow(inf, right, a, false, animate ? i++ : -1);
        // The loading line takes priority, so an empty list shows "none" only once waiting has
        // ended.
        if (waiting) addInfoRow(inf, right, activity.getString(R.string.mz_rm_loading), animate ? i++ : -1);
        else if (acts.isEmpty()) addInfoRow(inf, right, activity.getString(R.string.mz_rm_none), animate ? i++ : -1);
        arc(right, false);

        left.removeAllViews();
        // The "pick" target never shows favorites. INVISIBLE keeps the column's space in the
        // layout, unlike GONE.
        ArrayList<Act> favs = "pick".equals(target) ? new ArrayList<>() : loadFav();
        leftCol.setVisibility(favs.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        if (favs.isEmpty()) return;
        int j = 0;
        for (Act f : favs) {
            // Favorites are matched by id against the current actions, so a pinned row shows the
            // live text, icon and dim state.
            Act live = find(acts, f.id);
            // A pinned action the target does not offer right now appears as a dimmed copy, and
            // tapping it only shows the unavailable hint.
            if (live == null) {
                live = new Act();
                live.id = f.id;
                live.text = f.text;
                live.ico = f.ico;
                live.dim = true;
                live.hint = activity.getString(R.string.mz_rm_unavailable);
            }
            addRow(inf, left, live, true, animate ? j++ : -1);
        }
        leftEmpty.setVisibility(View.GONE);
        arc(left, true);
    }

    /** Bend the column like a ray: margins grow with the row's distance from the
     *  vertical middle (~45% of the overlay). Runs post-layout because the amount
     *  of displacement needs real on-screen coordinates. */
    private void arc(LinearLayout col, boolean fromStart) {
        col.post(() -> {
            if (activity == null || root == null) return;
            int[] rr = new int[2], rc = new int[2];
            root.getLocationOnScreen(rr);
            // The reference line sits 45.5% of the overlay's height below its top edge, in screen
            // coordinates.
            float mid = rr[1] + root.getHeight() * 0.455f;
            float dp24 = MzUi.dp(activity, 24);
            // The gap between column width and row width caps every margin, so a row is never
            // pushed out of its column.
            int rowW = col.getChildCount() > 0 ? col.getChildAt(0).getWidth() : col.getWidth();
            int maxM = Math.max(0, col.getWidth() - rowW);
            for (int i = 0; i < col.getChildCount(); i++) {
                View row = col.getChildAt(i);
                row.getLocationOnScreen(rc);
                float dist = Math.abs(rc[1] + row.getHeight() * 0.5f - mid);
                // Example: a row whose centre is 200 px from the line gets round(200 × 0.26) = 52
                // px, or maxM if that is smaller.
                int m = Math.min(maxM, Math.round(dist * 0.26f));
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) row.getLayoutParams();
                // The favorites column bends from its start edge and the actions column from its
                // end edge.
                if (fromStart) p.setMarginStart(m); else p.setMarginEnd(m);
                row.setLayoutParams(p);
                // rows entering this frame keep their staggered fly-in, but with the
                // arc baked in as the resting margin
                Object d = row.getTag();
                // Only rows marked by enter carry a Float tag. Clearing it stops a later arc pass
                // from animating the row a second time.
                if (d instanceof Float) {
                    float a = (float) d;
                    row.setTag(null);
                    // The row starts 24dp outside its edge and slides in to its stored alpha. For
                    // example, the fifth row (i = 4) starts after 160 ms.
                    row.setTranslationX(fromStart ? -dp24 : dp24);
                    row.animate().translationX(0).alpha(a)
                            .setStartDelay(i * STAGGER_MS).setDuration(180).start();
                }
            }
        });
    }

    private void addRow(LayoutInflater inf, LinearLayout host, Act a, boolean isFav, int i) {
        View row = inf.inflate(R.layout.mz_game_interact_row, host, false);
        ImageView ico = row.findViewById(R.id.rm_row_icon);
        ico.setImageResource(iconRes(a.ico));
        ico.setColorFilter(INK);
        ((TextView) row.findViewById(R.id.rm_row_text)).setText(a.text);

        ImageView end = row.findViewById(R.id.rm_row_end);
        end.setColorFilter(INK);
        end.setAlpha(0.4f);
        // End glyph: nofav rows get a plain chevron, rows in the favorites column unpin on long
        // press, pinned actions show a star, and all other rows get a plus that pins them.
        if (a.nofav) {
            end.setImageResource(R.drawable.mz_ic_rm_next);
        } else if (isFav) {
            end.setImageResource(R.drawable.mz_ic_rm_next);
            row.setOnLongClickListener(v -> {
                removeFav(a.id);
                MzGameUi.notify(MzNotify.INFO, activity.getString(R.string.mz_rm_fav_removed), 0);
                fill(false);
                return true;
            });
        } else if (isFav(a.id)) {
            end.setImageResource(R.drawable.mz_ic_rm_star);
        } else {
            // pin into favorites
            end.setImageResource(R.drawable.mz_ic_plus);
            end.setAlpha(0.6f);
            // addFav also returns true for an action already pinned. Only a full list leads to the
            // error notice.
            MzUi.tap(end, () -> {
                if (addFav(a))
                    { MzGameUi.notify(MzNotify.OK, activity.getString(R.string.mz_rm_fav_added), 0); fill(false); }
                else MzGameUi.notify(MzNotify.ERROR, activity.getString(R.string.mz_rm_fav_full), 0);
            });
        }

        // Set before enter, which parks this alpha as the value the row is revealed at.
        row.setAlpha(a.dim ? 0.5f : 1f);
        MzUi.tap(row, () -> press(a));
        host.addView(row);
        if (i >= 0) enter(row, isFav, i);
    }

    /** Loading / empty line — styled as a row, never actionable. */
    private void addInfoRow(LayoutInflater inf, LinearLayout host, String s, int i) {
        View row = inf.inflate(R.layout.mz_game_interact_row, host, false);
        row.findViewById(R.id.rm_row_icon).setVisibility(View.GONE);
        row.findViewById(R.id.rm_row_end).setVisibility(View.GONE);
        ((TextView) row.findViewById(R.id.rm_row_text)).setText(s);
        row.setAlpha(0.6f);
        row.setClickable(true); // swallow taps so they never reach the backdrop
        host.addView(row);
        if (i >= 0) enter(row, false, i);
    }

    /** The final alpha is parked in the tag — the arc pass reveals rows once
     *  their margins are baked in. */
    private void enter(View row, boolean fromLeft, int i) {
        // Hides the row and keeps its target alpha in the tag until arc has applied the margin and
        // animates it in.
        row.setTag(row.getAlpha());
        row.setAlpha(0f);
    }

    private void press(Act a) {
        if (sent) return;
        // A dimmed row shows its hint, or the generic unavailable text when the hint is empty.
        // Nothing is sent and the overlay stays open.
        if (a.dim) {
            MzGameUi.notify(MzNotify.INFO, a.hint != null && !a.hint.isEmpty()
                    ? a.hint : activity.getString(R.string.mz_rm_unavailable), 0);
            return;
        }
        // Set before sending, so a second tap on the way to closing is ignored.
        sent = true;
        send(a.id, target);
        MzGameUi.closeLocal(this);
    }

    @Override
    public void requestClose() {
        // "close" is sent only when no action has gone out yet. Setting sent afterwards blocks any
        // later press.
        if (!sent) send("close", target);
        sent = true;
        MzGameUi.closeLocal(this);
    }

    @Override
    protected void onClosed() {
        // Stops a pending wait timeout from rebuilding rows after the screen has closed.
        handler.removeCallbacks(waitOver);
    }

    // --- favorites store (SharedPreferences) ---

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private ArrayList<Act> loadFav() {
        ArrayList<Act> out = new ArrayList<>();
        try {
            // Missing or unparsable data yields an empty list. Entries past MAX_FAV and entries
            // without an id are dropped.
            JSONArray a = new JSONArray(prefs().getString(KEY_FAV, "[]"));
            for (int i = 0; i < a.length() && out.size() < MAX_FAV; i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null && !o.optString("id").isEmpty()) out.add(Act.from(o));
            }
        } catch (Exception ignored) { }
        return out;
    }

    private void saveFav(ArrayList<Act> list) {
        JSONArray a = new JSONArray();
        for (Act f : list) a.put(f.toFav());
        // apply writes asynchronously. loadFav reads the stored value back, so isFav, called once
        // per row, sees the change at once.
        prefs().edit().putString(KEY_FAV, a.toString()).apply();
    }

    private boolean isFav(String id) { return find(loadFav(), id) != null; }

    private boolean addFav(Act a) {
        ArrayList<Act> favs = loadFav();
        // Pinning an action that is already pinned counts as success and writes nothing.
        if (find(favs, a.id) != null) return true; // already pinned — idempotent
        if (favs.size() >= MAX_FAV) return false;
        favs.add(a);
        saveFav(favs);
        MzGameUi.log(1, "interact: избранное + " + a.id);
        return true;
    }

    /**
     * Removing an id that is not pinned does nothing.
     */
    private void removeFav(String id) {
        ArrayList<Act> favs = loadFav();
        Act found = find(favs, id);
        if (found == null) return;
        favs.remove(found);
        saveFav(favs);
    }

    // --- client icon table: server sends only a name ---

    static int iconRes(String n) {
        // A null name maps to the empty string, and any unknown name falls back to the dots icon.
        // Several names share one drawable.
        switch (n == null ? "" : n) {
            case "car":     return R.drawable.mz_ic_rm_car;
            case "seat":    return R.drawable.mz_ic_rm_seat;
            case "unlock":  return R.drawable.mz_ic_rm_unlock;
            case "trunk":   return R.drawable.mz_ic_rm_trunk;
            case "key":     return R.drawable.mz_ic_rm_key;
            case "doc":     return R.drawable.mz_ic_rm_doc;
            case "wrench":
            case "repair":  return R.drawable.mz_ic_rm_wrench;
            case "fuel":    return R.drawable.mz_ic_rm_fuel;
            case "hand":    return R.drawable.mz_ic_rm_hand;
            case "report":
            case "flag":    return R.drawable.mz_ic_rm_flag;
            case "shield":  return R.drawable.mz_ic_rm_shield;
            case "star":    return R.drawable.mz_ic_rm_star;
            case "heart":
            case "heal":    return R.drawable.mz_ic_rm_heart;
            case "money":    return R.drawable.mz_ic_coin;
            case "profile":  case "user": return R.drawable.mz_ic_account;
            case "shop":     return R.drawable.mz_ic_shop;
            case "house":    return R.drawable.mz_ic_house;
            case "lock":     return R.drawable.mz_ic_lock;
            case "play":     return R.drawable.mz_ic_play;
            default:        return R.drawable.mz_ic_rm_dots;
        }
    }

    /** Demo payload. */
    static String demo() {
        // Sample payload with two local rows and one dimmed row that has a hint.
        return "{\"target\":\"veh:12\",\"title\":\"Elegy\",\"sub\":\"Транспорт · ID 12\","
                + "\"wait\":false,\"acts\":["
                + "{\"id\":\"sit\",\"text\":\"Сесть\",\"ico\":\"car\",\"loc\":true},"
                + "{\"id\":\"pass\",\"text\":\"Пассажиром\",\"ico\":\"seat\",\"loc\":true},"
                + "{\"id\":\"lock\",\"text\":\"Открыть\",\"ico\":\"unlock\"},"
                + "{\"id\":\"trunk\",\"text\":\"Багажник\",\"ico\":\"trunk\"},"
                + "{\"id\":\"pts\",\"text\":\"ПТС\",\"ico\":\"doc\"},"
                + "{\"id\":\"repair\",\"text\":\"Починить\",\"ico\":\"repair\",\"dim\":true,"
                + "\"hint\":\"Нужен ремкомплект\"}]}";
    }

    /** One action row. A {@code dim} row is shown dimmed and a tap shows {@code hint}
     *  instead of sending the action. */
    static final class Act {
        String id, text, ico, hint;
        boolean dim;
        boolean loc; // instant-row candidate — never persisted in favorites
        boolean nofav; // not pinnable

        /**
         * A missing id or icon becomes an empty string, and text falls back to the id. A missing
         * hint is empty, so press uses the generic text.
         */
        static Act from(JSONObject o) {
            Act a = new Act();
            a.id = o.optString("id");
            a.text = o.optString("text", a.id);
            a.ico = o.optString("ico");
            a.hint = o.optString("hint");
            a.dim = o.optBoolean("dim");
            a.loc = o.optBoolean("loc");
            a.nofav = o.optBoolean("nofav");
            return a;
        }

        /**
         * Stores only id, text and ico, so the dim, loc, nofav and hint fields are not carried
         * into favorites. JSON errors are ignored.
         */
        JSONObject toFav() {
            JSONObject o = new JSONObject();
            try { o.put("id", id); o.put("text", text); o.put("ico", ico); }
            catch (Exception ignored) { }
            return o;
        }
    }
}
