/*
 * Boots with no descriptor, passes the splashes, and checks that node 0 is reached with command 0
 * and string 200 loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsThroughTheSplashScreensToTheMainMenu() {
        Game.start(null);
        Game.passSplashes();
        Game.waitForNode(0, 5000);
        assertEquals(0, Platform.getLastCommand());
        assertNotNull(Platform.getString(200));
    }
}
