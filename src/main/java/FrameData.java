/**
 * Decodes and replays one animation frame: an offset, a list of Glyph parts and a list of draw
 * commands, each an int array whose element 0 is an opcode. read fills these from a StreamBuffer,
 * registering images and sprites with ImageCache and building a ParticleSystem for every opcode-10
 * command; render then walks the commands against the Platform canvas at a given position.
 * copyWith makes a sibling that reuses the decoded parts and commands but owns new particle
 * systems, and bounds is an ImageCanvas sized lazily from the source Frames.
 */
public final class FrameData {
    private int offsetX, offsetY;
    private Glyph[] parts;
    private int[][] commands;
    private ImageCanvas bounds;
    private Frames source;
    /**
     * Shared zero-length arrays stand for empty lists, so render and the getters loop zero times
     * instead of meeting null.
     */
    private static final Glyph[] EMPTY_PARTS = new Glyph[0];
    private static final ParticleSystem[] EMPTY_SPRITES = new ParticleSystem[0];
    private static final int[][] EMPTY_COMMANDS = new int[0][];
    /**
     * Holds the pair written by ImageCache.enqueueImage, copied into the command at once; it is
     * shared by every instance, so its contents must not be kept across calls.
     */
    private static int[] scratch = new int[2];
    /**
     * Particle-system slots indexed by element 1 of each opcode-10 command; read fills them from
     * the front and leaves the field null when the stream has none.
     */
    private ParticleSystem[] sprites;

    /**
     * Bare instance for copyWith, which fills the fields itself.
     */
    private FrameData() {
    }
    
    /**
     * Shares parts, commands and bounds with this frame but builds new particle systems with their
     * own particle storage, copied frames and a spawn clock reset to 0, so the copy's particles
     * run apart from the original's.
     */
    public final FrameData copyWith(Frames source) {
        FrameData copy = new FrameData();

        copy.source = source;
        copy.bounds = bounds;
        copy.commands = commands;
        copy.parts = parts;
        copy.offsetX = offsetX;
        copy.offsetY = offsetY;

        if (sprites != null) {
            // read fills slots from the front, so the non-null systems are the first count
            // entries, and copying indexes 0 to count-1 keeps each command's slot number valid.
            int count = (sprites == null) ? 0 : countNonNull(sprites);
            copy.sprites = new ParticleSystem[count];

            for (int i = 0; i < count; i++) {
                ParticleSystem src = sprites[i];
                ParticleSystem dst = new ParticleSystem();

                dst.allocate(src.particles.length);
                dst.frames = new Sprite[src.frames.length];

                for (int j = 0; j < src.frames.length; j++) {
                    dst.frames[j] = src.frames[j].copy();
                }

                dst.originX = src.originX;
                dst.originY = src.originY;
                dst.spanX = src.spanX;
                dst.spanY = src.spanY;
                dst.baseSpeed = src.baseSpeed;
                dst.maxActive = src.maxActive;
                dst.spawnInterval = src.spawnInterval;
                dst.lastSpawnTime = 0;
                dst.forwardOrder = src.forwardOrder;
                dst.randomFrame = src.randomFrame;
                dst.active = src.active;
                dst.loopFrames = src.loopFrames;
                dst.linearAngle = src.linearAngle;
                dst.angleStep = src.angleStep;
                dst.minLife = src.minLife;
                dst.maxLife = src.maxLife;
                dst.minSpeed = src.minSpeed;
                dst.maxSpeed = src.maxSpeed;
                dst.minScale = src.minScale;
                dst.maxScale = src.maxScale;
                dst.minAlpha = src.minAlpha;
                dst.maxAlpha = src.maxAlpha;
                dst.baseAngle = src.baseAngle;
                dst.maxAngle = src.maxAngle;
                dst.dxBase = src.dxBase;
                dst.dyBase = src.dyBase;

                copy.sprites[i] = dst;
            }
        }

        return copy;
    }

