/*
 * Plays a self-running animated sequence on a 240 x 320 canvas: an intro scene, then a main scene
 * that steps through phases 0 to 6 of walking figures, falling tile pairs and rising bubbles, and
 * finally hands the display to TitleScreen. run and paint drive each other: run advances the state
 * at most once per 30 ms and asks for a repaint, and paint draws the frame and queues run again
 * through Display.callSerially, while the active flag keeps run from stepping during a paint. Both
 * share their state in instance and static fields, chiefly scene, phase, progress, animStep and
 * the bubble and spark tables. Art is decoded by loadImage into the shared spriteSheet field,
 * copied into int ARGB arrays whose key colour is made transparent, and dropped when the sequence
 * ends. The constructor reads a saved music volume from a record store and starts MIDI playback,
 * keyPressed lets the user skip to the ending or leave it, and halt stops the frame loop.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Which scene run and paint serve: 0 for the intro, 1 for the main sequence. Only setState
     * assigns it.
     */
    private static int scene;
    /**
     * Set to the newly built canvas at the end of the constructor and returned by getInstance.
     */
    public static Canvas instance;
    /**
     * One 32 x 32 cell of pixels, allocated when scene 1 starts. paint copies the visible rows of
     * a stacked tile that is partly above the screen into it, then draws it at y 0.
     */
    private int[] scratch;
    /**
     * Created only when the platform reports no double buffering. paint then draws into it and
     * copies it to the screen in one step.
     */
    private Image offscreen;
    private boolean doubleBuffered = true;
    private Display display;
    /**
     * Holds the image most recently decoded by loadImage. Callers read pixels from this field
     * right after loading and often set it back to null.
     */
    private Image spriteSheet;
    /**
     * Cleared at the start of paint and set again at its end. run does nothing while it is false,
     * so no state step lands in the middle of a frame.
     */
    private boolean active;
    /**
     * Set after a frame is painted and cleared by keyPressed, so key -7 acts at most once per
     * painted frame.
     */
    private boolean ready;
    /**
     * Makes the first paint cut the bubble and spark sprites out of sheet bu.
     */
    private boolean needsInit;
    // each row: x, y, sprite type, rise speed
    private static int[][] bubbles;
    /**
     * Ten spark slots are stored column-wise across these five arrays, and a slot is free when its
     * sparkX is -1. Each spark circles an anchor point at sparkRadius along sparkAngle (degrees),
     * and sparkTurn is added to the angle every tick.
     */
    private static int[] sparkX;
    private static int[] sparkY;
    private static int[] sparkRadius;
    private static short[] sparkAngle;
    private static int[] sparkTurn;
    // cosine * 1000 in 4 degree steps
    private int[] cosTable = {1000, 997, 990, 978, 961, 939, 913, 882, 848, 809, 766, 719, 669, 615, 559, 500, 438, 374, 309,
            242, 173, 104, 34};
    /**
     * Entries 0 to 5 are the x positions of the six figures in phase 2, and entries 6 to 11 are
     * their matching y offsets, read as laneOffsets[6 + i]. Because entry 0 is negative, paint
     * draws that figure clipped at the left edge.
     */
    public static final int[] laneOffsets = {-2, 28, 56, 83, 165, 202, 28, 32, 24, 27, 27, 11};
    /**
     * nameBanner, faceImage and lipidImage hold large art. From the end of the intro each holds
     * three 80 x 80 frames back to back, 6400 pixels apiece, cut from sheet mi. The ending reloads
     * them with full-size pictures.
     */
    private static int[] nameBanner;
    private static int[] faceImage;
    private static int[] lipidImage;
    /**
     * tileA, tileB and tileC each hold a 32 x 128 column from sheet tab: four 32 x 32 cells
     * stacked so that offsets 0, 1024, 2048 and 3072 select cells 0 to 3. Lane code 5 draws from
     * tileA, 3 from tileB and 1 from tileC.
     */
    private static int[] tileA;
    private static int[] tileB;
    private static int[] tileC;
    /**
     * Single 32 x 32 cells from row 128 of sheet tab, drawn in place of the column cells while a
     * stage clears.
     */
    private static int[] noteTileA;
    private static int[] noteTileB;
    private static int[] noteTileC;
    /**
     * 48 x 12 image drawn at the bottom right while key -7 is accepted.
     */
    private int[] strip;
    /**
     * Step of the main scene: 0 the opening parade, 1, 3 and 5 note stacking, 2 and 4 interludes,
     * 6 the ending. run advances it, and keyPressed can jump to 6.
     */
    private int phase;
    /**
     * Position counter for the current phase. Its meaning and step size depend on the phase, and
     * most phase changes reset it.
     */
    private int progress;
    // set when the figure reaches its stop in phases 1, 3 and 5, and when phase 2's bubbling ends
    private boolean arrived;
    /**
     * Rows filled in the current stack; a stacked pair counts as two. Three or more clears the
     * stage.
     */
    private int notesPlaced;
    /**
     * leftLane and rightLane hold lane codes 1, 3 or 5 for the two halves of the falling pair.
     * Once chosen, at least one of them equals the current phase.
     */
    private int leftLane;
    private int rightLane;
    /**
     * True when both halves match the phase, so the pair is drawn as two cells, one above the
     * other.
     */
    private boolean stacked;
    /**
     * Set once three rows are filled. The rows then slide away, and the phase ends when progress
     * passes 164.
     */
    private boolean stageClear = false;
    /**
     * x of the falling pair: 110 when its left half matches the phase, otherwise 78. paint places
     * stored rows by the same rule.
     */
    private int noteX;
    private int[] placedLeft;
    private int[] placedRight;
    /**
     * Counts 0 to 6. Sparks grow and rise only on the tick where it wraps to 0.
     */
    private int sparkTick;
    private int introTimer;
    /**
     * stage3Frames, stage5Frames and stage1Frames each hold three 32 x 32 animation frames 1024
     * pixels apart, loaded by loadTiles. stage1Frames serves phases 0 and 1, stage3Frames phases 2
     * and 3, and stage5Frames phase 5.
     */
    private static int[] stage3Frames;
    private static int[] stage5Frames;
    private static int[] stage1Frames;
    /**
     * Asks paint to draw a one-time background: the intro picture in scene 0, or the ending art in
     * phase 6.
     */
    private boolean needsBackdrop;
    /**
     * Animation frame index from 0 to 2 in most phases, used as the draw offset 1024 * animStep or
     * 6400 * animStep. In phase 2 it counts bubbling steps, and in phase 6 it counts ticks of the
     * ending.
     */
    private int animStep;
    /**
     * Together with tickLimit, lets phases 3 and 5 change animation frame only once every three
     * paints.
     */
    private int tickCounter;
    private int tickLimit = 3;
    private static Random rng;
    /**
     * Rise speed given to the last bubble; each new bubble gets a different one.
     */
    private int lastBubbleSpeed;
    /**
     * x of the last small bubble. A new small bubble within 3 px of it is skipped.
     */
    private int lastBubbleX;
    /**
     * Added to every bubble's x when it is drawn.
     */
    private byte bubbleOffsetX = 0;
    /**
     * Set by halt. Once it is true, run, paint and setState queue nothing more.
     */
    private boolean stopped;
    private long lastFrameTime;
    /**
     * Current MIDI player, replaced by playMusic and released by stopMusic.
     */
    Player player;
    VolumeControl volume;
    /**
     * Level read from the record store, or 100 when none can be read. A value of 0 makes playMusic
     * do nothing.
     */
    int musicVolume;
    /**
     * True when the record store could not be read. While it is true, the bottom strip is hidden
     * and key -7 is ignored.
     */
    private boolean firstRun;
    /**
     * Sprites cut from sheet bu in the first paint: an 8 x 8 spark, a 12 x 12 small bubble, a 16 x
     * 16 bubble and a 32 x 32 large bubble.
     */
    private int[] sparkSprite;
    private int[] smallBubble;
    private int[] bubbleSprite;
    private int[] largeBubble;

    /**
     * Switches to the scene named by target and queues run unless halted. A current of 0 drops the
     * loaded sheet first. Target 0 sets up the intro. Target 1 resets the note rows, sparks and
     * bubbles and starts scene 1, keeping phase and progress as they are. Any other target returns
     * without queuing.
     */
    private void setState(int current, int target) {
        if (current == 0) {
            spriteSheet = null;
        }

        if (target == 0) {
            needsBackdrop = true;
            // The intro counts introTimer down from 88. It sleeps at 85, assets load in the paint at
            // 50, and the scene switches at 49.
            introTimer = 88;
            active = true;
            scene = 0;
            if (stopped) {
                return;
            }
        } else {
            if (target != 1) {
                return;
            }
            // Five rows of placed note pairs, each row's left and right lane, with -1 meaning empty.
            placedLeft = new int[5];
            placedRight = new int[5];
            scratch = new int[1024];
            for (int i = 0; i < 5; i++) {
                placedLeft[i] = -1;
                placedRight[i] = -1;
            }
            for (int j = 0; j < 10; j++) {
                // Marks all ten spark slots free.
                sparkX[j] = -1;
                sparkY[j] = -1;
                sparkRadius[j] = -1;
                sparkAngle[j] = -1;
                sparkTurn[j] = -1;
            }
            // spawnBubble only takes slots whose x is -1, and the array starts as zeros, so every
            // slot must be cleared here before scene 1 runs.
            clearBubbles();
            needsBackdrop = true;
            animStep = 0;
            arrived = false;
            active = true;
            scene = 1;
            if (stopped) {
                return;
            }
        }
        // Starts the frame loop. From here on, each paint queues the next run.
        display.callSerially(this);
    }

    /**
     * Only sets stopped. A run already queued still executes, but no later call queues another.
     */
    public final void halt() {
        stopped = true;
    }

    /**
     * Advances the sequence by one step and asks for a repaint. If called less than 30 ms after
     * the last step, it only queues itself again, so steps happen at most about 33 times a second.
     * When active is false it does nothing and queues nothing; the paint that cleared active
     * queues the next run when it finishes.
     */
    public final void run() {
        long now = System.currentTimeMillis();
        if (now - lastFrameTime < 30L) {
            if (!stopped) {
                display.callSerially(this);
            }
            return;
        }
        lastFrameTime = now;
        // Each branch ends in one full-screen repaint, except the scene switches, which queue run
        // through setState, and the ending's exit.
        if (active) {
            if (scene == 0) {
                // phase 6 is the ending. When it is reached from the intro, the main scene
                // starts directly.
                if (phase == 6) {
                    needsBackdrop = true;
                    setState(0, 1);
                    return;
                }
                introTimer--;
                if (introTimer == 85) {
                    // Blocks this call for 2.5 s while the intro picture shows. The coloured
                    // squares start only once introTimer is below 85.
                    sleep(2500);
                }

                // Checked after the paint at introTimer 50, which loads every tile and frame used by
                // scene 1.
                if (introTimer == 49) {
                    setState(0, 1);
                    return;
                }
            } else if (scene == 1) {
                boolean leaving = false;
                sparkTick++;
                if (sparkTick == 7) {
                    sparkTick = 0;
                }

                // One tick in four outside phase 2, a small bubble is tried at the bottom edge at
                // a random x from 0 to 239.
                if (phase != 2 && randomInt(4) == 0) {
                    spawnBubble(randomInt(240), 320, false);
                }

                if (phase == 0) {
                    // Cycles animStep 0, 1, 2 for the parade frames.
                    animStep++;
                    if (animStep == 3) {
                        animStep = 0;
                    }

                    // Phase 0 slides the intro art right by 4 px per tick. At 409 the first
                    // falling-note phase starts with progress at -16.
                    progress += 4;
                    if (progress >= 409) {
                        // At -16 the phase 1 figure, drawn at x 224 - progress, starts at x 240,
                        // just past the right edge.
                        progress = -16;
                        phase = 1;
                        notesPlaced = 0;
                        arrived = false;
                    }
                } else if (phase == 1 || phase == 3 || phase == 5) {
                    // Outside phase 3, the approach slows once progress passes 52: by 2 per tick
                    // below 96, then by 1. This is what eases the character to its stop.
                    if (progress >= 52 && phase != 3 && !arrived) {
                        if (progress < 96) {
                            progress += 2;
                        } else {
                            progress++;
                        }
                    } else {
                        progress += 4;
                    }

                    if (!stageClear) {
                        // These equality tests depend on the step sizes. From -16, steps of 4 hit
                        // 52, steps of 2 then hit 96, and steps of 1 reach 114. Phase 3 counts 0,
                        // 4, ... 48. After arrival, progress is reset and serves as the falling
                        // pair's y.
                        if ((progress == 114 && phase != 3) || (progress == 48 && phase == 3)) {
                            if (!arrived) {
                                arrived = true;
                                progress = -64;
                                // Draws lane codes from 1, 3 and 5 until at least one half matches
                                // the phase. For example, in phase 3 a draw of 5 and 3 ends the
                                // loop with the right half matching. The loop is skipped when the
                                // lanes kept from earlier already contain the phase.
                                while (rightLane != phase && leftLane != phase) {
                                    leftLane = 2 * randomInt(3) + 1;
                                    rightLane = 2 * randomInt(3) + 1;
                                }
                                // Both halves matching makes a stacked pair, which lands one row
                                // higher.
                                if (rightLane == phase && leftLane == phase) {
                                    stacked = true;
                                    progress = -64;
                                }
                                // noteX puts the matching half at x 110: either the left half sits
                                // there, or the pair shifts to 78 so that its right half, at noteX
                                // + 32, lands on 110.
                                if (leftLane == phase) {
                                    noteX = 110;
                                } else {
                                    noteX = 78;
                                }
                            }
                        }

                        // While arrived, progress steps by 4 from -64 and is the falling pair's y.
                        if (arrived) {
                            int baseY = 128;
                            if (phase == 3) {
                                baseY += 4;
                            }
                            // A pair lands when progress reaches its row height. That is baseY
                            // minus 32 per row already filled, and a stacked pair sits one extra
                            // row (32 px) higher. For example, with notesPlaced 1 and no stack,
                            // the pair lands at 128 - 32 = 96.
                            if ((progress == baseY - 32 * notesPlaced && !stacked)
                                    || (progress == baseY - 32 - 32 * notesPlaced && stacked)) {
                                // A stacked pair fills two rows, and it is stored at the index of
                                // its second row. The slot before it stays -1, and paint skips it.
                                notesPlaced++;
                                if (stacked) {
                                    notesPlaced++;
                                }
                                // The next pair starts falling from -64 at once.
                                progress = -64;
                                stacked = false;
                                placedLeft[notesPlaced - 1] = leftLane;
                                placedRight[notesPlaced - 1] = rightLane;
                                // Setting both lanes to -1 forces the loop below to draw a fresh
                                // pair.
                                leftLane = -1;
                                rightLane = -1;
                                while (rightLane != phase && leftLane != phase) {
                                    leftLane = 2 * randomInt(3) + 1;
                                    rightLane = 2 * randomInt(3) + 1;
                                }
                                if (rightLane == phase && leftLane == phase) {
                                    stacked = true;
                                    progress = -64;
                                }
                                if (leftLane == phase) {
                                    noteX = 110;
                                } else {
                                    noteX = 78;
                                }

                                // In phase 3 the first landed pair ends the phase at once. Phase 4
                                // starts with four large bubbles and progress at -128, and the face
                                // image is released.
                                if (phase == 3) {
                                    phase = 4;
                                    spawnLargeBubble(126, 262);
                                    spawnLargeBubble(94, 262);
                                    spawnLargeBubble(126, 294);
                                    spawnLargeBubble(94, 294);
                                    progress = -128;
                                    faceImage = null;
                                    for (int j = 0; j < 5; j++) {
                                        placedLeft[j] = -1;
                                        placedRight[j] = -1;
                                    }
                                    notesPlaced = 0;
                                    arrived = false;
                                    stageClear = false;
                                    stacked = false;
                                }
                            }
                        }

                        // Reached with notesPlaced at 3, or 4 when a stacked pair lands on two
                        // rows. progress restarts at 0 so the clearing rows slide from where they
                        // rest. The four large bubbles start in a column at x 110; with startY 106
                        // they sit at y 202, 170, 138 and 106.
                        if (notesPlaced >= 3) {
                            progress = 0;
                            stageClear = true;
                            int startY = 106;
                            if (phase == 3) {
                                startY = 308;
                            }
                            for (int k = 0; k < 4; k++) {
                                spawnLargeBubble(110, startY - 32 * k + 96);
                            }
                        }
                    }

                    // Clearing lasts until progress passes 164, which takes 42 ticks of 4 from 0.
                    // The next phase then starts with empty rows and no pair.
                    if (stageClear && progress > 164) {
                        phase++;
                        progress = 0;
                        for (int j = 0; j < 5; j++) {
                            placedLeft[j] = -1;
                            placedRight[j] = -1;
                        }
                        // Leaving phase 1 frees the parade frames in lipidImage. Leaving phase 5
                        // for 6 asks paint to load the ending art.
                        if (phase == 2) {
                            lipidImage = null;
                        } else if (phase == 6) {
                            needsBackdrop = true;
                            progress = 0;
                            animStep = 0;
                        }
                        notesPlaced = 0;
                        arrived = false;
                        stageClear = false;
                        stacked = false;
                    }
                } else {
                    if (phase == 2) {
                        // While the bubbling runs, paint sets progress back to 64 every frame, so
                        // the climb toward 240 resumes only after paint sets arrived.
                        progress += 2;
                        // Phase 2 runs 120 ticks (progress 0 to 240 by 2) before phase 3.
                        if (progress >= 240) {
                            phase = 3;
                            progress = 0;
                            arrived = false;
                        }
                    } else if (phase == 4) {
                        progress += 4;
                        // Phase 4 ends after progress passes 768, about 224 ticks from its start at
                        // -128.
                        if (progress > 768) {
                            progress = 0;
                            phase = 5;
                        }
                    } else if (phase == 6) {
                        animStep++;
                        progress++;
                        // animStep counts ticks in the ending. At 200 every art buffer is
                        // dropped and the title screen is shown. paint drops the 'leaving' frame
                        // and returns before repainting.
                        if (animStep == 200) {
                            leaving = true;
                            placedLeft = null;
                            placedRight = null;
                            tileA = null;
                            tileB = null;
                            tileC = null;
                            noteTileA = null;
                            noteTileB = null;
                            noteTileC = null;
                            stage3Frames = null;
                            stage5Frames = null;
                            stage1Frames = null;
                            strip = null;
                            faceImage = null;
                            lipidImage = null;
                            nameBanner = null;
                            display.setCurrent(new TitleScreen());
                        }
                    }
                }

                // Bubbles are freed once they rise above y 0, or above y -90 in the ending.
                if (phase != 6) {
                    moveBubbles(0);
                } else {
                    moveBubbles(-90);
                }

                // Each live spark turns by sparkTurn degrees per tick, wrapped into 0 to 359.
                // Every seventh tick its circle widens by 1 px and its anchor moves up 4 px.
                for (int j = 0; j < 10; j++) {
                    if (sparkX[j] != -1) {
                        sparkAngle[j] += sparkTurn[j];
                        if (sparkAngle[j] < 0) {
                            sparkAngle[j] += 360;
                        } else if (sparkAngle[j] >= 360) {
                            sparkAngle[j] -= 360;
                        }

                        if (sparkTick == 0) {
                            sparkRadius[j]++;
                            sparkY[j] -= 4;
                        }

                        // The spark sits at its radius along its angle from the anchor. Dividing
                        // by 1000 undoes the cosine scale. cos(90 - a) gives the sine.
                        int x = sparkX[j] + sparkRadius[j] * cos(sparkAngle[j]) / 1000;
                        int y = sparkY[j] + sparkRadius[j] * cos(90 - sparkAngle[j]) / 1000;

                        // A spark that has grown past radius 50 turns into a bubble at its spot.
                        // One that leaves the box 0 to 128 on either axis is freed. Any other
                        // spark keeps its slot.
                        if (sparkRadius[j] > 50) {
                            spawnBubble(x, y, false);
                        } else if (x >= 0 && x <= 128 && y >= 0 && y <= 128) {
                            continue;
                        }
                        sparkX[j] = -1;
                        sparkY[j] = -1;
                        sparkRadius[j] = -1;
                        sparkAngle[j] = -1;
                        sparkTurn[j] = -1;
                    }
                }
                if (leaving) {
                    return;
                }
            } else {
                return;
            }
            // Asks for the whole 240 x 320 screen; paint then queues the next run.
            repaint(0, 0, 240, 320);
        }
    }

    /**
     * Replaces any current player with a MIDI player for the given resource, set to musicVolume.
     * With musicVolume 0 nothing changes, and a player already running keeps playing. Any failure
     * is swallowed, which can leave player null.
     */
    private void playMusic(String file) {
        if (musicVolume == 0) {
            return;
        }
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
            player = null;

            // A missing resource gives a null stream. createPlayer then throws, the catch ends the
            // call, and no music plays.
            InputStream stream = getClass().getResourceAsStream(file);

            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            // The track is set to play 1000 times in a row.
            player.setLoopCount(1000);
            volume = (VolumeControl) player.getControl("VolumeControl");
            volume.setLevel(musicVolume);
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the canvas in full screen, reads the saved music volume, allocates the bubble and
     * spark tables and sprite buffers, starts the first track and enters the intro through
     * setState. Nothing is drawn until the queued run asks for a repaint.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        display = Display.getDisplay(Lifelimit.getInstance());
        needsInit = true;
        active = false;
        ready = false;
        firstRun = true;
        RecordStore store = null;
        try {
            // Opens without creating. When the store does not exist the call throws, and the catch
            // keeps firstRun true with volume 100. Otherwise the leading int of the first
            // enumerated record becomes the volume.
            store = RecordStore.openRecordStore("GEN4", false);
            if (store != null) {
                firstRun = false;
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                byte[] buffer = records.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bais);
                musicVolume = dis.readInt();
                dis.close();
            } else {
                musicVolume = 100;
            }
            // After a successful read, store is set to null, so the second close below throws on
            // null and is ignored. That close only acts on a store left open when reading failed.
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            musicVolume = 100;
        }
        try {
            store.closeRecordStore();
        } catch (Exception e1) {
        }

        rng = new Random();
        // When the platform does not buffer, paint draws into offscreen first.
        if (!isDoubleBuffered()) {
            offscreen = Image.createImage(getWidth(), getHeight());
            doubleBuffered = false;
        }

        // 24 bubble slots. spawnBubble gives slots 0 to 15 to small bubbles and lets big ones use
        // 16 to 19 as well. Slots 20 to 23 are taken only by spawnLargeBubble.
        bubbles = new int[24][4];
        sparkX = new int[10];
        sparkY = new int[10];
        sparkRadius = new int[10];
        sparkAngle = new short[10];
        sparkTurn = new int[10];
        sparkSprite = new int[64];
        smallBubble = new int[144];
        bubbleSprite = new int[256];
        largeBubble = new int[1024];
        instance = this;

        playMusic("/1.mid");

        // A current of -1 leaves spriteSheet alone and enters the intro.
        setState(-1, 0);
    }

    /**
     * Puts a bubble in the first free slot, and does nothing when every slot it may use is taken.
     * Column 2 of the slot picks the sprite: 4 draws the 16 px bubble and anything else the 12 px
     * one. Small bubbles too close in x to the previous one are dropped.
     */
    private void spawnBubble(int x, int y, boolean big) {
        int limit = 16;
        if (big) {
            limit = 20;
        }

        // lastBubbleX is updated only when a slot is found.
        if (Math.abs(x - lastBubbleX) <= 3 && !big) {
            return;
        }

        for (int j = 0; j < limit; j++) {
            if (bubbles[j][0] == -1) {
                bubbles[j][0] = x;
                lastBubbleX = x;
                bubbles[j][1] = y;

                // pick a speed different from the previous bubble
                int speed = lastBubbleSpeed;
                while (speed == lastBubbleSpeed) {
                    speed = randomInt(3) + 2;
                }
                bubbles[j][3] = speed;
                // The type is speed + 1 or speed + 2, so it ranges from 3 to 6. For a small bubble
                // a 4 becomes 3, keeping it on the 12 px sprite: speed 3 with randomInt(2) = 1
                // gives 4, then 3. Big bubbles always get 4.
                bubbles[j][2] = speed - randomInt(2) + 2;
                if (!big && bubbles[j][2] == 4) {
                    bubbles[j][2] = 3;
                }
                if (big) {
                    bubbles[j][2] = 4;
                }
                lastBubbleSpeed = speed;
                return;
            }
        }
    }

    /**
     * Starts a 32 px bubble in the first free slot from 20 to 23, with a new rise speed of 2 to 4.
     * When all four are in use the call is ignored. paint draws these slots with the large sprite.
     */
    private void spawnLargeBubble(int x, int y) {
        for (int i = 20; i < 24; i++) {
            if (bubbles[i][0] == -1) {
                bubbles[i][0] = x;
                bubbles[i][1] = y;

                int speed = lastBubbleSpeed;
                while (speed == lastBubbleSpeed) {
                    speed = randomInt(3) + 2;
                }
                lastBubbleSpeed = speed;
                bubbles[i][3] = speed;
                bubbles[i][2] = 4;
                return;
            }
        }
    }

    /**
     * Clears the alpha byte of each of the first count pixels that equal color, keeping their RGB.
     * The buffers come from Image.getRGB, so every other pixel keeps its alpha, and only the key
     * colour disappears when drawRGB runs with processAlpha true. Most callers pass the buffer's
     * top-left pixel as the key.
     */
    private static void makeTransparent(int color, int[] pixels, int count) {
        for (int i = 0; i < count; i++) {
            if (pixels[i] == color) {
                pixels[i] &= 16777215;
            }
        }
    }

    /**
     * Draws one frame from the state run has set. It clears active so run waits, draws into the
     * offscreen image when the platform lacks double buffering, and at the end sets active and
     * ready and queues run unless halted. Some state also changes here: animation counters in
     * phases 1, 3 and 5, and progress, animStep and arrived during phase 2's bubbling. Art is
     * loaded here the first time, at the end of the intro, and when the ending starts.
     */
    public final void paint(Graphics g) {
        active = false;
        Graphics g2 = null;
        if (!doubleBuffered) {
            g2 = g;
            g = offscreen.getGraphics();
        }

        if (needsInit) {
            loadImage("bu");
            // Sheet bu holds the 16 px bubble at (0, 0), the 12 px bubble at (16, 0), the 8 px
            // spark at (28, 0) and the 32 px bubble at (0, 32). A single key, the bubble sprite's
            // top-left pixel, clears the background of all four.
            spriteSheet.getRGB(bubbleSprite, 0, 16, 0, 0, 16, 16);
            spriteSheet.getRGB(smallBubble, 0, 12, 16, 0, 12, 12);
            spriteSheet.getRGB(sparkSprite, 0, 8, 28, 0, 8, 8);
            spriteSheet.getRGB(largeBubble, 0, 32, 0, 32, 32, 32);
            spriteSheet = null;
            int key = bubbleSprite[0];
            makeTransparent(key, bubbleSprite, 256);
            makeTransparent(key, smallBubble, 144);
            makeTransparent(key, sparkSprite, 64);
            makeTransparent(key, largeBubble, 1024);
            needsInit = false;
        }
        if (scene == 0) {
            // The picture is drawn once. Later intro frames do not clear the screen; they only add
            // squares on top.
            if (needsBackdrop) {
                loadImage("n");
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(spriteSheet, 25, 75, 0);
                needsBackdrop = false;
            }
            if (introTimer < 85) {
                g.setColor(16742152);
                // 400 random 5 x 5 squares per frame, in the fill colour of the main scene, so the
                // picture is covered bit by bit.
                for (int i = 0; i < 400; i++) {
                    g.fillRect(randomInt(235), randomInt(315), 5, 5);
                }
            }
            if (introTimer == 50) {
                loadTiles();
                // Sheet tab holds three 32 x 128 tile columns at x 0, 32 and 64, three 32 x 32
                // note tiles at y 128, and the 48 x 12 strip at y 160.
                loadImage("tab");
                // The tile and note buffers are allocated a little larger than the 4096 and 1024
                // pixels copied into them.
                tileA = new int[4128];
                noteTileA = new int[1056];
                tileB = new int[4128];
                noteTileB = new int[1024];
                tileC = new int[4128];
                noteTileC = new int[1024];
                strip = new int[576];
                spriteSheet.getRGB(strip, 0, 48, 0, 160, 48, 12);
                makeTransparent(strip[0], strip, 576);
                spriteSheet.getRGB(noteTileA, 0, 32, 0, 128, 32, 32);
                makeTransparent(noteTileA[0], noteTileA, 1024);
                spriteSheet.getRGB(noteTileB, 0, 32, 32, 128, 32, 32);
                makeTransparent(noteTileB[0], noteTileB, 1024);
                spriteSheet.getRGB(noteTileC, 0, 32, 64, 128, 32, 32);
                makeTransparent(noteTileC[0], noteTileC, 1024);
                spriteSheet.getRGB(tileA, 0, 32, 0, 0, 32, 128);
                makeTransparent(tileA[0], tileA, 4096);
                spriteSheet.getRGB(tileB, 0, 32, 32, 0, 32, 128);
                makeTransparent(tileB[0], tileB, 4096);
                spriteSheet.getRGB(tileC, 0, 32, 64, 0, 32, 128);
                makeTransparent(tileC[0], tileC, 4096);
                loadImage("mi");
                // Sheet mi has three rows of three 80 x 80 frames. Row 0 goes to nameBanner, row
                // 80 to faceImage and row 160 to lipidImage, with frame j at offset 6400 * j.
                faceImage = new int[19200];
                lipidImage = new int[19200];
                nameBanner = new int[19200];
                for (int j = 0; j < 3; j++) {
                    spriteSheet.getRGB(nameBanner, j * 80 * 80, 80, 80 * j, 0, 80, 80);
                    spriteSheet.getRGB(faceImage, j * 80 * 80, 80, 80 * j, 80, 80, 80);
                    spriteSheet.getRGB(lipidImage, j * 80 * 80, 80, 80 * j, 160, 80, 80);
                }
                makeTransparent(nameBanner[0], nameBanner, 19200);
                makeTransparent(faceImage[0], faceImage, 19200);
                makeTransparent(lipidImage[0], lipidImage, 19200);
            }
        } else if (scene == 1) {
            // The ending art is loaded once: a 187 x 144 picture from face, a 240 x 60 banner from
            // name, and sheet lipid split in two. The lower 99 rows of lipid are drawn straight
            // onto the bottom band at y 221, and the same buffer is then refilled with the top 61
            // rows for the per-frame draw. The face picture's corner colour is the key for both
            // lipid parts.
            if (phase == 6 && needsBackdrop) {
                faceImage = null;
                faceImage = new int[26928];
                loadImage("face");
                spriteSheet.getRGB(faceImage, 0, 187, 0, 0, 187, 144);
                int key = faceImage[0];
                makeTransparent(faceImage[0], faceImage, 26928);
                nameBanner = new int[14400];
                loadImage("name");
                spriteSheet.getRGB(nameBanner, 0, 240, 0, 0, 240, 60);
                makeTransparent(nameBanner[0], nameBanner, 14400);
                lipidImage = null;
                lipidImage = new int[23760];
                loadImage("lipid");
                spriteSheet.getRGB(lipidImage, 0, 240, 0, 61, 240, 99);
                makeTransparent(key, lipidImage, 23760);
                g.setColor(16742152);
                g.fillRect(0, 221, 240, 99);
                g.drawRGB(lipidImage, 0, 240, 0, 221, 240, 99, true);
                spriteSheet.getRGB(lipidImage, 0, 240, 0, 0, 240, 61);
                makeTransparent(key, lipidImage, 14640);
                needsBackdrop = false;
            }
            // In the ending only rows 0 to 220 are refilled each frame. The bottom band is drawn
            // just once, above.
            g.setColor(16742152);
            if (phase != 6) {
                g.fillRect(0, 0, 240, 320);
            } else {
                g.fillRect(0, 0, 240, 221);
            }

            // Slots 0 to 19 are drawn here when above y 0, except in the ending, which draws its
            // own. Slots 20 to 23 are drawn later, over the figures, in phases 1 to 5.
            for (int i = 0; i < 20; i++) {
                if (bubbles[i][0] != -1 && bubbles[i][1] > 0 && phase != 6) {
                    if (bubbles[i][2] == 4) {
                        g.drawRGB(bubbleSprite, 0, 16, bubbles[i][0] + bubbleOffsetX, bubbles[i][1], 16, 16, true);
                    } else {
                        g.drawRGB(smallBubble, 0, 12, bubbles[i][0] + bubbleOffsetX, bubbles[i][1], 12, 12, true);
                    }
                }
            }
            if (phase == 0) {
                // Spark positions use the same circle formula as run.
                for (int i = 0; i < 10; i++) {
                    if (sparkX[i] != -1) {
                        g.drawRGB(sparkSprite, 0, 8, sparkX[i] + sparkRadius[i] * cos(sparkAngle[i]) / 1000,
                                sparkY[i] + sparkRadius[i] * cos(90 - sparkAngle[i]) / 1000, 8, 8, true);
                    }
                }
            }
            if (phase == 0) {
                if (animStep == 3) {
                    animStep = 0;
                }
                // The intro art bobs up and down: cos(progress * 4) / 70 gives up to ±14 px around
                // y 106.
                int y = 106 + cos(progress * 4) / 70;
                if (progress >= 0) {
                    g.drawRGB(lipidImage, animStep * 80 * 80, 80, progress, y, 80, 80, true);
                } else {
                    // While x is negative, drawing starts -progress columns into the frame with a
                    // narrower width. This keeps drawRGB from going left of the screen.
                    g.drawRGB(lipidImage, animStep * 80 * 80 - progress, 80, 0, y, 80 + progress, 80, true);
                }

                // Six smaller figures follow the big one in three pairs, each a fixed distance
                // behind progress: 55 and 125, 90 and 170, 35 and 90 px. Each has its own bob. A
                // figure is drawn whole when its x is 0 or more, and clipped at the left edge
                // while x is between -31 and -1.
                for (int k = 0; k < 2; k++) {
                    if (progress - 55 - 70 * k >= 0) {
                        g.drawRGB(stage1Frames, 1024 * animStep, 32, progress - 55 - 70 * k,
                                75 + cos((progress - 20) / 2) / 90 + 76, 32, 32, true);
                    } else if (progress - 55 - 70 * k > -32) {
                        g.drawRGB(stage1Frames, 1024 * animStep - (progress - 55 - 70 * k), 32, 0,
                                75 + cos((progress - 20) / 2) / 90 + 76, 32 + (progress - 55 - 70 * k), 32, true);
                    }
                    if (progress - 90 - 80 * k >= 0) {
                        g.drawRGB(stage1Frames, 1024 * animStep, 32, progress - 90 - 80 * k,
                                65 - 10 * k + cos((progress - 60) * 2 - 45 * k) / (110 - 50 * k) + 76, 32, 32, true);
                    } else if (progress - 90 - 80 * k > -32) {
                        g.drawRGB(stage1Frames, 1024 * animStep - (progress - 90 - 80 * k), 32, 0,
                                65 - 10 * k + cos((progress - 60) * 2 - 45 * k) / (110 - 50 * k) + 76,
                                32 + (progress - 90 - 80 * k), 32, true);
                    }
                    if (progress - 35 - 55 * k >= 0) {
                        g.drawRGB(stage1Frames, 1024 * animStep, 32, progress - 35 - 55 * k,
                                19 + cos(progress - 45 - 30 * k) / 120 + 76, 32, 32, true);
                    } else if (progress - 35 - 55 * k > -32) {
                        g.drawRGB(stage1Frames, 1024 * animStep - (progress - 35 - 55 * k), 32, 0,
                                19 + cos(progress - 45 - 30 * k) / 120 + 76, 32 + progress - 35 - 55 * k, 32, true);
                    }
                }
            } else if (phase == 1 || phase == 3 || phase == 5) {
                // Phase 1 steps animStep on every paint. Phases 3 and 5 step it only when
                // tickCounter is 0; tickCounter then counts 1, 2, 3 and wraps, so the step comes
                // once every three paints. In phase 5, frame 0 is left only on a 1-in-5 roll.
                if (phase != 1 && tickCounter != 0) {
                    tickCounter++;
                    if (tickCounter >= tickLimit) {
                        tickCounter = 0;
                    }
                } else {
                    if (phase != 5 || animStep != 0 || randomInt(5) == 1) {
                        animStep++;
                    }
                    if (animStep == 3) {
                        animStep = 0;
                    }
                    tickCounter++;
                }
                if (!stageClear) {
                    // Before arriving, the figure enters from the right in phase 1 (x 224 -
                    // progress), from the bottom in phase 3 (y 320 - progress) and from the left
                    // in phase 5 (x progress - 4). After arriving it stands still, and phase 3
                    // shows two figures one frame apart.
                    if (phase == 1) {
                        if (!arrived) {
                            g.drawRGB(stage1Frames, 1024 * animStep, 32, 224 - progress, 160, 32, 32, true);
                        } else {
                            g.drawRGB(stage1Frames, 1024 * animStep, 32, 110, 160, 32, 32, true);
                        }
                    }
                    if (phase == 3) {
                        if (!arrived) {
                            g.drawRGB(stage3Frames, 1024 * animStep, 32, 96, 320 - progress, 32, 32, true);
                        } else {
                            g.drawRGB(stage3Frames, 1024 * animStep, 32, 120, 272, 32, 32, true);
                            g.drawRGB(stage3Frames, 1024 * ((animStep + 2) % 3), 32, 88, 272, 32, 32, true);
                        }
                    }
                    if (phase == 5) {
                        if (!arrived) {
                            if (progress < 0) {
                                // For progress below 0, a left-clipped slice 16 + progress wide is
                                // drawn at x 0.
                                g.drawRGB(stage5Frames, 1024 * animStep - progress - 4, 32, 0, 160, 16 + progress,
                                        32, true);
                            } else {
                                g.drawRGB(stage5Frames, 1024 * animStep, 32, progress - 4, 160, 32, 32, true);
                            }
                        } else {
                            g.drawRGB(stage5Frames, 1024 * animStep, 32, 110, 160, 32, 32, true);
                        }
                    }
                }

                // the falling note pair
                int row = 0;
                if (phase == 3 && arrived) {
                    int clip = 0;
                    // In phase 3 the pair falls from progress + 182 and stops at 240.
                    int top = progress + 192 - 10;
                    if (top > 240) {
                        top = 240;
                    }
                    if (top < 0) {
                        clip = top;
                    }
                    // A negative top would draw clip fewer rows from y 0, with the offset skipping
                    // -clip rows of the cell. In phase 3 the pair always uses tileB: cell 3 on the
                    // left at x 88 and cell 1 on the right at x 120.
                    g.drawRGB(tileB, 3072 - 32 * clip, 32, 88, top - clip, 32, 32 + clip, true);
                    g.drawRGB(tileB, 1024 - 32 * clip, 32, 120, top - clip, 32, 32 + clip, true);
                } else if (!stacked && arrived && !stageClear) {
                    // An unstacked pair draws cell 3 of the left lane's column at noteX and cell 1
                    // of the right lane's column at noteX + 32, at y progress. While progress is
                    // between -31 and 0, clip is negative and the top rows are skipped. For
                    // progress -10 the draw starts 320 pixels into the cell, is 22 rows tall, and
                    // sits at y 0.
                    int clip = 0;
                    if (progress > -32) {
                        if (progress <= 0) {
                            clip = progress;
                        }
                        if (leftLane == 5) {
                            g.drawRGB(tileA, 3072 - 32 * clip, 32, noteX, progress - clip, 32, 32 + clip, true);
                        } else if (leftLane == 3) {
                            g.drawRGB(tileB, 3072 - 32 * clip, 32, noteX, progress - clip, 32, 32 + clip, true);
                        } else if (leftLane == 1) {
                            g.drawRGB(tileC, 3072 - 32 * clip, 32, noteX, progress - clip, 32, 32 + clip, true);
                        }
                        if (rightLane == 5) {
                            g.drawRGB(tileA, 1024 - 32 * clip, 32, noteX + 32, progress - clip, 32, 32 + clip,
                                    true);
                        } else if (rightLane == 3) {
                            g.drawRGB(tileB, 1024 - 32 * clip, 32, noteX + 32, progress - clip, 32, 32 + clip,
                                    true);
                        } else if (rightLane == 1) {
                            g.drawRGB(tileC, 1024 - 32 * clip, 32, noteX + 32, progress - clip, 32, 32 + clip,
                                    true);
                        }
                    }
                } else if (stacked && arrived && !stageClear) {
                    // A stacked pair reaches this branch only in phases 1 and 5, because phase 3
                    // takes the branch above, so only lanes 5 and 1 are handled. The upper cell 0
                    // is drawn at progress and the lower cell 2 at progress + 32. When the upper
                    // cell is partly above the screen, its visible rows are copied into scratch
                    // first.
                    if (progress > -32) {
                        if (progress < 0) {
                            if (leftLane == 5) {
                                System.arraycopy(tileA, -progress * 32, scratch, 0, 32 * (32 + progress));
                            }
                            if (leftLane == 1) {
                                System.arraycopy(tileC, -progress * 32, scratch, 0, 32 * (32 + progress));
                            }
                            g.drawRGB(scratch, 0, 32, noteX, 0, 32, 32 + progress, true);
                        } else if (leftLane == 5) {
                            g.drawRGB(tileA, 0, 32, noteX, progress, 32, 32, true);
                        } else if (leftLane == 1) {
                            g.drawRGB(tileC, 0, 32, noteX, progress, 32, 32, true);
                        }
                    }
                    int clip = 0;
                    if (progress + 32 > -32) {
                        if (progress + 32 <= 0) {
                            clip = progress + 32;
                        }
                        if (rightLane == 5) {
                            g.drawRGB(tileA, 2048 - 32 * clip, 32, noteX, progress + 32 - clip, 32, 32 + clip, true);
                        } else if (rightLane == 1) {
                            g.drawRGB(tileC, 2048 - 32 * clip, 32, noteX, progress + 32 - clip, 32, 32 + clip, true);
                        }
                    }
                }

                // notes already placed
                for (int n = 0; n < 5; n++) {
                    // row counts the rows already drawn below. Each plain pair adds one and each
                    // stacked pair two, while -1 slots add nothing, so row matches notesPlaced at
                    // landing time.
                    if (placedLeft[n] != -1) {
                        // Uses the noteX rule, so a stored row lines up with the pair that fell
                        // there.
                        int x = placedLeft[n] == phase ? 110 : 78;
                        int baseY = 128;
                        if (phase == 3) {
                            baseY += 4;
                        }
                        // A plain row sits at baseY - 32 * row. A stacked row puts cell 0 one row
                        // higher and cell 2 at the row itself, both at x. For example, a pair
                        // stored after one plain row in phase 1 is drawn at 128 - 32 = 96, the
                        // same height at which run landed it.
                        if (placedLeft[n] != placedRight[n] && arrived && !stageClear) {
                            if (placedLeft[n] == 5) {
                                g.drawRGB(tileA, 3072, 32, x, baseY - 32 * row, 32, 32, true);
                            } else if (placedLeft[n] == 3) {
                                g.drawRGB(tileB, 3072, 32, x, baseY - 32 * row, 32, 32, true);
                            } else if (placedLeft[n] == 1) {
                                g.drawRGB(tileC, 3072, 32, x, baseY - 32 * row, 32, 32, true);
                            }
                            if (placedRight[n] == 5) {
                                g.drawRGB(tileA, 1024, 32, x + 32, baseY - 32 * row, 32, 32, true);
                            } else if (placedRight[n] == 3) {
                                g.drawRGB(tileB, 1024, 32, x + 32, baseY - 32 * row, 32, 32, true);
                            } else if (placedRight[n] == 1) {
                                g.drawRGB(tileC, 1024, 32, x + 32, baseY - 32 * row, 32, 32, true);
                            }
                            row++;
                        } else if (placedLeft[n] == placedRight[n] && arrived && !stageClear) {
                            if (placedLeft[n] == 5) {
                                g.drawRGB(tileA, 0, 32, x, baseY - 32 - 32 * row, 32, 32, true);
                            } else if (placedLeft[n] == 3) {
                                g.drawRGB(tileB, 0, 32, x, baseY - 32 - 32 * row, 32, 32, true);
                            } else if (placedLeft[n] == 1) {
                                g.drawRGB(tileC, 0, 32, x, baseY - 32 - 32 * row, 32, 32, true);
                            }
                            if (placedRight[n] == 5) {
                                g.drawRGB(tileA, 2048, 32, x, baseY - 32 * row, 32, 32, true);
                            } else if (placedRight[n] == 3) {
                                g.drawRGB(tileB, 2048, 32, x, baseY - 32 * row, 32, 32, true);
                            } else if (placedRight[n] == 1) {
                                g.drawRGB(tileC, 2048, 32, x, baseY - 32 * row, 32, 32, true);
                            }
                            row += 2;
                        }
                    }
                }
                if (stageClear) {
                    // row is still 0 here, because the loop above draws nothing while stageClear
                    // is set.
                    for (int n = 0; n < 5; n++) {
                        if (placedLeft[n] != -1) {
                            int x = placedLeft[n] == phase ? 110 : 78;
                            int baseY = 128;
                            if (phase == 3) {
                                // While clearing, the rows slide by 2 px per tick of progress.
                                // Parts that match the phase lane are left out.
                                baseY += 44;
                            }
                            if (placedLeft[n] != placedRight[n] && arrived) {
                                if (placedLeft[n] == 5 && phase != 5) {
                                    g.drawRGB(noteTileA, 0, 32, x, baseY - 32 * row + 2 * progress, 32, 32, true);
                                } else if (placedLeft[n] == 3 && phase != 3) {
                                    g.drawRGB(noteTileB, 0, 32, x, baseY - 32 * row + 2 * progress, 32, 32, true);
                                } else if (placedLeft[n] == 1 && phase != 1) {
                                    g.drawRGB(noteTileC, 0, 32, x, baseY - 32 * row + 2 * progress, 32, 32, true);
                                }
                                if (placedRight[n] == 5 && phase != 5) {
                                    g.drawRGB(noteTileA, 0, 32, x + 32, baseY - 32 * row + 2 * progress, 32, 32,
                                            true);
                                } else if (placedRight[n] == 3 && phase != 3) {
                                    g.drawRGB(noteTileB, 0, 32, x + 32, baseY - 32 * row + 2 * progress, 32, 32,
                                            true);
                                } else if (placedRight[n] == 1 && phase != 1) {
                                    g.drawRGB(noteTileC, 0, 32, x + 32, baseY - 32 * row + 2 * progress, 32, 32,
                                            true);
                                }
                                row++;
                            } else if (placedLeft[n] == placedRight[n] && arrived) {
                                if (placedLeft[n] == 5 && phase != 5) {
                                    g.drawRGB(noteTileA, 0, 32, x, baseY - 32 - 32 * row + 2 * progress, 32, 32,
                                            true);
                                } else if (placedLeft[n] == 3 && phase != 3) {
                                    g.drawRGB(noteTileB, 0, 32, x, baseY - 32 - 32 * row + 2 * progress, 32, 32,
                                            true);
                                } else if (placedLeft[n] == 1 && phase != 1) {
                                    g.drawRGB(noteTileC, 0, 32, x, baseY - 32 - 32 * row + 2 * progress, 32, 32,
                                            true);
                                }
                                if (placedRight[n] == 5 && phase != 5) {
                                    g.drawRGB(noteTileA, 0, 32, x, baseY - 32 * row + 2 * progress, 32, 32, true);
                                } else if (placedRight[n] == 3 && phase != 3) {
                                    g.drawRGB(noteTileB, 0, 32, x, baseY - 32 * row + 2 * progress, 32, 32, true);
                                } else if (placedRight[n] == 1 && phase != 1) {
                                    g.drawRGB(noteTileC, 0, 32, x, baseY - 32 * row + 2 * progress, 32, 32, true);
                                }
                                row += 2;
                            }
                        }
                    }
                }
                // Large bubbles are drawn last so they pass over the stack.
                for (int i = 20; i < 24; i++) {
                    if (bubbles[i][1] > 0) {
                        g.drawRGB(largeBubble, 0, 32, bubbles[i][0] + bubbleOffsetX, bubbles[i][1], 32, 32, true);
                    }
                }
            } else if (phase == 2) {
                // Until progress reaches 64, the six figures and face frame 2 rise from the
                // bottom. Odd entries rise 1 px per unit of progress, and even ones 2 px from a
                // lower start.
                if (progress < 64) {
                    for (int i = 1; i < 6; i += 2) {
                        if (laneOffsets[i] >= 0) {
                            g.drawRGB(stage3Frames, 0, 32, laneOffsets[i], 320 - progress + laneOffsets[6 + i] - 4,
                                    32, 32, true);
                        } else {
                            g.drawRGB(stage3Frames, -laneOffsets[i], 32, 0, 320 - progress + laneOffsets[6 + i] - 4,
                                    32 + laneOffsets[i], 32, true);
                        }
                    }
                    for (int i = 0; i < 6; i += 2) {
                        if (laneOffsets[i] >= 0) {
                            g.drawRGB(stage3Frames, 0, 32, laneOffsets[i],
                                    350 - 2 * progress + 2 * laneOffsets[6 + i] - 4, 32, 32, true);
                        } else {
                            g.drawRGB(stage3Frames, -laneOffsets[i], 32, 0,
                                    350 - 2 * progress + 2 * laneOffsets[6 + i] - 4, 32 + laneOffsets[i], 32, true);
                        }
                    }
                    g.drawRGB(faceImage, 12800, 80, 100, 320 - progress, 80, 80, true);
                } else if (progress <= 66 && !arrived) {
                    animStep++;
                    progress = 64;
                    int lane = randomInt(6);
                    int x = laneOffsets[lane] + 12;
                    if (lane == 0) {
                        spawnBubble(x, 294, true);
                    } else if (lane == 1) {
                        spawnBubble(x, 296, true);
                    } else if (lane == 2) {
                        spawnBubble(x, 288, true);
                    } else if (lane == 3) {
                        spawnBubble(x, 295, true);
                    } else if (lane == 4) {
                        spawnBubble(x, 295, true);
                    } else {
                        spawnBubble(45, 305, true);
                    }
                    // animStep picks the frame: odd steps up to 7 show frame 1, steps 0, 2 and 6
                    // show frame 0, and step 4 and steps from 8 onward show frame 2.
                    int frame = animStep;
                    if (frame != 1 && frame != 3 && frame != 5 && frame != 7) {
                        if (frame != 2 && frame != 6) {
                            if (frame == 4) {
                                frame = 2;
                                // Some steps place a big bubble directly in slot animStep, which
                                // overwrites whatever was in that slot.
                                bubbles[animStep][0] = 107 + randomInt(40);
                                bubbles[animStep][1] = 280 - randomInt(25);
                                bubbles[animStep][2] = 4;
                                bubbles[animStep][3] = 2 + randomInt(3);
                            } else if (frame >= 8 && frame <= 13) {
                                frame = 2;
                                if (randomInt(2) == 0) {
                                    bubbles[animStep][0] = 107 + randomInt(40);
                                    bubbles[animStep][1] = 280 - randomInt(20);
                                    bubbles[animStep][2] = 4;
                                    bubbles[animStep][3] = 2 + randomInt(3);
                                }
                            } else if (frame >= 13) {
                                frame = 2;
                                animStep = 2;
                                arrived = true;
                                progress = 64;
                            }
                        } else {
                            frame = 0;
                        }
                    } else {
                        frame = 1;
                        bubbles[animStep][0] = 107 + randomInt(40);
                        bubbles[animStep][1] = 280 - randomInt(25);
                        bubbles[animStep][2] = 4;
                        bubbles[animStep][3] = 2 + randomInt(3);
                    }
                    g.drawRGB(faceImage, frame * 6400, 80, 100, 320 - progress, 80, 80, true);
                    for (int j = 1; j < 6; j += 2) {
                        if (laneOffsets[j] >= 0) {
                            g.drawRGB(stage3Frames, 1024 * frame, 32, laneOffsets[j],
                                    progress + laneOffsets[j + 6] + 192 - 4, 32, 32, true);
                        } else {
                            g.drawRGB(stage3Frames, 1024 * frame - laneOffsets[j], 32, 0,
                                    progress + laneOffsets[j + 6] + 192 - 4, 32 + laneOffsets[j], 32, true);
                        }
                    }
                    for (int j = 0; j < 6; j += 2) {
                        if (laneOffsets[j] >= 0) {
                            g.drawRGB(stage3Frames, 1024 * frame, 32, laneOffsets[j],
                                    -16 + progress + laneOffsets[j + 6] + 192 - 4, 32, 32, true);
                        } else {
                            g.drawRGB(stage3Frames, 1024 * frame - laneOffsets[j], 32, 0,
                                    -16 + progress + laneOffsets[j + 6] + 192 - 4, 32 + laneOffsets[j], 32, true);
                        }
                    }
                } else {
                    // After the bubbling, the group sinks back as progress climbs from 64 to 240.
                    // The odd figures and the face use formulas equal to the rising ones at 64:
                    // 320 - 64 + off - 4 and 64 + off + 192 - 4 both give 252 + off, and the face
                    // is at 256 either way, so they turn without a jump.
                    g.drawRGB(faceImage, 12800, 80, 100, progress + 192, 80, 80, true);
                    for (int j = 1; j < 6; j += 2) {
                        if (laneOffsets[j] >= 0) {
                            g.drawRGB(stage3Frames, 0, 32, laneOffsets[j], progress + laneOffsets[j + 6] + 192 - 4,
                                    32, 32, true);
                        } else {
                            g.drawRGB(stage3Frames, -laneOffsets[j], 32, 0, progress + laneOffsets[j + 6] + 192 - 4,
                                    32 + laneOffsets[j], 32, true);
                        }
                    }
                    for (int j = 0; j < 6; j += 2) {
                        if (laneOffsets[j] >= 0) {
                            g.drawRGB(stage3Frames, 0, 32, laneOffsets[j],
                                    -16 + progress + laneOffsets[j + 6] + 192 - 4, 32, 32, true);
                        } else {
                            g.drawRGB(stage3Frames, -laneOffsets[j], 32, 0,
                                    -16 + progress + laneOffsets[j + 6] + 192 - 4, 32 + laneOffsets[j], 32, true);
                        }
                    }
                }
                for (int i = 20; i < 24; i++) {
                    if (bubbles[i][1] > 0) {
                        g.drawRGB(largeBubble, 0, 32, bubbles[i][0] + bubbleOffsetX, bubbles[i][1], 32, 32, true);
                    }
                }
            } else if (phase == 4) {
                // Only big bubbles (type 4) from slots 0 to 19 are drawn in phase 4.
                for (int i = 0; i < 20; i++) {
                    if (bubbles[i][0] != -1 && bubbles[i][2] == 4) {
                        g.drawRGB(bubbleSprite, 0, 16, bubbles[i][0] + bubbleOffsetX, bubbles[i][1], 16, 16, true);
                    }
                }
                // Up to progress 420 the banner figure walks right at x progress and y 95, using
                // its second frame at 56 and its third at 68, 72, 80 and 84. Three rows of tile
                // pairs follow at y 88, 135 and 170, each with its right cell 32 px after its
                // left.
                if (progress <= 420) {
                    if (progress == 68 || progress == 72 || progress == 80 || progress == 84) {
                        g.drawRGB(nameBanner, 12800, 80, progress, 95, 80, 80, true);
                    } else if (progress == 56) {
                        g.drawRGB(nameBanner, 6400, 80, progress, 95, 80, 80, true);
                    } else if (progress >= 0) {
                        g.drawRGB(nameBanner, 0, 80, progress, 95, 80, 80, true);
                    } else if (progress > -80) {
                        g.drawRGB(nameBanner, -progress, 80, 0, 95, 80 + progress, 80, true);
                    }
                    // Each tile moves at its own fraction of progress, such as 4/5 or 3/4, so the
                    // three rows spread out as they move.
                    if ((progress * 4) / 5 - 60 >= 0) {
                        // For example, at progress 100 the top pair's left cell is at 400 / 5 - 60
                        // = 20 and its right cell at 52.
                        g.drawRGB(tileB, 3072, 32, (progress * 4) / 5 - 60, 88, 32, 32, true);
                    } else if ((progress * 4) / 5 - 60 > -32) {
                        g.drawRGB(tileB, 3072 - ((progress * 4) / 5 - 60), 32, 0, 88,
                                32 + ((progress * 4) / 5 - 60), 32, true);
                    }
                    if ((progress * 3) / 4 - 80 >= 0) {
                        g.drawRGB(tileC, 3072, 32, (progress * 3) / 4 - 80, 135, 32, 32, true);
                    } else if ((progress * 3) / 4 - 80 > -32) {
                        g.drawRGB(tileC, 3072 - ((progress * 3) / 4 - 80), 32, 0, 135,
                                32 + ((progress * 3) / 4 - 80), 32, true);
                    }
                    if ((progress * 5) / 6 - 70 >= 0) {
                        g.drawRGB(tileB, 3072, 32, (progress * 5) / 6 - 70, 170, 32, 32, true);
                    } else if ((progress * 5) / 6 - 70 > -32) {
                        g.drawRGB(tileB, 3072 - ((progress * 5) / 6 - 70), 32, 0, 170,
                                32 + ((progress * 5) / 6 - 70), 32, true);
                    }
                    if ((progress * 4) / 5 - 60 + 32 >= 0) {
                        g.drawRGB(tileC, 1024, 32, (progress * 4) / 5 - 60 + 32, 88, 32, 32, true);
                    } else if ((progress * 4) / 5 - 60 + 32 > -32) {
                        g.drawRGB(tileC, 1024 - ((progress * 4) / 5 - 60 + 32), 32, 0, 88,
                                32 + ((progress * 4) / 5 - 60 + 32), 32, true);
                    }
                    if ((progress * 3) / 4 - 80 + 32 >= 0) {
                        g.drawRGB(tileB, 1024, 32, (progress * 3) / 4 - 80 + 32, 135, 32, 32, true);
                    } else if ((progress * 3) / 4 - 80 + 32 > -32) {
                        g.drawRGB(tileB, 1024 - ((progress * 3) / 4 - 80 + 32), 32, 0, 135,
                                32 + ((progress * 3) / 4 - 80 + 32), 32, true);
                    }
                    if ((progress * 5) / 6 - 70 + 32 >= 0) {
                        g.drawRGB(tileB, 1024, 32, (progress * 5) / 6 - 70 + 32, 170, 32, 32, true);
                    } else if ((progress * 5) / 6 - 70 + 32 > -32) {
                        g.drawRGB(tileB, 1024 - ((progress * 5) / 6 - 70 + 32), 32, 0, 170,
                                32 + ((progress * 5) / 6 - 70 + 32), 32, true);
                    }
                } else {
                    // After 420 the group runs back from the right: 240 - progress + 420 starts at
                    // 240 and falls by one per tick.
                    if (progress == 540 || progress == 544 || progress == 542 || progress == 546) {
                        g.drawRGB(nameBanner, 12800, 80, 240 - progress + 420, 95, 80, 80, true);
                    } else if (progress == 276) {
                        g.drawRGB(nameBanner, 6400, 80, 240 - progress + 420, 95, 80, 80, true);
                    } else if (240 - progress + 420 >= 0) {
                        g.drawRGB(nameBanner, 0, 80, 240 - progress + 420, 95, 80, 80, true);
                    } else if (240 - progress + 420 > -80) {
                        g.drawRGB(nameBanner, -(240 - progress + 420), 80, 0, 95, 80 + (240 - progress + 420),
                                80, true);
                    }
                    // The rows scale the same base by 5/4, 4/3 and 6/5 plus an offset, so they
                    // move faster than the banner. At progress 500 the base is 160, and the top
                    // row's left cell sits at 160 * 5 / 4 + 110 = 310, off the right edge.
                    if (((240 - progress + 420) * 5) / 4 + 110 >= 0) {
                        g.drawRGB(tileB, 3072, 32, ((240 - progress + 420) * 5) / 4 + 110, 88, 32, 32, true);
                    } else if (((240 - progress + 420) * 5) / 4 + 110 > -32) {
                        g.drawRGB(tileB, 3072 - (((240 - progress + 420) * 5) / 4 + 110), 32, 0, 88,
                                32 + (((240 - progress + 420) * 5) / 4 + 110), 32, true);
                    }
                    if (((240 - progress + 420) * 4) / 3 + 130 >= 0) {
                        g.drawRGB(tileC, 3072, 32, ((240 - progress + 420) * 4) / 3 + 130, 135, 32, 32, true);
                    } else if (((240 - progress + 420) * 4) / 3 + 130 > -32) {
                        g.drawRGB(tileC, 3072 - (((240 - progress + 420) * 4) / 3 + 130), 32, 0, 135,
                                32 + (((240 - progress + 420) * 4) / 3 + 130), 32, true);
                    }
                    if (((240 - progress + 420) * 6) / 5 + 120 >= 0) {
                        g.drawRGB(tileB, 3072, 32, ((240 - progress + 420) * 6) / 5 + 120, 170, 32, 32, true);
                    } else if (((240 - progress + 420) * 6) / 5 + 120 > -32) {
                        g.drawRGB(tileB, 3072 - (((240 - progress + 420) * 6) / 5 + 120), 32, 0, 170,
                                32 + (((240 - progress + 420) * 6) / 5 + 120), 32, true);
                    }
                    if (((240 - progress + 420) * 5) / 4 + 110 + 32 >= 0) {
                        g.drawRGB(tileC, 1024, 32, ((240 - progress + 420) * 5) / 4 + 110 + 32, 88, 32, 32, true);
                    } else if (((240 - progress + 420) * 5) / 4 + 110 + 32 > -32) {
                        g.drawRGB(tileC, 1024 - (((240 - progress + 420) * 5) / 4 + 110 + 32), 32, 0, 88,
                                32 + (((240 - progress + 420) * 5) / 4 + 110 + 32), 32, true);
                    }
                    if (((240 - progress + 420) * 4) / 3 + 130 + 32 >= 0) {
                        g.drawRGB(tileB, 1024, 32, ((240 - progress + 420) * 4) / 3 + 130 + 32, 135, 32, 32, true);
                    } else if (((240 - progress + 420) * 4) / 3 + 130 + 32 > -32) {
                        g.drawRGB(tileB, 1024 - (((240 - progress + 420) * 4) / 3 + 130 + 32), 32, 0, 135,
                                32 + (((240 - progress + 420) * 4) / 3 + 130 + 32), 32, true);
                    }
                    if (((240 - progress + 420) * 6) / 5 + 120 + 32 >= 0) {
                        g.drawRGB(tileB, 1024, 32, ((240 - progress + 420) * 6) / 5 + 120 + 32, 170, 32, 32, true);
                    } else if (((240 - progress + 420) * 6) / 5 + 120 + 32 > -32) {
                        g.drawRGB(tileB, 1024 - (((240 - progress + 420) * 6) / 5 + 120 + 32), 32, 0, 170,
                                32 + (((240 - progress + 420) * 6) / 5 + 120 + 32), 32, true);
                    }
                }
                for (int i = 20; i < 24; i++) {
                    if (bubbles[i][1] > 0) {
                        g.drawRGB(largeBubble, 0, 32, bubbles[i][0] + bubbleOffsetX, bubbles[i][1], 32, 32, true);
                    }
                }
            } else if (phase == 6) {
                if (lipidImage != null) {
                    g.drawRGB(lipidImage, 0, 240, 0, 0, 240, 61, true);
                    for (int i = 0; i < 20; i++) {
                        // Drawn after the top band and before the face and banner, and only
                        // between y 1 and 208.
                        if (bubbles[i][1] < 209 && bubbles[i][1] > 0) {
                            g.drawRGB(smallBubble, 0, 12, bubbles[i][0] + bubbleOffsetX, bubbles[i][1], 12, 12, true);
                        }
                    }
                    g.drawRGB(faceImage, 0, 187, 28, 56, 187, 144, true);
                    g.drawRGB(nameBanner, 0, 240, 0, 193, 240, 60, true);
                } else {
                    g.setColor(16742152);
                    g.fillRect(0, 0, 240, 320);
                }
            }
            // Phase 2's big bubbles go on top of the figures.
            if (phase == 2) {
                for (int i = 0; i < 20; i++) {
                    if (bubbles[i][0] != -1 && bubbles[i][2] == 4) {
                        g.drawRGB(bubbleSprite, 0, 16, bubbles[i][0] + bubbleOffsetX, bubbles[i][1], 16, 16, true);
                    }
                }
            }
            if (phase != 6) {
                // The strip shows exactly when keyPressed would accept key -7: ready is set and
                // firstRun is not.
                if (ready && !firstRun) {
                    g.drawRGB(strip, 0, 48, 190, 306, 48, 12, true);
                }
            }
        }
        if (!doubleBuffered) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g2.drawImage(offscreen, 0, 0, 20);
        }
        active = true;
        // ready is set after each frame, except when the intro is at progress 358.
        if (scene != 0 || progress != 358) {
            ready = true;
        }
        // This queued run keeps the loop going after each frame.
        if (!stopped) {
            display.callSerially(this);
        }
    }

    /**
     * Moves every live bubble up by its speed (column 3) and frees it once y falls below topLimit.
     * Only x and y are reset, and spawnBubble treats x -1 as free. With topLimit 0, a bubble at y
     * 5 with speed 3 moves to 2, then to -1, and is freed.
     */
    private static void moveBubbles(int topLimit) {
        for (int i = 0; i < 24; i++) {
            if (bubbles[i][0] != -1) {
                bubbles[i][1] -= bubbles[i][3];
                if (bubbles[i][1] < topLimit) {
                    bubbles[i][0] = -1;
                    bubbles[i][1] = -1;
                }
            }
        }
    }

    /**
     * Builds the three figure strips. Sheets g, b and r each give three 32 x 32 frames along row
     * 0, starting at x 16, copied one after another into stage3Frames, stage1Frames and
     * stage5Frames. Each loop reads the sheet just loaded, before the next loadImage replaces
     * spriteSheet. The corner colour of stage5Frames is also the key for stage1Frames.
     */
    private void loadTiles() {
        loadImage("g");
        stage3Frames = new int[3104];
        stage1Frames = new int[3104];
        stage5Frames = new int[3104];
        int[] frame = new int[1024];

        for (int j = 0; j < 3; j++) {
            spriteSheet.getRGB(frame, 0, 32, 16 + 32 * j, 0, 32, 32);
            System.arraycopy(frame, 0, stage3Frames, j * 1024, 1024);
        }

        loadImage("b");
        for (int i = 0; i < 3; i++) {
            spriteSheet.getRGB(frame, 0, 32, 16 + 32 * i, 0, 32, 32);
            System.arraycopy(frame, 0, stage1Frames, i * 1024, 1024);
        }

        loadImage("r");
        for (int i = 0; i < 3; i++) {
            spriteSheet.getRGB(frame, 0, 32, 16 + 32 * i, 0, 32, 32);
            System.arraycopy(frame, 0, stage5Frames, i * 1024, 1024);
        }

        int key = stage5Frames[0];
        makeTransparent(key, stage5Frames, 3104);
        makeTransparent(stage3Frames[0], stage3Frames, 3104);
        makeTransparent(key, stage1Frames, 3104);
    }

    /**
     * Returns the cosine of an integer angle in degrees, times 1000, from cosTable. Angles between
     * 0 and 90 are rounded down to a multiple of 4, so cos(60) reads entry 15, which is 500.
     * Larger angles are reflected and negative ones mirrored: cos(200) becomes -cos(-20), then
     * -cos(20) = -cosTable[5] = -939. Exactly 0 gives 1000 and exactly 90 gives 0.
     */
    private int cos(int angle) {
        if (angle > 0 && angle < 90) {
            return cosTable[angle / 4];
        }
        // Angles above 90 are reflected with cos(a) = -cos(180 - a). Angles above 180 become
        // negative here and are then mirrored by the branch below.
        if (angle > 90) {
            return -cos(180 - angle);
        }
        if (angle < 0) {
            return cos(-angle);
        }
        if (angle == 0) {
            return 1000;
        }
        return 0;
    }

    /**
     * Key -11 stops the music at any time. Key -7 counts only while ready is set and firstRun is
     * not. Outside the ending it jumps to phase 6 with progress and animStep reset. In the ending,
     * after more than 50 ticks, it releases the art and shows TitleScreen. Either way ready is
     * cleared until the next paint, so repeated presses act once per frame.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -11) {
            stopMusic();
        } else if (ready && !firstRun && keyCode == -7) {
            // In the intro this only sets phase; run then sees phase 6 and starts scene 1 directly
            // in the ending.
            if (scene == 0 || phase != 6) {
                progress = 0;
                animStep = 0;
                phase = 6;
            } else if (animStep > 50) {
                ready = false;
                placedLeft = null;
                placedRight = null;
                tileA = null;
                tileB = null;
                tileC = null;
                noteTileA = null;
                noteTileB = null;
                noteTileC = null;
                stage3Frames = null;
                stage5Frames = null;
                stage1Frames = null;
                strip = null;
                faceImage = null;
                lipidImage = null;
                nameBanner = null;

                display.setCurrent(new TitleScreen());
            }
            ready = false;
        }
    }

    /**
     * Returns the canvas last constructed, or null before any.
     */
    public static Canvas getInstance() {
        return instance;
    }

    /**
     * Frees all 24 slots by setting all four columns to -1.
     */
    private static void clearBubbles() {
        for (int i = 0; i < 24; i++) {
            bubbles[i][0] = -1;
            bubbles[i][1] = -1;
            bubbles[i][2] = -1;
            bubbles[i][3] = -1;
        }
    }

    /**
     * Blocks the calling thread. An interrupt only ends the wait early.
     */
    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Reduces the absolute value of the next random int modulo bound. For example, randomInt(4) ==
     * 0 in run selects about one tick in four.
     */
    private static int randomInt(int bound) {
        int abs = Math.abs(rng.nextInt());
        return abs % bound;
    }

    /**
     * Reads resource /name.ime into a byte array four bytes longer than its reported size, writes
     * four header bytes in front, and decodes the result. The image is stored in spriteSheet as
     * well as returned, and callers read it from the field. On any failure null is returned and
     * spriteSheet keeps its previous image.
     */
    private Image loadImage(String name) {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream("/" + name + ".ime");
            // The size reported by available() is taken as the whole resource and read in one
            // call.
            int length = in.available();
            byte[] data = new byte[length + 4];
            in.read(data, 4, length);
            // the resources are stored without the first four bytes of the PNG signature
            data[0] = -119;
            data[1] = 80;
            data[2] = 78;
            data[3] = 71;
            spriteSheet = Image.createImage(data, 0, length + 4);
            return spriteSheet;
        } catch (Exception e) {
        } finally {
            // When the resource is missing, in is null and the call throws and is ignored.
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Stops and releases the player. With no player, the null access is caught, so a second call
     * does nothing.
     */
    public final void stopMusic() {
        try {
            player.stop();
            player.close();
            player = null;
        } catch (Exception e) {
        }
    }

    /**
     * Sets the current player's volume without changing musicVolume. With no player, the call does
     * nothing.
     */
    public final void setVolume(int level) {
        try {
            volume = (VolumeControl) player.getControl("VolumeControl");
            volume.setLevel(level);
        } catch (Exception e) {
        }
    }
}
