/*
 * Checks drawing pieces on their own: sprite timing and drawing, FrameData and Envelope read from
 * hand-built bytes, Config.roundForDisplay, and drawImage flips on Canvas2D. Anything that draws
 * runs through onGameThread. That helper posts the body with Display.callSerially and waits for
 * it, so the shared canvas is used from one thread. A throw inside the body comes back on the test
 * thread as AssertionError. The game is started once and held at node 25 for every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RenderTest {
    @BeforeClass
    public static void start() {
        Game.start(null);
        Game.waitForNode(25, 20000);
    }

    /** Runs the body on the game's thread between frames, as the canvas is shared. */
    private static void onGameThread(final Runnable body) {
        // Arrays let the lambda report back. done is set even when the body throws, so the wait
        // ends and the failure is seen.
        final Throwable[] failed = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(AppMain.instance).callSerially(() -> {
            try {
                body.run();
            } catch (Throwable t) {
                failed[0] = t;
            }
            done[0] = true;
        });
        // A body that does not finish within 5 s makes waitFor fail.
        Game.waitFor(() -> done[0], 5000);
        if (failed[0] != null) {
            throw new AssertionError(failed[0]);
        }
    }

    /** Plays the sprite as the game does, in frames of 40 ms, then draws it at 6, 14. */
    private static int[] playAndDraw(Sprite s, int ms) {
        // ms / 40 steps, rounded up: 200 ms is 5 steps, 400 ms is 10, and 0 draws the first frame
        // untouched.
        for (int t = 0; t < ms; t += 40) {
            s.advanceTime(40);
        }
        // getRGB fills px row by row, so pixel (x, y) is px[y * 12 + x].
        Image img = Image.createImage(12, 16);
        s.renderAt(img.getGraphics(), 6, 14);
        int[] px = new int[12 * 16];
        img.getRGB(px, 0, 12, 0, 0, 12, 16);
        return px;
    }

    @Test
    public void aResidentPlaysItsStepsInALoopAndDrawsThem() {
        final int[][] px = new int[3][];
        onGameThread(() -> {
            Sprite walker = Assets.loadSprite(65686);
            px[0] = playAndDraw(walker, 0);
            px[1] = playAndDraw(walker, 200);
            // Frame index is 1 both after 200 ms and after a further 400 ms, matching the equal
            // pixel arrays checked below.
            assertEquals(1, walker.getFrameIndex());
            px[2] = playAndDraw(walker, 400);
            assertEquals(1, walker.getFrameIndex());
            assertFalse(walker.isFinished());
        });
        // its coat, 7 px above its feet
        assertEquals(0xC02060, px[0][7 * 12 + 5] & 0xffffff);
        assertFalse(java.util.Arrays.equals(px[0], px[1]));
        // a pass later the same step is drawn again
        assertArrayEquals(px[1], px[2]);
    }

    @Test
    public void aFloorPlaysItsStepsOnceAndHoldsTheLast() {
        onGameThread(() -> {
            Sprite floor = Assets.loadSprite(65690);
            assertEquals(700, floor.getDuration());
            // once, carrying leftover time into the next steps
            floor.setFrame(0, 1, false);
            // 650 of the 700 ms reach frame 6 without finishing. 100 more pass 700, which finishes
            // the run and stays on 6. setPosition(350), half the duration, gives frame 3.
            floor.advanceTime(650);
            assertEquals(6, floor.getFrameIndex());
            assertFalse(floor.isFinished());
            floor.advanceTime(100);
            assertEquals(6, floor.getFrameIndex());
            assertTrue(floor.isFinished());
            floor.setPosition(350);
            assertEquals(3, floor.getFrameIndex());
        });
    }

    @Test
    public void partsAreFoundByTheirIdNotTheirPlace() {
        // compact frame: offsets, two parts (id, x, y, w, h), no commands
        byte[] data = {0, 0, 2, 5, -3, 4, (byte) 200, 10, 2, 1, 1, 1, 1, 0, 0};
        FrameData frame = new FrameData(false, null);
        frame.read(StreamBuffer.forReading(data, 0, data.length), true, true);
        // Lookups go by id: 2 gives x 1, 5 gives x -3 and width 200, and id 0, absent, gives null.
        assertEquals(1, frame.findPartById(2).x);
        assertEquals(-3, frame.findPartById(5).x);
        assertEquals(200, frame.findPartById(5).width);
        assertNull(frame.findPartById(0));
    }

    @Test
    public void aParticleSystemReadIntoAnEmptyFrameGetsASlotAndRenders() {
        // compact frame: offsets, no parts, one particle-system command with no frames or particles
        byte[] data = new byte[5 + 1 + 2 + 4 + 5 + 2 + 2 + 22 + 16];
        data[4] = 1;
        data[5] = 10;
        final FrameData frame = new FrameData(true, null);
        frame.read(StreamBuffer.forReading(data, 0, data.length), true, true);
        // Passes if rendering the read frame on the game thread does not throw.
        onGameThread(() -> frame.render(0, 0, 0));
    }

    @Test
    public void anEnvelopeHoldsItsFirstLevelBeforeItsFirstKey() {
        // one key at position 100, flag 0, level 2048
        byte[] data = {1, 0, 0, 0, 100, 0, 0, 0, 8, 0};
        Envelope scale = new Envelope(3, 1000);
        scale.read(StreamBuffer.forReading(data, 0, data.length), false);
        // Positions on both sides of the only key, 50 and 150, give the key's level.
        assertEquals(2048, scale.valueAt(50, false));
        assertEquals(2048, scale.valueAt(150, false));
    }

    @Test
    public void numbersForDisplayKeepThreeRoundedLeadingDigits() {
        assertEquals(124, Config.roundForDisplay(123456));
        assertEquals(0, Config.roundForDisplay(950));
    }

    @Test
    public void drawImageMirrorsByTheFlipBitsAndLeavesOutABoundBitmapsClearColour() {
        final int r = 0xFF0000, g = 0x00FF00, b = 0x0000FF, y = 0xFFFF00, w = 0xFFFFFF;
        // flips 0-3 of the picture {r, g / b, y}; last, a cleared bound bitmap with one red pixel
        final int[][] want = {{r, g, b, y}, {g, r, y, b}, {b, y, r, g}, {y, b, g, r}, {r, w, w, w}};
        final int[][] got = new int[5][4];
        onGameThread(() -> {
            Canvas2D c = Platform.getCanvas();
            // Target and translation are saved and restored after the loop, since the game draws
            // through the same Canvas2D.
            Graphics old = c.getTarget();
            int tx = c.getTranslateX(), ty = c.getTranslateY();
            c.translate(0, 0);
            ImageCanvas pic = new ImageCanvas(Image.createRGBImage(new int[] {r, g, b, y}, 2, 2, false));
            ImageCanvas bound = new ImageCanvas(2, 2);
            c.bindImageSized(bound, 2, 2);
            c.setColor(r);
            // Drawn after binding, this marks pixel (0, 0) of bound, the one red pixel case 4
            // expects.
            c.fillRect(0, 0, 1, 1);
            for (int flip = 0; flip < 5; flip++) {
                Image img = Image.createImage(2, 2);
                c.setTarget(img.getGraphics());
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4); flip & 3 turns case 4 into
                // flip 0, so the bound image is drawn unmirrored.
                c.drawImage(flip < 4 ? pic : bound, 0, 0, flip & 3, 20);
                img.getRGB(got[flip], 0, 2, 0, 0, 2, 2);
            }
            c.translate(tx, ty);
            c.setTarget(old);
        });
        for (int k = 0; k < 5; k++) {
            for (int i = 0; i < 4; i++) {
                assertEquals("case " + k + " pixel " + i, want[k][i], got[k][i] & 0xffffff);
            }
        }
    }
}
