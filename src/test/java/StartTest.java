import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsThroughTheSplashScreensToTheMainMenu() {
        Game.start(null);
        Game.waitForNode(25, 20000);
        Game.key(Game.FIRE);
        Game.waitForNode(26, 5000);
        Game.key(Game.FIRE);
        Game.waitForNode(0, 5000);
        assertEquals(0, Platform.getLastCommand());
        assertNotNull(Platform.getString(200));
    }
}
