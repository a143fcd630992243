package com.meldarex.mobile.game.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.SAMP;
import com.meldarex.mobile.game.ui.keyboard.KeyboardUI;
import com.meldarex.mobile.game.ui.pause.GameSettings;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Chat: a capped, scrollable list of recent lines with an input strip. Tapping the list opens
 * either the Android input bar or the on-screen keyboard; long-press a line to copy it.
 */
public class ChatWindow {
    private static final String TAG = "SAMP.Chat";
    /**
     * Hard upper bound; setMaxMessages can lower the cap but never raise it past this.
     */
    private static final int MAX_MESSAGES = 30;
    private static final int KEYBOARD_TYPE_CHAT = 0;

    private final SAMP activity;
    private final ConstraintLayout root;
    private final ScrollView scroll;
    private final LinearLayout messages;
    private final EditText inputStrip; // tap-to-type bar; opening the keyboard displays here
    private final LinearLayout actions;

    // Appearance: message font size and history cap, adjustable at runtime.
    private float fontSizeSp = 12f;
    private int maxMessages = MAX_MESSAGES;

    /**
     * Mirrors the children of messages, oldest first; trimToLimit removes from both together so
     * they stay in step.
     */
    private final ArrayDeque<TextView> lines = new ArrayDeque<TextView>();
    private View.OnTouchListener tapListener;
    private boolean stickToBottom = true; // auto-follow while the list is at the bottom
    private boolean shownByGame = true;  // the game has not hidden the chat
    private boolean paused = false;

    public ChatWindow(final SAMP activity) {
        this.activity = activity;
        // Null parent: the XML root's layout params are dropped and MATCH_PARENT is applied in
        // addContentView.
        root = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.chat, null);
        activity.addContentView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.setElevation(10f);

        scroll = root.findViewById(R.id.chat_scroll);
        messages = root.findViewById(R.id.chat_messages);
        inputStrip = root.findViewById(R.id.chat_input_strip);
        actions = root.findViewById(R.id.chat_actions);

