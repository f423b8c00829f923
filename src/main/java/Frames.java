import java.io.IOException;

/**
 * One animation resource: frames, the steps that show them, optional envelopes and a box.
 * Layout (big-endian): u8 flags (bit 0 repeats under loop mode -2, bit 1 static, bit 2 compact
 * frames, bit 3 envelopes follow); s16 offsetX, offsetY (the origin from the box's top-left),
 * width, height; u8 frame count; u8 step count, then per step u8 frame index and s16 ticks (ms);
 * with bit 3, six envelopes for channels 0 to 5; then the frames, each a FrameData record.
 */
public final class Frames {
    private int flags;
    private int offsetX, offsetY, width, height;
    private FrameData[] frames;
    private int[] stepFrames, stepTicks, stepStarts;
    private int duration;
    private Envelope[] envelopes;

    private Frames() {
    }

    public Frames(int id, boolean urgent) throws IOException {
        StreamBuffer in = Platform.loadStream(id);
        flags = in.readUnsignedByte();
        boolean compact = (flags & 4) != 0;
        offsetX = in.readShort();
        offsetY = in.readShort();
        width = in.readShort();
        height = in.readShort();
        frames = new FrameData[in.readUnsignedByte()];
        int count = in.readUnsignedByte();
        stepFrames = new int[count];
        stepTicks = new int[count];
        stepStarts = new int[count];
        for (int i = 0; i < count; i++) {
            stepFrames[i] = in.readUnsignedByte();
            stepTicks[i] = in.readShort();
            // Starts add up the ticks: 100, 50 and 200 give starts 0, 100 and 150, and a duration
            // of 350.
            stepStarts[i] = duration;
            duration += stepTicks[i];
        }
        // In the stream the envelopes come before the frames, so this order must match the layout.
        if ((flags & 8) != 0) {
            envelopes = new Envelope[6];
            for (int i = 0; i < 6; i++) {
                envelopes[i] = new Envelope(i, duration);
                envelopes[i].read(in, compact);
            }
        }
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new FrameData(false, this);
            frames[i].read(in, compact, urgent);
        }
    }

    /**
     * The copy shares the steps, envelopes and frame data; only particle systems are its own.
     */
    public final Frames copy() {
        Frames c = new Frames();
        c.flags = flags;
        c.offsetX = offsetX;
        c.offsetY = offsetY;
        c.width = width;
        c.height = height;
        c.stepFrames = stepFrames;
        c.stepTicks = stepTicks;
        c.stepStarts = stepStarts;
        c.duration = duration;
        c.envelopes = envelopes;
        c.frames = new FrameData[frames.length];
        for (int i = 0; i < frames.length; i++) {
            // Each frame is rebound to the copy, so its particle systems belong to the copy.
            c.frames[i] = frames[i].copyWith(c);
        }
        return c;
    }

    /**
     * Draws the frame of the step at time, which may run past one pass; the time goes on to the
     * frame's particle systems and sub-sprites. Primitive state set by the frame ends with it.
     */
    public final void draw(int x, int y, int time) {
        // A duration of 0 gives time 0, which avoids a division by zero. For example, time 800
        // with duration 350 gives t 100, which is step 1.
        int t = duration > 0 ? time % duration : 0;
        int s = stepStarts.length;
        // Scans back to the last step starting at or before t, with step 0 as the floor. At least
        // one step must exist; with none, s ends at -1. Of steps with equal starts, the later one
        // wins.
        while (--s > 0 && stepStarts[s] > t) {
        }
        Canvas2D canvas = Platform.getCanvas();
        // The begin and end pair keeps transform and primitive changes made by the frame from
        // reaching the caller.
        canvas.beginTransform();
        frames[stepFrames[s]].render(x, y, time);
        canvas.endTransform();
    }

    /**
     * Drops the references this set holds on pictures and pooled sprites.
     */
    public final void unload() {
        // This undoes the +1 taken by Assets.load.
        ImageCache.advanceFrames(this, -1);
    }

    public final FrameData getFrame(int i) {
        return frames[i];
    }

    public final int getFrameDataCount() {
        return frames.length;
    }

    /**
     * A frame that no step shows.
     */
    public final boolean isUnused(int i) {
        for (int s = 0; s < stepFrames.length; s++) {
            if (stepFrames[s] == i) {
                return false;
            }
        }
        return true;
    }

    public final FrameData getFrameData(int step) {
        return frames[stepFrames[step]];
    }

    public final int getSetLength() {
        return stepFrames.length;
    }

    public final int getFrameTicks(int step) {
        return stepTicks[step];
    }

    public final int getFrameStart(int step) {
        return stepStarts[step];
    }

    /**
     * The duration of one pass, in ms.
     */
    public final int getDuration() {
        return duration;
    }

    /**
     * Only valid when hasAnchors is true; otherwise envelopes is null.
     */
    public final int getAnimValue(int channel, int time, boolean wrap) {
        return envelopes[channel].valueAt(time, wrap);
    }

    public final boolean hasAnchors() {
        return envelopes != null;
    }

    public final boolean isRepeating() {
        return (flags & 1) != 0;
    }

    public final boolean isStatic() {
        return (flags & 2) != 0;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
