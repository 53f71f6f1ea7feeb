/*
 * Speaks FTP over one control connection held for the object's life: the constructor connects,
 * logs in, sets binary type, sets up FTPS protection when asked, enters baseDir and reads the
 * working directory, releasing the connection on any failure. Operations send a command and check
 * the first digit of the reply with expect, which throws FileException carrying the reply text.
 * Transfers go through openData, which sets up a data connection and sends the command, and
 * closeData, which closes it and reads the reply that ends the transfer; an upload spans open and
 * close, so one transfer is in progress at a time. listFiles keeps its result in listing for
 * resolveFile.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * An FTP server as a FileSystem, over the phone's socket:// (FTPS: ssl://) connections. Passive
 * mode opens the data connection to the address of the 227 reply, or to the profile's host with
 * lastResort; active mode listens on a server socket of the phone and names it with PORT.
 */
public final class Connection extends FileSystem implements OutputSink {
    private ConnectionProfile profile;
    private SocketConnection control = null;
    private InputStream controlIn = null;
    private OutputStream controlOut = null;
    private String path = "/";
    /**
     * The last directory listing, whose entry 0 is the directory itself; resolveFile searches it
     * from index 1.
     */
    private FileEntry[] listing = null;
    /**
     * Open only between openData and closeData; listener is set only in active mode.
     */
    private StreamConnection data = null;
    private ServerSocketConnection listener = null;

    public Connection(ConnectionProfile profile, int timeoutMillis, String anonymousPassword, byte cacheSize) throws FileException, CryptoException {
        this.profile = profile;
        setCacheSize(cacheSize);
        try {
            // MIDP sockets take no timeout value: the connections ask for timeout exceptions instead
            control = (SocketConnection) Connector.open(new StringBuffer().append(profile.ftpsMode ? "ssl://" : "socket://").append(profile.host).append(':').append(profile.port).toString(), Connector.READ_WRITE, true);
            controlIn = control.openInputStream();
            controlOut = control.openOutputStream();
            // The server greets first, and only a 2xx greeting lets the login go on.
            expect(readReply(), '2');
            // An empty user name logs in as anonymous with the given password. A 3xx reply to USER
            // asks for PASS; a 2xx skips it; anything else fails at the next expect.
            boolean anonymous = profile.user.length() == 0;
            String reply = command("USER", anonymous ? "anonymous" : profile.user);
            if (reply.charAt(0) == '3') {
                reply = command("PASS", anonymous ? anonymousPassword : profile.password);
            }
            expect(reply, '2');
            expect(command("TYPE", "I"), '2');
            if (profile.ftpsMode) {
                expect(command("PBSZ", "0"), '2');
                expect(command("PROT", profile.ftpsChannelEncrypted ? "P" : "C"), '2');
            }
            if (profile.baseDir != null) {
                expect(command("CWD", profile.baseDir), '2');
            }
            readPath();
        } catch (IOException e) {
            release();
            throw new FileException(e.getMessage());
        } catch (FileException e) {
            release();
            throw e;
        }
    }

    public final String getTypeName() {
        return profile.name;
    }

    /**
     * Reads lines until one starts with a digit from 1 to 5 and has a space fourth, so the lines
     * of a multi-line reply such as "230-Welcome" are skipped and only the closing line is
     * returned. CR bytes are dropped, each line is decoded as UTF-8, and end of stream before a
     * newline throws IOException.
     */
    private String readReply() throws IOException {
        String line;
        do {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int c;
            while ((c = controlIn.read()) != '\n') {
                if (c == -1) {
                    throw new IOException("Aloqa uzildi");
                }
                if (c != '\r') {
                    bytes.write(c);
                }
            }
            line = new String(bytes.toByteArray(), "UTF-8");
        } while (line.length() < 4 || line.charAt(3) != ' ' || line.charAt(0) < '1' || line.charAt(0) > '5');
        return line;
    }

    /**
     * Sends the verb, then a space and the argument if there is one, ended by CRLF in UTF-8,
     * flushes, and blocks until the reply is read.
     */
    private String command(String verb, String argument) throws IOException {
        StringBuffer line = new StringBuffer(verb);
        if (argument != null) {
            line.append(' ').append(argument);
        }
        controlOut.write(line.append("\r\n").toString().getBytes("UTF-8"));
        controlOut.flush();
        return readReply();
    }

    /**
     * Only the first digit is compared: expecting '2' accepts 200, 226, 250 and 257 alike.
     */
    private static void expect(String reply, char first) throws FileException {
        if (reply.charAt(0) != first) {
            throw new FileException(reply);
        }
    }

