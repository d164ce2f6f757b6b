/*
 * These tests drive the program as the phone would: start() builds Lifelimit and calls startApp,
 * then the tests push key presses and calls through onDisplay so they run on the display thread in
 * turn with paints, and they judge the result from copies of the last finished frame. setUp points
 * rms.dir at a new temporary folder before any store opens, so the volume that close() saves
 * through destroyApp stays within one test and a later start() in that test reads it back.
 * tearDown closes a program left running and removes the folder. waitFor polls a Condition until
 * it holds or a deadline passes.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.media.control.VolumeControl;

import junit.framework.TestCase;

/**
 * Starts the program as the phone does, through Lifelimit on the stand-in display, and reads what
 * the screen shows.
 */
public class OpeningTest extends TestCase {
    /**
     * Colours read back from the screen carry alpha 0xFF, so they are compared as full ARGB: the
     * 16777215 a paint sets reads as 0xFFFFFFFF.
     */
    private static final int WHITE = 0xFFFFFFFF;
    // 16742152, the orange that the intro's squares and the main scene fill with
    private static final int ORANGE = 0xFFFF7708;
    // the colour of the placeholder lipid.ime, whose bands only the ending shows
    private static final int BAND = 0xFF808080;
    // the frame loop steps at most once every 30 ms, so the ending's 200 steps take at least 6 s
    private static final long ENDING_MILLIS = 200 * 30;

    /**
     * A new folder for each test, holding the .rms files, so a volume saved in one test never
     * reaches the next.
     */
    private File rmsDir;
    /**
     * Non-null only while a program from start() runs; close() clears it so tearDown closes only
     * what is still open.
     */
    private Lifelimit midlet;
    /**
     * getDisplay returns one shared display on every start, so its thread and queue outlive each
     * run, which is why close() drains them.
     */
    private Display display;

    /**
     * holds() is called again on every poll and reads a fresh screen each time.
     */
    private abstract static class Condition {
        abstract boolean holds();
    }

    protected void setUp() throws Exception {
        rmsDir = Files.createTempDirectory("rms").toFile();
        // Set before any start(), so every store opened in the test, including the one destroyApp
        // writes, lands in rmsDir.
        System.setProperty("rms.dir", rmsDir.getPath());
    }

    protected void tearDown() throws Exception {
        // A test that fails midway leaves its program running; closing it here halts its frame
        // loop before the next test and saves into rmsDir before the folder is emptied.
        if (midlet != null) {
            close();
        }
        File[] files = rmsDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
        rmsDir.delete();
    }

    private GameCanvas start() {
        midlet = new Lifelimit();
        display = Display.getDisplay(midlet);
        midlet.startApp();
        // setCurrent sets the current screen before it queues the paint, so getCurrent already
        // returns the new canvas when startApp returns.
        assertTrue(display.getCurrent() instanceof GameCanvas);
        return (GameCanvas) display.getCurrent();
    }

    /**
     * Closes the program, then lets the display finish the step and the frame that were already
     * queued, so that nothing of this run is left when the next one starts.
     */
    private void close() throws Exception {
        midlet.destroyApp(true);
        midlet = null;
        // The first empty call waits behind a step already queued; a paint that step asks for is
        // queued after this call, so the second call waits for that paint too.
        onDisplay(new Runnable() {
            public void run() {
            }
        });
        onDisplay(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Runs the call on the display thread, as the phone runs key presses, and waits for it.
     */
    private void onDisplay(final Runnable call) throws Exception {
        // The call's failure is caught on the display thread and rethrown here; uncaught, it would
        // skip countDown and the wait would only time out.
        final Throwable[] thrown = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    call.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                done.countDown();
            }
        });
        // await returns false after 10 s if the display thread is stuck in a long step or has
        // stopped.
        assertTrue("display thread did not answer", done.await(10, TimeUnit.SECONDS));
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    /**
     * Calls keyPressed on this canvas directly and waits until it has run, unlike
     * Display.pressKey, which queues the key for whatever screen is current.
     */
    private void press(final GameCanvas canvas, final int keyCode) throws Exception {
        onDisplay(new Runnable() {
            public void run() {
                canvas.keyPressed(keyCode);
            }
        });
    }

