/*
 * Animates one actor sprite along a keyframed curve and paints it relative to anchors passed in by
 * the caller. start or hit launches a run, and updateActor then steps a state machine: 0 idle, 1
 * launched, 5 hit, 2 falling, 4 final frame. updateActor leaves screen offsets that paintActor
 * reads. nextPose is static, so launches of every instance share one rotation through the first
 * four curves.
 */
import javax.microedition.lcdui.Graphics;

public final class ActorAnimation
{
  private static final int[] FRAME_IDS;
  private static final int[] DURATIONS;
  private static final int[][] KEYFRAMES;
  private Sprite[] frames;
  private Sprite finalFrame;
  private int time;
  private int pose;
  private int worldX;
  private int baseY;
  private int velocityX;
  private int elapsed;
  private int offsetX;
  private int offsetY;
  private int velocityY;
  private int limit;
  private int state;
  private int frameIndex;
  private static int nextPose;
  
  ActorAnimation()
  {
    this.frames = new Sprite[FRAME_IDS.length];
    for (int i = this.frames.length - 1; i >= 0; i--) {
      this.frames[i] = Assets.loadSprite(FRAME_IDS[i]);
    }
    this.finalFrame = Assets.loadSprite(65672);
    setState(0, false);
  }
  
  public final void paintActor(Graphics g, int anchorX, int anchorY, int trackX, int laneY)
  {
    if (this.state == 0) return;
    // Both world terms are scaled by 7/256; worldX is only ever set to 0 in this class, so x comes
    // from the anchor and offsetX.
    int x = anchorX + this.offsetX + (7 * this.worldX >> 8);
    int y = anchorY + this.offsetY - (7 * (this.baseY - laneY) >> 8);
    if (this.state == 4) {
      this.finalFrame.renderAt(g, x, y);
    } else {
      this.frames[this.frameIndex].renderAt(g, x, y);
    }
  }
  
  public final void updateActor(int dt, int height, Slot[] slots)
  {
    if (this.state == 0) { return;
    }
    this.time += dt;
    this.frames[this.frameIndex].advanceTime(dt);
    
    if (this.state == 4) {
      this.elapsed += dt;
      if (this.elapsed >= 1000) {
        setState(0, false);
      } else {
        this.finalFrame.setPosition(this.elapsed);
      }
      return;
    }
    
    if ((this.state == 1) || (this.state == 5)) {
      int poseIndex = this.pose;
      int rowLimit = this.limit;
      
      // A launch whose limit exceeds the given height does not fly; it drops straight into the
      // falling state with a fresh clock.
      if ((this.state == 1) && (rowLimit > height)) {
        this.time = 0;
        setState(2, false);
        return;
      }
      if (this.time >= DURATIONS[poseIndex]) {
        if (this.state == 5) {
          setState(0, false);
        } else {
          setState(4, false);
        }
        return;
      }
      
      // progress within the current curve segment (8.8 fixed point) and the segment's key offset
      int s = (this.time * (KEYFRAMES[poseIndex].length - 6) / 2 << 8) / DURATIONS[poseIndex];
      // A 10-entry row has two segments and s stays below 512, so the loop steps at most once:
      // time 1500 of 2000 gives (1500*2<<8)/2000 = 384, which becomes s 128 with keyIndex 2.
      int keyIndex = 0;
      while (s > 256) { s -= 256;
        keyIndex += 2;
      }
      
      // Picks a slot from the gap between height and limit: height 6 and limit 3 give min(4,5)-3 =
      // 1; an index outside slots adds no drift.
      int slotIndex = Math.min(4, height - 1) - (height - rowLimit);
      int slotOffset = 0;
      if ((slotIndex < slots.length) && (slotIndex >= 0)) {
        slotOffset = 7 * slots[slotIndex].getX();
      }
      
      int sq = s * s >> 8;
      int cube = sq * s >> 8;
      int[] frame = KEYFRAMES[poseIndex];
      int sw = Platform.getScreenWidth();
      int sh = Platform.getScreenHeight();
      // The previous offsets are parked in the velocity fields so the change per second can be
      // derived once the new offsets are known; dt must be nonzero for that division.
      this.velocityX = this.offsetX;
      this.velocityY = this.offsetY;
      this.offsetX = Tween.interpolate(frame[keyIndex] * sw / 1000, frame[(keyIndex + 2)] * sw / 1000, frame[(keyIndex + 4)] * sw / 1000, frame[(keyIndex + 6)] * sw / 1000, s, sq, cube);
      
      keyIndex++;
      this.offsetY = Tween.interpolate(frame[keyIndex] * sh / 1000, frame[(keyIndex + 2)] * sh / 1000, frame[(keyIndex + 4)] * sh / 1000, frame[(keyIndex + 6)] * sh / 1000, s, sq, cube);
      
      this.velocityX = ((this.offsetX - this.velocityX) * 1000 / dt);
      this.velocityY = ((this.offsetY - this.velocityY) * 1000 / dt);
      // After the increment keyIndex is 1 or 3, so the slot drift applies only in the second
      // segment, growing with s as slotOffset*s/65536.
      if (keyIndex > 2)
      {
        this.offsetX += (slotOffset * s >> 8 >> 8);
      }
    } else if (this.state == 2) {
      // Keeps the last horizontal velocity from the curve, so the fall continues sideways; time
      // was reset on entering this state, so the fall lasts just over 4000 ms.
      this.offsetX += this.velocityX * dt / 1000;
      // falls at a fixed vertical speed
      this.velocityY = 150;
      this.offsetY += this.velocityY * dt / 1000;
      if (this.time > 4000) {
        setState(0, false);
      }
    }
  }
  
  public final void setState(int s, boolean b)
  {
    if ((s == 1) && (b)) {
      this.frameIndex = Tween.randomInt(FRAME_IDS.length);
      this.frames[this.frameIndex].setFrame(0, -1, false);
    } else if (s == 4) {
      this.elapsed = 0;
      this.time = 0;
    }
    this.state = s;
  }
  
  public final int getState() {
    return this.state;
  }
  
  public final void start(int index, int row, int stackY)
  {
    nextPose += 1;
    if (nextPose >= 4) { nextPose = 0;
    }
    
    this.worldX = 0;
    int columnWidth = Platform.getScreenHeight() * 2 / 3 / 7;
    this.baseY = (stackY + (columnWidth << 8) - ItemSelector.laneGap / 2);
    this.limit = (index + 1);
    setState(1, true);
    this.time = 0;
    this.pose = nextPose;
  }
  
  public final void hit(int power, int targetY) {
    this.worldX = 0;
    this.baseY = targetY;
    setState(5, false);
    this.time = 0;
    // Pose 4 is the fifth curve and is used only by hits, since start cycles poses 0 to 3.
    this.pose = 4;
  }
  
  static
  {
    FRAME_IDS = new int[] { 65698, 65686 };
    
    DURATIONS = new int[] { 2000, 2000, 3000, 3000, 3000 };
    
    KEYFRAMES = new int[][] { { -1000, -1000, -500, 250, -250, 333, 0, 500, 333, 700 }, { 1000, -1000, 500, 250, 250, 333, 0, 500, -333, 700 }, { -1000, -166, -500, 0, 250, 333, 0, 500, -333, 700 }, { 1000, -166, 500, 0, -250, 333, 0, 500, 333, 700 }, { 0, -166, 0, 0, -250, 500, 250, 1000, -250, 1300 } };
  }
}
