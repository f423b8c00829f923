/**
 * Groups of animation sets loaded one part per step, so a loading bar can move, and sprite
 * creation that reuses a loaded set. Group 0 is the splash load, 1 the main menu, 2 the mode-0
 * hub and 3 play.
 */
public final class Assets {
    private static final int[][] GROUPS = {
            { 65559, 65984, 65805, 65806 },
            { 65875 },
            { 65855, 65859, 65860, 65861, 65862, 65863, 65864, 65865, 65866 },
            { 65663, 65664, 65668, 65676, 65680, 65682, 65685, 65689, 65690, 65691, 65697, 65699,
                    65669, 65670, 65701, 65671, 65693, 65695, 65703, 65672, 65686, 65698, 65702,
                    65704, 65715, 65858, 65705, 65706, 65707, 65709, 65711, 65713, 65708, 65710,
                    65712, 65714, 65716, 65720, 65721, 65722, 65723, 65724, 65725, 65726, 65727,
                    65728, 65729, 65730, 65731, 65732, 65733, 65734, 65867 } };
    /**
     * One row per group, null until a part of that group is first loaded; inside a row a slot
     * stays null until its part is loaded.
     */
    private static final Frames[][] loaded = new Frames[GROUPS.length][];

    /**
     * A new sprite of the set, playing on its own.
     */
    public static Sprite loadSprite(int id) {
        for (int g = 0; g < GROUPS.length; g++) {
            // Groups never loaded are skipped, and the first loaded match in group order wins.
            for (int p = 0; loaded[g] != null && p < GROUPS[g].length; p++) {
                if (GROUPS[g][p] == id && loaded[g][p] != null) {
                    // The sprite gets a copy, so it shares the set's frame data but has its own
                    // particle systems and timing.
                    return new Sprite(loaded[g][p].copy());
                }
            }
        }
        // The fallback opens its own set, which no group holds or releases.
        return new Sprite(ImageCache.openFrames(id, true));
    }

    public static int getCount(int group) {
        return GROUPS[group].length;
    }

    /**
     * Loads one part of a group once and holds its pictures; a part the group lacks is skipped.
     */
    public static void load(int group, int part) {
        // A part past the group's end is skipped, so one counter can step groups of different
        // sizes.
        if (part < GROUPS[group].length) {
            if (loaded[group] == null) {
                loaded[group] = new Frames[GROUPS[group].length];
            }
            if (loaded[group][part] == null) {
                loaded[group][part] = ImageCache.openFrames(GROUPS[group][part], true);
                // This +1 is undone by the -1 in Frames.unload when the group is released.
                ImageCache.advanceFrames(loaded[group][part], 1);
            }
        }
    }

    public static void release(int group) {
        if (loaded[group] != null) {
            for (int p = 0; p < loaded[group].length; p++) {
                if (loaded[group][p] != null) {
                    loaded[group][p].unload();
                }
            }
            // Clearing the row makes the next load of this group open every part again.
            loaded[group] = null;
            ImageCache.pruneQueue();
        }
    }
}
