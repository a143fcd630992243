/*
 * Keeps the player's nickname in SharedPreferences, together with a "confirmed" flag, and mirrors
 * it into the client.name key of SAMP/settings.ini under the app's external files dir. The ini
 * copy uses the wire form, where spaces become underscores. Reads go through getNick, which
 * ignores any stored value unless the flag is set and the value passes NickRules. ensureNick runs
 * the caller's action right away when a confirmed nick exists. Otherwise it first shows the
 * blocking dialog. showDialog re-validates on every keystroke and only saves, then calls back,
 * when OK is pressed on a valid value.
 */
package com.meldarex.mobile.launcher.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.meldarex.mobile.R;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

/**
 * Gerenciador do nick do jogador.
 * - Regras no display: 3 a 20 chars, espaco simples ENTRE palavras (nao nas pontas).
 * - No SAMP/settings.ini o nick vai no formato wire (espacos viram _).
 */
public final class NickManager {

    /**
     * MIN_LEN only decides which error message the dialog shows. The real length check is the
     * NickRules pattern, which allows 3 to 20 wire characters.
     */
    public static final int MIN_LEN = 3;
    /**
     * MAX_LEN caps the raw text typed into the dialog, spaces included, so the wire form can never
     * be longer than the pattern allows.
     */
    public static final int MAX_LEN = 20;

    private static final String PREFS = "com.meldarex.mobile";
    /**
     * KEY_CONFIRMED gates every read: a nick stored under KEY_NICK without this flag set is
     * treated as absent.
     */
    private static final String KEY_NICK = "PLAYER_NICK";
    private static final String KEY_CONFIRMED = "PLAYER_NICK_CONFIRMED";

    private NickManager() {
    }

    /**
     * Normalizes, converts to wire form and matches the pattern. For example "  Ana   Lima "
     * becomes "Ana Lima", then "Ana_Lima", which is valid. "ab" fails on length, and accented
     * letters fail because the pattern only allows ASCII letters.
     */
    public static boolean isValid(String nick) {
        return NickRules.isValidDisplay(nick);
    }

    /**
     * Returns null when there is no confirmed, valid nick. Otherwise it returns the stored nick
     * with spaces turned into underscores.
     */
    public static String getWireNick(Context context) {
        String nick = getNick(context);
        return nick == null ? null : NickRules.toWire(nick);
    }

    /**
     * The value comes back normalized, so a stored "Ana  Lima" with extra spaces is returned as
     * "Ana Lima".
     */
    public static String getNick(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(KEY_CONFIRMED, false))
            return null;

