/*
 * Drives encryption through the menus on real files. Each test gets a fresh folder with 10000
 * random bytes in a.bin, a short b.txt and a subfolder sub. Encrypting replaces a file with a
 * .mcrp file, and decrypting restores it. Each refused case raises an error alert, which error()
 * checks and dismisses.
 */
package elnenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** Encryption of files. */
public class EncryptTest extends Harness {
    File dir;
    byte[] bytes = new byte[10000];

    @Before
    public void openFolder() throws Exception {
        dir = Files.createTempDirectory(root.toPath(), "c").toFile();
        // The fixed seed gives the same bytes on every run, so a failure can be reproduced.
        new java.util.Random(7).nextBytes(bytes);
        Files.write(new File(dir, "a.bin").toPath(), bytes);
        Files.write(new File(dir, "b.txt").toPath(), "secret text".getBytes());
        new File(dir, "sub").mkdir();
        menu(0, app.toolsMenuId);
        enter("root1/");
        enter(dir.getName() + "/");
    }

    /**
     * Waits first because the password form appears only once the menu command's work has settled.
     * Field 1 is filled only when a second entry is passed, and the decryption calls here pass
     * null.
     */
    static void password(String first, String second) throws Exception {
        settle();
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(first);
        if (second != null) {
            ((TextField) form.get(1)).setString(second);
        }
        answer(true);
    }

    void error(String message) throws Exception {
        assertEquals(message, app.errorAlert.getString());
        answer(true);
    }

    @Test
    public void encryptThenDecryptGivesTheBytesBack() throws Exception {
        highlight("a.bin");
        menu(1, app.encodeMenuId);
        // Row 1 encrypts. Two different entries are refused before anything is written.
        password("secret1", "secret2");
        error("Parol xato");
        menu(1, app.encodeMenuId);
        // Matching five-character entries are refused for their length, while the seven-character
        // secret1 below passes.
        password("short", "short");
        error("Parol 6 simvoldan kam bo'lmasin");
        menu(1, app.encodeMenuId);
        password("secret1", "secret1");
        assertFalse(new File(dir, "a.bin").exists());
        // The stored bytes must differ from the plain ones, or the file was only renamed.
        assertFalse(java.util.Arrays.equals(bytes, Files.readAllBytes(new File(dir, "a.bin.mcrp").toPath())));
        highlight("a.bin.mcrp");
        assertTrue(pane(0).getSelectedEntry().isType((byte) 3));
        menu(0, app.encodeMenuId);
        // A wrong password on decryption gives an error and leaves no a.bin behind.
        password("wrong12", null);
        error("Mumkin bo'lmagan sonli fayl.");
        assertFalse(new File(dir, "a.bin").exists());
        highlight("a.bin.mcrp");
        menu(0, app.encodeMenuId);
        password("secret1", null);
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "a.bin").toPath()));
        assertFalse(new File(dir, "a.bin.mcrp").exists());
    }

    @Test
    public void decryptRefusesPlainFilesAndFolders() throws Exception {
        highlight("a.bin");
        menu(1, app.encodeMenuId);
        password("secret1", "secret1");
        // a plain file listed after a.bin.mcrp: the batch decrypts a.bin, then refuses it
        String plain = "b.txt";
        // Renames the plain file to b0.txt, b1.txt and so on, reloading the pane each time, until
        // the listing puts it after a.bin.mcrp. That way the marked batch meets the encrypted file
        // first.
        for (int i = 0; names(0).indexOf(plain) < names(0).indexOf("a.bin.mcrp"); i++) {
            new File(dir, plain).renameTo(new File(dir, plain = "b" + i + ".txt"));
            menu(4, app.fileMenuId);
        }
        // Marks the entries, so the decryption below runs over both files.
        menu(4, app.copyMenuId);
        menu(0, app.encodeMenuId);
        password("secret1", null);
        error("Himoyalanmagan fayl.");
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "a.bin").toPath()));
        assertTrue(new File(dir, plain).exists());
        highlight("sub/");
        menu(0, app.encodeMenuId);
        error("Papkani kodlab bo'lmaydi");
    }

    @Test
    public void editorOpensAndSavesEncryptedFiles() throws Exception {
        highlight("b.txt");
        menu(0, app.openMenuId);
        // Row 3 takes a new name and then a password pair, so the text is saved encrypted as
        // c.txt.mcrp.
        menu(3, app.editorMenuId);
        type("c.txt");
        password("secret1", "secret1");
        menu(7, app.editorMenuId);
        menu(4, app.fileMenuId);
        highlight("c.txt.mcrp");
        menu(0, app.openMenuId);
        password("secret1", null);
        assertEquals("secret text", EditorTest.text());
        // The opened document's name drops the .mcrp extension.
        assertEquals("c.txt", EditorTest.document().fileName);
        menu(0, app.editorMenuId);
        type("new text");
        menu(1, app.editorMenuId);
        menu(7, app.editorMenuId);
        // Saving over an encrypted file keeps the old one as a .BAK copy.
        assertTrue(new File(dir, "c.txt.mcrp.BAK").exists());
        menu(4, app.fileMenuId);
        highlight("c.txt.mcrp");
        menu(0, app.encodeMenuId);
        password("secret1", null);
        assertEquals("new text", new String(Files.readAllBytes(new File(dir, "c.txt").toPath())));
    }
}