    private static int countNonNull(ParticleSystem[] arr) {
        int n = 0;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null)
                n++;
        }
        return n;
    }

    
    /**
     * With withEmptyArrays false, parts, sprites and commands stay null until read runs, so render
     * must not be called before then.
     */
    public FrameData(boolean withEmptyArrays, Frames source) {
        if (withEmptyArrays) {
            parts = EMPTY_PARTS;
            sprites = EMPTY_SPRITES;
            commands = EMPTY_COMMANDS;
        }
        this.source = source;
    }

    
    /**
     * compact selects one-byte fields, signed for positions and unsigned for sizes, instead of
     * shorts; eager is passed on to ImageCache.
     */
    public final void read(StreamBuffer in, boolean compact, boolean eager) {
        if (compact) {
            offsetX = in.readUnsignedByte();
            offsetY = in.readUnsignedByte();
        } else {
            offsetX = in.readShort();
            offsetY = in.readShort();
        }

        int partCount = in.readUnsignedByte();
        if (partCount == 0) {
            parts = EMPTY_PARTS;
        } else {
            parts = new Glyph[partCount];
            for (int i = 0; i < partCount; i++) {
                int id = in.readUnsignedByte();
                int x, y, w, h;

                if (compact) {
                    x = in.readByte();
                    y = in.readByte();
                    w = in.readUnsignedByte();
                    h = in.readUnsignedByte();
                } else {
                    x = in.readShort();
                    y = in.readShort();
                    w = in.readShort();
                    h = in.readShort();
                }

                parts[i] = new Glyph((short) x, (short) y, w, h, id);
            }
        }

        // Particle-system slots are sized afresh for this stream's commands.
        sprites = null;
        int cmdCount = in.readShort();
        if (cmdCount == 0)
            commands = EMPTY_COMMANDS;
        else
            commands = new int[cmdCount][];

        for (int ci = 0; ci < cmdCount; ci++) {
            int[] e = null;
            int op = in.readUnsignedByte();

            if (op == 1) {
                // image
                e = new int[5];
                if (compact) {
                    e[1] = in.readByte();
                    e[2] = in.readByte();
                } else {
                    e[1] = in.readShort();
                    e[2] = in.readShort();
                }
                int flags = in.readUnsignedByte();
                int repeat = (flags >> 4) + 1;
                // The flags byte's low nibble and its high nibble plus one (0x30 gives 4) go to
                // the cache; render reads the first scratch value as the picture handle and the
                // second as flip bits.
                ImageCache.enqueueImage(in.readInt(), in.readUnsignedByte(), flags & 0xF, repeat, eager,
                        scratch);
                e[3] = scratch[0];
                e[4] = scratch[1];
            } else if (op == 9) {
                // sprite
                e = new int[5];
                if (compact) {
                    e[1] = in.readByte();
                    e[2] = in.readByte();
                } else {
                    e[1] = in.readShort();
                    e[2] = in.readShort();
                }
                int packedAnim = in.readUnsignedByte();
                int spriteId = in.readInt();
                // Layout is op, x, y, element 3 left 0, and the sprite cache index in element 4,
                // which render reads.
                int index = ImageCache.acquireSprite(spriteId, eager);
                e[4] = index;
            } else if (op == 7) {
                // clip rectangle
                e = new int[5];
                if (compact) {
                    e[1] = in.readByte();
                    e[2] = in.readByte();
                    e[3] = in.readUnsignedByte();
                    e[4] = in.readUnsignedByte();
                } else {
                    e[1] = in.readShort();
                    e[2] = in.readShort();
                    e[3] = in.readShort();
                    e[4] = in.readShort();
                }
            } else if (op == 10) {
                // particle system
                int particleParams = in.readShort();
                e = new int[3 + particleParams];
                e[2] = particleParams;

                Sprite[] frames = new Sprite[particleParams];

                for (int si = 0; si < particleParams; si++) {
                    int frameId = in.readInt();
                    int frameIndex = ImageCache.acquireSprite(frameId, eager);
                    e[3 + si] = frameIndex;
                    frames[si] = ImageCache.getSprite(frameIndex);
                }

                ParticleSystem ps;
                if (compact) {
                    ps = new ParticleSystem(in.readByte(), in.readByte(), in.readUnsignedByte(), in.readUnsignedByte());
                } else {
                    ps = new ParticleSystem(in.readShort(), in.readShort(), in.readShort(), in.readShort());
                }

                ps.frames = frames;
                ps.randomFrame = in.readByte() == 1;
                ps.forwardOrder = in.readByte() == 1;
                ps.linearAngle = in.readByte() == 1;
                ps.active = in.readByte() == 1;
                ps.loopFrames = in.readByte() == 1;
                ps.baseSpeed = in.readShort();
                ps.allocate(in.readShort());
                ps.dxBase = in.readShort();
                ps.dyBase = in.readShort();
                ps.minAlpha = in.readShort();
                ps.maxAlpha = in.readShort();
                ps.baseAngle = in.readShort();
                ps.maxAngle = in.readShort();
                ps.angleStep = in.readShort();
                ps.minSpeed = in.readShort();
                ps.maxSpeed = in.readShort();
                ps.minScale = in.readShort();
                ps.maxScale = in.readShort();
                ps.minLife = in.readInt();
                ps.maxLife = in.readInt();
                ps.maxActive = in.readInt();
                ps.spawnInterval = in.readInt();

                // Slots are sized on the first particle command to the number of commands left,
                // the most that could need one: with 5 commands and the first particle system at
                // index 2, three slots are made.
                if (sprites == null) {
                    sprites = new ParticleSystem[cmdCount - ci];
                }

                // The system takes the first free slot, and that slot number goes into element 1
                // for render.
                for (int si = 0; si < sprites.length; si++) {
                    if (sprites[si] == null) {
                        sprites[si] = ps;
                        e[1] = si;
                        break;
                    }
                }
            } else {
                // primitives; ops 6 and 8 carry a counted list of values
                int p = in.readInt();
                boolean isPoly = false;
                int count = 2;

                // Ops 6 and 8 carry a count byte and that many groups, 2 values per group for op 6
                // and 6 for op 8, stored from element 3 after the count in element 2; op 8 with 2
                // groups gives a 15-element array.
                if (op == 8 || op == 6) {
                    isPoly = true;
                    if (op == 8) {
                        count = 6;
                    }
                } else {
                    // Other ops get op, p and four values in elements 2 to 5.
                    e = new int[6];
                }

                if (compact) {
                    if (isPoly) {
                        int rectCount = in.readUnsignedByte();
                        e = new int[3 + rectCount * count];
                        e[2] = rectCount;
                        int words = rectCount * count;
                        for (int idx = 0; idx < words; idx++) {
                            e[3 + idx] = in.readByte();
                        }
                    } else {
                        e[2] = in.readByte();
                        e[3] = in.readByte();
                        // Op 4 reads all four compact values signed; the other fixed ops read the
                        // last two unsigned.
                        if (op == 4) {
                            e[4] = in.readByte();
                            e[5] = in.readByte();
                        } else {
                            e[4] = in.readUnsignedByte();
                            e[5] = in.readUnsignedByte();
                        }
                    }
                } else {
                    // In the wide form rectCount is the first value index, 2 for fixed ops and 3
                    // for lists, and words is the number of shorts to read.
                    int rectCount = 2;
                    int words = 4;
                    if (isPoly) {
                        int ps = in.readUnsignedByte();
                        e = new int[3 + ps * count];
                        e[2] = ps;
                        rectCount = 3;
                        words = ps * count;
                    }

                    for (int idx = 0; idx < words; idx++) {
                        e[rectCount + idx] = in.readShort();
                    }
                }

                e[1] = p;
            }

            e[0] = op;
            commands[ci] = e;
        }
    }

    
    /**
     * Draws the commands in order with the canvas translated by (x, y), and before returning
     * restores the translation and, if any clip command ran, the clip. particleTicks goes to
     * sprite and particle-system commands.
     */
    public final void render(int x, int y, int particleTicks) {
        int savedClipX = 0;
        int savedClipY = 0;
        int savedClipW = 0;
        int savedClipH = 0;
        boolean clipSaved = false;

        Canvas2D g = Platform.getCanvas();
        int translateSaveX = g.getTranslateX();
        int translateSaveY = g.getTranslateY();

        g.translate(x, y);

        int commandCount = commands.length;

        for (int idx = 0; idx < commandCount; idx++) {
            int[] cmd = commands[idx];
            int op = cmd[0];

            if (op == 1) {
                int dx = cmd[1];
                int dy = cmd[2];
                int handle = cmd[3];
                int anchor = 0;
                int flipFlags;
                ImageCanvas img = ImageCache.getPicture(handle);

                int flags2 = cmd[4];
                flipFlags = 0;
                // Bit 0 of the stored flags gives flip bit 1 and bit 1 gives flip bit 2; higher
                // bits are dropped.
                if ((flags2 & 1) != 0)
                    flipFlags = 1;
                if ((flags2 & 2) != 0)
                    flipFlags |= 2;

                final int ANCHOR_TOP_LEFT = 20;
                g.drawImage(img, dx, dy, flipFlags, ANCHOR_TOP_LEFT);
            } else if (op == 7) {
                // The first clip command saves the clip in force; later ones restore it before
                // clipRect, so each clip intersects the saved clip rather than the one before it.
                if (!clipSaved) {
                    clipSaved = true;
                    savedClipX = g.getClipX();
                    savedClipY = g.getClipY();
                    savedClipW = g.getClipWidth();
                    savedClipH = g.getClipHeight();
                } else {
                    g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                }

                int cx = cmd[1] + x;
                int cy = cmd[2] + y;
                int cw = cmd[3];
                int ch = cmd[4];

                g.clipRect(cx, cy, cw, ch);
            } else if (op == 9) {
                boolean draw = true;
                int dx, dy;
                dx = cmd[1] + x;
                dy = cmd[2] + y;
                int index = cmd[4];
                int animId = 0;

                Sprite spr = ImageCache.getSprite(index);
                Frames f = spr.getCurrentSet();

                // skip sprites lying fully outside the clip
                if (dx - f.getOffsetX() + f.getWidth() <= g.getClipX())
                    draw = false;
                if (dy - f.getOffsetY() + f.getHeight() <= g.getClipY())
                    draw = false;

                if (dx - f.getOffsetX() >= g.getClipX() + g.getClipWidth())
                    draw = false;
                if (dy - f.getOffsetY() >= g.getClipY() + g.getClipHeight())
                    draw = false;

                // A culled sprite also skips setPosition, so only drawn sprites are moved to
                // particleTicks. For the left test, dx 10, frame offset 4 and width 5 give a right
                // edge of 11, culled when the clip starts at 11.
                if (draw) {
                    spr.setPosition(particleTicks);
                    spr.drawAt(dx, dy);
                }
            } else if (op == 10) {
                int slot = cmd[1];
                ParticleSystem ps = sprites[slot];

                // An active system is advanced with the frame position and drawn unshifted; an
                // inactive one is advanced at the origin and shifted by (x, y) when drawn.
                if (ps.active) {
                    ps.advance(particleTicks, x, y);
                    ps.draw(0, 0);
                } else {
                    ps.advance(particleTicks, 0, 0);
                    ps.draw(x, y);
                }
            } else {
                // Every other op first sets the mode stored in element 1; op 8 and any op not
                // listed draw round rectangles from the list at element 3.
                g.setMode(cmd[1]);

                if (op == 4) {
                    g.setRange(cmd[2], cmd[3], cmd[4], cmd[5]);
                } else if (op == 3) {
                    g.setTransform(cmd[2], cmd[3], cmd[4], cmd[5]);
                } else if (op == 2) {
                    g.setColor(cmd[2], cmd[3], cmd[4], cmd[5]);
                } else if (op == 6) {
                    g.drawPolygon(cmd, 3, cmd[2]);
                } else {
                    g.drawRoundRects(cmd, 3, cmd[2]);
                }
            }
        }

        // Restoring the saved clip undoes every clip command; the translation then returns to its
        // value on entry.
        if (clipSaved) {
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }

        g.translate(translateSaveX, translateSaveY);
    }

    public final Glyph[] getParts() {
        return parts;
    }

    /**
     * Scans from the end, so with duplicate ids the last part wins; null when none matches.
     */
    public final Glyph findPartById(int id) {
        int i = parts.length;
        while (--i >= 0) {
            if (parts[i].id == id)
                return parts[i];
        }
        return null;
    }

    public final int[][] getCommands() {
        return commands;
    }

    
    /**
     * Built lazily at the source's size and kept until clearBounds; a copy made while it exists
     * shares the same object.
     */
    public final ImageCanvas getBounds() {
        if (bounds == null) {
            int w = source.getWidth();
            int h = source.getHeight();
            bounds = new ImageCanvas(w, h);
        }
        return bounds;
    }

    public final boolean hasSpriteCommand() {
        int[][] cmds = commands;
        int i = cmds.length;
        while (--i >= 0) {
            if (cmds[i][0] == 9)
                return true;
        }
        return false;
    }

    public final void clearBounds() {
        if (bounds != null) {
            bounds = null;
        }
    }

    
    /**
     * Stores up to buffer.length pictures but counts every image command, so a result above
     * buffer.length shows some were left out: 3 images and a 2-slot buffer fill both slots and
     * return 3.
     */
    public final int collectPictures(ImageCanvas[] buffer) {
        int count = 0;
        int capacity = buffer.length;
        int len = commands.length;
        for (int i = 0; i < len; i++) {
            int[] c = commands[i];
            if (c[0] == 1) {
                if (count < capacity) {
                    buffer[count] = ImageCache.getPicture(c[3]);
                }
                count++;
            }
        }
        return count;
    }
}
