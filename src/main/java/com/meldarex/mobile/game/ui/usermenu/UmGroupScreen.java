/*
 * Builds the body of one user-menu screen in two variants, family or organization, chosen by
 * whether name() is "um_family", and later fills it with server data. buildBody makes a left pane
 * with logo, status line, description, invite count and an action button, and a right scrollable
 * pane of feature cards laid out two per row from a string table. The state and invites views are
 * kept in fields so onServer can rewrite them, so buildBody must run before any non-empty onServer
 * call. The family flag set in buildBody also picks the texts sent and shown when the button is
 * tapped.
 */
package com.meldarex.mobile.game.ui.usermenu;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.mz.MzUi;

import org.json.JSONObject;

final class UmGroupScreen extends UmScreen {
    private boolean family;
    private TextView state, invites;

    /**
     * Reads name() directly rather than the family field, so the title is right even before
     * buildBody has set that field.
     */
    @Override protected String title() { return "um_family".equals(name()) ? "Семья" : "Организация"; }

    @Override protected View buildBody() {
        Activity ctx = activity;
        // Cached for the rest of the build and for the tap handler, which runs later.
        family = "um_family".equals(name());
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout left = new LinearLayout(ctx);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setPadding(k.px(12), k.px(12), k.px(12), k.px(12));
        // One accent colour drives the pane border, the status text and every card heading, so
        // both variants stay consistent.
        int accent = family ? 0xFF70CE36 : 0xFF3C5FE1;
        // The border keeps the accent's RGB with alpha forced to 0x80, e.g. 0xFF70CE36 becomes
        // 0x8070CE36.
        left.setBackground(k.box(0xE0161A13, 0x80000000 | (accent & 0xFFFFFF), 1, 4));
        FrameLayout logo = new FrameLayout(ctx);
        ImageView logoBg = new ImageView(ctx);
        logoBg.setImageResource(family ? R.drawable.mz_um_family_bg : R.drawable.mz_um_fraction_bg);
        logoBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.addView(logoBg, new FrameLayout.LayoutParams(-1, -1));
        ImageView logoIcon = new ImageView(ctx);
        logoIcon.setImageResource(family ? R.drawable.mz_um_family_fig : R.drawable.mz_um_fraction_fig);
        logoIcon.setScaleType(ImageView.ScaleType.FIT_END);
        logo.addView(logoIcon, new FrameLayout.LayoutParams(-1, -1));
        // Clips the stacked images to the outline of the background set on the next line, so they
        // take its rounded corners.
        logo.setClipToOutline(true);
        logo.setBackground(UmKit.round(0xFF000000, 4 * k.sdp));
        left.addView(logo, new LinearLayout.LayoutParams(-1, k.px(70)));
        // Default text; onServer replaces it only when the server reports membership.
        state = k.text(family ? "ВЫ НЕ СОСТОИТЕ В СЕМЬЕ" : "ВЫ НЕ СОСТОИТЕ В ОРГАНИЗАЦИИ", 10, accent, k.black);
        LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(-1, -2);
        stp.topMargin = k.px(9);
        left.addView(state, stp);
        TextView desc = k.text(family
                ? "Вступите по приглашению лидера семьи или создайте свою: название, тег и до 20 участников. Семья делит казну, сейф, дом и гараж."
                : "Организации принимают через собеседование: лидер или заместитель зовет в состав. Участник получает зарплату, форму, служебный транспорт и доступ к складу.",
                7.5f, 0x99FFFFFF, k.medium);
        desc.setLineSpacing(0, 1.15f);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1, -2);
        dp.topMargin = k.px(5);
        left.addView(desc, dp);
        // A zero-height view with weight 1 takes the leftover height, pushing the invites line and
        // button to the bottom of the pane.
        left.addView(new View(ctx), new LinearLayout.LayoutParams(-1, 0, 1));
        invites = k.line("Приглашений нет", 7, 0x66FFFFFF, k.medium);
        left.addView(invites, new LinearLayout.LayoutParams(-1, -2));
        View cta = k.soon(family ? "Создать семью - 50 000 ₽" : "Подать заявление");
        LinearLayout.LayoutParams ctp = new LinearLayout.LayoutParams(-1, k.px(22));
        ctp.topMargin = k.px(6);
        left.addView(cta, ctp);
        // The handler first calls send with "create" or "apply" and an empty second argument, then
        // shows a variant-specific toast.
        MzUi.tap(cta, () -> {
            send(family ? "create" : "apply", "");
            toast(0, family
                    ? "Семьи появятся вместе с домами - этап «Семьи и дома»"
                    : "Набор в организации откроется вместе с фракциями");
        });
        // Width 0 with weights 0.34 here and 0.66 for the scroll view splits the row roughly one
        // third to two thirds.
        body.addView(left, new LinearLayout.LayoutParams(0, -1, 0.34f));

        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout grid = new LinearLayout(ctx);
        grid.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(grid, new FrameLayout.LayoutParams(-1, -2));
        grid.addView(k.text(family ? "ЧТО ДАЕТ СЕМЬЯ" : "ЧТО ДАЕТ ОРГАНИЗАЦИЯ", 9, 0xFFFFFFFF, k.black),
                new LinearLayout.LayoutParams(-1, -2));
        String[][] pw = family ? new String[][]{
                {"Казна", "Общий счет семьи. Лидер дает права на снятие."},
                {"Прокачка", "Улучшения семьи: больше участников, слотов гаража и сейфа."},
                {"Карта предприятий", "Бизнесы под контролем семьи и доход с них."},
                {"Управление", "Ранги, права, тег и цвет семьи."},
                {"Состав семьи", "Участники, кто в сети, приглашение и исключение."},
                {"Сейф", "Общие ячейки для вещей семьи."},
                {"Дом", "Гараж семьи, теплица и появление у дома."},
                {"Чат семьи", "Своя вкладка в чате для участников."}
        } : new String[][]{
                {"Баланс фракции", "Бюджет организации из фонда города."},
                {"Склад", "Форма, снаряжение и расходники для работы."},
                {"Автопарк", "Служебный транспорт: спавн по кнопке."},
                {"Меню лидера", "Повысить и понизить, выговоры, премии, увольнение."},
                {"Состав", "Участники, ранги, кто в сети."},
                {"Зарплата", "Оплата за смену и задачи организации."}
        };
        // Starts null but is always set on the first pass, because i = 0 is even.
        LinearLayout row = null;
        // Each even index opens a new row and each odd one joins it, so the family table of 8
        // gives 4 rows and the organization table of 6 gives 3; an odd count would leave a last
        // card alone, stretched to full width by its weight.
        for (int i = 0; i < pw.length; i++) {
            if (i % 2 == 0) {
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, k.px(44));
                p.topMargin = k.px(8);
                grid.addView(row, p);
            }
            LinearLayout item = new LinearLayout(ctx);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(k.px(9), k.px(4), k.px(9), k.px(4));
            item.setBackground(k.box(0xE0161A13, 0x1AFFFFFF, 0.8f, 4));
            item.addView(k.line(pw[i][0].toUpperCase(), 8, accent, k.black), new LinearLayout.LayoutParams(-1, -2));
            TextView d = k.text(pw[i][1], 6.5f, 0x99FFFFFF, k.medium);
            d.setMaxLines(2);
            LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(-1, -2);
            dp2.topMargin = k.px(2);
            item.addView(d, dp2);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, -1, 1);
            // Only the right-hand card of a row gets a left margin, which forms the gap between
            // the two columns.
            if (i % 2 == 1) ip.leftMargin = k.px(8);
            row.addView(item, ip);
        }
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, -1, 0.66f);
        sp.leftMargin = k.px(10);
        body.addView(scroll, sp);
        return body;
    }

    @Override protected void onServer(JSONObject j, boolean light) {
        // An empty object leaves both texts as they are.
        if (j.length() == 0) return;
        // Membership shows the group name in upper case (empty if "name" is absent); with no
        // membership the status text is not reset.
        if (j.optInt("member", 0) > 0) state.setText(j.optString("name", "").toUpperCase());
        int inv = j.optInt("invites", 0);
        // For example 3 invites shows "Приглашений: 3"; zero, negative or missing shows the
        // no-invites text.
        invites.setText(inv > 0 ? "Приглашений: " + inv : "Приглашений нет");
    }
}
