/*
 * Keeps the application Context in a static field and exposes fonts, pixel sizes and ARGB colors
 * as static fields. install must run before any field of FontNames, DimenValues or ColorValues is
 * first read. Each nested companion reads all of its fields from context at once, the first time
 * it is touched, and a lateinit read before install throws. Values are read once and kept for the
 * life of the process, so later resource changes are not picked up. The one exception is the field
 * that resolveStatusBarHeight rewrites.
 */
package com.jalvifen.zenvafen3.config

import android.app.Activity
import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.gyf.immersionbar.g_2
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.DisplayUtils

class AppContextHolder {
    companion object {
        /**
         * Set only by install. Every nested companion reads it while initialising, so it must be
         * assigned first.
         */
        private lateinit var context: Context

        fun install(context: Context) {
            // The application Context is stored instead of the one passed in, so the static field
            // never keeps an Activity alive. Calling install again does not refresh values the
            // nested companions have already read.
            this.context = context.applicationContext
        }
    }

    class FontNames {
        companion object {
            @JvmField val regularFont = context.getString(R.string.font_fredoka_regular)
            @JvmField val mediumFont = context.getString(R.string.font_fredoka_medium)
            @JvmField val lightFont = context.getString(R.string.font_fredoka_light)
            @JvmField val boldFont = context.getString(R.string.font_fredoka_blod)
            @JvmField val semiboldFont = context.getString(R.string.font_fredoka_semibold)
        }
    }

    /**
     * getDimensionPixelSize rounds each dimen to whole pixels. marginSmall and margin12 are
     * instead converted from dp by DisplayUtils.
     */
    class DimenValues {
        companion object {
            @JvmField val smallIconSize =
                context.resources.getDimensionPixelSize(R.dimen.dimen_small_icon)
            @JvmField val marginSmall = DisplayUtils.dpToPx(context, 21f)
            @JvmField val spacingMedium =
                context.resources.getDimensionPixelSize(R.dimen.dimen_medium_margin)
            @JvmField val paddingLarge =
                context.resources.getDimensionPixelSize(R.dimen.dimen_large_padding)
            @JvmField val textPadding =
                context.resources.getDimensionPixelSize(R.dimen.dimen_text_padding)
            @JvmField val contentWidth =
                context.resources.getDimensionPixelSize(R.dimen.dimen_content_width)
            @JvmField val borderWidth =
                context.resources.getDimensionPixelSize(R.dimen.dimen_border_width)
            /**
             * This starts as the dimen resource value and is returned until resolveStatusBarHeight
             * gets a positive result. It is then overwritten once and kept.
             */
            private var statusBarHeight =
                context.resources.getDimensionPixelSize(R.dimen.dimen_status_bar_height)
            @JvmField val itemHeight =
                context.resources.getDimensionPixelSize(R.dimen.dimen_item_height)
            @JvmField val itemSpacing =
                context.resources.getDimensionPixelSize(R.dimen.dimen_item_spacing)
            @JvmField val radiusLarge =
                context.resources.getDimensionPixelSize(R.dimen.dimen_large_corner_radius)
            @JvmField val radiusMedium =
                context.resources.getDimensionPixelSize(R.dimen.dimen_medium_corner_radius)
            @JvmField val radiusSmall =
                context.resources.getDimensionPixelSize(R.dimen.dimen_small_corner_radius)
            @JvmField val radiusTiny =
                context.resources.getDimensionPixelSize(R.dimen.dimen_tiny_corner_radius)
            @JvmField val strokeWidth =
                context.resources.getDimensionPixelSize(R.dimen.dimen_stroke_width)
            @JvmField val strokeWidthSmall =
                context.resources.getDimensionPixelSize(R.dimen.dimen_stroke_width_small)
            @JvmField val dividerHeight =
                context.resources.getDimensionPixelSize(R.dimen.dimen_divider_height)
            @JvmField val cornerRadius =
                context.resources.getDimensionPixelSize(R.dimen.dimen_corner_radius)
            @JvmField val shadowOffset =
                context.resources.getDimensionPixelSize(R.dimen.dimen_shadow_offset)
            @JvmField val toolbarHeight =
                context.resources.getDimensionPixelSize(R.dimen.dimen_toolbar_height)
            /**
             * This depends on contentWidth and smallIconSize being declared above it, because
             * companion properties initialise in declaration order. Integer division truncates:
             * contentWidth 100 and smallIconSize 41 give 59 / 2 = 29.
             */
            @JvmField val contentInset =
                (contentWidth - smallIconSize) / 2 // 中心间距，内容间距
            @JvmField val margin12 = DisplayUtils.dpToPx(context, 12f)

            /**
             * Once true, g_2.G is never called again.
             */
            private var statusBarReady = false

            // Computed once from the first positive status bar height, then cached.
            fun resolveStatusBarHeight(activity: Activity): Int {
                var h: Int
                if (!statusBarReady) {
                    h = g_2.G(activity)
                    // A result of 0 or less leaves the flag unset. The resource value is returned
                    // this time, and the next call asks g_2.G again.
                    if (h > 0) {
                        // This adds half the gap between contentWidth and marginSmall, truncated.
                        // For example, h 63, contentWidth 100 and marginSmall 63 store 63 + 37 / 2
                        // = 63 + 18 = 81.
                        statusBarHeight = h + (contentWidth - marginSmall) / 2
                        statusBarReady = true
                    }
                }
                h = statusBarHeight
                return h
            }


            /**
             * Uses the stored application Context, so callers need no Context of their own.
             * install must have run first.
             */
            fun dpToPx(dp: Float): Int {
                return DisplayUtils.dpToPx(context, dp)
            }
        }
    }

