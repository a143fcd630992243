/*
 * Lets the user choose a login method. Guest finishes this screen and opens guest auth, while VK
 * and Yandex only show a long toast naming the method. It has no backTarget, so system back does
 * nothing.
 */
package com.meldarex.mobile.launcher.mz;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.meldarex.mobile.R;

/**
 * Выбор способа авторизации: ВК и Яндекс сообщают о недоступности, «Гость» ведёт
 * на гостевой вход.
 */
public class MzAuthActivity extends MzActivity {

    @Override
    protected MzNav.Screen screen() { return MzNav.Screen.AUTH; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.mz_auth);

        // Текст с HTML-разметкой:
        ((TextView) findViewById(R.id.launcher_auth_left_text)).setText(
                Html.fromHtml(getString(R.string.mz_recommended_auth), Html.FROM_HTML_MODE_LEGACY));

        MzUi.click(findViewById(R.id.button_guest), new Runnable() { @Override public void run() { MzNav.goAndFinish(MzAuthActivity.this, MzNav.Screen.GUEST_AUTH); }});

        // ВК/Яндекс — только сообщение «не доступен».
        MzUi.click(findViewById(R.id.button_vk), new Runnable() { @Override public void run() { notAvailable(getString(R.string.mz_auth_vk)); }});
        MzUi.click(findViewById(R.id.button_yandex), new Runnable() { @Override public void run() { notAvailable(getString(R.string.mz_auth_yandex)); }});
    }

    /**
     * Puts the localized method name into mz_authorization_not_available and shows the result
     * through toast, which skips empty text.
     */
    private void notAvailable(String method) {
        toast(getString(R.string.mz_authorization_not_available, method));
    }
}
