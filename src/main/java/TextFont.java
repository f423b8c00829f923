/*
 * Renders text either from a glyph atlas image with metrics read from a stream, or, when no atlas
 * is given, through a device Font with an optional one-pixel outline in a shadow color. In atlas
 * mode each character maps through an open-addressing table to a glyph index. That index selects
 * entries in parallel arrays of atlas position, advance, height and bearing. drawText clips to
 * each glyph cell and draws the whole atlas offset beneath it. measureWidth and measureHeight
 * follow the same mode split, so layout and drawing agree.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFont {
    Image image;
    Font font;
    private int textColor;
    private int shadowColor;
    boolean shadow;
    int spacing;
    private int ascent;
    private int descent;
    private short[] glyphX;
    private short[] glyphY;
    byte[] advance;
    private byte[] glyphHeight;
    private byte[] glyphBearing;
    // Open-addressing hash table of (char << 16 | glyph index)
    private int[] charTable;

    public TextFont(ImageCanvas atlas, StreamBuffer stream, Font font, int textColor, int shadowColor) throws java.io.IOException {
        int glyphCount;
        if(atlas != null) {
            this.image = atlas.image;
            glyphCount = stream.readShort();
            this.spacing = stream.readByte();
            this.ascent = stream.readByte();
            this.descent = stream.readByte();

            int index;
            // The table size is the smallest power of two at or above the glyph count (95 glyphs
            // give 128), so probes can wrap with & (size - 1).
            for(index = 1; index < glyphCount; index <<= 1) {
                ;
            }

            this.charTable = new int[index];
            this.glyphX = new short[glyphCount];
            this.glyphY = new short[glyphCount];
            this.advance = new byte[glyphCount];
            this.glyphHeight = new byte[glyphCount];
            this.glyphBearing = new byte[glyphCount];

            // Glyphs come in runs: a count byte and a starting character, then for each glyph its
            // atlas x, atlas y, advance, height and bearing. Characters in a run are consecutive,
            // and glyph indices are handed out from the last one down.
            while(glyphCount > 0) {
                index = stream.readUnsignedByte();
                char ch = (char)(stream.readByte() << 8 | stream.readUnsignedByte());

                while(index-- > 0) {
                    --glyphCount;
                    this.glyphX[glyphCount] = (short)stream.readUnsignedByte();
                    this.glyphY[glyphCount] = stream.readShort();
                    this.advance[glyphCount] = stream.readByte();
                    this.glyphHeight[glyphCount] = stream.readByte();
                    this.glyphBearing[glyphCount] = stream.readByte();
                    this.insertChar(ch, glyphCount);
                    ++ch;
                }
            }
        }

        this.font = font;
        this.textColor = textColor;
        this.shadowColor = shadowColor;
        boolean hasShadow = false;
        // A shadow color of -1 turns the outline off.
        if(shadowColor != -1) {
            hasShadow = true;
        }

        this.shadow = hasShadow;
    }

    final int charIndex(char ch) {
        int at;
        if((at = this.findIndex(ch)) == -1) {
            // Characters absent from the font are drawn and measured as the space glyph.
            at = this.findIndex(' ');
        }

        return at;
    }

    public final int measureWidth(String str) {
        if(this.image != null) {
            int width = 0;
            int at = str.length();

            while(--at >= 0) {
                int glyph = this.charIndex(str.charAt(at));
                width += this.advance[glyph] + this.spacing;
            }

            // A negative spacing is added back once so the last glyph's overlap is not counted:
            // three glyphs of advance 6 with spacing -1 sum to 15, then become 16.
            if(this.spacing < 0) {
                width -= this.spacing;
            }

            return width;
        }
        else {
            // The outline adds one pixel on each side, hence the 2.
            return this.font.stringWidth(str) + (this.shadow?2:0);
        }
    }

    public final int measureHeight() {
        return this.image != null?this.ascent + this.descent:this.font.getHeight() + (this.shadow?2:0);
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        if(this.image != null) {
            // Anchor bits follow the Graphics constants. HCENTER centers the text and RIGHT shifts
            // it left by its width. TOP moves y down by the ascent and BOTTOM moves it up by the
            // descent, so y ends up on the baseline.
            if((anchor & 1) != 0) {
                x -= this.measureWidth(text) >> 1;
            }
            else if((anchor & 8) != 0) {
                x -= this.measureWidth(text);
            }

            if((anchor & 16) != 0) {
                y += this.ascent;
            }
            else if((anchor & 32) != 0) {
                y -= this.descent;
            }

            // VCENTER is not handled in atlas mode, and the call draws nothing.
            if((anchor & 2) != 0) {
                return;
            }

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int len = text.length();

            // The anchor parameter is reused as the loop index once its bits have been read.
            for(anchor = 0; anchor < len; ++anchor) {
                char ch = text.charAt(anchor);
                int at = this.charIndex(ch);
                byte adv = this.advance[at];
                if(ch != 32) {
                    byte yOff = this.glyphBearing[at];
                    byte height = this.glyphHeight[at];
                    short charX = this.glyphX[at];
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    // The clip is the intersection of the caller's clip and the glyph cell, so
                    // drawing the whole atlas shows only this glyph; width and height floor at 0
                    // when the two do not overlap.
                    int charLeft = Math.max(clipX, x);
                    int charTop = Math.max(clipY, y - yOff);
                    int charWidth = Math.max(charLeft, Math.min(clipRight, x + adv)) - charLeft;
                    int charHeight = Math.max(charTop, Math.min(clipBottom, y - yOff + height)) - charTop;
                    g.setClip(charLeft, charTop, charWidth, charHeight);
                    g.drawImage(this.image, x - charX, y - this.glyphY[at] - yOff, Graphics.TOP | Graphics.LEFT);
                }

                x += adv + this.spacing;
            }

            // The caller's clip is restored after the per-glyph clipping.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        else {
            g.setFont(this.font);
            int color = g.getColor();
            if(this.shadow) {
                // The text is nudged one pixel inward from a left, right, top or bottom anchor so
                // the outline stays inside the box that measureWidth and measureHeight report.
                if((anchor & 4) != 0) {
                    ++x;
                }
                else if((anchor & 8) != 0) {
                    --x;
                }

                if((anchor & 16) != 0) {
                    ++y;
                }
                else if((anchor & 32) != 0) {
                    --y;
                }

                // Four copies, one pixel up, left, right and down, form the outline before the
                // text is drawn on top; the caller's color is restored afterwards.
                g.setColor(this.shadowColor);
                g.drawString(text, x, y - 1, anchor);
                g.drawString(text, x - 1, y, anchor);
                g.drawString(text, x + 1, y, anchor);
                g.drawString(text, x, y + 1, anchor);
            }

            g.setColor(this.textColor);
            g.drawString(text, x, y, anchor);
            g.setColor(color);
        }

    }

    private void insertChar(char ch, int index) {
        int at = ch;
        int mask = this.charTable.length - 1;

        // Linear probing starts at the character's own slot and tries each slot at most once, and
        // a full table drops the entry. An entry packs the character in the high 16 bits and the
        // index in the low 16, and 0 marks an empty slot.
        for(int maxAttempts = mask; maxAttempts >= 0; ++at) {
            if(this.charTable[at & mask] == 0) {
                this.charTable[at & mask] = ch << 16 | index;
                return;
            }

            --maxAttempts;
        }

    }

    private int findIndex(char ch) {
        int at = ch;
        int mask = this.charTable.length - 1;

        for(int maxAttempts = mask; maxAttempts >= 0; ++at) {
            int entry;
            if((entry = this.charTable[at & mask]) >>> 16 == ch) {
                return entry & '\uffff';
            }

            // Reaching an empty slot ends the probe chain, so the character is absent.
            if(entry == 0) {
                break;
            }

            --maxAttempts;
        }

        return -1;
    }
}
