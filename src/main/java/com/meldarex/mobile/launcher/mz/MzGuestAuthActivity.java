/*
 * Signs in as a guest with the device id and routes by the reply. A failed request shows a toast
 * and returns to AUTH. A success stores the auth data in MzSession and opens LOGIN or SERVER
 * depending on need_login, with a missing flag counting as false. Every route finishes this
 * waiting screen.
 */
package com.meldarex.mobile.launcher.mz;

import android.os.Bundle;
import android.view.animation.AnimationUtils;

import com.meldarex.mobile.R;

import org.json.JSONObject;

/**
 * Гостевой вход по идентификатору устройства. Если сервер вернул
 * need_login=true — переход на экран логина, иначе — к выбору сервера.
 */
public class MzGuestAuthActivity extends MzActivity {

    @Override
    protected MzNav.Screen screen() {
        return MzNav.Screen.GUEST_AUTH;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.mz_wait);
        findViewById(R.id.mz_spin).startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.mz_rotate));

        String deviceId = MzSession.get().deviceId(this);
        MzApi.authGuest(deviceId, (data, err) -> {
            // A reply that arrives after the screen has closed is ignored.
            if (isFinishing() || isDestroyed()) return;
            if (data == null) {
                // Гостевой вход не удался — возвращаемся на экран входа.
                toast(err != null ? err : getString(R.string.mz_authorization_error_via_guest));
                MzNav.goAndFinish(this, MzNav.Screen.AUTH);
                return;
            }
            // Saved before either route, so LOGIN and SERVER both open with the auth data already
            // stored.
            MzSession.get().saveAuth(data);
            boolean needLogin = data.optBoolean("need_login", false);
            MzNav.goAndFinish(this, needLogin ? MzNav.Screen.LOGIN : MzNav.Screen.SERVER);
        });
    }
}
