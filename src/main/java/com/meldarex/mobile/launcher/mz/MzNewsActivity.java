/*
 * Shows the news screen full-screen by building a FrameLayout with the news_fragment id as the
 * content view and placing an MzNewsFragment in it. The screen to go back to comes from the
 * optional EXTRA_BACK intent extra.
 */
package com.meldarex.mobile.launcher.mz;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meldarex.mobile.R;

/**
 * Hosts the news fragment as a full-screen activity.
 */
public class MzNewsActivity extends MzActivity {

	/** Where back should go; one of the {@link MzNav.Screen} names. Optional. */
	public static final String EXTRA_BACK = "mz_back";

	@Override
	protected MzNav.Screen screen() {
		return MzNav.Screen.NEWS;
	}

	@Override
	protected MzNav.Screen backTarget() {
		String name = getIntent().getStringExtra(EXTRA_BACK);
		if (name != null) {
			try {
				// valueOf is case-sensitive and throws on unknown names, so "NEWS" gives NEWS
				// while "news" or "foo" falls through to MAIN.
				return MzNav.Screen.valueOf(name);
			} catch (IllegalArgumentException ignored) {
				// fall through to the default
			}
		}
		return MzNav.Screen.MAIN;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout host = new FrameLayout(this);
		host.setId(R.id.news_fragment);
		host.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		host.setBackgroundResource(R.drawable.launcher_bg);
		setContentView(host);

		// On recreation the fragment manager restores the existing fragment, and replacing it
		// again would discard its state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.news_fragment, new MzNewsFragment())
					.commit();
		}
	}
}
