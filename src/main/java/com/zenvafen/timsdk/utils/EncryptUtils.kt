/*
 * The app's password encoding under the names its screens use; the work is Base64Cipher's.
 */
package com.zenvafen.timsdk.utils

object EncryptUtils {
    /** Encrypts with Base64Cipher (the cipher's own key when key is null). */
    @JvmStatic
    fun encode(data: String?, key: ByteArray?): String? = Base64Cipher.encryptToString(data, key)
}

/** Reverses EncryptUtils.encode through Base64Cipher. */
fun decryptFromStr(data: String?, key: ByteArray?): String? = Base64Cipher.decrypt(data, key)
