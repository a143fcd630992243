/*
 * Shows a centered promo code card with an input, a result line and an Activate button. The button
 * and the keyboard's editor action both lead to submit, which trims the text and checks it against
 * CODE locally. In game, submit then sends the code to the server; outside the game it only shows
 * a preview message. On success the balance from the response goes into MzSession, the field is
 * cleared and the user menu is asked to refresh.
 */
package com.meldarex.mobile.game.ui.usermenu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.ui.mz.MzUserMenuBridge;
import com.meldarex.mobile.launcher.mz.MzExtraApi;
import com.meldarex.mobile.launcher.mz.MzSession;
import com.meldarex.mobile.launcher.mz.MzUi;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * «Промокод»: ввод кода, проверка формата на месте и активация на сервере;
 * баланс из ответа сервера попадает в MzSession.
 */
final class UmPromoScreen extends UmScreen {

  // Латиница, цифры, '_' и '-'; длина 3..32.
  private static final Pattern CODE = Pattern.compile("[A-Za-z0-9_-]{3,32}");

  /**
   * Assigned in buildBody; submit and show rely on them being set.
   */
  private EditText code;
  private TextView result, apply;
  /**
   * Guards against a second activation while a request is pending; it is cleared in the callback
   * whatever the outcome.
   */
  private boolean busy;

  @Override protected String title() {
    return "Промокод";
  }

  @Override protected boolean wantsServer() {
    return false;
  }

  @Override protected View buildBody() {
    Context a = activity;
    FrameLayout root = new FrameLayout(a);
    LinearLayout c = new LinearLayout(a);
    c.setOrientation(LinearLayout.VERTICAL);
    c.setGravity(Gravity.CENTER_HORIZONTAL);
    c.setPadding(k.px(16f), k.px(14f), k.px(16f), k.px(14f));
    c.setBackground(k.box(0xE0161A13, 0x66B6FF3C, 1f, 5f));
    // Иконка перекрашивается в акцентный цвет.
    ImageView tag = new ImageView(a);
    // mutate gives this drawable its own state, so the color filter below does not tint other uses
    // of the same resource.
    Drawable tg = a.getResources().getDrawable(R.drawable.mz_um_ic_promo, null).mutate();
    tg.setColorFilter(0xFFB6FF3C, PorterDuff.Mode.SRC_IN);
    tag.setImageDrawable(tg);
    c.addView(tag, new LinearLayout.LayoutParams(k.px(26f), k.px(26f)));
    TextView head = k.text("ВВЕДИТЕ ПРОМОКОД", 11f, 0xFFFFFFFF, k.black);
    head.setGravity(Gravity.CENTER);
    c.addView(head, top(-2, 8f));
    TextView read = k.text("Промокоды раздают в нашем Telegram и на событиях. Награда - "
            + "Bonus coin (MG) на аккаунт.", 7f, 0x99FFFFFF, k.medium);
    read.setGravity(Gravity.CENTER);
    c.addView(read, top(-1, 4f));
    code = k.input("Промокод", false, 32);
    code.setGravity(Gravity.CENTER);
    // The size is given in raw pixels, scaled by k.sdp, rather than in the default sp units.
    code.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10f * k.sdp);
    c.addView(code, top(k.px(26f), 10f));
    // Any editor action, not only Done, hides the keyboard and submits; returning true marks the
    // action as handled.
    code.setOnEditorActionListener((v, id, ev) -> {
      UmKit.hideIme(v);
      submit();
      return true;
    });
    result = k.text("", 7.5f, 0x99FFFFFF, k.medium);
    result.setGravity(Gravity.CENTER);
    c.addView(result, top(-1, 6f));
    apply = k.button("Активировать", true);
    c.addView(apply, top(k.px(24f), 8f));
    MzUi.click(apply, this::submit);
    // The card is centered in the frame with a fixed width from k.px(210f) and a height that wraps
    // its content.
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(k.px(210f), -2, Gravity.CENTER);
    root.addView(c, lp);
    return root;
  }

  private LinearLayout.LayoutParams top(int h, float m) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, h);
    lp.topMargin = k.px(m);
    return lp;
  }

  private void submit() {
    if (busy) return;
    // Trimming first means ' ab1 ' becomes 'ab1' and passes, while 'ab' (two chars) or Cyrillic
    // letters fail with the format message.
    String value = code.getText().toString().trim();
    if (!CODE.matcher(value).matches()) {
      show(false, "Промокод - латиница и цифры, от 3 до 32 символов");
      return;
    }
    // The keyboard is hidden here too because the button path does not go through the editor
    // listener.
    UmKit.hideIme(code);
    if (!MzUserMenuBridge.inGame()) {
      // Вне игры только превью: запрос не отправляется.
      show(true, "Превью: промокод " + value.toUpperCase(Locale.ROOT) + " ушел бы на сервер");
      return;
    }
    busy = true;
    apply.setText("ПРОВЕРЯЕМ..");
    MzSession.get().attach(activity);
    MzExtraApi.promoApply(value, (res, err) -> {
      // busy and the button label are reset before branching, so both error and success allow
      // another submit.
      busy = false;
      apply.setText("АКТИВИРОВАТЬ");
      if (err != null) {
        show(false, err);
        MzUserMenuBridge.log(2, "промокод не принят: " + err);
        return;
      }
      // res may be null; then the default message is shown and no balance is set.
      String msg = res != null ? res.optString("message", "Промокод активирован")
              : "Промокод активирован";
      // Баланс приходит в том же ответе, обновляем сессию сразу.
      if (res != null && res.has("gc")) MzSession.get().setGc(res.optInt("gc"));
      show(true, msg);
      toast(1, msg);
      code.setText("");
      MzUserMenuBridge.log(1, "промокод активирован");
      MzUserMenuBridge.send("user_menu", "refresh", "");
    });
  }

  /**
   * Green for success, red for format or server errors.
   */
  private void show(boolean ok, String msg) {
    result.setText(msg);
    result.setTextColor(ok ? 0xFF6BE85A : 0xFFFF5A5A);
  }

  /**
   * Nothing to apply here, since this screen's server traffic goes through submit.
   */
  @Override protected void onServer(org.json.JSONObject d, boolean stale) {
  }
}
