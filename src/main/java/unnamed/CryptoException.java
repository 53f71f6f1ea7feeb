/*
 * Checked exception with only a message, thrown by PackFilter's name checks and extended by
 * TextException.
 */
package unnamed;

public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }
}
