/*
 * Lets a copy run through GZIP. mapFileName checks and renames each entry, and deferWrite tells
 * the copier which side filters. On the writer side setOutput must come before write, and
 * flushOutput then closeOutput end the file. On the reader side setInput must come before
 * readInto.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Packs each file into <name>.gz on the writer side, or unpacks <name>.gz into <name> on the
 * reader side (deferWrite), with GZIP.
 */
public final class PackFilter implements CopyPolicy {
    private boolean unpacking;
    private GZIPOutputStream out = null;
    private GZIPInputStream in = null;

    public PackFilter(boolean unpack) {
        unpacking = unpack;
    }

    public final void begin() {
    }

    public final void reset() {
        // After reset the filter packs, whatever the constructor was given.
        unpacking = false;
    }

    public final FileEntry mapFileName(FileEntry entry) throws CryptoException {
        // Folders are refused in both directions.
        if (entry.isDirectory()) {
            throw new CryptoException("Bu jarayonda xatolik bor!");
        }
        if (!unpacking) {
            return new FileEntry(new StringBuffer().append(entry.name).append(".gz").toString(), (byte) 2);
        }
        if (!entry.name.endsWith(".gz")) {
            throw new CryptoException("Yig'ilmagan fayl.");
        }
        // Example: "notes.txt.gz" has length 12, so the substring ends at 9 and gives "notes.txt";
        // the result is always typed as a plain file.
        return new FileEntry(entry.name.substring(0, entry.name.length() - ".gz".length()), (byte) 2);
    }

    public final boolean deferWrite() {
        return unpacking;
    }

    public final void setOutput(OutputStream stream) throws IOException {
        out = new GZIPOutputStream(stream);
    }

    public final void write(byte[] data, int offset, int length) throws IOException {
        out.write(data, offset, length);
    }

    public final void flushOutput() throws IOException {
        // finish writes the GZIP trailer without closing the target, so closeOutput is still
        // needed afterwards.
        out.finish();
    }

    public final void closeOutput() throws IOException {
        out.close();
    }

    public final int getBufferSize() {
        // FileSystem.getBufferSize takes this 4096 whenever it is smaller than the file system's
        // own buffer, so a packed copy moves at most 4 KB per chunk.
        return 4096;
    }

    /**
     * GZIPInputStream's constructor reads the GZIP header at once, so a source that is not GZIP
     * fails here with an IOException.
     */
    public final void setInput(InputStream stream) throws IOException {
        in = new GZIPInputStream(stream);
    }

    public final int readInto(byte[] b, int off, int len) throws IOException {
        // Returns -1 at the end of the unpacked data, which ends copyStream's loop.
        return in.read(b, off, len);
    }
}
