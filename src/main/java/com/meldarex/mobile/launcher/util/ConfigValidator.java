package com.meldarex.mobile.launcher.util;

import android.content.Context;
import android.util.Log;

import com.meldarex.mobile.launcher.pack.IniFix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Confere os arquivos de configuracao do jogo e restaura do APK (assets) os que faltam
 * ou estao quebrados.
 */
public final class ConfigValidator {

	private static final String TAG = "MxConfig";

	/** Caminhos relativos a pasta externa do app, iguais aos dos assets. */
	private static final String[] CONFIGS = { "SAMP/settings.ini" };

	private ConfigValidator() {}

	public static void validateConfigFiles(Context context) {
		File root = context.getExternalFilesDir(null);
		if (root == null) return;
		for (String name : CONFIGS) {
			File file = new File(root, name);
			if (valid(file)) continue;
			try (InputStream in = context.getAssets().open(name)) {
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				}
				Log.i(TAG, name + " restaurado do APK");
			} catch (IOException e) {
				Log.w(TAG, name + " nao restaurado: " + e);
			}
		}
	}

	private static boolean valid(File file) {
		try {
			return file.isFile() && IniFix.looksValid(
					new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return false;
		}
	}
}