        // Shift the chat up when the IME is visible.
        ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Below API 30 this is the whole system bottom inset; from API 30 only the IME
                // height is used, so the navigation bar alone does not lift the chat.
                int bottom = insets.getSystemWindowInsetBottom();
                if (Build.VERSION.SDK_INT >= 30) {
                    bottom = insets.toWindowInsets().getInsets(WindowInsets.Type.ime()).bottom;
                }
                root.setPadding(0, 0, 0, bottom);
                // Returned unconsumed, so child views still receive the insets.
                return insets;
            }
        });

        // "/" inserts a '/' into the keyboard input, handy for commands.
        root.findViewById(R.id.chat_btn_slash).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                KeyboardUI kb = activity.mKeyboardUI;
                if (kb != null) kb.insertText("/");
            }
        });

        // Tap the message list to open the keyboard; touches still pass through for scrolling.
        final GestureDetector tap = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            // Fires only for a plain tap, not after a scroll or a long press, so dragging the list
            // does not open the keyboard.
            @Override public boolean onSingleTapUp(MotionEvent e) {
                openKeyboard();
                return true;
            }
        });
        tapListener = new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                tap.onTouchEvent(e);
                // Not consuming the event leaves scrolling to the ScrollView and long-press
                // copying to the lines.
                return false;
            }
        };
        scroll.setOnTouchListener(tapListener);
        messages.setOnTouchListener(tapListener);

        // Track whether the list is pinned to the bottom so incoming lines auto-follow but don't
        // yank the view while the user is reading history.
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override public void onScrollChanged() {
                View child = scroll.getChildAt(0);
                if (child == null) return;
                // Example at density 1: child bottom 1000, height 400, scrollY 590 gives 10,
                // within 12dp, so the list still auto-follows.
                int distToBottom = child.getBottom() - (scroll.getHeight() + scroll.getScrollY());
                stickToBottom = distToBottom <= dp(12);
            }
        });

        root.setVisibility(View.GONE); // hidden until the game shows it
    }

    /** Append one chat line: "{nick}: {text}" with the given colors. Safe from any thread. */
    public void addMessage(byte[] text, final int textColor, byte[] nick, final int nickColor) {
        // Decoded on the caller's thread. Null text becomes "", and a null nick drops the "nick: "
        // prefix.
        final String t = decode(text);
        final String n = nick != null ? decode(nick) : null;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                appendLine(t, textColor, n, nickColor);
            }
        });
    }

    /** Show or hide the whole chat. */
    public void setVisible(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                shownByGame = visible;
                // While paused only the wish is stored; setPaused applies it once the pause
                // clears.
                if (!paused) applyVisibility();
            }
        });
    }

    /** Set the message text size (sp). Already-shown lines update too. Thread-safe. */
    public void setFontSizeSp(final float spValue) {
        // Non-positive sizes are ignored.
        if (spValue <= 0f) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                fontSizeSp = spValue;
                for (TextView line : lines) line.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp);
            }
        });
    }

    /** Cap the number of stored messages (0 < n <= MAX_MESSAGES); older lines are dropped. Thread-safe. */
    public void setMaxMessages(final int max) {
        if (max <= 0) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Clamped, e.g. 50 becomes 30; trimming then drops the oldest lines immediately.
                maxMessages = Math.min(max, MAX_MESSAGES);
                trimToLimit();
            }
        });
    }

    /**
     * Drops the oldest lines until the count is within maxMessages.
     */
    private void trimToLimit() {
        while (lines.size() > maxMessages) messages.removeView(lines.removeFirst());
    }

    /** Hide while paused (close the on-screen keyboard too), show again when cleared. */
    public void setPaused(final boolean value) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                paused = value;
                // Only the on-screen keyboard is closed, and only while the input strip is
                // showing; the Android input bar is left alone.
                if (paused && inputStrip.getVisibility() == View.VISIBLE && !GameSettings.isAndroidKeyboard()) {
                    KeyboardUI kb = activity.mKeyboardUI;
                    if (kb != null) closeKeyboard(kb);
                }
                applyVisibility();
            }
        });
    }

    private void applyVisibility() {
        boolean visible = shownByGame && !paused;
        root.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) root.bringToFront();
    }

    /**
     * Builds "nick: text". The nick gets its own colour span, and the ": " separator and any
     * uncoded text fall back to the line colour.
     */
    private void appendLine(final String lineText, int color, final String nickname, int nickColor) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (nickname != null) {
            int s = sb.length();
            sb.append(applyColorCodes(nickname, nickColor));
            sb.setSpan(new ForegroundColorSpan(opaque(nickColor)), s, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(": ");
        }
        sb.append(applyColorCodes(lineText, color));

        final TextView line = new TextView(activity);
        line.setText(sb);
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp);
        line.setTypeface(Typeface.DEFAULT_BOLD);
        line.setTextColor(opaque(color));
        line.setGravity(Gravity.START);
        line.setIncludeFontPadding(false);
        line.setPadding(0, dp(1), 0, dp(1));
        line.setShadowLayer(2f, 1f, 1f, 0xFF000000);
        line.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                copyToClipboard(line.getText().toString());
                return true;
            }
        });
        // The shared listener lets a tap on a line open the keyboard as well, while scrolling and
        // long-press still work.
        line.setOnTouchListener(tapListener); // tap to open the keyboard, long-press to copy, still scrolls
        messages.addView(line);
        lines.addLast(line);
        trimToLimit();

        if (stickToBottom) {
            // Deferred through post rather than called inline, where the just-added line has not
            // been laid out yet.
            scroll.post(new Runnable() {
                @Override public void run() { scroll.fullScroll(View.FOCUS_DOWN); }
            });
        }
    }

    /**
     * Render SA:MP inline colour codes as per-run foreground colours: "{RRGGBB}" switches the
     * colour for the following text, so a line can mix colours (e.g. {@code "{AA3333}  got killed"}),
     * each code being fully opaque. Malformed codes are emitted as literal text.
     */
    private static CharSequence applyColorCodes(String s, int base) {
        // Without a '{' no spans are built; the line's base text colour from appendLine applies.
        if (TextUtils.isEmpty(s) || s.indexOf('{') < 0) return s == null ? "" : s;
        SpannableStringBuilder out = new SpannableStringBuilder();
        int current = base;
        int spanStart = 0;
        int i = 0, len = s.length();
        while (i < len) {
            char c = s.charAt(i);
            // A code needs '{', six hex digits and '}' at i+7, e.g. "{FF0000}Hi" switches to red
            // and emits "Hi"; anything shorter or non-hex is copied as text.
            if (c == '{' && i + 7 < len && s.charAt(i + 7) == '}' && isHex(s, i + 1, 6)) {
                if (out.length() > spanStart)
                    out.setSpan(new ForegroundColorSpan(opaque(current)), spanStart, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Alpha is forced to FF, so "{AA3333}" yields 0xFFAA3333.
                current = (int) Long.parseLong(s.substring(i + 1, i + 7), 16) | 0xFF000000;
                spanStart = out.length();
                i += 8;
                continue;
            }
            out.append(c);
            i++;
        }
        // Closes the last run; nothing is added when the string ends right after a code.
        if (out.length() > spanStart)
            out.setSpan(new ForegroundColorSpan(opaque(current)), spanStart, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    private static boolean isHex(String s, int start, int len) {
        for (int k = start; k < start + len; k++) {
            char c = s.charAt(k);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) return false;
        }
        return true;
    }

    /**
     * Open the activity's Android input bar when the Android keyboard setting is on, otherwise the
     * on-screen keyboard onto the input strip.
     */
    private void openKeyboard() {
        KeyboardUI keyboard = activity.mKeyboardUI;
        if (keyboard == null) {
            Log.w(TAG, "no KeyboardUI");
            return;
        }
        // No opening while a dialog is up, or when the keyboard is already visible, which would
        // otherwise wipe text being typed.
        if (activity.isDialogShowing()) return;
        if (keyboard.isVisible()) return;

        // Cleared on every open so the strip never shows text from an earlier session.
        inputStrip.setText("");
        inputStrip.setVisibility(View.VISIBLE);
        actions.setVisibility(View.VISIBLE);

        if (GameSettings.isAndroidKeyboard()) {
            // Use the activity's input bar with the Android IME; sent text goes to native.
            inputStrip.setVisibility(View.GONE);
            actions.setVisibility(View.GONE);
            activity.showInputBar(new CustomKeyboard.SendTarget() {
                @Override
                public void onSend(String text) {
                    sendToNative(text);
                }
            });
            return;
        }

        // Chat-type on-screen keyboard, displaying into the input strip.
        keyboard.setVisible(1, KEYBOARD_TYPE_CHAT, false);
        keyboard.setExternalDisplay(inputStrip, activity.getString(R.string.chat_tap_to_type));

        // Empty input is neither sent nor added to history, but the field is still cleared and the
        // keyboard closed.
        keyboard.setCallableEnter(new Runnable() {
            @Override public void run() {
                String msg = keyboard.keyboardTextInput.getText().toString();
                if (msg.length() > 0) {
                    keyboard.addHistoryText(msg);
                    sendToNative(msg);
                }
                keyboard.keyboardTextInput.setText("");
                closeKeyboard(keyboard);
            }
        });
        keyboard.setCallableClose(new Runnable() {
            @Override public void run() {
                closeKeyboard(keyboard);
            }
        });
    }

    /** Hide the keyboard and the input strip. */
    private void closeKeyboard(KeyboardUI keyboard) {
        keyboard.setExternalDisplay(null, null);
        keyboard.setVisible(0, 0, false);
        inputStrip.setVisibility(View.GONE);
        actions.setVisibility(View.GONE);
    }

    private void sendToNative(String msg) {
        byte[] bytes;
        try {
            // Native receives windows-1251 bytes, or UTF-8 bytes if the runtime lacks that
            // charset.
            bytes = msg.getBytes("windows-1251");
        } catch (UnsupportedEncodingException e) {
            bytes = msg.getBytes(StandardCharsets.UTF_8);
        }
        try {
            nativeOnChatInput(bytes);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "nativeOnChatInput unresolved: " + e.getMessage());
        }
    }

    private void copyToClipboard(String s) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText("chat", s));
        Toast toast = Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                activity.getResources().getDisplayMetrics().heightPixels / 2 / 3);
        toast.show();
    }

    private static String decode(byte[] utf8) {
        // Null input yields an empty string rather than throwing.
        return utf8 == null ? "" : new String(utf8, StandardCharsets.UTF_8);
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.getResources().getDisplayMetrics());
    }

    private static int opaque(int c) {
        // Zero alpha is treated as opaque, e.g. 0x00AA3333 becomes 0xFFAA3333; any non-zero alpha
        // such as 0x80 is kept.
        return (c >>> 24) == 0 ? (c | 0xFF000000) : c;
    }

    public native void nativeOnChatInput(byte[] text);
}
