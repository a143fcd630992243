/*
 * Fetches the news list through MzApi, keeps it in memory and shows one item at a time with a
 * spinner, paging, a collapsible body and a preview image. The item's link opens in another app.
 * onViewCreated binds the views and click handlers, then calls load. load's callback fills items
 * and calls show. step and toggleFull change index and expanded, which show reads and resets.
 */
package com.meldarex.mobile.launcher.mz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.meldarex.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * News view: loads the news list and shows one item at a time, with paging, an expandable body,
 * a preview image and an optional link.
 */
public class MzNewsFragment extends Fragment {

	/**
	 * Holds the loaded news objects; index is meaningful only while this list is non-empty.
	 */
	private final List<JSONObject> items = new ArrayList<>();

	private int index;
	/**
	 * Read by show and flipped only by toggleFull, so the two stay in step with the button label.
	 */
	private boolean expanded;

	private View busy;
	private TextView header;
	private TextView text;
	private TextView time;
	private TextView empty;
	private TextView full;
	private ImageView preview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mz_news, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		header = v.findViewById(R.id.news_content_header);
		text = v.findViewById(R.id.news_content_text);
		time = v.findViewById(R.id.news_content_time);
		empty = v.findViewById(R.id.news_empty);
		full = v.findViewById(R.id.launcher_news_fullscreen_button);
		preview = v.findViewById(R.id.preview_image_view);
		busy = v.findViewById(R.id.mz_busy);

		MzUi.tap(v.findViewById(R.id.news_back_button), new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
		MzUi.tap(v.findViewById(R.id.launcher_news_prev_button), new Runnable() {
			@Override
			public void run() {
				step(-1);
			}
		});
		MzUi.tap(v.findViewById(R.id.launcher_news_next_button), new Runnable() {
			@Override
			public void run() {
				step(1);
			}
		});
		MzUi.click(full, new Runnable() {
			@Override
			public void run() {
				toggleFull();
			}
		});
		MzUi.tap(v.findViewById(R.id.preview_card_view), new Runnable() {
			@Override
			public void run() {
				openLink();
			}
		});

		// Runs on every view creation, so a recreated view fetches the list again.
		load();
	}

	private void close() {
		// Inside MzMainActivity the news is closed through that activity; otherwise back is
		// simulated.
		if (getActivity() instanceof MzMainActivity) {
			((MzMainActivity) getActivity()).closeNews();
		} else if (getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	private void setBusy(boolean busyNow) {
		busy.setVisibility(busyNow ? View.VISIBLE : View.GONE);
		if (busyNow) {
			busy.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mz_rotate));
		} else {
			busy.clearAnimation();
		}
	}

	private void load() {
		setBusy(true);
		MzApi.news(new MzApi.Callback() {
			@Override
			public void onResult(JSONObject response, String error) {
				// The reply can arrive after the fragment is detached, when views and getString
				// are no longer usable.
				if (!isAdded()) {
					return;
				}
				setBusy(false);
				// The list is cleared even on error, so show falls into the empty state and
				// displays the error text.
				items.clear();
				if (response == null) {
					empty.setText(error != null ? error : getString(R.string.mz_error_generic));
					show();
					return;
				}
				empty.setText(R.string.mz_news_empty);
				for (JSONObject item : MzApi.array(response, "news")) {
					if (item != null) {
						items.add(item);
					}
				}
				// The list was replaced, so the old position may be out of range.
				index = 0;
				show();
			}
		});
	}

	private void step(int delta) {
		// With zero or one item there is nothing to page to.
		if (items.size() < 2) {
			return;
		}
		// Adding the size keeps the sum non-negative for delta -1; with 3 items and index 0, (0 -
		// 1 + 3) % 3 = 2, wrapping to the last item.
		index = (index + delta + items.size()) % items.size();
		show();
	}

	private void show() {
		View v = getView();
		// There is no view before onCreateView or after the view is destroyed.
		if (v == null) {
			return;
		}

		boolean any = !items.isEmpty();
		empty.setVisibility(any ? View.GONE : View.VISIBLE);
		header.setVisibility(any ? View.VISIBLE : View.GONE);
		text.setVisibility(any ? View.VISIBLE : View.GONE);
		time.setVisibility(any ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.preview_card_view).setVisibility(any ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.launcher_news_prev_button).setVisibility(any ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.launcher_news_next_button).setVisibility(any ? View.VISIBLE : View.GONE);
		if (!any) {
			full.setVisibility(View.GONE);
			return;
		}

		JSONObject item = items.get(index);
		header.setText(item.optString("title"));
		text.setText(item.optString("body"));
		time.setText(MzUi.date(item.optLong("at")));
		full.setVisibility(View.VISIBLE);

		// A new item starts collapsed, whatever the previous one was.
		if (expanded) {
			// Calling toggleFull while expanded flips it back to the three-line state and restores
			// the button label.
			toggleFull();
		}

		// Clears the previous item's picture so it doesn't linger while the new one downloads.
		preview.setImageDrawable(null);
		String image = item.optString("image");
		if (!image.isEmpty()) {
			// Captures the position so a late image is dropped if the user has paged to another
			// item meanwhile.
			final int wanted = index;
			MzApi.image(image, new MzApi.ImageCallback() {
				@Override
				public void onImage(Bitmap bitmap) {
					if (isAdded() && wanted == index && bitmap != null) {
						preview.setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	private void toggleFull() {
		expanded = !expanded;
		// Collapsed shows three lines ending in an ellipsis; expanded allows up to 40 lines and
		// scrolling.
		text.setMaxLines(expanded ? 40 : 3);
		text.setEllipsize(expanded ? null : TextUtils.TruncateAt.END);
		text.setMovementMethod(expanded ? new ScrollingMovementMethod() : null);
		// The label names the action the next tap will perform.
		full.setText(expanded ? R.string.mz_short_description : R.string.mz_full_description);
	}

	private void openLink() {
		if (items.isEmpty()) {
			return;
		}
		String link = items.get(index).optString("link");
		if (link.isEmpty()) {
			return;
		}
		// Starting the activity fails, for example, when no installed app handles the URI; a toast
		// is shown instead.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		} catch (Exception e) {
			Toast.makeText(getContext(), R.string.mz_error_generic, Toast.LENGTH_SHORT).show();
		}
	}
}
