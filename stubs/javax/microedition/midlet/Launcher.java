/*
 * Stand-in for the phone's MIDP runtime: the host's part. It starts the MIDlet named on the
 * command line and shows the phone's 240x320 screen in a window. F2 is the right soft key (-7)
 * and M the music key (-11). Closing the window destroys the MIDlet and exits.
 */
package javax.microedition.midlet;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        final MIDlet midlet = (MIDlet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        final Display display = Display.getDisplay(midlet);
        final BufferedImage frame = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        final int[] pixels = new int[240 * 320];
        final JPanel screen = new JPanel() {
            protected void paintComponent(Graphics g) {
                display.getScreen().getRGB(pixels, 0, 240, 0, 0, 240, 320);
                frame.setRGB(0, 0, 240, 320, pixels, 0, 240);
                g.drawImage(frame, 0, 0, null);
            }
        };
        screen.setPreferredSize(new Dimension(240, 320));

        JFrame window = new JFrame(args[0]);
        window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        window.setResizable(false);
        window.add(screen);
        window.pack();
        window.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_F2) {
                    display.pressKey(-7);
                } else if (e.getKeyCode() == KeyEvent.VK_M) {
                    display.pressKey(-11);
                }
            }
        });
        window.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                midlet.destroyApp(true);
                System.exit(0);
            }
        });
        window.setVisible(true);
        // about 33 refreshes a second, the game's own frame rate
        new Timer(30, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                screen.repaint();
            }
        }).start();

        midlet.startApp();
    }
}
