import java.util.Random;

/**
 * Static maths for ParticleSystem: angles have 65536 steps per turn and results are 15-bit fixed
 * point, so 32768 is 1.0.
 */
public final class MathUtil {
    private static final Random random = new Random();

    /**
     * Returns 0 to n - 1, and 0 when n is 0 or less.
     */
    public static int randomInt(int n) {
        if (n <= 0) {
            return 0;
        }
        // The mask makes the value non-negative before %, which would otherwise keep a negative
        // sign.
        return (random.nextInt() & 0x7fffffff) % n;
    }

    public static int cos(int angle) {
        // 16384 is a quarter turn, where cos gives 0 and sin gives 32768; results are truncated
        // toward zero.
        return (int) (Math.cos(angle * Math.PI / 32768) * 32768);
    }

    public static int sin(int angle) {
        return (int) (Math.sin(angle * Math.PI / 32768) * 32768);
    }
}
