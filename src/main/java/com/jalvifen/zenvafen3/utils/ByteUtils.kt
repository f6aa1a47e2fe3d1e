/*
 * Helpers for printing and converting byte data: joining Serializable arrays into bracketed text,
 * encoding and decoding hex, and concatenating byte arrays.
 */
package com.jalvifen.zenvafen3.utils

import java.io.Serializable

fun serializableArrayToString(aInput: Array<Serializable>?): String {
    if (aInput == null) {
        return "null"
    }
    if (aInput.isEmpty()) {
        return "[]"
    }
    // Six characters per element is only an initial capacity, and the builder grows as needed.
    // Elements print with toString and no spaces, so a two-element array prints like "[1,2]".
    val result = StringBuilder(aInput.size * 6)
    result.append('[')
    result.append(aInput[0])
    val length = aInput.size
    for (idx in 1 until length) {
        result.append(",")
        result.append(aInput[idx])
    }
    result.append(']')

    return result.toString()
}

fun bytesToHex(bytes: ByteArray?): String {
    val sb = java.lang.StringBuffer()
    if (bytes != null) {

        for (b in bytes) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, printed as "ff". Single
            // digits get a leading zero and the result is uppercased, so {10, -1} gives "0AFF".
            val s = Integer.toHexString(b.toInt() and 0xFF)
            sb.append(if (s.length == 1) "0$s" else s)
        }
    }
    return sb.toString().uppercase()
}

fun concatBytes(vararg byteArrays: ByteArray): ByteArray? {
    // A single array comes back as the same instance rather than a copy, and no arrays gives null.
    if (byteArrays.size == 1) {
        return byteArrays[0]
    } else if (byteArrays.size > 1) {
        val allLength = byteArrays.sumOf { it.size }
        val result = ByteArray(allLength)
        var index = 0
        for (i in byteArrays.indices) {
            if (byteArrays[i].isNotEmpty()) {
                System.arraycopy(byteArrays[i], 0, result, index, byteArrays[i].size)
                index += byteArrays[i].size
            }
        }
        return result
    }
    return null
}

fun hexToBytes(hexStr: String): ByteArray? {
    if (isHexString(hexStr)) {
        // isHexString has already guaranteed an even length and only hex digits. "0aFF" yields
        // {10, -1}, because toByte wraps 255.
        val bytes = ByteArray(hexStr.length / 2)
        for (i in bytes.indices) {
            try {
                val hexByte = hexStr.substring(i * 2, i * 2 + 2)
                bytes[i] = hexByte.toInt(16).toByte()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                return null
            }
        }
        return bytes
    }
    return null
}

fun isHexString(s: String?): Boolean {
    // An empty string is rejected because the pattern needs at least one digit.
    if (s != null && s.length % 2 == 0) {
        val p = Regex("[0-9A-Fa-f]+")
        return p.matches(s)
    }
    return false
}
