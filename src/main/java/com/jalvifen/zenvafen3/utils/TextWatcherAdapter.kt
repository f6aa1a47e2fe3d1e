/*
 * A base class with empty TextWatcher-style hooks that also receive the TextView, so subclasses
 * override only what they need. afterTextChanged replaces a null Editable with a new empty
 * SpannableStringBuilder before calling notifyAfterTextChanged, so overrides of that hook never
 * see null.
 */
package com.jalvifen.zenvafen3.utils

import android.text.Editable
import android.text.SpannableStringBuilder
import android.widget.TextView

open class TextWatcherAdapter {
    open fun beforeTextChanged(
        v:TextView,
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    open fun onTextChanged(
        v:TextView,s: CharSequence?, start: Int, before: Int, count: Int
    ) {
    }

    open fun afterTextChanged(v:TextView, s: Editable?) {
        notifyAfterTextChanged(v, s ?: SpannableStringBuilder())
    }

    open fun notifyAfterTextChanged(v:TextView, s: Editable) {

    }
}
