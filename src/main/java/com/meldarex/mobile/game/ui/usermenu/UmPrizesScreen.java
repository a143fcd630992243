/*
 * Builds a prizes page of two rows of equal-width cards: each card in the top row opens another
 * local screen, and the bottom row holds a Telegram subscription card, a VK placeholder card and
 * an empty cell. onServer fills in the Telegram state. In game it fetches the subscription list
 * and stores the Telegram item's url and bonus in fields, which the Subscribe button reads. The
 * Check button runs check, which asks the server to verify the subscription. On success check
 * repaints the card through paintTg, updates the session balance and asks the user menu to
 * refresh.
 */
package com.meldarex.mobile.game.ui.usermenu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.game.ui.mz.MzGameUi;
import com.meldarex.mobile.game.ui.mz.MzUserMenuBridge;
import com.meldarex.mobile.launcher.mz.MzApi;
import com.meldarex.mobile.launcher.mz.MzExtraApi;
import com.meldarex.mobile.launcher.mz.MzSession;
import com.meldarex.mobile.launcher.mz.MzUi;

import org.json.JSONObject;

/** «Призы»: три плитки-раздела и подписка на Telegram. */
final class UmPrizesScreen extends UmScreen {

  /**
   * These views are kept after buildBody so later callbacks can repaint them, and they stay null
   * until buildBody has run.
   */
  private TextView tgState, tgGo, tgCheck, vkState;
  /**
   * Starts empty, so tapping Subscribe before the subscription list arrives makes openUrl show its
   * 'link not here yet' toast instead of starting an intent.
   */
  private String tgUrl = "";
  private int tgBonus;
  /**
   * Set while a check request is in flight so repeated taps don't send a second one; the callback
   * clears it first, on error and success alike.
   */
  private boolean busy;

  @Override protected String title() {
    return "Призы";
  }

  @Override protected boolean wantsServer() {
    return false;
  }

