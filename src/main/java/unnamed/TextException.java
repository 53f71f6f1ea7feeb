/*
 * Subclass of CryptoException, so catching that type also takes it; setFont throws it when the
 * font is not available.
 */
package unnamed;

public final class TextException extends CryptoException {
    public TextException(String message) {
        super(message);
    }
}
