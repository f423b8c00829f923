/*
 * Simulates a swinging element on a string and draws it. setSegmentParams and setAnchor pick the
 * period, amplitudes, spacing and anchor height for one segment from LevelTables and the
 * ItemSelector gaps. update then advances time, grows the string toward maxLength and moves the
 * tip on a cosine/sine path, pushing position, velocity and heading into the Slot while its phase
 * is 1 or 6. drawSegment maps the anchor and tip to the screen at 7/256 scale and draws the string
 * with either a pose sprite or a hanging frame, depending on the Slot's state.
 */
import javax.microedition.lcdui.Graphics;

public final class Pendulum {

    public final void drawSegment(Graphics g, int centerX, int centerY,
            int unusedX, int cameraY, boolean standingOnBlock, Slot slot) {
        int px1 = centerX;
        // World units become pixels at 7/256, and screen y grows downward; an anchorY 512 above
        // cameraY draws 14 pixels above centerY.
        int py1 = centerY - ((7 * (anchorY - cameraY)) >> 8);
        int px2 = centerX + ((7 * tipX) >> 8);
        int py2 = centerY - ((7 * (tipY - cameraY)) >> 8);
        if (!slot.isMirrored()
                && (!slot.isNeutral()
                || slot.getPhase() == 2 || slot.getPhase() == 4)) {
            g.setColor(0x4F6269);
            g.drawLine(px1, py1, px2, py2);
            g.setColor(0x69848C);
            g.drawLine(px1 + 1, py1, px2 + 1, py2);
            // Comparing tilt << 8 with 910 and 2184 splits tilt into bands. Tilt -3 to 3 picks
            // frame 2, 4 to 8 picks frame 1 and 9 and up picks frame 0; -4 to -8 picks frame 3 and
            // -9 and below picks frame 4.
            int tiltState = tilt << 8;
            int spriteIndex = 2;
            if (tiltState > 910) {
                if (tiltState >= 2184) {
                    spriteIndex = 0;
                } else {
                    spriteIndex = 1;
                }
            } else if (tiltState <= -910) {
                if (tiltState <= -2184) {
                    spriteIndex = 4;
                } else {
                    spriteIndex = 3;
                }
            }
            // Both pose sprites get the same frame, so the drawn pose depends only on
            // standingOnBlock.
            dimSprite.reset(spriteIndex);
            upperSprite.reset(spriteIndex);
            if (standingOnBlock) {
                dimSprite.renderAt(g, px2, py2);
                return;
            }
            upperSprite.renderAt(g, px2, py2);
            return;
        }
        Glyph fs = slot.getFrame();
        int halfWidth = fs.width / 2;
        // The hanging branch lowers the tip by part 0's y times the cosine of the Slot heading,
        // with the product shifted down 10 bits.
        int rawLift = -(upperSprite.getPart(0).y * Tween
                .cosine(slot.getHeading() / 360));
        int lift = rawLift >> 10;

        int hangY = centerY - (7 * (tipY - (lift << 8) / 7 - cameraY) >> 8);
        int spriteY = py2 - 14;
        int stringLength = hangY + fs.y - spriteY;

        g.setColor(0x4F6269);
        g.drawLine(px1, py1, px2, py2 - 14);
        g.setColor(0x69848C);
        g.drawLine(px1 + 1, py1, px2 + 1, py2 - 14);
        int phase = slot.getPhase();
        // The side strings appear in phases 1 and 6, and in phases 3 and 4 only when the Slot is
        // not neutral. They run from 14 pixels above the tip out to half the Slot frame's width on
        // each side.
        if (phase == 1 || phase == 6 || phase == 3 || phase == 4) {
            if (!slot.isNeutral() || phase == 1 || phase == 6) {
                g.setColor(0x4F6269);
                g.drawLine(px2, spriteY, px2 - halfWidth, spriteY + stringLength);
                g.drawLine(px2, spriteY, px2 + halfWidth, spriteY + stringLength);
                g.setColor(0x69848C);
                g.drawLine(px2 + 1, spriteY, (px2 + 1) - halfWidth, spriteY + stringLength);
                g.drawLine(px2 + 1, spriteY, px2 + 1 + halfWidth, spriteY + stringLength);
            }
        }
        tipSprite.renderAt(g, px2, py2 - 14);
    }

    public final void update(Slot slot, int i) {
        elapsed += i;
        // The string lengthens by two thirds of the interval per call (i 30 adds 20), up to
        // maxLength or to 70 percent of it when mirrored (300 gives 210). Reaching the cap moves
        // phase 6 to 1, and phase 6 keeps the extension running even once the length is reached.
        if (slot.getPhase() == 6 || swingOffset < maxLength) {
            swingOffset += (i << 1) / 3;
            if (slot.isMirrored()) {
                if (swingOffset >= maxLength * 70 / 100) {
                    swingOffset = maxLength * 70 / 100;
                    if (slot.getPhase() == 6) {
                        slot.setPhase(1);
                    }
                }
            } else if (swingOffset >= maxLength) {
                swingOffset = maxLength;
                if (slot.getPhase() == 6) {
                    slot.setPhase(1);

                }
            }
        }
        // Both offsets share the phase 200 * elapsed / periodScale, wrapped at 256; elapsed 640
        // with periodScale 500 gives 256, which wraps to 0.
        tipX = (amplitudeX * Tween.cosine((200 * elapsed / periodScale) % 256)) >> 8;
        if (slot.isMirrored()) {
            tilt = 0;
        } else {
            // Tilt is minus tipX over 32, so tipX 300 gives -9; a mirrored Slot stays level.
            tilt = -tipX / 32;
        }
        int offsetY = (amplitudeY * Tween.sine((200 * elapsed / periodScale) % 256)) >> 8;

        tipY = (((anchorY - spacingY) - swingOffset) - offsetY);
        // i is forced to at least 1 before it divides the tip movement.
        if (i <= 0) {
            i = 1;

        }
        if (slot.getPhase() == 1 || slot.getPhase() == 6) {
            // Velocity is the tip change per interval, scaled by 104 for x (shift 3 times 13) and
            // by 256 for y, with y never positive. A 10-unit move right over i 20 gives 52.
            slot.setTarget(((tipX - prevTipX << 3) * 13) / i, Math.min(
                    0, ((tipY - prevTipY << 8) / i)));

            slot.setPosition(tipX, tipY);
            slot.setHeadingDegrees((tilt * 80) / 100);
        }
        // The previous tip is stored on every call, so the first velocity after entering phase 1
        // or 6 uses the last call's tip.
        prevTipX = tipX;
        prevTipY = tipY;
    }

