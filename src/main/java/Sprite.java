/*
 * Plays and draws a frame animation, held either as one Frames set or as an array of sets from
 * which setFrame picks one. Time is kept in elapsed in 1/1024 tick units. advanceTime moves
 * frameIndex across the per-frame tick counts, counts completed passes in loopCount and stops when
 * repeatsLeft reaches 0. drawAt draws the current frame straight onto the canvas, or, when the
 * tint, transforms or certain commands require it, renders it first into an offscreen ImageCanvas
 * taken from static pools shared by all sprites. setFrames registers each set with ImageCache, and
 * release unloads them and prunes the cache queue.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Sprite {

    public Sprite(int[] tokens) {
        this(ImageCache.openAllFrames(tokens));
    }

    /**
     * A one-element array is stored as a single set, so getFrameSetSize reports 1 and setFrame
     * ignores its index.
     */
    public Sprite(Frames[] aSprite) {
        if (aSprite.length == 1) {
            setFrames(null, aSprite[0], -2);
        } else {
            setFrames(aSprite, null, -2);
        }
    }

    public Sprite(Frames frame) {
        setFrames(null, frame, -2);
    }

    /**
     * These constructors give loop mode -1 when reversed and 1 otherwise, which is what copy
     * relies on.
     */
    private Sprite(Frames[] aSprite, boolean reversed) {
        if (aSprite.length == 1) {
            setFrames(null, aSprite[0], reversed ? -1 : 1);
        } else {
            setFrames(aSprite, null, reversed ? -1 : 1);
        }
    }

    private Sprite(Frames frame, boolean reversed) {
        setFrames(null, frame, reversed ? -1 : 1);
    }

    public Sprite() {
    }

    public Sprite(int frameToken) {
        this(ImageCache.openFrame(frameToken));
    }

    /**
     * The copy keeps loop mode -2 as -2 and -1 as -1; any other mode comes back as 1.
     */
    public final Sprite copy() {
        if (loopMode == -2) {
            if (frames == null) {
                return new Sprite(currentSet);
            } else {
                return new Sprite(frames);
            }
        }
        if (frames == null) {
            return new Sprite(currentSet, loopMode == -1);
        } else {
            return new Sprite(frames, loopMode == -1);
        }
    }

    private void setFrames(Frames[] aSprite, Frames frame, int loopMode) {
        // Existing sets are let go first: an array through release, which also prunes the cache
        // queue, and a single set by unloading it alone.
        if (frames != null) {
            release();
        } else {
            if (currentSet != null) {
                currentSet.unload();
            }
        }
        frames = aSprite;
        if (aSprite != null) {
            int i = aSprite.length;
            while (--i >= 0) {
                // With an array, currentSet is filled by the setFrame call below, which selects
                // set 0.
                ImageCache.advanceFrames(aSprite[i], 1);
            }
        } else {
            ImageCache.advanceFrames(frame, 1);
            currentSet = frame;
        }
        // Every set change starts at frame 0 with looping on.
        setFrame(0, loopMode, true);
    }

    public final void copyTo(Sprite other) {
        // other receives the same array reference and starts at set 0 rather than at this sprite's
        // current set; its old sets are released first.
        other.setFrames(frames, currentSet, loopMode);
    }

    public final int getDuration() {
        return currentSet.getDuration();
    }

    private int currentTime() {
        // Counts whole ticks only; the fractional part of elapsed is dropped by the shift.
        return currentSet.getFrameStart(frameIndex) + (elapsed >> fixedShift);
    }

    public final Frames getCurrentSet() {
        return currentSet;
    }

    public final Glyph[] getParts() {
        return currentSet.getFrameData(frameIndex).getParts();
    }

    public final Glyph getPart(int i) {
        return currentSet.getFrameData(frameIndex).findPartById(i);
    }

    public final void setPosition(int i) {
        // A repeating sprite wraps the target into one pass, so 95 over duration 40 gives 15 with
        // loopCount 2; otherwise the target is clamped to the duration.
        int target = i;
        int count = currentSet.getDuration();
        boolean reversed;
        if (reversed = isReversed()) {
            target %= count;
        } else if (target > count) {
            target = count;
        }
        reset(0);

        boolean savedLooping = looping;
        int savedScale = speedScale;
        // Turning looping off keeps leftover time across frame boundaries, and speedScale 1024
        // makes advanceTime move exactly target ticks; both are restored afterwards.
        looping = false;
        speedScale = fixedOne;

        advanceTime(target);
        speedScale = savedScale;
        looping = savedLooping;
        if (reversed) {
            loopCount = i / count;
        }
    }

    public final void advanceTime(int i) {
        // A finished sprite ignores time.
        if (repeatsLeft == 0) {
            return;
        }
        if (i > 0) {
            // Positive steps are scaled by speedScale, a 1024-based factor, so i 3 at normal speed
            // adds 3072; negative steps are not scaled.
            i *= speedScale;
            if (i == 0 && speedScale > 0) {
                i = 1;
            }
        }
        int ticks = currentSet.getFrameTicks(frameIndex);
        elapsed += i;
        if (elapsed < 0) {
            // Subtracting Integer.MIN_VALUE wraps a negative total to elapsed + 2^31, keeping it
            // non-negative.
            elapsed -= 0x80000000;
        }
        for (; (elapsed >> fixedShift) >= ticks; ticks = currentSet
                .getFrameTicks(frameIndex)) {
            int span = ticks << fixedShift;
            elapsed -= span;
            // With looping on, the remainder is dropped, so a call moves at most one frame unless
            // the next frame has 0 ticks.
            if (looping) {
                elapsed = 0;

            }
            int setLength = currentSet.getSetLength();
            frameIndex++;
            if (frameIndex >= setLength) {

                if (repeatsLeft > 0) {
                    repeatsLeft--;
                }
                // On the last pass the sprite holds the final frame with elapsed one unit short of
                // its end. A 5-tick frame gives 5119, so currentTime reads 4 ticks into it.
                if (repeatsLeft == 0) {
                    frameIndex = setLength - 1;
                    elapsed = span - 1;
                    return;
                }
                frameIndex = 0;
                loopCount++;
            }
        }
    }

    public final void drawAt(int i, int j) {
        Frames set = currentSet;
        FrameData fs = set.getFrameData(frameIndex);
        int commands[][] = fs.getCommands();
        // A frame with no commands draws nothing.
        if (commands.length == 0) {
            return;
        }
        boolean animated = false;
        Canvas2D canvas = Platform.getCanvas();
        int col = canvas.getTint();
        int anchorX = canvas.getOffsetX();
        int sx = canvas.getScaleX();
        int sy = canvas.getScaleY();
        int time = currentTime();
        // Sets with anchors animate several channels. Channels 1 and 2 shift the position, 5 adds
        // to the canvas offset, and 3 and 4 scale it in 1024 units (512 halves a scale of 1024).
        // Channel 0 supplies the tint when the canvas tint is -8355712.
        if ((animated = currentSet.hasAnchors())) {
            i += currentSet.hasAnchors() ? currentSet
                    .getAnimValue(1, currentTime(), isReversed()) : 0;
            j += currentSet.hasAnchors() ? currentSet.getAnimValue(2,
                    currentTime(), isReversed()) : 0;
            boolean reversed = isReversed();
            int val = set.getAnimValue(5, time, reversed);
            if (col == -8355712) {
                col = set.getAnimValue(0, time, reversed);
            }
            int sx2 = set.getAnimValue(3, time, reversed);
            int sy2 = set.getAnimValue(4, time, reversed);
            anchorX += val;
            sx = (sx2 * sx) >> 10;
            sy = (sy2 * sy) >> 10;
        }
        // A tint whose top byte is 0 draws nothing; this returns before any transform is begun.
        if ((col & 0xff000000) == 0) {
            return;
        }
        if (animated) {
            canvas.beginTransform();
            canvas.setTint(col);
            canvas.setOffsetX(anchorX);
            canvas.setScale(sx, sy);
        }
        int dx = set.getOffsetX();
        int dy = set.getOffsetY();
        boolean singleImage = false;
        boolean offscreen = false;
        int transform = 0;
        ImageCanvas background = null;
        int mirror = 0;
        // A frame made of one type 1 command draws that picture directly, offset by the negated
        // command coordinates, with transform bits 1 and 2 passed as the mirror flags.
        if (commands.length == 1) {
            int command[] = commands[0];
            switch (command[0]) {
            case 1:
                offscreen = true;
                singleImage = true;
                dx = -command[1];
                dy = -command[2];
                background = ImageCache.getPicture(command[3]);
                transform = command[4];
                if ((transform & 0x1) != 0) {
                    mirror |= 1;
                }
                if ((transform & 0x2) != 0) {
                    mirror |= 2;
                }

                break;
            }
        }
        if (!offscreen) {
            // Any tint other than -8355712, or any rotation, skew or flip, forces offscreen
            // drawing. Scale or offset forces it only when a command of type 1, 5, 7 or 9 is
            // present.
            if (col != -8355712 || canvas.getRotation() > 1
                    || canvas.getSkew() > 1 || canvas.getFlip() != 0) {
                offscreen = true;
            } else if (canvas.getScaleX() != 1024
                    || canvas.getScaleY() != 1024 || canvas.getOffsetX() != 0) {
                for (int m = 0; m < commands.length; m++) {
                    int cmd[] = commands[m];
                    switch (cmd[0]) {
                    case 1:
                    case 5:
                    case 7:
                    case 9:
                        offscreen = true;
                        m = commands.length;

                        break;
                    }
                }
            }
        }
        // Draw time includes completed passes, so the set sees time keep growing across loops.
        int totalTime = time + loopCount
                * set.getDuration();
        if (!offscreen) {
            set.draw(i, j, totalTime);
            if (animated) {
                canvas.endTransform();
            }
            return;
        }
        // Static sets reuse the frame's own bounds image; all others borrow a pooled buffer.
        boolean cached = cacheEnabled && set.isStatic();
        if (!singleImage) {
            int bufferWidth = set.getWidth();
            int bufferHeight = set.getHeight();
            boolean reused = false;
            if (!cached) {
                fs.clearBounds();
                if (bitmaps == null) {
                    bitmaps = new Vector();
                    unusedBitmaps = new Vector();
                }
                boolean found = false;
                ImageCanvas bitmapcanvas = null;
                // The pool is searched from the end for a buffer at least as large as needed. A
                // new buffer is 20 percent larger (50 by 30 becomes 60 by 36), and its clip is
                // narrowed to the needed size.
                for (int n = unusedBitmaps.size(); --n >= 0;) {
                    bitmapcanvas = (ImageCanvas) unusedBitmaps
                            .elementAt(n);
                    bitmapcanvas.setClip(0, 0, 0);
                    if (bufferWidth <= bitmapcanvas.getWidth()
                            && bufferHeight <= bitmapcanvas.getHeight()) {
                        unusedBitmaps.removeElementAt(n);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    bitmapcanvas = new ImageCanvas((bufferWidth * 12) / 10, (bufferHeight * 12) / 10);
                }
                if (bufferWidth != bitmapcanvas.getWidth()
                        || bufferHeight != bitmapcanvas.getHeight()) {
                    bitmapcanvas.setClip(0, bufferWidth, bufferHeight);
                }
                bitmaps.addElement(bitmapcanvas);
                background = bitmapcanvas;
            } else {
                background = fs.getBounds();
                if (!fs.hasSpriteCommand()) {
                    // Frames with a sprite command are always re-rendered.
                    reused = canvas.tryUseCache(background);
                }
            }
            // The frame is rendered into the buffer on its own pushed target, at the set's offset,
            // before the buffer is drawn.
            if (!reused) {
                canvas.beginTransform();
                int state = canvas.getState();
                canvas.pushTarget();
                canvas.setState(state);
                canvas.bindImageSized(background, bufferWidth, bufferHeight);
                canvas.translate(0, 0);
                canvas.bindImage(background);
                set.draw(dx, dy, totalTime);
                canvas.endTransform();
            }
        }
        int oldX = canvas.getTranslateX();
        int oldY = canvas.getTranslateY();
        // The buffer is drawn at i, j minus the set offset, and then the translation is restored.
        canvas.translate(i, j);
        canvas.drawImage(background, -dx, -dy, mirror, 20);

        canvas.translate(oldX, oldY);
        // Borrowed buffers go back to the pool after each draw, so one buffer can serve many
        // sprites in turn.
        if (!cached && !singleImage) {
            bitmaps.removeElement(background);
            unusedBitmaps.addElement(background);
        }
        if (animated) {
            canvas.endTransform();
        }
    }

    public final void renderAt(Graphics g, int x, int y) {
        // The canvas target is switched to g only for this draw and then put back.
        Canvas2D c = Platform.getCanvas();
        Graphics old = c.getTarget();
        c.setTarget(g);
        drawAt(x, y);
        c.setTarget(old);
    }

    public final void setFrame(int i, int j, boolean flag) {
        // With a single set, i is ignored.
        if (frames != null) {
            currentSet = frames[i];
        }
        loopMode = j;
        looping = flag;
        reset(0);
    }

    public final int indexOfCurrent() {
        if (frames == null) {
            return 0;
        }
        int i;
        // Searches by identity in order; a single-set sprite always reports 0.
        for (i = 0; currentSet != frames[i]; i++) {

        }
        return i;
    }

    public final int getFrameSetSize() {
        if (frames == null) {
            if (currentSet != null) {
                return 1;
            }
            return 0;
        }
        return frames.length;
    }

    /**
     * Loop mode -2 lets the set decide: repeating sets repeat forever and others play once.
     */
    public final void reset(int i) {
        frameIndex = i;
        loopCount = 0;
        if (loopMode == -2) {
            if (currentSet.isRepeating()) {
                repeatsLeft = -1;
            } else {
                repeatsLeft = 1;
            }
        } else {
            // An explicit mode is the pass count: 1 plays once, and -1 never reaches 0 and so
            // never finishes.
            repeatsLeft = loopMode;
        }
        elapsed = 0;
    }

    public final int getFrameIndex() {
        return frameIndex;
    }

    public final boolean isFinished() {
        if (repeatsLeft == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final int getOffsetX() {
        return currentSet.getOffsetX();
    }

    public final int getOffsetY() {
        return currentSet.getOffsetY();
    }

    public final int getWidth() {
        return currentSet.getWidth();
    }

    public final int getHeight() {
        return currentSet.getHeight();
    }

    public final void release() {
        if (frames != null) {
            int i = frames.length;
            while (--i >= 0) {
                frames[i].unload();
            }
            ImageCache.pruneQueue();
            frames = null;
        } else if (currentSet != null) {
            currentSet.unload();
            ImageCache.pruneQueue();
        }
        currentSet = null;
    }

    private boolean isReversed() {
        // True when the sprite will play more than one pass, with -1 meaning forever; setPosition
        // and the anchor channels depend on it.
        if (repeatsLeft == -1) {
            return true;
        }
        if (repeatsLeft > 1) {
            return true;
        }
        return false;
    }

    private Frames currentSet;

    private int frameIndex;

    /**
     * Fixed point with fixedShift 10 bits, so 1024 is one tick.
     */
    private int elapsed;

    private Frames frames[];

    private boolean looping;

    private int loopMode;

    private int repeatsLeft;

    private static boolean cacheEnabled = true;

    /**
     * Buffers currently in use by drawAt, while unusedBitmaps holds those free to borrow. Both are
     * static and created on first use.
     */
    private static Vector bitmaps;

    private static Vector unusedBitmaps;

    private static int fixedShift = 10;

    private static int fixedOne = 1 << fixedShift;

    /**
     * 1024 means normal speed.
     */
    private int speedScale = fixedOne;

    /**
     * Completed passes since the last reset.
     */
    private int loopCount;

}
