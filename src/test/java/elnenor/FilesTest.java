/*
 * Exercises the file manager on real files under the emulator's root1 folder. Each test makes a
 * temporary folder holding a.txt, b.txt and an empty subfolder, and opens it in the left pane. It
 * then drives menu rows, keys and dialogs through Harness and checks both the disk and the pane
 * listing afterwards. Menu rows are addressed only by index, so the file assertions are what tie
 * each row to its effect.
 */
package elnenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.ProgressBar;
import unnamed.SaveData;

/** File operations on the phone's own files. */
public class FilesTest extends Harness {
    File dir;

    @Before
    public void openFolder() throws Exception {
        dir = Files.createTempDirectory(root.toPath(), "t").toFile();
        write("a.txt", "alpha");
        write("b.txt", "beta");
        new File(dir, "empty").mkdir();
        menu(0, app.toolsMenuId);
        enter("root1/");
        enter(dir.getName() + "/");
    }

    void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes());
    }

    String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void fileMenuGoesUpDeletesRenamesMakesFoldersAndReloads() throws Exception {
        // an empty folder has nothing to delete or rename
        enter("empty/");
        // In the empty folder the delete and rename rows open no dialog, so the command menu stays
        // on screen.
        menu(1, app.fileMenuId);
        menu(2, app.fileMenuId);
        assertTrue(current() instanceof unnamed.CommandMenu);
        // Key 1 leads back to the parent folder, where a.txt is listed again.
        key('1');
        highlight("a.txt");
        menu(1, app.fileMenuId);
        assertEquals("O'chirish: a.txt", app.confirmAlert.getString());
        answer(true);
        assertFalse(new File(dir, "a.txt").exists());
        menu(2, app.fileMenuId);
        // The rename dialog opened here is dismissed with Back.
        answer(false);
        highlight("b.txt");
        menu(2, app.fileMenuId);
        // An empty name is tried first. The rename is then run again with c.txt, and the new file
        // keeps the content of b.txt.
        type("");
        menu(2, app.fileMenuId);
        type("c.txt");
        assertEquals("beta", read(new File(dir, "c.txt")));
        menu(3, app.fileMenuId);
        type("");
        menu(3, app.fileMenuId);
        type("new");
        assertTrue(new File(dir, "new").isDirectory());
        assertEquals("c.txt empty/ new/", sorted(names(0)));
        write("d.txt", "");
        // Row 4 reloads the listing and picks up d.txt, which was written straight to disk.
        menu(4, app.fileMenuId);
        assertTrue(names(0).contains("d.txt"));
        highlight("empty/");
        menu(1, app.fileMenuId);
        answer(true);
        assertFalse(new File(dir, "empty").exists());
        // Marks the entries. The delete then reports two files, and only the folder new/ is left.
        menu(4, app.copyMenuId);
        menu(1, app.fileMenuId);
        assertEquals("O'chirildi! 2 Fayl", app.confirmAlert.getString());
        answer(true);
        assertEquals("new/", names(0));
        menu(0, app.fileMenuId);
        // Row 0 goes up a level, and entries[0] holds the path of the folder now listed.
        assertEquals("file:///root1/", pane(0).entries[0].name);
    }

    /**
     * Sorts the space-separated names so checks do not depend on the pane's order. An empty
     * listing comes back as an empty string.
     */
    static String sorted(String names) {
        String[] parts = names.split(" ");
        java.util.Arrays.sort(parts);
        return String.join(" ", parts);
    }

    @Test
    public void copyAndPasteNamesCopiesInTheSameFolderAndCopiesPlainElsewhere() throws Exception {
        highlight("a.txt");
        menu(0, app.copyMenuId);
        // Pasting twice into the source folder yields Nusxalash_a.txt and then Nusxalash1_a.txt,
        // so each new name avoids the earlier copy.
        menu(1, app.copyMenuId);
        menu(1, app.copyMenuId);
        assertEquals("alpha", read(new File(dir, "Nusxalash_a.txt")));
        assertEquals("alpha", read(new File(dir, "Nusxalash1_a.txt")));
        enter("empty/");
        // In another folder the paste keeps the plain name.
        menu(1, app.copyMenuId);
        assertEquals("alpha", read(new File(dir, "empty/a.txt")));
        // a folder alone is refused
        key('1');
        highlight("empty/");
        menu(0, app.copyMenuId);
        assertEquals("Papkaga nusxalash mumkin emas.", app.errorAlert.getString());
        answer(true);
    }

    @Test
    public void uploadCopiesToTheOtherPaneAndRenamesOnAClash() throws Exception {
        // The right pane is opened on this folder's empty subfolder, so the left pane's uploads
        // land there.
        key(gameKey(javax.microedition.lcdui.Canvas.RIGHT));
        menu(0, app.toolsMenuId);
        enter("root1/");
        enter(dir.getName() + "/");
        enter("empty/");
        key(gameKey(javax.microedition.lcdui.Canvas.LEFT));
        menu(4, app.copyMenuId);
        // The second upload meets the same names, so both copies get the Nusxalash_ prefix.
        menu(2, app.copyMenuId);
        menu(2, app.copyMenuId);
        assertEquals("beta", read(new File(dir, "empty/b.txt")));
        assertEquals("alpha", read(new File(dir, "empty/Nusxalash_a.txt")));
        assertEquals("Nusxalash_a.txt Nusxalash_b.txt a.txt b.txt", sorted(names(1)));
        menu(5, app.copyMenuId);
        // Row 5 clears the marks.
        assertFalse(pane(0).getSelectedEntry().selected);
    }

    @Test
    public void cancelledCopyStopsAndRemovesThePartialFile() throws Exception {
        RandomAccessFile big = new RandomAccessFile(new File(dir, "big.bin"), "rw");
        // Makes a 200 MiB file, so the copy is still running when the cancel key arrives.
        // setLength sizes it without the test writing any data.
        big.setLength(200L << 20);
        big.close();
        menu(4, app.fileMenuId);
        highlight("big.bin");
        menu(0, app.copyMenuId);
        enter("empty/");
        // The bar is fetched before the copy starts. The copy is started without menu(), because
        // its settle() would wait for the whole copy to finish.
        ProgressBar bar = (ProgressBar) get(current(), "progressBar");
        app.menuCommandAction(1, app.copyMenuId);
        // Polls up to 400 times, 5 ms apart, for the partial target file, so the cancel is known
        // to come mid-copy.
        for (int i = 0; i < 400 && !new File(dir, "empty/big.bin").exists(); i++) {
            Thread.sleep(5);
        }
        assertTrue(bar.visible);
        assertEquals("big.bin", bar.message);
        // The maximum is counted in KiB: 200 << 20 bytes divided by 1024 gives 204800.
        assertEquals(200 * 1024, bar.maximum);
        // Key code -7, sent during the copy, must stop it, hide the bar and delete the partial
        // file.
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(-7);
        settle();
        assertFalse(bar.visible);
        assertFalse(new File(dir, "empty/big.bin").exists());
    }

    @Test
    public void baseFolderIsStoredAndOpenedNext() throws Exception {
        menu(3, app.copyMenuId);
        // Back declines storing the base folder, so baseDir stays null.
        answer(false);
        SaveData settings = (SaveData) get(get(app, "fileManager"), "settings");
        assertEquals(null, settings.options.baseDir);
        menu(3, app.copyMenuId);
        answer(true);
        String url = "file:///root1/" + dir.getName() + "/";
        assertEquals(url, settings.options.baseDir);
        menu(0, app.fileMenuId);
        menu(0, app.toolsMenuId);
        assertEquals(url, pane(0).entries[0].name);
        // After main row 8 and a fresh launch, the stored folder still opens first, since launch()
        // uses file-based record storage.
        menu(8, app.mainMenuId);
        launch();
        assertEquals(url, pane(0).entries[0].name);
        // Goes up twice and stores the base there, so the tools menu again starts on the listing
        // where the other tests expect root1/.
        key('1');
        key('1');
        menu(3, app.copyMenuId);
        answer(true);
    }

    @Test
    public void propertiesShowTheFileAndWriteChangedAttributes() throws Exception {
        highlight("b.txt");
        menu(6, app.mainMenuId);
        Form form = app.fileInfoForm;
        assertSame(form, current());
        String text = app.fileInfoText.getText();
        assertTrue(text, text.startsWith("Ismi: b.txt\nTuri: Fayl\nKun: "));
        assertTrue(text, text.contains("\nRazmer: 4 Bayt\nKirish mumkin: "));
        ChoiceGroup flags = app.fileAttributes;
        // A file the test creates shows three flags, read as set, set and clear.
        assertArrayEquals(new boolean[] {true, true, false}, new boolean[] {flags.isSelected(0), flags.isSelected(1), flags.isSelected(2)});
        flags.setSelectedIndex(1, false);
        // Back discards the cleared flag, and the later OK with no change also keeps write
        // permission.
        answer(false);
        assertTrue(Files.getPosixFilePermissions(new File(dir, "b.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));
        menu(6, app.mainMenuId);
        answer(true);
        assertTrue(Files.getPosixFilePermissions(new File(dir, "b.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));
        menu(6, app.mainMenuId);
        // Only OK with flag 1 cleared removes the owner's write permission on disk.
        app.fileAttributes.setSelectedIndex(1, false);
        answer(true);
        assertFalse(Files.getPosixFilePermissions(new File(dir, "b.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));
    }
}
