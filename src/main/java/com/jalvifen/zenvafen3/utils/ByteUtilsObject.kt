/*
 * ByteUtils is the name the callers give the byte helpers of ByteUtils.kt; each member hands on to
 * the function there. @JvmStatic, so Java callers reach them as ByteUtils.x too.
 */
package com.jalvifen.zenvafen3.utils

import java.io.Serializable
import com.jalvifen.zenvafen3.utils.bytesToHex as bytesToHexTop
import com.jalvifen.zenvafen3.utils.concatBytes as concatBytesTop
import com.jalvifen.zenvafen3.utils.hexToBytes as hexToBytesTop
import com.jalvifen.zenvafen3.utils.serializableArrayToString as serializableArrayToStringTop

object ByteUtils {
    @JvmStatic
    fun bytesToHex(bytes: ByteArray?): String = bytesToHexTop(bytes)

    @JvmStatic
    fun hexToBytes(hexStr: String): ByteArray? = hexToBytesTop(hexStr)

    @JvmStatic
    fun concatBytes(vararg byteArrays: ByteArray): ByteArray? = concatBytesTop(*byteArrays)

    @JvmStatic
    fun serializableArrayToString(aInput: Array<Serializable>?): String = serializableArrayToStringTop(aInput)
}
