/*
 * Checks BlockCipher against a fixed SEED known answer for bytes 0 to 15 and that decryption
 * restores them. It then round-trips a multi-block text through StringEncryptor and
 * StringDecryptor and expects null when another key decrypts it.
 */
package com.valtarel.sdk.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherCoreTest {

    @Test
    public void seedKnownAnswerThroughBlockCipher() throws Exception {
        byte[] plain = new byte[16];
        for (int i = 0; i < 16; i++) plain[i] = (byte) i;
        byte[] cipher = BlockCipher.encryptWithKey(plain, new byte[16]);
        // BigInteger(1, …) reads the bytes as unsigned, and %032x pads to 32 hex digits, 16 bytes,
        // so leading zero bytes keep their place.
        assertEquals("5ebac6e0054e166819aff1cc6d346cdb", String.format("%032x", new BigInteger(1, cipher)));
        assertEquals(String.format("%032x", new BigInteger(1, plain)),
                String.format("%032x", new BigInteger(1, BlockCipher.decryptWithKey(cipher, new byte[16]))));
    }

    @Test
    public void payloadSurvivesEncryptAndDecryptOnlyWithItsKey() {
        String text = "{\"msg\":\"a payload over several blocks of sixteen bytes\"}";
        String enc = StringEncryptor.encrypt(text, "0123456789abcdef");
        assertEquals(text, StringDecryptor.decrypt(enc, "0123456789abcdef"));
        // Decrypting with a different key gives null, not garbled text.
        assertNull(StringDecryptor.decrypt(enc, "fedcba9876543210"));
    }
}
