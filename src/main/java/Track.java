/**
 * Holds a track sprite, state, short offset/value tables and counters.
 */
public final class Track
{
  public int state = 0;
  Sprite image = new Sprite(ImageCache.openFrames(65716, true));
  
  short[] offsets = null;short[] values;
  int length;
  int count;
  int index = 0;
  int[] entries;
}
