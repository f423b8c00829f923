/**
 * Holds the keyframes of one int channel read from a stream and evaluates it at any position. mode
 * picks how levels are stored and the default returned when there are no keys. Each key's flag
 * picks its curve to the next key: 1 holds, 0 is linear, 2 eases in, 3 eases out, 4 eases in and
 * out, and any other flag yields -1. In mode 0 a level is four packed 8-bit channels, each eased
 * separately. read must run before valueAt or getCount.
 */
public final class Envelope
{
  private int[] levels;
  private int[] positions;
  private int[] flags;
  
  private int mode;
  
  private static final int[] EMPTY = new int[0];
  private int length;
  
  public Envelope(int aMode, int aLength)
  {
    this.mode = aMode;
    this.length = aLength;
  }
  
  /**
   * Format: a count byte, then for each key an int position, a flag byte and a level whose width
   * depends on mode and, for modes 1 and 2, on flag (byte if set, else short); unknown modes store
   * -1.
   */
  public final void read(StreamBuffer buf, boolean flag) {
    int count = buf.readUnsignedByte();
    
    if (count == 0)
    {
      this.levels = EMPTY;
      this.positions = EMPTY;
      this.flags = EMPTY;
    } else {
      this.levels = new int[count];
      this.positions = new int[count];
      this.flags = new int[count];
    }
    
    for (int i = 0; i < count; i++) {
      int position = buf.readInt();
      this.positions[i] = position;
      this.flags[i] = buf.readUnsignedByte();
      int level = -1;
      if ((this.mode == 0) || (this.mode == 3) || (this.mode == 4)) {
        level = buf.readInt();
      } else if ((this.mode == 1) || (this.mode == 2)) {
        if (flag) {
          level = buf.readByte();
        } else {
          level = buf.readShort();
        }
      } else if (this.mode == 5) {
        level = buf.readInt();
      }
      this.levels[i] = level;
    }
  }
  
  public final int valueAt(int pos, boolean wrap)
  {
    if (this.positions.length == 0) {
      if (this.mode == 0) return -8355712;
      if ((this.mode == 3) || (this.mode == 4)) return 1024; else {
        return 0;
      }
    }
    int currentPosition = pos;
    int i;
    // Scans backward for the last keyframe at or before pos; before every keyframe the first
    // level holds.
    for (i = this.positions.length; --i >= 0;)
      if (currentPosition >= this.positions[i])
        break;
    if (i < 0) return this.levels[0];
    int p = i;
    if (this.flags[p] == 1) {
      return this.levels[p];
    }
    int t = pos - this.positions[p];
    
    int next;
    int c;
    
    // The last key either holds its level or, with wrap, blends toward the first key over the rest
    // of length: positions 0 and 100 with length 400 give, at pos 250, t 150 over c 300.
    if ((next = p + 1) == this.positions.length) {
      if (!wrap) return this.levels[p];
      next = 0;
      c = this.length - this.positions[p];
    }
    else {
      c = this.positions[next] - this.positions[p];
    }
    int a = this.levels[p];
    int b = this.levels[next];
    
    if (this.flags[p] == 0) {
      if (this.mode == 0) return ImageCache.blendChannel(a, b, t, c);
      return ImageCache.lerp(a, b, t, c);
    }
    
    if (this.flags[p] == 2) {
      if (this.mode == 0) {
        return easeIn(a >>> 24, b >>> 24, t, c) << 24 | 
          easeIn(a >> 16 & 0xFF, b >> 16 & 0xFF, t, c) << 16 | 
          easeIn(a >> 8 & 0xFF, b >> 8 & 0xFF, t, c) << 8 | 
          easeIn(a & 0xFF, b & 0xFF, t, c);
      }
      return easeIn(a, b, t, c);
    }
    
    if (this.flags[p] == 3) {
      if (this.mode == 0) {
        return easeOut(a >>> 24, b >>> 24, t, c) << 24 | 
          easeOut(a >> 16 & 0xFF, b >> 16 & 0xFF, t, c) << 16 | 
          easeOut(a >> 8 & 0xFF, b >> 8 & 0xFF, t, c) << 8 | 
          easeOut(a & 0xFF, b & 0xFF, t, c);
      }
      return easeOut(a, b, t, c);
    }
    
    if (this.flags[p] == 4) {
      if (this.mode == 0) {
        return lerpSmooth(a >>> 24, b >>> 24, t, c) << 24 | 
          lerpSmooth(a >> 16 & 0xFF, b >> 16 & 0xFF, t, c) << 16 | 
          lerpSmooth(a >> 8 & 0xFF, b >> 8 & 0xFF, t, c) << 8 | 
          lerpSmooth(a & 0xFF, b & 0xFF, t, c);
      }
      return lerpSmooth(a, b, t, c);
    }
    
    return -1;
  }
  
  public final int getCount() {
    return this.positions.length;
  }
  
  private static int easeIn(int f, int t, int i, int d) {
    // Quadratic: going from 0 to 100 over d 100, the midpoint i 50 gives 50*50/100 = 25, then
    // 100*25/100 = 25.
    return (t - f) * (i * i / d) / d + f;
  }
  
  private static int easeOut(int f, int t, int i, int d) {
    return -(t - f) * i / d * (i - (d << 1)) / d + f;
  }
  
  private static int lerpSmooth(int f, int t, int i, int d)
  {
    int y;
    
    int x;
    
    // The first half runs a quadratic ease-in over half the change, and the second half an
    // ease-out over the other half.
    if ((x = i << 1) < d) {
      y = (t - f >> 1) * (x * x / d) / d + f;
    } else {
      x -= d;
      y = -(t - f >> 1) * (x * (x - (d << 1)) / d - d) / d + f;
    }
    return y;
  }
}
