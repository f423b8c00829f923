import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayEndlessTest {
    static Object menu;
    static ItemSelector play;

    @Test
    public void endlessPlayedToGameOverReportsFloorsAndCoinsToBoardsZeroAndOne() {
        Game.toMainMenu(null);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitForNode(33, 10000);
        menu = Game.field(Game.field(Game.stage(), "config"), "controller");
        play = (ItemSelector) Game.field(menu, "scoreScreen");
        waitPanel(46);
        Game.key(Game.FIRE);
        drop(0);
        drop(100);
        drop(100);
        assertEquals(3, play.getStageIndex());
        while (((Integer) Game.field(play, "lives")).intValue() > 0) {
            drop(-500);
        }
        waitPanel(44);
        int floors = play.getStageIndex(), coins = play.getCoins();
        assertTrue(floors > 0);
        Game.key(Game.SOFT_RIGHT);
        Game.waitForNode(34, 5000);
        int[][][] boards = (int[][][]) Game.field(Platform.getScoreScreen(), "scores");
        assertEquals(floors, boards[0][0][0]);
        assertEquals(coins, boards[1][0][0]);
        assertEquals(0, boards[2][0][0]);
    }

    /** Presses fire once the hanging floor would land within (positive limit) or further than (negative) that far from the top floor. */
    static void drop(final int limit) {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                Slot p = ((Slot[]) Game.field(play, "pieces"))[0];
                if (p.getPhase() != 1 && p.getPhase() != 6) {
                    return false;
                }
                int off = Math.abs(landingOffset(p));
                return limit > 0 ? off < limit : limit == 0 || off > -limit;
            }
        }, 10000);
        Game.key(Game.FIRE);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                int phase = ((Slot[]) Game.field(play, "pieces"))[0].getPhase();
                return phase != 1 && phase != 2 && phase != 6;
            }
        }, 5000);
    }

    /** Where the floor would land if dropped now, from the top floor's centre, by the fall rule of ItemSelector.update. */
    static int landingOffset(Slot p) {
        int floors = play.getStageIndex();
        if (floors == 0) {
            return 0;
        }
        Slot top = ((Slot[]) Game.field(play, "stack"))[Math.min(4, floors - 1)];
        double d = p.getY() - (top.getY() - 182 + ItemSelector.laneGap / 2);
        double vy = p.getTargetY() / (double) ItemSelector.laneGap;
        double t = 50 * (vy + Math.sqrt(vy * vy + d / 25));
        return (int) (p.getX() + p.getTargetX() * t / 256 - top.getX());
    }

    static void waitPanel(final int state) {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return ((Integer) Game.field(menu, "state")).intValue() == state
                        && ((Integer) Game.field(menu, "animVal")).intValue() == 333;
            }
        }, 15000);
    }
}
