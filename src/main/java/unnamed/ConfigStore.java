/*
 * Gives the FileSystem operations over the phone's own file system: path holds the current
 * directory URL, and most operations open a FileConnection on path plus the entry name, do one
 * thing and close it. Writing spans two calls: open empties or creates the file, passes its stream
 * to startOutput and returns this object as the OutputSink, and close finishes the output and
 * releases outConnection, so one write can be in progress at a time. The static methods keep
 * settings as a single record in a named record store, buffered in memory between openOutput and
 * closeOutput.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The phone's own files, through the file API (JSR-75); the path is a file:/// URL ending in '/',
 * or null for the list of roots. The settings are kept in a record store.
 */
public final class ConfigStore extends FileSystem implements OutputSink {
    /**
     * Buffer shared by openOutput and closeOutput: a second openOutput before closeOutput replaces
     * it, and closeOutput saves what is in this buffer, not the stream passed to it.
     */
    private static ByteArrayOutputStream pendingOutput = null;
    private String path;
    private FileConnection outConnection = null;

    public ConfigStore(String baseDir) {
        path = baseDir;
    }

    public final String getTypeName() {
        return "Boshga (C,E)";
    }

    private String url(String dir, String name) {
        return new StringBuffer().append(dir != null ? dir : path != null ? path : "file:///").append(name).toString();
    }

    private static FileConnection openFile(String url, int mode) throws IOException {
        return (FileConnection) Connector.open(url, mode);
    }

    private static void closeQuietly(FileConnection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    public final FileEntry[] listFiles(boolean reload, boolean showHidden) throws CryptoException, FileException {
        Vector list = new Vector();
        // The first entry describes the current directory itself, shown as "/" at the list of
        // roots.
        list.addElement(new FileEntry(path != null ? path : "/", (byte) 1));
        FileConnection dir = null;
        try {
            Enumeration names;
            // At the list of roots there is no directory to open, so dir stays null and the
            // finally block skips closing it.
            if (path == null) {
                names = FileSystemRegistry.listRoots();
            } else {
                dir = openFile(path, Connector.READ);
                names = dir.list("*", showHidden);
            }
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                list.addElement(new FileEntry(name, typeOf(name)));
            }
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        } finally {
            closeQuietly(dir);
        }
        FileEntry[] entries = new FileEntry[list.size()];
        list.copyInto(entries);
        return entries;
    }

    public final void changeDir(String name, boolean append) throws CryptoException, FileException {
        if (!name.equals("..")) {
            path = url(null, name);
        } else if (path != null) {
            int end = path.lastIndexOf('/', path.length() - 2);
            path = end < "file:///".length() ? null : path.substring(0, end + 1);
        }
    }

    public final boolean exists(FileEntry entry) {
        FileConnection file = null;
        try {
            file = openFile(url(null, entry.name), Connector.READ);
            return file.exists();
        } catch (IOException e) {
            // An IOException from opening or asking counts as the file not existing.
            return false;
        } finally {
            closeQuietly(file);
        }
    }

    /**
     * Builds a fresh entry from the file: size (for a directory, the total of its contents),
     * modification time as Date text, and the read, write and hidden flags as attributes 0, 1 and
     * 2, the same indices writeAttributes reads back. On any exception, including runtime ones,
     * the given entry is returned unchanged.
     */
    public final FileEntry resolveFile(FileEntry entry, String dir) {
        FileConnection file = null;
        try {
            file = openFile(url(dir, entry.name), Connector.READ);
            FileEntry found = new FileEntry(entry.name, typeOf(entry.name));
            found.size = file.isDirectory() ? file.directorySize(false) : file.fileSize();
            found.date = new Date(file.lastModified()).toString();
            found.setAttribute((byte) 0, file.canRead());
            found.setAttribute((byte) 1, file.canWrite());
            found.setAttribute((byte) 2, file.isHidden());
            return found;
        } catch (Exception e) {
            return entry;
        } finally {
            closeQuietly(file);
        }
    }

    public final OutputSink open(FileEntry entry, boolean lock, CopyPolicy policy) throws FileException, CryptoException {
        try {
            outConnection = openFile(url(null, entry.name), Connector.READ_WRITE);
            if (outConnection.exists()) {
                // An existing file is emptied with truncate(0) rather than deleted, so the same
                // connection writes the new contents.
                outConnection.truncate(0);
            } else {
                outConnection.create();
            }
            startOutput(outConnection.openOutputStream(), policy);
            return this;
        } catch (IOException e) {
            closeQuietly(outConnection);
            throw new FileException(e.getMessage());
        }
    }

