/*
 * Checked exception with only a message; FileSystem.writeBytes wraps each IOException's message in
 * one.
 */
package unnamed;

public final class FileException extends Exception {
    public FileException(String message) {
        super(message);
    }
}
