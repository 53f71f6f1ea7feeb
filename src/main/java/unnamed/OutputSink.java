/*
 * Destination of a copy: copyStream sizes its buffer by getBufferSize, then feeds writeBytes.
 */
package unnamed;

public interface OutputSink {
    int getBufferSize();

    void writeBytes(byte[] data, int offset, int length) throws FileException;

    void close() throws FileException, CryptoException;
}
