/**
 * A part of a frame: a box with an id, placed relative to the frame origin.
 */
public final class Glyph {
    public final int id;
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    /**
     * x and y come as shorts, so positions stay within -32768 to 32767.
     */
    public Glyph(short x, short y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }
}
