/*
 * Runs the promo-code panel of an activity whose layout holds the promo views. attach wires the
 * trigger to show the panel, and the constructor wires the apply button to submit and the close
 * button to hide. submit checks the code's format locally, then sends it through
 * MzExtraApi.promoApply and keeps a busy flag set until the callback returns. On success the reply
 * goes to MzExtraApi.takeGc, its message is shown in the panel and as a toast, the field is
 * cleared and onApplied runs.
 */
package com.meldarex.mobile.launcher.mz;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarex.mobile.R;

import java.util.regex.Pattern;

/**
 * Панель промокода на экране аккаунта: кнопка открывает поле ввода, код проверяется на месте
 * и гасится на сервере ({@link MzExtraApi#promoApply}); баланс из ответа уходит в сессию.
 */
final class MzPromoPanel {

    /** Latin letters, digits, '_' and '-'; 3 to 32 characters, as in the game's promo screen. */
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9_-]{3,32}");

    private final Activity activity;
    private final View panel;
    private final EditText code;
    private final TextView result;
    private final Runnable onApplied;
    /**
     * True while a request is in flight, so extra taps on apply send nothing; the callback clears
     * it first, even on error or a closed screen.
     */
    private boolean busy;

    private MzPromoPanel(Activity a, Runnable onApplied) {
        this.activity = a;
        this.onApplied = onApplied;
        panel = a.findViewById(R.id.promo_panel);
        code = a.findViewById(R.id.promo_code);
        result = a.findViewById(R.id.promo_result);
        MzUi.click(a.findViewById(R.id.promo_apply), this::submit);
        MzUi.tap(a.findViewById(R.id.promo_close), this::hide);
    }

    static MzPromoPanel attach(Activity a, View trigger, Runnable onApplied) {
        MzPromoPanel p = new MzPromoPanel(a, onApplied);
        MzUi.tap(trigger, p::show);
        return p;
    }

    boolean isShown() {
        return panel.getVisibility() == View.VISIBLE;
    }

    void hide() {
        panel.setVisibility(View.GONE);
    }

    private void show() {
        result.setText("");
        panel.setVisibility(View.VISIBLE);
    }

    private void submit() {
        if (busy) return;
        // The input is trimmed before matching, so " AB12 " is sent as "AB12"; a two-character
        // code or one with an inner space gets the format hint and no request.
        String value = code.getText().toString().trim();
        if (!CODE.matcher(value).matches()) {
            result.setText(R.string.mz_promo_format);
            return;
        }
        busy = true;
        MzExtraApi.promoApply(value, (res, err) -> {
            busy = false;
            // The reply can arrive after the screen has closed; its views are then left alone.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // A null reply is a failure, and err is shown as it came.
            if (res == null) {
                result.setText(err);
                return;
            }
            MzExtraApi.takeGc(res);
            // A reply without "message" falls back to the stock done text.
            String msg = res.optString("message", activity.getString(R.string.mz_promo_done));
            result.setText(msg);
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            code.setText("");
            onApplied.run();
        });
    }
}
