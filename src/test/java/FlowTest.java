import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The flow script as a player walks it: menus and back, play modes, pause by interruption, exit. */
public class FlowTest {
    static void keys(int key, int times) {
        for (int i = 0; i < times; i++) {
            Game.key(key);
        }
    }

    /** The phone interrupts the game and gives it back: Stage.moveUp. */
    static void interrupt() {
        AppMain.instance.pauseApp();
        Game.sleep(200);
        AppMain.instance.startApp();
    }

    @Test
    public void walksTheMenusPlaysPausesAndExits() {
        Game.toMainMenu(null);
        // the tap that left screen 26 is used up, so it cannot end a later splash
        assertFalse(((Boolean) Game.field(Game.field(Game.stage(), "config"), "pendingTap")).booleanValue());

        // options, the new-game question and back, info, about and back to the main menu
        Game.toOptions();
        keys(Game.DOWN, 2);
        // Two rows down in Options is the new-game question, node 12; the right soft key returns
        // to Options.
        Game.key(Game.FIRE);
        Game.waitForNode(12, 5000);
        Game.key(Game.SOFT_RIGHT);
        Game.waitForNode(3, 5000);
        keys(Game.DOWN, 3);
        Game.key(Game.FIRE);
        Game.waitForNode(2, 5000);
        Game.key(Game.FIRE);
        Game.waitForNode(14, 5000);
        Game.key(Game.SOFT_RIGHT);
        Game.waitForNode(2, 5000);
        Game.key(Game.SOFT_RIGHT);
        Game.waitForNode(3, 5000);
        Game.key(Game.SOFT_RIGHT);
        Game.waitForNode(0, 5000);

        // Endless: an interruption opens the pause menu, continue goes back, quit shows the scores
        keys(Game.DOWN, 2);
        // Endless is two rows down; node 33 is where its play runs.
        Game.key(Game.FIRE);
        Game.waitForNode(33, 10000);
        interrupt();
        // Node 9 is the pause menu that both play modes open.
        Game.waitForNode(9, 5000);
        Game.key(Game.FIRE);
        Game.waitForNode(33, 5000);
        interrupt();
        Game.waitForNode(9, 5000);
        // Quit is three rows down in play's pause menu, but two in the hub's.
        keys(Game.DOWN, 3);
        Game.key(Game.FIRE);
        Game.waitForNode(37, 5000);
        Game.key(Game.SOFT_LEFT);
        Game.waitForNode(0, 5000);

        // the mode-0 hub pauses the same way; quit leaves for the main menu
        Game.key(Game.FIRE);
        Game.waitForNode(44, 10000);
        interrupt();
        Game.waitForNode(9, 5000);
        keys(Game.DOWN, 2);
        Game.key(Game.FIRE);
        Game.waitForNode(0, 5000);

        // exit ends the app
        keys(Game.DOWN, 5);
        Game.key(Game.FIRE);
        // Reaching node 41 alone does not show the app ended; the flag does.
        Game.waitForNode(41, 5000);
        assertTrue(AppMain.instance.destroyRequested);
    }
}
