import org.microemu.app.Headless;

/** Starts DCDistrict in a headless MicroEmulator inside the test's JVM and drives it by keys. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet with fresh records, and with the JAD's properties when one is named. */
    static void start(String jad) {
        // --usesystemclassloader runs the MIDlet in this class loader, so AppMain's statics and
        // field() reach the running game. --rms memory keeps records in memory, fresh on each
        // start.
        String[] args = jad == null
                ? new String[] {"--usesystemclassloader", "--rms", "memory", "DCDistrict"}
                : new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad, "DCDistrict"};
        Headless.main(args);
        waitFor(new Check() {
            public boolean ok() {
                return AppMain.instance != null && AppMain.canvas != null;
            }
        }, 10000);
    }

    /** Reads a field of the game's own objects, private ones too. */
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only the object's own class, not inherited fields.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e.toString());
        }
    }

    static Stage stage() {
        return (Stage) field(AppMain.instance, "stage");
    }

    /** The id of the screen or menu the flow shows now, -1 while loading. */
    static int node() {
        Stage s = stage();
        // -1 before the stage exists and through the boot loads; a later load already shows the
        // node being entered.
        return s == null ? -1 : ((Integer) field(s, "current")).intValue();
    }

    static void waitForNode(final int id, int millis) {
        waitFor(new Check() {
            public boolean ok() {
                return node() == id;
            }
        }, millis);
    }

    /** Taps through the two splash screens to the language menu of a first start. */
    static void toLanguageMenu() {
        waitForNode(25, 20000);
        key(FIRE);
        waitForNode(26, 5000);
        key(FIRE);
        waitForNode(7, 5000);
    }

    /** Taps through the two splash screens and, on a first start, picks the first language. */
    static void passSplashes() {
        toLanguageMenu();
        key(FIRE);
    }

    /** From the main menu without links, opens Options. */
    static void toOptions() {
        // Four rows down from the top is Options on a main menu without links.
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitForNode(3, 5000);
    }

    /** A second Config on the running game's fonts, as the next start builds it from the records. */
    static Config nextConfig() {
        Object old = field(stage(), "config");
        // The menu and text fonts are read from the controller, not from Config.
        GameMenu played = (GameMenu) field(old, "controller");
        return new Config((DCDistrict) AppMain.instance, (TextFont) field(old, "highlightFont"),
                (TextFont) field(old, "bodyFont"), (TextFont) field(played, "menuFont"),
                (TextFont) field(played, "textFont"));
    }

    /** Starts the game and taps through to the main menu. */
    static void toMainMenu(String jad) {
        start(jad);
        passSplashes();
        waitForNode(0, 5000);
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(Check check, int millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms and fails with an AssertionError once millis have passed.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** Presses and releases a key as the phone would, then lets a few frames run. */
    static void key(int keyCode) {
        MainCanvas c = (MainCanvas) AppMain.canvas;
        // The key is held 60 ms, then 150 ms pass so frames can act on it.
        c.keyPressed(keyCode);
        sleep(60);
        c.keyReleased(keyCode);
        sleep(150);
    }
}
