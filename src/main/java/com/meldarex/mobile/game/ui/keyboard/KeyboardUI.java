package com.meldarex.mobile.game.ui.keyboard;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.R;

import java.util.ArrayList;

/**
 * The in-game on-screen keyboard, drawn by the game instead of the Android IME. Typed text goes
 * into keyboardTextInput and is mirrored into the external display the caller names (the chat's
 * input strip). Enter and close run the callables the caller sets; the history key walks back
 * through the texts added with addHistoryText, newest first.
 */
public class KeyboardUI {
    private static final int HISTORY_MAX = 20;
    private static final String[] ROWS = {"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm,.?!"};

    public final KeyboardListener keyboardTextInput;

    private final Activity activity;
    private final LinearLayout root;
    private final ArrayList<TextView> letterKeys = new ArrayList<>();
    private final ArrayList<String> history = new ArrayList<>();
    private int historyIndex = -1;
    private boolean shift = false;
    private EditText externalDisplay;
    private Runnable onEnter;
    private Runnable onClose;

    public KeyboardUI(Activity activity) {
        this.activity = activity;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xF0101418);
        root.setPadding(dp(4), dp(4), dp(4), dp(4));
        root.setClickable(true); // keys only: touches never reach the game below

        keyboardTextInput = new KeyboardListener(activity);
        keyboardTextInput.setShowSoftInputOnFocus(false);
        keyboardTextInput.setSingleLine(true);
        keyboardTextInput.setTextColor(0xFFFFFFFF);
        keyboardTextInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (externalDisplay != null) externalDisplay.setText(s.toString());
            }
        });
        root.addView(keyboardTextInput);

        for (String keys : ROWS) {
            LinearLayout row = row();
            for (int i = 0; i < keys.length(); i++) {
                final String key = String.valueOf(keys.charAt(i));
                TextView k = key(row, key, 1f, v -> insertText(shift ? key.toUpperCase() : key));
                if (Character.isLetter(key.charAt(0))) letterKeys.add(k);
            }
        }
        LinearLayout bottom = row();
        key(bottom, "⇧", 1.2f, v -> setShift(!shift));
        key(bottom, "▲", 1.2f, v -> historyBack());
        key(bottom, "/", 1f, v -> insertText("/"));
        key(bottom, " ", 4f, v -> insertText(" "));
        key(bottom, "⌫", 1.2f, v -> backspace());
        key(bottom, "✕", 1.2f, v -> run(onClose));
        key(bottom, "⏎", 1.6f, v -> run(onEnter));

        root.setVisibility(View.GONE);
        activity.addContentView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40)));
        return row;
    }

    private TextView key(LinearLayout row, String caption, float weight, View.OnClickListener tap) {
        TextView k = new TextView(activity);
        k.setText(caption);
        k.setGravity(Gravity.CENTER);
        k.setTextColor(0xFFFFFFFF);
        k.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        k.setTypeface(Typeface.DEFAULT_BOLD);
        k.setBackgroundResource(R.drawable.settings_chip);
        k.setOnClickListener(tap);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
        lp.setMargins(dp(2), dp(2), dp(2), dp(2));
        row.addView(k, lp);
        return k;
    }

    private void setShift(boolean value) {
        shift = value;
        for (TextView k : letterKeys) {
            String c = k.getText().toString();
            k.setText(shift ? c.toUpperCase() : c.toLowerCase());
        }
    }

    private void backspace() {
        Editable text = keyboardTextInput.getText();
        int caret = keyboardTextInput.getSelectionStart();
        if (caret < 0) caret = text.length();
        if (caret > 0) text.delete(caret - 1, caret);
    }

    /** Each press shows the next older entry; past the oldest it starts again at the newest. */
    private void historyBack() {
        if (history.isEmpty()) return;
        historyIndex = (historyIndex + 1) % history.size();
        keyboardTextInput.setText(history.get(historyIndex));
        keyboardTextInput.setSelection(keyboardTextInput.getText().length());
    }

    private static void run(Runnable r) {
        if (r != null) r.run();
    }

    public boolean isVisible() {
        return root.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows (1) or hides (0) the keyboard. The type names the layout: 0 is the chat's, the only
     * one there is. Unless keepText is set, showing starts with an empty field.
     */
    public void setVisible(int show, int type, boolean keepText) {
        if (show != 0) {
            if (!keepText) keyboardTextInput.setText("");
            historyIndex = -1;
            setShift(false);
            root.setVisibility(View.VISIBLE);
            root.bringToFront();
        } else {
            root.setVisibility(View.GONE);
        }
    }

    /** Mirrors the typed text into target (with the hint), or stops mirroring when target is null. */
    public void setExternalDisplay(EditText target, String hint) {
        externalDisplay = target;
        if (target != null) {
            target.setHint(hint);
            target.setText(keyboardTextInput.getText().toString());
        }
    }

    public void setCallableEnter(Runnable r) {
        onEnter = r;
    }

    public void setCallableClose(Runnable r) {
        onClose = r;
    }

    public void addHistoryText(String text) {
        history.remove(text);
        history.add(0, text);
        if (history.size() > HISTORY_MAX) history.remove(history.size() - 1);
    }

    /** Inserts at the caret, or at the end when the field has none. */
    public void insertText(String text) {
        Editable e = keyboardTextInput.getText();
        int caret = keyboardTextInput.getSelectionStart();
        e.insert(caret < 0 ? e.length() : caret, text);
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.getResources().getDisplayMetrics());
    }
}
