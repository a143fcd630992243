package com.meldarex.mobile.launcher.mz;

import com.meldarex.mobile.R;

/**
 * Forced-update prompt: same as the update prompt, but it cannot be skipped.
 */
public class MzNeedUpdateActivity extends MzUpdatePromptActivity {
    @Override
    protected MzNav.Screen screen() {
        return MzNav.Screen.NEED_UPDATE;
    }

    @Override
    protected int help1Res() {
        return R.string.mz_client_must_be_updated;
    }

    @Override
    protected int help2Res() {
        return R.string.mz_upgrade_to_new_version;
    }

    /**
     * Always false, so the shared update-prompt logic treats this forced prompt as not skippable.
     */
    @Override
    protected boolean canSkip() {
        return false;
    }
}
