/*
 * Draws the main screen or the editor and routes its keys. paint clips the content (the document
 * if set, else the panes) to the band between the title and soft key bars, then draws the bars,
 * the innermost open menu level and the progress bar over it. Open menu levels form a stack in
 * openItems and openRows whose size is depth; at depth 0 keys go to the document or panes instead.
 * Choosing a row that has no children closes the whole menu before the midlet's menuCommandAction
 * gets the row and the item's itemId. While the progress bar is visible, keys can only cancel it,
 * and only when it is cancelable.
 */
package unnamed;

import elnenor.ElneNor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas of the main screen and of the editor: a title bar, the panes or the document, a soft
 * key bar, and the menu drawn over them as a list or, in album mode, as a grid of cells. The left
 * soft key opens rootItem; the right soft key or the back key closes one level.
 */
public final class CommandMenu extends Canvas {
    /**
     * Height of the title and soft key bars; paintMenu also uses it to sit the menu just above the
     * bottom bar, even in full screen.
     */
    static final int BAR_HEIGHT = 14;
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    /**
     * Cells per row in grid mode; it is also the step of UP and DOWN there, so those keys move one
     * whole row.
     */
    private static final int GRID_COLUMNS = 3;
    public MenuItem rootItem = null;
    public ProgressBar progressBar = null;
    String backText = "";
    int nextItemId = 0;
    private ElneNor midlet;
    private boolean grid;
    private boolean fullScreen = false;
    private String label = null;
    private PaneSwitcher panes = null;
    private TextDocument document = null;
    /**
     * Stack of open menu levels, used from index 0 to depth - 1, with openRows holding the
     * selected row of each level; each array holds eight levels.
     */
    private MenuItem[] openItems = new MenuItem[8];
    private int[] openRows = new int[8];
    private int depth = 0;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public CommandMenu(ElneNor midlet, boolean grid) {
        this.midlet = midlet;
        this.grid = grid;
        progressBar = new ProgressBar(this);
        setFullScreenMode(true);
    }

    public final void setLabel(String text) {
        label = text;
        repaint();
    }

    public final void addPane(PaneSwitcher switcher) {
        panes = switcher;
    }

    public final void setDocument(TextDocument textDocument) {
        document = textDocument;
    }

    public final void setGrid(boolean on) {
        grid = on;
        repaint();
    }

    // the editor's full screen: no title or soft key bar
    public final boolean getMode() {
        return fullScreen;
    }

    /**
     * Toggles rather than redraws: each call flips fullScreen, so two calls bring the bars back.
     */
    public final void refresh() {
        fullScreen = !fullScreen;
        repaint();
    }

    /**
     * getGameAction throws IllegalArgumentException for a key code it does not accept; returning 0
     * lets keyPressed treat such a key as having no game action.
     */
    static int gameAction(Canvas canvas, int keyCode) {
        try {
            return canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Interpolates the blue, green and red bytes (shifts 0, 8 and 16) separately from from to to,
     * one line per step, and drops the alpha byte. Line i gets a + (b - a) * i / steps, so the
     * last line stops one step short of to: red from 0 to 255 over 4 lines gives 0, 63, 127 and
     * 191.
     */
    public static Image createGradient(int width, int height, int from, int to, boolean horizontal) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        int steps = horizontal ? width : height;
        for (int i = 0; i < steps; i++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (from >> shift) & 0xff;
                int b = (to >> shift) & 0xff;
                color |= (a + (b - a) * i / steps) << shift;
            }
            g.setColor(color);
            if (horizontal) {
                g.drawLine(i, 0, i, height);
            } else {
                g.drawLine(0, i, width, i);
            }
        }
        return image;
    }

