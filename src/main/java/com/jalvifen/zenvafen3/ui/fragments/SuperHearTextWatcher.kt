/*
 * Adds dialog switching to PhoneNumberFormatter's masked input. Empty or null text shows the
 * dialog's buttons container, and any other text shows its pop line.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.text.Editable
import android.widget.EditText
import com.jalvifen.zenvafen3.utils.PhoneNumberFormatter
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import kotlin.jvm.internal.Ref

/**
 * dialogRef is a Ref, so the dialog can be assigned after the watcher exists. While it is null,
 * the text changes only get formatted.
 */
class SuperHearTextWatcher(
    editText: EditText, private val dialogRef: Ref.ObjectRef<ZenvafenStyleDialog?>,
    mask: String
) :
    PhoneNumberFormatter(editText, mask) {
    override fun afterTextChanged(editable: Editable?) {
        // The formatter runs first, so the length check sees the text after formatting.
        super.afterTextChanged(editable)
        if ((editable == null) || (editable.length == 0)) {
            dialogRef.element?.showButtonsContainer()
        } else {
            dialogRef.element?.showPopLine()
        }
    }
}
