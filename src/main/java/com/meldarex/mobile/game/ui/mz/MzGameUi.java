/*
 * Routes game windows between native code and Android views: background native threads hand in
 * window commands, and the UI thread opens, updates or closes screen objects, while player actions
 * go back to native code. fromNative decides whether a command belongs here (by registered name,
 * an open window's name, or a payload "tpl" template) and posts it to apply, which also serves
 * local preview calls. apply keeps a stack of open screens plus a concurrent name set that
 * background threads can check. attach or attachPreview must run first, since it builds the view
 * layers and resets that state. sNative switches send, log, ping and serverUi between native calls
 * and preview behaviour.
 */
package com.meldarex.mobile.game.ui.mz;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meldarex.mobile.game.ui.inventory.InvScreens;
import com.meldarex.mobile.game.ui.mz.autosalon.MzAutosalonScreen;
import com.meldarex.mobile.game.ui.mz.autosalon.MzGarageScreen;
import com.meldarex.mobile.game.ui.mz.autosalon.MzTestDriveScreen;
import com.meldarex.mobile.game.ui.shop.MzShopScreen;
import com.meldarex.mobile.game.ui.usermenu.UmScreens;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Игровые UI-окна: открытие, обновление и закрытие экранов по командам
 * из натива или локально (превью), а также отправка действий игрока обратно.
 */
public final class MzGameUi {

	private static final String TAG = "MzGameUi";

	/** Зарегистрированные экраны по имени. */
	public interface Factory { MzGameScreen create(); }
	/**
	 * Concurrent maps because fromNative reads them on a background thread; a later put under the
	 * same name replaces the earlier factory.
	 */
	private static final Map<String, Factory> SCREENS = new ConcurrentHashMap<>();
	/** Шаблоны: tpl из payload → фабрика. */
	private static final Map<String, Factory> TEMPLATES = new ConcurrentHashMap<>();
	/** Имена открытых окон — для быстрого «это окно наше или нет». */
	private static final Set<String> OPEN_NAMES = Collections.newSetFromMap(new ConcurrentHashMap<>());

	static {
		// Runs once on class load; templates are consulted only for names missing from SCREENS.
		SCREENS.put("pause", MzPauseScreen::new);
		SCREENS.put("interact", MzInteractScreen::new);
		SCREENS.put("death", MzDeathScreen::new);
		SCREENS.put("settings", MzSettingsScreen::new);
		SCREENS.put("tablet", MzTabletScreen::new);
		UmScreens.registerAll();
		SCREENS.put("tuning", MzTuningScreen::new);
		SCREENS.put("tundrive", MzTuneDriveScreen::new);
		SCREENS.put("pts", MzPtsScreen::new);
		SCREENS.put("autosalon", MzAutosalonScreen::new);
		SCREENS.put("testdrive", MzTestDriveScreen::new);
		SCREENS.put("garage", MzGarageScreen::new);
		InvScreens.registerAll();
		SCREENS.put("shop", MzShopScreen::new);
		TEMPLATES.put("list", MzListScreen::new);
		TEMPLATES.put("pay", MzPayScreen::new);
	}

	/**
	 * Stays null until build runs; fromNative and apply ignore commands until then.
	 */
	private static Activity sActivity;
	private static MzNotify sNotify;
	private static FrameLayout sScreens;
	/** Открытые окна в порядке открытия: верхнее — последнее. */
	private static final ArrayList<MzGameScreen> sOpen = new ArrayList<>();
	/**
	 * Every background entry point posts through this main-looper handler, so sOpen, a plain list,
	 * is touched only on the UI thread.
	 */
	private static final Handler sMain = new Handler(Looper.getMainLooper());
	/** true если нативная .so подгрузилась (в превью — false). */
	private static boolean sNative;

	private MzGameUi() {}

	public static void register(String widgetName, Factory factory) {
		// Null arguments are silently ignored; re-registering a name replaces its factory.
		if (widgetName == null || factory == null) return;
		SCREENS.put(widgetName, factory);
	}

