/**
 * Tracks a position along one row of LevelTables.curves: advanceTo steps past each key that a
 * given index has reached, and configure stores a rectangle, a frame count and a private copy of
 * the frame times.
 */
public final class FrameTrack {

    int frame;              // current key index, -1 after the last key
    int track;              // row of LevelTables.curves
    Sprite altSprite;
    Sprite mainSprite;
    int left;
    int top;
    int width;
    int height;
    int frameCount;
    int[] frameTimes;

    public FrameTrack(int track) {
        this.track = track;
        this.mainSprite = Assets.loadSprite(0x100A9);
        this.altSprite = Assets.loadSprite(0x100AA);
    }

    public final boolean advanceTo(int frameIdx) {
        boolean advanced = false;
        // Example: with row {10, 20, 30} and frame 0, advanceTo(25) passes 10 and 20, stops at 30
        // with frame 2 and returns true.
        while (frame != -1 && frameIdx >= LevelTables.curves[track][frame]) {
            advanced = true;

            frame++;
            // Past the last key, frame becomes -1, which ends the loop and makes later calls
            // return false without indexing the row.
            if (frame == LevelTables.curves[track].length) {
                frame = -1;
            }
        }
        return advanced;
    }

    public final void configure(int authoredLeft, int authoredTop, int authoredWidth, int authoredHeight, int frameCount, int[] frameTimes) {
        left = authoredLeft;
        top = authoredTop;
        width = authoredWidth;
        height = authoredHeight;
        this.frameCount = frameCount;
        // A copy, so later writes to the live array do not change the snapshot.
        this.frameTimes = new int[frameTimes.length];
        System.arraycopy(frameTimes, 0, this.frameTimes, 0, frameTimes.length);
    }
}
