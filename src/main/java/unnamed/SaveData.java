/*
 * Holds application settings and a singly linked list of ConnectionProfile entries, and serializes
 * them in a format tagged version 20. writeTo writes the tag, the scalar fields, the Options and
 * then each profile, and readFrom must read them back in exactly that order. entryCount is written
 * before the options and entries and tells readEntries how many profiles follow, so addEntry and
 * removeEntry keep it equal to the list length.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SaveData {
    public long savedTime = -1;
    public long createdTime = System.currentTimeMillis();
    public boolean readOnly = false;
    public byte cacheSize = 2;
    /**
     * Head of the list; entries are chained through their next field.
     */
    private ConnectionProfile firstEntry = null;
    public int entryCount = 0;
    public Options options = new Options();
    public String anonymousPassword = "anonymous";
    public boolean passiveMode = true;
    public boolean showHidden = true;
    public int position = 0;
    public int textColor = 0;
    public int fontStyle = 1;
    public int fontSize = 8;
    public int fontFace = 0;
    public int backgroundColor = 0xafff50;
    /**
     * WriteHandler treats this exact string as meaning the platform default charset; any other
     * value is used as a charset name.
     */
    public String encoding = "Jim turing!";
    public int maxFileSize = 0x0f9c01;
    public boolean fullScreen = false;
    /**
     * This field is static, so all instances share it and readFrom overwrites it for every one of
     * them.
     */
    public static int defaultFtpMode = 1;
    public boolean editorGrid = false;
    public boolean showGrid = false;

    public final void writeTo(DataOutput stream) throws IOException {
        stream.writeInt(20);

        stream.writeLong(savedTime);
        stream.writeLong(createdTime);
        stream.writeBoolean(readOnly);
        stream.writeUTF(anonymousPassword);
        stream.writeByte(cacheSize);
        stream.writeBoolean(passiveMode);
        stream.writeBoolean(showHidden);
        stream.writeInt(textColor);
        stream.writeInt(fontStyle);
        stream.writeInt(fontSize);
        stream.writeInt(fontFace);
        stream.writeInt(backgroundColor);
        stream.writeUTF(encoding);
        stream.writeInt(maxFileSize);
        stream.writeBoolean(fullScreen);
        stream.writeInt(position);
        stream.writeInt(defaultFtpMode);
        stream.writeInt(entryCount);
        stream.writeBoolean(editorGrid);
        stream.writeBoolean(showGrid);
        options.write(stream);
        writeEntries(stream);
    }

    public final void readFrom(DataInput stream) throws IOException {
        int version = stream.readInt();

        // Any tag of 20 or more supplies savedTime, but only a tag of exactly 20 reads the rest. A
        // higher tag leaves the remaining fields at their defaults and their bytes unread.
        if (version >= 20) {
            savedTime = stream.readLong();
        }
        if (version == 20) {
            createdTime = stream.readLong();
            readOnly = stream.readBoolean();
            anonymousPassword = stream.readUTF();
            cacheSize = stream.readByte();
            passiveMode = stream.readBoolean();
            showHidden = stream.readBoolean();
            textColor = stream.readInt();
            fontStyle = stream.readInt();
            fontSize = stream.readInt();
            fontFace = stream.readInt();
            backgroundColor = stream.readInt();
            encoding = stream.readUTF();
            maxFileSize = stream.readInt();
            fullScreen = stream.readBoolean();
            position = stream.readInt();
            defaultFtpMode = stream.readInt();
            entryCount = stream.readInt();
            editorGrid = stream.readBoolean();
            showGrid = stream.readBoolean();
            options.read(stream);
            readEntries(stream);
        } else {
            // For tags below 20 nothing else is read, and defaultFtpMode is cleared only when
            // Platform.resetRequired() says so.
            if (Platform.resetRequired()) {
                defaultFtpMode = 0;
            }
        }
    }

    /**
     * Appends at the tail. An entry already in the list, compared by reference, is ignored, so it
     * is never counted twice.
     */
    public final void addEntry(ConnectionProfile entry) {
        ConnectionProfile current = firstEntry;

        if (current == null) {
            firstEntry = entry;
            entryCount++;
            return;
        }

        while (current != null) {
            if (entry == current) {
                return;
            }
            if (current.next == null) {
                current.next = entry;
                entryCount++;
                return;
            }

            current = current.next;
        }
    }

    public final void removeEntry(ConnectionProfile entry) {
        ConnectionProfile current = firstEntry;
        ConnectionProfile previous = null;

        while (current != null) {
            if (entry == current) {
                if (previous != null) {
                    previous.next = current.next;
                } else {
                    firstEntry = current.next;
                }
                // Clearing next stops a re-added entry from carrying its old successors back into
                // the list.
                entry.next = null;
                entryCount--;
                return;
            }
            previous = current;
            current = current.next;
        }

    }

    /**
     * Rebuilds the list in stream order from entryCount records. With a count of zero the loop
     * does not run and firstEntry is left as it was.
     */
    private void readEntries(DataInput stream) throws IOException {
        ConnectionProfile previous = null;
        int validCount = 0;

        for (int i = 0; i < entryCount; ++i) {
            ConnectionProfile entry = new ConnectionProfile();

            entry.read(stream);

            if (previous != null) {
                previous.next = entry;
            }
            validCount++;
            previous = entry;
            if (i == 0) {
                firstEntry = entry;
            }
        }
        entryCount = validCount;
    }

    private void writeEntries(DataOutput stream) throws IOException {
        ConnectionProfile entry = firstEntry;

        while (entry != null) {
            entry.write(stream);
            entry = entry.next;
        }
    }

    /**
     * Walks from the head counting nodes, so index 2 returns the third entry; a negative or too
     * large index returns null.
     */
    public final ConnectionProfile getEntry(int index) {
        ConnectionProfile current = firstEntry;
        int count = 0;

        while (current != null) {
            if (count == index) {
                return current;
            }
            count++;
            current = current.next;
        }

        return null;
    }
}