    public final void setSegmentParams(int i, int j, int k, int l) {
        if (i == 0) {
            int row = j;
            if (k + 1 == l) {
                // The last segment (k + 1 == l) uses the long duration table and the alternate
                // sizes. periodScale steps from durations[row] toward durations[row + 2] by k over
                // speedLevels[j], so row + 2 must be in range.
                periodScale = LevelTables.durationsLong[row]
                        - (k * (LevelTables.durationsLong[row] - LevelTables.durationsLong[row + 2]))
                        / LevelTables.speedLevels[j];

                // Amplitudes grow by k * 100 / 80 percent; sizes 100 with k 40 gives 100 * 150 /
                // 100 = 150.
                amplitudeX = (LevelTables.sizesAlt[j] * (100 + (k * 100) / 80)) / 100;
                amplitudeY = (LevelTables.heights[j] * (100 + (k * 100) / 80)) / 100;
            } else {
                periodScale = LevelTables.durationsShort[row]
                        - (k * (LevelTables.durationsShort[row] - LevelTables.durationsShort[row + 2]))
                        / LevelTables.speedLevels[j];

                amplitudeX = (LevelTables.sizes[j] * (100 + (k * 100) / 80)) / 100;
                amplitudeY = (LevelTables.widths[j] * (100 + (k * 100) / 80)) / 100;
            }
            // For k 0 the product is 0, so the first segment gets spacingY 0.
            if (k == 0) {
                spacingY = -((k * ItemSelector.baseGap) / 100);
            } else if (k == l - 1) {
                spacingY = -((k * ItemSelector.topGap) / 100);
            } else {
                spacingY = -((k * ItemSelector.laneGap) / 100);
            }
            return;
        }
        // When i is not 0, amplitudes grow at k / 200 instead. For k under 100, periodScale moves
        // from durationsShort[0] toward durationsShort[j + 2] over 100 steps and is held no lower
        // than the latter; from k 100 on, periodScale is left as it was.
        amplitudeX = (LevelTables.sizes[j] * (100 + (k * 100) / 200)) / 100;
        amplitudeY = (LevelTables.widths[j] * (100 + (k * 100) / 200)) / 100;
        if (k < 100) {
            periodScale = Math
                    .max(
                    LevelTables.durationsShort[j + 2],
                    (LevelTables.durationsShort[0] - (k * (LevelTables.durationsShort[0] - LevelTables.durationsShort[j + 2])) / 100));
        } else {
            spacingY = -Math.min(256, 128 + (((k - 100) << 8) / 300));
        }
        // Spacing here divides by 200; k 50 with laneGap 400 gives -100.
        if (k == 0) {
            spacingY = -((k * ItemSelector.baseGap) / 200);
        } else if (k == l - 1) {
            spacingY = -((k * ItemSelector.topGap) / 200);
        } else {
            spacingY = -((k * ItemSelector.laneGap) / 200);
        }
    }

    /**
     * The first, last and middle segments use half of baseGap, topGap and laneGap respectively.
     */
    public final void setAnchor(int cameraY, int stage, int stageCount) {
        if (stage == 0) {
            // The anchor is placed relative to cameraY by Tween.proportion of -23 percent of
            // screen height (-46 for a 200-high screen), plus the half gap.
            anchorY = cameraY - Tween.proportion((Platform.getScreenHeight() * -23) / 100) + (ItemSelector.baseGap / 2);
        } else if (stage == stageCount - 1) {
            anchorY = cameraY - Tween.proportion((Platform.getScreenHeight() * -23) / 100) + (ItemSelector.topGap / 2);
        } else {
            anchorY = cameraY - Tween.proportion((Platform.getScreenHeight() * -23) / 100) + (ItemSelector.laneGap / 2);
        }
    }

    public final void resetPeriod() {
        periodScale = LevelTables.durationsShort[1];
    }

    /**
     * The previous tip starts at 0, so the first update's velocity is measured from the origin.
     */
    Pendulum() {
        prevTipX = 0;
        prevTipY = 0;
        elapsed = 0;
        upperSprite = Assets.loadSprite(65670);
        dimSprite = Assets.loadSprite(65701);
        tipSprite = Assets.loadSprite(65669);
    }

    int maxLength;

    int swingOffset;

    int anchorY;

    public Sprite upperSprite;

    private Sprite dimSprite;

    private Sprite tipSprite;

    private int prevTipX;

    private int prevTipY;

    int elapsed;

    int amplitudeX;

    int amplitudeY;

    int tipX;

    int tilt;

    int spacingY;

    int periodScale;

    int tipY;
}
