/*
 * Base for screens that draw on their host's canvas: subclasses supply paint, and repaint asks the
 * host's canvas to redraw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class FormScreen {
    public ScreenHost host;
    public String title;

    public FormScreen(ScreenHost host, String title) {
        this.host = host;
        this.title = title;
    }

    public final void repaint() {
        host.getCanvas().repaint();
    }

    public abstract void paint(Graphics g);
}