    /**
     * One call copies one finished frame, so everyPixelIs and somePixelIs never mix two frames.
     */
    private int[] screen() {
        int[] pixels = new int[240 * 320];
        display.getScreen().getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    private int pixel(int x, int y) {
        // Rows are 240 wide: (239, 319) is 319 * 240 + 239 = 76799, the last pixel.
        return screen()[y * 240 + x];
    }

    private boolean everyPixelIs(int color) {
        int[] pixels = screen();
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] != color) {
                return false;
            }
        }
        return true;
    }

    private boolean somePixelIs(int color) {
        int[] pixels = screen();
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == color) {
                return true;
            }
        }
        return false;
    }

    /**
     * The deadline is checked only after a failed check, so a condition that turns true at the
     * deadline still passes.
     */
    private void waitFor(String what, long millis, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    private void waitForWhiteIntro() throws InterruptedException {
        waitFor("the white intro", 5000, new Condition() {
            boolean holds() {
                return everyPixelIs(WHITE);
            }
        });
    }

    private void waitForEnding() throws InterruptedException {
        waitFor("the ending", 5000, new Condition() {
            boolean holds() {
                // Only the top-left pixel is checked, so the test does not depend on where else
                // the bands fall.
                return pixel(0, 0) == BAND;
            }
        });
    }

    private void saveOnce() throws Exception {
        // The close() writes the GEN4 record that a later start in the same test reads.
        start();
        close();
    }

    public void testStartShowsWhiteIntroAndPlaysMusicAtFullVolume() throws Exception {
        // With no saved record the volume starts at 100 and the player's control is set to match.
        GameCanvas canvas = start();
        waitForWhiteIntro();
        assertEquals(100, canvas.musicVolume);
        assertNotNull(canvas.player);
        assertEquals(100, canvas.volume.getLevel());
    }

    public void testOpeningPlaysEveryPhaseThenShowsTitleScreen() throws Exception {
        long started = System.currentTimeMillis();
        start();
        long ending = 0;
        long end = started + 90000;
        // Samples pixel (0, 0) every 10 ms until the title screen, noting when the ending first
        // shows.
        while (!(display.getCurrent() instanceof TitleScreen)) {
            if (ending == 0 && pixel(0, 0) == BAND) {
                ending = System.currentTimeMillis();
            }
            assertTrue("no title screen after 90 s", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertTrue("the ending was never shown", ending != 0);
        // The intro and phases 0 to 5 take well over 800 steps, so an ending before 25 s means
        // a phase was left out.
        assertTrue("ending after " + (ending - started) + " ms", ending - started > 25000);
        // The switch to the title screen may come before its first paint, hence the short wait for
        // white.
        waitFor("the white title screen", 2000, new Condition() {
            boolean holds() {
                return everyPixelIs(WHITE);
            }
        });
    }

    public void testSkipKeyNeedsSaveAndLeavesOnSecondPressAfterFiftySteps() throws Exception {
        GameCanvas canvas = start();
        waitForWhiteIntro();
        // On a first run no record has been saved yet, so this press must not jump to the ending.
        press(canvas, -7);
        waitFor("the intro's squares", 5000, new Condition() {
            boolean holds() {
                return somePixelIs(ORANGE);
            }
        });
        assertTrue("a first run skipped to the ending", pixel(0, 0) != BAND);
        // This close() saves the record, which is what lets the second run's press jump.
        close();

        canvas = start();
        waitForWhiteIntro();
        long pressed = System.currentTimeMillis();
        press(canvas, -7);
        waitForEnding();
        // Pressed again and again, the key leaves after 50 ending steps and before the 200 at
        // which the ending leaves by itself.
        while (!(display.getCurrent() instanceof TitleScreen)) {
            // 2 * ENDING_MILLIS = 12000 ms bounds the whole loop.
            assertTrue("no title screen", System.currentTimeMillis() - pressed < 2 * ENDING_MILLIS);
            press(canvas, -7);
            Thread.sleep(50);
        }
        long left = System.currentTimeMillis() - pressed;
        // 50 steps take at least 50 * 30 = 1500 ms, so leaving sooner means a press within the
        // first 50 steps counted.
        assertTrue("a press in the first 50 ending steps left", left > 50 * 30);
        // Leaving by itself takes at least 6000 ms, so leaving sooner shows a press did it.
        assertTrue("the second press never left", left < ENDING_MILLIS);
    }

    public void testSkipKeyInMainSceneJumpsToEnding() throws Exception {
        // The saved record makes this second start skippable.
        saveOnce();
        GameCanvas canvas = start();
        waitFor("the main scene", 10000, new Condition() {
            boolean holds() {
                // The main scene fills the whole screen orange; the 10 s allow for the intro
                // before it.
                return everyPixelIs(ORANGE);
            }
        });
        press(canvas, -7);
        waitForEnding();
    }

    public void testMusicKeyStopsMusicAndIsHarmlessWithoutPlayer() throws Exception {
        GameCanvas canvas = start();
        assertNotNull(canvas.player);
        press(canvas, -11);
        assertNull(canvas.player);
        // A second press with no player must not throw, which onDisplay would report as a failure.
        press(canvas, -11);
        assertNull(canvas.player);
    }

    public void testSetVolumeChangesPlayingTrackOnly() throws Exception {
        final GameCanvas canvas = start();
        onDisplay(new Runnable() {
            public void run() {
                canvas.setVolume(40);
            }
        });
        // setVolume changes the playing track's level but not musicVolume, the value that
        // destroyApp saves.
        assertEquals(40, canvas.volume.getLevel());
        assertEquals(100, canvas.musicVolume);

        press(canvas, -11);
        // Held before setVolume(10) so the stopped track's level can be checked afterwards.
        VolumeControl stopped = canvas.volume;
        onDisplay(new Runnable() {
            public void run() {
                canvas.setVolume(10);
            }
        });
        assertEquals(40, stopped.getLevel());
    }

    public void testHaltStopsFrameLoop() throws Exception {
        final GameCanvas canvas = start();
        waitFor("the intro's squares", 5000, new Condition() {
            boolean holds() {
                return somePixelIs(ORANGE);
            }
        });
        onDisplay(new Runnable() {
            public void run() {
                canvas.halt();
            }
        });
        // at most the step already queued still paints
        Thread.sleep(200);
        // The 200 ms sleep lets any step queued before halt paint first, so this frame is the
        // last.
        int[] before = screen();
        Thread.sleep(1000);
        assertTrue("the screen changed after halt", Arrays.equals(before, screen()));
        assertSame(canvas, display.getCurrent());
    }

    public void testClosingSavesVolumeThatNextStartReads() throws Exception {
        GameCanvas canvas = start();
        // Set directly from the test thread; destroyApp in close() saves it.
        canvas.musicVolume = 0;
        close();
        canvas = start();
        assertEquals(0, canvas.musicVolume);
        // A saved volume of 0 starts no player at all.
        assertNull("a volume of 0 started music", canvas.player);

        canvas.musicVolume = 55;
        close();
        canvas = start();
        assertEquals(55, canvas.musicVolume);
        // A value other than the default reaches the new player's control.
        assertEquals(55, canvas.volume.getLevel());
    }
}
