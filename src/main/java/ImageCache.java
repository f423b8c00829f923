import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {

    // Pending decodes, five ints per entry: slot, asset id, palette, flip flags, scale
    private static int[] drawQueue;
    private static int queueSize;
    private static int queueIndex;

    private static int[] keys;
    private static byte[] levels;
    private static short[] refCounts;
    private static short[] scales;
    private static Vector images;

    private static int[] spriteKeys;
    private static short[] spriteCounts;
    private static Vector sprites;
    private static Object lock;

    private static int[][] palettes;

    static {
        images = new Vector(480, 480);
        refCounts = new short[480];
        keys = new int[480];
        levels = new byte[480];
        scales = new short[480];
    }

    public static void preloadPalettes() {
        StreamBuffer palettepack;
        int count = 0;

        // The palette pack lists one resource id per palette
        palettepack = Platform.loadStream(0x50002);
        // Each palette id takes four bytes, so the count is the pack size divided by 4.
        count = palettepack.getSize() >> 2;

        palettes = new int[count][];

        for (int idx = 0; idx < count; ++idx) {
            try {
                int paletteId = palettepack.readInt();

                StreamBuffer palette = Platform.loadStream(paletteId);

                int size = palette.getSize();
                // Three bytes per colour in R, G, B order; leftover bytes are ignored.
                int numColors = size / 3;
                palettes[idx] = new int[numColors];

                int i = 0;

                while (i < numColors) {
                    int r = palette.readUnsignedByte();
                    int g = palette.readUnsignedByte();
                    int b = palette.readUnsignedByte();

                    palettes[idx][i] = b | ((g << 8) | (r << 16));
                    // Every colour is made fully opaque before colour 0 is cleared.
                    palettes[idx][i] |= 0xff000000;

                    ++i;
                }
                // Colour 0 is transparent
                palettes[idx][0] = 0;
            } catch (Exception ex) {
                // Do Nothing
            }
        }
    }

    public static void resetQueue() {
        queueIndex = 0;
    }

    public static Frames openFrames(int animId, boolean urgent) {
        // Reset the queue when loading non-urgent images
        if (!urgent) {
            queueIndex = 0;
        }

        // Open the animation as a stream
        Frames animation = null;
        try {
            animation = new Frames(animId, urgent);
        } catch (IOException ex) {
            // Do Nothing
        }

        return animation;
    }

    public static Frames openFrame(int resId) {
        return openFrames(resId, false);
    }

    public static Frames[] openAllFrames(int[] animIds) {
        Frames[] animations = new Frames[animIds.length];
        for (int i = 0; i < animIds.length; i++) {
            animations[i] = openFrames(animIds[i], false);
        }
        return animations;
    }

    public static Image getImage(int pictureId) {
        ImageCanvas picture;

        picture = loadPicture(pictureId);

        return picture.image;
    }

    public static ImageCanvas loadPicture(int imgId) {
        StreamBuffer descriptor;
        ImageCanvas return_val = null;

        if (imgId != -1) {
            descriptor = Platform.loadStream(imgId);

            // A six-byte descriptor refers to a raw bitmap resource
            if (descriptor.getSize() == 6) {
                try {
                    int header = descriptor.readUnsignedByte();
                    // The high nibble of the header holds scale minus one, so 0 gives 1x and 1
                    // gives 2x; it becomes 10-bit fixed point, e.g. 2 << 10 = 2048.
                    int scale = (header >> 4) + 1;
                    int repId = descriptor.readInt();
                    int palette = descriptor.readUnsignedByte();
                    int flags = 0;
                    return_val = decodePicture(repId, palette, flags, scale << 10, -1);
                } catch (Exception ex) {
                    // Do Nothing
                }
            } else {
                // Otherwise load the first frame
                Frames animation;
                ImageCanvas[] bitmap = new ImageCanvas[1];

                // Open the animation
                animation = openFrames(imgId, true);

                // Get first frame from animation
                FrameData frame = animation.getFrame(0);

                // Read the bitmap form the first frame
                frame.collectPictures(bitmap);
                return_val = bitmap[0];

                // Close the animation
                animation.unload();
            }
        }

        return return_val;
    }

    public static void enqueueImage(int assetId, int frNum, int flags, int scale, boolean bForce, int[] imgdata) {
        int queueIdx = 0;
        int mipLevel = 0;
        imgdata[1] = 0;

        // Scale key stored with the slot
        int m = (scale - 1) << 8;

        // Find an existing slot for the same resource
        queueIdx = findQueued(assetId, frNum, m);
        if (queueIdx != -1) {
            imgdata[0] = queueIdx;
            // A slot already holding the same asset, palette and scale is shared, even when its
            // picture is still queued.
            imgdata[1] = flags;
            return;
        }

        // Find a free slot
        queueIdx = findQueued(-1, 0, 0);

        // When there's no free slot, append one and expand the arrays if needed
        if (queueIdx == -1) {
            queueIdx = images.size();
            if (queueIdx == keys.length) {
                // Capacity doubles, e.g. 480 to 960, so the parallel arrays always match the size
                // of images.
                int[] newKeys = new int[queueIdx << 1];
                byte[] newLevels = new byte[queueIdx << 1];
                short[] newRefCounts = new short[queueIdx << 1];
                short[] newScales = new short[queueIdx << 1];

                System.arraycopy(keys, 0, newKeys, 0, queueIdx);
                System.arraycopy(levels, 0, newLevels, 0, queueIdx);
                System.arraycopy(refCounts, 0, newRefCounts, 0, queueIdx);
                System.arraycopy(scales, 0, newScales, 0, queueIdx);

                keys = newKeys;
                levels = newLevels;
                refCounts = newRefCounts;
                scales = newScales;
            }
            // Only a brand-new slot has its count reset; a reused free slot keeps its old count.
            refCounts[queueIdx] = 0;
        }

        // Save the image properties in the slot arrays
        keys[queueIdx] = assetId;
        levels[queueIdx] = (byte) frNum;
        scales[queueIdx] = (short) m;
        if (queueIdx == images.size()) {
            images.addElement(null);
        }

        if (bForce) {
            ImageCanvas image;

            // Decoded at once with no flip, since mipLevel is always 0 here.
            image = decodePicture(assetId, frNum, mipLevel, scale << 10, -1);

            images.setElementAt(image, queueIdx);
        } else {
            int[] q;
            int index;

            if (drawQueue == null) {
                int[] q2 = new int[480 * 5];
                drawQueue = q2;
            }

            // Resize the array when necessary
            if ((index = queueSize * 5) == drawQueue.length) {
                q = new int[drawQueue.length << 1];
                System.arraycopy(drawQueue, 0, q, 0, index);
                drawQueue = q;
            }
            // Put the enqueue info
            q = drawQueue;
            q[index] = queueIdx;
            q[index + 1] = assetId;
            q[index + 2] = frNum;

            // Flip flags are always queued as 0; the caller keeps the flags through imgdata[1].
            q[index + 3] = 0;
            q[index + 4] = scale;

            // Count it
            queueSize++;

            // Keep the queue sorted by asset id
            int offset = index;
            // Insertion step moving the new five-int record back past records with a larger asset
            // id, so the queue stays ordered and equal ids keep their order.
            while (offset > 0 && q[offset + 1] < q[(offset + 1) - 5]) {
                // Swap with the previous entry
                int next = offset;
                int current = offset - 5;
                int count = 5;
                while (--count >= 0) {
                    int tmp = q[next];
                    q[next++] = q[current];
                    q[current++] = tmp;
                }

                // Shift back
                offset -= 5;
            }
        }

        imgdata[0] = queueIdx;
        imgdata[1] = flags;

    }

    public static int getQueueSize() {
        return queueSize;
    }

    public static void advanceQueue() {
        int index = queueIndex * 5;
        int queueIdx = drawQueue[index++];
        // A slot already filled, for example by a forced load, is not decoded again.
        if (getPicture(queueIdx) == null) {
            int aid = drawQueue[index++];
            int frNum = drawQueue[index++];
            int flags = drawQueue[index++];
            int scale = drawQueue[index];

            ImageCanvas bitmap = decodePicture(aid, frNum, flags, scale << 10, -1);

            images.setElementAt(bitmap, queueIdx);
        }
        ++queueIndex;
        // Once every entry is handled the queue is dropped and the next enqueue starts afresh.
        if (queueIndex == queueSize) {
            drawQueue = null;
            queueIndex = 0;
            queueSize = 0;
        }
    }

    private static ImageCanvas decodePicture(int id, int paletteId, int img_flags, int scale, int paletteOverride) {
        // Palette id 253 stands for a picture that needs no decoding
        if (paletteId == 253) {
            return new ImageCanvas(id);
        }

        // Open bitmap resource
        byte[] bitmap = Platform.loadBytes(id);

        // The first two bytes hold the width in pixels
        int pixelsize = (bitmap[0] << 8) | (bitmap[1] & 0xff);
        int[] palette = null;
        int flags;
        int headersize;
        int mipmapsize;
        if (paletteId != 254 && paletteId != 255) {
            // Indexed pixels into one of the preloaded palettes
            headersize = 10;
            // Indexed data uses one byte per pixel after a 10-byte header, e.g. 1034 bytes with
            // width 32 gives 32 rows.
            mipmapsize = (bitmap.length - headersize) / pixelsize;
            palette = palettes[paletteId];
            flags = -1;
        } else {
            // 254: three bytes per pixel (RGB), 255: four bytes per pixel (RGB, then alpha)
            flags = paletteId;
            headersize = 2;
            int sectionCount = (bitmap.length - headersize) / pixelsize;
            if (paletteId == 254) {
                // 254 uses 3 bytes per pixel, 255 uses 4, after a 2-byte header.
                mipmapsize = sectionCount / 3;
            } else {
                mipmapsize = sectionCount >> 2;
            }
        }

        int width = pixelsize;
        int height = mipmapsize;

        // Prepare output buffer for decoding
        int[] dst = new int[width * height];
        int dstIndex = 0;
        int k = headersize;

        int rows = height;
        while (--rows >= 0) {
            if (flags == -1) {
                int cols = width;
                while (--cols >= 0) {
                    dst[dstIndex++] = palette[bitmap[k++] & 0xff];
                }
                continue;
            }
            int cols = width;
            while (--cols >= 0) {
                int r = (bitmap[k++] & 0xff) << 16;
                int g = (bitmap[k++] & 0xff) << 8;
                int b = bitmap[k++] & 0xff;
                int a = 0xff000000;
                if (flags == 255) {
                    a = (bitmap[k++] & 0xff) << 24;
                }
                dst[dstIndex++] = a | r | g | b;
            }
        }

        // Apply scaling when necessary
        if (scale != (1 << 10)) {
            int[] src = dst;

            int scaledWidth = scaleSize(width, scale);
            int scaledHeight = scaleSize(height, scale);

            dst = new int[scaledWidth * scaledHeight];
            dstIndex = 0;

            // Nearest-neighbour resampling
            for (int y = 0; y < scaledHeight; ++y) {
                // Source row start for nearest-neighbour sampling, e.g. height 10 scaled to 20
                // reads source row y/2 for output row y.
                int pixelY = y * height / scaledHeight * width;

                for (int pixelX = 0; pixelX < scaledWidth; ++pixelX) {
                    dst[dstIndex++] = src[pixelY + pixelX * width / scaledWidth];
                }
            }
            width = scaledWidth;
            height = scaledHeight;
        }

        // Apply flipping: both bits rotate by 180 degrees, bit 0 mirrors rows, otherwise columns
        if (img_flags != 0) {
            if ((img_flags & 3) == 3) {
                int front = 0;
                int total = width * height;
                int middle = total >> 1;
                int back = total - 1;
                // Reversing the whole buffer mirrors it both ways; back stops at the middle so the
                // centre pixel of an odd count stays.
                while (back >= middle) {
                    int tmp = dst[back];
                    dst[back--] = dst[front];
                    dst[front++] = tmp;
                }
            } else if ((img_flags & 1) != 0) {
                int half = width >> 1;
                int pos = 0;
                int row = height;
                while (--row >= 0) {
                    int end = pos + width - 1;
                    int stop = pos + half;
                    while (pos < stop) {
                        int tmp = dst[pos];
                        dst[pos++] = dst[end];
                        dst[end--] = tmp;
                    }
                    // Skips the untouched right half, landing on the start of the next row.
                    pos += width - half;
                }
            } else {
                int last = (height - 1) * width;
                int halfRows = (height >> 1) * width;
                int col = width;
                while (--col >= 0) {
                    int top = col;
                    int bottom = last + col;
                    // halfRows leaves the middle row of an odd height untouched.
                    int stop = top + halfRows;
                    while (top < stop) {
                        int tmp = dst[top];
                        dst[top] = dst[bottom];
                        dst[bottom] = tmp;
                        top += width;
                        bottom -= width;
                    }
                }
            }
        }

        // Only the 24-bit format is created without alpha
        return new ImageCanvas(Image.createRGBImage(dst, scaleSize(pixelsize, scale), scaleSize(mipmapsize, scale), flags != 0xfe));
    }

    /**
     * Scales a size by a fixed-point factor where 1024 stands for 1.0,
     * never returning less than 1.
     *
     * @param pixelsize The size to scale.
     * @param residue The fixed-point scale factor.
     * @return The scaled size, at least 1.
     */
    private static int scaleSize(int pixelsize, int residue) {
        // Example: size 10 at 1536 (1.5x) gives 15; size 1 at 512 gives 0, raised to 1.
        int unitsize = (pixelsize * residue) >> 10;
        unitsize = (unitsize > 0) ? unitsize : 1;
        return unitsize;
    }

    // Adjusts the reference counts of the pictures and sprites used by the frames.
    public static void advanceFrames(Frames aframes, int direction) {
        if (aframes != null) {
            int index;
            for (index = aframes.getFrameDataCount(); --index >= 0;) {
                if (aframes.isUnused(index)) {
                    continue;
                }
                FrameData frame = aframes.getFrame(index);

                int[][] commands = frame.getCommands();
                for (int cmd = commands.length; --cmd >= 0;) {
                    int[] data = commands[cmd];

                    switch (data[0]) {
                    case 1:
                        // Picture slot, count clamped at zero
                        int slot = data[3];
                        // Picture counts are clamped at zero but never free the picture;
                        // pruneQueue does that later.
                        int refs = refCounts[slot] + direction;
                        if (refs < 0) {
                            refs = 0;
                        }
                        refCounts[slot] = (short) refs;
                        break;
                    case 9:
                        adjustRef(data[4], direction);
                        break;
                    case 10:
                        int count = data[2];
                        for (int i = 0; i < count; ++i) {
                            adjustRef(data[3 + i], direction);
                        }
                        break;
                    }
                }
            }
        }
    }

    private static void adjustRef(int index, int delta) {
        spriteCounts[index] = (short) (spriteCounts[index] + delta);
        // Release the sprite once nothing refers to it
        if (spriteCounts[index] <= 0) {
            spriteCounts[index] = 0;
            Sprite sprite;
            sprite = getSprite(index);
            if (sprite != null) {
                sprite.release();
                sprites.setElementAt(null, index);
            }
        }
    }

    /**
     * Finds the slot holding the given picture, or a free slot when
     * assetId is -1.
     *
     * @return The slot index, or -1 when none matches.
     */
    private static int findQueued(int assetId, int frNum, int scale) {
        int index = images.size();

        while (--index >= 0) {
            if (keys[index] == assetId
                    && (assetId == -1 || frNum == (levels[index] & 0x000000ff) && scale == scales[index])) {
                return index;
            }
        }

        return -1;
    }

    public static void pruneQueue() {
        int index = images.size();
        // Only unreferenced, filled slots are freed; their key is set to -1 so findQueued can
        // reuse them.
        while (--index >= 0) {
            // Skip referenced slots
            if (refCounts[index] != 0) {
                continue;
            }
            // Skip empty slots
            if (getPicture(index) == null) {
                continue;
            }
            // Image is no longer referenced, remove it
            images.setElementAt(null, index);
            keys[index] = -1;
        }
    }

    // Add a sprite to the pool, reusing the frames of a loaded sprite with the same id.
    public static int acquireSprite(int frameId, boolean urgent) {
        Sprite image = null;

        // Allocate sprite arrays when needed
        if (spriteKeys == null) {
            spriteKeys = new int[480];
            spriteCounts = new short[480];
            sprites = new Vector(480);
        }

        int match = 0;
        int index = sprites.size();
        // Looks for a loaded sprite with the same id; a slot holding the lock object counts as
        // non-null and can match.
        for (match = 0; match < index && (frameId != spriteKeys[match] || sprites.elementAt(match) == null);
                ++match) {
        }

        // Already loaded: create the sprite without loading
        if (match < index) {
            Sprite sprite;
            sprite = getSprite(match);

            Frames frameHolder;
            // Copied frames share loaded data, so the stream is not read again.
            frameHolder = sprite.getCurrentSet().copy();

            image = new Sprite(frameHolder);
        }

        // Find a free spot in the sprite vector
        int freeIndex = 0;
        for (freeIndex = 0; freeIndex < index; ++freeIndex) {
            // Repeat when occupied
            if (sprites.elementAt(freeIndex) != null) {
                continue;
            }
            // Use the first gap in the vector
            break;
        }

        // Expand the key and count arrays when needed
        if (freeIndex >= spriteKeys.length) {
            int oldSize = spriteKeys.length;

            short[] newCounts = new short[oldSize << 1];
            int[] newKeys = new int[oldSize << 1];
            System.arraycopy(spriteCounts, 0, newCounts, 0, oldSize);
            System.arraycopy(spriteKeys, 0, newKeys, 0, oldSize);
            spriteCounts = newCounts;
            spriteKeys = newKeys;
        }
        if (freeIndex == index) {
            sprites.addElement(null);
        }
        if (lock == null) {
            lock = new Object();
        }

        // Load sprite animation from stream
        if (image == null) {
            // Reserve the slot while loading
            sprites.setElementAt(lock, freeIndex);

            // Open frame
            Frames frame;
            frame = openFrames(frameId, urgent);

            // Create sprite from animation
            image = new Sprite(frame);
        }

        // Initialise the sprite and store it in the pool
        image.setFrame(0, -2, false);
        sprites.setElementAt(image, freeIndex);
        spriteKeys[freeIndex] = frameId;

        return freeIndex;
    }

    // Obtain the picture at a specified index
    public static ImageCanvas getPicture(int index) {
        return (ImageCanvas) images.elementAt(index);
    }

    // Obtain the sprite at a specified index
    public static Sprite getSprite(int index) {
        return (Sprite) sprites.elementAt(index);
    }

    /**
     * Interpolates two ARGB colours channel by channel, moving from the
     * first towards the second by alpha / range.
     */
    public static int blendChannel(int foregroundArgb, int backgroundArgb, int alpha, int range) {
        // Green is lerped in place and masked, since lerp on two values in the 0xff00 range stays
        // inside it.
        int ret = lerp(foregroundArgb >>> 24, backgroundArgb >>> 24, alpha, range) << 24
                | lerp(foregroundArgb >> 16 & 0xff, backgroundArgb >> 16 & 0xff, alpha, range) << 16
                | lerp(foregroundArgb & 0xff00, backgroundArgb & 0xff00, alpha, range) & 0xff00
                | lerp(foregroundArgb & 0xff, backgroundArgb & 0xff, alpha, range);
        return ret;
    }

    public static int lerp(int a, int b, int alpha, int range) {
        // Integer division truncates towards zero; range must not be zero. Example: a 0, b 255,
        // alpha 128, range 256 gives 127.
        int rc = a + ((b - a) * alpha) / range;

        return rc;
    }
}
