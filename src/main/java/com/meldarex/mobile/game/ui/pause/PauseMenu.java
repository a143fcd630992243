/*
 * Builds a full-screen pause overlay and a separate map back bar on top of the game activity, and
 * wires their buttons. It decides which of four layers is visible: pause menu, map bar, lazily
 * created settings menu or control layout. onBackPressed steps back through them in that order.
 * Native calls open and close the map and resume the game. show and hide post their changes to the
 * UI thread.
 */
package com.meldarex.mobile.game.ui.pause;

import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.SAMP;

public class PauseMenu {

	private static final String TAG = "SAMP.PauseMenu";
	private final SAMP activity;
	private final ConstraintLayout root;
	private final FrameLayout mapBar;
	private SettingsMenu settingsMenu;
	private ControlLayout controlLayout;
	/**
	 * Set when the map closes, so the next onGameResumed shows the menu again instead of hiding
	 * it.
	 */
	private boolean returningFromMap = false;
	/**
	 * Two-tap exit: true after the first tap on exit, cleared again each time the menu is shown.
	 */
	private boolean exitArmed = false;

	public PauseMenu(SAMP activity) {
		this.activity = activity;

		// Inflated without a parent, then added with -1 (MATCH_PARENT) for both sizes so the
		// overlay covers the whole screen.
		root = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.pausemenu, null);
		activity.addContentView(root, new FrameLayout.LayoutParams(-1, -1));

		bind(R.id.pause_continue, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resume();
			}
		});
		bind(R.id.pause_map, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMap();
			}
		});
		bind(R.id.pause_exit, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmExit();
			}
		});
		bind(R.id.pause_settings, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});

		mapBar = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.map_back_bar, null);
		activity.addContentView(mapBar, new FrameLayout.LayoutParams(-1, -1));
		View back = mapBar.findViewById(R.id.map_back_button);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMap();
			}
		});

		TextView version = root.findViewById(R.id.pause_version);
		version.setText("1.2.2.1" + "  " + getCpuArchitecture());

		// consume all touches on the menu so they don't reach the views underneath
		root.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Starts hidden; show() is what makes the menu visible.
		root.setVisibility(View.GONE);
	}

	// First tap arms the exit button, a second tap exits the game.
	private void confirmExit() {
		// Arming happens even when the label view is missing; only the text change is skipped.
		TextView exit = root.findViewById(R.id.pause_exit);
		if (!exitArmed) {
			exitArmed = true;
			if (exit != null) {
				exit.setText("TAP AGAIN TO EXIT");
			}
			return;
		}
		activity.exitGame();
	}

	private void disarmExit() {
		exitArmed = false;
		TextView exit = root.findViewById(R.id.pause_exit);
		if (exit != null) {
			exit.setText("EXIT GAME");
		}
	}

	/**
	 * A missing view is logged with its id in hex and skipped, so construction carries on.
	 */
	private void bind(int viewId, View.OnClickListener listener) {
		View v = root.findViewById(viewId);
		if (v == null) {
			Log.e(TAG, "pause menu view missing: " + Integer.toHexString(viewId));
			return;
		}
		v.setOnClickListener(listener);
	}

	/**
	 * Reports ARMv8 when arm64-v8a is among the supported ABIs, and ARMv7 for every other set, x86
	 * included.
	 */
	private static String getCpuArchitecture() {
		String[] abis = Build.SUPPORTED_ABIS;
		if (abis != null) {
			for (String abi : abis) {
				if ("arm64-v8a".equals(abi)) {
					return "ARMv8";
				}
			}
		}
		return "ARMv7";
	}

	/**
	 * mapFree true, used when returning from the map, skips the native map toggle; any other show
	 * opens it with nativeToggleMap(true).
	 */
	public void show(final boolean mapFree) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				disarmExit();
				if (!mapFree) {
					nativeToggleMap(true);
				}
				root.setVisibility(View.VISIBLE);
				root.bringToFront();
			}
		});
	}

	public void hide() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				root.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Reads visibility directly, so changes posted by show or hide count only once they have run
	 * on the UI thread.
	 */
	public boolean isShowing() {
		return root.getVisibility() == View.VISIBLE;
	}

	/**
	 * Both native calls share one try, so if nativeResume is unresolved the map toggle is skipped
	 * too; hide always runs.
	 */
	public void resume() {
		try {
			nativeResume();
			nativeToggleMap(false);
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "nativeResume unresolved: " + e.getMessage());
		}
		hide();
	}

	/**
	 * The menu hide is posted while the bar is shown at once, so this must run on the UI thread,
	 * as it does from the click listener.
	 */
	private void openMap() {
		hide();
		mapBar.setVisibility(View.VISIBLE);
		mapBar.bringToFront();
	}

	public void closeMap() {
		mapBar.setVisibility(View.GONE);
		returningFromMap = true;
		show(true);
	}

	public void onGameResumed() {
		if (returningFromMap) {
			returningFromMap = false;
			show(true);
		} else {
			hide();
		}
	}

	/**
	 * The settings menu and its callbacks are created once and reused; closing it returns to the
	 * pause menu with the map toggled open.
	 */
	private void openSettings() {
		if (settingsMenu == null) {
			settingsMenu = new SettingsMenu(activity, activity.getGameSettings());
			settingsMenu.onClose = new Runnable() {
				@Override
				public void run() {
					show(false);
				}
			};
			settingsMenu.onOpenControlLayout = new Runnable() {
				@Override
				public void run() {
					settingsMenu.hide();
					openControlLayout();
				}
			};
		}
		hide();
		settingsMenu.show();
	}

	public void openControlLayout() {
		if (controlLayout == null) {
			controlLayout = activity.getControlLayout();
			// When the activity has no control layout, the request is logged and the current
			// screen stays as it is, because hide is never reached.
			if (controlLayout == null) {
				Log.e(TAG, "control layout unavailable");
				return;
			}
			controlLayout.onClose = new Runnable() {
				@Override
				public void run() {
					if (settingsMenu != null) {
						settingsMenu.show();
					} else {
						show(false);
					}
				}
			};
		}
		hide();
		controlLayout.show();
	}

	/**
	 * Unwinds one layer per press: map, control layout, settings, then the menu itself; false
	 * means nothing was open and the caller handles the press.
	 */
	public boolean onBackPressed() {
		if (mapBar.getVisibility() == View.VISIBLE) {
			closeMap();
			return true;
		}
		if (controlLayout != null && controlLayout.isShowing()) {
			controlLayout.hide();
			if (settingsMenu != null) {
				settingsMenu.show();
			} else {
				show(false);
			}
			return true;
		}
		if (settingsMenu != null && settingsMenu.isShowing()) {
			settingsMenu.hide();
			show(false);
			return true;
		}
		if (isShowing()) {
			resume();
			return true;
		}
		return false;
	}

	public native void nativeToggleMap(boolean toggle);

	public native void nativeResume();
}
