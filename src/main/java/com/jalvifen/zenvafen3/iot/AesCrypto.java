/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS5 padding. The string helpers
 * hash the password with MD5 before using it, which gives a 16-byte AES-128 key for any password
 * length, so both sides must hash the same password bytes.
 */
package com.jalvifen.zenvafen3.iot;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    /**
     * mode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE. secretKey must already be 16, 24 or 32
     * bytes long, or init throws.
     */
    private static byte[] crypt(final byte[] data, final byte[] secretKey, int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(secretKey, "AES"));
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(final byte[] data, final byte[] secretKey) throws Exception {
        return crypt(data, secretKey, Cipher.DECRYPT_MODE);
    }

    public static String decryptToString(final byte[] data, final byte[] secretKey) throws Exception {
        // This hashes the key the same way encryptString does, so text encrypted there decrypts
        // here when given the same password bytes.
        byte[] _secretKey = md5(secretKey);
        byte[] arrB = decrypt(data, _secretKey);
        return new String(arrB, "UTF8");
    }

    private static byte[] encrypt(final byte[] data, final byte[] secretKey) throws Exception {
        return crypt(data, secretKey, Cipher.ENCRYPT_MODE);
    }

    public static byte[] encryptString(final String data, final String password) throws Exception{
        byte[] _secretKey = md5(password.getBytes());
        return encrypt(data.getBytes("utf-8"), _secretKey);
    }

    public static byte[] md5(byte[] data) {
        byte[] result = null;
        try {
            MessageDigest mMessageDigest = MessageDigest.getInstance("MD5");
            result = mMessageDigest.digest(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
}
