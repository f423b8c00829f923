import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrialLaunchTest {
    @Test
    public void launchesPastTheLimitOpenOnTheExpiredScreenAndTheCountNeverWrapsBack() {
        Game.start("jad/trial.jad");
        Game.passSplashes();
        Game.waitForNode(30, 5000);
        // The first start counts as launch 1.
        assertEquals(1, Platform.loadData("pc")[0]);
        // leaving the intro resets the records, but the launch count stays
        Game.key(Game.SOFT_LEFT);
        Game.waitForNode(0, 5000);
        assertEquals(1, Platform.loadData("pc")[0]);

        // each construction is one more launch; the fourth is past the limit of three
        assertEquals(0, new TrialMenu().screenIndex);
        assertEquals(0, new TrialMenu().screenIndex);
        TrialMenu fourth = new TrialMenu();
        assertEquals(1, fourth.screenIndex);
        // A tick is needed to build the current screen before its commands are read.
        fourth.tick(40);
        assertEquals(24, fourth.currentScreen.commands[0]);
        assertEquals(6, fourth.currentScreen.commands[1]);

        // the one-byte count stops at 127: launches after it stay past the limit
        Platform.saveData("pc", new byte[] {126});
        assertEquals(1, new TrialMenu().screenIndex);
        assertEquals(1, new TrialMenu().screenIndex);
        assertEquals(1, new TrialMenu().screenIndex);
        assertEquals(127, Platform.loadData("pc")[0]);
    }
}
