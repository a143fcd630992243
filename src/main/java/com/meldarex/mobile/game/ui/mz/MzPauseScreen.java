/*
 * Runs the local pause menu, which shows battery level and ping refreshed once a second and offers
 * close, settings, map, support and exit. A single confirm overlay is reused for both the exit and
 * the support dialogs, and confirmKind records which one is open so that Back can dismiss it.
 * Actions that leave the menu close the screen locally, send a command through send, or do both.
 * The refresh loop starts in onData when restore is false and stops in onClosed.
 */
package com.meldarex.mobile.game.ui.mz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.mz.MzButton;
import com.meldarex.mobile.launcher.mz.MzUi;

import org.json.JSONObject;

/**
 * Локальная MZ-версия меню паузы.
 */
public class MzPauseScreen extends MzGameScreen {
	/** Ничего не поверх. */
	private static final int CONFIRM_NONE = 0;
	/** Yes/No. */
	private static final int CONFIRM_EXIT = 1;
	/** Telegram/Report. */
	private static final int CONFIRM_SUPPORT = 2;

	/**
	 * The following view fields are bound in onCreateView and are used by refresh and showConfirm,
	 * so those must run only after the view exists.
	 */
	private MzBatteryView battery;
	private TextView batteryText;
	private TextView ping;
	private View confirm;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Lets refresh write its status log line only once per fresh open and not on every one-second
	 * tick.
	 */
	private boolean toldState;
	/**
	 * While this is not CONFIRM_NONE, onBack consumes Back to close the overlay.
	 */
	private int confirmKind = CONFIRM_NONE;
	/**
	 * Refreshes immediately and then reposts itself every 1000 ms on the main looper, until it is
	 * removed in onClosed or onData.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			refresh();
			handler.postDelayed(this, 1000L);
		}
	};

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.mz_game_pause, parent, false);
		root = view;
		battery = view.findViewById(R.id.pause_battery);
		batteryText = view.findViewById(R.id.pause_battery_text);
		ping = view.findViewById(R.id.pause_ping);
		confirm = view.findViewById(R.id.pause_confirm);

		MzUi.click(view.findViewById(R.id.pause_close), this::requestClose);
		MzUi.click(view.findViewById(R.id.pause_exit_game),
				() -> showConfirm(CONFIRM_EXIT));
		MzUi.click(view.findViewById(R.id.pause_support),
				() -> showConfirm(CONFIRM_SUPPORT));
		MzUi.click(view.findViewById(R.id.pause_settings), this::openSettings);
		MzUi.click(view.findViewById(R.id.pause_map), this::openMap);

		// Each gradient call tolerates a missing title view.
		gradient((TextView)view.findViewById(R.id.pause_support_title));
		gradient((TextView)view.findViewById(R.id.pause_settings_title));
		gradient((TextView)view.findViewById(R.id.pause_map_title));
		gradient((TextView)view.findViewById(R.id.pause_exit_text));
		return view;
	}

	@Override
	protected void onData(JSONObject data, boolean restore) {
		// A "confirm" value of "exit" or "support" reopens that dialog, for example when the state
		// is restored; any other value leaves the overlay as it is.
		String confirmValue = data.optString("confirm");
		if ("exit".equals(confirmValue)) showConfirm(CONFIRM_EXIT);
		else if ("support".equals(confirmValue)) showConfirm(CONFIRM_SUPPORT);
		if (!restore) {
			toldState = false;
			// The tick is removed before it is posted, so repeated data never starts a second
			// one-second loop, and the first refresh happens at once.
			handler.removeCallbacks(tick);
			handler.post(tick);
		}
	}

	@Override
	protected boolean onBack() {
		if (confirmKind != CONFIRM_NONE) {
			hideConfirm();
			return true;
		}
		// With no overlay open, returning false leaves Back handling to the base screen.
		return false;
	}

	@Override
	public void requestClose() {
		MzGameUi.closeLocal(this);
	}

	@Override
	protected boolean isLocal() {
		return true;
	}

	@Override
	protected void onClosed() {
		handler.removeCallbacks(tick);
	}

	private void refresh() {
		// Defaults to 100% and not charging when the battery service is missing or throws.
		int level = 100;
		boolean charging = false;
		try {
			BatteryManager bm = (BatteryManager)activity.getSystemService(
					Context.BATTERY_SERVICE);
			if (bm != null) {
				level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
				charging = bm.isCharging();
			}
		} catch (Throwable ignore) {
		}
		// Any reading outside 0..100, such as -1, is shown as 100.
		if (level < 0 || level > 100) level = 100;
		battery.set(level, charging);
		batteryText.setText(activity.getString(R.string.mz_game_battery, level));

		// A negative ping is shown as "-" in dimmed white.
		int ms = MzGameUi.ping();
		ping.setText(activity.getString(R.string.mz_game_ping,
				ms >= 0 ? String.valueOf(ms) : "-"));
		// Colors by threshold: 90 ms is white, 180 ms is yellow, 250 ms is still yellow, and 251
		// ms is red.
		ping.setTextColor(ms < 0 ? 0x99FFFFFF
				: ms > 250 ? 0xFFFF5A5A : ms > 120 ? 0xFFFFD24A : 0xFFFFFFFF);
		if (!toldState) {
			toldState = true;
			MzGameUi.log(1, "меню паузы: пинг " + ms + " мс, заряд "
					+ level + "%" + (charging ? " (зарядка)" : ""));
		}
	}

	/**
	 * When a local settings screen is registered, it opens while the pause menu stays open;
	 * otherwise the pause menu closes and "stock" is sent.
	 */
	private void openSettings() {
		if (MzGameUi.isRegistered("settings")) {
			MzGameUi.openLocal("settings", "");
			return;
		}
		MzGameUi.closeLocal(this);
		send("stock", "");
	}

