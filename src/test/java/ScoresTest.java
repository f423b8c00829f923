/*
 * Boots the game, inserts high scores into three tables and checks the saved record size, then
 * opens the score pages from the main menu. It checks the text on each page, turns pages both ways
 * and leaves with the left soft key. The helpers read a menu's private text array by reflection
 * and poll until the menu's selected page changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ScoresTest {
    static String text(Menu m, int slot) {
        // Game.field reads the private "texts" array by reflection, so slot is a plain index into
        // the menu's row strings.
        return ((String[]) Game.field(m, "texts"))[slot];
    }

    static void waitForPage(final Menu m, final int page) {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                // Polled by Game.waitFor for up to 3000 ms, since the page change after a key
                // press lands asynchronously.
                return m.selectedIndex == page;
            }
        }, 3000);
    }

    @Test
    public void scorePagesShowTheInsertedScoresTurnLeftAndRightAndBackLeaves() {
        Game.start(null);
        Game.waitForNode(25, 20000);
        ScoreScreen scores = Platform.getScoreScreen();
        // the boot builds the score menu, so screens 34 and 37 can show it after a game
        assertNotNull(Game.field(scores, "menu"));
        Game.passSplashes();
        Game.waitForNode(0, 5000);
        assertEquals(1, scores.insertScore(0, new int[] {120}, null));
        assertEquals(1, scores.insertScore(1, new int[] {45}, null));
        // insertScore returns the rank: 30 is below the 45 already in table 1, so it ranks 2.
        assertEquals(2, scores.insertScore(1, new int[] {30}, null));
        assertEquals(1, scores.insertScore(2, new int[] {77}, null));
        assertEquals(20 * 3, Platform.loadData("hs").length);

        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitForNode(27, 5000);
        Menu m = (Menu) Game.field(scores, "menu");
        assertEquals(0, m.selectedIndex);
        // Page 0 holds two tables: slot 1 shows the best of table 0 and slot 3 the best of table
        // 1, each with a trailing space.
        assertEquals("120 ", text(m.subMenus[0], 1));
        assertEquals("45 ", text(m.subMenus[0], 3));
        Game.key(Game.RIGHT);
        waitForPage(m, 1);
        assertEquals("77 ", text(m.subMenus[1], 1));
        // With two pages, RIGHT from page 1 wraps to page 0 and LEFT from page 0 wraps back to 1.
        Game.key(Game.RIGHT);
        waitForPage(m, 0);
        Game.key(Game.LEFT);
        waitForPage(m, 1);
        Game.key(Game.SOFT_LEFT);
        Game.waitForNode(0, 5000);
    }
}
