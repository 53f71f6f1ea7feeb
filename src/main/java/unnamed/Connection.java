package unnamed;

public final class Connection extends FileSystem {
    public Connection(ConnectionProfile profile, int timeoutMillis, String anonymousPassword, byte mode) throws FileException {
        throw new FileException("Ulanmayapti");
    }
    public final String getTypeName() { return null; }
    public final FileEntry[] listFiles(boolean reload, boolean showHidden) { return null; }
    public final void writeText(String name, boolean append) {}
    public final boolean exists(FileEntry entry) { return false; }
    public final FileEntry resolveFile(FileEntry entry, String dir) { return entry; }
    public final OutputSink open(FileEntry entry, boolean lock, CopyPolicy policy) { return null; }
    public final void writeTo(FileEntry entry, OutputSink sink, ProgressHandle handle, String dir, CopyPolicy policy) {}
    public final void deleteFile(FileEntry entry) {}
    public final void renameFile(FileEntry entry, String newName) {}
    public final void makeDirectory(String name) {}
    public final void removeFile(FileEntry entry) {}
    public final String getPath() { return null; }
    public final void release() {}
}