  @Override protected View buildBody() {
    Activity a = activity;
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    LinearLayout row = new LinearLayout(a);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.addView(card("НАГРАДА ДНЯ",
            "Заходите каждый день: награда растет до 7-го дня, 30 дней подряд - особый приз.",
            "Открыть", () -> MzGameUi.openLocal("um_daily", ""), null), cell(0));
    row.addView(card("ЗАДАНИЯ ДНЯ",
            "Три задания в сутки: деньги и опыт за каждое и прибавка за все три.",
            "Открыть", () -> MzGameUi.openLocal("um_quests", ""), null), cell(1));
    row.addView(card("ПРОМОКОД",
            "Код из нашего Telegram или с события - коины на аккаунт.",
            "Ввести", () -> MzGameUi.openLocal("um_promo", ""), null), cell(2));
    // Height 0 with weight 1, here and in the lower row's params, splits the column's height
    // evenly between the two rows, apart from the lower row's top margin.
    col.addView(row, new LinearLayout.LayoutParams(-1, 0, 1f));
    // Нижний ряд: Telegram + заглушка VK.
    LinearLayout low = new LinearLayout(a);
    low.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout tg = card("TELEGRAM",
            "Подпишитесь на наш канал в Telegram и получите коины.", null, null, null);
    tgState = k.line("Загрузка..", 7f, 0x99FFFFFF, k.bold);
    tg.addView(tgState, top(-2, 4f));
    LinearLayout btns = new LinearLayout(a);
    btns.setOrientation(LinearLayout.HORIZONTAL);
    tgGo = k.button("Подписаться", false);
    btns.addView(tgGo, new LinearLayout.LayoutParams(0, k.px(22f), 1f));
    tgCheck = k.button("Проверить", true);
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, k.px(22f), 1f);
    cp.leftMargin = k.px(6f);
    btns.addView(tgCheck, cp);
    tg.addView(btns, top(-2, 6f));
    // Reads tgUrl when tapped, not when built, so it uses the url that onServer stores later.
    MzUi.click(tgGo, () -> openUrl(tgUrl));
    MzUi.click(tgCheck, this::check);
    low.addView(tg, cell(0));
    LinearLayout vk = card("ВКОНТАКТЕ",
            "Группа проекта во ВКонтакте - скоро.", null, null, null);
    vkState = k.line("Скоро", 7f, 0x66FFFFFF, k.bold);
    vk.addView(vkState, top(-2, 4f));
    TextView soon = k.soon("Скоро");
    vk.addView(soon, top(k.px(22f), 6f));
    MzUi.tap(soon, () -> toast(0, "Группа VK скоро появится"));
    low.addView(vk, cell(1));
    // This blank view takes a third share like the top row does, so the two lower cards line up
    // with the top cards instead of stretching to halves.
    low.addView(new View(a), cell(2));   // пустая третья ячейка
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 1f);
    lp.topMargin = k.px(10f);
    col.addView(low, lp);
    return col;
  }

  /**
   * Width 0 with weight 1 gives each cell an equal share of the row; only cells after index 0 get
   * a left gap, so the first sits flush with the row edge.
   */
  private LinearLayout.LayoutParams cell(int i) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
    if (i > 0) lp.leftMargin = k.px(10f);
    return lp;
  }

  /**
   * h is -2 for wrap content or a pixel height from k.px; the width always fills the parent.
   */
  private LinearLayout.LayoutParams top(int h, float m) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, h);
    lp.topMargin = k.px(m);
    return lp;
  }

  /**
   * With a null caption no button is added, which lets the Telegram and VK cards append their own
   * state line and buttons under the text.
   */
  private LinearLayout card(String head, String body, String caption, Runnable go, Object ico) {
    LinearLayout c = new LinearLayout(activity);
    c.setOrientation(LinearLayout.VERTICAL);
    c.setPadding(k.px(12f), k.px(10f), k.px(12f), k.px(10f));
    c.setBackground(k.box(0xE0161A13, 0x66B6FF3C, .8f, 5f));
    c.addView(k.line(head, 10f, 0xFFB6FF3C, k.black),
            new LinearLayout.LayoutParams(-1, -2));
    TextView read = k.text(body, 7f, 0x99FFFFFF, k.medium);
    read.setLineSpacing(0, 1.1f);
    c.addView(read, top(-2, 4f));
    // This zero-height weighted spacer takes up the leftover height, pushing the button, and
    // anything added after card returns, to the bottom of the card.
    c.addView(new View(activity), new LinearLayout.LayoutParams(-1, 0, 1f));
    if (caption != null) {
      TextView go2 = k.button(caption, true);
      c.addView(go2, top(k.px(22f), 6f));
      MzUi.click(go2, go);
    }
    c.setGravity(Gravity.START);
    return c;
  }

  @Override protected void onServer(JSONObject d, boolean stale) {
    // Stale data is ignored. Outside the game only a fixed bonus text is shown and no request is
    // made.
    if (stale) return;
    if (!MzUserMenuBridge.inGame()) {
      tgState.setText("+50 MG за подписку");
      return;
    }
    MzSession.get().attach(activity);
    MzExtraApi.subscription((res, err) -> {
      if (err != null) {
        tgState.setText(err);
        tgState.setTextColor(0xFFFF5A5A);
        return;
      }
      // Each item of kind telegram repaints the card, so if several match, the last one's url,
      // bonus and done flag win; with no such item the state line keeps its loading text.
      for (JSONObject item : MzApi.array(res, "items")) {
        if (!"telegram".equals(item.optString("kind"))) continue;
        tgUrl = item.optString("url", "");
        tgBonus = item.optInt("bonus", 0);
        paintTg(item.optBoolean("done", false));
      }
    });
  }

  /**
   * When done, it shows the claimed text and hides Check; otherwise a tgBonus of 50 gives '+50 MG
   * за подписку' and Check becomes visible again.
   */
  private void paintTg(boolean done) {
    tgState.setText(done ? "Награда получена" : "+" + tgBonus + " MG за подписку");
    tgState.setTextColor(done ? 0xFF6BE85A : 0xFFB6FF3C);
    tgCheck.setVisibility(done ? View.GONE : View.VISIBLE);
  }

  private void check() {
    // Does nothing while a check is pending or outside the game, where no request is sent.
    if (busy || !MzUserMenuBridge.inGame()) return;
    busy = true;
    tgCheck.setText("..");
    MzExtraApi.subscriptionCheck("telegram", (res, err) -> {
      busy = false;
      tgCheck.setText("ПРОВЕРИТЬ");
      if (err != null) {
        toast(2, err);
        return;
      }
      String state = res.optString("state");
      // The balance is applied before state is examined, so it updates even when state is not
      // done.
      if (res.has("gc")) MzSession.get().setGc(res.optInt("gc"));  // баланс приходит в том же ответе
      if ("done".equals(state)) {
        paintTg(true);
        toast(1, res.optString("message", "Награда получена"));
        MzUserMenuBridge.log(1, "награда за подписку Telegram");
        MzUserMenuBridge.send("user_menu", "refresh", "");
      } else if ("need_link".equals(state)) {
        toast(0, "Нажмите «Запустить» у бота, затем «Проверить» еще раз");
        openUrl(res.optString("link"));
      } else {
        toast(2, res.optString("message", "Подписка не найдена"));
      }
    });
  }

  /**
   * A null or empty url only shows a toast; any throwable from starting the view intent, such as
   * no app handling it, is caught and reported by toast.
   */
  private void openUrl(String url) {
    if (url == null || url.isEmpty()) {
      toast(0, "Ссылка еще не пришла");
      return;
    }
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (Throwable e) {
      toast(2, "Не удалось открыть ссылку");
    }
  }
}
