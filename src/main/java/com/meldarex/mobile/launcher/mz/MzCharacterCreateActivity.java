/*
 * Lets the player choose a gender and a nickname, with an optional name suggested by the server,
 * and then creates the character through MzApi. The gender field set by setGender is read by both
 * generate and submit, so the suggested name and the skin follow whichever icon is active at that
 * moment. Both requests report problems through the shared error line. On success the returned
 * character goes into MzSession, and SPAWN replaces this screen.
 */
package com.meldarex.mobile.launcher.mz;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarex.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Создание персонажа: ник, пол и скин (мужской 26 / женский 56).
 */
public class MzCharacterCreateActivity extends MzActivity {

    private static final int SKIN_MALE = 26;
    private static final int SKIN_FEMALE = 56;

    private EditText firstName;
    private TextView error;
    private ImageView maleIcon, femaleIcon;
    private MzButton next;
    /**
     * 0 selects the male icon and 1 the female one; submit maps any value other than 1 to the male
     * skin.
     */
    private int gender = 0;
    /**
     * Set while a name request is in flight, so repeated taps on the generate button start only
     * one request.
     */
    private boolean generating;

    @Override protected MzNav.Screen screen() { return MzNav.Screen.CHARACTER_CREATE; }

    @Override protected MzNav.Screen backTarget() { return MzNav.Screen.CHARACTER; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.mz_character_create);

        firstName = findViewById(R.id.character_firstname);
        error = findViewById(R.id.character_error);
        maleIcon = findViewById(R.id.character_man_icon);
        femaleIcon = findViewById(R.id.character_female_icon);
        next = findViewById(R.id.character_next_button);

        MzUi.tap(findViewById(R.id.select_character_back_button),
                () -> MzNav.back(this, MzNav.Screen.CHARACTER));
        MzUi.tap(maleIcon, () -> setGender(0));
        MzUi.tap(femaleIcon, () -> setGender(1));
        MzUi.tap(findViewById(R.id.firstname_generate), this::generate);
        MzUi.click(findViewById(R.id.create_character_rules_help), () -> {
            Bundle rb = new Bundle();
            // Passes this screen's name under mz_back so the rules screen can return here.
            rb.putString("mz_back", screen().name());
            MzNav.go(this, MzNav.Screen.RULES, rb, false);
        });
        MzUi.click(next, this::submit);
        // Applies the initial state, so one icon is highlighted and the other dimmed before the
        // first tap.
        setGender(0);
    }

    private void setGender(int g) {
        gender = g;
        maleIcon.setSelected(g == 0);
        femaleIcon.setSelected(g == 1);
        maleIcon.setAlpha(g == 0 ? 1f : 0.45f);
        femaleIcon.setAlpha(g == 1 ? 1f : 0.45f);
    }

    private void showError(String text) {
        // A null or empty text hides the line, which is how a successful request clears an earlier
        // error.
        if (text == null || text.isEmpty()) { error.setVisibility(View.GONE); return; }
        error.setText(text);
        error.setVisibility(View.VISIBLE);
    }

    /* ---- Генерация имени — на сервере ---- */

    private void generate() {
        if (generating) return;
        generating = true;
        setBusy(true);
        MzApi.generateNames(gender, (data, err) -> {
            // The reply can arrive after the screen has closed; its views are then left untouched.
            if (isFinishing() || isDestroyed()) return;
            generating = false;
            setBusy(false);
            if (data == null) { showError(err); return; }
            JSONArray names = data.optJSONArray("names");
            if (names == null || names.length() == 0) {
                showError(getString(R.string.mz_error_generic));
                return;
            }
            // Only the first returned name is used, and an empty one counts as a failure.
            String gen = names.optString(0, "");
            if (gen.isEmpty()) { showError(getString(R.string.mz_error_generic)); return; }
            firstName.setText(gen);
            firstName.setSelection(gen.length());
            showError(null);
        });
    }

    private void submit() {
        String nick = firstName.getText().toString().trim();
        if (nick.isEmpty()) { showError(getString(R.string.mz_you_didnt_nick)); return; }
        // A letter first, then 2 to 19 letters, digits or underscores, so 3 to 20 characters in
        // all: Al_1 passes, ab is too short, and 1abc starts with a digit.
        if (!nick.matches("[A-Za-z][A-Za-z0-9_]{2,19}")) {
            showError(getString(R.string.mz_nick_rules)); return;
        }
        showError(null);
        // Disabled until the reply so the same nickname is not sent twice; it is re-enabled on
        // both success and failure.
        next.setEnabled(false);
        setBusy(true);
        View spin = findViewById(R.id.mz_busy);
        if (spin != null) spin.startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.mz_rotate));
        int model = gender == 1 ? SKIN_FEMALE : SKIN_MALE;
        MzApi.createCharacter(nick, gender, model, (data, err) -> {
            if (isFinishing() || isDestroyed()) return;
            setBusy(false);
            next.setEnabled(true);
            if (data == null) { showError(err); return; }
            JSONObject character = data.optJSONObject("character");
            if (character == null) { showError(getString(R.string.mz_error_generic)); return; }
            MzSession.get().setCharacter(character);
            MzNav.goAndFinish(this, MzNav.Screen.SPAWN);
        });
    }
}
