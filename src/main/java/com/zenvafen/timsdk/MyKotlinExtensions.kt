/*
 * Extension helpers for converting between bytes and hex, joining collections and arrays with a
 * separator, escaping text for JSON, chaining ContentValues puts, and working with files, locks
 * and broadcasts. fileMd5 renders its digest through bytesToHex, and hexToBytes reverses that
 * encoding for even-length hex input. Most failures become null, an empty string or false after
 * the stack trace is printed. Broadcast errors other than DeadSystemException are rethrown.
 */
package com.zenvafen.timsdk

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.DeadSystemException
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

/**
 * Masking with 0xFF makes negative bytes print as two digits: -1 becomes "ff" and then "FF".
 * Single digits are zero-padded, so 10 becomes "0A". A null receiver yields "".
 */
fun ByteArray?.bytesToHex(): String {
    val sb = StringBuffer()
    if (this != null) {
        for (kt in this) {
            var hex = Integer.toHexString(0xFF and kt.toInt())
            if (hex.length == 1) {
                hex = "0$hex"
            }
            sb.append(hex)
        }
    }
    return sb.toString().uppercase()
}
fun <T> Collection<T>.convertConnectedString(
        connectFlagStr: String = ",",
        keepEmpty: Boolean = true,
        toStringTask: (T) -> String = { it.toString() }
): String {
    var index = 0
    // An empty collection gives lastIndex -1, and the result is "".
    val lastIndex = this.size - 1
    val sb = StringBuffer()
    for (item in this) {
        val s = toStringTask(item)
        // With keepEmpty false, items whose string is empty are dropped. A separator is only
        // placed between kept items: for ["a","","b"], "" is skipped, giving "a,b".
        if (!keepEmpty) {
            if (s.isNotEmpty()) {
                if (sb.isNotEmpty()) sb.append(connectFlagStr)
                sb.append(s)
            }
        } else {
            sb.append(s)
            if (index < lastIndex) sb.append(connectFlagStr)
        }
        index++
    }
    return sb.toString()
}
/**
 * Empty strings are always kept here, so ["a","","b"] gives "a,,b".
 */
fun <T> Array<T>.convertConnectedString(
        connectFlagStr: String = ",",
        toStringTask: (T) -> String = { it.toString() }
): String {
    var index = 0
    val lastIndex = this.size - 1
    val sb = StringBuffer()
    for (item in this) {
        val s = toStringTask(item)
        sb.append(s)
        if (index < lastIndex) sb.append(connectFlagStr)
        index++
    }
    return sb.toString()
}
/**
 * Escapes text for use inside a JSON string without adding the surrounding quotes; '/' is escaped
 * as well.
 */
fun String.escapeJson(): String {
    val json = StringBuilder()
    val chars = this
    for (i in 0 until length) {
        when (val ch = chars[i]) {
            '"', '\\', '/' -> {
                json.append('\\')
                json.append(ch)
            }
            '\t' -> json.append("\\t")
            '\b' -> json.append("\\b")
            '\n' -> json.append("\\n")
            '\r' -> json.append("\\r")
            '\u000c' -> json.append("\\f")
            else -> {
                if (ch <= '\u001F') {
                    val ss = String.format("\\u%04x", ch.code)
                    json.append(ss)
                } else {
                    json.append(ch)
                }
            }
        }
    }
    return json.toString()
}
/**
 * Returns the receiver, so several puts can be chained.
 */
fun ContentValues.putByte(key: String, value: Byte): ContentValues {
    this.put(key, value)
    return this
}
fun ContentValues.putInt(key: String, value: Int): ContentValues {
    this.put(key, value)
    return this
}
fun hexToBytes(hexStr: String): ByteArray? {
    // Check if the input string is a valid hex string
    if (hexStr.length % 2 != 0 || !hexStr.matches("[0-9A-Fa-f]+".toRegex())) {
        return null
    }
    val len = hexStr.length
    val b = ByteArray(len / 2)
    for (i in 0 until len / 2) {
        val element = hexStr.substring(i * 2, (i * 2) + 2)
        try {
            // Two hex digits parse to 0..255, and toByte wraps 128..255 into negatives: "FF"
            // becomes 255 and then -1.
            b[i] = element.toInt(16).toByte()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            return null
        }
    }
    return b
}
fun isNonEmptyFile(filePath: String): Boolean {
    val file = File(filePath)
    // A missing path, a directory or a zero-length file all give false.
    return file.exists() && file.isFile && file.length() > 0
}
/** The same check in the receiver form the callers use; a null or empty path gives false. */
@JvmName("isNonEmptyFilePath")
fun String?.isNonEmptyFile(): Boolean = !isNullOrEmpty() && isNonEmptyFile(this)
/**
 * block runs while holding the receiver's monitor, so any other block synchronized on the same
 * object waits for it.
 */
inline fun <T, R> T.runSynchronized(block: (Any) -> R): R {
    return synchronized(this as Any) {
        block(this as Any)
    }
}
/**
 * Returns the MD5 digest as 32 uppercase hex characters. It returns "" for a missing path, a
 * directory or any read or digest error.
 */
fun File.fileMd5(): String {
    return if (this.exists() && this.isFile) {
        var resBuff = ""
        var inStream: InputStream? = null
        try {
            // Files.newInputStream needs API 26, so older devices fall back to FileInputStream.
            inStream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Files.newInputStream(this@fileMd5.toPath(), StandardOpenOption.READ)
            } else {
                FileInputStream(this@fileMd5)
            }
            val messageDigest = MessageDigest.getInstance("MD5")
            var numRead = 0
            val fileData = ByteArray(1024 * 8)
            // The file is read in 8 KB chunks, and only numRead bytes are digested, so the final
            // short chunk is not padded with stale bytes from the buffer.
            while (inStream!!.read(fileData).also { numRead = it } != -1) {
                messageDigest.update(fileData, 0, numRead)
            }
            val buff = messageDigest.digest()
            if (buff.isNotEmpty()) {
                resBuff = buff.bytesToHex()
            }
            return resBuff
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        } finally {
            // The stream is closed on both the success and the error path.
            inStream?.close()
        }
    } else {
        ""
    }
}
fun File.moveFile(destFile: File): Boolean {
    // When renameTo fails, for example across file systems, the file is copied instead,
    // overwriting destFile, and the source is then deleted. Any exception from the copy returns false.
    return if (this.renameTo(destFile)){
        return true
    }else{
        try {
            this@moveFile.copyTo(destFile, true)
            this@moveFile.delete()
            return true
        }catch (ex:Exception){
            ex.printStackTrace()
            return false
        }
    }
}
fun Context.sendBroadcastSafely(intent: Intent) {
    try {
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(this.packageName)
        this.sendBroadcast(intent)
    }catch (ex:Exception) {
        // DeadSystemException exists from API 24. Only that case is swallowed after printing;
        // every other exception is rethrown to the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                ex is DeadSystemException) {
            ex.printStackTrace()
        }else{
            throw ex
        }
    }
}
