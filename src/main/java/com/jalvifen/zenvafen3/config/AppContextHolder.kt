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
import com.gyf.immersionbar.ImmersionBar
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

        // Other names the callers use for install and for the nested holders below. Getters, so
        // that naming a holder here never reads it before install.
        fun init(context: Context) = install(context)
        val installer get() = this
        val Dimens get() = DimenValues
        val ToolbarDimens get() = DimenValues
        val Dimensions get() = DimenValues
        val Helper get() = DimenValues
        val TextStyles get() = FontNames
        val FontPath get() = FontNames
        val Colors get() = ColorValues
    }

    class FontNames {
        companion object {
            @JvmField val regularFont = context.getString(R.string.font_fredoka_regular)
            @JvmField val mediumFont = context.getString(R.string.font_fredoka_medium)
            @JvmField val lightFont = context.getString(R.string.font_fredoka_light)
            @JvmField val boldFont = context.getString(R.string.font_fredoka_blod)
            @JvmField val semiboldFont = context.getString(R.string.font_fredoka_semibold)
            val regular get() = regularFont
            val DEFAULT get() = regularFont
            val Fonts get() = this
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
             * Once true, ImmersionBar.getStatusBarHeight is never called again.
             */
            private var statusBarReady = false

            // Computed once from the first positive status bar height, then cached.
            fun resolveStatusBarHeight(activity: Activity): Int {
                var h: Int
                if (!statusBarReady) {
                    h = ImmersionBar.getStatusBarHeight(activity)
                    // A result of 0 or less leaves the flag unset. The resource value is returned
                    // this time, and the next call asks ImmersionBar.getStatusBarHeight again.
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

            // Other names the callers use for dpToPx and resolveStatusBarHeight, and for this
            // holder itself.
            fun dp(dp: Float): Int = dpToPx(dp)
            fun dp2px(dp: Float): Int = dpToPx(dp)
            fun toPx(dp: Float): Int = dpToPx(dp)
            fun getStatusBarHeight(activity: Activity): Int = resolveStatusBarHeight(activity)
            val helper get() = this
            @get:JvmName("getHelperHolder")
            val Helper get() = this
            val scaler get() = this
            val Density get() = this

            // Sizes named after their use, made from the values above.
            val groupSpacing get() = itemSpacing * 2
            val margin get() = marginSmall
            val TOOLBAR_TEXT_PADDING get() = textPadding
            val toolbarIconSize get() = smallIconSize
            val iconSize get() = smallIconSize
            val toolbarItemSize get() = itemHeight
            val listTextSize get() = dpToPx(16f).toFloat()
            val large get() = dpToPx(20f).toFloat()
            val tipsMargin get() = margin12
            val qrCodeGifWidth get() = dpToPx(320f)
            val qrCodeGifHeight get() = dpToPx(320f)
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
            const val translucentBlack = 0x99000000.toInt()
            const val darkGray = 0xFF333333.toInt()

            // Colours named after their use, taken from the values above.
            val normal get() = textPrimaryColor
            val selected get() = accentColor
            val highlight get() = highlightColor
            val textColor get() = textPrimaryColor
            val textLight get() = textHintColor
            val counterColor get() = textHintColor
            val counterNormal get() = textHintColor
            val counterLimitColor get() = accentColor
            val counterLimit get() = accentColor
            val barColor get() = statusBarColor
            val statusBar get() = statusBarColor
            val navigationBar get() = backgroundColor
            val divider get() = dividerColor
            val voiceWaveColor get() = iconColor
            val imageStrokeSelfColor get() = borderColor
            val imageStrokeOtherColor get() = dividerColor
            val Colors get() = this
            val Palette get() = this
        }
    }
}
