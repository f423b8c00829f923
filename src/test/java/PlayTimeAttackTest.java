import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class PlayTimeAttackTest {
    static Object menu;
    static ItemSelector play;

    @Test
    public void timeAttackRunsOutReportsToBoardTwoAndItsGhostRisesInTheNextGame() throws Exception {
        Game.toMainMenu(null);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitForNode(33, 10000);
        menu = Game.field(Game.field(Game.stage(), "config"), "controller");
        play = (ItemSelector) Game.field(menu, "scoreScreen");
        waitPanel(47);
        Game.key(Game.FIRE);
        drop(0);
        drop(40);
        drop(40);
        assertEquals(3, play.getStageIndex());
        // the rest of the 30 s clock passes at once
        Field clock = ItemSelector.class.getDeclaredField("timerRemaining");
        clock.setAccessible(true);
        clock.setInt(play, 300);
        waitPanel(44);
        int[][][] boards = (int[][][]) Game.field(Platform.getScoreScreen(), "scores");
        assertEquals(3, boards[2][0][0]);
        assertEquals(0, boards[0][0][0]);
        byte[] ghost = Platform.loadData("GHST");
        assertEquals(6, ghost.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ghost));
        int first = in.readShort(), second = in.readShort(), third = in.readShort();
        assertTrue(first == 0 && second > first && third > second);

        Game.key(Game.SOFT_LEFT);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return play.getTimeRemaining() == 30000 && play.getStageIndex() == 0;
            }
        }, 5000);
        final Track best = (Track) Game.field(play, "ghost");
        assertEquals(3, best.length);
        drop(0);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return best.index == 3;
            }
        }, 10000);
    }

    /** Presses fire once the hanging floor would land within that far of the top floor (0: at once). */
    static void drop(final int limit) {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                Slot p = ((Slot[]) Game.field(play, "pieces"))[0];
                return (p.getPhase() == 1 || p.getPhase() == 6) && (limit == 0 || Math.abs(landingOffset(p)) < limit);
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
