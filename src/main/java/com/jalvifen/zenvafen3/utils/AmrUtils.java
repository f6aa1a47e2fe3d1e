/*
 * Encodes raw 16-bit little-endian PCM from a stream into MR122 AMR frames, optionally preceded by
 * the #!AMR\n file header, and returns everything as one byte array. Each 320-byte read becomes
 * 160 samples, which are handed to the native encoder between init and exit.
 */
package com.jalvifen.zenvafen3.utils;

import io.kvh.media.amr.AmrEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class AmrUtils {

    public static byte[] encodeToAmr(InputStream in, boolean useHeader) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // add header
        if (useHeader) {
            out.write('#');
            out.write('!');
            out.write('A');
            out.write('M');
            out.write('R');
            out.write('\n');
        }

        byte[] rawBytes = new byte[320];
        short[] shortArray = new short[160];
        int retVal = 0;
        AmrEncoder.init(0);

        int index = AmrEncoder.Mode.MR122.ordinal();
        try {
            int len;
            while ((len = in.read(rawBytes)) != -1) {
                while (len < rawBytes.length) {
                    int n = in.read(rawBytes, len, rawBytes.length - len);
                    if (n == -1) {
                        break;
                    }
                    len += n;
                }
                Arrays.fill(rawBytes, len, rawBytes.length, (byte) 0);
                for (int i = 0; i < 160; i++) {
                    // The two assignments build each sample low byte first, so the bytes 0x34 then
                    // 0x12 give 0x1234.
                    shortArray[i] = (short) ((shortArray[i] & (0xff << 8)) | (rawBytes[i * 2] & 0xff));
                    shortArray[i] = (short) ((shortArray[i] & 0xff) | (((rawBytes[i * 2 + 1] & 0xff) << 8) & (0xff << 8)));
                }
                // The encoder writes the frame back into rawBytes and returns its length, so only
                // retVal bytes are appended.
                retVal = AmrEncoder.encode(index, shortArray, rawBytes);
                out.write(rawBytes, 0, retVal);
            }
        } catch (Error e) {
            e.printStackTrace();
        } finally {
            AmrEncoder.exit();
        }
        byte[] fixedBytes = out.toByteArray();
        out.close();
        return fixedBytes;
    }

}