    public final void close() throws FileException, CryptoException {
        try {
            // finishOutput runs first so buffered data reaches the stream before the connection
            // closes; the connection is closed and cleared even when finishing throws.
            finishOutput();
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        } finally {
            closeQuietly(outConnection);
            outConnection = null;
        }
    }

    /**
     * Reads the file in dir, or in the current path when dir is null, and copies it into sink
     * through copyStream; the stream is closed before its connection, and close errors are ignored
     * so they cannot replace an exception from the copy.
     */
    public final void writeTo(FileEntry entry, OutputSink sink, ProgressHandle handle, String dir, CopyPolicy policy) throws CryptoException, FileException, InterruptedException {
        FileConnection file = null;
        InputStream in = null;
        try {
            file = openFile(url(dir, entry.name), Connector.READ);
            in = file.openInputStream();
            copyStream(in, sink, handle, policy);
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
            closeQuietly(file);
        }
    }

    public final void deleteFile(FileEntry entry) throws CryptoException, FileException {
        FileConnection file = null;
        try {
            file = openFile(url(null, entry.name), Connector.READ_WRITE);
            file.delete();
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        } finally {
            closeQuietly(file);
        }
    }

    public final void renameFile(FileEntry entry, String newName) throws CryptoException, FileException {
        FileConnection file = null;
        try {
            file = openFile(url(null, entry.name), Connector.READ_WRITE);
            file.rename(newName);
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        } finally {
            closeQuietly(file);
        }
    }

    public final void makeDirectory(String name) throws CryptoException, FileException {
        FileConnection file = null;
        try {
            // A directory URL must end in '/', so one is appended to the new name before mkdir.
            file = openFile(url(null, new StringBuffer().append(name).append('/').toString()), Connector.READ_WRITE);
            file.mkdir();
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        } finally {
            closeQuietly(file);
        }
    }

    public final void writeAttributes(FileEntry entry) throws CryptoException, FileException {
        FileConnection file = null;
        try {
            // The flags come from attributes 0, 1 and 2, in the layout resolveFile sets them.
            file = openFile(url(null, entry.name), Connector.READ_WRITE);
            // Only a flag that differs from the file's own is written.
            if (file.canRead() != entry.hasAttribute((byte) 0)) {
                file.setReadable(entry.hasAttribute((byte) 0));
            }
            if (file.canWrite() != entry.hasAttribute((byte) 1)) {
                file.setWritable(entry.hasAttribute((byte) 1));
            }
            if (file.isHidden() != entry.hasAttribute((byte) 2)) {
                file.setHidden(entry.hasAttribute((byte) 2));
            }
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        } finally {
            closeQuietly(file);
        }
    }

    public final String getPath() {
        return path;
    }

    public final long getFreeSpace() {
        // -1 stands for an unknown size: at the list of roots there is no directory to ask, and an
        // IOException gives the same.
        if (path == null) {
            return -1L;
        }
        FileConnection dir = null;
        try {
            dir = openFile(path, Connector.READ);
            return dir.availableSize();
        } catch (IOException e) {
            return -1L;
        } finally {
            closeQuietly(dir);
        }
    }

    /**
     * Ends a write that open started without a matching close; a second call does nothing because
     * outConnection is then null.
     */
    public final void release() {
        closeQuietly(outConnection);
        outConnection = null;
    }

    public static DataOutput openOutput(String name) {
        pendingOutput = new ByteArrayOutputStream();
        return new DataOutputStream(pendingOutput);
    }

    /**
     * The store keeps one record: the first save adds it, and in a new store the first record gets
     * ID 1; later saves overwrite record 1.
     */
    public static void closeOutput(DataOutput output, String name) throws FileException {
        try {
            byte[] data = pendingOutput.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new FileException(e.getMessage());
        }
    }

    /**
     * Reads all of record 1 into memory and closes the store at once, so the returned stream no
     * longer depends on it; a store that was never saved raises RecordStoreNotFoundException,
     * reported as FileException.
     */
    public static DataInput openInput(String name) throws FileException {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (RecordStoreException e) {
            throw new FileException(e.getMessage());
        }
    }

    public static void closeInput(DataInput input, String name) throws IOException {
        ((DataInputStream) input).close();
    }

    // the last time the stored settings were written, else the settings' own creation time
    public static long computeStamp(SaveData settings) {
        try {
            // Opening with false fails when this store has never been saved, which is the case
            // that falls back to createdTime.
            RecordStore store = RecordStore.openRecordStore("FtpModel.ini", false);
            long stamp = store.getLastModified();
            store.closeRecordStore();
            return stamp;
        } catch (RecordStoreException e) {
            return settings.createdTime;
        }
    }
}
