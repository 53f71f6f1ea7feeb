package unnamed;

/**
 * A folder tree shown in a pane: the phone's own files (ConfigStore), an FTP server (Connection),
 * or the editor's text (WriteHandler).
 */
public abstract class FileSystem {
    // the transfer buffer, settings.mode in KB
    protected int bufferSize = 2048;

    public abstract String getTypeName();

    // element 0 is the current folder's header row
    public abstract FileEntry[] listFiles(boolean reload, boolean showHidden) throws CryptoException, FileException;

    // changes into the folder name, ".." is the parent
    public abstract void writeText(String name, boolean append) throws CryptoException, FileException;

    public abstract boolean exists(FileEntry entry);

    // the entry as found in dir (null: the current folder), with its size, date and attributes
    public abstract FileEntry resolveFile(FileEntry entry, String dir);

    public abstract OutputSink open(FileEntry entry, boolean lock, CopyPolicy policy) throws FileException, CryptoException;

    public abstract void writeTo(FileEntry entry, OutputSink sink, ProgressHandle handle, String dir, CopyPolicy policy) throws CryptoException, FileException, InterruptedException;

    public abstract void deleteFile(FileEntry entry) throws CryptoException, FileException;

    public abstract void renameFile(FileEntry entry, String newName) throws CryptoException, FileException;

    public abstract void makeDirectory(String name) throws CryptoException, FileException;

    // writes the entry's readable, writable and hidden flags to the file
    public abstract void removeFile(FileEntry entry) throws CryptoException, FileException;

    public abstract String getPath();

    public long getFreeSpace() {
        return -1L;
    }

    public void setMode(byte mode) {
        bufferSize = Math.max(mode, 1) * 1024;
    }

    public abstract void release();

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
