/*
 * Stand-in for the phone's MIDP runtime: the phone's one 240x320 screen and its display thread.
 * That thread runs paints, callSerially runnables and key presses one at a time, in the order they
 * were asked for, so a runnable runs after the repaints requested before it.
 */
package javax.microedition.lcdui;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class Display {
    static final int WIDTH = 240;
    static final int HEIGHT = 320;

    private static Display phone;

    // queued Runnables, with PAINT standing for a paint of the current screen
    private static final Object PAINT = new Object();
    private final Vector events = new Vector();
    private final Image screen = Image.createImage(WIDTH, HEIGHT);
    private Image shown;
    private Displayable current;
    private boolean paintQueued;

    private Display() {
        // the screen is black until the first paint
        Arrays.fill(screen.pixels, 0);
        shown = screen.copy();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                runEvents();
            }
        }, "display");
        thread.setDaemon(true);
        thread.start();
    }

    static synchronized Display phone() {
        if (phone == null) {
            phone = new Display();
        }
        return phone;
    }

    /**
     * The phone has one screen, so every MIDlet gets the same display.
     */
    public static Display getDisplay(MIDlet midlet) {
        return phone();
    }

    public synchronized Displayable getCurrent() {
        return current;
    }

    public void setCurrent(Displayable next) {
        synchronized (this) {
            current = next;
        }
        repaint(next);
    }

    public void callSerially(Runnable runnable) {
        post(runnable);
    }

    /**
     * Stand-in only, for the launcher's keys: queues a key press for the current canvas.
     */
    public void pressKey(final int keyCode) {
        callSerially(new Runnable() {
            public void run() {
                Displayable shownNow = getCurrent();
                if (shownNow instanceof Canvas) {
                    ((Canvas) shownNow).keyPressed(keyCode);
                }
            }
        });
    }

    /**
     * Stand-in only: what the screen shows, as left by the last finished paint.
     */
    public synchronized Image getScreen() {
        return shown;
    }

    /**
     * Paints requested while one is queued are merged into it.
     */
    synchronized void repaint(Displayable displayable) {
        if (displayable == current && !paintQueued) {
            paintQueued = true;
            post(PAINT);
        }
    }

    private synchronized void post(Object event) {
        events.addElement(event);
        notifyAll();
    }

    private void runEvents() {
        while (true) {
            Object event;
            synchronized (this) {
                while (events.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                event = events.remove(0);
            }
            try {
                if (event == PAINT) {
                    paintCurrent();
                } else {
                    ((Runnable) event).run();
                }
            } catch (Throwable t) {
                // as on the phone, a failing event is reported and the display goes on
                t.printStackTrace();
            }
        }
    }

    private void paintCurrent() {
        Displayable painted;
        synchronized (this) {
            paintQueued = false;
            painted = current;
        }
        if (painted instanceof Canvas) {
            ((Canvas) painted).paint(screen.getGraphics());
            // the screen is double-buffered: a frame is shown only once it is finished
            Image copy = screen.copy();
            synchronized (this) {
                shown = copy;
            }
        }
    }
}
