/*
 * Loads a file into memory as editable text and writes that text back out. open() resolves the
 * entry through the wrapped FileSystem, checks its size and creates a byte buffer, optionally
 * behind a CopyPolicy. writeBytes fills the buffer, and close() decodes it into text using either
 * the platform default or the configured charset. replaceText and getSubstring work on that text,
 * and writeTo encodes it with the same charset rule and streams it to another OutputSink. Its
 * directory and file operations do nothing, and release() drops the buffers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class WriteHandler extends FileSystem implements OutputSink {
    public FileEntry file = null;
    private FileSystem fileSystem = null;
    public StringBuffer text = null;
    /**
     * Set by replaceText and cleared only after writeTo has copied all the text.
     */
    public boolean dirty = false;
    public ByteArrayOutputStream buffer = null;
    public CopyPolicy outputFilter = null;
    private int maxFileSize = 0;
    private String charsetName;
    private boolean defaultCharset = true;

    public WriteHandler(FileEntry f, FileSystem fs, SaveData sd) {
        fileSystem = fs;
        file = f;
        maxFileSize = sd.maxFileSize;
        if (!sd.encoding.equals("Jim turing!")) {
            defaultCharset = false;
        }
        charsetName = sd.encoding;
    }

    public WriteHandler(FileEntry f, FileSystem fs, SaveData sd, StringBuffer sb) {
        this(f, fs, sd);
        text = sb;
    }

    public final String getTypeName() {
        return "Yozish";
    }

    /**
     * Chunk size is the smaller of 15360 and the policy's size, e.g. 4096 with EncryptedStream, so
     * each chunk fits that policy's cipher buffer.
     */
    public final int getBufferSize() {
        int b = 15360;

        if (outputFilter != null) {
            int l = outputFilter.getBufferSize();
            if (l < b) {
                return l;
            }
        }
        return b;
    }

    public final void setFileAndSystem(FileEntry entry, FileSystem sys) {
        fileSystem = sys;
        file = entry;
    }

    /**
     * Returns the chars in [start, end). An empty or reversed range gives an empty string, and an
     * index outside the text makes getChars throw.
     */
    public final String getSubstring(int start, int end) {
        if (start >= end) {
            return "";
        }
        char[] cbuf = new char[end - start];
        text.getChars(start, end, cbuf, 0);
        return new String(cbuf);
    }

    /**
     * Deletes, then inserts at the same start: for the text hello world, replacing 6 to 11 with
     * there gives hello there.
     */
    public final StringBuffer replaceText(String replacement, int start, int end) {
        try {
            text.delete(start, end);
            text.insert(start, replacement);
        } catch (Exception e) {
        }
        dirty = true;
        return text;
    }

    public final FileEntry resolveFile(FileEntry entry, String dir) {
        return fileSystem.resolveFile(entry, null);
    }

    public final String getPath() {
        return null;
    }

    public final void changeDir(String name, boolean append) throws CryptoException, FileException {
    }

    public final FileEntry[] listFiles(boolean reload, boolean showHidden) throws CryptoException, FileException {
        return null;
    }

    public final boolean exists(FileEntry entry) {
        return false;
    }

    public final void deleteFile(FileEntry entry) throws CryptoException, FileException {
    }

    public final void renameFile(FileEntry oldEntry, String newName) throws CryptoException, FileException {
    }

    public final void makeDirectory(String name) throws CryptoException, FileException {
    }

    public final void writeAttributes(FileEntry entry) throws CryptoException, FileException {
    }

    public final OutputSink open(FileEntry entry, boolean lock, CopyPolicy policy) throws FileException, CryptoException {
        file = entry;
        FileEntry target = fileSystem.resolveFile(entry, null);

        // Files above the maxFileSize copied from SaveData are refused before any buffer is made.
        // A 1000-byte file gets a buffer starting at 1050 bytes.
        if (target.size > maxFileSize) {
            throw new CryptoException("Fayl juda katta!");
        }
        buffer = new ByteArrayOutputStream((int) target.size + 50);
        try {
            outputFilter = policy;
            if (policy != null) {
                // From here the policy writes its output into the buffer, and an encrypting
                // EncryptedStream puts its header there at once.
                policy.setOutput(buffer);
            }
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        }
        return this;
    }

    public final void writeBytes(byte[] data, int start, int len) throws FileException {
        try {
            if (outputFilter == null) {
                buffer.write(data, start, len);
            } else {
                outputFilter.write(data, start, len);
            }

        } catch (Exception ex) {
            // Dropping the buffer on failure makes a later close skip decoding and keep the old
            // text.
            buffer = null;
            System.gc();
            throw new FileException("Faylni o'qishda xatolik!");
        }
    }

    public final void close() throws FileException, CryptoException {
        try {
            if (buffer != null) {
                // The policy is flushed and closed first so its output is complete in the buffer;
                // closing a ByteArrayOutputStream does not stop toByteArray from working.
                if (outputFilter != null) {
                    outputFilter.flushOutput();
                    outputFilter.closeOutput();
                }

                byte[] lines = buffer.toByteArray();

                buffer = null;

                String newText = null;

                System.gc();

                if (defaultCharset) {
                    newText = new String(lines, 0, lines.length);

                } else {
                    newText = new String(lines, 0, lines.length, charsetName);
                }
                System.gc();
                text = new StringBuffer(newText);
                System.gc();
            }
        } catch (Exception e) {
            throw new CryptoException("Faylni o'qishda xatolik!");
        }
    }

    public final void writeTo(FileEntry entry, OutputSink output, ProgressHandle progress, String dir, CopyPolicy policy) throws CryptoException, FileException, InterruptedException {
        ByteArrayInputStream in = null;

        try {
            String content = text.toString();

            if (defaultCharset) {
                in = new ByteArrayInputStream(content.getBytes());

            } else {
                in = new ByteArrayInputStream(content.getBytes(charsetName));
            }
            System.gc();

            long copied = 0;
            byte[] buff = new byte[output.getBufferSize()];
            int destSize;

            // Copies in chunks of the target's buffer size and reports the running total. For
            // example, 20000 bytes with 15360-byte chunks writes 15360 then 4640 bytes and reports
            // 15360 then 20000.
            while ((destSize = in.read(buff)) != -1) {
                output.writeBytes(buff, 0, destSize);
                copied += destSize;
                progress.update(copied);
            }
            dirty = false;
        } catch (IOException ex) {
            throw new FileException(ex.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public final void release() {
        buffer = null;
        text = null;
        outputFilter = null;
    }

    public final void setCacheSize(byte cacheSize) {
    }
}
