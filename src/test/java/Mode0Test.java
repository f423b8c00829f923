/*
 * Plays mode 0 from the main menu with real keys. pressUntil walks the controller through its
 * numbered states, the tutorial's star flags are awaited, and build() drops floors by predicting
 * each one's drift. The finished round is then read back from "gamedata" by hand, in this order: a
 * boolean, a length-prefixed int block that is skipped, 23 stats, one int, then 18 lot ints.
 * menu() goes through the stage's config field on every call, so it follows any replacement of the
 * controller.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mode 0 as a player meets it: Campaign, the first-run panels, a small tower to its roof, the tally. */
public class Mode0Test {
    static GameMenu menu() {
        return (GameMenu) Game.field(Game.field(Game.stage(), "config"), "controller");
    }

    /** Presses the key, again every 0.6 s, until the mode-0 state is reached. */
    static void pressUntil(int key, final int state) {
        // At most eight presses, each with up to 600 ms of waiting. A timed-out wait throws
        // AssertionError, which is swallowed so the next press is tried; only the final
        // assertEquals fails the test.
        for (int i = 0; i < 8 && menu().getState() != state; i++) {
            Game.key(key);
            try {
                Game.waitFor(new Game.Check() {
                    public boolean ok() {
                        return menu().getState() == state;
                    }
                }, 600);
            } catch (AssertionError e) {
            }
        }
        assertEquals(state, menu().getState());
    }

    /** Drops each floor when its drift would carry it over the top of the tower. */
    static ItemSelector build() {
        // Gives up after 60 s of wall time; the assertion after the loop then reports the state
        // reached.
        long end = System.currentTimeMillis() + 60000;
        while (menu().getState() != 44 && System.currentTimeMillis() < end) {
            Game.sleep(5);
            ItemSelector play = (ItemSelector) Game.field(menu(), "playScreen");
            Slot piece = ((Slot[]) Game.field(play, "pieces"))[0];
            // Acts only in state 42 while the hanging piece is in phase 1 or 6; otherwise it polls
            // again after 5 ms.
            if (menu().getState() != 42 || piece.getPhase() != 1 && piece.getPhase() != 6) {
                continue;
            }
            Slot top = ((Slot[]) Game.field(play, "stack"))[((Integer) Game.field(play, "topLane")).intValue()];
            // Fall estimate from the height gap: a gap of 400 gives sqrt(40000) = 200, so the
            // drift added below is targetX * 200 / 256.
            int fall = (int) Math.sqrt(100 * Math.max(0, piece.getY() - top.getY()));
            // The first floor goes at once; later ones go when the predicted x is within 150 of
            // the top floor's x. The 300 ms sleep lets the release begin before the next check.
            if (play.getStageIndex() == 0 || Math.abs(piece.getX() + piece.getTargetX() * fall / 256 - top.getX()) < 150) {
                Game.key(Game.FIRE);
                Game.sleep(300);
            }
        }
        assertEquals(44, menu().getState());
        return (ItemSelector) Game.field(menu(), "playScreen");
    }

    @Test
    public void buildsTheSmallTowerAndKeepsItInTheCity() {
        Game.toMainMenu(null);
        Game.key(Game.FIRE);
        Game.waitForNode(44, 10000);
        pressUntil(Game.FIRE, 6);
        pressUntil(Game.SOFT_LEFT, 38);
        pressUntil(Game.FIRE, 7);
        pressUntil(Game.FIRE, 14);
        Game.key(Game.RIGHT);
        pressUntil(Game.FIRE, 13);
        pressUntil(Game.FIRE, 45);
        assertEquals(33, Game.node());
        // the tutorial's first step shows the stars lit, as the screen-33 load built them unlit
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                int[] lit = (int[]) Game.field(Game.field(menu(), "playScreen"), "starStates");
                return lit[0] + lit[1] + lit[2] == 3;
            }
        }, 1000);
        pressUntil(Game.FIRE, 42);

        ItemSelector play = build();
        assertTrue(play.isComplete());
        int stars = play.getRating();
        int people = play.getCoins();
        assertEquals(10, play.getStageIndex());
        pressUntil(Game.FIRE, 24);
        assertEquals(44, Game.node());
        pressUntil(Game.SOFT_LEFT, 25);
        pressUntil(Game.FIRE, 32);
        pressUntil(Game.FIRE, 7);

        StreamBuffer saved = Platform.loadRecord("gamedata");
        assertFalse(saved.readBoolean());
        // readInt gives a count of ints, and skip(4 * n) passes over them in bytes.
        saved.skip(4 * saved.readInt());
        int[] stats = new int[23];
        for (int i = 0; i < 23; i++) {
            stats[i] = saved.readInt();
        }
        assertEquals(1, stats[7]);
        assertEquals(1, stats[11]);
        assertEquals(1, stats[14]);
        assertEquals(1, saved.readInt());
        int[] lots = new int[18];
        for (int i = 0; i < 18; i++) {
            lots[i] = saved.readInt();
        }
        // The 18 ints read as six groups of three. Index 0 starts the first group and holds -1.
        // Indices 3 to 5 are the second group, holding 0 and this round's stars and people.
        assertEquals(-1, lots[0]);
        assertEquals(0, lots[3]);
        assertEquals(stars, lots[4]);
        assertEquals(people, lots[5]);
        assertTrue(stars > 0 && people > 0);
    }
}
