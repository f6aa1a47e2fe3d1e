/*
 * Other names the callers use for the colour, size and font holders of AppContextHolder
 * (ColorValues, DimenValues, FontNames). Each property is a getter, so naming a holder never reads
 * its values before AppContextHolder.install.
 */
package com.jalvifen.zenvafen3.config

/**
 * A typealias is only a compile-time name, so ColorValues and AppContextHolder.ColorValues are one
 * type and can be mixed freely.
 */
typealias ColorValues = AppContextHolder.ColorValues
typealias DimenValues = AppContextHolder.DimenValues
/**
 * ToolbarDimens is the same type as DimenValues, not a separate set of toolbar sizes.
 */
typealias ToolbarDimens = AppContextHolder.DimenValues
typealias TextStyles = AppContextHolder.FontNames

/**
 * Each getter reads AppContextHolder anew on every access and caches nothing.
 */
object UiValues {
    val ColorValues get() = AppContextHolder.ColorValues
    val DimenValues get() = AppContextHolder.DimenValues
}

object AppColors {
    val ColorValues get() = AppContextHolder.ColorValues
}

object AppStyle {
    val ColorValues get() = AppContextHolder.ColorValues
    val ToolbarDimens get() = AppContextHolder.DimenValues
}

object AppStyles {
    /**
     * Hint gives the whole ColorValues holder, not one hint colour.
     */
    val Hint get() = AppContextHolder.ColorValues
}

object ThemeConfig {
    val ColorValues get() = AppContextHolder.ColorValues
    val DimenValues get() = AppContextHolder.DimenValues
}

object AppValues {
    val ColorValues get() = AppContextHolder.ColorValues
    val DimenValues get() = AppContextHolder.DimenValues
}

object UiConstants {
    val ColorValues get() = AppContextHolder.ColorValues
    /**
     * Colors and ColorValues return the same holder, as do Dimens and Sizes, so these names all
     * reach one set of values.
     */
    val Colors get() = AppContextHolder.ColorValues
    val FontNames get() = AppContextHolder.FontNames
    val Dimens get() = AppContextHolder.DimenValues
    val Sizes get() = AppContextHolder.DimenValues
}

object UIConfig {
    val Dimens get() = AppContextHolder.DimenValues
    val Colors get() = AppContextHolder.ColorValues
    val TextStyles get() = AppContextHolder.FontNames
}

object UiConfig {
    val Dimens get() = AppContextHolder.DimenValues
    val ToolbarDimens get() = AppContextHolder.DimenValues
    val ColorValues get() = AppContextHolder.ColorValues
}

object UiStyle {
    val Dimens get() = AppContextHolder.DimenValues
    /**
     * TextSizes reads DimenValues, so text sizes and other dimensions come from one holder.
     */
    val TextSizes get() = AppContextHolder.DimenValues
    val Colors get() = AppContextHolder.ColorValues
    val Fonts get() = AppContextHolder.FontNames
}

object ThemeColors {
    /**
     * Palette is the ColorValues holder under another name.
     */
    val Palette get() = AppContextHolder.ColorValues
}

object ScreenMetrics {
    val Dimens get() = AppContextHolder.DimenValues
}
