/*
 * Encrypts a non-ASCII password with a 16-byte key and checks that decrypt with the same key gives
 * it back and another key does not. Empty text, or a key that is too short, makes decrypt return
 * null rather than throw.
 */
package com.zenvafen.timsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The stored password and the server settings go through this cipher both ways. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Base64CipherTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    @Test
    public void encryptedTextDecryptsBackWithTheSameKeyOnly() {
        String sealed = Base64Cipher.encryptToString("s3cret pässword", KEY);
        assertNotEquals("s3cret pässword", sealed);
        assertEquals("s3cret pässword", Base64Cipher.decrypt(sealed, KEY));
        // assertNotEquals also passes when decrypt gives null, so a wrong key may either fail or
        // give other text.
        assertNotEquals("s3cret pässword",
                Base64Cipher.decrypt(sealed, "fedcba9876543210".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void badInputGivesNullInsteadOfThrowing() {
        assertNull(Base64Cipher.decrypt("", KEY));
        assertNull(Base64Cipher.decrypt("AAAA", "short".getBytes(StandardCharsets.UTF_8)));
    }
}
