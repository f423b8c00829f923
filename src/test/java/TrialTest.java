/*
 * Writes a short trial descriptor, boots with it, and follows the trial screens from the intro
 * through an added main-menu entry to the expired screen. On that screen the left soft key must
 * open the buy link. Emulator messages are collected in a shared buffer so that the link request
 * can be detected by its URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class TrialTest {
    /**
     * The buffer is static so the anonymous listener and the polling check share one buffer across
     * the test.
     */
    static final StringBuffer requests = new StringBuffer();

    static String text(Menu m, int slot) {
        return ((String[]) Game.field(m, "texts"))[slot];
    }

    static void waitForScreen(final TrialMenu trial, final int index) {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                // Both checks are needed because the index can match before the screen object
                // exists.
                return trial.currentScreen != null && trial.screenIndex == index;
            }
        }, 5000);
    }

    @Test
    public void introThenTheTimeLimitEndsPlayOnTheExpiredScreenWhoseGetItOpensTheBuyLink() throws Exception {
        FileWriter jad = new FileWriter("target/trial-short.jad");
        // The intro text is expected to end with string 138 formatted with "3", which is the DC-12
        // value written here.
        jad.write("MIDlet-Name: DCDistrict\nMIDlet-Version: 1.0\nMIDlet-Vendor: DCDistrict\n"
                + "MIDlet-1: DCDistrict,,DCDistrict\nDC-10: http://localhost:8080/buy\nDC-11: 2\nDC-12: 3\n");
        jad.close();
        // Each message text is appended, so the buy URL shows up in the buffer once the link is
        // opened.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requests.append(text);
            }
        });
        Game.start("target/trial-short.jad");
        Game.passSplashes();
        Game.waitForNode(30, 5000);
        TrialMenu trial = Platform.getTrialMenu();
        waitForScreen(trial, 0);
        assertTrue(text(trial.currentScreen, 1).endsWith(Platform.format(Platform.getString(138), new String[] {"3"})));

        Game.key(Game.SOFT_LEFT);
        Game.waitForNode(0, 5000);
        Menu main = (Menu) Game.field(Game.stage(), "menu");
        // The trial puts its own entry first, with slot type 0 and the text of string 44.
        assertEquals(0, main.slotTypes[0]);
        assertEquals(Platform.getString(44), text(main, 0));
        Game.key(Game.FIRE);
        Game.waitForNode(32, 5000);
        waitForScreen(trial, 2);
        assertEquals(24, trial.currentScreen.commands[0]);
        Game.key(Game.SOFT_RIGHT);
        Game.waitForNode(0, 5000);

        // Three downs and FIRE start play at node 33; node 31 is then awaited for up to 10
        // seconds, after the trial limit ends play.
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitForNode(33, 5000);
        Game.waitForNode(31, 10000);
        waitForScreen(trial, 1);
        assertEquals(24, trial.currentScreen.commands[0]);
        assertEquals(6, trial.currentScreen.commands[1]);
        // On the expired screen, the left soft key opens the buy URL, then the test polls the
        // collected messages for it.
        Game.key(Game.SOFT_LEFT);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return requests.toString().indexOf("http://localhost:8080/buy") >= 0;
            }
        }, 5000);
        assertTrue(trial.done);
    }
}
