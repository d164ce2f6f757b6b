import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TitleScreen extends Canvas {
    public TitleScreen() {
        setFullScreenMode(true);
    }

    /**
     * The title art and menu are not part of this source, so the title screen is a blank white
     * 240x320 screen.
     */
    public final void paint(Graphics g) {
        // 16777215 is 0xFFFFFF: full red, green and blue, so white.
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
    }
}
