package com.meldarex.mobile.launcher.mz;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldarex.mobile.R;

import org.json.JSONObject;

/**
 * Экран «ВЕДУТСЯ РАБОТЫ НА СЕРВЕРЕ».
 *
 * <p>Подпись берётся из {@code maintenance_text} ответа {@code status}, а если
 * её нет — штатная строка.
 *
 * <p>Пока экран открыт, тихо опрашиваем {@code status} повторно: как только
 * {@code maintenance} снят — возвращаемся на заставку.
 */
public class MzMaintenanceActivity extends MzActivity
{
	private static final String MODULE = "launcher.maintenance";

	/** Интервал тихого повторного опроса {@code status}, мс. */
	private static final long POLL_MS = 20_000;

	/** Ключ текста работ в extras intent-а. */
	public static final String EXTRA_TEXT = "maintenance_text";

	private TextView text;
	private boolean polling;
	private final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself every POLL_MS. Clearing `polling` ends the chain, even for a run that has
	 * already been dequeued.
	 */
	private final Runnable poll = new Runnable() {
		@Override
		public void run()
		{
			if (!polling) return;
			check(false);
			ui.postDelayed(this, POLL_MS);
		}
	};

	@Override
	protected MzNav.Screen screen()
	{
		return MzNav.Screen.GAME_IN_UPDATE;
	}

	@Override
	protected void onCreate(Bundle inst)
	{
		super.onCreate(inst);
		setContentView(R.layout.mz_update_screen);

		text = findViewById(R.id.launcher_update_screen_text);
		showText(getIntent().getStringExtra(EXTRA_TEXT));

		// вращающаяся шестерёнка
		final View gear = findViewById(R.id.launcher_update_screen_image);
		gear.startAnimation(AnimationUtils.loadAnimation(this, R.anim.mz_rotate_center));

		// градиент заголовка: белый → акцентный цвет
		MzUi.textGradient((TextView) findViewById(R.id.launcher_update_screen_header),
				Color.WHITE, ContextCompat.getColor(this, R.color.mz_accent));

		// кнопка «ПОДКЛЮЧИТЬСЯ К СЕРВЕРУ» — ручная проверка status
		MzUi.click(findViewById(R.id.launcher_api_reconnect), new Runnable() {
			@Override
			public void run()
			{
				check(true);
			}
		});

		MzModLog.ok(this, MODULE, "экран техработ показан");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		polling = true;
		// The first background check comes 20 s after resume, not right away.
		ui.postDelayed(poll, POLL_MS);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		polling = false;
		// Drops a run that is still queued. The flag stops one that is already running.
		ui.removeCallbacks(poll);
	}

	/**
	 * Перечитать {@code status} и, если работ уже нет, отпустить на заставку.
	 *
	 * @param byButton нажата ли кнопка «ПОДКЛЮЧИТЬСЯ»: тогда при идущих работах
	 *                 показывается всплывашка, а без ответа тоже уходим на
	 *                 заставку; фоновый опрос без ответа остаётся на экране.
	 */
	private void check(final boolean byButton)
	{
		MzApi.status(new MzApi.Callback() {
			@Override
			public void onResult(JSONObject json, String err)
			{
				if (isFinishing() || isDestroyed()) return;
				// Work is still going on, so the text is refreshed from the newest reply.
				if (json != null && isMaintenance(json)) {
					showText(json.optString("maintenance_text", ""));
					if (byButton) toast(getString(R.string.mz_maint_still));
					return;
				}
				// A background poll with no reply stays on this screen. A button press with no
				// reply still goes to the splash screen.
				if (json == null && !byButton) return;
				MzModLog.ok(MzMaintenanceActivity.this, MODULE,
						json != null ? "работы кончились, на заставку"
								: "нет ответа, на заставку");
				MzNav.goAndFinish(MzMaintenanceActivity.this,
						MzNav.Screen.SPLASH);
			}
		});
	}

	/** Показать пришедший текст работ, а без него — штатную строку. */
	private void showText(String maintenanceText)
	{
		if (text == null) return;
		if (maintenanceText == null || maintenanceText.trim().isEmpty()) {
			text.setText(R.string.mz_maint_text);
		} else {
			text.setText(maintenanceText.trim());
		}
	}

	/** Флаг {@code maintenance} в ответе {@code status}. */
	public static boolean isMaintenance(JSONObject status)
	{
		// A null response or a missing flag both count as no maintenance.
		return status != null && status.optBoolean("maintenance", false);
	}

	/**
	 * Если идут технические работы — открыть этот экран и вернуть
	 * {@code true}; иначе {@code false}.
	 */
	public static boolean goIfMaintenance(Activity from, JSONObject status)
	{
		// Past this check `status` is never null.
		if (!isMaintenance(status)) return false;
		MzModLog.info(from, MODULE, "сервер объявил техработы");
		Bundle extras = new Bundle();
		// An absent text is passed as "", and `showText` then falls back to the standard string.
		extras.putString(EXTRA_TEXT, status.optString("maintenance_text", ""));
		MzNav.go(from, MzNav.Screen.GAME_IN_UPDATE, extras, true);
		return true;
	}
}
