/*
 * Shows a modal for handing cash to another player. onData fills in the recipient, the cash on
 * hand and the per-transfer limit; the text field and quick chips edit the amount. onGo validates
 * the amount and, on a second confirming press, sends "ok" with "pid:amount". Any edit to the
 * amount clears the armed confirmation through the text watcher, so a changed sum must be
 * confirmed again.
 */
package com.meldarex.mobile.game.ui.inventory;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.game.ui.mz.MzGameScreen;
import com.meldarex.mobile.game.ui.mz.MzInvBridge;

import org.json.JSONObject;

public class GiveMoneyScreen extends MzGameScreen {
	static final String NAME = "givemoney";

	private InvKit k;
	private int pid = -1;
	/**
	 * max is 100000000 until onData replaces it, the same ceiling InvPopup.parse puts on typed
	 * digits.
	 */
	private long cash, max = 100000000L;
	private TextView who, have, sumText, go;
	private EditText input;
	private boolean confirm;

	@Override
	protected View onCreateView(LayoutInflater inf, ViewGroup p) {
		k = new InvKit(activity);
		FrameLayout scrim = new FrameLayout(activity);
		scrim.setBackgroundColor(0x99000000);
		// A tap on the dimmed backdrop closes the screen; the card is made clickable so taps
		// inside it are consumed and never reach the backdrop.
		scrim.setOnClickListener(v -> requestClose());

		LinearLayout card = k.col();
		card.setGravity(Gravity.CENTER_HORIZONTAL);
		card.setBackground(k.round(0xF01A1822, 8));
		card.setPadding(k.px(16), k.px(12), k.px(16), k.px(12));
		card.setClickable(true);

		TextView head = k.text("передать деньги", 14, Color.WHITE, k.black);
		head.setAllCaps(true);
		card.addView(head);

		who = k.text("", 10, 0xFFEEECD5, k.bold);
		who.setPadding(0, k.px(4), 0, 0);
		card.addView(who);

		input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
				| EditorInfo.IME_ACTION_DONE);
		input.setSingleLine(true);
		input.setGravity(Gravity.CENTER);
		input.setTextColor(Color.WHITE);
		input.setHintTextColor(0x66FFFFFF);
		input.setHint("Сумма, ₽");
		input.setTypeface(k.black);
		input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * k.sdp);
		input.setBackground(k.round(0x1AFFFFFF, 4));
		input.setPadding(0, 0, 0, 0);
		LinearLayout.LayoutParams inLp = new LinearLayout.LayoutParams(-1, k.px(32));
		inLp.setMargins(0, k.px(8), 0, k.px(6));
		card.addView(input, inLp);

		input.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			@Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
			// Every change lands here, including setText from the chips, the "все" button and add,
			// so each one disarms confirm and redraws the sum and the button label.
			@Override public void afterTextChanged(Editable s) {
				confirm = false;
				refresh();
			}
		});

		LinearLayout quick = k.row();
		long[] add = {1_000, 10_000, 100_000, 1_000_000};
		String[] lab = {"+1к", "+10к", "+100к", "+1 млн"};
		for (int i = 0; i < 4; i++) {
			// Copied to an effectively final local so each chip's lambda captures its own index.
			int w = i;
			TextView chip = k.pill(lab[i], 0x26FFFFFF, Color.WHITE, () -> add(add[w]));
			chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, 8 * k.sdp);
			chip.setPadding(k.px(2), 0, k.px(2), 0);
			LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, k.px(22), 1);
			cl.setMargins(0, 0, k.px(3), 0);
			quick.addView(chip, cl);
		}
		TextView all = k.pill("все", 0x40B6FF3C, 0xFFB6FF3C, () ->
				input.setText(String.valueOf(Math.min(cash, max))));
		quick.addView(all, new LinearLayout.LayoutParams(-2, k.px(22)));
		card.addView(quick, new LinearLayout.LayoutParams(-1, -2));

		have = k.text("", 8.5f, 0x66EEECD5, k.medium);
		have.setPadding(0, k.px(6), 0, k.px(2));
		card.addView(have);

		sumText = k.text("", 13, 0xFFB6FF3C, k.black);
		sumText.setPadding(0, 0, 0, k.px(8));
		card.addView(sumText);

		go = k.button("Передать", 0xFFB6FF3C, 0xFF11101C, this::onGo);
		card.addView(go, new LinearLayout.LayoutParams(-1, k.px(27)));
		LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-1, k.px(27));
		cl.setMargins(0, k.px(5), 0, 0);
		card.addView(k.button("Отмена", 0xFFBCC7D6, 0xFF11101C, this::requestClose), cl);

		scrim.addView(card, new FrameLayout.LayoutParams(k.px(250), -2, Gravity.CENTER));
		return scrim;
	}

	/**
	 * Adds to the typed amount and caps the result at min(cash, max): with 5000 in cash and 4500
	 * typed, "+1к" gives 5500, which is stored as 5000.
	 */
	private void add(long v) {
		long cur = InvPopup.parse(input.getText().toString()) + v;
		long cap = Math.min(cash, max);
		if (cur > cap) cur = cap;
		input.setText(String.valueOf(cur));
	}

	private void refresh() {
		long v = InvPopup.parse(input.getText().toString());
		// An empty or zero amount clears the sum line; the button shows the amount only while
		// confirm is armed.
		sumText.setText(v > 0 ? "− " + InvKit.money(v) : "");
		go.setText(confirm ? "Подтвердить " + InvKit.money(v) : "Передать");
	}

	/**
	 * Validation runs before arming, so an empty, over-cash or over-max amount never reaches the
	 * confirm state.
	 */
	private void onGo() {
		long v = InvPopup.parse(input.getText().toString());
		if (v <= 0) {
			MzInvBridge.notify(MzInvBridge.N_ERROR, "Введите сумму");
			return;
		}
		if (v > cash) {
			MzInvBridge.notify(MzInvBridge.N_ERROR, "Столько наличных у вас нет");
			return;
		}
		if (v > max) {
			MzInvBridge.notify(MzInvBridge.N_ERROR, "За раз можно передать не больше " + InvKit.money(max));
			return;
		}
		// First press arms the confirmation, the second one sends.
		if (!confirm) {
			confirm = true;
			refresh();
			return;
		}
		// Disarmed before sending so a later press starts the two-step flow again; the payload
		// joins pid and amount, for example "17:25000".
		confirm = false;
		refresh();
		send("ok", pid + ":" + v);
	}

	@Override
	protected void onData(JSONObject j, boolean diff) {
		// An empty object falls back to demo data; missing keys leave pid at -1, cash at 0 and the
		// limit at 100000000.
		if (j.length() == 0) j = InvScreens.demoGiveMoney();
		pid = j.optInt("pid", -1);
		cash = j.optLong("cash");
		max = j.optLong("max", 100000000L);
		who.setText("Кому: " + j.optString("nick") + " (ID " + pid + ")");
		have.setText("Наличными у вас: " + InvKit.money(cash));
		refresh();
	}
}
