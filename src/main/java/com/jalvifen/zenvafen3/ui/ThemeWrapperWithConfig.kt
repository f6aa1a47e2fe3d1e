/*
 * Wraps a context with the empty AppCompat theme and, whenever an override configuration is
 * applied, overwrites it with the configuration held in the shared reference at that moment while
 * keeping the caller's uiMode, so the night-mode bits still come from the incoming configuration.
 */
package com.jalvifen.zenvafen3.ui

import android.content.ContextWrapper
import android.content.res.Configuration
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.R
import kotlin.jvm.internal.Ref

internal class ThemeWrapperWithConfig(
    wrapper: ContextWrapper,
    private val configRef: Ref.ObjectRef<Configuration?>
) : ContextThemeWrapper(wrapper, R.style.Theme_AppCompat_Empty) {
    override fun applyOverrideConfiguration(configuration: Configuration?) {
        val cfg = configRef.element
        // If either configuration is null, the incoming one is passed on unchanged.
        if (cfg != null && configuration != null) {
            // Apply the stored configuration but keep the incoming uiMode
            val maskedUiMode = configuration.uiMode
            configuration.setTo(cfg)
            configuration.uiMode = maskedUiMode
        }
        super.applyOverrideConfiguration(configuration)
    }
}
