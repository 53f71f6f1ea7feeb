/*
 * Keeps the editor's text together with a table of line starts, which layout rebuilds whenever the
 * text or font changes. Painting, scrolling, search and selection all index through that table.
 * firstLine is the top visible line, and visibleLines, refreshed on each paint, is how many lines
 * fit. find stores a match as the selection, and the selection getters fall back to the visible
 * lines when nothing is selected. Font and colour changes are written straight into the shared
 * settings.
 */
package unnamed;

import elnenor.ElneNor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The editor's text, wrapped to the screen in the chosen font and colours, which live in the
 * settings.
 */
public final class TextDocument {
    public String fileName;
    private CommandMenu menu;
    private SaveData settings;
    private StringBuffer text = new StringBuffer();
    private Font font;
    /**
     * Character offset where each wrapped line begins; only the first lineCount entries are valid,
     * and the array doubles when full.
     */
    private int[] lineStarts = new int[1];
    private int lineCount = 1;
    private int firstLine = 0;
    private int visibleLines = 1;
    /**
     * The selection runs from start inclusive to end exclusive, and -1 in both means none.
     */
    private int selectionStart = -1;
    private int selectionEnd = -1;
    /**
     * Last search text; null until the first new search, so a repeat before that does nothing.
     */
    private String query = null;

    public TextDocument(CommandMenu menu, ElneNor midlet, String name, SaveData settings) {
        this.menu = menu;
        this.settings = settings;
        fileName = name;
        try {
            // Font.getFont throws IllegalArgumentException for values it does not accept, so
            // stored settings that are not valid fall back to the default font.
            font = Font.getFont(settings.fontFace, settings.fontStyle, settings.fontSize);
        } catch (IllegalArgumentException e) {
            font = Font.getDefaultFont();
        }
    }

    /**
     * The selection is dropped, but firstLine is kept; layout clamps it if the new text is
     * shorter.
     */
    public final void load(StringBuffer newText) {
        text = newText;
        selectionStart = -1;
        selectionEnd = -1;
        layout();
    }

