/**
 * Keeps a combo meter: tryStart opens a 6000-unit window or, if one is open, refreshes it and
 * counts a hit; registerHit extends the streak, tracks the best streak and raises the multiplier
 * up to 3 while time remains; settle fills score from pointsPerHit times multiplier when it is
 * still 0, then closes the window.
 */
public final class ScoreCombo {
    int multiplier;
    int comboLevel;
    int timeLeft;
    int sinceLastHit;
    int pointsPerHit;
    int score;
    int maxCombo;
    private int currentCombo;
    Sprite labelSprite;
    Sprite barSprite;
    Sprite iconSprite;
    Sprite frameSprite;

    public ScoreCombo() {
        labelSprite = Assets.loadSprite(65702);
        barSprite = Assets.loadSprite(65858);
        iconSprite = Assets.loadSprite(65704);
        frameSprite = Assets.loadSprite(65715);
    }

    public final void settle() {
        if (score == 0)
            score = pointsPerHit * multiplier;
        multiplier = 0;
        timeLeft = 0;
    }

    public final boolean tryStart(int mode, int a, int b) {
        if (mode == 2)
            return false;
        if (timeLeft > 0) {
            timeLeft = 6000;
            registerHit();
            return false;
        }
        sinceLastHit = 0;
        pointsPerHit = 0;
        currentCombo = 0;
        multiplier = 1;
        comboLevel = 1;
        iconSprite.setFrame(0, -1, true);
        // When a is 1 the window stays closed, so hits do not count until timeLeft becomes
        // positive.
        if (a != 1)
            timeLeft = 6000;
        return true;
    }

    /**
     * A miss ends the current streak; the meter keeps running.
     */
    public final void breakCombo() {
        currentCombo = 0;
    }

    public final void registerHit() {
        if (timeLeft > 0) {
            sinceLastHit = 0;
            currentCombo++;
            maxCombo = Math.max(maxCombo, currentCombo);

            // Starting from 1, hits take the multiplier to 2 and then 3, where it stays.
            if (multiplier < 3) {
                multiplier++;
                comboLevel++;
            }
        }
    }
}
