/*
 * Encrypts UTF-8 text into a Base64 payload and decrypts it back. The payload holds a 4-byte
 * header, 8 time bytes and then the data bytes in reverse order, each combined with a key stream.
 * Both directions build that stream with generateKeyStream from the header, the time bytes and a
 * 16-byte key, using DEFAULT_KEY when the caller passes null. Only the key has to be shared, since
 * the 12 leading bytes travel in the clear. xorByte applies the per-byte XOR and conditional
 * inversion, and every public method returns null instead of throwing.
 */
package com.zenvafen.timsdk.utils;

import android.text.TextUtils;
import android.util.Base64;

/**
 * Base64 加密
 *
 */

public class Base64Cipher {
    /**
     * Used whenever a caller passes a null key; its 16-byte length matches the only key length
     * accepted otherwise.
     */
    private static byte[] DEFAULT_KEY = new byte[16]; // placeholder

    @SuppressWarnings("all")
    public static String decrypt(String data, byte[] key) {
        try {
            if (TextUtils.isEmpty(data))
                return null;

            byte[] data_buff = Base64.decode(data, Base64.NO_WRAP);
            if (data_buff == null || data_buff.length == 0)
                return null;

            // Length of the clear prefix (4 header bytes plus 8 time bytes); the variable then
            // serves as the read cursor into data_buff, starting at the first encrypted byte.
            int key_len = 4 + 8;

            // The length checks run only for a caller key: it must be 16 bytes, and the payload
            // must hold at least one byte after the prefix. With DEFAULT_KEY a 12-byte payload
            // decrypts to an empty string, and a shorter one fails inside the try and yields null.
            if (key == null) {
                key = DEFAULT_KEY;
            } else {
                if (key.length != 16)
                    return null;

                if (data_buff.length <= key_len)
                    return null;
            }

            int bomLength = 4;
            byte[] headers = new byte[bomLength];

            int nOnek = 8;
            byte[] key_and_time = new byte[nOnek];
            System.arraycopy(data_buff, 0, headers, 0, headers.length);
            System.arraycopy(data_buff, headers.length, key_and_time, 0, key_and_time.length);

            // The stream is exactly as long as the ciphertext and matches what the encrypt methods
            // built from the same header, time bytes and key.
            byte[] key_buff = generateKeyStream(headers, key_and_time, key, data_buff.length - bomLength - nOnek);

            byte[] result = new byte[key_buff.length];

            int lastKeyIndex = key_buff.length - 1;
            // Ciphertext byte k after the prefix was made from plaintext byte n-1-k with
            // key_buff[k], so index walks down while key_len walks up. For n = 3, data_buff[12]
            // goes to result[2] with key_buff[0], and data_buff[14] goes to result[0] with
            // key_buff[2].
            for (int index = lastKeyIndex; index >= 0; index--) {
                result[index] = (xorByte(index, false, key_buff[lastKeyIndex - index], data_buff[key_len]));
                key_len++;
            }

            return new String(result, "UTF-8");
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    // XORs one data byte with a key stream byte; the bits are inverted when index is 0 or divides key_byte
    private static byte xorByte(int index, boolean bEncrypt, byte key_byte, byte data_byte) {
        // Because key_byte is signed, a negative multiple also leaves remainder 0; for example,
        // index 3 with key_byte -6 inverts. Index 0 always inverts, which also avoids a division
        // by zero.
        boolean reverse_bit = (index == 0) ? true : (key_byte % index) == 0;
        // Decrypt inverts before the XOR and encrypt inverts after it; since (~d) ^ k equals ~(d ^
        // k), the two paths undo each other when given the same index and key byte.
        if(!bEncrypt) {
            data_byte = (byte)(reverse_bit ? (0xFF & ~(data_byte)) : data_byte);
        }
        data_byte = (byte)(data_byte ^ key_byte);

        if (bEncrypt)
            data_byte = (byte)(reverse_bit ? (0xFF & ~(data_byte)) : data_byte);

        return data_byte;
    }

    /**
     * With no iv the header is random and the time bytes come from the clock on every call; the
     * result is Base64 text as ASCII bytes without line breaks.
     */
    public static byte[] encryptToBytes(String data, byte[] key) {
        return encryptToBytesWithIv(data, key, null);
    }

    /**
     * A 12-byte iv with at least one non-zero byte fixes the header (first 4 bytes) and time bytes
     * (next 8), so the same data and key give the same output. A 12-byte all-zero iv is instead
     * filled with the freshly generated 12 bytes, so the caller can pass it again to repeat that
     * prefix. Any other iv is ignored.
     */
    public static byte[] encryptToBytesWithIv(String data, byte[] key, byte[] iv) {
        if (TextUtils.isEmpty(data))
            return null;
        try {
            if (key == null) {
                key = DEFAULT_KEY;
            } else {
                if (key.length != 16)
                    return null;
            }

            long time = System.currentTimeMillis();
            byte[] data_buff = data.getBytes("UTF-8");
            int bomLength = 4;
            byte[] headers = new byte[bomLength];

            int nOnek = 8;
            byte[] key_and_time = new byte[nOnek];

            int offset = 0;
            int key_len = bomLength + nOnek;
            byte[] result = new byte[data_buff.length + key_len];
            byte[] ivTemp = null;
            if (iv != null && iv.length == 12) {
                for (byte b : iv) {
                    if (b != 0) {
                        ivTemp = iv;
                        break;
                    }
                }
                if (ivTemp != null) {
                    byte[] bIv = new byte[bomLength];
                    System.arraycopy(ivTemp, offset, bIv, 0, bIv.length);
                    offset += bIv.length;
                    System.arraycopy(bIv, 0, headers, 0, headers.length);
                    System.arraycopy(bIv, 0, result, 0, bIv.length);
                    byte[] icIv = new byte[nOnek];
                    System.arraycopy(ivTemp, offset, icIv, 0, icIv.length);
                    offset += icIv.length;
                    System.arraycopy(icIv, 0, key_and_time, 0, key_and_time.length);
                    System.arraycopy(icIv, 0, result, bIv.length, icIv.length);
                }
            }
            if (ivTemp == null) {
                for (int i = 0; i < headers.length; i++) {
                    // Math.random() * 256 lies in [0, 256), so the cast can produce every byte
                    // value.
                    headers[i] = (byte)(Math.random() * 256);
                    result[i] = headers[i];
                    if (iv != null && iv.length == 12) {
                        iv[i] = result[i];
                    }
                }

                for (int i = 0; i < key_and_time.length; i++) {
                    // Time bytes are the low 8 bytes of currentTimeMillis in little-endian order:
                    // byte 0 is time & 0xFF, byte 7 is time >> 56.
                    key_and_time[i] = (byte)((time >> (8 * i)) & 0xFF);
                    result[headers.length + i] = key_and_time[i];
                    if (iv != null && iv.length == 12) {
                        iv[headers.length + i] = key_and_time[i];
                    }
                }
            }

            byte[] key_buff = generateKeyStream(headers, key_and_time, key, data_buff.length);

            int nData = data_buff.length - 1;
            int nResult = key_len;
            int lastKeyIndex = key_buff.length - 1;
            // Data is written in reverse, and decrypt relies on this order and on the same nData
            // index. For "abc", result[12] holds the encrypted 'c' (key_buff[0], index 2), and
            // result[14] holds the encrypted 'a' (key_buff[2], index 0).
            for (; nData >= 0; nData--, nResult++) {
                result[nResult] = xorByte(nData, true, key_buff[lastKeyIndex - nData], data_buff[nData]);
            }
            return Base64.encode(result, Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same layout as encryptToBytesWithIv, but the header is always 0, 1, 2, 3, so only the time
     * bytes differ between calls; the result is returned as a String.
     */
    public static String encryptToString(String data, byte key[]) {
        if (TextUtils.isEmpty(data))
            return null;
        try {
            if (key == null) {
                key = DEFAULT_KEY;
            } else {
                if (key.length != 16)
                    return null;
            }

            long time = System.currentTimeMillis();
            byte[] data_buff = data.getBytes("UTF-8");

            byte[] headers = new byte[4];
            byte[] key_and_time = new byte[8];
            int key_len = headers.length + key_and_time.length;
            byte[] result = new byte[data_buff.length + key_len];
            for (int i = 0; i < headers.length; i++) {
                headers[i] = (byte) i;
                result[i] = headers[i];
            }
            for (int i = 0; i < key_and_time.length; i++) {
                key_and_time[i] = (byte) ((time >> (8 * i)) & 0xFF);
                result[headers.length + i] = key_and_time[i];
            }
            byte[] key_buff = generateKeyStream(headers, key_and_time, key, data_buff.length);

            int nData = data_buff.length - 1;
            int nResult = key_len;
            int lastKeyIndex = key_buff.length - 1;
            for (; nData >= 0; nData--, nResult++) {
                result[nResult] = xorByte(nData, true, key_buff[lastKeyIndex - nData], data_buff[nData]);
            }
            return Base64.encodeToString(result, Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cycles the header (period 4), time bytes (period 8) and key (period 16), computing (header ^
     * time) | key because Java's ^ binds tighter than |. The byte is then inverted when i is 0 or
     * divides header*time. The output depends only on the three arrays and max_len, so both
     * directions rebuild the same stream from the payload prefix.
     */
    private static byte[] generateKeyStream(byte[] headers, byte[] key_and_time, byte[] key, int max_len) {
        byte[] result = new byte[max_len];

        int h_index = 0;
        int k_index = 0;
        int key_index = 0;
        for (int i = 0; i < max_len; i ++) {
            // Worked case: header 2, time byte 3 and i = 6 give product 6, and 6 % 6 == 0, so the
            // byte is inverted; at i = 5 it is not. Both bytes are sign-extended before
            // multiplying.
            boolean reverse_bit = (i == 0) ? true : ((headers[h_index] * key_and_time[k_index]) % i) == 0;
            result[i] = (byte)(headers[h_index] ^ key_and_time[k_index] | key[key_index]);

            if (reverse_bit) {
                result[i] = (byte) (0xFF & ~(result[i]));
            }

            h_index++;
            k_index++;
            key_index++;

            if (h_index == headers.length) {
                h_index = 0;
            }

            if (k_index == key_and_time.length) {
                k_index = 0;
            }

            if (key_index == key.length) {
                key_index = 0;
            }

        }

        return result;
    }

}
