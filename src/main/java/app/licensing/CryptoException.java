/*
 * Checked exception with a message and optional cause; Base64Utils.decode throws it, wrapping the
 * decoder's error.
 */
package app.licensing;

/** Thrown when encoded key or signature data cannot be decoded. */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
