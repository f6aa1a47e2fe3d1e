/*
 * Copies every entry of the given bundle into an intent's extras, overwriting any keys already
 * present.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.os.Bundle

internal class BundleExtrasSetter(
    private val bundle: Bundle
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtras(bundle)
    }
}
