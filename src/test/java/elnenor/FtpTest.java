/*
 * Runs the FTP client against an in-process Apache FtpServer on 127.0.0.1. One plain server is
 * shared by the whole class, and an implicit-TLS server is started only by the FTPS test. Both
 * serve the same temporary folder to a password user and an anonymous user, so tests check
 * transfers by reading that folder directly. Each test works in the right pane and ends by going
 * back to the left one, because every test and class shares the one app instance.
 */
package elnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Collections;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.ConnectionProfile;
import unnamed.ProgressBar;
import unnamed.SaveData;

/** FTP: profiles, connection and transfers, against Apache FtpServer on 127.0.0.1. */
public class FtpTest extends Harness {
    static File serverHome;
    static FtpServer plain;
    static FtpServer secure;
    File local;

    /**
     * Port 0 lets the system pick a free port. The real port is read back from the listener after
     * start, and that is the value returned.
     */
    static int serve(boolean tls) throws Exception {
        FtpServerFactory server = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        if (tls) {
            // For TLS, a fresh RSA key pair is generated into a JKS keystore with the JDK's
            // keytool. The test waits for the process, so the file exists before the SSL
            // configuration loads it.
            File keys = new File(home, "keys.jks");
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass",
                "secret", "-keypass", "secret", "-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS").inheritIO().start().waitFor();
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keys);
            ssl.setKeystorePassword("secret");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            // With implicit TLS the control connection is encrypted from its first byte, with no
            // AUTH command.
            listener.setImplicitSsl(true);
        }
        server.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        for (String name : new String[] {"user", "anonymous"}) {
            BaseUser user = new BaseUser();
            user.setName(name);
            // The user account logs in with pass12, while anonymous has no password, which the
            // empty-login test relies on. Both accounts share serverHome and may write.
            user.setPassword(name.equals("user") ? "pass12" : null);
            user.setHomeDirectory(serverHome.getPath());
            user.setAuthorities(Collections.singletonList(new WritePermission()));
            users.save(user);
        }
        server.setUserManager(users);
        FtpServer started = server.createServer();
        started.start();
        // Kept in a static field so stopServer can stop it after the class.
        if (tls) {
            secure = started;
        } else {
            plain = started;
        }
        return ((Listener) server.getListeners().get("default")).getPort();
    }

    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Created outside the emulator's root1 tree, so the app reaches these files through the
        // server.
        serverHome = Files.createTempDirectory("ftp").toFile();
        port = serve(false);
    }

    @AfterClass
    public static void stopServer() {
        plain.stop();
        // Set only once the FTPS test has started its server.
        if (secure != null) {
            secure.stop();
        }
    }

    @Before
    public void files() throws Exception {
        local = Files.createTempDirectory(root.toPath(), "l").toFile();
        Files.write(new File(local, "up.txt").toPath(), "from the phone".getBytes());
        // serverHome outlives each test, so down.txt and dir are rewritten before every test, and
        // any file a test adds, such as big.bin, must be removed by that test.
        Files.write(new File(serverHome, "down.txt").toPath(), "from the server".getBytes());
        new File(serverHome, "dir").mkdir();
    }

    /** Fills the connection form for a new profile and presses the command given. */
    static Form profile(String user, String password, int port, boolean passive) throws Exception {
        menu(0, app.profileMenuId);
        Form form = app.connectForm;
        assertSame(form, current());
        // A new profile's option 0 starts from the passiveMode stored in settings.
        assertEquals(settings().passiveMode, app.securityChoice.isSelected(0));
        app.nameField.setString("srv");
        app.serverField.setString("127.0.0.1");
        app.userField.setString(user);
        app.passwordField.setString(password);
        app.portField.setString(String.valueOf(port));
        // Option 0 is the flag that the saved profile reports as passiveMode.
        app.securityChoice.setSelectedIndex(0, passive);
        return form;
    }

    static void connect(String user, String password, boolean passive) throws Exception {
        profile(user, password, port, passive);
        answer(true);
    }

    void openLocal() throws Exception {
        menu(0, app.toolsMenuId);
        enter("root1/");
        enter(local.getName() + "/");
    }

    String serverFile(String name) throws Exception {
        return new String(Files.readAllBytes(new File(serverHome, name).toPath()));
    }

    static SaveData settings() throws Exception {
        return (SaveData) get(get(app, "fileManager"), "settings");
    }

    @Test
    public void profilesAreSavedAndDeletedAndFtpsSwitchesThePort() throws Exception {
        Form form = profile("user", "pass12", 21, true);
        app.securityChoice.setSelectedIndex(1, true);
        // In MIDP, setSelectedIndex does not notify the form's listener, so itemStateChanged is
        // called by hand. Turning option 1 on sets port 990 and option 3, and turning it off
        // restores 21 and clears option 3.
        app.itemStateChanged(app.securityChoice);
        assertEquals("990", app.portField.getString());
        assertTrue(app.securityChoice.isSelected(3));
        app.securityChoice.setSelectedIndex(1, false);
        app.itemStateChanged(app.securityChoice);
        assertEquals("21", app.portField.getString());
        assertFalse(app.securityChoice.isSelected(3));
        // The Save command adds one profile to settings, with its name and passive flag.
        app.commandAction(app.saveCommand, form);
        settle();
        assertEquals(1, settings().entryCount);
        ConnectionProfile saved = settings().getEntry(0);
        assertEquals("srv", saved.name);
        assertTrue(saved.passiveMode);
        // Row 1 reopens the saved profile with its password filled in.
        menu(1, app.profileMenuId);
        assertEquals("pass12", app.passwordField.getString());
        // Delete removes the profile, and the Back that follows closes the form.
        app.commandAction(app.deleteCommand, form);
        settle();
        assertEquals(0, settings().entryCount);
        answer(false);
    }

    @Test
    public void browseAndChangeTheServersFolders() throws Exception {
        key(gameKey(Canvas.RIGHT));
        connect("user", "pass12", true);
        // The pane is titled with the profile name, and its entries[0] holds the server path,
        // starting at /.
        assertEquals("srv", pane(1).title);
        assertEquals("/", pane(1).entries[0].name);
        assertTrue(names(1).contains("dir/"));
        assertTrue(names(1).contains("down.txt"));
        highlight("down.txt");
        menu(6, app.mainMenuId);
        assertSame(app.infoForm, current());
        String info = app.infoText.getText();
        // down.txt holds 15 bytes, and the info text lists the owner and the permission string
        // from the server.
        assertTrue(info, info.contains("Razmer: 15 Bayt") && info.contains("\nHakker: ") && info.contains("\nVakolat: -rw"));
        answer(true);
        enter("dir/");
        assertEquals("/dir/", pane(1).entries[0].name);
        menu(3, app.fileMenuId);
        type("made");
        assertTrue(new File(serverHome, "dir/made").isDirectory());
        highlight("made/");
        menu(2, app.fileMenuId);
        type("renamed");
        assertTrue(new File(serverHome, "dir/renamed").isDirectory());
        highlight("renamed/");
        menu(1, app.fileMenuId);
        answer(true);
        assertFalse(new File(serverHome, "dir/renamed").exists());
        // Written straight into the server folder, so only the reload on row 4 makes it appear.
        Files.write(new File(serverHome, "dir/x.txt").toPath(), new byte[1]);
        menu(4, app.fileMenuId);
        highlight("x.txt");
        menu(1, app.fileMenuId);
        answer(true);
        assertFalse(new File(serverHome, "dir/x.txt").exists());
        menu(3, app.copyMenuId);
        answer(true);
        // Storing the base folder on the FTP pane updates the profile held in siteConfigs[1].
        ConnectionProfile profile = (ConnectionProfile) ((Object[]) get(get(app, "fileManager"), "siteConfigs"))[1];
        assertEquals("/dir/", profile.baseDir);
        key('1');
        assertEquals("/", pane(1).entries[0].name);
        menu(2, app.toolsMenuId);
        // Tools row 2 empties the FTP pane, and entries becomes null.
        assertNull(pane(1).entries);
        key(gameKey(Canvas.LEFT));
    }

    @Test
    public void transfersBothWaysPasteAndRefusals() throws Exception {
        openLocal();
        key(gameKey(Canvas.RIGHT));
        connect("user", "pass12", true);
        highlight("down.txt");
        // The upload row on the FTP pane copies down.txt into the left pane's local folder.
        menu(2, app.copyMenuId);
        assertEquals("from the server", new String(Files.readAllBytes(new File(local, "down.txt").toPath())));
        // A copy followed by a paste within the FTP pane is refused, and so are encryption and
        // packing there, each with its own error text.
        menu(0, app.copyMenuId);
        menu(1, app.copyMenuId);
        assertEquals("FTP orqali nusxalab bo'lmayapti.", app.errorAlert.getString());
        answer(true);
        menu(1, app.encodeMenuId);
        assertEquals("Bu jarayon faqat bosh papkada ishlaydi.", app.errorAlert.getString());
        answer(true);
        menu(0, app.archiveMenuId);
        assertEquals("Bu jarayon faqat bosh papkada ishlaydi.", app.errorAlert.getString());
        answer(true);
        key(gameKey(Canvas.LEFT));
        highlight("up.txt");
        menu(2, app.copyMenuId);
        assertEquals("from the phone", serverFile("up.txt"));
        Files.write(new File(local, "up.txt").toPath(), "changed".getBytes());
        menu(2, app.copyMenuId);
        // A second upload of up.txt asks before overwriting: Back keeps the server copy, and OK
        // replaces it.
        assertEquals("Faylni ustiga qo'shasizmi?\nup.txt", app.confirmAlert.getString());
        answer(false);
        assertEquals("from the phone", serverFile("up.txt"));
        menu(2, app.copyMenuId);
        answer(true);
        assertEquals("changed", serverFile("up.txt"));
        menu(0, app.copyMenuId);
        key(gameKey(Canvas.RIGHT));
        enter("dir/");
        // Pasting a local copy into the FTP pane uploads it, here into dir/.
        menu(1, app.copyMenuId);
        assertEquals("changed", serverFile("dir/up.txt"));
        key(gameKey(Canvas.LEFT));
        menu(2, app.toolsMenuId);
        key(gameKey(Canvas.RIGHT));
        menu(2, app.toolsMenuId);
        key(gameKey(Canvas.LEFT));
    }

    @Test
    public void wrongPasswordShowsTheReplyAndLeavesThePaneEmpty() throws Exception {
        key(gameKey(Canvas.RIGHT));
        connect("user", "pass12", true);
        connect("user", "wrong1", true);
        // 530 is the FTP reply to a failed login, and the alert starts with the server's reply.
        // The earlier listing is dropped.
        assertTrue(app.errorAlert.getString(), app.errorAlert.getString().startsWith("530"));
        answer(true);
        assertNull(pane(1).entries);
        key(gameKey(Canvas.LEFT));
    }

    @Test
    public void activeModeAndAnonymousLogin() throws Exception {
        key(gameKey(Canvas.RIGHT));
        // An empty user and password log in as the anonymous account, and passive false selects
        // active mode.
        connect("", "", false);
        assertTrue(names(1).contains("down.txt"));
        menu(2, app.toolsMenuId);
        key(gameKey(Canvas.LEFT));
    }

    @Test
    public void implicitFtpsWithAnEncryptedDataChannel() throws Exception {
        // Starts the TLS server only now, which generates its keystore in Harness's home folder.
        int tlsPort = serve(true);
        openLocal();
        key(gameKey(Canvas.RIGHT));
        profile("user", "pass12", tlsPort, true);
        app.securityChoice.setSelectedIndex(1, true);
        // The options are set without calling itemStateChanged, so the port stays tlsPort instead
        // of switching to 990.
        app.securityChoice.setSelectedIndex(2, true);
        answer(true);
        highlight("down.txt");
        menu(2, app.copyMenuId);
        assertEquals("from the server", new String(Files.readAllBytes(new File(local, "down.txt").toPath())));
        menu(2, app.toolsMenuId);
        key(gameKey(Canvas.LEFT));
    }

    @Test
    public void cancelledDownloadRemovesThePartialFile() throws Exception {
        RandomAccessFile big = new RandomAccessFile(new File(serverHome, "big.bin"), "rw");
        big.setLength(200L << 20);
        big.close();
        openLocal();
        key(gameKey(Canvas.RIGHT));
        connect("user", "pass12", true);
        highlight("big.bin");
        // As in the local copy test, the download starts without menu() so it can be cancelled
        // mid-transfer.
        ProgressBar bar = (ProgressBar) get(current(), "progressBar");
        app.menuCommandAction(2, app.copyMenuId);
        for (int i = 0; i < 400 && !new File(local, "big.bin").exists(); i++) {
            Thread.sleep(5);
        }
        assertEquals("big.bin", bar.message);
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(-7);
        settle();
        assertFalse(new File(local, "big.bin").exists());
        // serverHome is shared by every test in this class, so the 200 MiB file is removed before
        // another test lists the folder.
        new File(serverHome, "big.bin").delete();
        menu(2, app.toolsMenuId);
        key(gameKey(Canvas.LEFT));
    }
}
