/*
 * JUnit tests that drive the editor through Harness calls such as menu, key, type and answer, then
 * read private state by field name with get. Before each test, a.txt is written to a fresh
 * temporary folder under root, that folder is opened from the tools menu, and a.txt is
 * highlighted. The tests cover search and replace, saving with a backup, save-as, closing with
 * unsaved changes, new-file templates, full screen and look settings, and the read form's encoding
 * and size limit.
 */
package elnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import unnamed.CommandMenu;
import unnamed.SaveData;
import unnamed.TextDocument;

/** The text editor. */
public class EditorTest extends Harness {
    File dir;

    @Before
    public void openFolder() throws Exception {
        // Each test gets its own folder, so the files of one never reach another.
        dir = Files.createTempDirectory(root.toPath(), "e").toFile();
        // Two lines with "beta" at offsets 6 and 17, which the search checks rely on.
        Files.write(new File(dir, "a.txt").toPath(), "alpha beta\ngamma beta".getBytes());
        menu(0, app.toolsMenuId);
        enter("root1/");
        enter(dir.getName() + "/");
        highlight("a.txt");
    }

    static TextDocument document() throws Exception {
        return (TextDocument) get(app, "textDocument");
    }

    static String text() throws Exception {
        return get(document(), "text").toString();
    }

    static SaveData settings() throws Exception {
        return (SaveData) get(get(app, "fileManager"), "settings");
    }