	private void openMap() {
		MzGameUi.closeLocal(this);
		send("map", "");
	}

	/**
	 * The overlay views are shared by both kinds, so the note is hidden and the right button is
	 * re-enabled first; otherwise the disabled state left by an offline support dialog would carry
	 * over into the exit dialog.
	 */
	private void showConfirm(int kind) {
		confirmKind = kind;
		final boolean server;
		TextView title = confirm.findViewById(R.id.pause_confirm_title);
		TextView text = confirm.findViewById(R.id.pause_confirm_text);
		TextView note = confirm.findViewById(R.id.pause_confirm_note);
		MzButton left = confirm.findViewById(R.id.pause_confirm_left);
		MzButton right = confirm.findViewById(R.id.pause_confirm_right);
		note.setVisibility(View.GONE);
		right.setEnabled(true);
		if (kind == CONFIRM_EXIT) {
			title.setText(R.string.mz_game_exit_title);
			text.setText(R.string.mz_game_exit_text);
			left.setText(R.string.mz_game_back);
			right.setText(R.string.mz_game_confirm);
			MzUi.click(left, this::hideConfirm);
			// Exit only sends "exit" and leaves closing the screen to whatever handles that
			// command.
			MzUi.click(right, () -> {
				MzGameUi.log(1, "игрок вышел из игры через меню паузы");
				send("exit", "");
			});
		} else {
			// Reporting to an admin is offered only when serverUi is true; otherwise the right
			// button is disabled and an offline note is shown.
			server = MzGameUi.serverUi();
			title.setText(R.string.mz_game_support_title);
			text.setText(R.string.mz_game_support_text);
			left.setText(R.string.mz_game_support_tg);
			right.setText(R.string.mz_game_support_admin);
			MzUi.click(left, this::openTelegram);
			if (server) {
				// Hides the overlay and closes the menu before "report" is sent, so neither stays
				// on screen behind the report.
				MzUi.click(right, () -> {
					hideConfirm();
					MzGameUi.closeLocal(this);
					send("report", "");
				});
			} else {
				// Clears any handler left on this button by an earlier showConfirm.
				right.setOnClickListener(null);
				right.setEnabled(false);
				note.setText(R.string.mz_game_support_offline);
				note.setVisibility(View.VISIBLE);
			}
		}
		// Fades the overlay in from fully transparent over 150 ms.
		confirm.setAlpha(0f);
		confirm.setVisibility(View.VISIBLE);
		confirm.animate().alpha(1f).setDuration(150L).start();
	}

	private void hideConfirm() {
		// Hiding is immediate with no fade, and resetting the kind stops onBack from consuming
		// Back.
		confirmKind = CONFIRM_NONE;
		confirm.setVisibility(View.GONE);
	}

	private void openTelegram() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://t.me/example_support"));
			// NEW_TASK is added for the external view intent, and any failure, such as no app able
			// to open the link, is logged at level 2 and not rethrown.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			MzGameUi.log(0, "пауза: открыта группа поддержки в Telegram");
		} catch (Throwable e) {
			MzGameUi.log(2, "пауза: не открылась ссылка поддержки - " + e);
		}
	}

	private static void gradient(final TextView v) {
		if (v == null) return;
		// Posting defers the gradient to the view's message queue, so it runs after onCreateView
		// has returned.
		v.post(() -> MzUi.textGradient(v, 0xFFFFFFFF, 0xCCFFFFFF));
	}
}
