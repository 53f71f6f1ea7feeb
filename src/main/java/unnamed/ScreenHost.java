/*
 * What a screen needs from its holder: the canvas, its usable height and the back-key label.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public interface ScreenHost {
    Canvas getCanvas();

    int getHeight();

    void setBackText(String text);
}