    protected final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        // In full screen bar is 0 and the clip covers the whole canvas; otherwise the content
        // stays in the band between the two bars.
        int bar = fullScreen ? 0 : BAR_HEIGHT;
        g.setClip(0, bar, width, height - 2 * bar);
        if (document != null) {
            document.paint(g);
        } else if (panes != null) {
            panes.paint(g);
        }
        // The clip is widened again so the bars, the menu and the progress bar can draw anywhere,
        // while the content painters above never saw more than their band.
        g.setClip(0, 0, width, height);
        g.setFont(font);
        if (!fullScreen) {
            g.setColor(0x191970);
            g.fillRect(0, 0, width, bar);
            g.fillRect(0, height - bar, width, bar);
            g.setColor(0xffffff);
            // The editor shows the document's file name, the main screen the pane switcher's
            // title; with neither, no title is drawn.
            String title = document != null ? document.fileName : panes != null ? panes.getTitle() : null;
            if (title != null) {
                g.drawString(title, width / 2, 1, Graphics.HCENTER | Graphics.TOP);
            }
            g.drawString(label != null ? label : "Menyu", 2, height - bar + 1, Graphics.LEFT | Graphics.TOP);
            // While a menu is open the right soft key is labelled as going back one level;
            // otherwise it shows backText.
            g.drawString(depth > 0 ? "Orqaga" : backText, width - 2, height - bar + 1, Graphics.RIGHT | Graphics.TOP);
        }
        // Only the innermost level is drawn; its parents are not painted under it.
        if (depth > 0) {
            paintMenu(g, openItems[depth - 1], openRows[depth - 1], width, height);
        }
        if (progressBar.visible) {
            progressBar.paint(g, width, height);
        }
    }

    /**
     * Lays rows out left to right, then top to bottom, and anchors the box to the bottom bar so it
     * grows upward. With 7 rows in grid mode there are (7 + 2) / 3 = 3 rows of cells, each two
     * lines tall; in list mode there is one column and each row is one line tall. The selected
     * cell is drawn inverted, list rows that open a submenu get a " >" suffix, and grid cells
     * center their text and show no suffix.
     */
    private void paintMenu(Graphics g, MenuItem item, int selected, int width, int height) {
        int line = font.getHeight() + 2;
        int columns = grid ? GRID_COLUMNS : 1;
        int cellWidth = (width - 8) / columns;
        int cellHeight = grid ? 2 * line : line;
        int rows = (item.rows.length + columns - 1) / columns;
        int top = height - BAR_HEIGHT - rows * cellHeight - 4;
        g.setColor(0xc8c8c8);
        g.fillRect(2, top - 2, width - 4, rows * cellHeight + 4);
        for (int i = 0; i < item.rows.length; i++) {
            int x = 4 + (i % columns) * cellWidth;
            int y = top + (i / columns) * cellHeight;
            g.setColor(i == selected ? 0x000040 : 0xffffff);
            g.fillRect(x, y, cellWidth - 1, cellHeight - 1);
            g.setColor(i == selected ? 0xffffff : 0);
            String text = item.children[i] != null && !grid ? item.rows[i].trim() + " >" : item.rows[i].trim();
            g.drawString(text, grid ? x + cellWidth / 2 : x + 2, y + (cellHeight - line) / 2 + 1, (grid ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
        }
    }

    protected final void keyPressed(int keyCode) {
        if (progressBar.visible) {
            // A key press is swallowed while the progress bar shows; only the two soft keys or
            // Platform.keyBack cancel it, and only when cancelable is set.
            if (progressBar.cancelable && (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT || keyCode == Platform.keyBack)) {
                midlet.progressBarCancel();
            }
            return;
        }
        // With no menu open the left soft key opens rootItem on its first row; any other key goes
        // to the document, else to the panes.
        if (depth == 0) {
            if (keyCode == SOFT_LEFT && rootItem != null) {
                openItems[0] = rootItem;
                openRows[0] = 0;
                depth = 1;
            } else if (document != null) {
                document.handleKey(keyCode);
            } else if (panes != null) {
                panes.handleKey(keyCode);
            }
            repaint();
            return;
        }
        MenuItem item = openItems[depth - 1];
        int count = item.rows.length;
        int row = openRows[depth - 1];
        int step = grid ? GRID_COLUMNS : 1;
        int action = gameAction(this, keyCode);
        // The right soft key or back pops one level; at depth 1 this closes the menu.
        if (keyCode == SOFT_RIGHT || keyCode == Platform.keyBack) {
            depth--;
        } else if (keyCode == SOFT_LEFT || action == FIRE) {
            if (item.children[row] != null) {
                openItems[depth] = item.children[row];
                openRows[depth] = 0;
                depth++;
            } else {
                // depth is cleared and a repaint queued before the callback, so the menu is
                // already closed when menuCommandAction runs.
                depth = 0;
                repaint();
                midlet.menuCommandAction(row, item.itemId);
            }
        } else if (action == UP) {
            // Adding count before the modulo keeps the index from going negative, so moves wrap:
            // in a grid of 7 rows, UP from row 1 gives (1 - 3 + 7) % 7 = 5.
            openRows[depth - 1] = (row - step + count) % count;
        } else if (action == DOWN) {
            openRows[depth - 1] = (row + step) % count;
        } else if (grid && action == LEFT) {
            openRows[depth - 1] = (row - 1 + count) % count;
        } else if (grid && action == RIGHT) {
            openRows[depth - 1] = (row + 1) % count;
        }
        repaint();
    }

    /**
     * Repeats act like presses while a menu or the progress bar is up. Otherwise the document
     * takes the key through handleKey and is repainted here, while the panes get only
     * handleNavigationKey and no repaint from this method.
     */
    protected final void keyRepeated(int keyCode) {
        if (depth > 0 || progressBar.visible) {
            keyPressed(keyCode);
        } else if (document != null) {
            document.handleKey(keyCode);
            repaint();
        } else if (panes != null) {
            panes.handleNavigationKey(keyCode);
        }
    }
}
