/*
 * Shows an animation picker: a left column of categories and a right grid, four cells wide,
 * holding the selected category's animations. The server sends categories as
 * `{"cats":[{"k","t","a":[...]}]}`; each animation is an array whose items 0 and 1 form its
 * command and favourite key, item 2 its label and item 3 an int sent with it. Favourites are a
 * local pseudo-category stored in SharedPreferences as a `;`-joined string; `buildBody()` loads
 * them, and a long press toggles, saves and repaints. `paint()` rebuilds both panels from
 * `catList`, `cat` and `fav` whenever any of them changes. A tap sends "anim" and closes the menu,
 * and the header button sends "stop".
 */
package com.meldarex.mobile.game.ui.usermenu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldarex.mobile.game.ui.mz.MzUserMenuBridge;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** «Анимации»: список даёт сервер, тап отправляет «anim». */
final class UmAnimsScreen extends UmScreen {

    private static final String PREFS = "mz_um_anims";
    private static final int COLUMNS = 4;

    /**
     * Both containers are created in `buildBody()` and emptied and refilled by every `paint()`.
     */
    private LinearLayout cats, grid;
    private TextView empty;
    /**
     * The last category list received; a response without "cats" keeps it.
     */
    private JSONArray catList = new JSONArray();
    /**
     * The selected category key; "fav" stands for the local favourites view rather than a server
     * category.
     */
    private String cat = "fav";
    /**
     * Keys are "item0/item1"; a LinkedHashSet keeps insertion order, so the saved string lists
     * them in the order they were added.
     */
    private final Set<String> fav = new LinkedHashSet<>();

    @Override protected String title() { return "Анимации"; }

    @Override protected View buildBody() {
        Activity a = activity;
        loadFav();

        TextView stop = k.button("Остановить", false);
        headerRight.addView(stop, new LinearLayout.LayoutParams(-2, k.px(22)));
        MzUi.click(stop, () -> {
            send("stop", "");
            closeAll();
        });

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.HORIZONTAL);

        ScrollView catScroll = new ScrollView(a);
        catScroll.setVerticalScrollBarEnabled(false);
        cats = new LinearLayout(a);
        cats.setOrientation(LinearLayout.VERTICAL);
        cats.setPadding(k.px(8), k.px(8), k.px(8), k.px(8));
        catScroll.addView(cats, new FrameLayout.LayoutParams(-1, -2));
        catScroll.setBackground(k.box(0xE0161A13, 0x80FF3636, 1, 4));
        root.addView(catScroll, new LinearLayout.LayoutParams(0, -1, 0.24f));

        FrameLayout right = new FrameLayout(a);
        ScrollView sv = new ScrollView(a);
        sv.setVerticalScrollBarEnabled(false);
        grid = new LinearLayout(a);
        grid.setOrientation(LinearLayout.VERTICAL);
        sv.addView(grid, new FrameLayout.LayoutParams(-1, -2));
        right.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        empty = k.text("Загрузка..", 8, 0x66FFFFFF, k.medium);
        empty.setGravity(Gravity.CENTER);
        right.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(0, -1, 0.76f);
        rlp.leftMargin = k.px(10);
        root.addView(right, rlp);
        return root;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Empty pieces, such as the one after the trailing `;` written by `saveFav()`, are skipped;
     * any read error leaves the set empty.
     */
    private void loadFav() {
        fav.clear();
        try {
            String s = prefs().getString("fav", "");
            for (String k : s.split(";")) if (!k.isEmpty()) fav.add(k);
        } catch (Throwable ignored) {}
    }

    private void saveFav() {
        StringBuilder sb = new StringBuilder();
        for (String k : fav) sb.append(k).append(';');
        try {
            prefs().edit().putString("fav", sb.toString()).apply();
        } catch (Throwable ignored) {}
    }

    @Override protected void onServer(JSONObject root, boolean loginScreen) {
        // An empty response outside the game feeds a built-in sample category through this same
        // method; inside the game it leaves the current content as it is.
        if (root.length() == 0) {
            // Вне игры показываем встроенный пример категории.
            if (!MzUserMenuBridge.inGame()) {
                try {
                    onServer(new JSONObject("{\"cats\":[{\"k\":\"talk\",\"t\":\"Общение\",\"a\":[[\"ON_LOOKERS\",\"wave_loop\",\"Помахать\",1]]}]}"),
                            true);
                }
                catch (Exception ignored) {}
            }
            return;
        }
        JSONArray live = root.optJSONArray("cats");
        if (live != null) catList = live;
        // When there are no favourites and the default "fav" view is still selected, switch to the
        // first server category so the screen does not open on an empty grid.
        if (fav.isEmpty() && "fav".equals(cat) && catList.length() > 0)
            cat = catList.optJSONObject(0).optString("k");
        paint();
    }

