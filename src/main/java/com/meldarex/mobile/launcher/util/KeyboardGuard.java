/*
 * Checks and repairs the game's settings.ini before launch so that gui/androidkeyboard matches the
 * wanted value, and records Android input-method details in a Report. check lists enabled
 * keyboards and restores a missing or unreadable ini through ConfigValidator after moving the
 * broken copy aside. It then rewrites the key if it differs and rereads the file to confirm.
 * beforeLaunch keeps the result for last() and shows a toast when the ini could not be made right.
 */
package com.meldarex.mobile.launcher.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.meldarex.mobile.launcher.pack.IniFix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class KeyboardGuard {

	/**
	 * Most recent report from beforeLaunch, and null until it first runs. It is volatile so a read
	 * from another thread sees the latest assignment.
	 */
	private static volatile Report last;

	private KeyboardGuard() {}

	public static void beforeLaunch(Activity activity) {
		try {
			last = check(activity);
			if (!last.iniOk) {
				Toast.makeText(activity,
						"Não foi possível gravar o settings.ini. Use CORREÇÕES > Exportar relatório.",
						Toast.LENGTH_LONG).show();
			}
		} catch (RuntimeException ignored) {
		}
	}

	public static Report check(Context context) {
		final Report report = new Report();
		final Context app = context.getApplicationContext();

		analyzeIme(app, report);

		// The game's own keyboard is used, so the Android keyboard stays off.
		report.wanted = "0"; 

		final File extDir = app.getExternalFilesDir(null);
		if (extDir == null) {
			report.notes.add("armazenamento do app indisponivel");
			report.iniOk = false;
			return report;
		}
		final File iniFile = new File(extDir, "SAMP/settings.ini");

		String ini = read(iniFile);
		if (ini == null || !IniFix.looksValid(ini)) {
			if (iniFile.exists()) {
				// Any earlier .bad copy is deleted so the rename has a free target. If the rename
				// still fails, the broken file is removed so the restore can write a fresh one.
				File bad = new File(iniFile.getPath() + ".bad");
				bad.delete();
				if (iniFile.renameTo(bad)) {
					report.notes.add("settings.ini quebrado guardado como settings.ini.bad");
				} else {
					iniFile.delete();
				}
			}
			// Restores the file, then reads it again; the next block validates the result instead
			// of assuming the restore worked.
			ConfigValidator.validateConfigFiles(app);
			ini = read(iniFile);
			report.iniRestored = true;
			report.notes.add("settings.ini ausente/quebrado: restaurado do APK");
		}

		if (ini != null && IniFix.looksValid(ini)) {
			final String value = IniFix.read(ini, "gui", "androidkeyboard");
			final boolean isOn = IniFix.asBool(value, false);
			// wanted is "0" at this point, so any value IniFix reads as true triggers a rewrite;
			// false is the fallback passed in for missing values.
			final boolean wanted = "1".equals(report.wanted);
			if (isOn != wanted) {
				String fixed = IniFix.enforce(ini, "gui", "androidkeyboard", report.wanted);
				if (write(iniFile, fixed)) {
					report.iniFixed = true;
					report.notes.add("androidkeyboard ajustado para " + report.wanted +
							" (teclado nativo do jogo)");
				} else {
					report.notes.add("falha ao gravar settings.ini");
				}
				// Reread after the write attempt, whether it succeeded or not, so iniOk reflects
				// what is on disk.
				ini = read(iniFile);
			}
			report.iniOk = ini != null && IniFix.asBool(
					IniFix.read(ini, "gui", "androidkeyboard"), false) == wanted;
		} else {
			report.iniOk = false;
			report.notes.add("nao foi possivel restaurar settings.ini");
		}

		return report;
	}

	/**
	 * Fills keyboards, defaultIme, imeKnown and imeOk. imeOk becomes false only when the list was
	 * obtained and is empty; a missing service leaves imeKnown false and imeOk true. Runtime
	 * errors become a note rather than failing the whole check.
	 */
	private static void analyzeIme(Context app, Report report) {
		try {
			InputMethodManager imm =
					(InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				List<InputMethodInfo> enabled = imm.getEnabledInputMethodList();
				if (enabled != null) {
					for (InputMethodInfo info : enabled) {
						report.keyboards.add(info.getPackageName());
					}
					report.imeKnown = true;
				}
			}
			String def = Settings.Secure.getString(app.getContentResolver(),
					Settings.Secure.DEFAULT_INPUT_METHOD);
			report.defaultIme = def == null ? "" : def;
			if (report.imeKnown && report.keyboards.isEmpty()) {
				report.imeOk = false;
				report.notes.add("nenhum teclado do Android ativo");
			}
		} catch (RuntimeException e) {
			report.notes.add("nao foi possivel listar teclados: " + e);
		}
	}

	public static void openInputSettings(Activity activity) {
		try {
			activity.startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Returns the file as UTF-8 text, or null when it is not a regular file or cannot be read.
	 */
	private static String read(File file) {
		try {
			if (file.isFile()) {
				return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			}
		} catch (IOException | RuntimeException ignored) {
		}
		return null;
	}

	// Writes to a temporary file first, then swaps it in place of the target.
	private static boolean write(File file, String content) {
		final File tmp = new File(file.getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
			out.getFD().sync();
		} catch (IOException e) {
			tmp.delete();
			return false;
		}
		// The target is deleted first so renameTo has a free destination; if the rename fails, the
		// temp file is removed and false is returned.
		file.delete();
		if (tmp.renameTo(file)) return true;
		tmp.delete();
		return false;
	}

	public static Report last() {
		return last;
	}

	public static final class Report {
		public boolean iniOk;
		public boolean iniFixed;
		public boolean iniRestored;
		public final List<String> notes = new ArrayList<>();
		public final List<String> keyboards = new ArrayList<>();
		public String defaultIme = "";
		public boolean imeOk = true;
		public boolean imeKnown = false;
		public String wanted = "1";

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("settings.ini: ")
					.append(iniOk ? "OK (androidkeyboard=" + wanted + ")" : "PROBLEMA")
					.append(iniRestored ? " [restaurado do APK]" : "")
					.append(iniFixed ? " [corrigido]" : "")
					.append("\nteclado padrao do Android: ")
					.append(defaultIme.isEmpty() ? "(nenhum)" : defaultIme)
					.append("\nteclados ativos: ")
					.append(keyboards.isEmpty() ? "(nenhum)" : keyboards.toString())
					.append('\n');
			for (String note : notes) sb.append("  - ").append(note).append('\n');
			return sb.toString();
		}
	}
}
