/*
 * Plays the fourth main-menu entry for three floors, then sets the private timerRemaining to 300
 * so the clock runs out within a few frames. The result must go to board 2, not board 0. The
 * "GHST" record must hold three rising shorts, the first 0. Soft left starts a new game, whose
 * Track ghost has length 3 and must reach index 3 after a floor is dropped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class PlayTimeAttackTest {
    @Test
    public void timeAttackRunsOutReportsToBoardTwoAndItsGhostRisesInTheNextGame() throws Exception {
        Game.toMainMenu(null);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitForNode(33, 10000);
        Play.enter();
        Play.waitPanel(47);
        Game.key(Game.FIRE);
        Play.drop(0);
        Play.drop(40);
        Play.drop(40);
        assertEquals(3, Play.play.getStageIndex());
        // the rest of the 30 s clock passes at once
        Field clock = ItemSelector.class.getDeclaredField("timerRemaining");
        clock.setAccessible(true);
        clock.setInt(Play.play, 300);
        Play.waitPanel(44);
        int[][][] boards = (int[][][]) Game.field(Platform.getScoreScreen(), "scores");
        assertEquals(3, boards[2][0][0]);
        assertEquals(0, boards[0][0][0]);
        byte[] ghost = Platform.loadData("GHST");
        // Six bytes are the three big-endian shorts that DataInputStream reads below.
        assertEquals(6, ghost.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ghost));
        int first = in.readShort(), second = in.readShort(), third = in.readShort();
        assertTrue(first == 0 && second > first && third > second);

        Game.key(Game.SOFT_LEFT);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                // Both a full 30000 clock and zero floors mark the new game, so the old one's
                // values cannot pass the check.
                return Play.play.getTimeRemaining() == 30000 && Play.play.getStageIndex() == 0;
            }
        }, 5000);
        final Track best = (Track) Game.field(Play.play, "ghost");
        assertEquals(3, best.length);
        Play.drop(0);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return best.index == 3;
            }
        }, 10000);
    }
}
