/*
 * Shows a directory listing as a scrolling list of icon-and-name rows, with a cursor and per-file
 * marks. Row 0 is a header for the current folder and is never selected, so the cursor stays
 * between 1 and length-1. setEntries loads a listing and resets the cursor, and paint works out
 * how many rows fit into visibleCount. handleKey then uses that count to scroll, and passes folder
 * changes, deletion and file opening to the ElneNor client. getSelectedEntries gives the client
 * either the marked files or, when none are marked, the entry under the cursor.
 */
package unnamed;

import elnenor.ElneNor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileListScreen
extends FormScreen {
    /**
     * Key codes are copied from Platform by each constructor call and shared by every instance.
     */
    private static int keyParent;
    private static int keyAction;
    /**
     * The highlight bar starts this many pixels above a row's text. It is static, so the last
     * instance built sets it for all instances.
     */
    private static int rowShift=0;
    /**
     * The icons are static, so they load once and are reused by later instances because of the
     * null checks in the constructor.
     */
    public static Image folderIcon = null;
    public static Image fileIcon = null;
    public static Image lockedIcon = null;
    public static Image zipIcon = null;
    public static Image openFolderIcon = null;
    public static Image whaleIcon = null;
    public static Image headerIcon = null;
    private ElneNor elneNor;
    /**
     * Cursor position in entries. setEntries resets it to 1, past the header row.
     */
    private int selectedIndex = 0;
    /**
     * Index of the top row drawn. It only drops to 0 so that the header row can scroll back into
     * view.
     */
    private int firstVisible = 0;
    public FileEntry[] entries = null;
    private Font normalFont;
    private Font boldFont;
    /**
     * Rows that fit on screen. Only paint sets it, so handleKey scrolls using the count from the
     * most recent paint.
     */
    private int visibleCount = 0;
    /**
     * Height of the highlight bar, which is rowHeight plus 2 on touch devices. Rows still advance
     * by rowHeight alone.
     */
    private int rowStep;
    private int rowHeight;
    /**
     * Set when the header row's name is wider than the text column. paint then right-aligns the
     * name so its end stays visible.
     */
    private boolean nameTooLong = false;
    /**
     * Time of the last fire press on a file, used to detect a double press.
     */
    private long lastKeyTime = 0;

    public FileListScreen(ScreenHost ctl, ElneNor client) {
        super(ctl, "Aloqa yo'q");
        try {
            FileListScreen.keyParent = Platform.keyParent;
            FileListScreen.keyAction = Platform.keyAction;

            if (fileIcon == null)     
            fileIcon = Image.createImage( "/document.png");

            if (folderIcon == null)     
            folderIcon = Image.createImage( "/folder_green.png");
            
            if (openFolderIcon == null)     
            openFolderIcon = Image.createImage( "/folder_green_open.png");

            if (lockedIcon == null)     
            lockedIcon = Image.createImage( "/file_locked.png");

            if (zipIcon == null)     
            zipIcon = Image.createImage( "/file_zipped.png");

            if (whaleIcon == null)     
            whaleIcon = Image.createImage( "/smallWhale.png");

            if (headerIcon == null)     
            headerIcon = CommandMenu.createGradient(40, ctl.getHeight()/2+10, 0xc8c8c8, 0xffffff, false);
        }
        catch (Exception e) {
        }

        elneNor = client;
        normalFont   = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN ,Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
        // The row height is the larger of the font height and the file icon height, so icons are
        // never cut off by the next row.
        rowHeight = normalFont.getHeight();
        if (fileIcon.getHeight() > rowHeight) {
            rowHeight = fileIcon.getHeight();
        }
        if (Platform.isTouch()) {
            rowStep = rowHeight + 2;
            rowShift = 2;
        } 
        else {
            rowStep = rowHeight;
            rowShift = 0;
        }
        ctl.setBackText("Orqaga");
    }

    public final void setEntries(FileEntry[] e, String status) {
        entries = e;
        if (e != null) {
            // Only e[0], the header row, is measured. Normal rows are drawn left-aligned, with no
            // clipping.
            nameTooLong = normalFont.stringWidth(e[0].name) > super.host.getCanvas().getWidth()-fileIcon.getWidth() - 7;
            this.title = status;
        } 
        else {
            this.title = "Aloqa yo'q";
        }
        this.selectedIndex = 1;
        this.firstVisible = 0;
        this.repaint();
    }

    public final void setAllSelected(boolean isSelected) {
        if (this.entries != null) {
            // Directories are skipped, so marks only apply to files. Row 0 is skipped only when it
            // reports itself as a directory.
            for (int i = 0; i <= this.entries.length-1; ++i) {
                if (this.entries[i].isDirectory()) continue;
                this.entries[i].selected = isSelected;
            }
        }
    }
    public final void handleKey(int keyCode){

        if (entries == null) return;

        final Canvas canvas = super.host.getCanvas();
        int gameAction = canvas.getGameAction(keyCode);

        // The parent and delete keys are checked before the length test below, so they still work
        // in a folder that holds only its header row.
        if (keyCode == keyParent || keyCode == '1' || keyCode == Platform.keyBack) {
            this.elneNor.cdParentDir(this);
            return;
        }
        if (keyCode == keyAction) {
            this.elneNor.deleteSelected();
            return;
        } 

        if (this.entries.length <= 1) {
            return;
        }
        if (gameAction == Canvas.DOWN || keyCode == '8') {
            if (selectedIndex < entries.length-1) {
                ++selectedIndex;
                // Scrolls one row once the cursor moves past the last visible row. For example,
                // with visibleCount 5 and firstVisible 0, moving from 4 to 5 gives 0 <= 0, so
                // firstVisible becomes 1.
                if (firstVisible <= selectedIndex - visibleCount) {
                    firstVisible++;
                }
            } else {
                // Moving down from the last entry wraps to the first real entry and shows the
                // header again.
                firstVisible = 0;
                selectedIndex = 1;
            }
        } 
        else if (gameAction == Canvas.UP || keyCode == '2') {
            if (selectedIndex > 1) {
                --selectedIndex;
                if (selectedIndex < firstVisible) {
                    firstVisible--;
                    // Skips straight from 1 to 0 so that the header row comes back into view. For
                    // example, with firstVisible 2 and a move from 2 to 1, firstVisible goes to 1
                    // and then to 0.
                    if (firstVisible == 1) {
                        firstVisible = 0;
                    }
                }
            } else {
                selectedIndex = entries.length-1;
                // Moving up from the first entry wraps to the last entry and fills the page. With
                // 12 entries and visibleCount 5, the cursor goes to 11 and firstVisible to 7. The
                // clamp below handles lists shorter than a page.
                firstVisible = selectedIndex - visibleCount + 1;
                if (selectedIndex == 0) {
                    selectedIndex=1;
                }
                if (firstVisible < 0) {
                    firstVisible = 0;
                }
            }
        }
        else if (gameAction == Canvas.FIRE || keyCode == '5') {
            if (entries[selectedIndex].isDirectory()) {
                elneNor.changeDir(entries[selectedIndex].name, this);
            } 
            else {
                // Each press on a file flips its mark. A second press within 600 ms flips it back
                // before openFile is called.
                if (entries[selectedIndex].selected) {
                    entries[selectedIndex].selected = false;
                } 
                else {
                    entries[selectedIndex].selected = true;
                }
                // a second press within 600 ms opens the file
                long now;
                if ((now = System.currentTimeMillis()) - lastKeyTime < 600) {
                    lastKeyTime = now;
                    elneNor.openFile();
                    return;
                }
                lastKeyTime = now;
            }

        }
        else {
            // Unhandled keys return here, so only cursor, mark or folder actions cause a repaint.
            return;
        }
        repaint();
    }

    public final void handleNavigationKey(int keyCode) {
        if (entries == null) return;
        final Canvas canvas = super.host.getCanvas();
        int gameAction = canvas.getGameAction(keyCode);
        // Only up and down are forwarded. Fire, delete and parent keys are ignored on this path.
        if (gameAction == Canvas.DOWN || keyCode == '8' || gameAction == Canvas.UP || keyCode == '2') {handleKey(keyCode);}
    }

    private void drawIcon(int index, int x, int y, Graphics g){
        if (index == 0) {
            g.drawImage(openFolderIcon, x, y, Graphics.LEFT | Graphics.TOP);
        }
        else if (this.entries[index].isDirectory()) {
            g.drawImage(folderIcon, x, y, Graphics.LEFT | Graphics.TOP);
        }
        else if (this.entries[index].isType((byte) 3)) {
            g.drawImage(lockedIcon, x, y, Graphics.LEFT | Graphics.TOP);
        }
        else if (this.entries[index].isType((byte) 4)) {
            g.drawImage(zipIcon, x, y, Graphics.LEFT | Graphics.TOP);
        }
        else { 
            g.drawImage(fileIcon, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    @Override
    public final void paint(Graphics g) {
        try {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            int startY = clipY;
            for (int x=0;x<clipW;x+=headerIcon.getWidth()) {
                g.drawImage(headerIcon, x, clipY, Graphics.LEFT | Graphics.TOP);
            }

            g.setColor(0xffffff);
            // White is filled only below the gradient's height. Rows are drawn from the top, so
            // the first rows sit over the gradient.
            g.fillRect(0, clipY+headerIcon.getHeight(), clipW, clipH-headerIcon.getHeight());
            g.drawImage(whaleIcon, clipW-15, clipY+clipH-15, Graphics.RIGHT | Graphics.BOTTOM);

            if (entries != null) {
                int iconX = clipX + 1;
                int textX = clipX + fileIcon.getWidth() + 7;
                // Example: clipH 203 and rowHeight 20 give (203-3)/20 = 10 visible rows.
                visibleCount = (clipH - 3) / (rowHeight);
                g.setFont(normalFont);

                int y = clipY + 3;
                int n = firstVisible;
                while (n < firstVisible + visibleCount && n < entries.length) {
                    
                    if (selectedIndex == n) {
                        g.setColor(0x000040);
                        g.fillRect(clipX, y - rowShift, clipW, rowStep);

                        drawIcon(n, iconX, y, g);

                        g.setColor(0xffffff);

                        // A marked file under the cursor is shown by bold text. Marked rows away
                        // from the cursor get a green bar instead.
                        if (entries[n].selected) g.setFont(boldFont);

                        g.drawString(this.entries[n].name, textX, y, Graphics.LEFT | Graphics.TOP);
                        g.setFont(normalFont);

                        
                        g.setColor(0);
                    }
                    else {
                        if (entries[n].selected) {
                            g.setColor(0x85e1b8);
                            g.fillRect(clipX, y - rowShift, clipW, rowStep);
                            drawIcon(n, iconX, y, g);
                            g.setColor(0);
                            g.drawString(this.entries[n].name, textX, y, Graphics.LEFT | Graphics.TOP);
                        }
                        else {
                            g.setColor(0);
                            if (n == 0) {
                                int posX = textX;
                                int anchor = Graphics.LEFT | Graphics.TOP;
                                if (nameTooLong ) {
                                    posX = clipW;
                                    anchor = Graphics.RIGHT | Graphics.TOP;
                                }
                                // The header name is clipped to the text column, so a
                                // right-aligned long name is cut on the left and does not run over
                                // the icon. The clip is then reset for the rows below.
                                g.setClip(textX, startY, clipW - textX, rowHeight+3);
                                g.drawString(this.entries[n].name, posX, y, anchor);
                                g.setClip(clipX, startY, clipW, clipH);
                            }
                            else
                            g.drawString(this.entries[n].name, textX, y, Graphics.LEFT | Graphics.TOP);
                            drawIcon(n, iconX, y, g);
                        }
                    }
                    // Rows advance by rowHeight rather than rowStep. On touch screens the extra 2
                    // pixels of the bar extend above the text, because of rowShift.
                    y+=rowHeight;
                    ++n;
                }
            }
        } 
        catch (ArrayIndexOutOfBoundsException e) {
        }catch (NullPointerException e) {}
    }

    public final FileEntry getSelectedEntry() {
        // selectedIndex is reset to 1 even for a one-element list, so a folder with only its
        // header row has no selected entry.
        if (this.entries != null && this.entries.length > 1) {
            return this.entries[this.selectedIndex];
        }
        return null;
    }

    public final FileEntry[] getSelectedEntries() {
        if (this.getSelectedEntry() == null) {
            return null;
        }
        int selectedCount = 0;
        int i = 0;
        while (i < this.entries.length) {
            if (this.entries[i].selected) {
                ++selectedCount;
            }
            ++i;
        }
        // With no marks set, the entry under the cursor is returned alone, as a one-element array.
        if (selectedCount == 0) {
            FileEntry[] array = new FileEntry[1];
            array[0] = this.entries[this.selectedIndex];
            return array;
        }
        // Returns every marked entry in list order, whether or not the cursor is on it. The first
        // pass sizes the array and the second pass fills it.
        FileEntry[] result = new FileEntry[selectedCount];
        i = 0;
        int j = 0;
        while (i < this.entries.length) {
            if (this.entries[i].selected) {
                result[j++] = this.entries[i];
            }
            ++i;
        }
        return result;
    }
}
