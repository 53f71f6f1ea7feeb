/*
 * A canvas that shows one line of text centred on a white background.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SplashCanvas extends Canvas {
    private String text;

    public SplashCanvas(String text) {
        this.text = text;
    }

    protected final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        // The BASELINE anchor puts the text's baseline at mid-height, so the text sits just above
        // the centre.
        g.drawString(text, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
}
