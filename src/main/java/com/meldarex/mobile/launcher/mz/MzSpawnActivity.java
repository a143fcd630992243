/*
 * Shows the chosen character with underscores as spaces and offers two spawn kinds. Each choice is
 * stored in MzSession and replaces this screen with MAIN; back returns to character selection.
 */
package com.meldarex.mobile.launcher.mz;

import android.os.Bundle;

import com.meldarex.mobile.R;

/**
 * Выбор места появления: обычный спавн или последнее место выхода; выбор уходит в сессию
 * (и в запрос тикета), дальше — главное меню.
 */
public class MzSpawnActivity extends MzActivity {

    @Override
    protected MzNav.Screen screen() { return MzNav.Screen.SPAWN; }

    @Override
    protected MzNav.Screen backTarget() { return MzNav.Screen.CHARACTER; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.mz_spawn);
        ((android.widget.TextView) findViewById(R.id.spawn_character)).setText(
                MzSession.get().characterName().replace('_', ' '));
        // MzUi.click drops a second tap within 400 ms, so MAIN is not opened twice.
        MzUi.click(findViewById(R.id.spawn_default), () -> choose(MzSession.SPAWN_DEFAULT));
        MzUi.click(findViewById(R.id.spawn_last), () -> choose("last"));
        MzUi.tap(findViewById(R.id.spawn_back_button), () -> MzNav.back(this, MzNav.Screen.CHARACTER));
    }

    private void choose(String kind) {
        // Stored before leaving, so the session already holds the choice when MAIN starts.
        MzSession.get().setSpawnKind(kind);
        MzNav.goAndFinish(this, MzNav.Screen.MAIN);
    }
}
