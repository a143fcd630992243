package com.meldarex.mobile;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import samp.launcher.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Test helper: the game folder (Config.GAME_PATH) on external storage, new for each test. */
public final class TestStorage {
    private TestStorage() {}

    public static File gameFolder() throws IOException {
        // one storage folder for every test: FileProvider keeps the roots it first saw
        ShadowEnvironment.setExternalStorageDirectory(new File("target/external-storage").getAbsoluteFile().toPath());
        File game = new File(Environment.getExternalStorageDirectory(), "game");
        if (game.exists()) {
            try (Stream<Path> files = Files.walk(game.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Config.GAME_PATH = game.getAbsolutePath() + "/";
        Utils.ensureSettingsFile();
        return game;
    }
}
