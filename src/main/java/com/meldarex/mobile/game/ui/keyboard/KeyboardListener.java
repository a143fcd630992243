/*
 * Text input field that hands each constructor form straight to AppCompatEditText and changes one
 * behaviour: it reports text suggestions as disabled.
 */
package com.meldarex.mobile.game.ui.keyboard;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class KeyboardListener extends AppCompatEditText {
    public KeyboardListener(Context context) {
        super(context);
    }

    public KeyboardListener(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public KeyboardListener(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Returning false makes TextView treat suggestions as switched off, so it offers no suggestion
     * popup for this field.
     */
    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }
}
