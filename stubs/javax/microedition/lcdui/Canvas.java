/*
 * Stand-in for the phone's MIDP runtime: a screen that the program paints itself, always full
 * screen at 240x320 and double-buffered by the display.
 */
package javax.microedition.lcdui;

public abstract class Canvas extends Displayable {
    protected Canvas() {
    }

    /**
     * The mode is ignored here; in MIDP it toggles full-screen mode.
     */
    public void setFullScreenMode(boolean mode) {
    }

    public boolean isDoubleBuffered() {
        return true;
    }

    public int getWidth() {
        return Display.WIDTH;
    }

    public int getHeight() {
        return Display.HEIGHT;
    }

    /**
     * Asks the display thread for a paint. The whole screen is painted, and a canvas that is not
     * current is not painted at all.
     */
    public final void repaint(int x, int y, int width, int height) {
        Display.phone().repaint(this);
    }

    protected abstract void paint(Graphics g);

    protected void keyPressed(int keyCode) {
    }
}
