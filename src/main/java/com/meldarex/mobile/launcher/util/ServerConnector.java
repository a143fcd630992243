/*
 * Writes the chosen server's host and port into the "client" section of settings.ini under the
 * app's external files directory, then starts the SAMP activity and finishes the current one. The
 * write only happens when the ini already exists, so a missing file is skipped rather than
 * created. The launch also needs at least one of two data files to be present. Otherwise a toast
 * explains the problem and false is returned.
 */
package com.meldarex.mobile.launcher.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.meldarex.mobile.game.SAMP;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

/**
 * Grava host e porta do servidor no settings.ini e inicia o jogo.
 */
public final class ServerConnector {

    private ServerConnector() { }

    /**
     * Returns true only after the game activity has been started. False means the caller stays on
     * its screen after a toast. KeyboardGuard.beforeLaunch runs first, even on paths that return
     * false.
     */
    public static boolean connect(Activity activity, SAMPServerInfo server) {
        KeyboardGuard.beforeLaunch(activity);

        File settingsFile = new File(activity.getExternalFilesDir(null) + "/SAMP/settings.ini");
        if (settingsFile.exists()) {
            try {
                Wini wini = new Wini(settingsFile);
                wini.put("client", "host", server.getAddress());
                wini.put("client", "port", server.getPort());
                // store writes back to the same file the Wini was loaded from.
                wini.store();
            } catch (IOException ex) {
                // A failed write is logged and stops the launch.
                ex.printStackTrace();
                Toast.makeText(
                        activity,
                        "Could not save the server settings. Please, try again.",
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }

        File oldString = new File(activity.getExternalFilesDir(null) + "/Text/american.dxt");
        File newTexture = new File(activity.getExternalFilesDir(null) + "/Textures/fonts/RussianFont.png");

        // Either file is enough: for example, with only RussianFont.png present the launch still
        // proceeds.
        if (oldString.exists() || newTexture.exists()) {
            MaximoMusic.get(activity).enterGameMode();
            activity.startActivity(new Intent(activity, SAMP.class));
            // Finishing the launcher means pressing Back in the game does not return to this
            // activity.
            activity.finish();
            return true;
        }
        Toast.makeText(
                activity,
                "Some important files in your modified data are missing, such as \"Text\" and " +
                        "\"Textures\". " +
                        "Please, fix it and after try again. ( You can get that files in my " +
                        "discord channel )",
                Toast.LENGTH_LONG).show();
        return false;
    }
}
