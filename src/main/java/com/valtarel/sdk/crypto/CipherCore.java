package com.valtarel.sdk.crypto;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SEED 128-bit block cipher on 16-byte blocks, handed on to BouncyCastle's SEEDEngine.
 * The 32-word key array holds the 128-bit user key in its first four words (big-endian);
 * SEEDEngine expands it to its round keys on each block.
 */
public class CipherCore {

    /**
     * Keys shorter than 16 bytes are zero-padded and longer ones are cut to their first 16 bytes.
     * Words 4 to 31 are zeroed. Example: key bytes 01 02 03 04 give xkey[0] = 0x01020304.
     */
    public static void expandKey(int[] xkey, byte[] key) {
        byte[] userKey = new byte[16];
        System.arraycopy(key, 0, userKey, 0, Math.min(key.length, 16));
        for (int i = 0; i < xkey.length; i++) xkey[i] = 0;
        for (int i = 0; i < 4; i++) {
            // The & 0xff mask stops a negative byte from sign-extending into the higher bits of
            // the word.
            xkey[i] = ((userKey[4 * i] & 0xff) << 24) | ((userKey[4 * i + 1] & 0xff) << 16)
                    | ((userKey[4 * i + 2] & 0xff) << 8) | (userKey[4 * i + 3] & 0xff);
        }
    }

    public static void encryptBlock(byte[] in, int[] xkey, byte[] out) {
        processBlock(true, in, xkey, out);
    }

    public static void decryptBlock(byte[] in, int[] xkey, byte[] out) {
        processBlock(false, in, xkey, out);
    }

    /**
     * Unpacks xkey[0..3] back into the 16 key bytes. A new engine per block means the key schedule
     * is rebuilt on every call.
     */
    private static void processBlock(boolean forEncryption, byte[] in, int[] xkey, byte[] out) {
        byte[] userKey = new byte[16];
        for (int i = 0; i < 4; i++) {
            userKey[4 * i] = (byte) (xkey[i] >>> 24);
            userKey[4 * i + 1] = (byte) (xkey[i] >>> 16);
            userKey[4 * i + 2] = (byte) (xkey[i] >>> 8);
            userKey[4 * i + 3] = (byte) xkey[i];
        }
        SEEDEngine engine = new SEEDEngine();
        engine.init(forEncryption, new KeyParameter(userKey));
        // in and out must each hold at least 16 bytes from offset 0.
        engine.processBlock(in, 0, out, 0);
    }
}
