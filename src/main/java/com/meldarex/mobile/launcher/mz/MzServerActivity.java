/*
 * Lists every entry of ClientConfig.SERVERS as a row; a tap stores the row's number and name in
 * MzSession and replaces this screen with character selection.
 */
package com.meldarex.mobile.launcher.mz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.ClientConfig;

/**
 * Выбор сервера из {@link ClientConfig#SERVERS}: номер (с 1) и имя уходят в сессию, дальше —
 * выбор персонажа.
 */
public class MzServerActivity extends MzActivity {

    @Override
    protected MzNav.Screen screen() { return MzNav.Screen.SERVER; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.mz_server);
        LinearLayout list = findViewById(R.id.server_list);
        ClientConfig.Server[] servers = ClientConfig.SERVERS;
        for (int i = 0; i < servers.length; i++) {
            // Ids start at 1: the first entry is id 1, and MzSession.writeSettings subtracts 1 to
            // find the entry again.
            final int id = i + 1;
            final String name = servers[i].name;
            // Rows reuse the rules category layout, whose root must be a TextView for this cast.
            TextView row = (TextView) LayoutInflater.from(this)
                    .inflate(R.layout.mz_rules_category, list, false);
            row.setText(getString(R.string.mz_main_server_line, id, name));
            // Only the row matching the saved server is marked; with no saved server (id 0) none
            // is.
            row.setSelected(id == MzSession.get().serverId());
            MzUi.tap(row, () -> {
                MzSession.get().setServer(id, name);
                MzNav.goAndFinish(this, MzNav.Screen.CHARACTER);
            });
            list.addView(row);
        }
    }
}
