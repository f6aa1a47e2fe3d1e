/*
 * Holds a color as four float channels and converts it to and from a packed ARGB int, with one
 * byte per channel scaled by 255.
 */
package com.jalvifen.zenvafen3.utils

class Color2 private constructor(
    val red: Float,
    val green: Float,
    val blue: Float,
    val alpha: Float
) {
    companion object {
        fun fromFloats(red: Float, green: Float, blue: Float, alpha: Float): Color2 {
            return Color2(red, green, blue, alpha)
        }

        fun fromArgb(color: Int): Color2 {
            val alpha = ((color shr 24) and 0xFF) / 255f
            val red = ((color shr 16) and 0xFF) / 255f
            val green = ((color shr 8) and 0xFF) / 255f
            val blue = (color and 0xFF) / 255f
            return Color2(red, green, blue, alpha)
        }
    }

    fun toArgb(): Int {
        // Each channel rounds to the nearest byte: 0x80 gives 128/255 ≈ 0.502, and 0.502 * 255 +
        // 0.5 truncates back to 128. Channels must stay within 0..1, since nothing clamps them.
        val a = (alpha * 255 + 0.5f).toInt()
        val r = (red * 255 + 0.5f).toInt()
        val g = (green * 255 + 0.5f).toInt()
        val b = (blue * 255 + 0.5f).toInt()

        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }
}
