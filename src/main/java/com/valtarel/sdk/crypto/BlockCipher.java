/*
 * Runs byte arrays through CipherCore in 16-byte blocks: each call builds a 32-int key schedule
 * with CipherCore.expandKey once, then transforms every block on its own and zero-pads the final
 * partial block, so output length is the input length rounded up to a multiple of 16.
 */
package com.valtarel.sdk.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BlockCipher {
    private static byte[] emptyKey = {};

    public static byte[] encrypt( byte[] buf ) throws IOException {
        return encryptWithKey( buf, emptyKey );
    }

    /**
     * Example: a 20-byte buf gives two blocks, the second being bytes 16 to 19 plus twelve zeros,
     * so 32 bytes come back; an empty buf gives an empty array.
     */
    public static byte[] encryptWithKey(byte[] buf, byte[] key ) throws IOException {
        int[] xkey = new int[32];
        byte[] plain = new byte[16];
        byte[] cipher = new byte[16];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int nbyte, pos;

        CipherCore.expandKey( xkey, key );
        for ( pos = 0; pos < buf.length; pos += 16 ) {
            // Cleared on every pass so a short final block is padded with zeros rather than
            // leftovers from the previous block.
            for( int j = 0; j < 16; ++ j ) plain[j] = 0;
            nbyte = buf.length - pos;
            if( nbyte > 16 ) nbyte = 16;
            System.arraycopy(buf, pos, plain, 0, nbyte );

            CipherCore.encryptBlock( plain, xkey, cipher );
            out.write( cipher );
        }

        return out.toByteArray();
    }

    public static byte[] decrypt( byte[] buf ) {
        return decryptWithKey( buf, emptyKey );
    }

    public static byte[] decryptWithKey( byte[] buf, byte[] key ) {
        int[] xkey = new int[32];
        byte[] plain = new byte[16];
        byte[] cipher = new byte[16];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int nbyte, pos;

        CipherCore.expandKey( xkey, key );
        // write(byte[]) declares IOException; sneakyThrow rethrows whatever is caught unchecked,
        // so this method needs no throws clause. The zero padding added by encryption stays in the
        // output.
        try {
            for ( pos = 0; pos < buf.length; pos += 16 ) {
                for (int j = 0; j < 16; ++j) plain[j] = 0;
                nbyte = buf.length - pos;
                if (nbyte > 16) nbyte = 16;
                System.arraycopy(buf, pos, plain, 0, nbyte);

                CipherCore.decryptBlock( plain, xkey, cipher );
                out.write(cipher);
            }
        } catch( Throwable e ) {
            throw sneakyThrow(e);
        }

        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable t) throws T {
        throw (T) t;
    }
}
