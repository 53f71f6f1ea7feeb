package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * What the program asks of the phone: its key codes, its screen and which optional APIs it has.
 */
public final class Platform {
    /**
     * Read once at class load; null where the phone does not report it, which makes every isMaker
     * false.
     */
    private static final String NAME = System.getProperty("microedition.platform");
    // SonyEricsson phones have a back key of their own; elsewhere the right soft key goes back
    public static int keyBack = isMaker("SonyEricsson") ? -11 : -7;
    // the clear key deletes where the phone has one, else '#'
    public static int keyAction = isMaker("Nokia") || isMaker("SonyEricsson") ? -8 : Canvas.KEY_POUND;
    public static int keyParent = Canvas.KEY_STAR;

    private static boolean isMaker(String maker) {
        return NAME != null && NAME.startsWith(maker);
    }

    /**
     * Looks the class up by name, so its absence gives false rather than a linking error.
     */
    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static final boolean isTouch() {
        // A throwaway canvas, made only to ask whether the screen reports pointer events.
        return new Canvas() {
            protected void paint(Graphics g) {
            }
        }.hasPointerEvents();
    }

    public static final boolean supportsFileApi() {
        // The property exists only where the optional FileConnection API is present.
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public static final boolean supportsSecureConnections() {
        return hasClass("javax.microedition.io.SecureConnection");
    }

    // without secure connections the default FTP mode goes back to the plain one
    public static final boolean resetRequired() {
        return !supportsSecureConnections();
    }

    // SonyEricsson phones keep the access permissions that the about text tells of
    public static final boolean isPersistent() {
        return isMaker("SonyEricsson");
    }
}
