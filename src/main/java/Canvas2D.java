import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The single renderer. It draws on the current Graphics target with its own translation (set, not
 * added) and the transform state sprites use: tint (0xFF808080 is neutral, 0x80 per channel being
 * 1.0), horizontal offset, scale (1024 is 1.0), rotation in degrees, skew and flip. Clips are in
 * the target's coordinates, not moved by the translation. beginTransform saves the whole state and
 * endTransform restores it, together with a target saved by pushTarget in between.
 */
public final class Canvas2D {
    private static final Canvas2D instance = new Canvas2D();
    private static final int NEUTRAL = 0xFF808080;
    // Bound bitmaps are cleared to this colour, which drawImage turns transparent.
    private static final int KEY = 0xFF00FF;
    // drawRegion transforms by flip bits (bit 0 left-right, bit 1 top-bottom) times 4 plus quarter turns.
    private static final int[] TRANSFORMS = { 0, 5, 3, 6, 2, 7, 1, 4, 1, 4, 2, 7, 3, 6, 0, 5 };

    private Graphics target;
    private int translateX, translateY;
    private int color = 0xFF000000;
    private int mode;
    private int tint = NEUTRAL, offsetX, scaleX = 1024, scaleY = 1024, rotation, skew, flip;
    // Primitive state: shift and stretch (100 = 1.0) of op 3, clip edges of op 4.
    private int shiftX, shiftY, stretchX = 100, stretchY = 100;
    private boolean ranged;
    private int rangeLeft, rangeTop, rangeRight, rangeBottom;
    private int depth;
    /**
     * Nesting deeper than 32 beginTransform calls runs past these arrays; each level keeps 20
     * values in the order beginTransform writes them.
     */
    private final int[][] saved = new int[32][20];
    private final Graphics[] savedTargets = new Graphics[32];
    private final int[] clipSave = new int[4];

    public static Canvas2D getInstance() {
        return instance;
    }

    public final void setTarget(Graphics g) {
        target = g;
    }

    public final Graphics getTarget() {
        return target;
    }

    /**
     * Origin 0,0, neutral transform and primitive state, nothing nested, clip on the whole screen.
     */
    public final void reset() {
        // Depth goes back to 0, so begins still open are dropped, not restored.
        translateX = translateY = depth = 0;
        tint = NEUTRAL;
        offsetX = rotation = skew = flip = mode = shiftX = shiftY = 0;
        scaleX = scaleY = 1024;
        stretchX = stretchY = 100;
        ranged = false;
        target.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
    }

    public final void setColor(int rgb) {
        // This form always makes the colour opaque.
        color = 0xFF000000 | rgb;
    }

