package com.meldarex.mobile.game.ui.mz;

import java.nio.charset.StandardCharsets;

/**
 * Нативные мосты настроек. Вне игры и без нативной библиотеки вызовы
 * ничего не делают.
 */
final class MzSettingsNative {
	/**
	 * Setting ids passed to nativeEngineGet and nativeEngineSet.
	 */
	static final int STEER = 3;
	static final int SFX = 11;
	static final int RADIO = 12;
	static final int INVERT = 15;
	static final int VIBRATION = 29;

	private MzSettingsNative() {
	}

	/** Текущее значение настройки движка или -1 вне игры и без нативного моста. */
	static int engine(int id) {
		// -1 means no value: either not in game or the native library is not linked.
		if (!MzGameUi.inGame()) return -1;
		try {
			return nativeEngineGet(id);
		} catch (UnsatisfiedLinkError e) {
			return -1;
		}
	}

	/** Применяет значение настройки движка. */
	static void setEngine(int id, int value) {
		if (!MzGameUi.inGame()) return;
		try {
			nativeEngineSet(id, value);
		} catch (UnsatisfiedLinkError ignore) {
		}
	}

	/** Передаёт нативному слою GUI тег в UTF-8 и значение. */
	static void gui(String tag, int on) {
		if (!MzGameUi.inGame()) return;
		try {
			// The tag must be non-null. It is sent as UTF-8 bytes.
			nativeGui(tag.getBytes(StandardCharsets.UTF_8), on);
		} catch (UnsatisfiedLinkError ignore) {
		}
	}

	/** Перезагружает графику в нативном слое. */
	static void gfxReload() {
		if (!MzGameUi.inGame()) return;
		try {
			nativeGfxReload();
		} catch (UnsatisfiedLinkError ignore) {
		}
	}

	private static native void nativeGui(byte[] tag, int on);

	private static native int nativeEngineGet(int type);

	private static native void nativeEngineSet(int type, int value);

	private static native int nativeGfxPreset();

	private static native void nativeGfxReload();
}
