package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Maps each copied file to its target name and filters its bytes: on the writer side through
 * setOutput and write, or, when deferWrite is true, on the reader side through setInput
 * and readInto.
 */
public interface CopyPolicy {
    /**
     * Called before any file is mapped or copied.
     */
    void begin() throws CryptoException;

    void reset();

    FileEntry mapFileName(FileEntry entry) throws CryptoException;

    boolean deferWrite();

    void setOutput(OutputStream stream) throws IOException;

    void write(byte[] data, int offset, int length) throws IOException;

    void flushOutput() throws IOException;

    /**
     * FileSystem calls this after flushOutput and then leaves the stream to the policy; it never
     * closes it itself.
     */
    void closeOutput() throws IOException;

    /**
     * FileSystem uses this only when it is smaller than its own buffer, so a policy can narrow the
     * copy chunk but never widen it.
     */
    int getBufferSize();

    void setInput(InputStream in) throws IOException;

    int readInto(byte[] b, int off, int len) throws IOException;
}
