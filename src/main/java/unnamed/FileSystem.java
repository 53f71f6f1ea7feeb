package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A folder tree shown in a pane: the phone's own files (ConfigStore), an FTP server (Connection),
 * or the editor's text (WriteHandler).
 */
public abstract class FileSystem {
    // the transfer buffer, settings.cacheSize in KB
    protected int bufferSize = 2048;
    // the file being written, for the file systems that are their own OutputSink
    private OutputStream sinkStream = null;
    /**
     * Null writes straight to sinkStream; otherwise every byte goes through this policy.
     */
    private CopyPolicy sinkPolicy = null;

    public abstract String getTypeName();

    // element 0 is the current folder's header row
    public abstract FileEntry[] listFiles(boolean reload, boolean showHidden) throws CryptoException, FileException;

    // changes into the folder name, ".." is the parent
    public abstract void changeDir(String name, boolean append) throws CryptoException, FileException;

    public abstract boolean exists(FileEntry entry);

    // the entry as found in dir (null: the current folder), with its size, date and attributes
    public abstract FileEntry resolveFile(FileEntry entry, String dir);

    public abstract OutputSink open(FileEntry entry, boolean lock, CopyPolicy policy) throws FileException, CryptoException;

    public abstract void writeTo(FileEntry entry, OutputSink sink, ProgressHandle handle, String dir, CopyPolicy policy) throws CryptoException, FileException, InterruptedException;

    public abstract void deleteFile(FileEntry entry) throws CryptoException, FileException;

    public abstract void renameFile(FileEntry entry, String newName) throws CryptoException, FileException;

    public abstract void makeDirectory(String name) throws CryptoException, FileException;

    // writes the entry's readable, writable and hidden flags to the file
    public abstract void writeAttributes(FileEntry entry) throws CryptoException, FileException;

    public abstract String getPath();

    public long getFreeSpace() {
        return -1L;
    }

    public void setCacheSize(byte cacheSize) {
        // cacheSize is in KB and at least 1: 4 gives 4096 bytes, 0 or a negative value gives 1024,
        // and 127 gives 130048.
        bufferSize = Math.max(cacheSize, 1) * 1024;
    }

    public abstract void release();

    // starts writing a file to stream, through the policy when one is given
    protected final void startOutput(OutputStream stream, CopyPolicy policy) throws IOException {
        // Must be called before writeBytes, which writes to whatever sink was set here.
        sinkStream = stream;
        sinkPolicy = policy;
        if (policy != null) {
            policy.setOutput(stream);
        }
    }

    public int getBufferSize() {
        // A policy only narrows the chunk: PackFilter's 4096 wins over a buffer of 8192 but not
        // over one of 2048.
        if (sinkPolicy != null && sinkPolicy.getBufferSize() < bufferSize) {
            return sinkPolicy.getBufferSize();
        }
        return bufferSize;
    }

    public void writeBytes(byte[] data, int offset, int length) throws FileException {
        try {
            if (sinkPolicy == null) {
                sinkStream.write(data, offset, length);
            } else {
                sinkPolicy.write(data, offset, length);
            }
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        }
    }

    protected final void finishOutput() throws IOException {
        try {
            if (sinkPolicy != null) {
                // finish comes before close so the policy can write what it still holds; with a
                // policy, sinkStream is closed only through closeOutput.
                sinkPolicy.flushOutput();
                sinkPolicy.closeOutput();
            } else {
                sinkStream.close();
            }
        } finally {
            // Cleared even when closing fails, so the next file never writes into the previous
            // one.
            sinkStream = null;
            sinkPolicy = null;
        }
    }

    // streams in to the sink in chunks of its buffer size, through the policy's reader side when given
    protected static void copyStream(InputStream in, OutputSink sink, ProgressHandle handle, CopyPolicy policy) throws IOException, FileException, InterruptedException {
        if (policy != null) {
            policy.setInput(in);
        }
        // The chunk is the sink's buffer size, so a policy on the writing side also narrows reads.
        byte[] buff = new byte[sink.getBufferSize()];
        long copied = 0;
        int read;
        // Only -1 ends the copy; a read of 0 bytes writes nothing and reads again.
        while ((read = policy == null ? in.read(buff, 0, buff.length) : policy.readInto(buff, 0, buff.length)) != -1) {
            sink.writeBytes(buff, 0, read);
            copied += read;
            // Counts bytes after the reader-side policy, so unpacked bytes when unpacking; once
            // the task is cancelled update throws and the copy stops.
            handle.update(copied);
        }
    }

    /**
     * Only the ending counts, checked in this order: "x.gz/" is a folder (1) and "a.mcrp.gz" is
     * packed (4).
     */
    protected static byte typeOf(String name) {
        if (name.endsWith("/")) {
            return 1;
        }
        if (name.endsWith(".mcrp")) {
            return 3;
        }
        if (name.endsWith(".gz")) {
            return 4;
        }
        return 2;
    }
}
