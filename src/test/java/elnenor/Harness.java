/*
 * Boots the app in a headless MicroEmulator whose user.home is a fresh temp folder, so its root1
 * file system and record stores start empty. It also offers the user actions that the tests call.
 * Each action ends with settle(), which polls thread stacks until the app's own threads are idle,
 * so a test can check the screen and files right after a call. Screens come through the emulator
 * bridge, and private fields through reflection.
 */
package elnenor;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.FileEntry;
import unnamed.FileListScreen;

/** Starts ElneNor in headless MicroEmulator, in a user.home of its own, and acts as its user. */
public abstract class Harness {
    static File home;
    static File root;
    static ElneNor app;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("elnenor").toFile();
        // Set before launch, so the emulator places its file system and record stores under this
        // folder.
        System.setProperty("user.home", home.getPath());
        root = new File(home, ".microemulator/filesystem/root1");
        root.mkdirs();
        launch();
    }

    static void launch() throws Exception {
        launch("--usesystemclassloader", "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
            "--propertiesjad", "ElneNor.jad", "elnenor.ElneNor");
    }

    static void launch(String... args) throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        // Waits up to 200 × 50 ms for a different MIDlet instance that shows a Canvas, since
        // Headless.main may return before the app is up. Comparing with the earlier instance lets
        // a relaunch wait for the new one.
        for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == before || !(current() instanceof Canvas)); i++) {
            Thread.sleep(50);
        }
        app = (ElneNor) MIDletBridge.getCurrentMIDlet();
        settle();
    }

    /**
     * Looks the field up in the class and then in each superclass in turn, so inherited private
     * fields are found too.
     */
    static Object get(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    static Displayable current() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : Display.getDisplay((ElneNor) midlet).getCurrent();
    }

    /** Waits until no thread runs the program's code, but for one that waits for the user. */
    static void settle() throws Exception {
        int quiet = 0;
        // Needs four quiet polls in a row, 25 ms apart, so at least 100 ms of calm. It gives up
        // after 1000 polls, about 25 s.
        for (int i = 0; i < 1000 && quiet < 4; i++) {
            Thread.sleep(25);
            quiet = busy() ? 0 : quiet + 1;
        }
    }

    private static boolean busy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) {
                continue;
            }
            boolean ours = false;
            for (StackTraceElement frame : e.getValue()) {
                // A thread with waitForInput anywhere in its stack is waiting for the user and
                // counts as idle, even when app frames sit above it.
                if (frame.getMethodName().equals("waitForInput")) {
                    ours = false;
                    break;
                }
                // Otherwise, any frame from the app's own classes marks the thread as busy.
                ours |= frame.getClassName().startsWith("unnamed.") || frame.getClassName().startsWith("elnenor.ElneNor");
            }
            if (ours) {
                return true;
            }
        }
        return false;
    }

    static void menu(int row, int id) throws Exception {
        app.menuCommandAction(row, id);
        settle();
    }

    static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(code);
        settle();
    }

    static int gameKey(int action) {
        // Key codes vary by device, so the shown Canvas maps the game action to one.
        return ((Canvas) current()).getKeyCode(action);
    }

    /** Answers the dialog now shown (an alert, a form or a text box) with OK or Back. */
    static void answer(boolean ok) throws Exception {
        settle();
        Displayable shown = current();
        Command command = ok ? app.okCommand : app.backCommand;
        app.commandAction(command, shown);
        settle();
    }

    static void type(String text) throws Exception {
        settle();
        ((TextBox) current()).setString(text);
        answer(true);
    }

    static FileListScreen pane(int index) throws Exception {
        return ((FileListScreen[]) get(app, "panes"))[index];
    }

    static String names(int index) throws Exception {
        StringBuilder names = new StringBuilder();
        FileEntry[] entries = pane(index).entries;
        // Starts at 1 because entries[0] is the listed folder's own path.
        for (int i = 1; entries != null && i < entries.length; i++) {
            names.append(entries[i].name).append(' ');
        }
        return names.toString().trim();
    }

    /** Moves the highlight of the shown pane to the named entry with the down key. */
    static void highlight(String name) throws Exception {
        FileListScreen pane = pane(((unnamed.PaneSwitcher) get(app, "paneSwitcher")).currentIndex);
        // Gives up after 100 presses, and the assertion then names the entry that was not reached.
        for (int i = 0; i < 100 && !pane.getSelectedEntry().name.equals(name); i++) {
            key(gameKey(Canvas.DOWN));
        }
        assertTrue(name, pane.getSelectedEntry().name.equals(name));
    }

    /** Opens a folder of the shown pane by name. */
    static void enter(String name) throws Exception {
        highlight(name);
        key(gameKey(Canvas.FIRE));
    }
}
