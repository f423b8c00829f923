import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The saved game: the start-up fallback, and new game clearing scores, ghost and progress. */
public class SaveTest {
    static Object config() {
        return Game.field(Game.stage(), "config");
    }

    static int best(int board) {
        return ((int[][][]) Game.field(Platform.getScoreScreen(), "scores"))[board][0][0];
    }

    @Test
    public void scoresOutliveTheNextStartAndNewGameClearsThemWithGhostAndProgress() {
        Game.start(null);
        Game.waitForNode(25, 20000);
        // with no "gamedata" the start-up fallback queues a full record for the next frame
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return Platform.loadRecord("gamedata") != null;
            }
        }, 5000);
        Game.passSplashes();
        Game.waitForNode(0, 5000);
        // Puts a best of 77 on board 2, which the restart must keep.
        Platform.getScoreScreen().insertScore(2, new int[] {77}, null);
        // the next start finds the record and keeps the scores
        GameMenu played = (GameMenu) Game.field(config(), "controller");
        Game.nextConfig();
        assertEquals(77, best(2));
        // its "settings" give the language again, so the main menu is built again
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return !((Boolean) Game.field(Game.stage(), "rebuild")).booleanValue();
            }
        }, 2000);

        // Seeds the ghost, progress and a stat so the new game has something to clear.
        Platform.saveData("GHST", new byte[] {1, 2, 3});
        Transform.getInstance().setValue(0, 5);
        int[] stats = (int[]) Game.field(played, "stats");
        stats[13] = 1;
        // options, new game, yes
        Game.toOptions();
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitForNode(12, 5000);
        // Confirms yes on node 12; node 3 follows once the reset is done.
        Game.key(Game.FIRE);
        Game.waitForNode(3, 5000);
        assertEquals(0, best(2));
        // 20 * 3 = 60 zero bytes.
        assertArrayEquals(new byte[20 * 3], Platform.loadData("hs"));
        assertNull(Platform.loadData("GHST"));
        assertEquals(0, Transform.getInstance().getValue(0));
        assertEquals(0, stats[13]);
        // "gamedata" is written again, not removed.
        assertNotNull(Platform.loadRecord("gamedata"));
    }
}
