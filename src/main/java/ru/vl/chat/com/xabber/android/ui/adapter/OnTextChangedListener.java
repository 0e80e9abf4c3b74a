/*
 * Receives the edited field and its new text on each change.
 */
package ru.vl.chat.com.xabber.android.ui.adapter;

import android.widget.EditText;

public interface OnTextChangedListener {

    void onTextChanged(EditText editText, CharSequence text);
}
