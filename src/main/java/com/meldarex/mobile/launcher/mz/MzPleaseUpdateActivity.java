package com.meldarex.mobile.launcher.mz;

import com.meldarex.mobile.R;

/**
 * Update prompt that offers a new version but can be skipped.
 */
public class MzPleaseUpdateActivity extends MzUpdatePromptActivity {

	@Override
	protected MzNav.Screen screen() {
		return MzNav.Screen.PLEASE_UPDATE;
	}

	@Override
	protected int help1Res() {
		return R.string.mz_we_released_new_version;
	}

	@Override
	protected int help2Res() {
		return R.string.mz_upgrade_to_new_version2;
	}

	/**
	 * Returning true makes this prompt optional. The two text resources above supply its wording.
	 */
	@Override
	protected boolean canSkip() {
		return true;
	}
}