	public static boolean isRegistered(String widgetName) {
		return SCREENS.containsKey(widgetName);
	}

	/**
	 * Боевой вход: поднимает слой экранов поверх контент-вью и подключает натив.
	 */
	public static void attach(Activity activity) {
		// Layers are built before loading native code, so toasts and local screens still work if
		// the library link fails; sNative is then not set true here.
		build(activity);
		try {
			nativeInit();
			sNative = true;
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "натив окон не найден: " + e.getMessage());
		}
	}

	/** Холостой запуск для превью экранов без игры. */
	static void attachPreview(Activity activity) {
		build(activity);
		sNative = false;
	}

	private static void build(Activity activity) {
		sActivity = activity;
		// Clears the stack without hiding screens already attached; each call adds a fresh root
		// through addContentView.
		sOpen.clear();
		OPEN_NAMES.clear();
		FrameLayout root = new FrameLayout(activity);
		// The root does not consume touches, so taps outside screens reach the content beneath.
		root.setClickable(false);
		root.setFocusable(false);
		sScreens = new FrameLayout(activity);
		sScreens.setClickable(false);
		root.addView(sScreens, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Тосты — отдельный ярус поверх экранов.
		FrameLayout notifyLayer = new FrameLayout(activity);
		notifyLayer.setClickable(false);
		// Added after sScreens, so FrameLayout draws toasts above every screen.
		root.addView(notifyLayer, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		sNotify = new MzNotify(activity, notifyLayer);
		activity.addContentView(root, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Фоновый поток: приём команды окна, обработка — на UI-потоке.
	 *  true — окно наше (или его JSON не разобран), false — не наше. */
	static boolean fromNative(byte[] name, byte[] action, byte[] payload) {
		// Null arrays become empty strings before any checks.
		String widgetName = utf8(name);
		String actionName = utf8(action);
		String payloadJson = utf8(payload);
		// Before build, every command is reported as not ours.
		if (sActivity == null) return false;
		// OPEN_NAMES covers windows opened through a template, so their later update and close
		// still arrive.
		boolean handles = SCREENS.containsKey(widgetName) || OPEN_NAMES.contains(widgetName);
		// Example: name "bank" is unregistered but payload {"tpl":"pay",...} matches a template,
		// so handles becomes true; unparsable JSON returns true with nothing posted, so the
		// command is consumed and dropped.
		if (!handles && payloadJson.startsWith("{")) try {
			JSONObject probe = new JSONObject(payloadJson);
			handles = TEMPLATES.containsKey(probe.optString("tpl"));
		} catch (Exception e) {
			log(3, "экран " + widgetName + ": JSON не разобран - " + e.getMessage());
			return true;
		}
		if (!handles) {
			return false; // не наш экран
		}
		// apply runs later on the UI thread, so the window state may have changed since the check
		// above.
		sMain.post(() -> apply(widgetName, actionName, payloadJson));
		return true;
	}

	/** Фоновый поток: отдать тост на UI-поток. */
	static void notifyFromNative(int id, byte[] text, int durationMs) {
		String s = utf8(text);
		// sNotify is checked inside the posted task, when it actually runs.
		sMain.post(() -> { if (sNotify != null) sNotify.show(id, s, durationMs); });
	}

	/** Фоновый поток: закрыть окна на UI-потоке (при true локальные остаются). */
	static void closeAllFromNative(boolean mapLoadOnly) {
		sMain.post(() -> closeAll(mapLoadOnly));
	}

	// --- UI-поток --------------------------------------------------------

	/** Единая точка: и нативные, и локальные действия (превью). */
	public static void apply(String name, String action, String payloadJson) {
		if (sActivity == null || sScreens == null) return;
		MzGameScreen live = find(name);
		// Close for a name with no open window does nothing.
		if ("close".equals(action)) {
			if (live != null) closeLocal(live);
			return;
		}
		// Any other action on a live window updates it instead of opening a second copy.
		if ("update".equals(action) && live == null) {
			return; // окно уже закрыто — обновлению не на что лечь
		}
		JSONObject data;
		try {
			// Null or empty payload becomes an empty object.
			data = payloadJson == null || payloadJson.isEmpty()
					? new JSONObject() : new JSONObject(payloadJson);
		} catch (Exception e) {
			log(3, "экран " + name + ": JSON не разобран - " + e.getMessage());
			return;
		}
		if (live != null) {
			// Screen exceptions are caught so one faulty screen cannot break the dispatcher.
			try {
				live.onData(data, true);
			} catch (Throwable e) {
				log(3, "экран " + name + ": обновление не легло - " + e);
			}
			return;
		}
		Factory factory = SCREENS.get(name);
		// Неизвестное имя — ищем шаблон по tpl.
		if (factory == null) factory = TEMPLATES.get(data.optString("tpl"));
		if (factory == null) {
			log(2, "незнакомый экран " + name);
			return;
		}
		MzGameScreen screen = factory.create();
		try {
			// If attach fails the screen never enters the stack.
			screen.attach(sActivity, name, sScreens);
		} catch (Throwable e) {
			log(3, "экран " + name + " не создался: " + e);
			return;
		}
		// Stack and name set are updated before onData, so find sees the screen during its own
		// data load; it is shown even if onData threw.
		sOpen.add(screen);
		OPEN_NAMES.add(name);
		try {
			screen.onData(data, false);
		} catch (Throwable e) {
			log(3, "экран " + name + ": данные не легли - " + e);
		}
		screen.show();
		log(1, "экран " + name + " показан");
	}

	/** Локальное открытие без сервера (превью): тот же путь через apply. */
	public static void openLocal(String name, String payloadJson) {
		// Null payload is sent on as "", which apply turns into an empty object.
		apply(name, "open", payloadJson == null ? "" : payloadJson);
	}

	/** Аппаратная Назад: верхнее окно в стеке. */
	public static boolean onBack() {
		// false tells the caller no window took Back, so default handling can proceed.
		if (sOpen.isEmpty()) return false;
		MzGameScreen top = sOpen.get(sOpen.size() - 1);
		// A screen that returns false from onBack is asked to close.
		if (!top.onBack()) top.requestClose();
		return true;
	}

	/** true, если открыто хоть одно окно. */
	public static boolean anyOpen() {
		return !sOpen.isEmpty();
	}

	static MzGameScreen find(String name) {
		// Searches from the top, so the newest window wins when names repeat.
		for (int i = sOpen.size() - 1; i >= 0; i--) {
			if (sOpen.get(i).name().equals(name)) return sOpen.get(i);
		}
		return null;
	}

	/** Закрыть все окна, кроме keep: локальные — сразу, остальные — запросом. */
	static void closeOthers(MzGameScreen keep) {
		// Iterates over a copy because closeLocal removes entries from sOpen.
		for (MzGameScreen s : new ArrayList<>(sOpen)) {
			if (s == keep) continue;
			// Local screens close at once; others get requestClose and are removed later by their
			// own close.
			if (s.isLocal()) closeLocal(s);
			else s.requestClose();
		}
	}

	static void closeLocal(MzGameScreen screen) {
		// A screen already gone from the stack returns here without being hidden again.
		if (!sOpen.remove(screen)) return;
		// Имя освобождаем только когда его не носит ни один открытый экран.
		if (find(screen.name()) == null) {
			OPEN_NAMES.remove(screen.name());
		}
		screen.hide();
	}

	private static void closeAll(boolean mapLoadOnly) {
		// Walks down from the top; removing index i shifts only entries already visited, so the
		// loop stays valid.
		for (int i = sOpen.size() - 1; i >= 0; i--) {
			MzGameScreen s = sOpen.get(i);
			if (mapLoadOnly && s.isLocal()) continue;
			closeLocal(s);
		}
	}

	// --- наверх к серверу -----------------------------------------------

	/** Действие игрока по окну. Без натива (превью) — только в лог. */
	static void send(String name, String action, String payloadJson) {
		// In preview, actions only reach Logcat.
		if (!sNative) {
			Log.i(TAG, "превью: " + name + "|" + action + "|" + payloadJson);
			return;
		}
		try {
			// A null payload is sent as empty bytes.
			nativeAction(bytes(name), bytes(action), bytes(payloadJson == null ? "" : payloadJson));
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "nativeAction: " + e.getMessage());
		}
	}

	static void notify(int id, String text, int durationMs) {
		// Reads the field once into a local before the null check.
		MzNotify notify = sNotify;
		if (notify != null) notify.show(id, text, durationMs);
	}

	static int ping() {
		// Preview returns a fixed value; a missing native symbol returns -1.
		if (!sNative) return 0x2C;
		try {
			return nativePing();
		} catch (UnsatisfiedLinkError e) {
			return -1;
		}
	}

	static boolean serverUi() {
		// Preview reports true; a missing native symbol reports false.
		if (!sNative) return true;
		try {
			return nativeServerUi();
		} catch (UnsatisfiedLinkError e) {
			return false;
		}
	}

	// --- общие утилиты ---------------------------------------------------

	static void log(int sev, String msg) {
		// Always logs to Logcat; also forwards with severity when native is loaded.
		Log.i(TAG, msg);
		if (sNative) {
			try { nativeLog(sev, bytes(msg)); } catch (UnsatisfiedLinkError ignored) {}
		}
	}

	/** Превью экранов без игры. */
	public static void preview(Activity activity, String name) {
		// Replaces the content view with a plain backdrop, then builds the window layers over it.
		View empty = new View(activity);
		empty.setBackgroundColor(0xFF3A4A3A);
		activity.setContentView(empty);
		attachPreview(activity);
		switch (name) {
			case "pause_exit":
				openLocal("pause", "{\"confirm\":\"exit\"}");
				break;
			case "pause_support":
				openLocal("pause", "{\"confirm\":\"support\"}");
				break;
			case "list":
				openLocal("jobs", MzListScreen.demo(8));
				break;
			case "death":
				openLocal("death", MzDeathScreen.demo());
				break;
			case "interact":
				openLocal("interact", MzInteractScreen.demo());
				break;
			case "uitest":
				openLocal("uitest", MzListScreen.demo(50));
				break;
			case "tuning":
				openLocal("tuning", MzTuningScreen.demo());
				break;
			case "pay":
				// "bank" is unregistered, so it opens through the "pay" template named in its
				// payload.
				openLocal("bank",
						"{\"tpl\":\"pay\",\"title\":\"Перевод\",\"nick\":\"Ivan_Petrov\",\"pid\":12,"
								+ "\"sum\":2300,\"text\":\"За ремонт машины\",\"ok\":\"Перевести\",\"ref\":\"t1\"}");
				break;
			case "notify":
				notify(MzNotify.OK, "Скин куплен и надет", 60_000);
				notify(MzNotify.ERROR, "Не хватает денег: нужно 2 300 ₽", 60_000);
				notify(MzNotify.MONEY, "+2 300 ₽", 60_000);
				break;
			default:
				// "имя@таб" → открыть экран сразу с нужным табом.
				int at = name.indexOf('@');
				if (at > 0) {
					openLocal(name.substring(0, at),
							"{\"tab\":\"" + name.substring(at + 1) + "\"}");
				} else {
					openLocal(name, "");
				}
		}
	}

	/**
	 * All native strings cross as UTF-8 bytes in both directions.
	 */
	static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }
	static String utf8(byte[] b) { return b == null ? "" : new String(b, StandardCharsets.UTF_8); }

	static Activity activity() { return sActivity; }
	static boolean inGame() { return sNative; }

	/**
	 * Calls to these methods go through try/catch for UnsatisfiedLinkError, so a missing library
	 * degrades rather than crashes.
	 */
	private static native void nativeAction(byte[] name, byte[] action, byte[] payload);

	private static native void nativeInit();

	private static native void nativeLog(int sev, byte[] msg);

	private static native int nativePing();

	private static native int nativeRole();

	private static native boolean nativeServerUi();
}