    /**
     * Takes the text between the first two double quotes of the reply, so '257 "/pub" is current'
     * gives /pub, then adds '/' so path always ends in one.
     */
    private void readPath() throws IOException, FileException {
        String reply = command("PWD", null);
        expect(reply, '2');
        int start = reply.indexOf('"');
        path = reply.substring(start + 1, reply.indexOf('"', start + 1));
        if (!path.endsWith("/")) {
            path = new StringBuffer().append(path).append('/').toString();
        }
    }

    /**
     * Directory entries carry a trailing '/' from parseLine; FTP commands get the name without it.
     */
    private static String plainName(String name) {
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    /**
     * A null dir means the current directory, so only the bare name is sent; otherwise dir is used
     * as a prefix and should end in '/'.
     */
    private static String join(String dir, String name) {
        return dir == null ? plainName(name) : new StringBuffer().append(dir).append(plainName(name)).toString();
    }

    // sends the command over a new data connection; the reply must be a 1xx before data flows
    private void openData(String verb, String argument) throws IOException, FileException {
        if (profile.passiveMode) {
            String reply = command("PASV", null);
            expect(reply, '2');
            String[] numbers = new String[6];
            // The PASV reply holds six comma-separated numbers in parentheses: the first four form
            // the address and the port is the fifth * 256 + the sixth, so 19 and 137 give 19 * 256
            // + 137 = 5001.
            int start = reply.indexOf('(') + 1;
            for (int i = 0; i < 6; i++) {
                int end = i < 5 ? reply.indexOf(',', start) : reply.indexOf(')', start);
                numbers[i] = reply.substring(start, end).trim();
                start = end + 1;
            }
            // lastResort ignores the address sent by the server and connects to the profile's
            // host, keeping the reported port.
            String host = profile.lastResort ? profile.host : new StringBuffer().append(numbers[0]).append('.').append(numbers[1]).append('.').append(numbers[2]).append('.').append(numbers[3]).toString();
            int port = Integer.parseInt(numbers[4]) * 256 + Integer.parseInt(numbers[5]);
            data = (StreamConnection) Connector.open(new StringBuffer().append(profile.ftpsMode && profile.ftpsChannelEncrypted ? "ssl://" : "socket://").append(host).append(':').append(port).toString(), Connector.READ_WRITE, true);
            // In passive mode the data connection is open before the command goes out; a 1xx reply
            // means the server has started the transfer.
            expect(command(verb, argument), '1');
        } else {
            listener = (ServerSocketConnection) Connector.open("socket://:0");
            int port = listener.getLocalPort();
            // some hosts give the address as "name/1.2.3.4"
            String address = control.getLocalAddress();
            expect(command("PORT", new StringBuffer().append(address.substring(address.lastIndexOf('/') + 1).replace('.', ',')).append(',').append(port / 256).append(',').append(port % 256).toString()), '2');
            expect(command(verb, argument), '1');
            // The accept comes after the 1xx reply, once the server has the command and connects
            // back.
            data = listener.acceptAndOpen();
        }
    }

    // closes the data connection and reads the reply that ends the transfer
    private String closeData() throws IOException {
        try {
            if (data != null) {
                data.close();
            }
            if (listener != null) {
                listener.close();
            }
        } finally {
            data = null;
            listener = null;
        }
        return readReply();
    }

    /**
     * Reads the LIST data byte by byte, splits it on LF and trims each line, which also drops a
     * CR, and keeps only the lines parseLine turns into entries; showHidden passes "-a" to the
     * server.
     */
    public final FileEntry[] listFiles(boolean reload, boolean showHidden) throws CryptoException, FileException {
        Vector list = new Vector();
        list.addElement(new FileEntry(path, (byte) 1));
        try {
            openData("LIST", showHidden ? "-a" : null);
            InputStream in = data.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                if (c != '\n') {
                    bytes.write(c);
                    continue;
                }
                FileEntry entry = parseLine(new String(bytes.toByteArray(), "UTF-8").trim());
                if (entry != null) {
                    list.addElement(entry);
                }
                bytes.reset();
            }
            in.close();
            expect(closeData(), '2');
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        }
        listing = new FileEntry[list.size()];
        list.copyInto(listing);
        return listing;
    }

