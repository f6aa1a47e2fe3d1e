/*
 * Describes a packaged resource by id, byte size and a numeric type code. Ids ending in a
 * non-digit followed by digits are read as animation frames, so "walk_12" is frame 12 with base
 * "walk". Sorting uses the frame number when id lengths differ.
 */
package com.jalvifen.zenvafen3.obb

import androidx.annotation.Keep

open class AppResource(
    @Keep val fileId: String = "",
    @Keep val size: Int = 0,
    @Keep val mimeType: Int = 0,
) : Comparable<AppResource> {

    companion object

    /**
     * -2 means not yet computed and -1 means the id has no trailing frame number; fileId is
     * immutable, so the cached value never goes stale.
     */
    @Transient
    private var frameIndexCache = -2

    /**
     * When lengths differ the frame numbers decide, so "a_9" sorts before "a_10", although plain
     * string order would put it after; ids of equal length compare as text.
     */
    override fun compareTo(other: AppResource): Int {
        return if (this.fileId.length != other.fileId.length) {
            this.getFrameIndex() - other.getFrameIndex()
        } else {
            this.fileId.compareTo(other.fileId)
        }
    }

    /**
     * For "walk_12" the digits are "12", endIndex points at '_', the decrement steps past it, and
     * the result is "walk". An id without a trailing number gives "".
     */
    fun getBaseFileId(): String {
        val regex = ".*?[\\D][\\d]+$".toRegex()
        return if (regex.matches(fileId)) {
            val frameStr = "[\\d]+".toRegex().findAll(fileId).last().value
            var endIndex = fileId.length - frameStr.length - 1
            val separator = fileId[endIndex]
            if (separator !in 'a'..'z' && separator !in 'A'..'Z') {
                endIndex--
            }
            fileId.substring(0, endIndex + 1)
        } else ""
    }

    /**
     * Codes 1 to 5 add an extension; any other code, including the default 0, returns the bare id.
     */
    fun getFileNameWithExtension(): String {
        val extension = when (mimeType) {
            1 -> ".png"
            2 -> ".webp"
            3 -> ".jpg"
            4 -> ".gif"
            5 -> ".mp4"
            else -> ""
        }

        return fileId + extension
    }

    /**
     * The number is computed once; a trailing number beyond Int range makes toInt throw
     * NumberFormatException.
     */
    fun getFrameIndex(): Int {
        if (frameIndexCache == -2) {
            val regex = ".*?[\\D][\\d]+$"
            frameIndexCache = if (regex.toRegex().matches(fileId)) {
                "[\\d]+".toRegex().findAll(fileId).last().value.toInt()
            } else {
                -1
            }
        }
        return frameIndexCache
    }

    override fun toString(): String {
        return "{'fileId':'$fileId', 'size':$size, 'mimeType':'$mimeType'}"
    }
}
