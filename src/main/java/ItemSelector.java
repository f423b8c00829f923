/*
 * Runs one play session of a block-stacking game: a block swings on a crane, release drops it, and
 * update moves it, finds the block it lands on, scores the landing, and knocks off or topples
 * blocks on a miss. pieces[0] is the active block, and pieces[1] to [4] carry falling blocks.
 * stack holds the top five placed blocks and is rebuilt every update from the 20-entry offsets and
 * blockTypes rings plus sway and wobble. changeStage grows or shrinks the tower and keeps the
 * camera target, sway, point refunds, goals, ghost record and star rating in step with stageIndex.
 * Calls go constructor, startGame, reset, then update, paint and paintHud each frame, with release
 * or placePerfect on input; update returns 0 once when the run ends. Modes 0 and 1 send bonus
 * fly-bys, mode 0 rates stages with three stars, mode 1 resumes and saves checkpoints, and mode 2
 * runs a countdown against a recorded best run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ItemSelector
{
  /**
   * Holds -1 while the run continues; the end paths set it to 0, and update hands the value out
   * once and puts -1 back, so callers see each end in exactly one update.
   */
  private int resultCode;
  /**
   * Block height in screen pixels, set per difficulty by reset; laneGap, baseGap and topGap are
   * the same heights in world units, where one screen pixel is 256/7 world units, e.g. 27 pixels
   * gives 6912 / 7 = 987.
   */
  private static int laneHeight;
  public static int laneGap;
  private static int baseHeight;
  public static int baseGap;
  private static int topHeight;
  public static int topGap;
  /**
   * Extra world-unit height added to each stacked block's y during the stack rebuild; 182 is the
   * same amount findLandingLane subtracts from a block's y to get its top.
   */
  private int offsetX;
  /**
   * Run phase as set here: 0 normal play, 1 the last block of a mode 0 level is in play, 2 the run
   * has finished and the stack settles; the landing code also turns a phase of 4 back to 0.
   */
  private int phase;
  private int difficulty;
  private int stageIndex;
  private int coins;
  /**
   * Current horizontal sway of the tower, from swayAmplitude times the cosine in update; in phase
   * 2 it steps back toward zero by one per update instead.
   */
  private int swayOffset;
  private int swayAmplitude = 0;
  private int swayPhase;
  /**
   * Milliseconds left on the freeze item; while positive the sway stops and stack headings are
   * forced to zero, and when it runs out update calls applyEffect(-1).
   */
  private int freezeTimer;
  /**
   * Stage number of the lowest block still in stack, max(0, stageIndex - 5); with 8 stages it is
   * 3, so stack holds stages 3 to 7.
   */
  private int firstVisible;
  /**
   * Index in stack of the top block, min(4, stageIndex - 1); it is -1 while the tower is empty.
   */
  private int topLane;
  /**
   * World x the stack rebuild starts from, before adding the lowest visible block's offset;
   * changeStage folds in the offset of a block that scrolls out of the five-block window, so
   * rebuilt positions don't jump.
   */
  private int baseX = 0;
  private int currentLane;
  /**
   * Horizontal offset of each block from the one below, in world units, kept in a ring of 20
   * indexed by stage % 20; a perfect landing stores 0.
   */
  private int[] offsets;
  /**
   * Sprite index of each stage's block, with the same ring layout as offsets, copied into stack on
   * every rebuild.
   */
  private int[] blockTypes;
  private short[] landedXs;
  private int swayShift;
  /**
   * Running sum of landing offsets across the whole tower; it changes only on imperfect landings
   * and removals, and it feeds swayAmplitude.
   */
  private int totalOffset = 0;
  /**
   * Stage count for the level, taken from LevelTables.speedLevels; reset sets it only in mode 0.
   */
  private int stageGoal;
  private int fallCount;
  /**
   * Blocks in flight: slot 0 is the block the player controls, and slots 1 to 4 are reused for
   * blocks knocked off or toppling from the tower.
   */
  private Slot[] pieces;
  /**
   * The up to five top blocks of the tower, index 0 lowest; update recomputes their positions
   * every call from offsets, blockTypes, sway and wobble, so position writes made elsewhere are
   * overwritten.
   */
  private Slot[] stack;
  private int comboCount;
  private int multiplier;
  /**
   * Ring of the last 20 positive point awards, written at historyIndex; changeStage walks it
   * backwards to take points back when blocks are removed.
   */
  private int[] pointHistory;
  private int historyIndex;
  private boolean started;
  private int centerX;
  private int centerY;
  /**
   * Vertical scroll in world units; a world y is drawn at screen y centerY - (7 * (y - cameraY) >>
   * 8).
   */
  private int cameraY;
  /**
   * Where cameraY is heading; changeStage moves it by one laneGap per stage added or removed.
   */
  private int cameraTarget;
  /**
   * Tick at which the current camera move started; updateCamera fills it in if it is -1.
   */
  private int cameraMoveTick;
  /**
   * Milliseconds of screen shake left; update jitters centerX and centerY while it is positive.
   * The first landing sets 600 and loseLife sets 900.
   */
  private int shakeTimer;
  private int mode;
  private int lives;
  private FrameTrack goal;
  private int tick;
  private int lastActionTick;
  private boolean lifeLost;
  private int swayStrength;
  private int lastBonus;
  private int lastInputTick;
  private Meter background;
  private Pendulum crane;
  private ScoreCombo hud;
  private ActorAnimation[] effects;
  private int effectIndex;
  /**
   * Mode 2 countdown in milliseconds, starting at 30000; each perfect landing adds 1000 and
   * reaching a goal adds 12000.
   */
  private int timerRemaining;
  private Track ghost;
  private StatusBar popups;
  private int bonusesCaught;
  private int bonusCount;
  /**
   * Stages, in ascending order, at which a bonus fly-by is due in mode 0; unused entries keep a
   * value above any stage.
   */
  private int[] bonusStages;
  private int[] randomBonusStages;
  private int bonusType;
  private int bonusFrameTimer;
  private Sprite bonusIcon;
  private Sprite bonusCarrier;
  private int carrierWidth;
  private int carrierHeight;
  private int bonusX;
  private int bonusY;
  private int bonusBaseX;
  private int bonusBaseY;
  private int bonusStepX;
  private int bonusStepY;
  private int bonusTimerX;
  private int bonusTimerY;
  private int bonusShiftX;
  private int bonusShiftY;
  /**
   * Milliseconds per bonus movement step along x and along y; reset makes them shorter on higher
   * difficulties, so the carrier moves faster.
   */
  private int bonusPeriodX;
  private int bonusPeriodY;
  /**
   * Bonus travel direction: x is 3 for leftward and 4 for rightward, and y flips between 1 (up)
   * and 2 (down) every y period, so the carrier zigzags.
   */
  private int bonusDirX;
  private int bonusDirY;
  private boolean coinsVisible;
  private String livesText;
  private String coinsText;
  private String stageText;
  private String timeText;
  private String timeSeparator;
  private String paddedSeparator;
  private StringBuffer textBuffer;
  private GameMenu game;
  private int swayFactor;
  /**
   * Extra wait in milliseconds before each toppling block starts to fall, indexed by pieces slot;
   * slot 1 waits 150 and slot 4 waits 750, so the tower comes apart from the top down.
   */
  private static final int[] FALL_DELAY_STEPS = { 0, 150, 350, 550, 750 };
  private int[] fallDelays = new int[5];
  private Sprite starOff;
  private Sprite starOn;
  private Sprite starLayout;
  private int[] starStates;
  private int[] starTimes;
  private int starOffDuration;
  private int starOnDuration;
  /**
   * Rating of each placed block in mode 0, 1, 2 or 3, with -1 for stages not yet placed.
   */
  private int[] stageRatings;
  private int rating;
  private int playerX;
  private int topBlockX;
  /**
   * Horizontal distances from the top block within which rateStage gives ratings 2 and 3, set
   * through Platform.scale in mode 0 only.
   */
  private int goodRange;
  private int perfectRange;

  public final String getLivesText()
  {
    return this.livesText;
  }

  public final String getCoinsText()
  {
    return this.coinsText;
  }

  public final String getStageText()
  {
    return this.stageText;
  }

  public final String getTimeText()
  {
    return this.timeText;
  }

  /**
   * The shared buffer is emptied after each use, so the next text update starts from an empty
   * buffer.
   */
  private void updateLivesText() {
    this.textBuffer.append(this.lives);
    this.livesText = this.textBuffer.toString();
    this.textBuffer.delete(0, this.textBuffer.length());
  }

  private void updateCoinsText() {
    this.textBuffer.append(this.coins);
    this.coinsText = this.textBuffer.toString();
    this.textBuffer.delete(0, this.textBuffer.length());
  }

  private void updateStageText() {
    this.textBuffer.append(this.stageIndex);
    this.stageText = this.textBuffer.toString();
    this.textBuffer.delete(0, this.textBuffer.length());
  }

  /**
   * Splits milliseconds into minutes and seconds and pads seconds below 10 with the ":0"
   * separator: 65000 gives 1 and 5, so "1:05", while 75000 gives "1:15". Only reset in mode 2 sets
   * the separators.
   */
  private void updateTimeText() {
    int minutes = this.timerRemaining / 1000 / 60;
    int seconds = this.timerRemaining / 1000 % 60;
    this.textBuffer.append(minutes);
    if (seconds < 10)
      this.textBuffer.append(this.paddedSeparator);
    else
      this.textBuffer.append(this.timeSeparator);
    this.textBuffer.append(seconds);
    this.timeText = this.textBuffer.toString();
    this.textBuffer.delete(0, this.textBuffer.length());
  }

  /**
   * Stores only the menu and the text buffer; startGame must run next to create the blocks, crane
   * and other parts that reset and update use.
   */
  ItemSelector(GameMenu game) {
    this.game = game;
    this.textBuffer = new StringBuffer(5);
  }

  /**
   * Mode 2 adds the ghost record, any other mode the bonus carrier,
   * and mode 0 the star rating. reset must run before paint or update, since it sets the lane
   * sizes and the per-run arrays.
   */
  public final void startGame(int mode, int difficulty) {
    this.mode = mode;
    this.difficulty = difficulty;
    this.crane = new Pendulum();
    this.background = new Meter();
    this.effects = new ActorAnimation[25];
    for (int i = 0; i < 25; i++) {
      this.effects[i] = new ActorAnimation();
    }
    this.pieces = new Slot[5];
    for (int i = 0; i < 5; i++) {
      this.pieces[i] = new Slot();
    }
    this.stack = new Slot[5];
    for (int i = 0; i < 5; i++) {
      this.stack[i] = new Slot();
    }
    this.landedXs = new short[512];
    this.hud = new ScoreCombo();
    this.popups = new StatusBar();
    if (this.mode == 2)
      this.ghost = new Track();
    this.pointHistory = new int[20];
    if (this.mode != 2) {
      this.bonusIcon = Assets.loadSprite(65732);
      this.bonusCarrier = Assets.loadSprite(65731);
      this.bonusCarrier.setFrame(0, -1, false);
      this.bonusCarrier.reset(0);
      this.carrierWidth = this.bonusCarrier.getPart(0).width;
      this.carrierHeight = this.bonusCarrier.getPart(0).height;
      this.bonusStepX = this.carrierWidth;
      this.bonusStepY = (this.carrierHeight >> 1);
      this.bonusStages = new int[3];
      this.randomBonusStages = new int[3];
    }
    if (this.mode == 0) {
      this.stageRatings = new int[LevelTables.speedLevels[2]];
      this.starOff = Assets.loadSprite(65734);
      this.starOn = Assets.loadSprite(65733);
      this.starOff.setFrame(0, 1, false);
      this.starOn.setFrame(0, 1, false);
      this.starOffDuration = this.starOff.getDuration();
      this.starOnDuration = this.starOn.getDuration();
      this.starLayout = Assets.loadSprite(65867);
    }
    if (this.mode == 0) {
      this.goodRange = Platform.scale(147250);
      this.perfectRange = Platform.scale(47500);
    }
  }

  /**
   * Draws back to front: background, bonus carrier, ghost markers, goal marker, stacked blocks
   * with their popups, crane and blocks in flight, effects, and last the goal's second sprite. It
   * uses the centerX, centerY and cameraY left by the last update.
   */
  public final void paint(Graphics graphics) {
    this.background.paint(graphics, this.centerX, this.centerY, this.cameraY);

    if (this.coinsVisible)
    {
      this.bonusCarrier.renderAt(graphics, this.bonusX, this.bonusY);
      this.bonusIcon.renderAt(graphics, this.bonusX, this.bonusY);
    }
    if (this.mode == 2) {
      // markers of the best recorded run
      int groundOffset = this.background.getTopOffset();
      Platform.getScreenHeight();
      // The ground line, world y 0, converted to screen pixels with the same 7/256 scale used for
      // all positions.
      int baseY = this.centerY - (7 * (0 - this.cameraY) >> 8);
      graphics.setColor(255, 0, 0);
      int shown;
      if (this.ghost.offsets == null) {
        shown = 0;
      } else {
        // Shows one more marker once this run's elapsed time passes the best run's recorded time
        // for that stage; records are kept in 100 ms units, so a record of 35 is passed after 3500
        // ms.
        if (this.ghost.index < this.ghost.length && this.ghost.state > this.ghost.offsets[this.ghost.index] * 100) {
          this.ghost.index++;
        }
        shown = this.ghost.index;
      }
      // Markers are drawn from the highest shown stage downward, one block height minus one pixel
      // apart.
      int y = baseY - groundOffset - (shown - 1) * (laneHeight - 1);
      for (int i = 0; i < shown; i++) {
        // entries holds random sideways jitter made in reset; indices run from shown down to 1, so
        // entry 0 is never drawn.
        this.ghost.image.renderAt(graphics, this.centerX + this.ghost.entries[shown - i], y);
        y += laneHeight - 1;
      }
    }

    if (this.goal != null) {
      int groundOffset = this.background.getTopOffset();
      if (this.goal.frame != -1) {
        // curves[track][frame] is the stage number of the next goal, so the marker sits that many
        // block heights above the ground.
        int y = this.centerY - (7 * -this.cameraY >> 8) - groundOffset + laneHeight / 2 - LevelTables.curves[this.goal.track][this.goal.frame] * laneHeight;
        this.goal.mainSprite.renderAt(graphics, this.centerX, y);
      }
    }

    int count = Math.min(this.stageIndex, 5);
    for (int lane = 0; lane < count; lane++) {
      this.stack[lane].paint(graphics, this.centerX, this.centerY, 0, this.cameraY, this.crane);

      StatusBar popups = this.popups;
      for (int slot = 0; slot < 5; slot++) {
        int type = popups.kinds[slot];
        // A popup is drawn right after the block of its lane, so higher blocks cover it; a
        // negative lane lets it pass the test on every lane.
        if (type != -1 && (popups.priorities[slot] < 0 || lane == popups.priorities[slot])) {
          int x = this.centerX + (7 * popups.xs[slot] >> 8);
          int y = this.centerY - (7 * (popups.ys[slot] - this.cameraY) >> 8);
          switch (type) {
            case 3:
            {
              // The popup's duration field carries the number to show: 20000 and up adds a 'p'
              // suffix, 10000 and up an 's', otherwise a space. For example, 10012 shows 12 with
              // 's' for the 12 seconds a goal adds.
              int value = popups.durations[slot];
              int suffix = 32;
              if (value >= 20000) {
                value -= 20000;
                suffix = 112;
              } else if (value >= 10000) {
                value -= 10000;
                suffix = 115;
              }
              // grow in and shrink out over 500 ms
              int scale = Math.min(1024, (popups.counts[slot] << 10) / 500);
              if (popups.counts[slot] > popups.iconTimes[type] - 500) {
                scale = Math.min(1024, (popups.iconTimes[type] - popups.counts[slot] << 10) / 500);
              }
              Platform.getCanvas().setScale(scale, scale);
              if (popups.icons[type] != null) {
                Tween.drawNumber(graphics, popups.icons[type], value, -1, (char) suffix, true, x, y, 3);
              } else {
                // The caption string is rebuilt only when the shown value changes, not every
                // frame.
                if (popups.selected != value) {
                  popups.selected = value;
                  popups.caption = null;
                  popups.caption = new StringBuffer().append("+").append(value).append("")
                      .append((char) suffix).toString();
                }
                Config.highlightFont.drawText(graphics, popups.caption, x, y, 17);
              }
              // Scale and rotation go back to their defaults so later drawing is not scaled.
              Platform.getCanvas().setRotation(0);
              Platform.getCanvas().setScale(1024, 1024);
              break;
            }
            default:
              // Types 4 to 7, the item popups added on landing, are not drawn in this loop.
              if (type >= 4 && type <= 7 || popups.icons[type] == null) {
                break;
              }
              popups.icons[type].renderAt(graphics, x, y);
              break;
          }
        }
      }
    }
    // Phases of pieces as used here: 1 and 6 hang on the crane, 2 falls after release, 3 rises
    // back to the crane after a final-phase miss, 4 is done, 5 tumbles away, 7 waits to topple,
    // and stack blocks use 9.
    boolean playerStandingOnBlock = this.pieces[0].getPhase() == 6 || this.pieces[0].getPhase() == 1 || this.pieces[0].getPhase() == 3;

    // When the block hangs, the crane segment is drawn after the blocks, otherwise before them, so
    // it covers a held block and sits behind a free one.
    if (!playerStandingOnBlock) {
      this.crane.drawSegment(graphics, this.centerX, this.centerY, 0, this.cameraY, playerStandingOnBlock, this.pieces[0]);
    }
    for (int i = 0; i < 5; i++) {
      this.pieces[i].paint(graphics, this.centerX, this.centerY, 0, this.cameraY, this.crane);
    }

    this.popups.paintSlots(graphics, this.centerX, 0);

    if (playerStandingOnBlock) {
      this.crane.drawSegment(graphics, this.centerX, this.centerY, 0, this.cameraY, playerStandingOnBlock, this.pieces[0]);
    }
    for (int i = 0; i < 25; i++) {
      this.effects[i].paintActor(graphics, this.centerX, this.centerY, 0, this.cameraY);
    }
    if (this.goal != null) {
      int groundOffset = this.background.getTopOffset();
      if (this.goal.frame != -1) {
        int y = this.centerY - (7 * -this.cameraY >> 8) - groundOffset + laneHeight / 2 - LevelTables.curves[this.goal.track][this.goal.frame] * laneHeight;
        this.goal.altSprite.renderAt(graphics, this.centerX, y);
      }
    }
  }

  /**
   * Draws the combo meter only while it runs: the bar is clipped to the share of time left, and
   * the multiplier count shows while sinceLastHit is positive.
   */
  public final void paintHud(Graphics graphics)
  {
    ScoreCombo meter = this.hud;
    int width = Platform.getScreenWidth();
    int x = width >> 1;
    int height = Platform.getScreenHeight();
    if (meter.timeLeft > 0) {
      int y = 0;
      switch (GameMenu.getLayout()) {
        case 1:
        case 2:
          y = 0 + meter.iconSprite.getOffsetY();
          break;
        default:
          break;
      }
      x -= 3;
      meter.labelSprite.renderAt(graphics, x, y);
      // A full bar is 6000 ms; e.g. 3000 ms left on a 120-pixel label gives a 60-pixel clip from
      // the label's left edge.
      int fill = meter.timeLeft * meter.labelSprite.getWidth() / 6000;
      graphics.setClip(x - meter.labelSprite.getWidth() / 2, 0, fill, height);
      meter.barSprite.renderAt(graphics, x, y);
      graphics.setClip(0, 0, width, height);
      meter.iconSprite.renderAt(graphics, x, y);
      if (meter.sinceLastHit > 0) {
        int countX = (Platform.getScreenWidth() >> 1) - 3;
        int countY = -meter.labelSprite.getOffsetY() + meter.frameSprite.getHeight() / 2;
        switch (GameMenu.getLayout()) {
          case 1:
          case 2:
            countY += meter.iconSprite.getOffsetY();
            break;
          default:
            break;
        }
        Tween.drawNumber(graphics, meter.frameSprite, meter.multiplier, -1, 'x', false, countX, countY, 33);
      }
    }
  }

  /**
   * Advances the game by delta milliseconds and returns -1, or 0 once when the run has ended; a
   * delta of 0 changes nothing. Steps run in a fixed order: camera and crane, blocks in flight,
   * sway, stack rebuild, popups, combo meter, timers, bonus carrier and stars.
   */
  public final int update(int delta)
  {
    if (delta == 0) {
      return -1;
    }
    this.centerX = (Platform.getScreenWidth() >> 1);
    // Recomputed every update so the shake jitter below never builds up.
    this.centerY = (laneHeight / 3);
    if (this.shakeTimer > 0)
    {
      this.centerX += Tween.randomInt(4) - 2;
      this.centerY += Tween.randomInt(4) - 2;
    }

    this.tick += delta;
    // The camera moves before the crane update, because updateCamera sets the crane anchor that
    // the hanging block follows.
    updateCamera(delta);
    this.background.update(delta);
    this.crane.update(this.pieces[0], delta);

    boolean moving = false;
    this.lifeLost = false;

    // Breaking out of scan, when the active block hangs or rises back after a miss, also skips the
    // new-block check at the end of this block.
    scan: {
      for (int i = 0; i < 5; i++) {
        if (this.pieces[i] == null) {
          continue;
        }
        Slot piece = this.pieces[i];
        int state = piece.getPhase();
        if (state == 1 || state == 6) {
          break scan;
        }

        if (state == 3)
        {
          // The rise speeds up with time since the miss: each update adds 15/256 world units per
          // millisecond elapsed since lastInputTick.
          this.pieces[i].setY(this.pieces[i].getY() + (15 * (this.tick - this.lastInputTick) >> 8));

          // Once near the crane anchor the block hangs again, and currentLane is set to the top
          // block so the next drop searches from there.
          if (this.pieces[i].getY() >= this.crane.anchorY - 512 && this.phase != 2)
          {
            this.pieces[0].setPhase(6);
            this.crane.swingOffset = 0;
            this.currentLane = Math.min(4, this.stageIndex - 1);
            this.crane.resetPeriod();
          }

          int hookX = this.pieces[0].getX();
          int hookY = this.pieces[0].getY();
          this.crane.tipX = hookX;
          this.crane.tipY = hookY;
          break scan;
        }

        if (state == 7)
        {
          // Each toppling block waits its fallDelays entry after the last input, then takes the
          // top stack block's place, sprite frame and heading, tumbles as phase 5, and
          // changeStage(-1) removes that block from the tower.
          if (this.lastInputTick + this.fallDelays[i] < this.tick)
          {
            Slot falling = this.pieces[i];
            falling.setPosition(this.stack[this.topLane].getX(), this.stack[this.topLane].getY());
            falling.setPhase(5);
            falling.setTargetFrame(this.stack[this.topLane].getTargetFrame());
            falling.setAltitude(falling.getY());
            falling.setHeading(this.stack[this.topLane].getHeading());
            changeStage(-1);
          }
          moving = true;
        }
        else if (state == 2 || state == 5)
        {
          int timeDelta = this.tick - this.lastInputTick;
          int heading = this.pieces[i].getHeading();
          int targetHeading = this.pieces[i].getSpeed();
          // The heading eases toward the piece's speed value by the share elapsed / 5000 of the
          // remaining gap, where elapsed runs from the last input; a heading of 999 is left alone.
          if ((heading < targetHeading) && (heading != 999))
            this.pieces[i].setHeading(Math.min(targetHeading, heading + timeDelta * (targetHeading - heading) / 5000));
          else if ((heading > targetHeading) && (heading != 999)) {
            this.pieces[i].setHeading(Math.max(targetHeading, heading - timeDelta * (heading - targetHeading) / 5000));
          }

          int tempY = piece.getY();

          int gap = laneGap;
          if (this.stageIndex == this.stageGoal - 1)
            gap = topGap;
          // A parabola from the release altitude: y = altitude + targetY * t / gap - t * t / 100,
          // with t in ms since release; e.g. gap 987, targetY 50 and t 100 give altitude + 5 -
          // 100.
          piece.setY(piece.getAltitude() + piece.getTargetY() * timeDelta / gap - timeDelta * timeDelta / 100);

          // Limits the drop per update to three quarters of a lane, less than the gap window
          // findLandingLane tests, so a fast block is not carried past a lane in one step.
          int maxDrop = gap * 3 >> 2;
          if (piece.getY() < tempY - maxDrop) {
            piece.setY(tempY - maxDrop);
          }

          // Horizontal drift: targetX / 256 world units per millisecond of this update.
          piece.setX(piece.getX() + piece.getTargetX() * delta / 256);

          // One and a half screen heights below the camera the piece is retired; losing the
          // player's own block costs a life, but tumbling blocks do not.
          if (piece.getY() < this.cameraY - (Platform.getScreenHeight() << 8) / 7 * 3 / 2)
          {
            piece.setPhase(4);

            if (state == 2)
            {
              this.hud.settle();
              loseLife(1);
              this.lifeLost = true;
            }
          }

          if (state == 2)
          {
            // Catching the bonus only stores its item on the block; the item takes effect when the
            // block lands within the 475-unit window.
            if (this.coinsVisible && hitsBonus()) {
              collectBonus();
            }

            boolean placed;
            land: {
              int lane;
              // The first block lands on the ground instead of a block, once its y is less than
              // laneGap above the background's bottom offset.
              if (this.stageIndex == 0) {
                if (this.pieces[0].getY() - laneGap >= this.background.getBottomOffset())
                {
                  placed = false;
                  break land;
                }
                lane = 1;
              }
              else {
                lane = findLandingLane(false);
              }
              // In the final phase a landing counts as a miss unless currentLane or the found lane
              // is 4; the block rises back to the crane and a life is lost.
              if ((this.phase == 1) && (this.currentLane != 4) && (lane != 4)) {
                this.pieces[0].setPhase(3);
                loseLife(1);
                placed = false;
              }
              else if (lane != -1)
              {
                this.lastInputTick = this.tick;

                // Horizontal miss distance in world units, positive when the falling block is
                // right of the block it hit.
                int dx = this.pieces[0].getX() - this.stack[lane].getX();
                int adx = Math.abs(dx);
                // The first block always counts: it becomes stage 0 at whatever x it landed, and
                // that x becomes baseX and the start of totalOffset.
                if (this.stageIndex == 0)
                {
                  switch (this.pieces[0].getBonusKind()) {
                    case 2:
                      this.hud.tryStart(this.mode, this.phase, this.stageIndex);
                      break;
                    default:
                      break;
                  }

                  this.lastActionTick = this.tick;
                  this.shakeTimer = 600;

                  int landedX = this.pieces[0].getX();
                  this.pieces[0].setPhase(4);
                  this.pieces[0].setHeading(0);
                  this.baseX = landedX;
                  this.totalOffset = landedX;
                  this.landedXs[0] = (short) landedX;
                  this.blockTypes[0] = this.pieces[0].getSpriteIndex();
                  changeStage(1);

                  placed = true;
                }
                else if (lane != Math.min(4, this.stageIndex - 1))
                {
                  // landed on a lower block: the blocks above it fall off
                  this.comboCount = 0;

                  int dir = dx < 0 ? -1 : 1;
                  knockOff(-dir, Math.min(4, this.stageIndex - 1) - lane + 1);

                  this.hud.settle();

                  this.pieces[0].setPhase(5);
                  this.pieces[0].setTarget(dir * 250, 50);
                  this.pieces[0].setAltitude(this.pieces[0].getY());
                  this.pieces[0].setSpeedScaled(-dir * 45);

                  this.lastInputTick = this.tick;

                  placed = true;
                }
                else
                {
                  adjustSway(dx);

                  // Landings within 475 units either side are accepted; those closer than
                  // LevelTables.frameRates[difficulty] are perfect.
                  if ((dx <= 475) && (dx >= -475)) {
                    boolean perfect = adx < LevelTables.frameRates[this.difficulty];

                    if (this.pieces[0].hasTargetFrame())
                    {
                      // Items from a caught bonus: 12 starts the combo meter, 13 freezes the sway
                      // for 7000 ms, 14 gives a life and 15 gives 50 points.
                      int item = this.pieces[0].getTargetFrame();
                      if (item == 12) {
                        this.hud.tryStart(this.mode, this.phase, this.stageIndex);
                      } else if (item == 13) {
                        this.freezeTimer = 7000;
                      } else if (item == 14) {
                        this.lives++;
                        updateLivesText();
                      } else if (item == 15) {
                        addPoints(50, this.stageIndex, true);
                      }

                      applyEffect(item);

                      // Items 12 to 15 map to popup types 4 to 7, placed on the lane just landed
                      // on; findLandingLane left currentLane one below it.
                      this.popups.addSlot(this.stack[this.currentLane + 1].getX(), this.stack[this.currentLane + 1].getY(),
                          item + 4 - 12, this.currentLane + 1, 0);
                    }

                    switch (this.pieces[0].getBonusKind()) {
                      case 2:
                        this.hud.tryStart(this.mode, this.phase, this.stageIndex);
                        break;
                      default:
                        break;
                    }

                    this.pieces[0].setPhase(4);

                    this.lastActionTick = this.tick;

                    this.totalOffset += dx;

                    // A perfect landing adds dx and then takes it away again, so totalOffset is
                    // unchanged and the stored offset is 0: the new block sits straight on the one
                    // below.
                    if (perfect)
                    {
                      this.totalOffset -= dx;
                      this.multiplier++;

                      // The multiplier rises by one per perfect landing up to column 4 of the
                      // block's TRANSITIONS row, and falls by one per imperfect landing down to
                      // column 3.
                      int maxMultiplier = Slot.TRANSITIONS[this.pieces[0].getSpriteIndex()][4];
                      if (this.multiplier > maxMultiplier) {
                        this.multiplier = maxMultiplier;
                      }

                      this.comboCount++;

                      this.game.setStatMax(1, this.comboCount);

                      if ((this.mode == 2) && (this.timerRemaining >= 0))
                      {
                        // In mode 2 each perfect landing adds one second; the "+1s" popup (value
                        // 10001) is skipped when this landing reaches the next goal, which shows
                        // its own popup.
                        this.timerRemaining += 1000;

                        updateTimeText();
                        if (this.goal == null || this.goal.frame == -1 || this.stageIndex + 1 < LevelTables.curves[1][this.goal.frame])
                        {
                          this.popups.addSlot(this.stack[this.currentLane + 1].getX(),
                              this.stack[this.currentLane + 1].getY() + laneGap / 2, 3, -1, 10001);
                        }
                      }

                      // Written at stageIndex before changeStage(1) raises it, so the entry
                      // belongs to the new block.
                      this.offsets[this.stageIndex % 20] = 0;
                      this.blockTypes[this.stageIndex % 20] = this.pieces[0].getSpriteIndex();
                      this.hud.tryStart(this.mode, this.phase, this.stageIndex);
                      addPoints(this.multiplier, this.stageIndex, false);
                    }
                    else
                    {
                      this.hud.breakCombo();

                      this.multiplier--;

                      int minMultiplier = Slot.TRANSITIONS[this.pieces[0].getSpriteIndex()][3];
                      if (this.multiplier < minMultiplier) {
                        this.multiplier = minMultiplier;
                      }

                      this.comboCount = 0;

                      this.offsets[this.stageIndex % 20] = dx;
                      this.blockTypes[this.stageIndex % 20] = this.pieces[0].getSpriteIndex();

                      addPoints(this.multiplier, this.stageIndex, false);
                    }

                    if (this.mode == 0) {
                      // Rated before changeStage(1), which reads stageRatings to update the stars.
                      rateStage(false);
                    }
                    changeStage(1);

                    if (this.phase == 1) {
                      this.hud.settle();
                    }

                    placed = true;
                  }
                  else
                  {
                    this.hud.settle();

                    this.comboCount = 0;

                    if (this.phase == 1)
                    {
                      this.pieces[0].setPhase(3);
                      loseLife(1);
                    }
                    else
                    {
                      this.pieces[0].setPhase(5);

                      // dx lies outside the 475 window here, so it is never zero and this gives -1
                      // or 1.
                      int dir = dx / Math.abs(dx);
                      // A count of -1 makes knockOff topple overhanging blocks instead of removing
                      // a fixed number.
                      knockOff(dir, -1);

                      this.pieces[0].setTarget(dir * 250, 50);
                      this.pieces[0].setAltitude(this.pieces[0].getY());
                      this.pieces[0].setSpeedScaled(dir * 45);

                      this.lastInputTick = this.tick;
                    }

                    placed = false;
                  }
                }
              }
              else
              {
                placed = false;
              }
            }

            // After a placement, phase 4 goes back to 0. In mode 0, reaching the block before the
            // goal starts phase 1 and rehangs the block at the crane anchor for the last drop, and
            // a placement during phase 1 ends the run.
            if (placed) {
              if (this.phase == 4) {
                this.phase = 0;
              }
              else if ((this.stageIndex == this.stageGoal - 1) && (this.mode == 0) && (this.phase != 1))
              {
                this.phase = 1;
                this.hud.settle();
                this.pieces[0].setY(this.crane.anchorY);
                this.pieces[0].setPhase(6);
                this.pieces[0].chooseSprite(this.mode, this.difficulty, this.stageIndex);
                this.crane.swingOffset = 0;
                this.crane.resetPeriod();
                this.crane.update(this.pieces[0], 1);
                this.currentLane = Math.min(4, this.stageIndex - 1);
              }
              else if (this.phase == 1)
              {
                finishRun();
              }
            }
          }
          moving = true;
        }
      }

      // A new block is hung once the last one is done, no other piece is still moving, and 100 ms
      // (mode 2) or 400 ms have passed since the last input.
      int wait = this.mode == 2 ? 100 : 400;

      if ((this.pieces[0].getPhase() == 4) && (this.lastInputTick < this.tick - wait) && (!moving) && (this.phase != 2))
      {
        // hang the next block on the crane
        this.pieces[0].setPhase(1);
        this.pieces[0].setX(this.crane.tipX);
        this.pieces[0].setY(this.crane.tipY);
        this.pieces[0].setHeadingDegrees(this.crane.tilt);
        this.pieces[0].setTarget(0, 0);
        this.pieces[0].chooseSprite(this.mode, this.difficulty, this.stageIndex);

        this.fallCount++;

        // With no lives left the run ends here, at the point where a new block would be handed
        // out.
        if (this.lives <= 0) {
          saveProgress();
          this.resultCode = 0;
        }

        this.currentLane = Math.max(0, Math.min(4, this.stageIndex - 1));
      }
    }

    if (this.freezeTimer > 0)
    {
      this.freezeTimer -= delta;
      if (this.freezeTimer <= 0) {
        // When the freeze ends, -1 is passed to the overlays of the visible blocks.
        applyEffect(-1);
      }
    }
    else
    {
      this.swayFactor = 0;

      if (this.phase == 2)
      {
        // While the run is finished, the sway eases back to upright by one unit per update.
        if (this.swayOffset > 0) {
          this.swayOffset--;
        } else if (this.swayOffset < 0) {
          this.swayOffset++;
        }
      }
      else
      {
        // swayPhase loops every 2560 ms, and dividing by 10 gives the 0 to 255 angle range that
        // Tween.cosine is used with elsewhere here through % 256.
        this.swayPhase = ((this.swayPhase + delta) % 2560);
        this.swayFactor = Tween.cosine(this.swayPhase / 10);
        this.swayOffset = (this.swayAmplitude * this.swayFactor >> 16);
      }

      // A tower of four or fewer blocks does not sway.
      if (this.stageIndex <= 4) {
        this.swayFactor = 0;
      }
      this.swayShift = (-(this.swayFactor * this.swayAmplitude) / 100);
    }

    // Rebuilds stack bottom to top: each block's x is the previous x plus its stored offset plus a
    // lean term, and its y is the previous y plus lift and offsetX, starting from the lowest
    // visible stage's height above the ground.
    int idx = 0;
    int x = this.baseX + this.swayShift;
    int baseLane = Math.max(0, this.stageIndex - 5);
    int baseY = baseLane * laneGap + this.background.getBottomOffset();
    int bend = 0;

    for (int lane = baseLane; lane < this.stageIndex; lane++) {
      int laneOffset = this.offsets[lane % 20];
      this.stack[idx].setSprite(this.blockTypes[lane % 20]);

      int swayTotal;
      // Each block's offset times the sway pushes on the tower, counting fully on one side and
      // half on the other; bend halves the running total each level, so lower pushes carry upward
      // in shrinking amounts.
      if (this.swayFactor > 0)
      {
        if (laneOffset < 0)
          swayTotal = bend + this.swayStrength * laneOffset * this.swayFactor;
        else
          swayTotal = bend + -(this.swayStrength * laneOffset * this.swayFactor) / 2;
      }
      else if (laneOffset > 0)
        swayTotal = bend - this.swayStrength * laneOffset * this.swayFactor;
      else {
        swayTotal = bend + this.swayStrength * laneOffset * this.swayFactor / 2;
      }

      bend = swayTotal / 2;
      // tilt is bend / 30500, added below the wobble, which is shifted left by 8 bits into the
      // same heading value.
      int tilt = bend / 30500;
      int wobble = 0;
      if ((lane == this.stageIndex - 1) && (lane != this.stageGoal - 1))
      {
        // the newest block wobbles for a short while after landing
        int since = this.tick - this.lastActionTick;
        // Wobble of the newest block, e.g. with offset 390: 10 at landing, about 20 at 100 ms,
        // back to 10 at 500 ms, then a linear fade to 0 at 800 ms; the value at the end of the
        // middle stretch is kept in lastBonus for the fade.
        if (since < 100)
        {
          wobble = 0 + laneOffset / 39 + since * laneOffset / 3900;
        }
        else if (since < 500)
        {
          wobble = 0 + laneOffset / 39 + (400 - (since - 100)) * laneOffset / 15600;
          this.lastBonus = wobble;
        }
        else if (since < 800)
        {
          wobble = this.lastBonus - this.lastBonus * (since - 500) / 300;
        }
      }

      int rotation = (wobble << 8) + tilt;
      int lean = rotation >> 8;
      int lift;
      // A leaning block is lifted or lowered by three times its lean, with the sign following the
      // sway direction, and moved sideways by 11 times its lean.
      if (this.swayFactor > 0)
        lift = lean * 300 / 100;
      else {
        lift = -lean * 300 / 100;
      }
      this.stack[idx].setHeading(rotation);

      // A freeze holds every block level, though positions still include the lean computed above.
      if (this.freezeTimer > 0) {
        this.stack[idx].setHeading(0);
      }
      x += laneOffset + lean * 1100 / 100;

      this.stack[idx].setPhase(9);
      this.stack[idx].setX(x);
      this.stack[idx].setY(baseY + lift + this.offsetX);

      baseY = this.stack[idx].getY();

      idx++;
    }

    StatusBar popups = this.popups;
    // Popups with an icon and an iconTimes of -1 last until their animation finishes; others count
    // up to iconTimes milliseconds. Either way the slot is freed by setting its kind to -1.
    for (int slot = 0; slot < 5; slot++) {
      if (popups.kinds[slot] != -1) {
        int type = popups.kinds[slot];
        if (popups.icons[type] != null) {
          popups.icons[type].advanceTime(delta);
        }
        if (popups.iconTimes[type] == -1 && popups.icons[type] != null) {
          if (popups.icons[type].isFinished()) {
            popups.kinds[slot] = -1;
          }
        } else {
          popups.counts[slot] += delta;
          if (popups.counts[slot] >= popups.iconTimes[type]) {
            popups.kinds[slot] = -1;
          }
        }
      }
    }

    ScoreCombo meter = this.hud;
    if (meter.timeLeft > 0)
    {
      // Drains faster at higher combo levels: delta plus (comboLevel - 1) sixths of it, e.g. level
      // 4 with delta 60 takes 90 ms off.
      meter.timeLeft = meter.timeLeft - delta - (meter.comboLevel - 1) * delta / 6;
      meter.sinceLastHit += delta;
      meter.iconSprite.advanceTime(delta);
      meter.barSprite.advanceTime(delta);
      if (meter.timeLeft <= 0) {
        meter.settle();
      }
    }
    else
    {
      // After emptying it keeps counting down to -2000, the value reset also gives an idle meter.
      if (meter.timeLeft > -2000) {
        meter.timeLeft -= delta;
      }
      // The multiplier count stays on screen for 3000 ms after the meter ends.
      if (meter.sinceLastHit > 0) {
        meter.sinceLastHit += delta;
        if (meter.sinceLastHit > 3000) {
          meter.sinceLastHit = 0;
        }
      }
    }
    // Points the meter earned move into coins each update; skipCombo keeps them out of the meter's
    // own total, and lane stageIndex - 1 spawns the coin effects at the top.
    int bonus = this.hud.score;
    this.hud.score = 0;
    if (bonus > 0) {
      addPoints(bonus, this.stageIndex - 1, true);
    }
    if (this.goal != null)
    {
      this.goal.mainSprite.advanceTime(delta);
      this.goal.altSprite.advanceTime(delta);
    }
    for (int i = 0; i < 5; i++) {
      this.pieces[i].update(delta);
    }
    for (int i = 0; i < Math.min(this.stageIndex, 5); i++) {
      this.stack[i].update(delta);
    }
    if (this.mode == 0)
    {
      // rateStage, run during the next landing, compares these two x values, so they reflect the
      // previous update.
      this.playerX = this.pieces[0].getX();
      if (this.stageIndex >= 1) {
        int top = Math.min(this.stageIndex, 5);
        this.topBlockX = this.stack[top - 1].getX();
      }
    }

    for (int i = 0; i < 25; i++) {
      this.effects[i].updateActor(delta, this.stageIndex, this.stack);
    }
    // The countdown starts with the first release and stops at 0, which ends the run.
    if ((this.mode == 2) && (this.timerRemaining > 0) && (this.started))
    {
      this.timerRemaining -= delta;

      if (this.timerRemaining < 0) {
        this.timerRemaining = 0;
      }

      updateTimeText();

      if (this.timerRemaining <= 0)
      {
        saveProgress();
        this.resultCode = 0;
      }
    }

    // Time since the first placed block, compared against the best record in paint and recorded
    // per stage in changeStage.
    if ((this.mode == 2) && (this.stageIndex > 0)) {
      this.ghost.state += delta;
    }
    if (this.coinsVisible)
    {
      this.bonusCarrier.advanceTime(delta);

      // The carrier's item cycles through four kinds every 650 ms, and the kind showing when it is
      // caught decides the item.
      this.bonusFrameTimer += delta;
      if (this.bonusFrameTimer >= 650)
      {
        this.bonusFrameTimer = 0;
        this.bonusType++;
        if (this.bonusType >= 4)
        {
          this.bonusType = 0;
        }
        this.bonusIcon.reset(this.bonusType);
      }

      // The carrier steps one carrier width sideways per x period and half its height up or down
      // per y period; bonusShift interpolates within a step, e.g. width 40 and period 500 give 20
      // at 250 ms in.
      this.bonusTimerX += delta;
      if (this.bonusTimerX > this.bonusPeriodX)
      {
        this.bonusTimerX -= this.bonusPeriodX;
        if (this.bonusDirX == 3)
        {
          this.bonusBaseX -= this.bonusStepX;
        }
        else if (this.bonusDirX == 4)
        {
          this.bonusBaseX += this.bonusStepX;
        }
      }

      this.bonusTimerY += delta;
      if (this.bonusTimerY > this.bonusPeriodY)
      {
        this.bonusTimerY -= this.bonusPeriodY;
        if (this.bonusDirY == 1)
        {
          this.bonusBaseY -= this.bonusStepY;
          this.bonusDirY = 2;
        }
        else if (this.bonusDirY == 2)
        {
          this.bonusBaseY += this.bonusStepY;
          this.bonusDirY = 1;
        }
      }

      this.bonusShiftX = (this.bonusStepX * this.bonusTimerX / this.bonusPeriodX);
      this.bonusShiftY = (this.bonusStepY * this.bonusTimerY / this.bonusPeriodY);

      if (this.bonusDirX == 3)
      {
        this.bonusX = (this.bonusBaseX - this.bonusShiftX);
      }
      else if (this.bonusDirX == 4)
      {
        this.bonusX = (this.bonusBaseX + this.bonusShiftX);
      }

      if (this.bonusDirY == 1)
      {
        this.bonusY = (this.bonusBaseY - this.bonusShiftY);
      }
      else if (this.bonusDirY == 2)
      {
        this.bonusY = (this.bonusBaseY + this.bonusShiftY);
      }

      // Hidden once it is fully past the far edge or below the screen.
      switch (this.bonusDirX)
      {
      case 3:
        if (this.bonusX < -(this.carrierWidth >> 1))
        {
          this.coinsVisible = false;
        }
        break;
      case 4:
        if (this.bonusX > Platform.getScreenWidth() + (this.carrierWidth >> 1))
        {
          this.coinsVisible = false;
        }
        break;
      default:
        break;
      }

      if (this.bonusY > Platform.getScreenHeight() + (this.carrierHeight >> 1)) {
        this.coinsVisible = false;
      }
    }
    if (this.mode == 0) {
      // Star animations play once and stop on their last frame, because each time is clamped to
      // its clip length.
      for (int i = 0; i < this.starTimes.length; i++)
      {
        this.starTimes[i] += delta;

        switch (this.starStates[i])
        {
        case 0:
          if (this.starTimes[i] > this.starOffDuration)
          {
            this.starTimes[i] = this.starOffDuration;
          }
          break;
        case 1:
          if (this.starTimes[i] > this.starOnDuration)
          {
            this.starTimes[i] = this.starOnDuration;
          }
          break;
        default:
          break;
        }
      }
    }

    // Read and cleared, so an end is reported in one update only; on an end the active block goes
    // idle and the meter is settled.
    int result = this.resultCode;
    this.resultCode = -1;
    if (result == 0)
    {
      this.pieces[0].setPhase(0);
      this.hud.settle();
    }

    return result;
  }

  /**
   * Starts a run with the chosen mode and difficulty: sets block sizes, clears blocks, effects,
   * popups, score and meter, places the camera and crane, does the mode's own setup, hangs the
   * first block and runs update(1) so every position exists before the first paint. startGame must
   * have run first.
   */
  public final void reset()
  {
    switch (this.difficulty)
    {
    case 0:
      laneHeight = 27;
      baseHeight = 27;
      topHeight = 22;
      break;
    case 1:
      laneHeight = 27;
      baseHeight = 27;
      topHeight = 27;
      break;
    case 2:
      laneHeight = 27;
      baseHeight = 28;
      topHeight = 26;
      break;
    default:
      break;
    }

    // For example, topHeight 22 gives topGap 5632 / 7 = 804 world units.
    laneGap = (laneHeight << 8) / 7;
    baseGap = (baseHeight << 8) / 7;
    topGap = (topHeight << 8) / 7;

    this.offsetX = (laneGap - 182);

    this.centerX = (Platform.getScreenWidth() >> 1);
    this.centerY = (laneHeight / 3);

    MainCanvas.needsRepaint = true;

    for (int i = 0; i < 25; i++) {
      this.effects[i].setState(0, false);
    }

    this.effectIndex = 0;

    for (int i = 0; i < 5; i++) {
      this.pieces[i].setPhase(0);
    }

    for (int i = 0; i < 5; i++) {
      this.stack[i].setPhase(0);
      this.stack[i].stopOverlay();
    }

    this.lives = 3;
    this.started = false;
    this.tick = 0;
    this.lastActionTick = (this.tick - 100);
    this.swayStrength = 0;
    this.resultCode = -1;
    this.phase = 0;
    this.stageIndex = 0;

    updateStageText();

    this.baseX = 0;
    this.swayShift = 0;
    this.totalOffset = 0;
    this.currentLane = 1;
    this.fallCount = 0;
    this.freezeTimer = 0;
    this.coins = 0;

    updateCoinsText();

    this.multiplier = 1;
    this.bonusesCaught = 0;
    this.comboCount = 0;

    this.offsets = new int[20];
    this.blockTypes = new int[20];

    StatusBar popups = this.popups;
    for (int i = 0; i < 5; i++) {
      popups.kinds[i] = -1;
    }
    this.cameraY = ((Platform.getScreenHeight() << 8) / 7);
    this.cameraY += this.background.getBottomOffset();
    this.cameraY -= 2 * this.background.getScaledMax();
    this.cameraY -= baseGap + (baseGap >> 1);
    // cameraTarget starts equal to cameraY, so no scroll runs at the start, and the background is
    // aligned to the same value.
    this.cameraTarget = this.cameraY;
    this.shakeTimer = 0;

    this.background.setOffset(this.cameraY);

    updateCamera(0);
    int screen = (Platform.getScreenHeight() << 8) / 7;
    // The crane's maximum length comes from the free screen height above the background, in world
    // units, with laneGap as the floor.
    int by = screen - this.background.getBottomOffset() - this.background.getScaledMax() + (baseGap >> 1) - laneGap;
    if (by < laneGap) {
      by = laneGap;
    }
    this.crane.maxLength = by;

    this.crane.setAnchor(this.cameraY, this.stageIndex, this.stageGoal);

    this.crane.swingOffset = (this.crane.maxLength / 3);
    this.crane.tilt = 0;
    this.crane.elapsed = 0;
    this.crane.spacingY = 0;
    this.crane.periodScale = LevelTables.durationsShort[this.difficulty];
    this.crane.amplitudeX = 128;
    this.crane.amplitudeY = 64;

    // With elapsed 0 this places the crane tip at the cosine's zero angle, the start of its swing,
    // before the first update.
    this.crane.tipX = (this.crane.amplitudeX * Tween.cosine(200 * this.crane.elapsed / this.crane.periodScale % 256) >> 8);
    int lift = -(this.crane.amplitudeY * Tween.sine(200 * this.crane.elapsed / this.crane.periodScale % 256) >> 8);
    this.crane.tipY = (this.crane.anchorY - this.crane.spacingY - this.crane.swingOffset + lift);

    this.hud.timeLeft = -2000;
    this.hud.sinceLastHit = 0;
    this.hud.comboLevel = 0;
    this.hud.multiplier = 0;
    this.hud.pointsPerHit = 0;
    this.hud.maxCombo = 0;
    this.hud.score = 0;

    for (int i = 0; i < this.pointHistory.length; i++) {
      this.pointHistory[i] = 0;
    }
    this.historyIndex = 0;

    switch (this.mode)
    {
    case 0:
    {
      this.goal = null;

      this.stageGoal = LevelTables.speedLevels[this.difficulty];

      for (int i = 0; i < this.stageRatings.length; i++) {
        this.stageRatings[i] = -1;
      }
      this.starStates = new int[3];
      this.starTimes = new int[3];

      // A game state of 45 starts all three stars lit; any other state starts them dark.
      if (this.game.getState() == 45)
      {
        for (int i = 0; i < this.starStates.length; i++)
        {
          this.starStates[i] = 1;
        }
      }
      else
      {
        for (int i = 0; i < this.starStates.length; i++)
        {
          this.starStates[i] = 0;
        }
      }

      for (int i = 0; i < this.starStates.length; i++)
      {
        this.starTimes[i] = 0;
      }

      // Bonus fly-bys per level from one roll of 1 to 100: difficulty 0 gives 0 (30%) or 1;
      // difficulty 1 gives 0 (20%), 1 (60%) or 2; difficulty 2 gives 0 (20%), 1 (30%), 2 (30%) or
      // 3 (20%).
      int roll = Tween.randomRange(1, 100);

      switch (this.difficulty)
      {
      case 0:
        if (roll <= 30) {
          this.bonusCount = 0;
          break;
        }
        this.bonusCount = 1;
        break;
      case 1:
        if (roll <= 20) {
          this.bonusCount = 0;
          break;
        }
        if (roll <= 80) {
          this.bonusCount = 1;
          break;
        }
        this.bonusCount = 2;
        break;
      case 2:
        if (roll <= 20) {
          this.bonusCount = 0;
          break;
        }
        if (roll <= 50) {
          this.bonusCount = 1;
          break;
        }
        if (roll <= 80) {
          this.bonusCount = 2;
          break;
        }
        this.bonusCount = 3;
        break;
      default:
        break;
      }

      for (int i = 0; i < this.bonusStages.length; i++)
      {
        // speedLevels[2] + 1 is above any stage, so unfilled entries never fall due.
        this.bonusStages[i] = LevelTables.speedLevels[2] + 1;
      }
      for (int i = 0; i < this.bonusStages.length; i++)
      {
        this.randomBonusStages[i] = -1;
      }
      // pick distinct random stages for the bonuses
      for (int i = 0; i < this.bonusCount; i++)
      {
        boolean duplicate = true;
        if (i > 0) {
          while (duplicate)
          {
            // Each pick lies from stage 3 to two stages before the level's end, and a repeat of an
            // earlier pick is drawn again.
            this.randomBonusStages[i] = Tween.randomRange(3, LevelTables.speedLevels[this.difficulty] - 2);
            duplicate = false;
            for (int m = 0; m < i; m++) {
              if (this.randomBonusStages[i] == this.randomBonusStages[m]) {
                duplicate = true;
              }
            }
          }
        } else {
          this.randomBonusStages[i] = Tween.randomRange(3, LevelTables.speedLevels[this.difficulty] - 2);
        }
      }

      // order the picked stages
      for (int i = 0; i < this.bonusCount; i++)
      {
        for (int k = 0; k < this.bonusCount; k++)
        {
          if (i == 0)
          {
            if (this.randomBonusStages[k] < this.bonusStages[i])
              this.bonusStages[i] = this.randomBonusStages[k];
          }
          else if (i < this.bonusCount - 1)
          {
            if (this.randomBonusStages[k] < this.bonusStages[i])
            {
              for (int m = 0; m < i; m++)
              {
                if (this.randomBonusStages[k] > this.bonusStages[m]) {
                  this.bonusStages[i] = this.randomBonusStages[k];
                }
              }
            }
          }
          else
          {
            boolean taken = false;
            for (int m = 0; m < this.bonusStages.length - 1; m++) {
              if (this.randomBonusStages[k] == this.bonusStages[m])
              {
                taken = true;
              }
            }
            if (!taken) {
              this.bonusStages[i] = this.randomBonusStages[k];
            }
          }
        }
      }
      switch (this.difficulty)
      {
      case 0:
        this.bonusPeriodX = 500;
        this.bonusPeriodY = 800;
        break;
      case 1:
        this.bonusPeriodX = 400;
        this.bonusPeriodY = 700;
        break;
      case 2:
        this.bonusPeriodX = 300;
        this.bonusPeriodY = 600;
        break;
      default:
        break;
      }
      break;
    }
    case 1:
    {
      this.bonusPeriodX = 500;
      this.bonusPeriodY = 800;

      // Mode 1 resumes from the saved checkpoint when its level (value 0) is above 0: value 1
      // holds swayFactor, 2 lives, 3 coins, 4 totalOffset, 5 baseX, and 6 onward the offsets ring.
      Transform save = Transform.getInstance();
      int level = save.getValue(0);

      if (level > 0)
      {
        for (int i = 0; i < this.offsets.length; i++) {
          this.offsets[i] = save.getValue(i + 6);
        }
        this.totalOffset = save.getValue(4);
        this.baseX = save.getValue(5);
        this.swayFactor = save.getValue(1);
        this.lives = save.getValue(2);
        this.coins = save.getValue(3);

        updateCoinsText();

        // The two calls bring stageIndex to curves[0][level - 1]; neither refunds points, because
        // d is not negative.
        changeStage(1);
        changeStage(LevelTables.curves[0][level - 1] - 1);

        this.currentLane = Math.max(0, Math.min(4, this.stageIndex - 1));
      }

      // Track 0 follows the mode 1 checkpoints; configure is given the current lives, coins, sway
      // and offsets, and saveProgress later writes its values from the goal.
      this.goal = new FrameTrack(0);
      this.goal.advanceTo(this.stageIndex);
      this.goal.configure(this.lives, this.coins, this.swayFactor, this.baseX, this.totalOffset, this.offsets);
      break;
    }
    case 2:
    {
      Track recorder = this.ghost;
      // The best run is read only while no record is held; each value is a two-byte short, so data
      // of n bytes holds n / 2 stages.
      if (recorder.offsets == null)
      {
        byte[] data = Platform.loadData("GHST");
        if (data != null)
        {
          try
          {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(stream);
            recorder.length = (data.length / 2);
            recorder.offsets = new short[500];
            for (int i = 0; i < recorder.length; i++) {
              recorder.offsets[i] = input.readShort();
            }
          }
          catch (IOException localIOException)
          {
          }
        }

        recorder.entries = new int[500];
        recorder.entries[0] = 0;
        for (int i = 1; i < 500; i++) {
          recorder.entries[i] = (Tween.randomInt(13) - 6);
        }
      }

      // A previous run that reached more stages than the best replaces it before the new recording
      // starts.
      if (recorder.length < recorder.count)
      {
        recorder.offsets = recorder.values;
        recorder.length = recorder.count;
      }

      recorder.index = 0;
      recorder.values = new short[500];
      recorder.count = 0;
      recorder.state = 0;

      this.timeSeparator = ":";
      this.paddedSeparator = ":0";

      this.timerRemaining = 30000;

      updateTimeText();

      this.goal = new FrameTrack(1);
      break;
    }
    default:
      break;
    }

    updateLivesText();

    // The first block starts hanging in phase 6, with a sprite chosen for this mode, difficulty
    // and stage.
    this.pieces[0].setPhase(6);
    this.pieces[0].chooseSprite(this.mode, this.difficulty, this.stageIndex);

    this.crane.setSegmentParams(this.mode, this.difficulty, this.stageIndex, this.stageGoal);
    this.crane.update(this.pieces[0], 1);

    update(1);
  }

  /**
   * Drops the hanging block, and only when pieces[0] is in phase 1 or 6; the first release also
   * starts the mode 2 timer.
   */
  public final void release()
  {
    if ((this.pieces[0] != null) && ((this.pieces[0].getPhase() == 1) || (this.pieces[0].getPhase() == 6))) {
      this.started = true;
      this.lastInputTick = this.tick;
      this.pieces[0].setPhase(2);

      // The crane sprite's part offset, turned by the crane's tilt mapped from degrees to 256
      // steps, gives how far below the tip the block starts; (drop << 8) / 7 converts pixels to
      // world units.
      int drop = -this.crane.upperSprite.getPart(0).y * Tween.cosine(this.crane.tilt * 256 / 360) >> 10;
      int tempY = this.crane.tipY - (drop << 8) / 7;

      this.pieces[0].setAltitude(tempY);
      this.pieces[0].setSpeedScaled(0);
    }
  }

  /**
   * Marks the run finished: resultCode makes the next update report the end, and phase 2 stops new
   * blocks and lets the sway settle.
   */
  private void finishRun()
  {
    this.phase = 2;
    this.resultCode = 0;
    this.lastInputTick = this.tick;
  }

  /**
   * Searches down from currentLane for the stack block the active block touches, within gap
   * vertically of the block's top (y - 182) and 950 horizontally. It keeps going while blocks
   * match, returns the last match or -1, and leaves currentLane one below that match.
   */
  private int findLandingLane(boolean instant)
  {
    int lane = -1;

    int playerX = this.pieces[0].getX();
    int playerY = this.pieces[0].getY();

    int gap = laneGap;
    if (this.stageIndex == this.stageGoal - 1) {
      gap = topGap;
    }

    if (this.currentLane == -1) {
      this.currentLane = 0;
    }

    // The instant path used by placePerfect skips the distance test: it takes currentLane, or the
    // lane below when the block is already under that lane's top.
    if (instant) {
      Slot top = this.stack[this.currentLane];
      if (playerY < top.getY() - 182)
      {
        this.currentLane = Math.max(0, this.currentLane - 1);
      }
      int found = this.currentLane;
      this.currentLane--;
      return found;
    }

    do
    {
      Slot block = this.stack[this.currentLane];
      int laneTop = block.getY() - 182;

      // A block already below this lane's top is tested against the lane underneath instead.
      if (playerY < laneTop)
      {
        this.currentLane = Math.max(0, this.currentLane - 1);
        block = this.stack[this.currentLane];
        laneTop = block.getY() - 182;
      }

      if (playerY >= laneTop + gap || playerY <= laneTop - gap || playerX >= block.getX() + 950 || playerX <= block.getX() - 950)
      {
        return lane;
      }
      lane = this.currentLane;
      this.currentLane--;
    } while (this.currentLane >= 0);

    return lane;
  }

  /**
   * Changes the tower height by d stages, positive to add and negative to remove, and updates
   * everything tied to the height.
   */
  private void changeStage(int d)
  {
    if ((d > 0) && (this.stageIndex > 4)) {
      // Growing past five blocks, the offset of the block leaving the stack window moves into
      // baseX; shrinking takes the removed top block's offset out of totalOffset.
      this.baseX += this.offsets[this.firstVisible % 20];
    } else if (d < 0) {
      this.totalOffset -= this.offsets[(this.stageIndex - 1) % 20];
    }
    this.stageIndex += d;

    updateStageText();

    if (this.mode == 2) {
      Track recorder = this.ghost;
      if (d == 1) {
        if (recorder.count < recorder.values.length) {
          // Records the time each stage was reached in 100 ms units, e.g. 12345 ms becomes 123; a
          // removal drops the last record.
          recorder.values[recorder.count++] = (short) (recorder.state / 100);
        }
      } else if (recorder.count > 0) {
        recorder.count--;
      }
    }
    if (d < 0)
    {
      // take back the points earned for the removed blocks
      for (int i = 0; i < -d; i++) {
        // Each removed stage refunds the most recent award in pointHistory, wrapping from index 0
        // back to 19.
        this.historyIndex--;

        if (this.historyIndex < 0) {
          this.historyIndex = (this.pointHistory.length - 1);
        }

        addPoints(-this.pointHistory[this.historyIndex], -1, false);
      }
    }

    if (this.mode == 1)
    {
      this.game.setStatMax(3, this.stageIndex);
    }
    if (this.goal != null)
    {
      // advanceTo reports a reached goal: mode 1 then sends a bonus fly-by and stores a progress
      // snapshot, and mode 2 adds 12 seconds with a popup.
      boolean status = this.goal.advanceTo(this.stageIndex);

      if (status)
      {
        if (this.mode == 1)
        {
          spawnBonus();
          this.goal.configure(this.lives, this.coins, this.swayFactor, this.baseX, this.totalOffset, this.offsets);
        }
        else if (this.mode == 2)
        {
          this.popups.addSlot(this.stack[this.currentLane + 1].getX(), this.stack[this.currentLane + 1].getY() + laneGap / 2, 3, -1, 10012);
          this.timerRemaining += 12000;
          updateTimeText();
        }
      }
    }

    this.firstVisible = Math.max(0, this.stageIndex - 5);
    this.topLane = Math.min(4, this.stageIndex - 1);

    // After a removal, the offset of the block that moved back into the stack window comes out of
    // baseX, undoing the shift made when it scrolled out.
    if (d < 0) {
      this.baseX -= this.offsets[this.firstVisible % 20];
    }
    this.swayStrength = 0;

    for (int i = this.firstVisible; i < this.stageIndex; i++) {
      this.swayStrength += Math.abs(this.offsets[i % 20]);
    }

    // Example: visible offsets summing to 500 give 100, and at stage 10 that becomes min(10 * 100
    // / 20, 100) = 50.
    this.swayStrength /= 5;
    this.swayStrength = Math.min(this.stageIndex * this.swayStrength / 20, 100);

    // With a = stageIndex / 2 + |totalOffset| / 20, this is min(a, stageIndex * a / 6): stage 3
    // with totalOffset 200 gives a = 11 and 3 * 11 / 6 = 5, and from stage 6 on a itself is the
    // smaller.
    this.swayAmplitude = Math.min(this.stageIndex / 2 + Math.abs(this.totalOffset) / 20, this.stageIndex * (this.stageIndex / 2 + Math.abs(this.totalOffset) / 20) / 6);

    this.crane.setSegmentParams(this.mode, this.difficulty, this.stageIndex, this.stageGoal);

    if ((this.phase != 1) && (this.phase != 4))
    {
      int shift = d * laneGap;
      this.cameraMoveTick = this.tick;
      // The camera follows by one laneGap per stage, but not when the first block is added or the
      // last one removed.
      if (((shift > 0) && (this.stageIndex > 1)) || ((shift < 0) && (this.stageIndex >= 1)))
      {
        this.cameraTarget += shift;
      }
    }

    if (this.mode == 0)
    {
      if (this.stageIndex >= 2)
      {
        int previous = this.rating;

        if (this.stageIndex >= 1)
        {
          // Averages the ratings times 1000, stopping at the first unrated entry but dividing by
          // every placed stage: ratings 3, 2, 2 at stage 4 give 7000 / 3 = 2333, which is 2 stars.
          int sum = 0;
          for (int i = 0; (i < this.stageIndex - 1) && (this.stageRatings[i] != -1); i++)
          {
            sum += 1000 * this.stageRatings[i];
          }
          int average = sum / (this.stageIndex - 1);

          // 1000 to 1499 is one star, 1500 to 2499 two, 2500 and up three, and below 1000 none.
          if (average >= 1000) {
            if ((average >= 1000) && (average < 1500))
              this.rating = 1;
            else if ((average >= 1500) && (average < 2500))
              this.rating = 2;
            else if (average >= 2500) {
              this.rating = 3;
            }
          }
          else {
            this.rating = 0;
          }
        }
        else {
          this.rating = 0;
        }
        // Newly earned stars turn on and lost ones turn off, each with its animation restarted;
        // unchanged stars are left alone.
        if (previous != this.rating) {
          for (int i = 0; i < this.starStates.length; i++) {
            if ((this.rating >= i + 1) && (i + 1 > previous))
            {
              this.starStates[i] = 1;
              this.starTimes[i] = 0;
            }
            else if ((this.rating < i + 1) && (i + 1 <= previous))
            {
              this.starStates[i] = 0;
              this.starTimes[i] = 0;
            }
          }
        }
      }
    }
  }

  /**
   * A count other than -1 removes that many top blocks at once, each flying off from its place,
   * while -1 makes each overhanging block topple after a delay. A life is lost either way, in the
   * count case only if none was lost earlier in this update.
   */
  private void knockOff(int dir, int count)
  {
    if (count != -1)
    {
      int laneid = this.topLane;

      // Capped at 4 because only pieces 1 to 4 can carry removed blocks.
      if (count > 4) count = 4;

      for (int i = 0; i < count; i++)
      {
        // The base block is never knocked off; reaching it costs a life and stops the removal.
        if (this.stageIndex == 1)
        {
          loseLife(1);
          return;
        }

        Slot piece = this.pieces[i + 1];
        piece.setSpeedScaled(-dir * 45);
        // Spreads the pieces: i = 0 aims at dir * 400 - 120 sideways and 170 up, and i = 3 at dir
        // * 400 - 30 and 80, so the blocks scatter.
        piece.setTarget(dir * 400 - (4 - i) * 30, 50 + (4 - i) * 30);
        piece.setPhase(5);

        Slot source = this.stack[laneid];
        piece.setPosition(source.getX(), source.getY());
        piece.setSprite(source.getSpriteIndex());
        piece.setAltitude(source.getAltitude());
        piece.setHeading(source.getHeading());

        this.fallDelays[i + 1] = 0;

        changeStage(-1);

        laneid--;
      }

      if (!this.lifeLost)
        loseLife(1);
      return;
    }

    // blocks whose overhang grows too large topple one after another
    int laneid = 1;
    int baseLane = Math.min(4, this.stageIndex - 1);
    int laneoffset;
    // From the top down, a block topples while its x offset from the one below exceeds a threshold
    // that doubles each level, 50, 100, 200, 400; the first steady block stops the chain.
    for (int diff = 50; baseLane > 0 && Math.abs(laneoffset = this.stack[baseLane].getX() - this.stack[baseLane - 1].getX()) > diff; diff <<= 1, baseLane--)
    {
      int side = laneoffset / Math.abs(laneoffset);

      Slot piece = this.pieces[laneid];
      piece.setHeadingDegrees(-side * 45);
      piece.setTarget(side * 400, 50);
      piece.setPhase(7);
      piece.setSprite(this.stack[baseLane].getSpriteIndex());

      // Pieces 1 to 4 wait 150, 350, 550 and 750 ms, so the top block falls first.
      this.fallDelays[laneid] = FALL_DELAY_STEPS[laneid];

      if (this.mode != 2)
      {
        for (int i = 0; i < 25; i++) {
          // The first idle effect slot gets a hit effect at the toppling block's height; mode 2
          // shows none.
          if (this.effects[i].getState() == 0) {
            this.effects[i].hit(0, this.stack[baseLane].getY());
            break;
          }
        }
      }

      laneid++;
    }

    loseLife(1);
  }

  private void adjustSway(int dir)
  {
    if (this.pieces[0].getTargetX() != 0)
    {
      Math.abs(this.pieces[0].getTargetX());
    }
    if (this.swayPhase < 1800)
    {
      this.swayPhase = this.swayPhase;
      return;
    }
    this.swayPhase = this.swayPhase;
  }

  /**
   * Adds points to coins. Unless skipCombo is set, points also count toward the meter's earned total while
   * the meter runs. Outside phase 1, positive points go into the 20-slot ring so changeStage can
   * refund them, and negative points never take coins below zero. A lane of 0 or more spawns
   * min(points, 2) coin effects there.
   */
  private void addPoints(int points, int lane, boolean skipCombo)
  {
    if (!skipCombo)
    {
      ScoreCombo meter = this.hud;
      if (meter.timeLeft > 0) {
        meter.pointsPerHit += points;
      }
    }
    if (this.phase == 1)
    {
      this.coins += points;
    }
    else if (points > 0) {
      this.coins += points;

      this.pointHistory[this.historyIndex] = points;
      this.historyIndex++;
      if (this.historyIndex > this.pointHistory.length - 1)
        this.historyIndex = 0;
    }
    else
    {
      this.coins += points;

      if (this.coins < 0) this.coins = 0;
    }

    if (this.mode == 1)
    {
      if (this.stageIndex < 50)
        this.game.setStatMax(5, this.coins);

      if (this.stageIndex < 100)
        this.game.setStatMax(6, this.coins);

      this.game.setStatMax(4, this.coins);
    }

    if (lane >= 0)
    {
      // points * 100 / 100 equals points, so 1 point spawns one coin effect, 2 or more spawn two,
      // and zero or negative amounts spawn none.
      int count = Math.min(points * 100 / 100, 2);
      for (int i = 0; i < count; i++)
      {
        if (this.mode != 2)
        {
          int k = this.effectIndex;
          boolean searching = true;
          // The search starts at effectIndex and wraps at 25, and effectIndex moves past the slot
          // used so the next search starts after it.
          while (searching) {
            if (this.effects[k].getState() == 0)
            {
              // The effect is placed at the height of stack block lane - 1, clamped to 0 to 4.
              this.effects[k].start(lane, 0, this.stack[Math.max(0, Math.min(4, lane - 1))].getY());
              if (++k == 25) {
                k = 0;
              }
              this.effectIndex = k;
              searching = false;
              continue;
            }
            if (++k == 25) {
              k = 0;
            }
          }
        }
      }
    }

    updateCoinsText();
  }

  /**
   * Moves cameraY toward cameraTarget over 500 ms from cameraMoveTick, starting one laneGap short,
   * so at 250 ms it is half a lane away. When a rise finishes in mode 0 it may send a bonus, and
   * outside phases 1 and 4 the crane anchor follows the camera.
   */
  private void updateCamera(int delta)
  {
    this.shakeTimer -= delta;

    if (this.cameraY < this.cameraTarget)
    {
      if (this.cameraMoveTick == -1)
        this.cameraMoveTick = this.tick;

      this.cameraY = Math.min(this.cameraTarget, this.cameraTarget + (this.tick - this.cameraMoveTick - 500) * laneGap / 500);
      if (this.cameraY > this.cameraTarget)
      {
        this.cameraY = this.cameraTarget;
      }
      if ((this.cameraY >= this.cameraTarget) && (this.mode == 0))
      {
        if (!this.coinsVisible && this.phase == 0 && this.bonusesCaught < this.bonusCount)
        {
          boolean due = false;
          for (int i = 0; i < this.bonusStages.length; i++)
          {
            // A fly-by is due when the stage about to be built is scheduled, or after the last
            // scheduled stage while fewer bonuses than planned have been caught.
            if (this.bonusStages[i] == this.stageIndex + 1) {
              due = true;
            }
          }

          if (!due && this.stageIndex + 1 > this.bonusStages[this.bonusStages.length - 1]) {
            due = true;
          }
          if (due) {
            spawnBonus();
          }
        }
      }

      if ((this.phase != 1) && (this.phase != 4))
      {
        this.crane.setAnchor(this.cameraY, this.stageIndex, this.stageGoal);
        return;
      }
    }
    else if (this.cameraY > this.cameraTarget)
    {
      if (this.cameraMoveTick == -1)
        this.cameraMoveTick = this.tick;

      this.cameraY = Math.max(this.cameraTarget, this.cameraTarget - (this.tick - this.cameraMoveTick - 500) * laneGap / 500);
      if (this.cameraY < this.cameraTarget)
      {
        this.cameraY = this.cameraTarget;
      }

      if ((this.phase != 1) && (this.phase != 4))
        this.crane.setAnchor(this.cameraY, this.stageIndex, this.stageGoal);
    }
  }

  /**
   * Sends the bonus carrier in from a random side just off screen, at a height set from the
   * background's top and maximum, with a random zigzag start and a random item kind, and makes it
   * visible.
   */
  private void spawnBonus()
  {
    int winW = Platform.getScreenWidth();
    int winH = Platform.getScreenHeight();

    switch (Tween.randomRange(1, 2))
    {
    case 1:
      this.bonusDirX = 3;
      this.bonusDirY = 1;
      this.bonusX = (winW + 2 + this.carrierWidth);
      break;
    case 2:
      this.bonusDirX = 4;
      this.bonusDirY = 2;
      this.bonusX = (-(2 + this.carrierWidth));
      break;
    default:
      break;
    }

    this.bonusY = winH;
    this.bonusY -= this.background.getTopOffset();
    this.bonusY -= this.background.getMaxValue();
    this.bonusY += (baseHeight >> 1);
    this.bonusY -= this.carrierHeight;

    switch (Tween.randomRange(1, 2)) {
    case 1:
      this.bonusDirY = 1;
      break;
    case 2:
      this.bonusDirY = 2;
      this.bonusY -= this.bonusStepY;
      break;
    default:
      break;
    }

    this.bonusBaseX = this.bonusX;
    this.bonusBaseY = this.bonusY;

    switch (Tween.randomRange(1, 4))
    {
    case 1:
      this.bonusType = 0;
      break;
    case 2:
      this.bonusType = 1;
      break;
    case 3:
      this.bonusType = 2;
      break;
    case 4:
      this.bonusType = 3;
      break;
    default:
      break;
    }

    this.bonusIcon.reset(this.bonusType);

    this.bonusTimerX = 0;
    this.bonusTimerY = 0;
    this.bonusFrameTimer = 0;

    this.coinsVisible = true;
  }

  /**
   * Turns the showing kind 0 to 3 into item 12 to 15 on the active block and hides the carrier;
   * update applies the item when the block lands.
   */
  private void collectBonus()
  {
    switch (this.bonusType)
    {
    case 0:
      this.pieces[0].setTargetFrame(12);
      break;
    case 1:
      this.pieces[0].setTargetFrame(13);
      break;
    case 2:
      this.pieces[0].setTargetFrame(14);
      break;
    case 3:
      this.pieces[0].setTargetFrame(15);
      break;
    default:
      break;
    }

    this.bonusesCaught++;

    this.coinsVisible = false;
  }

  /**
   * Screen-space test: the carrier must fit within 16 pixels either side of the block's x and its
   * top must reach the block's bottom, using topHeight for the goal block.
   */
  private boolean hitsBonus()
  {
    int lane = laneHeight;

    if (this.stageIndex == this.stageGoal - 1) {
      lane = topHeight;
    }

    int px = this.centerX + (7 * this.pieces[0].getX() >> 8);
    int py = this.centerY - (7 * (this.pieces[0].getY() - this.cameraY) >> 8);

    int bottom = py + this.pieces[0].getOffsetY() + lane;

    int left = this.bonusX - (this.carrierWidth >> 1);
    int right = this.bonusX + (this.carrierWidth >> 1);

    if (left >= px - 3 - 13 && right <= px + 3 + 13 && this.bonusY - (this.carrierHeight >> 1) <= bottom) {
      return true;
    }
    return false;
  }

  /**
   * Turns all stars off without restarting their animations.
   */
  public final void clearStars()
  {
    for (int i = 0; i < this.starStates.length; i++)
      this.starStates[i] = 0;
  }

  public final int getStarHeight()
  {
    if (this.starOn != null) {
      return this.starOn.getHeight();
    }
    return 0;
  }

  public final int getRating()
  {
    return this.rating;
  }

  /**
   * True when stageIndex equals the level's stage count for this difficulty.
   */
  public final boolean isComplete()
  {
    if (this.stageIndex == LevelTables.speedLevels[this.difficulty]) {
      return true;
    }
    return false;
  }

  /**
   * Rates the block just landed, stored at stageIndex - 1 before changeStage raises the index: 3
   * within perfectRange of the top block's x, 2 within goodRange, otherwise 1. placePerfect passes
   * encore to give 3 directly.
   */
  private void rateStage(boolean encore)
  {
    if (this.stageIndex >= 1)
    {
      if (encore)
      {
        this.stageRatings[this.stageIndex - 1] = 3;
        return;
      }
      int unitMin = this.topBlockX - this.perfectRange;
      int unitMax = this.topBlockX + this.perfectRange;

      if ((this.playerX >= unitMin) && (this.playerX <= unitMax))
      {
        this.stageRatings[this.stageIndex - 1] = 3;
        return;
      }

      unitMin = this.topBlockX - this.goodRange;
      unitMax = this.topBlockX + this.goodRange;

      if ((this.playerX >= unitMin) && (this.playerX <= unitMax))
      {
        this.stageRatings[this.stageIndex - 1] = 2;
        return;
      }

      this.stageRatings[this.stageIndex - 1] = 1;
    }
  }

  /**
   * Each star is placed by the layout sprite's part of the same index, relative to the top center
   * of the screen, and drawn at its current animation time.
   */
  public final void paintStars(Graphics dc)
  {
    int pScreenX = Platform.getScreenWidth() >> 1;

    for (int i = 0; i < this.starStates.length; i++)
    {
      Glyph off = this.starLayout.getPart(i);

      switch (this.starStates[i])
      {
      case 0:
        this.starOff.setPosition(this.starTimes[i]);
        this.starOff.renderAt(dc, pScreenX + off.x, 0 + off.y);
        break;
      case 1:
        this.starOn.setPosition(this.starTimes[i]);
        this.starOn.renderAt(dc, pScreenX + off.x, 0 + off.y);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Outside mode 2, costs one life and shakes the screen for 900 ms, and the active block drops
   * any carried item. The run ends here only in phase 1; otherwise empty lives end it when the
   * next block would hang.
   */
  private void loseLife(int points)
  {
    if (this.mode == 2) {
      return;
    }
    this.pieces[0].setTargetFrame(-1);

    this.shakeTimer = 900;

    if (this.mode != 2)
    {
      this.lives--;
      if (this.lives < 0) {
        this.lives = 0;
      }
      updateLivesText();
    }

    if ((this.phase == 1) && (this.lives <= 0))
    {
      saveProgress();
      this.resultCode = 0;
    }
  }

  /**
   * Places the hanging block perfectly without a fall, with the same steps as a perfect landing in
   * update; it needs at least one placed block and the block hanging in phase 1.
   */
  public final void placePerfect()
  {
    if ((this.stageIndex == 0) || (this.pieces[0].getPhase() != 1))
    {
      return;
    }
    if (this.coinsVisible && hitsBonus()) {
      collectBonus();
    }

    findLandingLane(true);

    this.lastInputTick = this.tick;

    adjustSway(0);

    switch (this.pieces[0].getBonusKind())
    {
    case 2:
      this.hud.tryStart(this.mode, this.phase, this.stageIndex);
      break;
    default:
      break;
    }

    this.pieces[0].setPhase(4);

    this.lastActionTick = this.tick;

    this.totalOffset = this.totalOffset;
    this.totalOffset = this.totalOffset;

    this.multiplier++;

    int maxMultiplier = Slot.TRANSITIONS[this.pieces[0].getSpriteIndex()][4];

    if (this.multiplier > maxMultiplier) {
      this.multiplier = maxMultiplier;
    }
    this.comboCount++;

    this.game.setStatMax(1, this.comboCount);

    if ((this.mode == 2) && (this.timerRemaining >= 0))
    {
      this.timerRemaining += 1000;

      updateTimeText();

      if (this.goal == null || this.goal.frame == -1 || this.stageIndex + 1 < LevelTables.curves[1][this.goal.frame])
      {
        this.popups.addSlot(this.stack[this.currentLane + 1].getX(), this.stack[this.currentLane + 1].getY() + laneGap / 2, 3, -1, 10001);
      }
    }

    this.offsets[this.stageIndex % 20] = 0;

    this.blockTypes[this.stageIndex % 20] = this.pieces[0].getSpriteIndex();

    this.hud.tryStart(this.mode, this.phase, this.stageIndex);

    addPoints(this.multiplier, this.stageIndex, false);

    if (this.mode == 0) {
      rateStage(true);
    }
    changeStage(1);

    if (this.phase == 1) {
      this.hud.settle();
    }

    if (this.phase == 4)
    {
      this.phase = 0;
      return;
    }
    if ((this.stageIndex == this.stageGoal - 1) && (this.mode == 0) && (this.phase != 1))
    {
      this.phase = 1;
      this.hud.settle();
      this.pieces[0].setY(this.crane.anchorY);
      this.pieces[0].setPhase(6);
      this.pieces[0].chooseSprite(this.mode, this.difficulty, this.stageIndex);
      this.crane.swingOffset = 0;
      this.crane.resetPeriod();
      this.crane.update(this.pieces[0], 1);
      this.currentLane = Math.min(4, this.stageIndex - 1);
      return;
    }
    if (this.phase == 1)
    {
      finishRun();
    }
  }

  /**
   * Mode 2 writes the ghost record, as shorts in stage order, only when this run reached more
   * stages than the saved best; mode 0 writes nothing.
   */
  public final void saveProgress()
  {
    Transform transform = Transform.getInstance();

    // Mode 1 writes the last checkpoint snapshot; a goalIndex of -1 (all passed) is replaced by the
    // checkpoint count.
    if (this.mode == 1)
    {
      int lastLevel = this.goal.frame;

      if (lastLevel == -1) {
        lastLevel = LevelTables.curves[0].length;
      }

      transform.load(this.goal.frameTimes, this.goal.width, lastLevel, this.goal.frameCount, this.goal.height);

      transform.setValue(2, this.goal.left);
      transform.setValue(3, this.goal.top);
      return;
    }

    Track record;
    if (this.mode == 2 && (record = this.ghost).length < record.count)
    {
      ByteArrayOutputStream gStream = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(gStream);
      try
      {
        for (int i = 0; i < record.count; i++) {
          data.writeShort(record.values[i]);
        }
      }
      catch (IOException localIOException)
      {
      }

      Platform.saveData("GHST", gStream.toByteArray());
    }
  }

  public final int getResult()
  {
    return this.resultCode;
  }

  public final int getStageIndex()
  {
    return this.stageIndex;
  }

  public final int getCoins()
  {
    return this.coins;
  }

  /**
   * Returns the current goal index in modes 1 and 2, the number of goals once all are passed, and
   * -1 in mode 0.
   */
  public final int getGoalLevel()
  {
    if ((this.mode != 1) && (this.mode != 2))
    {
      return -1;
    }

    int distance = this.goal.frame;

    if (distance == -1)
    {
      if (this.mode == 1)
      {
        distance = LevelTables.curves[0].length;
      }
      else if (this.mode == 2)
      {
        distance = LevelTables.curves[1].length;
      }
    }

    return distance;
  }

  public final int getMode()
  {
    return this.mode;
  }

  public final int getDifficulty()
  {
    return this.difficulty;
  }

  public final int getTimeRemaining()
  {
    return this.timerRemaining;
  }

  /**
   * Only -1 and 13 reach the overlays of the visible blocks: 13 from a caught freeze item, and -1
   * when the freeze ends.
   */
  private void applyEffect(int type)
  {
    if ((type == -1) || (type == 13))
      for (int i = 0; i < Math.min(this.stageIndex, 5); i++)
        this.stack[i].startOverlay(type);
  }

  /**
   * Slot.sprites is static, so clearing it affects every block. This object is not used
   * again after dispose.
   */
  public final void dispose()
  {
    if (this.textBuffer != null)
    {
      this.textBuffer.delete(0, this.textBuffer.length());
      this.textBuffer = null;
    }

    this.livesText = null;
    this.coinsText = null;
    this.stageText = null;
    this.timeText = null;
    this.timeSeparator = null;
    this.paddedSeparator = null;
    this.fallDelays = null;

    if (Slot.sprites != null) {
      Slot.sprites = null;
    }

    if (this.background != null)
    {
      this.background.clear();
      this.background = null;
    }

    if (this.crane != null)
    {
      this.crane = null;
    }

    if (this.effects != null)
    {
      for (int i = 0; i < 25; i++) {
        this.effects[i] = null;
      }
      this.effects = null;
    }

    if (this.pieces != null)
    {
      for (int i = 0; i < 5; i++) {
        this.pieces[i] = null;
      }
      this.pieces = null;
    }

    if (this.stack != null)
    {
      for (int i = 0; i < 5; i++) {
        this.stack[i] = null;
      }
      this.stack = null;
    }

    this.landedXs = null;
    this.offsets = null;
    this.blockTypes = null;

    if (this.hud != null)
    {
      this.hud = null;
    }

    if (this.popups != null)
    {
      this.popups = null;
    }

    if (this.ghost != null)
    {
      this.ghost = null;
    }

    this.pointHistory = null;

    if (this.bonusIcon != null)
    {
      this.bonusIcon = null;
    }

    if (this.bonusCarrier != null)
    {
      this.bonusCarrier = null;
    }

    this.bonusStages = null;
    this.randomBonusStages = null;

    if (this.mode == 0)
    {
      this.stageRatings = null;
      this.starStates = null;
      this.starTimes = null;

      if (this.starOff != null)
      {
        this.starOff = null;
      }

      if (this.starOn != null)
      {
        this.starOn = null;
      }

      if (this.starLayout != null)
      {
        this.starLayout = null;
      }
    }

    // Asks the VM to collect the released objects now.
    System.gc();
  }
}