    class ColorValues {
        companion object {
            @JvmField val primaryColor = ContextCompat.getColor(context, R.color.color_primary)
            @JvmField val accentColor = ContextCompat.getColor(context, R.color.color_accent)
            @JvmField val textPrimaryColor = ContextCompat.getColor(context, R.color.text_color_primary)
            @JvmField val textSecondaryColor = ContextCompat.getColor(context, R.color.text_color_secondary)
            @JvmField val textHintColor = ContextCompat.getColor(context, R.color.text_color_hint)
            @JvmField val dividerColor = ContextCompat.getColor(context, R.color.divider_color)
            @JvmField val surfaceColor = ContextCompat.getColor(context, R.color.surface_color)
            @JvmField val surfaceAltColor = ContextCompat.getColor(context, R.color.surface_alt_color)
            @JvmField val highlightColor = ContextCompat.getColor(context, R.color.highlight_color)
            @JvmField val secondaryColor = ContextCompat.getColor(context, R.color.secondary_color)
            @JvmField val borderColor = ContextCompat.getColor(context, R.color.border_color)
            @JvmField val disabledColor = ContextCompat.getColor(context, R.color.disabled_color)
            @JvmField val hintColor = ContextCompat.getColor(context, R.color.hint_color)
            @JvmField val backgroundColor = ContextCompat.getColor(context, R.color.background_color)
            @JvmField val backgroundAltColor = ContextCompat.getColor(context, R.color.background_alt_color)
            @JvmField val iconColor = ContextCompat.getColor(context, R.color.icon_color)
            @JvmField val iconAltColor = ContextCompat.getColor(context, R.color.icon_alt_color)
            @JvmField val statusBarColor = ContextCompat.getColor(context, R.color.status_bar_color)

            /**
             * 0xFFFFFFFF is a Long literal because it exceeds Int.MAX_VALUE, and toInt keeps the
             * low 32 bits, so white is -1. As const vals these are inlined at the use site, so
             * reading them never initialises the companion and works before install.
             */
            const val white = 0xFFFFFFFF.toInt()
            const val black = 0xFF000000.toInt()
            const val transparent = Color.TRANSPARENT
            const val translucentWhite = 0x99FFFFFF.toInt()
            const val grayBlue = 0xFF99B8D5.toInt()
            const val shadowColor = 0x01000000
        }
    }
}
