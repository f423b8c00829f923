import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen. Keys are buffered as (key code, type) pairs until Platform.updateFrame hands them
 * to the game: type 0 press, 1 release, 3 a command, whose id then stands for the key code. The
 * soft keys send the commands Platform shows on them.
 */
public final class MainCanvas extends Canvas {
    static boolean needsRepaint;
    private final int[] queue = new int[64];
    private int head, tail;

    protected void paint(Graphics g) {
        Platform.paint(g);
    }

    protected void keyPressed(int keyCode) {
        // Soft keys send only their command on press, and their releases are dropped.
        if (keyCode == -6 || keyCode == -7) {
            int command = Platform.getSoftKey(keyCode == -6 ? 0 : 1);
            if (command != -1) {
                post(command, 3);
            }
            return;
        }
        post(keyCode, 0);
    }

    protected void keyReleased(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            post(keyCode, 1);
        }
    }

    synchronized void post(int keyCode, int type) {
        // tail - head counts ints and stays even, so at most 16 pairs wait; further keys are
        // dropped.
        if (tail - head < queue.length / 2) {
            queue[tail++ % queue.length] = keyCode;
            queue[tail++ % queue.length] = type;
        }
    }

    synchronized int[] nextEvent() {
        if (head == tail) {
            return null;
        }
        // Both methods are synchronized, so a pair is never read half-written.
        int[] event = {queue[head++ % queue.length], queue[head++ % queue.length]};
        return event;
    }
}