    // splits the text into lines no wider than the screen, breaking after a space where one fits
    private void layout() {
        // Four pixels narrower than the canvas, leaving room for the 2-pixel left margin that
        // paint uses.
        int width = menu.getWidth() - 4;
        int length = text.length();
        lineCount = 1;
        lineStarts[0] = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            int start = -1;
            // A newline starts the next line right after it and adds no width.
            if (c == '\n') {
                start = i + 1;
            } else {
                lineWidth += font.charWidth(c);
                if (c == ' ') {
                    lastSpace = i;
                }
                // The check i > lineStart keeps at least one character on every line, even one
                // wider than the screen.
                if (lineWidth > width && i > lineStarts[lineCount - 1]) {
                    // The break goes after the last space on the current line, if there is one,
                    // else before this character. Example: if "alpha beta" overflows at index 8
                    // with the last space at 5, the new line starts at 6 with "beta".
                    start = lastSpace >= lineStarts[lineCount - 1] ? lastSpace + 1 : i;
                }
            }
            if (start != -1) {
                if (lineCount == lineStarts.length) {
                    int[] grown = new int[lineCount * 2];
                    System.arraycopy(lineStarts, 0, grown, 0, lineCount);
                    lineStarts = grown;
                }
                lineStarts[lineCount++] = start;
                // The new line's width restarts with the characters already carried onto it (start
                // through i). After a newline start is i + 1, so the width is 0.
                lineWidth = start <= i ? font.substringWidth(text.toString(), start, i - start + 1) : 0;
                lastSpace = -1;
            }
        }
        // Keeps the top line valid when the text now has fewer lines.
        if (firstLine >= lineCount) {
            firstLine = lineCount - 1;
        }
        // A first estimate from the canvas less both bars; paint sets it again from the real clip.
        visibleLines = Math.max((menu.getHeight() - 2 * CommandMenu.BAR_HEIGHT) / font.getHeight(), 1);
        menu.repaint();
    }

    private int lineEnd(int line) {
        // A line ends where the next begins, so a trailing newline belongs to it; the last line
        // ends at the text's length.
        return line + 1 < lineCount ? lineStarts[line + 1] : text.length();
    }

    /**
     * Linear scan for the last line whose start is not past the offset.
     */
    private int lineOf(int offset) {
        int line = 0;
        while (line + 1 < lineCount && lineStarts[line + 1] <= offset) {
            line++;
        }
        return line;
    }

    public final void paint(Graphics g) {
        int x = g.getClipX();
        int y = g.getClipY();
        int height = g.getClipHeight();
        g.setColor(settings.backgroundColor);
        g.fillRect(x, y, g.getClipWidth(), height);
        g.setFont(font);
        // Taken from the clip height, so paging and the selection fallback follow the area
        // actually drawn.
        visibleLines = Math.max(height / font.getHeight(), 1);
        String all = text.toString();
        for (int line = firstLine; line < lineCount && line < firstLine + visibleLines; line++) {
            int start = lineStarts[line];
            int end = lineEnd(line);
            // Trailing CR and LF are cut so they are not drawn as characters.
            while (end > start && (all.charAt(end - 1) == '\n' || all.charAt(end - 1) == '\r')) {
                end--;
            }
            int top = y + (line - firstLine) * font.getHeight();
            // Overlap of the selection with this line. With no selection, to is -1, so the test
            // below fails and nothing is highlighted.
            int from = Math.max(start, selectionStart);
            int to = Math.min(end, selectionEnd);
            if (from < to) {
                // The highlight is the text colour with its RGB bits inverted. Example: 0x8b0000
                // gives 0x74ffff.
                g.setColor(settings.textColor ^ 0xffffff);
                g.fillRect(x + 2 + font.substringWidth(all, start, from - start), top, font.substringWidth(all, from, to - from), font.getHeight());
            }
            g.setColor(settings.textColor);
            g.drawSubstring(all, start, end - start, x + 2, top, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void handleKey(int keyCode) {
        int action = CommandMenu.gameAction(menu, keyCode);
        // 2 and 8 scroll one line; 4 and 6 scroll a screenful.
        if (action == Canvas.UP || keyCode == '2') {
            scrollTo(firstLine - 1);
        } else if (action == Canvas.DOWN || keyCode == '8') {
            scrollTo(firstLine + 1);
        } else if (action == Canvas.LEFT || keyCode == '4') {
            scrollTo(firstLine - visibleLines);
        } else if (action == Canvas.RIGHT || keyCode == '6') {
            scrollTo(firstLine + visibleLines);
        }
    }

    private void scrollTo(int line) {
        // The result is clamped to 0 through lineCount - 1.
        firstLine = Math.max(0, Math.min(line, lineCount - 1));
        menu.repaint();
    }

    // a new query searches on from the text on screen; again goes on from the last match
    public final void find(String newQuery, boolean again, boolean forward) {
        int from;
        if (!again) {
            query = newQuery;
            // A new search starts at the first visible line, whatever was selected.
            from = lineStarts[firstLine];
        } else if (query == null) {
            return;
        } else if (forward) {
            // Starting one past the match start finds overlapping matches. Example: "beta" at 6
            // goes on from 7 and finds the one at 17.
            from = selectionStart != -1 ? selectionStart + 1 : lineStarts[firstLine];
        } else {
            // Starting one before the match start finds an earlier match. A from below 0 means
            // there is nothing before, so found is forced to -1.
            from = (selectionStart != -1 ? selectionStart : lineStarts[firstLine]) - 1;
        }
        String all = text.toString();
        int found = forward ? all.indexOf(query, from) : from < 0 ? -1 : all.lastIndexOf(query, from);
        // On no match the selection and view stay as they were, though a new query has already
        // replaced the old one.
        if (found != -1) {
            selectionStart = found;
            selectionEnd = found + query.length();
            int line = lineOf(found);
            // The view moves only when the match is off screen, and then the match's line goes to
            // the top.
            if (line < firstLine || line >= firstLine + visibleLines) {
                firstLine = line;
            }
            menu.repaint();
        }
    }

    public final int getSelectionStart() {
        // With no selection the range is the visible text, from the first shown line's start.
        return selectionStart != -1 ? selectionStart : lineStarts[firstLine];
    }

    public final int getSelectionEnd() {
        // Example: with firstLine 0, visibleLines 5 and lineCount 2, this is lineEnd(1), the
        // text's length.
        return selectionStart != -1 ? selectionEnd : lineEnd(Math.min(firstLine + visibleLines, lineCount) - 1);
    }

    public final void setFontColor(int color) {
        settings.textColor = color;
        menu.repaint();
    }

    public final void setBackgroundColor(int color) {
        settings.backgroundColor = color;
        menu.repaint();
    }

    /**
     * -1 in any argument keeps that part of the current font.
     */
    public final void setFont(int face, int style, int size) throws TextException {
        try {
            font = Font.getFont(face != -1 ? face : settings.fontFace, style != -1 ? style : settings.fontStyle, size != -1 ? size : settings.fontSize);
        } catch (IllegalArgumentException e) {
            throw new TextException("Bunday shreft yo'q.");
        }
        // The font's own face, style and size are stored back, so the settings hold what was
        // actually granted before layout re-wraps.
        settings.fontFace = font.getFace();
        settings.fontStyle = font.getStyle();
        settings.fontSize = font.getSize();
        layout();
    }
}
