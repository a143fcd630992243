/*
 * Builds a text entry panel from a layout, lays it over the host activity and hands submitted
 * lines to that activity. The constructor attaches the panel, wires the editor and button
 * listeners, then hides it. A done or next action stores the text at the front of a history list
 * capped at 20 and calls the activity through InputListener, so the activity must implement that
 * interface or the cast fails. The history buttons move a shared index that ShowInputLayout resets
 * to zero each time the panel is shown or hidden.
 */
package com.meldarex.mobile.game.ui;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldarex.mobile.R;

import java.util.ArrayList;

/*
    The keyboard
 */

public class CustomKeyboard  {

    //	Receives the entered text
    public interface InputListener {
        void OnInputEnd(String text);
    }

    //	Where the host hands the entered text on to
    public interface SendTarget {
        void onSend(String text);
    }

    private Activity mContext; //Link to context which includes View
    private ConstraintLayout mRootLayout;
    private LinearLayout mInputLayout;
    private EditText mInputEt;
    private Button mButtonHistoryPrev;
    private Button mButtonHistoryNext;
    private Button mButtonSlash;

    private boolean mIsShowing = false;
    private ArrayList<String> mInputHistory = new ArrayList<>();
    /**
     * 0 means a blank line; any value i above 0 shows mInputHistory.get(i-1), and higher values
     * reach older entries because the newest is stored at position 0.
     */
    private int mCurrentHistoryIndex = 0;

    public CustomKeyboard(Activity cont) {
        mContext = cont;

        // Inflated without a parent, so the size comes from the full-screen params passed to
        // addContentView.
        mRootLayout = (ConstraintLayout) mContext.getLayoutInflater().inflate(R.layout.layout_keyboard, null);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );

        // addContentView lays the panel over the activity's existing content rather than replacing
        // it.
        mContext.addContentView(mRootLayout,params);
        mInputLayout = mRootLayout.findViewById(R.id.main_input);
        mInputEt = mRootLayout.findViewById(R.id.main_et_input);
        mButtonHistoryPrev = mRootLayout.findViewById(R.id.main_but_input_prev);
        mButtonHistoryNext = mRootLayout.findViewById(R.id.main_but_input_next);
        mButtonSlash = mRootLayout.findViewById(R.id.main_but_input_slash);

        setupListeners();

        ShowInputLayout(false);
    }

    private void setupListeners() {
        /*
            Callback on input end
         */
        mInputEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done and next both submit and close the panel; returning false lets the editor's
                // default action handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (mInputEt.getText() != null) {
                        sendInput(mInputEt.getText().toString());
                        mInputEt.setText("");
                    }
                    ShowInputLayout(false);
                }
                return false;
            }
        });

        /*
            Callbacks on history navigation and slash button
         */

        mButtonHistoryPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves toward newer entries and stops at 0, which clears the field. From index 2,
                // one press shows get(0), the newest, and a second press clears the field.
                mCurrentHistoryIndex--;
                if(mCurrentHistoryIndex < 0)
                    mCurrentHistoryIndex = 0;

                if(mCurrentHistoryIndex > 0 && !mInputHistory.isEmpty()) {
                    mInputEt.setText(mInputHistory.get(mCurrentHistoryIndex-1));
                    mInputEt.setSelection(mInputEt.getText().length());
                }
                else
                    mInputEt.setText("");
            }
        });

        mButtonHistoryNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentHistoryIndex++;
                // Moves toward older entries. With 3 entries, presses from 0 show get(0), get(1)
                // and get(2). A fourth press sets the index to 4 (size+1) and clears the field, so
                // a following Prev press lands on 3 and shows the oldest again.
                if(!mInputHistory.isEmpty() && mCurrentHistoryIndex <= mInputHistory.size()) {
                    mInputEt.setText(mInputHistory.get(mCurrentHistoryIndex-1));
                    mInputEt.setSelection(mInputEt.getText().length());
                }
                else {
                    mCurrentHistoryIndex = mInputHistory.size() + 1;
                    mInputEt.setText("");
                }
            }
        });

        mButtonSlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSelectionStart can return -1 when the text has no cursor; clamping to 0 puts
                // the slash at the start instead.
                int carretPos = Math.max(mInputEt.getSelectionStart(),0);
                mInputEt.getText().insert(carretPos,"/");
            }
        });
    }

    /*
        Saving input data to history
        and passing it to the listener
     */
    private void sendInput(String text) {
        // When 20 entries are stored, the last (oldest) is dropped before the new text goes in at
        // the front. Empty submissions are stored too.
        if(mInputHistory.size() >= 20)
            mInputHistory.remove(mInputHistory.size() - 1);
        mInputHistory.add(0, text);
        ((CustomKeyboard.InputListener) mContext).OnInputEnd(text);
    }

    public void ShowInputLayout() {
        ShowInputLayout(true);
    }

    public void HideInputLayout() {
        ShowInputLayout(false);
    }

    public void ShowInputLayout(boolean b) {
        mIsShowing = b;
        // Each show or hide starts over from the blank line, so the first Next press after opening
        // recalls the newest entry.
        mCurrentHistoryIndex = 0;
        if(mIsShowing) {
            mInputLayout.setVisibility(View.VISIBLE);
            // Keeps the whole window out of autofill while typing. Hiding the panel does not undo
            // this setting.
            mContext.getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

            // The view takes focus before showSoftInput, because the input method attaches to the
            // focused view.
            mInputEt.requestFocus();
            ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mInputEt, InputMethodManager.SHOW_IMPLICIT);
        }
        else {
            mInputLayout.setVisibility(View.GONE);

            // hideSoftInputFromWindow needs a window token, which comes from the focused view, so
            // the call is skipped when nothing has focus.
            if (mContext.getCurrentFocus() != null) {
                ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mContext.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    public boolean IsShowing() {
        return mIsShowing;
    }
}
