/*
 * Feeds rounds into the city by calling MenuManager directly instead of playing them. It then
 * checks the opened height and the per-lot arrays, and round-trips the whole record through
 * GameMenu.saveStats and loadStats. round() erases "gamedata" first and waits until it exists
 * again with Config.pendingSave false, so every round ends on a fresh write. The second test
 * forces state 42 with no play screen and paints once; it passes if nothing throws.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The city's rules for taking in a round, and its part of "gamedata" as Config writes and reads it. */
public class Mode0RulesTest {
    /**
     * Set once in start() and shared by both tests, so their effects on the city add up.
     */
    static MenuManager city;

    /** A round on the lot: a cleared one brings its tower, and every one writes "gamedata". */
    static void round(int lot, int height, boolean cleared, int stars, int people) {
        city.enterSinglePlayerSelect();
        // Steps the cursor in direction 4 at most seven times until the private lot equals the
        // wanted one; if it never matches, the round goes to whatever lot is selected.
        for (int i = 0; i < 7 && ((Integer) Game.field(city, "lot")).intValue() != lot; i++) {
            city.moveSingleCursor(4);
        }
        city.confirmSelection();
        city.setDifficulty(height);
        city.setResultAvailable(cleared);
        city.setResultLines(people);
        city.setResultScore(stars);
        // Erasing the record lets the wait below tell a new write from the old one.
        Platform.saveData("gamedata", null);
        city.startDualResult();
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return Platform.loadData("gamedata") != null && !Config.pendingSave;
            }
        }, 3000);
    }

    static int opened() {
        return ((Integer) Game.field(city, "opened")).intValue();
    }

    static int[] lots(String name) {
        return (int[]) ((int[]) Game.field(city, name)).clone();
    }

    @BeforeClass
    public static void start() {
        Game.start(null);
        Game.waitForNode(25, 20000);
        city = (MenuManager) Game.field(Mode0Test.menu(), "menuManager");
    }

    @Test
    public void roundsFillTheLotsAndTheCityComesBackFromItsRecord() throws Exception {
        GameMenu menu = Mode0Test.menu();

        round(2, 1, true, 3, 99);
        assertEquals("only the tallest open height opens the next", 0, opened());
        // Worked order: after the height-1 round opened stays 0, and this cleared height-0 round
        // raises it to 1.
        round(2, 0, true, 2, 40);
        assertEquals(1, opened());
        round(2, 1, false, 0, 0);
        assertArrayEquals("a failed round leaves the lot", new int[] {-1, -1, 0, -1, -1, -1}, lots("lotHeights"));
        // Height 1 is open by now, and the final arrays show lot 2 at height 1 with 120 people.
        round(2, 1, true, 3, 120);
        round(0, 2, true, 1, 70);
        round(5, 0, true, 3, 30);
        assertEquals("35 floors is the tallest", 2, opened());
        assertArrayEquals(new int[] {2, -1, 1, -1, -1, 0}, lots("lotHeights"));
        assertArrayEquals(new int[] {1, 0, 3, 0, 0, 3}, lots("lotStars"));
        menu.setStatMax(14, 1);

        byte[] record = menu.saveStats(StreamBuffer.forWriting()).buffer.toByteArray();
        menu.clearAll();
        assertEquals(0, opened());
        menu.loadStats(StreamBuffer.forReading(record, 0, record.length));
        assertEquals(2, opened());
        assertEquals(1, menu.getStat(14));
        assertArrayEquals(new int[] {2, -1, 1, -1, -1, 0}, lots("lotHeights"));
        assertArrayEquals(new int[] {70, 0, 120, 0, 0, 30}, lots("lotPeople"));
        // 220 is 70 + 120 + 30, the sum of lotPeople as restored by loadStats.
        assertEquals(220, ((Integer) Game.field(city, "shownPeople")).intValue());

        // a record of the stats alone (the city part missing) ends short, and Config starts anew
        Throwable thrown = null;
        try {
            // 23 ints cover only the stats, so reading the city part runs past the end of the
            // bytes.
            menu.loadStats(StreamBuffer.forReading(record, 0, 23 * 4));
        } catch (Throwable t) {
            thrown = t;
        }
        assertNotNull(thrown);
        assertTrue(thrown instanceof java.io.EOFException);
    }

    /** Campaign entered after a round was quit: the hub's first frames still hold the play state. */
    @Test
    public void theHubPaintsTheCityWhileThePlayScreenIsReleased() throws Exception {
        GameMenu menu = Mode0Test.menu();
        GameMenu.setMode(0);
        java.lang.reflect.Field state = GameMenu.class.getDeclaredField("state");
        state.setAccessible(true);
        // Reflection forces state 42 while playScreen is null; state is put back to 0 after the
        // paint.
        state.setInt(menu, 42);
        assertEquals(null, Game.field(menu, "playScreen"));
        menu.paintMenu(Image.createImage(Platform.getScreenWidth(), Platform.getScreenHeight()).getGraphics());
        state.setInt(menu, 0);
    }
}
