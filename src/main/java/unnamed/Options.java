package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class Options {
    // the folder a file system opens in; null is the top (the phone's roots, the server's home)
    public String baseDir = null;

    public void read(DataInput stream) throws IOException {
        baseDir = stream.readUTF();
        // writeUTF cannot write null, so null is stored as the empty string and read back as null.
        if (baseDir.length() == 0) {
            baseDir = null;
        }
    }

    public void write(DataOutput stream) throws IOException {
        stream.writeUTF(baseDir == null ? "" : baseDir);
    }
}
