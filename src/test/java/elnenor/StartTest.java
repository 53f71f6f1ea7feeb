/*
 * Tests that run the file manager inside the emulator and drive it with simulated keys, menu picks
 * and dialog answers. The tests cover the start screen with its two panes, the canvas menu, key
 * handling inside a pane, and settings that must survive a restart. They also open the help, about
 * and registration screens. Each test works on the running `app` and the `root` folder it shares
 * with Harness, and checks fields read back by reflection through `get`.
 */
package elnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;

import unnamed.CommandMenu;
import unnamed.PaneSwitcher;
import unnamed.Platform;
import unnamed.SaveData;

/** Build, start and browse. */
public class StartTest extends Harness {
    /**
     * Reads the private paneSwitcher of the running app to report which pane has focus; in the
     * menu test RIGHT moves it to 1 and LEFT back to 0.
     */
    static int index() throws Exception {
        return ((PaneSwitcher) get(app, "paneSwitcher")).currentIndex;
    }

    @Test
    public void startListsTheRootsInPaneZeroAndNothingInPaneOne() throws Exception {
        // At start pane 0 holds a "/" entry at index 0 followed by the roots, while pane 1 has
        // null entries, not an empty array, until a connection is opened.
        assertTrue(current() instanceof CommandMenu);
        assertEquals("/", pane(0).entries[0].name);
        assertEquals("root1/", names(0));
        assertEquals("Boshga (C,E)", pane(0).title);
        assertNull(pane(1).entries);
        assertEquals("Aloqa yo'q", pane(1).title);
        // a phone without the file API is told so, and OK ends the program
        menu(8, app.mainMenuId);
        // Without this property the program reports that the file API is missing, so the relaunch
        // with explicit arguments shows the error alert instead of the menu.
        MIDletSystemProperties.clearProperty("microedition.io.file.FileConnection.version");
        launch("--usesystemclassloader", "--rms", "file", "--propertiesjad", "ElneNor.jad", "elnenor.ElneNor");
        assertSame(app.errorAlert, current());
        assertTrue(app.errorAlert.getString().endsWith("Chiqish.."));
        answer(true);
        // Once the alert is confirmed, the current MIDlet is no longer an ElneNor, so the program
        // has ended, and the plain launch() starts it again.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof ElneNor);
        launch();
    }

    @Test
    public void canvasMenuOpensSubmenusRunsRowsAndGoesBack() throws Exception {
        CommandMenu menu = (CommandMenu) current();
        // The codes -6 and -7 go straight to the canvas; the depth checks show -6 opening one menu
        // level and -7 closing one.
        key(-6);
        assertEquals(1, get(menu, "depth"));
        key(gameKey(Canvas.FIRE));
        assertEquals(2, get(menu, "depth"));
        key(-7);
        assertEquals(1, get(menu, "depth"));
        key(-7);
        assertEquals(0, get(menu, "depth"));
        // Ulanish -> Bosh (C,E) in pane 1, then Ulanish -> Aloqani uzish closes it again
        key(gameKey(Canvas.RIGHT));
        assertEquals(1, index());
        key(-6);
        key(gameKey(Canvas.FIRE));
        key(gameKey(Canvas.FIRE));
        assertEquals("root1/", names(1));
        key(-6);
        key(gameKey(Canvas.FIRE));
        key(gameKey(Canvas.UP));
        key(gameKey(Canvas.FIRE));
        assertNull(pane(1).entries);
        assertEquals("Aloqa yo'q", pane(1).title);
        key(gameKey(Canvas.LEFT));
        assertEquals(0, index());
    }

    @Test
    public void paneKeysEnterMarkGoUpAndDelete() throws Exception {
        // Two empty files and a subfolder give the test something to enter, mark and delete.
        new File(root, "keys/sub").mkdirs();
        assertTrue(new File(root, "keys/a.txt").createNewFile());
        assertTrue(new File(root, "keys/b.txt").createNewFile());
        enter("root1/");
        enter("keys/");
        // Inside a folder, entry 0 carries the folder's full file URL, which is how these checks
        // tell where the pane is.
        assertEquals("file:///root1/keys/", pane(0).entries[0].name);
        enter("sub/");
        assertEquals("file:///root1/keys/sub/", pane(0).entries[0].name);
        key('1');
        assertEquals("file:///root1/keys/", pane(0).entries[0].name);
        highlight("a.txt");
        // The first '5' marks the highlighted a.txt, and the second press after the 700 ms pause
        // clears the mark again.
        key('5');
        assertTrue(pane(0).getSelectedEntry().selected);
        Thread.sleep(700);
        key('5');
        assertFalse(pane(0).getSelectedEntry().selected);
        // The action key asks before deleting, so answering false keeps a.txt and answering true
        // removes it.
        key(Platform.keyAction);
        answer(false);
        assertTrue(new File(root, "keys/a.txt").exists());
        key(Platform.keyAction);
        answer(true);
        assertFalse(new File(root, "keys/a.txt").exists());
        key(Platform.keyParent);
        assertEquals("file:///root1/", pane(0).entries[0].name);
        key(Platform.keyBack);
        assertEquals("/", pane(0).entries[0].name);
    }

    @Test
    public void settingsAreStoredAndHiddenFilesAndGridFollowThem() throws Exception {
        new File(root, "hid").mkdirs();
        assertTrue(new File(root, "hid/.secret").createNewFile());
        enter("root1/");
        enter("hid/");
        // The dot-prefixed file is listed before the settings change, which shows hidden files
        // appearing under the starting settings.
        assertEquals(".secret", names(0));
        menu(0, app.settingsMenuId);
        Form form = (Form) current();
        ChoiceGroup options = (ChoiceGroup) form.get(0);
        // Check box 0 turns the grid on, check box 1 turns hidden files off, and field 2 sets the
        // size to 4; names(0) then comes back empty after file menu row 4.
        options.setSelectedIndex(0, true);
        options.setSelectedIndex(1, false);
        ((TextField) form.get(2)).setString("4");
        answer(true);
        assertTrue((Boolean) get(current(), "grid"));
        menu(4, app.fileMenuId);
        assertEquals("", names(0));
        // a size that is no number stores nothing
        menu(0, app.settingsMenuId);
        ((TextField) ((Form) current()).get(2)).setString("");
        answer(true);
        assertEquals("Bo'm-bo'sh nomer", app.errorAlert.getString());
        answer(true);
        // Chiqish saves the settings and ends; the next start reads them again
        menu(8, app.mainMenuId);
        launch();
        SaveData settings = (SaveData) get(get(app, "fileManager"), "settings");
        assertTrue(settings.showGrid);
        assertFalse(settings.showHidden);
        assertEquals(4, settings.cacheSize);
        assertTrue((Boolean) get(current(), "grid"));
    }

    @Test
    public void helpAboutAndRegistration() throws Exception {
        // Settings rows 2 and 3 both reuse infoForm, once with the help text and once under the
        // about title.
        menu(2, app.settingsMenuId);
        assertSame(app.infoForm, current());
        assertTrue(app.infoText.getText().startsWith("Ikki oynali fayl menejeri"));
        answer(true);
        menu(3, app.settingsMenuId);
        assertEquals("Dastur haqida", app.infoForm.getTitle());
        answer(true);
        menu(1, app.settingsMenuId);
        // Typing this code ends on the error alert, and savedTime stays at -1.
        type("1234567890");
        assertSame(app.errorAlert, current());
        assertEquals(-1L, ((SaveData) get(get(app, "fileManager"), "settings")).savedTime);
        answer(true);
    }
}
