/**
 * Holds per-slot animation data in three parallel nine-entry arrays of keys, times and flags, plus
 * scalar indices and a state. The constructor sets maxCount to 4, marks every key as -1, zeroes
 * times and flags, and starts lastIndex, focusIndex and state at -1.
 */
public final class AnimSlots {

    public AnimSlots(Config settings) {
        maxCount = 4;
        lastIndex = -1;
        focusIndex = -1;
        itemKeys = new int[9];

        itemTimes = new int[9];

        itemFlags = new int[9];
        for (int i = 0; i < itemKeys.length; i++) {
            itemKeys[i] = -1;
        }

        for (int j = 0; j < itemTimes.length; j++) {
            itemTimes[j] = 0;
        }

        for (int k = 0; k < itemFlags.length; k++) {
            itemFlags[k] = 0;
        }
        state = -1;

        if (animation != null) {
            animation.release();
        }

        animation = null;
    }

    int maxCount;

    int lastIndex;

    int scrollOffset;

    int hoverIndex;

    int pressTimer;

    int focusIndex;

    boolean active;

    boolean dirty;

    int[] itemKeys;

    int[] itemTimes;

    int[] itemFlags;

    int state;

    Sprite animation;
}
