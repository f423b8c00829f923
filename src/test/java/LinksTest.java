/*
 * Walks the link pages opened from the main menu of the links descriptor, checking
 * LinkBanner.shownPage after every key. The soft keys open the no-link page (-2) and finally a
 * link. The emulator reports the opened link as a message, and its text is collected in requests
 * for the last wait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class LinksTest {
    static final StringBuffer requests = new StringBuffer();

    /**
     * Each press waits up to 3 s for the page, so the next key only goes in after the game thread
     * has caught up.
     */
    static void press(int key, final int page) {
        Game.key(key);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return LinkBanner.shownPage == page;
            }
        }, 3000);
    }

    @Test
    public void moreGamesPagesTurnBothWaysAndGetItOpensTheLinkOrShowsTheNoLinkPage() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requests.append(text);
            }
        });
        Game.toMainMenu("jad/links.jad");
        Game.key(Game.FIRE);
        Game.waitForNode(28, 5000);
        assertEquals(3, LinkBanner.pageCount);
        // With three pages, RIGHT from 2 wraps to 0 and LEFT from 0 wraps to 2.
        press(Game.RIGHT, 1);
        press(Game.RIGHT, 2);
        press(Game.RIGHT, 0);
        press(Game.LEFT, 2);
        press(Game.LEFT, 1);
        // the second entry is "nolink": GET IT shows the no-link page, any command goes back
        press(Game.SOFT_LEFT, -2);
        press(Game.SOFT_RIGHT, 1);
        press(Game.LEFT, 0);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return requests.toString().indexOf("http://localhost:8080/game1?id=1&aid=4&clk=0&car=demo") >= 0;
            }
        }, 5000);
        // Once the link is opened, the page list is expected to be dropped to null.
        assertTrue(LinkBanner.pages == null);
    }
}
