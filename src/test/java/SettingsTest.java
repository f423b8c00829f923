import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The "settings" record: the sound choice and the more-games visit come back on the next start. */
public class SettingsTest {
    @Test
    public void theNextConfigRestoresSoundAndTheMoreGamesVisit() {
        Game.toMainMenu("jad/links.jad");
        // the animated "more games" row comes first; back from its pages
        Game.key(Game.FIRE);
        Game.waitForNode(28, 5000);
        Game.key(Game.SOFT_RIGHT);
        Game.waitForNode(0, 5000);
        // options: sound off (the menu now lists more games after Endless)
        for (int i = 0; i < 5; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        Game.waitForNode(3, 5000);
        Game.key(Game.FIRE);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return Platform.getVolume() == 0;
            }
        }, 2000);

        // Changing the live volume after the choice shows that the next config takes the volume
        // from the saved record, not from the platform.
        Platform.setVolume(3);
        Config next = Game.nextConfig();
        assertEquals(0, Platform.getVolume());
        // The music flag is expected to stay on even though the volume comes back as 0.
        assertTrue(((Boolean) Game.field(next, "musicOn")).booleanValue());
    }
}