        String nick = prefs.getString(KEY_NICK, null);
        return isValid(nick) ? NickRules.normalizeDisplay(nick) : null;
    }

    public static boolean hasNick(Context context) {
        return getNick(context) != null;
    }

    /** Salva no prefs E no SAMP/settings.ini (nick no formato wire: espacos viram _). */
    public static void save(Context context, String nick) {
        // Stores the nick exactly as passed and performs no check here. apply() makes the value
        // visible to later reads at once, while the disk write happens in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_NICK, nick)
                .putBoolean(KEY_CONFIRMED, true)
                .apply();

        // Prefs are updated even if this ini write is skipped or fails, because writeToSettings
        // gives no result.
        writeToSettings(context, nick);
    }

    /** Grava so o campo client.name no SAMP/settings.ini. */
    public static void writeToSettings (Context context, String nick) {
        if (nick == null)
            return;

        // The ini receives the wire form. For example "Ana Lima" is written as "Ana_Lima", and
        // anything that fails the wire pattern is not written.
        String wireNick = NickRules.toWire(nick);
        if (!NickRules.isValidWire(wireNick))
            return;

        // getExternalFilesDir returns null when shared storage is unavailable, and the method then
        // gives up quietly.
        File extRoot = context.getExternalFilesDir(null);
        if (extRoot == null)
            return;

        File ini = new File(extRoot, "SAMP/settings.ini");
        // Only an existing settings.ini is edited. The file is never created here.
        if (!ini.exists())
            return;

        try {
            // Wini loads the whole file, replaces only name in the [client] section and stores it
            // back to the same path. On IOException the trace is printed and the caller is not
            // told.
            Wini wini = new Wini(ini);
            wini.put("client", "name", wireNick);
            wini.store();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Garante que haja nick confirmado antes de conectar.
     * Se ja ha nick salvo: grava no settings.ini e chama proceed imediatamente.
     * Se nao: abre o dialog e so depois chama proceed.
     */
    public static void ensureNick(Activity activity, Runnable proceed) {
        String existing = getNick(activity);
        if (existing != null) {
            // Rewrites the ini from prefs before every proceed, so the game file carries the saved
            // nick each time.
            writeToSettings(activity, existing);
            proceed.run();
            return;
        }

        // With first = true the dialog cannot be cancelled, so proceed runs only after a
        // successful save. If the activity is finishing, showDialog returns at once and proceed
        // never runs.
        showDialog(activity, true, new Callback() {
            @Override
            public void onNick(String nick) {
                proceed.run();
            }
        });
    }

    public interface Callback {
        void onNick(String nick);
    }

    /**
     * Dialog de nick.
     * first = true: obrigatorio (nao cancelavel).
     * first = false: troca de nick pelas configuracoes.
     */
    public static void showDialog(Activity activity, boolean first, Callback done) {
        // Returns without showing anything or calling done when the activity is gone or going
        // away.
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return;

        View view = activity.getLayoutInflater().inflate(R.layout.mx_dialog_nick, null);
        EditText input = view.findViewById(R.id.mx_nick_input);
        TextView error = view.findViewById(R.id.mx_nick_error);
        Button ok = view.findViewById(R.id.mx_nick_ok);
        Button cancel = view.findViewById(R.id.mx_nick_cancel);
        TextView title = view.findViewById(R.id.mx_nick_title);
        title.setText(first ? R.string.mx_nick_title_first : R.string.mx_nick_title_change);

        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(MAX_LEN)
        });
        // Prefills the confirmed nick, if any, and puts the cursor after it.
        String current = getNick(activity);
        if (current != null) {
            input.setText(current);
            input.setSelection(current.length());
        }

        // setCancelable(!first) lets the back key dismiss the dialog only in change mode.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(!first)
                .create();
        // A tap outside never dismisses the dialog, in either mode.
        dialog.setCanceledOnTouchOutside(false);

        // Recomputes the OK state and the message line from the current text. Empty text shows
        // nothing, fewer than 3 characters shows "too short", and other invalid input shows the
        // characters error. A valid nick with spaces shows its wire form, e.g. "Ana Lima" shows
        // "Ana_Lima". The message uses the dim colour when valid and the error colour otherwise.
        Runnable validate = new Runnable() {
            @Override
            public void run() {
                String raw = input.getText().toString();
                String clean = NickRules.normalizeDisplay(raw);
                boolean valid = isValid(clean);
                ok.setEnabled(valid);
                ok.setAlpha(valid ? 1f : 0.55f);

                error.setTextColor(activity.getColor(valid ? R.color.mx_text_dim : R.color.mx_error));

                if (clean.isEmpty()) {
                    error.setText("");
                } else if (clean.length() < MIN_LEN) {
                    error.setText(R.string.mx_nick_err_short);
                } else if (!valid) {
                    error.setText(R.string.mx_nick_err_chars);
                } else if (NickRules.differsOnWire(clean)) {
                    error.setText(activity.getString(R.string.mx_nick_wire, NickRules.toWire(clean)));
                } else {
                    error.setText("");
                }
            }
        };

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validate.run();
            }
        });
        // Runs once before showing, so the button and message match the prefilled or empty text.
        validate.run();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String clean = NickRules.normalizeDisplay(input.getText().toString());
                // Re-checks the text at click time. If it is invalid, the message is refreshed and
                // nothing is saved.
                if (!isValid(clean)) {
                    validate.run();
                    return;
                }

                // Saves before dismissing and calling back, so the callback (ensureNick's proceed)
                // already sees the new nick in prefs and the ini.
                save(activity, clean);
                dialog.dismiss();
                if (done != null)
                    done.onNick(clean);
            }
        });

        if (first) {
            cancel.setVisibility(View.GONE);
        } else {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
        // A transparent window background leaves only the layout's own drawing visible. Clearing
        // the two focus flags lets the EditText take focus and the soft keyboard open.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // Uses the smaller of 420 dp and 90% of the screen width. For example, at density 2.0
            // that is 840 px, and on a 720 px wide screen the cap of 648 px wins.
            int width = (int) (420 * activity.getResources().getDisplayMetrics().density);
            int maxWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90f);
            dialog.getWindow().setLayout(Math.min(width, maxWidth),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        input.requestFocus();
    }
}
