/*
 * Shows the rules layout; the back button returns to the screen named by the mz_back extra.
 */
package com.meldarex.mobile.launcher.mz;

import android.os.Bundle;

import com.meldarex.mobile.R;

/** Правила проекта; «назад» ведёт на экран из {@code mz_back} (по умолчанию — персонажи). */
public class MzRulesActivity extends MzActivity {

    @Override
    protected MzNav.Screen screen() { return MzNav.Screen.RULES; }

    @Override
    protected MzNav.Screen backTarget() {
        // valueOf is case-sensitive and throws on unknown names, so "NEWS" gives NEWS, while
        // "news", a bad name or a missing extra give CHARACTER.
        String name = getIntent().getStringExtra("mz_back");
        try {
            return name != null ? MzNav.Screen.valueOf(name) : MzNav.Screen.CHARACTER;
        } catch (IllegalArgumentException e) {
            return MzNav.Screen.CHARACTER;
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.mz_rules);
        MzUi.tap(findViewById(R.id.rules_back_button), () -> MzNav.back(this, backTarget()));
    }
}
