package unnamed;

/**
 * One row of a listing. Types: 1 folder, 2 plain file, 3 protected (.mcrp), 4 packed (.gz).
 * Attributes: 0 readable, 1 writable, 2 hidden, 5 owner, group and permissions are known.
 */
public final class FileEntry {
    public String name;
    public long size = 0;
    public String date = "";
    public String owner = "";
    public String group = "";
    public String permissions = "";
    public boolean selected = false;
    /**
     * Fixed when made; isDirectory is isType(1).
     */
    private byte type;
    private int attributes = 0;

    public FileEntry(String name, byte type) {
        this.name = name;
        this.type = type;
    }

    public final boolean isDirectory() {
        return type == 1;
    }

    public final boolean isType(byte t) {
        return type == t;
    }

    public final boolean hasAttribute(byte attribute) {
        // attribute is a bit number below 32: attributes 0, 1 and 2 are bit values 1, 2 and 4, and
        // attribute 5 is 32.
        return (attributes & (1 << attribute)) != 0;
    }

    public final void setAttribute(byte attribute, boolean on) {
        if (on) {
            attributes |= 1 << attribute;
        } else {
            attributes &= ~(1 << attribute);
        }
    }
}
