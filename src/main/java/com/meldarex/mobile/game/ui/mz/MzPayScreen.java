/*
 * Shows a confirmation dialog for a payment or transfer described by incoming JSON, with title,
 * optional recipient, signed sum, optional text and button labels. The "ref" value from the data
 * is echoed back with "ok" or "cancel", so the handler can match the reply to its request. A flag
 * allows only one "ok" per data set, and each new onData clears it.
 */
package com.meldarex.mobile.game.ui.mz;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.mz.MzButton;
import com.meldarex.mobile.launcher.mz.MzUi;

import org.json.JSONObject;

public class MzPayScreen extends MzGameScreen {
	/**
	 * Reference taken from the latest onData, and sent back unchanged with both answers.
	 */
	private String ref = "";
	/**
	 * True once "ok" has been sent for the current data; it blocks double taps until onData resets
	 * it.
	 */
	private boolean sent;

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
		View v = inflater.inflate(R.layout.mz_game_pay, parent, false);
		root = v;
		MzUi.click(v.findViewById(R.id.pay_cancel), this::requestClose);
		MzUi.click(v.findViewById(R.id.pay_ok), () -> {
			if (sent) return;
			sent = true;
			send("ok", ref);
			find(R.id.pay_ok).setEnabled(false);
		});
		return v;
	}

	@Override
	protected void onData(JSONObject data, boolean restore) {
		ref = data.optString("ref");
		// New data re-arms the OK button that the previous confirmation disabled.
		sent = false;
		find(R.id.pay_ok).setEnabled(true);
		((TextView)find(R.id.pay_title)).setText(
				data.optString("title", "Подтверждение"));

		TextView to = find(R.id.pay_to);
		String nick = data.optString("nick");
		// An empty nick hides the recipient line; otherwise the nick and pid, defaulting to 0, are
		// formatted into it.
		if (nick.isEmpty()) {
			to.setVisibility(View.GONE);
		} else {
			to.setVisibility(View.VISIBLE);
			to.setText(activity.getString(R.string.mz_game_pay_to, nick,
					data.optInt("pid", 0)));
		}

		long sum = data.optLong("sum", 0L);
		TextView sv = find(R.id.pay_sum);
		// The sign is a prefix on the absolute amount: -1500 shows "− " plus money(1500) in red,
		// 1500 shows "+ " in green, and 0 shows no sign in green.
		sv.setText((sum > 0 ? "+ " : sum < 0 ? "− " : "") + MzUi.money(Math.abs(sum)));
		sv.setTextColor(sum < 0 ? 0xFFFF5A5A : 0xFFB6FF3C);

		TextView text = find(R.id.pay_text);
		String txt = data.optString("text");
		text.setText(txt);
		// Empty text hides the paragraph so it leaves no blank gap.
		text.setVisibility(txt.isEmpty() ? View.GONE : View.VISIBLE);
		((MzButton)find(R.id.pay_ok)).setText(data.optString("ok",
				activity.getString(R.string.mz_game_confirm)));
		((MzButton)find(R.id.pay_cancel)).setText(data.optString("cancel",
				activity.getString(R.string.mz_game_back)));
	}

	@Override
	public void requestClose() {
		send("cancel", ref);
		MzGameUi.closeLocal(this);
	}
}
