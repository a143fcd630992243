/*
 * Shows an update prompt whose two help texts and skip rule come from the subclass. The update
 * button opens the app's own store page. The later button is shown only when skipping is allowed,
 * and it passes on to the main screen when a session is logged in, or to authentication otherwise.
 */
package com.meldarex.mobile.launcher.mz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldarex.mobile.R;

/**
 * Экран «вышла новая версия»: два текста наследника, кнопка обновления (страница приложения
 * в магазине) и, если обновление не обязательно, «позже» — дальше по пути заставки.
 */
public abstract class MzUpdatePromptActivity extends MzActivity {

    protected abstract int help1Res();

    protected abstract int help2Res();

    /**
     * When this returns false, the later button is GONE, so the store button is the only way
     * forward.
     */
    protected abstract boolean canSkip();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.mz_update_prompt);
        ((TextView) findViewById(R.id.update_help1)).setText(help1Res());
        ((TextView) findViewById(R.id.update_help2)).setText(help2Res());
        MzUi.click(findViewById(R.id.update_button), this::openStore);
        View later = findViewById(R.id.update_later);
        later.setVisibility(canSkip() ? View.VISIBLE : View.GONE);
        // The login check runs when the button is clicked, not when the screen is created, so a
        // session that changes in between is taken into account.
        MzUi.click(later, () -> MzNav.goAndFinish(this,
                MzSession.get().isLogged() ? MzNav.Screen.MAIN : MzNav.Screen.AUTH));
    }

    private void openStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())));
        } catch (Exception e) {
            // Starting the market URI can throw when no app handles it, so the user gets a generic
            // error toast instead of a crash.
            toast(getString(R.string.mz_error_generic));
        }
    }
}