    String read(String name) throws Exception {
        // Read back as windows-1251, the encoding that the encoding test also sets.
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "windows-1251");
    }

    @Test
    public void openEditSaveAndSaveAs() throws Exception {
        menu(0, app.openMenuId);
        assertSame(get(app, "editorMenu"), current());
        assertEquals("alpha beta\ngamma beta", text());
        assertEquals("a.txt", document().fileName);
        // the search selects a match, which Qo'shimchalar edits
        menu(0, app.findMenuId);
        type("beta");
        // The first search starts at the top line and finds "beta" at 6; searching forward again
        // finds 17, and backward returns to 6.
        assertEquals(6, document().getSelectionStart());
        menu(1, app.findMenuId);
        assertEquals(17, document().getSelectionStart());
        menu(2, app.findMenuId);
        assertEquals(6, document().getSelectionStart());
        menu(0, app.findMenuId);
        type("delta");
        // "delta" is not present, so the earlier selection stays at 6.
        assertEquals(6, document().getSelectionStart());
        menu(0, app.editorMenuId);
        // The edit box opens holding the selected text, and typing replaces only that match; the
        // second "beta" is kept.
        assertEquals("beta", ((javax.microedition.lcdui.TextBox) current()).getString());
        type("BETA");
        assertEquals("alpha BETA\ngamma beta", text());
        menu(1, app.editorMenuId);
        assertEquals("alpha BETA\ngamma beta", read("a.txt"));
        // Saving keeps the previous content beside the file with a .BAK suffix.
        assertEquals("alpha beta\ngamma beta", read("a.txt.BAK"));
        menu(2, app.editorMenuId);
        // The first two save-as attempts are declined or given an empty name, and only the third,
        // named "b.txt", writes a file.
        answer(false);
        menu(2, app.editorMenuId);
        type("");
        menu(2, app.editorMenuId);
        type("b.txt");
        assertEquals("alpha BETA\ngamma beta", read("b.txt"));
        menu(7, app.editorMenuId);
        assertFalse((Boolean) get(app, "editorOpen"));
    }

    @Test
    public void doublePressOpensAndCloseAsksWhenChanged() throws Exception {
        // Two presses of 5 open the highlighted file.
        key('5');
        key('5');
        assertEquals("alpha beta\ngamma beta", text());
        menu(0, app.editorMenuId);
        type("changed");
        menu(7, app.editorMenuId);
        // Closing after a change asks first; false keeps the editor open, and true closes it
        // without writing, so a.txt is unchanged.
        assertEquals("Fayl o'zgartirishlarni saqlamasdan chiqasizmi?", app.confirmAlert.getString());
        answer(false);
        assertTrue((Boolean) get(app, "editorOpen"));
        menu(7, app.editorMenuId);
        answer(true);
        assertFalse((Boolean) get(app, "editorOpen"));
        assertEquals("alpha beta\ngamma beta", read("a.txt"));
    }

    @Test
    public void newFilesFullScreenAndLookAreKept() throws Exception {
        menu(1, app.newFileMenuId);
        // The second new-file entry starts from an XHTML template and a matching name.
        assertTrue(text().contains("<html xmlns=\"http://www.w3.org/1999/xhtml\">"));
        assertEquals("new_file.xhtml", document().fileName);
        menu(5, app.editorMenuId);
        // The full-screen entry switches the menu's mode on.
        assertTrue(((CommandMenu) current()).getMode());
        // "Fon rangi" sets the background, "Yozuv rangi" the text colour
        menu(1, app.backgroundColorMenuId);
        menu(8, app.fontColorMenuId);
        menu(1, app.fontSizeMenuId);
        // White background, text colour 0x8b0000, and font size 0, which is Font.SIZE_MEDIUM in
        // MIDP.
        assertEquals(0xffffff, settings().backgroundColor);
        assertEquals(0x8b0000, settings().textColor);
        assertEquals(0, settings().fontSize);
        menu(7, app.editorMenuId);
        // Full screen stays on after closing, and the next new file opens in it; toggling again
        // and closing turns it off.
        assertTrue(settings().fullScreen);
        menu(0, app.newFileMenuId);
        assertEquals("", text());
        assertEquals("new_file.txt", document().fileName);
        assertTrue(((CommandMenu) current()).getMode());
        menu(5, app.editorMenuId);
        menu(1, app.editorMenuId);
        // An empty new file is saved as an empty file.
        assertEquals("", read("new_file.txt"));
        menu(7, app.editorMenuId);
        assertFalse(settings().fullScreen);
    }

    @Test
    public void writeFormSetsEncodingSizeAndAlbumMode() throws Exception {
        menu(2, app.openMenuId);
        Form form = (Form) current();
        ChoiceGroup encodings = (ChoiceGroup) form.get(1);
        assertEquals("Jim turing!", encodings.getString(0));
        assertEquals("windows-1251", encodings.getString(2));
        encodings.setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        ((TextField) form.get(2)).setString("1");
        // Accepting the form with its first display choice, windows-1251 and a size of 1 stores
        // the encoding; the size shows up below as maxFileSize 1024.
        answer(true);
        assertEquals("windows-1251", settings().encoding);
        // Cyrillic text written in windows-1251 must open and save back unchanged.
        Files.write(new File(dir, "ru.txt").toPath(), "\u0434\u0430".getBytes("windows-1251"));
        menu(4, app.fileMenuId);
        highlight("ru.txt");
        menu(0, app.openMenuId);
        assertEquals("\u0434\u0430", text());
        // The first choice of the form's first group shows up as the menu's grid flag.
        assertTrue((Boolean) get(get(app, "editorMenu"), "grid"));
        menu(1, app.editorMenuId);
        assertEquals("\u0434\u0430", read("ru.txt"));
        menu(7, app.editorMenuId);
        // a file above the maximum size is refused
        Files.write(new File(dir, "big.txt").toPath(), new byte[2000]);
        menu(4, app.fileMenuId);
        highlight("big.txt");
        menu(0, app.openMenuId);
        assertEquals("Fayl juda katta!", app.errorAlert.getString());
        answer(true);
        // an encoding the JVM lacks changes nothing
        menu(2, app.openMenuId);
        form = (Form) current();
        ((ChoiceGroup) form.get(1)).append("x-none", null);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(((ChoiceGroup) form.get(1)).size() - 1, true);
        // An encoding the JVM lacks is reported as an error, and both the size and the encoding
        // keep their earlier values.
        answer(true);
        assertEquals("O'rnatilishga kirib bo'lmaydi.", app.errorAlert.getString());
        answer(true);
        assertEquals(1024, settings().maxFileSize);
        assertEquals("windows-1251", settings().encoding);
    }
}
