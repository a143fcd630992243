/*
 * Keeps the pause-menu settings in four categories, each stored as a JSON array of Param objects
 * in its own file under the app's external files directory. load reads a category, writing the
 * built-in defaults to the file first if it is missing, then overlays the saved choices onto fresh
 * defaults and writes the result back. Selecting or setting a value goes through push, which sends
 * the id and value to the native updateMenuParam and then applies the keyboard flag and chat
 * settings on the Java side. The three audio sliders are not pushed one by one; pushAudio scales
 * the effects and radio volumes by the master volume. loadAll replays every saved setting.
 */
package com.meldarex.mobile.game.ui.pause;

import android.app.Activity;
import android.util.Log;

import com.meldarex.mobile.game.SAMP;
import com.meldarex.mobile.game.ui.ChatWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameSettings {

	private static final String TAG = "SAMP.GameSettings";

	/**
	 * These ids are the paramId sent to updateMenuParam and the key reconcile uses to match saved
	 * entries with defaults.
	 */
	public static final int PARAM_CONFIGURATION_BY_SENSORS = 0;

	public static final int PARAM_TOUCH_STEERING_WHEEL = 1;

	public static final int PARAM_ACCELEROMETER = 2;

	public static final int PARAM_REVERSE_VIEW = 3;

	public static final int PARAM_BRIGHTNESS = 4;

	public static final int PARAM_DISPLAY_SPECIAL_EFFECTS = 5;

	public static final int PARAM_RESOLUTION = 6;

	public static final int PARAM_DRAWING_RANGE = 7;

	public static final int PARAM_RADIO_SPECIAL_EFFECTS = 8;

	public static final int PARAM_RADIO_RADIO = 9;

	public static final int PARAM_SURROUND_SOUND = 10;

	public static final int PARAM_CAMERA_HEIGHT = 11;

	public static final int PARAM_VIBRATION = 12;

	public static final int PARAM_CAR_REFLECTION = 13;

	public static final int PARAM_ALL_SHADOW = 14;

	public static final int PARAM_MASTER_VOLUME = 15;

	public static final int PARAM_CHAT_FONT_SIZE = 16;

	public static final int PARAM_KEYBOARD_TYPE = 17;

	public static final int PARAM_CHAT_MESSAGES = 18;

	public static final int PARAM_FPS_DISPLAY = 19;

	public static final int PARAM_TIMESTAMP = 20;
	public static final int PARAM_ASPECT_RATIO = 21;

	/**
	 * Within this class only TYPE_SEEKBAR changes behaviour: reconcile clamps a slider's value
	 * instead of restoring a selected option index.
	 */
	public static final int TYPE_BUTTON = 0;

	public static final int TYPE_CHECKBOX = 1;

	public static final int TYPE_SEEKBAR = 2;

	/**
	 * Any value outside these four falls through to the game category in fileFor and defaultsFor.
	 */
	public static final int CATEGORY_CONTROL = 0;
	public static final int CATEGORY_GRAPHIC = 1;
	public static final int CATEGORY_AUDIO = 2;
	public static final int CATEGORY_GAME = 3;

	private static final String FILE_CONTROL = "control_settings.json";
	private static final String FILE_GRAPHIC = "graphic_settings.json";
	private static final String FILE_AUDIO = "audio_settings.json";
	private static final String FILE_GAME = "game_settings.json";

	/**
	 * Used only to locate the external files directory for reading and writing the JSON files.
	 */
	private final Activity activity;

	public GameSettings(Activity activity) {
		this.activity = activity;
	}

	/**
	 * One choice of a Param: for option lists each Deep is a selectable entry whose value is
	 * pushed when it is chosen, while a slider holds a single Deep carrying the current value and
	 * its bounds.
	 */
	public static class Deep {

		public String name;

		public int value;

		public boolean isActive = false;
		/**
		 * Null bounds mean the value is not clamped on that side; toJson omits them and fromJson
		 * leaves them null.
		 */
		public Integer minValue = null;
		public Integer maxValue = null;

		public Deep(String name, int value) {
			this.name = name;
			this.value = value;
		}

		public Deep(String name, int value, boolean isActive) {
			this(name, value);
			this.isActive = isActive;
		}

		public Deep(String name, int value, boolean isActive, int min, int max) {
			this(name, value, isActive);
			this.minValue = min;
			this.maxValue = max;
		}
	}

	public static class Param {

		/**
		 * -1 marks an entry with no native id: select and setValue never push it, and reconcile
		 * never matches it.
		 */
		public int paramId = -1;

		public int type;

		public String title;

		public final List<Deep> deeps = new ArrayList<>();

		public Param(int id, int type, String title, Deep... values) {
			this.paramId = id;
			this.type = type;
			this.title = title;
			for (int i = 0; i < values.length; i++) {
				deeps.add(values[i]);
			}
		}

		/**
		 * Returns the first active option, or null when none is active; loadAll, pushAudio and
		 * pushClientSettings skip a Param in that case.
		 */
		public Deep active() {
			for (Deep deep : deeps) {
				if (deep.isActive) {
					return deep;
				}
			}
			return null;
		}

		/**
		 * Options are compared by identity, so passing a Deep that is not in this list leaves
		 * every option inactive while its value is still pushed.
		 */
		public void select(Deep deep) {
			for (Deep other : deeps) {
				other.isActive = other == deep;
			}
			if (paramId >= 0) {
				GameSettings.push(paramId, deep.value);
			}
		}

		/**
		 * Slider path: the first Deep's bounds clamp the value, so on DRAW DISTANCE (15..100)
		 * setValue(5) stores and pushes 15; an empty list is a no-op.
		 */
		public void setValue(int value) {
			if (deeps.isEmpty()) {
				return;
			}
			Deep deep = deeps.get(0);
			if (deep.minValue != null && value < deep.minValue) {
				value = deep.minValue;
			}
			if (deep.maxValue != null && value > deep.maxValue) {
				value = deep.maxValue;
			}
			deep.value = value;
			deep.isActive = true;
			if (isAudio()) {
				return; // audio applied by the composed pushAudio()
			}
			if (paramId >= 0) {
				GameSettings.push(paramId, value);
			}
		}

		/**
		 * Membership here decides which Params setValue and loadAll leave for pushAudio.
		 */
		boolean isAudio() {
			return paramId == PARAM_MASTER_VOLUME
					|| paramId == PARAM_RADIO_SPECIAL_EFFECTS
					|| paramId == PARAM_RADIO_RADIO;
		}
	}

	/**
	 * The native call comes first; an UnsatisfiedLinkError from an unloaded library is logged and
	 * swallowed, so the Java-side settings still apply.
	 */
	private static void push(int id, int value) {
		try {
			updateMenuParam(id, value);
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "updateMenuParam unresolved: " + e.getMessage());
		}
		applyJavaSide(id, value);
	}

	// Applies the keyboard and chat settings on the Java side. Reached by every push().
	private static void applyJavaSide(int id, int value) {
		// The keyboard flag is set before the SAMP and chat checks, so isAndroidKeyboard follows
		// the choice even when no chat window exists yet.
		if (id == PARAM_KEYBOARD_TYPE) {
			sAndroidKeyboard = value != 0;
		}
		SAMP samp = SAMP.getInstance();
		if (samp == null) {
			return;
		}
		ChatWindow chat = samp.getChat();
		if (chat == null) {
			return;
		}
		// If SAMP or its chat is absent, font size and message count are not applied here; a later
		// pushClientSettings or loadAll sends them again.
		if (id == PARAM_CHAT_FONT_SIZE) {
			chat.setFontSizeSp(value);
		} else if (id == PARAM_CHAT_MESSAGES) {
			chat.setMaxMessages(value);
		}
	}

	/**
	 * Reading, reconciling and rewriting happen on every call, so each load also writes the
	 * category file to disk.
	 */
	public List<Param> load(int category) {
		List<Param> saved = fromJson(readOrSeed(fileFor(category)), category);
		// An empty list comes from an unreadable file, empty content, a JSON error or an empty
		// array; fresh defaults are returned then and the file is not rewritten.
		if (saved.isEmpty()) {
			return defaultsFor(category);
		}
		saved = reconcile(saved, defaultsFor(category));
		save(category, saved); // persist upgrades + discard stale options
		return saved;
	}

	/**
	 * Per-id upgrade: each value present in the current build's defaults is
	 * overlaid with the saved selection; anything else stays at its default
	 * (new options and newly-valid choices). Options dropped from the defaults
	 * are discarded naturally because the result is built from the defaults.
	 */
	private static List<Param> reconcile(List<Param> saved, List<Param> defaults) {
		for (Param d : defaults) {
			Param s = null;
			for (Param candidate : saved) {
				// Only ids of 0 or more match, so the id -1 control layout button always keeps its
				// default.
				if (candidate.paramId == d.paramId && candidate.paramId >= 0) {
					s = candidate;
					break;
				}
			}
			if (s == null || s.deeps.isEmpty() || d.deeps.isEmpty()) {
				continue;
			}
			// Slider values are clamped to the defaults' bounds, not the saved ones: a saved chat
			// font size of 30 becomes 24 under 8..24.
			if (d.type == TYPE_SEEKBAR) {
				Deep dv = d.deeps.get(0);
				int v = s.deeps.get(0).value;
				if (dv.minValue != null && v < dv.minValue) {
					v = dv.minValue;
				}
				if (dv.maxValue != null && v > dv.maxValue) {
					v = dv.maxValue;
				}
				dv.value = v;
				dv.isActive = true;
				continue;
			}
			// Option lists are restored by position, not by value: the index of the first active
			// saved option is copied across.
			int selected = -1;
			for (int i = 0; i < s.deeps.size(); i++) {
				if (s.deeps.get(i).isActive) {
					selected = i;
					break;
				}
			}
			// When no saved option is active, the default selection stays as it is.
			if (selected < 0) {
				continue;
			}
			// An index beyond the current list snaps to its last option, e.g. saved index 4
			// against three defaults selects index 2.
			if (selected >= d.deeps.size()) {
				selected = d.deeps.size() - 1;
			}
			for (int i = 0; i < d.deeps.size(); i++) {
				d.deeps.get(i).isActive = (i == selected);
			}
		}
		return defaults;
	}

	public void save(int category, List<Param> params) {
		writeFile(fileFor(category), toJson(params));
	}

	public void resetToDefaults(int category) {
		save(category, defaultsFor(category));
	}

	/**
	 * Resolves to SAMP/<name> inside the directory returned by getExternalFilesDir(null).
	 */
	private File fileHandle(String name) {
		return new File(activity.getExternalFilesDir(null), "SAMP/" + name);
	}

	private String readOrSeed(String filename) {
		File f = fileHandle(filename);
		// A missing file is seeded with the matching defaults before the read, so a first load
		// parses those defaults rather than nothing.
		if (!f.exists()) {
			writeFile(filename, toJson(defaultsForFile(filename)));
		}
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				byte[] buf = new byte[in.available()];
				int length = in.read(buf);
				// A read of zero bytes yields an empty string, which fromJson turns into an empty
				// list.
				return (length > 0) ? new String(buf, 0, length, StandardCharsets.UTF_8) : "";
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "read " + filename + " failed: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Creates the SAMP directory when needed; a write failure is only logged, so callers cannot
	 * tell that the data was not stored.
	 */
	private void writeFile(String filename, String content) {
		File f = fileHandle(filename);
		File parent = f.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write(content.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "write " + filename + " failed: " + e.getMessage());
		}
	}

	private static String toJson(List<Param> params) {
		JSONArray arr = new JSONArray();
		try {
			for (Param p : params) {
				JSONObject po = new JSONObject();
				po.put("paramId", p.paramId);
				po.put("type", p.type);
				po.put("title", p.title);
				JSONArray darr = new JSONArray();
				for (Deep d : p.deeps) {
					JSONObject dj = new JSONObject();
					dj.put("name", d.name);
					dj.put("value", d.value);
					dj.put("isActive", d.isActive);
					// Bounds are written only when set, which lets fromJson's has() checks restore
					// null for unbounded sides.
					if (d.minValue != null) {
						dj.put("minValue", d.minValue.intValue());
					}
					if (d.maxValue != null) {
						dj.put("maxValue", d.maxValue.intValue());
					}
					darr.put(dj);
				}
				po.put("deeps", darr);
				arr.put(po);
			}
		} catch (Exception e) {
			Log.e(TAG, "toJson failed: " + e.getMessage());
		}
		return arr.toString();
	}

	/**
	 * Missing fields fall back to paramId -1, TYPE_CHECKBOX, empty strings, 0 and inactive; any
	 * exception drops the whole list, sending load to defaults.
	 */
	private static List<Param> fromJson(String json, int category) {
		List<Param> out = new ArrayList<>();
		if (json == null || json.length() == 0) {
			return out;
		}
		try {
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject po = arr.getJSONObject(i);
				Param p = new Param(po.optInt("paramId", -1), po.optInt("type", TYPE_CHECKBOX), po.optString("title", ""));
				JSONArray darr = po.optJSONArray("deeps");
				if (darr != null) {
					for (int k = 0; k < darr.length(); k++) {
						JSONObject dj = darr.getJSONObject(k);
						Deep d = new Deep(dj.optString("name", ""), dj.optInt("value", 0));
						d.isActive = dj.optBoolean("isActive", false);
						if (dj.has("minValue")) {
							d.minValue = dj.optInt("minValue");
						}
						if (dj.has("maxValue")) {
							d.maxValue = dj.optInt("maxValue");
						}
						p.deeps.add(d);
					}
				}
				out.add(p);
			}
		} catch (Exception e) {
			Log.e(TAG, "fromJson failed, using defaults: " + e.getMessage());
			return new ArrayList<>();
		}
		return out;
	}

	/**
	 * Any unknown file name maps to the game defaults, matching fileFor's fallback.
	 */
	private static List<Param> defaultsForFile(String filename) {
		if (FILE_CONTROL.equals(filename)) return defaultsFor(CATEGORY_CONTROL);
		if (FILE_GRAPHIC.equals(filename)) return defaultsFor(CATEGORY_GRAPHIC);
		if (FILE_AUDIO.equals(filename)) return defaultsFor(CATEGORY_AUDIO);
		return defaultsFor(CATEGORY_GAME);
	}

	/**
	 * New objects are built on every call, so reconcile can change the returned list in place
	 * without touching later defaults.
	 */
	public static List<Param> defaultsFor(int category) {
		List<Param> list = new ArrayList<>();
		if (category == CATEGORY_CONTROL) {
			// With id -1 and an inactive option, this button is never pushed by loadAll and never
			// matched by reconcile.
			list.add(new Param(-1, TYPE_BUTTON, "CONTROL LAYOUT", new Deep("", 0)));
			list.add(new Param(PARAM_TOUCH_STEERING_WHEEL, TYPE_CHECKBOX, "STEERING", new Deep("JOYSTICK", 0), new Deep("BUTTONS", 1, true)));
			list.add(new Param(PARAM_REVERSE_VIEW, TYPE_CHECKBOX, "INVERT LOOK", new Deep("OFF", 0, true), new Deep("ON", 1)));
		} else if (category == CATEGORY_GRAPHIC) {
			list.add(new Param(PARAM_BRIGHTNESS, TYPE_SEEKBAR, "BRIGHTNESS", new Deep("", 60, true, 0, 100)));
			list.add(new Param(PARAM_DISPLAY_SPECIAL_EFFECTS, TYPE_CHECKBOX, "VISUAL FX", new Deep("LOW", 1), new Deep("MEDIUM", 2, true), new Deep("HIGH", 3)));
			list.add(new Param(PARAM_RESOLUTION, TYPE_CHECKBOX, "RESOLUTION", new Deep("LOW", 0), new Deep("MEDIUM", 50, true), new Deep("HIGH", 100)));
			list.add(new Param(PARAM_DRAWING_RANGE, TYPE_SEEKBAR, "DRAW DISTANCE", new Deep("", 50, true, 15, 100)));
			list.add(new Param(PARAM_ASPECT_RATIO, TYPE_CHECKBOX, "ASPECT RATIO",
					new Deep("AUTO", 0, true),
					new Deep("5:4", 1250),
					new Deep("4:3", 1333),
					new Deep("3:2", 1500),
					new Deep("16:10", 1600),
					new Deep("16:9", 1778),
					new Deep("2:1", 2000),
					new Deep("21:9", 2333)));
			list.add(new Param(PARAM_CAR_REFLECTION, TYPE_CHECKBOX, "CAR REFLECTIONS", new Deep("OFF", 0), new Deep("ON", 1, true)));
			list.add(new Param(PARAM_ALL_SHADOW, TYPE_CHECKBOX, "SHADOWS", new Deep("OFF", 0), new Deep("ON", 1, true)));
		} else if (category == CATEGORY_AUDIO) {
			list.add(new Param(PARAM_MASTER_VOLUME, TYPE_SEEKBAR, "OVERALL VOLUME", new Deep("", 100, true, 0, 100)));
			list.add(new Param(PARAM_RADIO_SPECIAL_EFFECTS, TYPE_SEEKBAR, "SFX VOLUME", new Deep("", 100, true, 0, 100)));
			list.add(new Param(PARAM_RADIO_RADIO, TYPE_SEEKBAR, "RADIO VOLUME", new Deep("", 60, true, 0, 100)));
		} else {
			list.add(new Param(PARAM_VIBRATION, TYPE_CHECKBOX, "VIBRATION", new Deep("OFF", 0), new Deep("ON", 1, true)));
			list.add(new Param(PARAM_CHAT_FONT_SIZE, TYPE_SEEKBAR, "CHAT FONT SIZE", new Deep("", 12, true, 8, 24)));
			list.add(new Param(PARAM_CHAT_MESSAGES, TYPE_CHECKBOX, "CHAT MESSAGES", new Deep("6", 6, true), new Deep("9", 9), new Deep("12", 12), new Deep("15", 15)));
			list.add(new Param(PARAM_KEYBOARD_TYPE, TYPE_CHECKBOX, "KEYBOARD", new Deep("GAME", 0, true), new Deep("ANDROID", 1)));
			list.add(new Param(PARAM_FPS_DISPLAY, TYPE_CHECKBOX, "SHOW FPS", new Deep("OFF", 0, true), new Deep("ON", 1)));
			list.add(new Param(PARAM_TIMESTAMP, TYPE_CHECKBOX, "CHAT TIMESTAMP", new Deep("OFF", 0, true), new Deep("ON", 1)));
		}
		return list;
	}

	private static String fileFor(int category) {
		if (category == CATEGORY_CONTROL) return FILE_CONTROL;
		if (category == CATEGORY_GRAPHIC) return FILE_GRAPHIC;
		if (category == CATEGORY_AUDIO) return FILE_AUDIO;
		return FILE_GAME;
	}

	/**
	 * Implemented in a native library; push catches the UnsatisfiedLinkError thrown when it cannot
	 * be resolved.
	 */
	public static native void updateMenuParam(int paramId, int value);

	/**
	 * Volatile, so a value written by push on one thread is seen by isAndroidKeyboard readers on
	 * other threads.
	 */
	private static volatile boolean sAndroidKeyboard = false;

	public static boolean isAndroidKeyboard() {
		return sAndroidKeyboard;
	}

	/**
	 * Values come from the saved file through load, so slider changes must be saved first. Missing
	 * entries count as 100, and integer division truncates: master 50 with radio 33 pushes 16, and
	 * with effects 100 it pushes 50.
	 */
	public void pushAudio() {
		int master = 100, fx = 100, radio = 100;
		for (Param p : load(CATEGORY_AUDIO)) {
			Deep active = p.active();
			if (active == null) {
				continue;
			}
			if (p.paramId == PARAM_MASTER_VOLUME) {
				master = active.value;
			} else if (p.paramId == PARAM_RADIO_SPECIAL_EFFECTS) {
				fx = active.value;
			} else if (p.paramId == PARAM_RADIO_RADIO) {
				radio = active.value;
			}
		}
		push(PARAM_RADIO_SPECIAL_EFFECTS, fx * master / 100);
		push(PARAM_RADIO_RADIO, radio * master / 100);
	}

	/**
	 * Pushes every saved setting. Audio parameters are skipped in the loop and
	 * pushed combined with the master volume by pushAudio().
	 */
	public void loadAll() {
		// Each load also reconciles and rewrites its file; audio entries are skipped here and sent
		// last, combined by pushAudio.
		int[] categories = {CATEGORY_AUDIO, CATEGORY_CONTROL, CATEGORY_GAME, CATEGORY_GRAPHIC};
		for (int category : categories) {
			for (Param param : load(category)) {
				if (param.paramId < 0 || param.isAudio()) {
					continue;
				}
				Deep active = param.active();
				if (active != null) {
					push(param.paramId, active.value);
				}
			}
		}
		pushAudio();
	}

	/**
	 * Re-sends only the chat, keyboard, FPS and timestamp settings; FPS and timestamp have no
	 * Java-side handling in applyJavaSide, so they reach only the native side.
	 */
	public void pushClientSettings() {
		for (Param param : load(CATEGORY_GAME)) {
			if (param.paramId != PARAM_CHAT_FONT_SIZE && param.paramId != PARAM_KEYBOARD_TYPE
					&& param.paramId != PARAM_CHAT_MESSAGES && param.paramId != PARAM_FPS_DISPLAY
					&& param.paramId != PARAM_TIMESTAMP) {
				continue;
			}
			Deep active = param.active();
			if (active != null) {
				push(param.paramId, active.value);
			}
		}
	}
}
