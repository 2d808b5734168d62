/*
 * Decodes Base64 text with Android's default flags, turning the IllegalArgumentException thrown on
 * malformed input into a checked CryptoException.
 */
package app.licensing;

import android.util.Base64;

/** Base64 decoding for keys and signatures, handed on to android.util.Base64. */
public class Base64Utils {

    public static byte[] decode(String s) throws CryptoException {
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new CryptoException("bad base64 data", e);
        }
    }
}
