/*
 * Keeps up to five popup slots in parallel arrays and draws those of kinds 4 to 7 as an icon with
 * a caption. kind indexes the eight icon sprites, and the first three entries load no sprite. One
 * shared caption, set by the last addSlot, is drawn under every visible icon.
 */
import javax.microedition.lcdui.Graphics;

public final class StatusBar
{
  int[] xs = new int[5];
  int[] ys = new int[5];
  int[] kinds = new int[5];
  int[] priorities = new int[5];
  int[] durations = new int[5];
  int[] counts = new int[5];
  Sprite[] icons;
  private int[] iconIds = { -1, -1, -1, 65715, 65712, 65708, 65710, 65714 };
  
  int[] iconTimes = { -1, -1, -1, 3000, 900, 900, 900, 900 };
  
  int selected = -1;
  
  String caption;
  
  private String textFirst;
  
  private String textSecond;
  private String textThird;
  private String textFourth;
  private String text;
  
  public StatusBar()
  {
    this.icons = new Sprite[this.iconIds.length];
    for (int i = this.iconIds.length - 1; i >= 0; i--) {
      if (this.iconIds[i] != -1) {
        this.icons[i] = Assets.loadSprite(this.iconIds[i]);
      }
    }
    this.textFirst = Platform.getString(73);
    this.textSecond = Platform.getString(74);
    this.textThird = Platform.getString(75);
    this.textFourth = Platform.getString(76);
    // The fourth caption gets its placeholder filled with 50 once, at construction.
    this.textFourth = Platform.format(this.textFourth, new String[] { "50" });
  }
  
  public final void paintSlots(Graphics g, int centerX, int bottomY)
  {
    for (int i = 0; i < 5; i++) {
      int t = this.kinds[i];
      if ((t != -1) && (t >= 4) && (t <= 7)) {
        int x = centerX + (7 * this.xs[i] >> 8);
        // Each icon is placed horizontally from its stored x scaled by 7/256, but all icons share
        // a y at 60% of the screen height; ys is not read here.
        int y = Platform.getScreenHeight() * 6 / 10;
        if (this.icons[t] != null) this.icons[t].renderAt(g, x, y);
        if ((this.icons[t] != null) && (this.text != null) && (this.text != ""))
        {
          int top = this.icons[t].getPart(0).y;
          int bottom = this.icons[t].getPart(0).height;
          Config.highlightFont.drawText(g, this.text, x, y + (top + bottom), 33);
        }
      }
    }
  }
  
  public final void addSlot(int x, int y, int kind, int priority, int period)
  {
    // Fills the first slot whose kind is -1 and does nothing when there is none; kind must index
    // iconIds, and priority is capped at 3.
    for (int i = 0; i < 5; i++) {
      if (this.kinds[i] == -1) {
        if (priority >= 4) priority = 3;
        this.kinds[i] = kind;
        this.xs[i] = x;
        this.ys[i] = y;
        this.durations[i] = period;
        this.counts[i] = 0;
        this.priorities[i] = priority;
        if (this.icons[kind] != null) this.icons[kind].setFrame(0, 1, true);
        switch (kind) {
        case 4: 
          this.text = this.textFirst;
          break;
        case 5: 
          this.text = this.textSecond;
          break;
        case 6: 
          this.text = this.textThird;
          break;
        case 7: 
          this.text = this.textFourth;
        }
        return;
      }
    }
  }
}
