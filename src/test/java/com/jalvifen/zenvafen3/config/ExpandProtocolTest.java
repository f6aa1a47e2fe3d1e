/*
 * Checks ExpandProtocol_582's bit helpers on an int mask and on a byte, and its big-endian
 * conversions between bytes and ints.
 */
package com.jalvifen.zenvafen3.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The watch settings screens keep one bit per field in a mask and send commands as bytes. */
public class ExpandProtocolTest {

    @Test
    public void changeBitValueSetsAndClearsOneBitOfTheMask() {
        // Setting bit 3 of 0x01 adds 0x08 and gives 0x09. Clearing bit 0 then leaves 0x08. Setting
        // bit 7 of a zero byte gives (byte) 0x80.
        int mask = ExpandProtocol_582.changeBitValue(0x01, 3, 1);
        assertEquals(0x09, mask);
        assertEquals(1, ExpandProtocol_582.getBitValue(mask, 3));
        mask = ExpandProtocol_582.changeBitValue(mask, 0, 0);
        assertEquals(0x08, mask);
        assertEquals(0, ExpandProtocol_582.getBitValue(mask, 0));
        assertEquals((byte) 0x80, ExpandProtocol_582.changeBitValue((byte) 0, 7, 1));
    }

    @Test
    public void bytesAreReadAndWrittenBigEndian() {
        // The bytes 0x01, 0x02 read as 1 × 256 + 2 = 258. Writing 258 into three bytes pads one
        // leading zero, and calling with no bytes at all gives null.
        assertEquals(Integer.valueOf(258), ExpandProtocol_582.bytesToInt((byte) 0x01, (byte) 0x02));
        assertArrayEquals(new byte[]{0x00, 0x01, 0x02}, ExpandProtocol_582.intToBytes(258, 3));
        assertNull(ExpandProtocol_582.bytesToInt());
    }
}
