/*
 * A progress box drawn over the menu canvas. Callers fill message, status, maximum and cancelable,
 * reset shows the box, and setValue moves the bar. complete hides the box and clears every field.
 * Each change repaints the menu, and paint lays out four text lines in the middle of the given
 * width and height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
    public String message = "";
    public String status = "";
    public long maximum = 0;
    public boolean cancelable = false;
    /**
     * Only reset sets this true and only complete sets it false.
     */
    public boolean visible = false;
    private long value = 0;
    private CommandMenu menu;

    public ProgressBar(CommandMenu menu) {
        this.menu = menu;
    }

    public final void setValue(long current) {
        value = current;
        menu.repaint();
    }

    public final void complete() {
        visible = false;
        message = "";
        status = "";
        maximum = 0;
        value = 0;
        menu.repaint();
    }

    public final void reset() {
        visible = true;
        menu.repaint();
    }

    final void paint(Graphics g, int width, int height) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int line = font.getHeight();
        // The box is four lines tall, so starting two lines above mid-height centres it.
        int top = height / 2 - 2 * line;
        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(4, top, width - 8, 4 * line + 8);
        g.setColor(0);
        // drawRect covers one pixel more than its size in each direction, so width - 9 and 4 *
        // line + 7 outline the filled area exactly.
        g.drawRect(4, top, width - 9, 4 * line + 7);
        g.drawString(status, 8, top + 2, Graphics.LEFT | Graphics.TOP);
        g.drawString(message, 8, top + 2 + line, Graphics.LEFT | Graphics.TOP);
        if (maximum > 0) {
            g.setColor(0x85e1b8);
            // value is clamped to maximum and the width is worked out in long before the cast.
            // Example: width 176 with value 50 of 100 gives 160 * 50 / 100 = 80 pixels.
            g.fillRect(8, top + 2 + 2 * line, (int) ((width - 16) * Math.min(value, maximum) / maximum), line);
            g.setColor(0);
            // The label shows value and maximum as given, followed by " Kb".
            g.drawString(new StringBuffer().append(value).append('/').append(maximum).append(" Kb").toString(), 8, top + 2 + 2 * line, Graphics.LEFT | Graphics.TOP);
        }
        if (cancelable) {
            // The back label goes on the fourth line, right-aligned, and only when the task can be
            // cancelled.
            g.drawString("Orqaga", width - 8, top + 2 + 3 * line, Graphics.RIGHT | Graphics.TOP);
        }
    }
}
