/*
 * Starts the third main-menu entry and drops three floors: the first at any offset, the next two
 * within 100. It then keeps dropping floors more than 500 off until lives reach 0. The floors and
 * coins read in state 44 must appear as the top entries of boards 0 and 1, with board 2 still 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayEndlessTest {
    @Test
    public void endlessPlayedToGameOverReportsFloorsAndCoinsToBoardsZeroAndOne() {
        Game.toMainMenu(null);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitForNode(33, 10000);
        Play.enter();
        Play.waitPanel(46);
        Game.key(Game.FIRE);
        Play.drop(0);
        Play.drop(100);
        Play.drop(100);
        assertEquals(3, Play.play.getStageIndex());
        while (((Integer) Game.field(Play.play, "lives")).intValue() > 0) {
            Play.drop(-500);
        }
        Play.waitPanel(44);
        int floors = Play.play.getStageIndex(), coins = Play.play.getCoins();
        assertTrue(floors > 0);
        Game.key(Game.SOFT_RIGHT);
        Game.waitForNode(34, 5000);
        int[][][] boards = (int[][][]) Game.field(Platform.getScoreScreen(), "scores");
        assertEquals(floors, boards[0][0][0]);
        assertEquals(coins, boards[1][0][0]);
        assertEquals(0, boards[2][0][0]);
    }
}
