/*
 * Tracks one scene object: a world position, a heading in degrees shifted left by 8, a phase, and
 * a sprite chosen by row from the static TRANSITIONS table. chooseSprite turns a direction, depth
 * and progress into a row and setSprite makes it current; paint maps the position to the screen,
 * picks a facing from the heading, follows a Pendulum tip in some phases and draws an optional
 * timed overlay, which update advances.
 */
import javax.microedition.lcdui.Graphics;

public final class Slot {
    /**
     * Each row holds depth, kind and layer in its first three columns; kind -1 always matches in
     * chooseSprite, 0 and 1 depend on progress, and 2 matches when progress is a positive multiple
     * of 5.
     */
    public static final int[][] TRANSITIONS = {
            { 0, -1, 0, 1, 5 },
            { 0, 1, 0, 5, 10 },
            { 0, 2, 1, 5, 10 },
            { 0, 0, 0, 1, 3 },
            { 1, -1, 0, 1, 5 },
            { 1, 1, 0, 5, 10 },
            { 1, 2, 1, 5, 10 },
            { 1, 0, 0, 1, 3 },
            { 2, -1, 0, 1, 5 },
            { 2, 1, 0, 5, 10 },
            { 2, 2, 1, 5, 10 },
            { 2, 0, 0, 1, 3 }
    };
    private static final int[] FRAME_IDS = { 65690, 65685, 65680, 65663, 65676, 65664, 65691, 65697, 65699,
            65689, 65668, 65682 };
    /**
     * Static and rebuilt by every constructor, so all Slot instances read the array loaded for the
     * latest sub-mode.
     */
    public static Sprite[] sprites;
    private int state, x, y, targetX, targetY, heading, speed, altitude, elapsed, phase;
    private Sprite currentSprite;
    private int timer, targetFrame, overlayIndex, overlayTime;
    private Sprite overlaySprite;
    private static final int[] OVERLAY_IDS = { 65711, 65707, 65709, 65713 };
    private static final int[] OVERLAY_FRAMES = { 1, 1, 1, 1 };

    Slot() {
        sprites = null;
        sprites = new Sprite[FRAME_IDS.length];
        for (int i = 0; i < FRAME_IDS.length; i++) {
            // Only row 0 and rows whose depth equals the current sub-mode are loaded; the rest
            // stay null, so setSprite must be given one of those rows.
            if (i == 0 || i >= 12 || TRANSITIONS[i][0] == GameMenu.getSubMode()) {
                sprites[i] = Assets.loadSprite(FRAME_IDS[i]);
            }
        }
        setPhase(0);
        // state -1 means no sprite yet; paint reads TRANSITIONS[state] outside phases 0, 4 and 7,
        // so setSprite must run before the phase leaves those.
        state = -1;
        overlayIndex = -1;
    }

    public final void paint(Graphics g, int cx, int cy, int pw, int lowBound, Pendulum p) {
        if (phase != 0 && phase != 4 && phase != 7) {
            // World units map to pixels by 7/256, with screen y falling as world y rises: x 2560
            // lands 70 pixels right of cx, and y 512 above lowBound lands 14 pixels above cy.
            int drawX = cx + ((x * 7) >> 8);
            int drawY = cy - (7 * (y - lowBound) >> 8);
            if (TRANSITIONS[state][1] == -1 || TRANSITIONS[state][1] == 2) {
                int dir = 0;
                // Facings run from 0 for the most positive heading to 6 for the most negative,
                // with 3 for anything above -364 up to 364; setHeadingDegrees(5) stores 1280,
                // which gives facing 1.
                if (heading > 364) {
                    if (heading >= 1274) {
                        if (heading >= 2184)
                            dir = 0;
                        else
                            dir = 1;
                    } else
                        dir = 2;
                } else if (heading <= -1274) {
                    if (heading <= -2184)
                        dir = 6;
                    else
                        dir = 5;
                } else if (heading <= -364)
                    dir = 4;
                else
                    dir = 3;

                currentSprite.reset(dir);
            }

            g.setColor(0, 255, 0);
            // In phases 1, 3 and 6 the sprite hangs from the pendulum tip, offset along heading by
            // part 0's y, with each product shifted down by 10. heading / 360 turns degrees<<8 into
            // the 256 steps of Tween's circle.
            if (phase == 1 || phase == 6 || phase == 3) {
                int swing = -p.upperSprite.getPart(0).y * Tween.sine(heading / 360) >> 10;
                // The pixel swing is turned back into world units by shifting left 8 and dividing
                // by 7 so the shared screen mapping applies: a swing of 14 becomes 512.
                int sa = p.tipY - ((swing << 8) / 7);
                int dx = cx + ((p.tipX * 7) >> 8);
                drawY = cy - (7 * (sa - lowBound) >> 8);
                drawX = dx + (-p.upperSprite.getPart(0).y * Tween.cosine(heading / 360) >> 10);
            }

            currentSprite.renderAt(g, drawX, drawY);

            int oy = drawY, ox = drawX;
            if (overlayIndex >= 0) {
                overlaySprite.renderAt(g, ox, oy);
            }
        }
    }