    // a Unix listing line: permissions, links, owner, group, size, month, day, time or year, name
    private static FileEntry parseLine(String line) {
        String[] fields = new String[8];
        int start = 0;
        // Takes the first eight space-separated fields, skipping runs of spaces; a line with fewer
        // is not an entry, so a "total 12" header returns null. What follows the eighth field is
        // the name, which may itself contain spaces.
        for (int i = 0; i < 8; i++) {
            while (start < line.length() && line.charAt(start) == ' ') {
                start++;
            }
            int end = line.indexOf(' ', start);
            if (end == -1) {
                return null;
            }
            fields[i] = line.substring(start, end);
            start = end + 1;
        }
        String name = line.substring(start);
        if (name.equals(".") || name.equals("..")) {
            return null;
        }
        // For a symbolic link listed as "name -> target" only the name is kept.
        int link = name.indexOf(" -> ");
        if (link != -1) {
            name = name.substring(0, link);
        }
        // A 'd' in the permissions marks a directory, whose name gets a trailing '/'.
        if (fields[0].charAt(0) == 'd') {
            name = new StringBuffer().append(name).append('/').toString();
        }
        FileEntry entry = new FileEntry(name, typeOf(name));
        try {
            // A size field that is not a number also rejects the line.
            entry.size = Long.parseLong(fields[4]);
        } catch (NumberFormatException e) {
            return null;
        }
        // The date stays as the listing's month, day and time-or-year text.
        entry.date = new StringBuffer().append(fields[5]).append(' ').append(fields[6]).append(' ').append(fields[7]).toString();
        entry.permissions = fields[0];
        entry.owner = fields[2];
        entry.group = fields[3];
        entry.setAttribute((byte) 5, true);
        return entry;
    }

    /**
     * After CDUP or CWD the directory is read back with PWD, so path holds the server's own form
     * of it.
     */
    public final void changeDir(String name, boolean append) throws CryptoException, FileException {
        try {
            if (name.equals("..")) {
                expect(command("CDUP", null), '2');
            } else {
                expect(command("CWD", plainName(name)), '2');
            }
            readPath();
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        }
    }

    public final boolean exists(FileEntry entry) {
        try {
            // Only a 213 reply to SIZE counts as existing; any other reply, or an IOException,
            // reads as missing.
            return command("SIZE", plainName(entry.name)).startsWith("213");
        } catch (IOException e) {
            return false;
        }
    }

    public final FileEntry resolveFile(FileEntry entry, String dir) {
        // Without dir, an entry of the same name in the last listing is returned as is. Otherwise
        // SIZE fills in the size from a 213 reply such as "213 1024", updating the given entry in
        // place; any failure leaves it unchanged.
        for (int i = 1; dir == null && listing != null && i < listing.length; i++) {
            if (listing[i].name.equals(entry.name)) {
                return listing[i];
            }
        }
        try {
            String reply = command("SIZE", join(dir, entry.name));
            if (reply.startsWith("213")) {
                entry.size = Long.parseLong(reply.substring(4).trim());
            }
        } catch (Exception e) {
        }
        return entry;
    }

    public final OutputSink open(FileEntry entry, boolean lock, CopyPolicy policy) throws FileException, CryptoException {
        try {
            // STOR goes out over a new data connection whose stream becomes the output; close must
            // follow to finish the upload and read the final reply.
            openData("STOR", plainName(entry.name));
            startOutput(data.openOutputStream(), policy);
            return this;
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        }
    }

    public final void close() throws FileException, CryptoException {
        try {
            finishOutput();
            // The 2xx reply read after closing the data connection is what confirms the upload.
            expect(closeData(), '2');
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        }
    }

    public final void writeTo(FileEntry entry, OutputSink sink, ProgressHandle handle, String dir, CopyPolicy policy) throws CryptoException, FileException, InterruptedException {
        try {
            openData("RETR", join(dir, entry.name));
            InputStream in = data.openInputStream();
            try {
                copyStream(in, sink, handle, policy);
            } finally {
                in.close();
                // closeData runs even when the copy fails, so the transfer's final reply is read
                // off the control connection; that reply is not checked here.
                closeData();
            }
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        }
    }

    private void run(String verb, String argument, char first) throws FileException {
        try {
            expect(command(verb, argument), first);
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        }
    }

    public final void deleteFile(FileEntry entry) throws CryptoException, FileException {
        // Directories are removed with RMD, files with DELE.
        run(entry.isDirectory() ? "RMD" : "DELE", plainName(entry.name), '2');
    }

    public final void renameFile(FileEntry entry, String newName) throws CryptoException, FileException {
        // RNFR must get a 3xx asking for the new name before RNTO is sent.
        run("RNFR", plainName(entry.name), '3');
        run("RNTO", newName, '2');
    }

    public final void makeDirectory(String name) throws CryptoException, FileException {
        run("MKD", name, '2');
    }

    // FTP entries carry attribute 5, whose properties are shown read-only: nothing calls this
    public final void writeAttributes(FileEntry entry) {
    }

    public final String getPath() {
        return path;
    }

    public final void release() {
        // QUIT is sent only while the control stream exists and its failure is ignored, so the
        // socket still gets closed; once the fields are null, a second call does nothing.
        try {
            if (controlOut != null) {
                command("QUIT", null);
            }
        } catch (IOException e) {
        }
        try {
            if (control != null) {
                control.close();
            }
        } catch (IOException e) {
        }
        controlOut = null;
        control = null;
    }
}
