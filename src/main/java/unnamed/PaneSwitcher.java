/*
 * Holds up to two file list panes on the menu canvas and shows one at a time. LEFT or RIGHT moves
 * to the next pane in turn, while every other key and each paint goes to the current pane.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PaneSwitcher implements ScreenHost {
    private CommandMenu menu;
    /**
     * Fixed room for two panes, filled in order by addPane.
     */
    private FileListScreen[] panes = new FileListScreen[2];
    private int paneCount = 0;
    public int currentIndex = 0;

    public PaneSwitcher(CommandMenu menu) {
        this.menu = menu;
    }

    public final Canvas getCanvas() {
        return menu;
    }

    public final int getHeight() {
        // The panes get the canvas height less the two bars.
        return menu.getHeight() - 2 * CommandMenu.BAR_HEIGHT;
    }

    public final void setBackText(String text) {
        menu.backText = text;
    }

    public final void addPane(FileListScreen pane) {
        panes[paneCount++] = pane;
    }

    public final String getTitle() {
        return panes[currentIndex].title;
    }

    public final void handleKey(int keyCode) {
        int gameAction = CommandMenu.gameAction(menu, keyCode);
        if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
            // Example: with two panes, index 1 becomes (1 + 1) % 2 = 0, so the switch wraps
            // around.
            currentIndex = (currentIndex + 1) % paneCount;
            menu.repaint();
            return;
        }
        // The pane keeps its own state; only the key goes to it.
        panes[currentIndex].handleKey(keyCode);
    }

    public final void handleNavigationKey(int keyCode) {
        panes[currentIndex].handleNavigationKey(keyCode);
    }

    public final void paint(Graphics g) {
        panes[currentIndex].paint(g);
    }
}
