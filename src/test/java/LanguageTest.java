/*
 * Drives the game by key presses from a start with no saved data. It picks a row in the
 * first-start language menu, then switches language twice through Options, and finally runs the
 * next start. Each step checks both a shown text and element 0 of the stored "settings" record.
 * The helpers read private fields through Game.field, so they see what the menu holds after each
 * screen change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The language: the first-start menu with its preview, the switch in Options, and "settings". */
public class LanguageTest {
    static int savedDistrict() {
        // Element 0 follows the chosen row: it is 1 after the second row is picked and 0 after the
        // first.
        return Platform.loadData("settings")[0];
    }

    static String text(Menu m, int slot) {
        return ((String[]) Game.field(m, "texts"))[slot];
    }

    static Menu menu() {
        return (Menu) Game.field(Game.stage(), "menu");
    }

    /** Options, Language, then the row. */
    static void pickInOptions(int row) {
        Game.toOptions();
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        // Waiting for node 8 before stepping rows keeps the DOWN presses from reaching the Options
        // screen.
        Game.waitForNode(8, 5000);
        for (int i = 0; i < row; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        Game.waitForNode(3, 5000);
    }

    @Test
    public void theFirstStartPicksTheLanguageOptionsSwitchItAndTheNextStartKeepsIt() {
        Game.start(null);
        Game.toLanguageMenu();
        // the row under the cursor shows its texts
        Game.key(Game.DOWN);
        assertEquals("de", Platform.getString(134));
        Game.key(Game.UP);
        assertEquals("en", Platform.getString(134));
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitForNode(0, 5000);
        assertEquals("Kampagne", text(menu(), 2));
        assertEquals(1, savedDistrict());

        pickInOptions(0);
        assertEquals("Language", text(menu(), 4));
        assertEquals("Select", Platform.getString(400));
        assertEquals(0, savedDistrict());
        Game.key(Game.SOFT_RIGHT);
        Game.waitForNode(0, 5000);
        pickInOptions(1);
        assertEquals(1, savedDistrict());

        // the next start reads the choice back
        Platform.setDistrict(0);
        Config next = Game.nextConfig();
        assertEquals(1, Platform.getDistrictIndex());
        assertEquals("de", Platform.getString(134));
        assertFalse(next.isOptionEnabled(45));
    }
}
