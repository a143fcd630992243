package com.meldarex.mobile.launcher.mz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.SAMP;
import com.meldarex.mobile.launcher.CacheSync;
import com.meldarex.mobile.launcher.CrashReporter;

import org.json.JSONObject;

/**
 * Главное меню лаунчера.
 *
 * <p>Вверху — онлайн и три валюты (Grand Coins / Cash / Bank), слева — логин,
 * ник персонажа и строка сервера, меню магазина, аккаунта, доната, настроек и
 * новостей. Кнопка НАЧАТЬ ИГРУ сначала проверяет кеш, затем берёт тикет.
 */
public class MzMainActivity extends MzActivity
{
	private TextView online, coins, money, bank, startHelp;
	/** Пока идёт проверка кеша/тикет — повторное нажатие молчит. */
	private boolean starting;
	/** Последний открытый фрагмент новостей. */
	private MzNewsFragment news;

	@Override
	protected MzNav.Screen screen()
	{
		return MzNav.Screen.MAIN;
	}

	@Override
	protected void onCreate(Bundle inst)
	{
		super.onCreate(inst);
		setContentView(R.layout.mz_main);

		online    = findViewById(R.id.online_text);
		coins     = findViewById(R.id.grand_coins);
		money     = findViewById(R.id.money_text);
		bank      = findViewById(R.id.bank_text);
		startHelp = findViewById(R.id.start_game_help);

		MzSession s = MzSession.get();
		((TextView) findViewById(R.id.main_user_login)).setText(s.login());
		((TextView) findViewById(R.id.main_character_name)).setText(s.characterName());
		((TextView) findViewById(R.id.main_server_name)).setText(
				getString(R.string.mz_main_server_line,
						s.serverId(), s.serverName()));
		// Shows session values at once, before any network reply arrives.
		showMoney();

		MzUi.click(findViewById(R.id.right_back), new Runnable() {
			@Override
			public void run()
			{
				startGame();
			}
		});
		MzUi.click(findViewById(R.id.start_game_text), new Runnable() {
			@Override
			public void run()
			{
				startGame();
			}
		});

		// Пункты, чей раздел ещё не сделан, честно пишут «скоро».
		final Runnable soon = new Runnable() {
			@Override
			public void run()
			{
				toast(getString(R.string.mz_soon));
			}
		};
		final Runnable account = new Runnable() {
			@Override
			public void run()
			{
				MzNav.go(MzMainActivity.this, MzNav.Screen.ACCOUNT);
			}
		};
		MzUi.tap(findViewById(R.id.left_menu_shop_half), soon);
		MzUi.tap(findViewById(R.id.left_menu_button_shop_text), soon);
		MzUi.tap(findViewById(R.id.left_menu_account_half), account);
		MzUi.tap(findViewById(R.id.left_menu_button_account_text), account);
		MzUi.tap(findViewById(R.id.donate_button), soon);
		MzUi.tap(findViewById(R.id.settings_button), new Runnable() {
			@Override
			public void run()
			{
				MzNav.go(MzMainActivity.this, MzNav.Screen.SETTINGS);
			}
		});
		MzUi.tap(findViewById(R.id.news_button), new Runnable() {
			@Override
			public void run()
			{
				openNews();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// кеш помечен сломанным — сразу на экран загрузки
		if (CacheSync.hasBrokenFlag(this)) {
			toast(getString(R.string.mz_cache_broken));
			MzNav.goAndFinish(this, MzNav.Screen.DOWNLOAD);
			return;
		}
		loadOnline();
		showMoney();
		// Reloaded on every resume so a character created or changed on another screen appears
		// here.
		reloadCharacter();
	}

	/** Перечитать список и показать выбранного (новый/обновлённый сразу). */
	private void reloadCharacter()
	{
		MzApi.characters(new MzApi.Callback() {
			@Override
			public void onResult(JSONObject json, String err)
			{
				if (isFinishing() || isDestroyed()) return;
				if (json == null) return;
				MzSession.get().readAccountFlags(json);
				JSONObject[] list = MzApi.array(json, "characters");
				JSONObject first = null;
				for (JSONObject c : list) {
					if (c == null) continue;
					if (first == null) first = c;
					// The session's selected character is matched by id. The first non-null entry
					// is kept as a fallback in case no id matches.
					if (c.optInt("id") == MzSession.get().characterId()) {
						showCharacter(c);
						return;
					}
				}
				// выбранного в списке нет — берём первого, а без персонажей
				// чистим выбор в сессии
				if (first != null) showCharacter(first);
				else MzSession.get().clearCharacter();
			}
		});
	}

	private void showCharacter(JSONObject c)
	{
		MzSession.get().setCharacter(c);
		showMoney();
		((TextView) findViewById(R.id.main_character_name))
				.setText(MzSession.get().characterName());
	}

	/**
	 * Показать три валюты из {@link MzSession}: Grand Coins аккаунта, наличные
	 * и банк выбранного персонажа.
	 */
	private void showMoney()
	{
		MzSession s = MzSession.get();
		coins.setText(MzUi.money(s.gc()));
		money.setText(MzUi.money(s.characterCash()));
		bank.setText(MzUi.money(s.characterBank()));
	}

	private void loadOnline()
	{
		MzApi.status(new MzApi.Callback() {
			@Override
			public void onResult(JSONObject json, String err)
			{
				if (isFinishing() || isDestroyed()) return;
				// тут же подхватываем объявленные технические работы
				if (MzMaintenanceActivity.goIfMaintenance(MzMainActivity.this, json)) {
					return;
				}
				online.setText(json == null
						? "-" : MzUi.money(json.optInt("online")));
			}
		});
	}

	/** Новости открываются фрагментом поверх экрана. */
	private void openNews()
	{
		View holder = findViewById(R.id.news_fragment);
		// If the panel is already shown, no second fragment is stacked on top.
		if (holder.getVisibility() == View.VISIBLE) return;
		news = new MzNewsFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.news_fragment, news)
				.commitAllowingStateLoss();
		holder.setVisibility(View.VISIBLE);
	}

	private boolean newsOpen()
	{
		return findViewById(R.id.news_fragment).getVisibility() == View.VISIBLE;
	}

	/** Скрыть панель новостей. */
	void closeNews()
	{
		// This only hides the container. The fragment stays attached until the next `openNews`
		// replaces it.
		findViewById(R.id.news_fragment).setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed()
	{
		// открытые новости — модалка: системная «назад» закрывает их, а не
		// лаунчер целиком
		if (newsOpen()) {
			closeNews();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * НАЧАТЬ ИГРУ — два шага: сначала в фоне проверка кеша
	 * ({@link CacheSync#pendingParts}), и только потом тикет. Если есть
	 * недостающие части или кеш проверить не удалось ({@code -2}) — уходим на
	 * экран загрузки.
	 */
	private void startGame()
	{
		// Swallows repeated taps until the cache check or the ticket request ends.
		if (starting) return;
		// An id of 0 means no character is selected.
		if (MzSession.get().characterId() == 0) {
			// без персонажа в игру не пускаем — на выбор персонажа
			toast(getString(R.string.mz_choose_your_character));
			MzNav.goAndFinish(this, MzNav.Screen.CHARACTER);
			return;
		}
		starting = true;
		setBusy(true);
		startHelp.setText(R.string.mz_checking_game_updates);
		startHelp.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			@Override
			public void run()
			{
				// Runs on a worker thread. Only a value above 0 (missing parts) or -2 (check
				// failed) goes to the download screen; any other value goes on to the ticket.
				final int pending = CacheSync.pendingParts(getApplicationContext());
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// The activity may be gone by the time the background check finishes.
						if (isFinishing() || isDestroyed()) return;
						// кеш не совпал или его не удалось проверить — на
						// загрузку, тикет при этом не запрашиваем
						if (pending > 0 || pending == CacheSync.BROKEN_OFFLINE) {
							starting = false;
							setBusy(false);
							startHelp.setVisibility(View.GONE);
							toast(getString(pending > 0
									? R.string.mz_cache_update_found
									: R.string.mz_cache_offline_broken));
							MzNav.goAndFinish(MzMainActivity.this, MzNav.Screen.DOWNLOAD);
							return;
						}
						// `starting` stays true until the ticket reply resets it.
						requestTicket();
					}
				});
			}
		}, "mz-cache-check").start();
	}

	/** Второй и последний шаг: тикет ровно перед самим входом в игру. */
	private void requestTicket()
	{
		startHelp.setText(R.string.mz_main_starting);
		MzApi.spawn(MzSession.get().characterId(),
				MzSession.get().spawnKind(), new MzApi.Callback() {
			@Override
			public void onResult(JSONObject json, String err)
			{
				if (isFinishing() || isDestroyed()) return;
				starting = false;
				setBusy(false);
				startHelp.setVisibility(View.GONE);
				if (json == null) {
					toast(err);
					return;
				}
				// The ticket is stored in the session before `enterGame` writes the settings.
				MzSession.get().setTicket(json.optString("ticket"));
				enterGame();
			}
		});
	}

	/** Всё готово — записываем настройки и открываем игру. */
	private void enterGame()
	{
		// If writing the settings fails the game is not opened. `starting` is already reset, so
		// the user can tap again.
		if (!MzSession.get().writeSettings(this)) {
			toast(getString(R.string.mz_error_generic));
			return;
		}
		CrashReporter.sessionStarted(getApplicationContext());
		Intent game = new Intent(this, SAMP.class);
		// If a game activity already exists in the task, the activities above it are cleared
		// instead of a second one being started.
		game.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(game);
	}
}
