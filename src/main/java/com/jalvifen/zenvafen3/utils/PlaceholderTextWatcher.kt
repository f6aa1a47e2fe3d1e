/*
 * Puts placeholder text back into the view whenever its text is cleared, e.g. "unknown" for a
 * contact name that is empty.
 */
package com.jalvifen.zenvafen3.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class PlaceholderTextWatcher(private val textView: TextView, private val placeholder: CharSequence) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // Setting the placeholder calls this again with non-empty text, which ends there.
        if (s.isNullOrEmpty() && placeholder.isNotEmpty()) {
            textView.text = placeholder
        }
    }
}