    /**
     * Always returns -1 and does nothing in phase 0. The overlay ends once its time reaches its
     * duration, and timer never goes below zero.
     */
    public final int update(int dt) {
        if (phase == 0)
            return -1;
        elapsed += dt;

        if (overlayIndex >= 0) {
            overlayTime += dt;
            overlaySprite.setPosition(overlayTime);
            if (overlayTime >= overlaySprite.getDuration())
                overlayIndex = -1;
        }
        timer += dt;
        if (timer < 0)
            timer = 0;
        return -1;
    }

    public final void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    public final void setX(int value) {
        x = value;
    }

    public final int getX() {
        return x;
    }

    public final void setY(int value) {
        y = value;
    }

    public final int getY() {
        return y;
    }

    public final void setTarget(int tx, int ty) {
        targetX = tx;
        targetY = ty;
    }

    public final int getTargetX() {
        return targetX;
    }

    public final int getTargetY() {
        return targetY;
    }

    public final void setAltitude(int value) {
        altitude = value;
    }

    /**
     * Stores degrees shifted left by 8, so 90 becomes 23040; setHeading takes an already shifted
     * value.
     */
    public final void setHeadingDegrees(int value) {
        heading = value << 8;
    }

    public final int getAltitude() {
        return altitude;
    }

    public final void setHeading(int value) {
        heading = value;
    }

    public final int getHeading() {
        return heading;
    }

    public final void setSpeedScaled(int value) {
        speed = value << 8;
    }

    public final int getSpeed() {
        return speed;
    }

    public final void setPhase(int value) {
        phase = value;
        elapsed = 0;
    }

    public final int getPhase() {
        return phase;
    }

    public final Glyph getFrame() {
        return currentSprite.getPart(0);
    }

    public final int getOffsetY() {
        return currentSprite.getOffsetY();
    }

    public final void setSprite(int index) {
        targetFrame = -1;
        if (index != state) {
            currentSprite = sprites[index];
        }
        state = index;
        elapsed = 0;
    }

    public final int getSpriteIndex() {
        return state;
    }

    public final boolean isMirrored() {
        if (TRANSITIONS[state][1] == 1)
            return true;
        return false;
    }

    public final boolean isNeutral() {
        if (TRANSITIONS[state][1] == 0)
            return true;
        return false;
    }

    public final int getSpriteLayer() {
        return TRANSITIONS[state][2];
    }

    public final int getBonusKind() {
        return TRANSITIONS[state][1];
    }

    public final void setTargetFrame(int index) {
        targetFrame = index;
    }

    public final int getTargetFrame() {
        return targetFrame;
    }

    public final boolean hasTargetFrame() {
        if (targetFrame != -1)
            return true;
        return false;
    }

    public final void stopOverlay() {
        overlayIndex = -1;
    }

    /**
     * Overlay numbers start at 12: 12 to 15 pick entries 0 to 3, so 13 loads the second overlay,
     * and -1 clears it.
     */
    public final void startOverlay(int which) {
        overlayTime = 0;
        if (which == -1) {
            overlayIndex = -1;
            return;
        }
        overlayIndex = which - 12;
        overlaySprite = new Sprite();
        overlaySprite = Assets.loadSprite(OVERLAY_IDS[overlayIndex]);
        overlaySprite.setFrame(0, OVERLAY_FRAMES[overlayIndex], true);
    }

    /**
     * mid is the kind wanted from progress: 0 at the start, 1 for direction 0 on the last step of
     * speedLevels[depth], otherwise -1, so only kinds -1 and 2 can match.
     */
    public final void chooseSprite(int direction, int depth, int progress) {
        int mid = -1;
        if (progress == 0)
            mid = 0;
        else if (direction == 0 && progress == LevelTables.speedLevels[depth] - 1)
            mid = 1;

        int out = -1;
        // Kind -1 rows match but the scan goes on, and with direction 0 every later match
        // overrides; otherwise the first matching kind 0, 1 or 2 ends it. Depth 1, direction 1,
        // progress 10 matches row 4, skips row 5 and stops at row 6. Each depth 0 to 2 has a kind
        // -1 row, so out is set for them.
        for (int s = 0; s < TRANSITIONS.length; s++) {
            if (TRANSITIONS[s][0] == depth) {
                if (TRANSITIONS[s][1] == -1 || TRANSITIONS[s][1] == mid || (TRANSITIONS[s][1]
                        == 2 && progress > 0 && (progress % 5) == 0)) {
                    out = s;
                    if (direction == 0 || TRANSITIONS[s][1] == -1)
                        continue;
                    break;
                }
            }
        }
        setSprite(out);
    }
}
