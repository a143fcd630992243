/*
 * Builds a passport-style document card in the middle of a dimmed full-screen backdrop, with a
 * header, a two-column grid of labelled fields and a bottom watermark. Tapping the backdrop or the
 * close icon calls requestClose. onCreateView must run before onData, because onData writes into
 * the TextViews created there. When onData receives an empty object it renders the demo passport
 * instead. Values missing from the data fall back to fixed defaults, and the level gets a Russian
 * plural word for "years".
 */
package com.meldarex.mobile.game.ui.inventory;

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
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.Locale;

import org.json.JSONObject;

/** "Паспорт" — két-oszlopos meta-grid `mz_doc_pass_bg` háttéren. */
public class PassportScreen extends MzGameScreen {

    static final String NAME = "passport";

    /**
     * ARGB colors: the 0x80 alpha makes labels half transparent, while values are fully opaque.
     */
    private static final int LABEL = 0x80660606;
    private static final int VALUE = 0xFF11121F;

    /**
     * Created in onCreateView; field() and every other builder call depend on it being set first.
     */
    private InvKit kit;
    private TextView num;
    private TextView name, sex, org, marriage, level, home, job, law;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        kit = new InvKit(activity);

        FrameLayout root = new FrameLayout(activity);
        // Translucent black backdrop, and any tap on it closes the screen.
        root.setBackgroundColor(0x99000000);
        root.setOnClickListener(v -> requestClose());

        // Doc area, 866×630 aspect, 330dp szélességgel.
        FrameLayout doc = new FrameLayout(activity);
        doc.setBackgroundResource(R.drawable.mz_doc_pass_bg);
        // A clickable view consumes its own touches, so taps inside the document do not reach the
        // backdrop's close listener.
        doc.setClickable(true);
        int docW = kit.px(330);
        // Height keeps the 866:630 ratio; for example, docW = 990 gives round(990 × 630 / 866) =
        // round(720.2) = 720.
        int docH = Math.round(docW * 630f / 866f);
        root.addView(doc, new FrameLayout.LayoutParams(docW, docH, Gravity.CENTER));

        LinearLayout col = kit.col();
        col.setPadding(kit.px(20), kit.px(16), kit.px(20), kit.px(16));
        doc.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // Header.
        LinearLayout head = kit.row();
        LinearLayout ht = kit.col();
        ht.addView(kit.text("Паспорт", 13, VALUE, kit.black));
        num = kit.text("", 7, 0x8011121F, kit.medium);
        num.setPadding(0, kit.px(2), 0, 0);
        ht.addView(num);
        // Zero width with weight 1 lets the title column fill whatever space the fixed 22-unit
        // close icon leaves.
        head.addView(ht, new LinearLayout.LayoutParams(0, -2, 1f));
        ImageView close = new ImageView(activity);
        close.setImageResource(R.drawable.mz_inv_close);
        MzUi.tap(close, this::requestClose);
        head.addView(close, new LinearLayout.LayoutParams(kit.px(22), kit.px(22)));
        col.addView(head);

        // 2 oszlopos grid.
        LinearLayout grid = kit.row();
        // Top gravity keeps both columns aligned at the top when one grows taller than the other.
        grid.setGravity(Gravity.TOP);
        LinearLayout leftColumn = kit.col();
        LinearLayout rightColumn = kit.col();
        name = field(leftColumn, "Имя и Фамилия");
        sex = field(leftColumn, "Пол");
        org = field(leftColumn, "Организация");
        marriage = field(leftColumn, "Брак");

        level = field(rightColumn, "В области");
        home = field(rightColumn, "Проживание");
        job = field(rightColumn, "Должность");
        law = field(rightColumn, "Законопослушность");

        // Equal weights on zero-width columns split the grid width in half.
        grid.addView(leftColumn, new LinearLayout.LayoutParams(0, -2, 1f));
        grid.addView(rightColumn, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
        gp.setMargins(0, kit.px(14), 0, 0);
        col.addView(grid, gp);

        TextView watermark = kit.text("DEMOVILLE", 9, 0x66A07CC8, kit.black);
        watermark.setLetterSpacing(0.2f);
        FrameLayout.LayoutParams wlp = new FrameLayout.LayoutParams(-2, -2,
                Gravity.BOTTOM | Gravity.START);
        wlp.setMargins(kit.px(20), 0, 0, kit.px(16));
        doc.addView(watermark, wlp);

        return root;
    }

    /**
     * Adds a small label followed by a placeholder value to the column and returns the value view
     * for onData to fill; call order sets vertical order.
     */
    private TextView field(LinearLayout col, String label) {
        TextView l = kit.text(label, 7, LABEL, kit.medium);
        l.setPadding(0, kit.px(7), 0, kit.px(1));
        col.addView(l);
        TextView v = kit.text("Загрузка..", 10, VALUE, kit.bold);
        col.addView(v);
        return v;
    }

    @Override
    protected void onData(JSONObject d, boolean full) {
        // An empty payload is taken to mean no data yet, so the demo passport is shown.
        if (d.length() == 0) d = InvScreens.demoPassport();
        // %06d zero-pads to six digits: num 123 shows "Серия MZ № 000123", and a missing num gives
        // 000000.
        num.setText(String.format(Locale.US, "Серия MZ № %06d", d.optInt("num")));
        // No default here, so a missing name, sex or law shows an empty string.
        name.setText(d.optString("name"));
        sex.setText(d.optString("sex"));
        org.setText(d.optString("org", "Нет"));
        marriage.setText(d.optString("marriage", "Не состоит"));
        // A missing level counts as 1.
        int lvl = d.optInt("level", 1);
        level.setText(lvl + " " + years(lvl));
        home.setText(d.optString("home", "Нет"));
        job.setText(d.optString("job", "Нет"));
        law.setText(d.optString("law"));
    }

    /**
     * Picks the Russian plural by last digit and last two digits: 1 and 21 give "год", 3 and 22
     * give "года", while 5, 11 and 13 give "лет".
     */
    private static String years(int n) {
        int m = n % 10, h = n % 100;
        if (m == 1 && h != 11) return "год";
        if (m >= 2 && m <= 4 && (h < 12 || h > 14)) return "года";
        return "лет";
    }
}
