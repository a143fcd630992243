/*
 * Lets the user pick a game login. The typed value is checked locally before MzApi.loginSet is
 * called. On success the login goes into MzSession, and the screen is replaced by server
 * selection. The generate button fetches candidate logins into three chips, and tapping a chip
 * copies its text into the field. Both API callbacks do nothing once the activity is finishing or
 * destroyed.
 */
package com.meldarex.mobile.launcher.mz;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meldarex.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Экран выбора игрового логина.
 *
 * <p>Кнопка «СОЗДАТЬ ЛОГИН» берёт значение из поля: длина 3..16, только
 * латиница, цифры и подчёркивание. Формат проверяется ДО запроса. Внизу три
 * карточки свободных логинов и кнопка генерации пачки.
 *
 * <p>После создания сохраняет логин в {@link MzSession} и уводит на
 * {@link MzNav.Screen#SERVER выбор сервера}.
 */
public class MzLoginActivity extends MzActivity
{
	private EditText field;
	private TextView error;
	private View freeRow;
	/**
	 * Three chips in layout order; generate() fills them by index from the returned logins array.
	 */
	private TextView[] chips;
	/**
	 * Disabled while loginSet is in flight, so a second tap cannot send a duplicate request.
	 */
	private MzButton createButton;

	@Override
	protected MzNav.Screen screen()
	{
		return MzNav.Screen.LOGIN;
	}

	@Override
	protected void onCreate(Bundle inst)
	{
		super.onCreate(inst);
		setContentView(R.layout.mz_login);
		field       = findViewById(R.id.login_edittext);
		error       = findViewById(R.id.login_error);
		freeRow     = findViewById(R.id.la_free_logins_layout);
		createButton = findViewById(R.id.login_create_button);
		chips = new TextView[] {
				findViewById(R.id.la_free_login1),
				findViewById(R.id.la_free_login2),
				findViewById(R.id.la_free_login3),
		};

		for (final TextView chip : chips) {
			MzUi.tap(chip, new Runnable() {
				@Override
				public void run()
				{
					CharSequence free = chip.getText();
					// A chip that was never filled, or was cleared by a short batch, does nothing
					// when tapped.
					if (free == null || free.length() == 0) return;
					field.setText(free);
					field.setSelection(free.length());
					showError(null);
				}
			});
		}
		MzUi.tap(findViewById(R.id.la_generate_login_button), new Runnable() {
			@Override
			public void run()
			{
				generate();
			}
		});

		MzUi.click(createButton, new Runnable() {
			@Override
			public void run()
			{
				submit();
			}
		});
	}

	/** Показать ошибку под полем; {@code null} или пустая строка — скрыть. */
	private void showError(String text)
	{
		if (text == null || text.isEmpty()) {
			error.setVisibility(View.GONE);
		} else {
			error.setText(text);
			error.setVisibility(View.VISIBLE);
		}
	}

	private void generate()
	{
		MzApi.loginGenerate(new MzApi.Callback() {
			@Override
			public void onResult(JSONObject json, String err)
			{
				// A late answer must not touch views of an activity that is already closing.
				if (isFinishing() || isDestroyed()) return;
				if (json == null) {
					showError(err);
					return;
				}
				JSONArray logins = json.optJSONArray("logins");
				// A missing or empty array leaves the current chips and error text unchanged.
				if (logins == null || logins.length() == 0) return;
				for (int i = 0; i < chips.length; i++) {
					// With two logins returned, chips one and two get them and the third is
					// cleared to an empty string.
					chips[i].setText(i < logins.length()
							? logins.optString(i, "") : "");
				}
				freeRow.setVisibility(View.VISIBLE);
				showError(null);
			}
		});
	}

	private void submit()
	{
		// Trimming happens before the checks, so "  ab_1  " becomes "ab_1" with length 4 and
		// passes.
		final String login = field.getText().toString().trim();
		// дешёвую проверку длины и формата делаем сами, до запроса
		if (login.length() < 3 || login.length() > 16) {
			showError(getString(R.string.mz_invalid_login_length));
			return;
		}
		// The pattern must match the whole string, so "abc-1" fails on the hyphen.
		if (!login.matches("[A-Za-z0-9_]+")) {
			showError(getString(R.string.mz_invalid_login_format));
			return;
		}
		showError(null);
		createButton.setEnabled(false);

		MzApi.loginSet(login, new MzApi.Callback() {
			@Override
			public void onResult(JSONObject json, String err)
			{
				if (isFinishing() || isDestroyed()) return;
				// Re-enabled before the result is checked, so the user can retry after an error.
				createButton.setEnabled(true);
				if (json == null) {
					showError(err);
					return;
				}
				// Prefers the login the server returns and falls back to the typed one if that
				// field is absent.
				MzSession.get().setLogin(json.optString("login", login));
				MzNav.goAndFinish(MzLoginActivity.this, MzNav.Screen.SERVER);
			}
		});
	}
}
