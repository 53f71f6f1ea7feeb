/*
 * Holds one FTP server's settings and serializes them after the Options fields. read takes the
 * fields in exactly the order write puts them, so a field added to one must go at the same place
 * in the other. next links profiles into a list and is not written; port starts at 21, the
 * standard FTP control port.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class ConnectionProfile extends Options {
    public String name = "";
    public String host = "";
    public String user = "";
    public String password = "";
    public int port = 21;
    public boolean sameOutput = false;
    public boolean passiveMode = false;
    public boolean ftpsMode = false;
    public boolean ftpsChannelEncrypted = false;
    public boolean lastResort = false;
    public int ftpMode = 0;
    public ConnectionProfile next = null;

    public final void read(DataInput stream) throws IOException {
        super.read(stream);
        name = stream.readUTF();
        host = stream.readUTF();
        user = stream.readUTF();
        password = stream.readUTF();
        port = stream.readInt();
        sameOutput = stream.readBoolean();
        passiveMode = stream.readBoolean();
        ftpsMode = stream.readBoolean();
        ftpsChannelEncrypted = stream.readBoolean();
        lastResort = stream.readBoolean();
        ftpMode = stream.readInt();
    }

    public final void write(DataOutput stream) throws IOException {
        super.write(stream);
        stream.writeUTF(name);
        stream.writeUTF(host);
        stream.writeUTF(user);
        stream.writeUTF(password);
        stream.writeInt(port);
        stream.writeBoolean(sameOutput);
        stream.writeBoolean(passiveMode);
        stream.writeBoolean(ftpsMode);
        stream.writeBoolean(ftpsChannelEncrypted);
        stream.writeBoolean(lastResort);
        stream.writeInt(ftpMode);
    }
}