    /**
     * Op 2: the colour of the following primitives; an alpha of 0 hides them.
     */
    public final void setColor(int red, int green, int blue, int alpha) {
        // The shift keeps only the low 8 bits of alpha, and each channel is masked to 8 bits.
        color = alpha << 24 | (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff;
    }

    public final void fillRect(int x, int y, int w, int h) {
        target.setColor(color);
        target.fillRect(translateX + x, translateY + y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h) {
        target.setColor(color);
        target.drawRect(translateX + x, translateY + y, w, h);
    }

    public final void translate(int x, int y) {
        translateX = x;
        translateY = y;
    }

    public final int getTranslateX() {
        return translateX;
    }

    public final int getTranslateY() {
        return translateY;
    }

    public final void setClip(int x, int y, int w, int h) {
        target.setClip(x, y, w, h);
    }

    public final void clipRect(int x, int y, int w, int h) {
        target.clipRect(x, y, w, h);
    }

    public final int getClipX() {
        return target.getClipX();
    }

    public final int getClipY() {
        return target.getClipY();
    }

    public final int getClipWidth() {
        return target.getClipWidth();
    }

    public final int getClipHeight() {
        return target.getClipHeight();
    }

    /**
     * Draws a bitmap at x, y from the translation, mirrored by flip bits 0 (left-right) and 1
     * (top-bottom) in place, then turned by the rotation. Tint and scale recolour and resize the
     * pixels, the scale about the translation. A bound bitmap's clear colour is left out. A picture
     * still queued for decoding (null) draws nothing.
     */
    public final void drawImage(ImageCanvas img, int x, int y, int flipBits, int anchor) {
        if (img == null) {
            return;
        }
        Image image = img.image;
        int w = img.getWidth();
        int h = img.getHeight();
        boolean keyed = image.isMutable();
        // The pixel copy runs only for a bound bitmap or a non-neutral tint or scale; otherwise
        // drawRegion draws the image directly.
        if (keyed || tint != NEUTRAL || scaleX != 1024 || scaleY != 1024) {
            int[] src = new int[w * h];
            image.getRGB(src, 0, w, 0, 0, w, h);
            // Each side is at least 1 pixel. For example, w 40 at scale 512 gives 20.
            int sw = Math.max(1, w * scaleX >> 10);
            int sh = Math.max(1, h * scaleY >> 10);
            int[] dst = new int[sw * sh];
            for (int j = 0; j < sh; j++) {
                for (int i = 0; i < sw; i++) {
                    // Nearest-pixel sampling: with w 40 and sw 20, column i 5 reads source column
                    // 10.
                    int c = src[j * h / sh * w + i * w / sw];
                    // Only the RGB part is compared, so a key pixel of any alpha becomes fully
                    // transparent.
                    if (keyed && (c & 0xffffff) == KEY) {
                        c = 0;
                    } else if (tint != NEUTRAL) {
                        // Alpha is scaled by the tint alpha over 255, and each colour by the tint
                        // channel over 128, capped at 255. For example, 200 under 0xC0 gives 300,
                        // held at 255, and 100 under 0x40 gives 50.
                        c = (c >>> 24) * (tint >>> 24) / 255 << 24
                                | Math.min(255, (c >> 16 & 0xff) * (tint >> 16 & 0xff) >> 7) << 16
                                | Math.min(255, (c >> 8 & 0xff) * (tint >> 8 & 0xff) >> 7) << 8
                                | Math.min(255, (c & 0xff) * (tint & 0xff) >> 7);
                    }
                    dst[j * sw + i] = c;
                }
            }
            image = Image.createRGBImage(dst, sw, sh, true);
            // The position is scaled as well, so scaling happens about the translation point.
            x = x * scaleX >> 10;
            y = y * scaleY >> 10;
            w = sw;
            h = sh;
        }
        // Rotation is rounded to the nearest quarter turn, and negatives work too: -30 gives (-30
        // + 405) / 90 = 4, and 4 & 3 = 0; 50 gives 455 / 90 = 5, and 5 & 3 = 1.
        int turns = (rotation % 360 + 405) / 90 & 3;
        // The caller's flip bits are XORed with the state flip, so mirroring inside a mirrored
        // transform cancels out.
        target.drawRegion(image, 0, 0, w, h, TRANSFORMS[((flipBits ^ flip) & 3) << 2 | turns],
                translateX + offsetX + x, translateY + y, anchor);
    }

    /**
     * The drawing mode of the following primitive: 0 fills, any other value outlines.
     */
    public final void setMode(int m) {
        mode = m;
    }

    /**
     * Op 3: primitive points become shift + point * stretch / 100.
     */
    public final void setTransform(int dx, int dy, int sx, int sy) {
        shiftX = dx;
        shiftY = dy;
        stretchX = sx;
        stretchY = sy;
    }

    /**
     * Op 4: primitives are clipped to these edges, given in primitive points.
     */
    public final void setRange(int left, int top, int right, int bottom) {
        ranged = true;
        rangeLeft = left;
        rangeTop = top;
        rangeRight = right;
        rangeBottom = bottom;
    }

    /**
     * Op 6: n points of two values (x, y) from off make one polygon, filled as a fan of triangles
     * or outlined as a closed line.
     */
    public final void drawPolygon(int[] a, int off, int n) {
        if (beginPrimitive()) {
            int x0 = mapX(a[off]), y0 = mapY(a[off + 1]);
            int lastX = x0, lastY = y0;
            for (int i = 1; i < n; i++) {
                int x = mapX(a[off + 2 * i]), y = mapY(a[off + 2 * i + 1]);
                // An outline draws every edge. A fill fans triangles from the first point once a
                // third point exists, so fewer than 3 points fill nothing.
                if (mode != 0) {
                    target.drawLine(lastX, lastY, x, y);
                } else if (i > 1) {
                    target.fillTriangle(x0, y0, lastX, lastY, x, y);
                }
                lastX = x;
                lastY = y;
            }
            if (mode != 0) {
                target.drawLine(lastX, lastY, x0, y0);
            }
            endPrimitive();
        }
    }

    /**
     * Op 8: n boxes of six values (x, y, width, height, arc width, arc height) from off, filled or
     * outlined inside their width and height.
     */
    public final void drawRoundRects(int[] a, int off, int n) {
        if (beginPrimitive()) {
            for (int k = off; k < off + n * 6; k += 6) {
                int x = mapX(a[k]), y = mapY(a[k + 1]);
                // The size comes from mapping the far edge, so stretch and scale resize the box as
                // well as move it.
                int w = mapX(a[k] + a[k + 2]) - x, h = mapY(a[k + 1] + a[k + 3]) - y;
                if (mode == 0) {
                    target.fillRoundRect(x, y, w, h, a[k + 4], a[k + 5]);
                } else {
                    // An outline one pixel smaller covers the same pixels as the fill of w by h.
                    target.drawRoundRect(x, y, w - 1, h - 1, a[k + 4], a[k + 5]);
                }
            }
            endPrimitive();
        }
    }

    private boolean beginPrimitive() {
        // With alpha 0 the clip is not saved, so endPrimitive must only follow a true return.
        if ((color >>> 24) == 0) {
            return false;
        }
        // The clip is saved because the range below narrows it by intersection.
        clipSave[0] = target.getClipX();
        clipSave[1] = target.getClipY();
        clipSave[2] = target.getClipWidth();
        clipSave[3] = target.getClipHeight();
        if (ranged) {
            int l = mapX(rangeLeft), t = mapY(rangeTop);
            target.clipRect(l, t, mapX(rangeRight) - l, mapY(rangeBottom) - t);
        }
        target.setColor(color);
        return true;
    }

    private void endPrimitive() {
        target.setClip(clipSave[0], clipSave[1], clipSave[2], clipSave[3]);
    }

    private int mapX(int x) {
        // The point is stretched and truncated, then shifted, then scaled, then translated. For
        // example, x 50 with stretch 200 and shift 10 gives 110; at scale 512 that is 55, plus the
        // translation and offset.
        return translateX + offsetX + ((shiftX + x * stretchX / 100) * scaleX >> 10);
    }

    private int mapY(int y) {
        return translateY + ((shiftY + y * stretchY / 100) * scaleY >> 10);
    }

    public final int getTint() {
        return tint;
    }

    public final void setTint(int t) {
        tint = t;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final void setOffsetX(int x) {
        offsetX = x;
    }

    public final int getScaleX() {
        return scaleX;
    }

    public final int getScaleY() {
        return scaleY;
    }

    public final void setScale(int sx, int sy) {
        scaleX = sx;
        scaleY = sy;
    }

    public final int getRotation() {
        return rotation;
    }

    public final void setRotation(int r) {
        rotation = r;
    }

    public final int getSkew() {
        return skew;
    }

    public final int getFlip() {
        return flip;
    }

    /**
     * The state kept across pushTarget: the drawing mode.
     */
    public final int getState() {
        return mode;
    }

    public final void setState(int s) {
        mode = s;
    }

    public final void beginTransform() {
        int[] s = saved[depth];
        s[0] = tint;
        s[1] = offsetX;
        s[2] = scaleX;
        s[3] = scaleY;
        s[4] = rotation;
        s[5] = skew;
        s[6] = flip;
        s[7] = mode;
        s[8] = color;
        s[9] = shiftX;
        s[10] = shiftY;
        s[11] = stretchX;
        s[12] = stretchY;
        s[13] = ranged ? 1 : 0;
        s[14] = rangeLeft;
        s[15] = rangeTop;
        s[16] = rangeRight;
        s[17] = rangeBottom;
        s[18] = translateX;
        s[19] = translateY;
        // The slot is cleared so that endTransform swaps the target only when pushTarget ran at
        // this level.
        savedTargets[depth++] = null;
    }

    public final void endTransform() {
        int[] s = saved[--depth];
        tint = s[0];
        offsetX = s[1];
        scaleX = s[2];
        scaleY = s[3];
        rotation = s[4];
        skew = s[5];
        flip = s[6];
        mode = s[7];
        color = s[8];
        shiftX = s[9];
        shiftY = s[10];
        stretchX = s[11];
        stretchY = s[12];
        ranged = s[13] != 0;
        rangeLeft = s[14];
        rangeTop = s[15];
        rangeRight = s[16];
        rangeBottom = s[17];
        translateX = s[18];
        translateY = s[19];
        if (savedTargets[depth] != null) {
            target = savedTargets[depth];
        }
    }

    /**
     * Keeps the target for the enclosing endTransform and clears the sprite transform and mode, so
     * what is drawn next into a bound bitmap is untransformed.
     */
    public final void pushTarget() {
        // Needs an open beginTransform; at depth 0 the index is -1. Colour, shift, stretch and
        // range are kept.
        savedTargets[depth - 1] = target;
        tint = NEUTRAL;
        offsetX = rotation = skew = flip = mode = 0;
        scaleX = scaleY = 1024;
    }

    /**
     * Makes the bitmap the target, clipped to w by h and cleared there.
     */
    public final void bindImageSized(ImageCanvas img, int w, int h) {
        bindImage(img);
        // The clip is in bitmap coordinates; the translation does not apply to it.
        target.setClip(0, 0, w, h);
        target.setColor(KEY);
        // Filling with KEY makes every spot not drawn over afterwards come out transparent,
        // because a bound bitmap is mutable and drawImage keys it.
        target.fillRect(0, 0, w, h);
    }

    public final void bindImage(ImageCanvas img) {
        target = img.graphics;
    }

    /**
     * True when the bitmap already holds what was rendered into it before; the first call marks
     * it and returns false.
     */
    public final boolean tryUseCache(ImageCanvas img) {
        if (img.cached) {
            return true;
        }
        // The bitmap is marked before anything is rendered into it, so the mark stays even if that
        // rendering is cut short.
        img.cached = true;
        return false;
    }
}
