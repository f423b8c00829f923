import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Static game maths: a circle of 256 steps scaled to 1024, random numbers, the spline of the
 * residents' paths, and numbers drawn with a digit sprite.
 */
public final class Tween {
    // sine of steps 0 to 64 (a quarter circle), 1024 = 1.0
    private static final short[] QUARTER = { 0, 25, 50, 75, 100, 125, 150, 175, 200, 224, 249, 273,
            297, 321, 345, 369, 392, 415, 438, 460, 483, 505, 526, 548, 569, 590, 610, 630, 650, 669,
            688, 706, 724, 742, 759, 775, 792, 807, 822, 837, 851, 865, 878, 891, 903, 915, 926, 936,
            946, 955, 964, 972, 980, 987, 993, 999, 1004, 1009, 1013, 1016, 1019, 1021, 1023, 1024,
            1024 };
    // digit sprite steps: 0-9, then '+', 'x', 's', 'p'
    private static final String GLYPHS = "0123456789+xsp";
    /**
     * initialize must run before randomInt or reset; until then this is null.
     */
    private static Random random;

    public static void initialize() {
        random = new Random();
    }

    public static void reset() {
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Any step count wraps, so -1 is step 255.
     */
    public static int sine(int step) {
        // Example: step 200 mirrors to -QUARTER[56]; step 320 wraps to 64 and gives 1024.
        step &= 255;
        if (step >= 128)
            return -QUARTER[step > 192 ? 256 - step : step - 128];
        return QUARTER[step > 64 ? 128 - step : step];
    }

    public static int cosine(int step) {
        // A quarter circle ahead: cosine(0) is sine(64) = 1024.
        return sine(step + 64);
    }

    /**
     * 0 to n - 1.
     */
    public static int randomInt(int n) {
        // The mask clears the sign so % never gives a negative result; n must be positive.
        return (random.nextInt() & 0x7FFFFFFF) % n;
    }

    /**
     * lo to hi, both included.
     */
    public static int randomRange(int lo, int hi) {
        return lo + randomInt(hi - lo + 1);
    }

    /**
     * Catmull-Rom segment from p1 to p2, with s, s2 = s*s>>8 and s3 = s2*s>>8 in 1/256.
     */
    public static int interpolate(int p0, int p1, int p2, int p3, int s, int s2, int s3) {
        // >> 9 divides by 2 * 256, the spline's half and the 1/256 scale of s. At s = 0 this gives
        // p1; at s = s2 = s3 = 256 it gives p2.
        return p1 + ((p2 - p0) * s + (2 * p0 - 5 * p1 + 4 * p2 - p3) * s2
                + (3 * (p1 - p2) + p3 - p0) * s3 >> 9);
    }

    /**
     * Pixels to world units, the inverse of 7 * v >> 8.
     */
    public static int proportion(int pixels) {
        // Example: 7 pixels gives 256, and 7 * 256 >> 8 gives 7 back; the division truncates
        // toward zero.
        return (pixels << 8) / 7;
    }

    /**
     * Draws value with a leading '+' when plus is set and the suffix (a space draws nothing),
     * zero-padded to minDigits. Each character is a step of digits; a sprite without enough steps
     * falls back to Config.highlightFont. The anchor's horizontal bits place the row of sprite
     * digits by their boxes; vertically each digit is drawn with its origin at y.
     */
    public static void drawNumber(Graphics g, Sprite digits, int value, int minDigits, char suffix,
            boolean plus, int x, int y, int anchor) {
        StringBuffer text = new StringBuffer().append(value);
        while (text.length() < minDigits)
            text.insert(0, '0');
        if (plus)
            text.insert(0, '+');
        // trim drops a space suffix.
        String s = text.append(suffix).toString().trim();
        int steps = digits.getCurrentSet().getSetLength();
        for (int i = 0; i < s.length(); i++) {
            int step = GLYPHS.indexOf(s.charAt(i));
            if (step < 0 || step >= steps) {
                // A vertical centre becomes top anchoring, half the font height higher.
                if ((anchor & 2) != 0) {
                    y -= Config.highlightFont.measureHeight() / 2;
                    anchor = anchor & ~2 | 16;
                }
                Config.highlightFont.drawText(g, s, x, y, anchor);
                return;
            }
        }
        int scale = Platform.getCanvas().getScaleX();
        // The scale is in 1/1024: a width of 12 at 1536 places digits 18 apart.
        int w = digits.getWidth() * scale >> 10;
        x += digits.getOffsetX() * scale >> 10;
        if ((anchor & 1) != 0)
            x -= w * s.length() >> 1;
        else if ((anchor & 8) != 0)
            x -= w * s.length();
        for (int i = 0; i < s.length(); i++, x += w) {
            digits.reset(GLYPHS.indexOf(s.charAt(i)));
            digits.renderAt(g, x, y);
        }
    }
}
