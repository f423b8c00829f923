/*
 * Pauses an endless game once in @BeforeClass, then drives its ItemSelector straight from the test
 * thread. Each update(40) call stands for one 40 ms frame, so no real time passes. Each play test
 * starts with newTower(), which clears Transform, resets, and runs frames until the first floor
 * lands. hang() and drop() then place floors at exact x offsets with no sideways drift. get()
 * reads the selector's private ints, and the resident test uses a standalone ActorAnimation that
 * shares none of this state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The mended slips of play, driven on the endless game's own ItemSelector while the game is paused. */
public class PlaySlipsTest {
    static Object menu;
    static ItemSelector play;

    @BeforeClass
    public static void pauseAnEndlessGame() {
        Game.toMainMenu(null);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitForNode(33, 10000);
        menu = Game.field(Game.field(Game.stage(), "config"), "controller");
        // Waits for state 46 to be fully shown, then for state 1 with no panel, then for node 9;
        // only after that is the play screen fetched.
        waitState(46);
        Game.key(Game.FIRE);
        waitState(1);
        Game.key(Game.SOFT_LEFT);
        Game.waitForNode(9, 5000);
        play = (ItemSelector) Game.field(menu, "playScreen");
    }

    @Test
    public void fourHundredFloorsSaveTheCheckpointCountAndTheNextStartResumesThere() {
        newTower();
        while (get("stageIndex") < 400) {
            hang();
            play.placePerfect();
        }
        ((int[]) Game.field(play, "offsets"))[5] = 123;
        play.saveProgress();
        // 400 floors give goal level 10, also held as Transform value 0; after reset the selector
        // stands at 400 floors with 3 lives.
        assertEquals(10, play.getGoalLevel());
        assertEquals(10, Transform.getInstance().getValue(0));
        assertEquals(0, Transform.getInstance().getValue(6 + 5));
        play.reset();
        assertEquals(400, get("stageIndex"));
        assertEquals(3, get("lives"));
    }

    @Test
    public void anExactlyCentredLandingOnALowerFloorLeavesOneFloorAndPaysTheCombo() {
        newTower();
        Slot[] stack = (Slot[]) Game.field(play, "stack");
        int x0 = stack[0].getX();
        // Floors land 475 right of slot 0, on slot 1, then 475 right of slot 2, so the fourth
        // stands at x0 + 950.
        drop(0, 475);
        drop(1, 0);
        drop(2, 475);
        hang();
        ScoreCombo combo = (ScoreCombo) Game.field(play, "hud");
        assertTrue(combo.timeLeft > 0 && combo.pointsPerHit > 0);
        assertEquals(950, stack[3].getX() - x0);
        // The knocked floors take their points back from the combo; leave it more than that to pay.
        combo.pointsPerHit += 100;
        int coins = get("coins");
        play.release();
        Slot piece = piece();
        piece.setX(x0);
        piece.setTarget(0, piece.getTargetY());
        // one long frame, capped at 3/4 of a gap, brings it level with the two lowest floors
        piece.setAltitude(-100000);
        piece.setY(stack[0].getY() - 182 + 700 + ItemSelector.laneGap * 3 / 4);
        // This single frame must cut the stack to one floor and put the piece in phase 5. It also
        // costs one life and clears the multiplier, while coins still rise by more than 50 because
        // of the raised pointsPerHit.
        play.update(40);
        assertEquals(1, get("stageIndex"));
        assertEquals(5, piece.getPhase());
        assertEquals(2, get("lives"));
        assertEquals(0, combo.multiplier);
        assertTrue(get("coins") > coins + 50);
    }

    @Test
    public void aFallingResidentIsRemovedAfterFourSeconds() {
        ActorAnimation resident = new ActorAnimation();
        resident.start(2, 0, 0);
        // its row is above a one-floor tower, so it falls
        resident.updateActor(40, 1, new Slot[0]);
        for (int t = 0; t < 3000; t += 40) {
            resident.updateActor(40, 1, new Slot[0]);
        }
        assertEquals(2, Game.field(resident, "state"));
        for (int t = 3000; t < 4040; t += 40) {
            resident.updateActor(40, 1, new Slot[0]);
        }
        assertEquals(0, Game.field(resident, "state"));
    }

    static void newTower() {
        Transform.getInstance().clear();
        play.reset();
        play.release();
        // Up to 200 frames, 8 s of game time, for the first floor to land.
        for (int i = 0; i < 200 && get("stageIndex") == 0; i++) {
            play.update(40);
        }
        assertEquals(1, get("stageIndex"));
    }

    /** Runs the play until a floor hangs and the last one has stopped wobbling. */
    static void hang() {
        // Stops once the piece hangs (phase 1) and at least 800 ticks have passed since
        // lastActionTick, capped at 500 frames.
        for (int i = 0; i < 500 && (piece().getPhase() != 1 || get("tick") - get("lastActionTick") < 800); i++) {
            play.update(40);
        }
        assertEquals(1, piece().getPhase());
    }

    /** Drops the next floor straight down, offset from the floor in the given stack slot. */
    static void drop(int slot, int offset) {
        int floors = get("stageIndex");
        hang();
        play.release();
        piece().setX(((Slot[]) Game.field(play, "stack"))[slot].getX() + offset);
        // Zeroing the x target makes the piece fall straight over the chosen slot; frames run
        // while it stays in phase 2.
        piece().setTarget(0, piece().getTargetY());
        for (int i = 0; i < 200 && piece().getPhase() == 2; i++) {
            play.update(40);
        }
        assertEquals(floors + 1, get("stageIndex"));
    }

    static Slot piece() {
        return ((Slot[]) Game.field(play, "pieces"))[0];
    }

    static int get(String name) {
        return ((Integer) Game.field(play, name)).intValue();
    }

    static void waitState(final int state) {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                // State 1 counts as ready once no panel view is left; any other state once animVal
                // reaches 333.
                return ((Integer) Game.field(menu, "state")).intValue() == state
                        && (state == 1 ? Game.field(menu, "panelView") == null : ((Integer) Game.field(menu, "animVal")).intValue() == 333);
            }
        }, 10000);
    }
}