    private void paint() {
        cats.removeAllViews();
        // Favourites always come first with index 0, so only the server categories after it get a
        // top margin.
        addCat("fav", "Избранное", fav.size(), 0);
        for (int i = 0; i < catList.length(); i++) {
            JSONObject c = catList.optJSONObject(i);
            if (c == null) continue;
            JSONArray arr = c.optJSONArray("a");
            addCat(c.optString("k"), c.optString("t"),
                    arr == null ? 0 : arr.length(), i + 1);
        }

        grid.removeAllViews();
        JSONArray anims = null;
        // The favourites view gathers matching entries across all categories, in category order.
        if ("fav".equals(cat)) {
            anims = new JSONArray();
            for (int i = 0; i < catList.length(); i++) {
                JSONArray arr = catList.optJSONObject(i).optJSONArray("a");
                for (int j = 0; arr != null && j < arr.length(); j++)
                    if (fav.contains(key(arr.optJSONArray(j))))
                        anims.put(arr.optJSONArray(j));
            }
        } else {
            // If no category key matches `cat`, `anims` stays null and the empty-state text is
            // shown.
            for (int i = 0; i < catList.length(); i++)
                if (cat.equals(catList.optJSONObject(i).optString("k")))
                    anims = catList.optJSONObject(i).optJSONArray("a");
        }
        int n = anims == null ? 0 : anims.length();
        empty.setText("fav".equals(cat) ? "Долгое касание по анимации - добавить в избранное" : "Анимаций нет");
        empty.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
        LinearLayout row = null;
        for (int i = 0; i < n; i++) {
            // Starts a new row every COLUMNS cells: 6 animations make one row of 4 and one of 2.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, k.px(30));
                if (i > 0) rlp.topMargin = k.px(6);
                grid.addView(row, rlp);
            }
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, -1, 1);
            if (i % COLUMNS > 0) cl.leftMargin = k.px(6);
            row.addView(cell(anims.optJSONArray(i)), cl);
        }
        // Pads the last row with blank weighted views so its cells keep the same width: n = 6
        // gives (4 − 2) % 4 = 2 fillers, n = 8 gives 0, and n = 0 leaves `row` null, so nothing is
        // added.
        int pad = (COLUMNS - n % COLUMNS) % COLUMNS;
        for (int i = 0; i < pad && row != null; i++) {
            LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(0, -1, 1);
            gl.leftMargin = k.px(6);
            row.addView(new View(activity), gl);
        }
    }

    private void addCat(final String key, String text, int count, int i) {
        boolean on = key.equals(cat);
        LinearLayout b = new LinearLayout(activity);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setPadding(k.px(8), 0, k.px(8), 0);
        b.setBackground(k.box(on ? 0xFFB6FF3C : 0x0AFFFFFF, 0, 0, 3));
        b.addView(k.line(text, 7.5f, on ? 0xFF12140F : 0xCCFFFFFF, k.bold),
                new LinearLayout.LayoutParams(0, -2, 1));
        b.addView(k.line(String.valueOf(count), 7, on ? 0xFF12140F : 0x66FFFFFF, k.bold),
                new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, k.px(22));
        if (i > 0) lp.topMargin = k.px(4);
        cats.addView(b, lp);
        // Selecting a category only changes `cat` and repaints; nothing is sent to the server.
        MzUi.tap(b, () -> {
            cat = key;
            paint();
        });
    }

    /**
     * Builds the favourite key from items 0 and 1, for example "ON_LOOKERS/wave_loop"; a null
     * entry gives "".
     */
    private static String key(JSONArray a) {
        return a == null ? "" : (a.optString(0) + "/" + a.optString(1));
    }

    private View cell(final JSONArray a) {
        final String favKey = key(a);
        final boolean liked = fav.contains(favKey);
        FrameLayout f = new FrameLayout(activity);
        f.setBackground(k.box(0xE0161A13, liked ? 0x80FF3636 : 0x1AFFFFFF, 0.8f, 4));
        TextView t = k.text(a.optString(2), 7.5f, 0xFFFFFFFF, k.bold);
        t.setGravity(Gravity.CENTER);
        t.setMaxLines(2);
        t.setPadding(k.px(5), 0, k.px(5), 0);
        f.addView(t, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        if (liked) {
            TextView star = k.text("\u2605", 7, 0xFFFF6A6A, k.bold);
            FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP);
            slp.rightMargin = k.px(3);
            slp.topMargin = k.px(1);
            f.addView(star, slp);
        }
        MzUi.tap(f, () -> {
            // Sends items 0, 1 and 3 separated by spaces, item 3 defaulting to 1; the sample entry
            // sends "ON_LOOKERS wave_loop 1".
            send("anim", a.optString(0) + " " + a.optString(1) + " " + a.optInt(3, 1));
            closeAll();
        });
        // A long press toggles the favourite and returns true to mark it handled; the repaint
        // updates the border and star, and in the favourites view it drops an entry that was just
        // removed.
        f.setOnLongClickListener(v -> {
            if (fav.contains(favKey)) fav.remove(favKey);
            else fav.add(favKey);
            saveFav();
            toast(0, fav.contains(favKey) ? "Добавлено в избранное" : "Убрано из избранного");
            paint();
            return true;
        });
        return f;
    }

}
