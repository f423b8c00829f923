import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game's glue to MIDP: lifecycle, screen, keys and soft keys, texts, JAD properties, jar
 * resources, record stores and sound. Resource id N is the jar file /res/N in hex.
 */
public final class Platform {
    private static MainCanvas canvas;
    private static TrialMenu trialMenu;
    private static ScoreScreen scoreScreen;
    static TextFont font;
    private static int phase;
    private static long frameEnd;
    private static Hashtable texts = new Hashtable();
    private static String[][] districts;
    private static int districtIndex;
    // command id -> {text id, attribute}
    private static Hashtable commands = new Hashtable();
    private static int[] softKeys = {-1, -1};
    private static Player player;
    private static int volume = 3;

    private Platform() {
    }

    public static void register(AppMain app) {
        AppMain.instance = app;
    }

    public static void startEngine(boolean fullScreen) {
        canvas = new MainCanvas();
        canvas.setFullScreenMode(fullScreen);
        AppMain.canvas = canvas;
        Display.getDisplay(AppMain.instance).setCurrent(canvas);
    }

    /** Reads the district table: one line a district, "name=text resource". */
    public static void initEngine() {
        String[] lines = readLines(0x50001);
        districts = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            // Every line must hold '='; a line without it makes substring throw.
            districts[i] = new String[] {lines[i].substring(0, eq), lines[i].substring(eq + 1)};
        }
        setDistrict(0);
    }

    public static void setPhase(int p) {
        phase = p;
    }

    /** Hands the keys collected since the last frame to the game. */
    public static void updateFrame() {
        int[] event;
        while ((event = canvas.nextEvent()) != null) {
            // Events are drained in every phase; those that arrive while the phase is 0 are
            // dropped and never reach the game.
            if (phase != 0) {
                AppMain.instance.handleInput(event[0], event[1]);
            }
        }
    }

    /** Paints the frame, then waits out the rest of its 40 ms so the game runs at 25 frames a second. */
    public static void flushFrame() {
        canvas.repaint();
        canvas.serviceRepaints();
        long wait = frameEnd - System.currentTimeMillis();
        // Sleep only when the deadline is ahead and within one frame. If the frame took 25 ms, it
        // sleeps for 15; a late frame does not sleep at all.
        if (wait > 0 && wait <= 40) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        // The next deadline counts from after the sleep, so a late frame does not shorten the next
        // one.
        frameEnd = System.currentTimeMillis() + 40;
    }

    public static void suspendEngine() {
        stopMusic();
    }

    public static void releaseAll() {
        while (canvas != null && canvas.nextEvent() != null) {
        }
    }

    public static void shutdownEngine() {
        stopMusic();
    }

    /** Paints the frame, then the labels of the soft keys in a bar at the bottom. */
    static void paint(Graphics g) {
        AppMain.instance.draw(g);
        if (softKeys[0] == -1 && softKeys[1] == -1) {
            return;
        }
        int w = getScreenWidth();
        int h = getSoftKeyHeight();
        int y = getScreenHeight() - h;
        // The clip keeps the labels inside the bar; it is not restored afterwards.
        g.setClip(0, y, w, h);
        g.setColor(0xffffff);
        g.fillRect(0, y, w, h);
        g.setColor(0);
        g.drawLine(0, y, w, y);
        for (int pos = 0; pos < 2; pos++) {
            int[] entry = (int[]) commands.get(new Integer(softKeys[pos]));
            if (entry != null) {
                String label = getString(entry[0]);
                if (label != null) {
                    // Anchor 20 is TOP|LEFT; the right label is measured so that it ends 2 pixels
                    // from the edge.
                    font.drawText(g, label, pos == 0 ? 2 : w - 2 - font.measureWidth(label), y + 1, 20);
                }
            }
        }
    }

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    public static int getSoftKeyHeight() {
        return font.measureHeight() + 2;
    }

    /** Takes v 65536ths of the screen width: a length that grows with the screen. */
    public static int scale(int v) {
        // The multiply is done in long so it cannot overflow. On a 176-pixel screen, v = 32768
        // gives 88.
        return (int) ((long) v * getScreenWidth() >> 16);
    }

    /** Directions and fire become 50, 56, 52, 54 and 53; digits and other keys stay as they are. */
    public static int getGameAction(int keyCode) {
        // Digit keys stay as they are; directions and fire map onto the codes of '2', '8', '4',
        // '6' and '5'.
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode;
        }
        int action = 0;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case MainCanvas.UP:
                return 50;
            case MainCanvas.DOWN:
                return 56;
            case MainCanvas.LEFT:
                return 52;
            case MainCanvas.RIGHT:
                return 54;
            case MainCanvas.FIRE:
                return 53;
        }
        return keyCode;
    }

    /** The attribute a command was registered with: 0 confirms, 1 goes back; -1 if unknown. */
    public static int getKeyAction(int command) {
        int[] entry = (int[]) commands.get(new Integer(command));
        return entry == null ? -1 : entry[1];
    }

    /** The command on the primary soft key, which fire also triggers. */
    public static int getLastCommand() {
        return softKeys[0];
    }

    static int getSoftKey(int pos) {
        return softKeys[pos];
    }

    public static void setSoftKey(int id, int pos) {
        softKeys[pos] = id;
    }

    public static void clearSoftKeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    /** Registers a command: its label text and attribute; the soft keys show no icon. */
    public static void addImage(int id, int textId, Image image, int attribute) {
        commands.put(new Integer(id), new int[] {textId, attribute});
    }

    /** Drops the link screen's confirm command. */
    public static void releaseBanner() {
        commands.remove(new Integer(34));
    }

    public static void setFont(TextFont f) {
        font = f;
    }

    public static String getString(int id) {
        return (String) texts.get(new Integer(id));
    }

    /** Replaces %0, %1, ... in the text with the arguments. */
    public static String format(String text, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String key = "%" + i;
            int at;
            // Every occurrence is replaced, argument by argument, so a "%1" inside the first
            // argument gets replaced too.
            while ((at = text.indexOf(key)) != -1) {
                text = text.substring(0, at) + args[i] + text.substring(at + key.length());
            }
        }
        return text;
    }

    /** JAD property "DC-n", or null. */
    public static String getProperty(int n) {
        return getAppProperty("DC-" + n);
    }

    public static String getAppProperty(String name) {
        return AppMain.instance.getAppProperty(name);
    }

    public static String[][] getDistricts() {
        return districts;
    }

    public static int getDistrictIndex() {
        return districtIndex;
    }

    public static void setDistrict(int index) {
        districtIndex = index;
        loadTexts(districts[index][1]);
    }

    /** Loads the text table of a district, so a list of districts shows the one under the cursor. */
    public static void loadTexts(String textResource) {
        Hashtable table = new Hashtable();
        // A text resource is named by its id in hex.
        String[] lines = readLines(Integer.parseInt(textResource, 16));
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            // Lines with no key or an empty key are skipped; any other key must parse as a decimal
            // int.
            if (eq > 0) {
                table.put(Integer.valueOf(lines[i].substring(0, eq).trim()), lines[i].substring(eq + 1));
            }
        }
        // The new table replaces the old one only after it has been fully read.
        texts = table;
    }

    /** The lines of a text resource, without empty lines and lines starting with '#'. */
    static String[] readLines(int id) {
        String all;
        try {
            all = new String(loadBytes(id), "UTF-8");
        } catch (IOException e) {
            // Only a decoding failure gives an empty list; a missing resource still throws from
            // loadBytes.
            all = "";
        }
        Vector v = new Vector();
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end == -1) {
                end = all.length();
            }
            String line = all.substring(start, end);
            // This removes the '\r' of a CRLF line end.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() > 0 && line.charAt(0) != '#') {
                v.addElement(line);
            }
            start = end + 1;
        }
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }

    public static byte[] loadBytes(int id) {
        InputStream in = AppMain.instance.getClass().getResourceAsStream("/res/" + Integer.toHexString(id));
        if (in == null) {
            throw new RuntimeException("missing resource " + Integer.toHexString(id));
        }
        try {
            byte[] data = new byte[0];
            byte[] chunk = new byte[4096];
            int n;
            // The buffer grows by one copy per chunk read, and reading stops at the end of the
            // stream.
            while ((n = in.read(chunk)) > 0) {
                byte[] grown = new byte[data.length + n];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(chunk, 0, grown, data.length, n);
                data = grown;
            }
            in.close();
            return data;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static StreamBuffer loadStream(int id) {
        byte[] data = loadBytes(id);
        return StreamBuffer.forReading(data, 0, data.length);
    }

    public static Image loadImage(int id) {
        byte[] data = loadBytes(id);
        return Image.createImage(data, 0, data.length);
    }

    public static byte[] loadData(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                // Only record 1 is read; an empty store gives null.
                return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // A missing store, or any other failure, gives null.
            return null;
        }
    }

    /** Stores the bytes as the record store's only record; null deletes the store. */
    public static void saveData(String name, byte[] data) {
        try {
            if (data == null) {
                RecordStore.deleteRecordStore(name);
                return;
            }
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                // The first save adds record 1; later saves overwrite it.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static StreamBuffer loadRecord(String name) {
        byte[] data = loadData(name);
        return data == null ? null : StreamBuffer.forReading(data, 0, data.length);
    }

    public static void saveRecord(String name, StreamBuffer stream, int flags) {
        saveData(name, stream == null ? null : stream.buffer.toByteArray());
    }

    /** Leaving the trial screens drops their soft keys; the records, "pc" among them, stay. */
    public static void resetRecords() {
        clearSoftKeys();
    }

    /** The launch is counted once, by the TrialMenu constructor. */
    public static void recordLaunch() {
    }

    public static TrialMenu getTrialMenu() {
        // Created on first use; every later call returns the same instance.
        if (trialMenu == null) {
            trialMenu = new TrialMenu();
        }
        return trialMenu;
    }

    public static ScoreScreen getScoreScreen() {
        if (scoreScreen == null) {
            scoreScreen = new ScoreScreen();
        }
        return scoreScreen;
    }

    public static Canvas2D getCanvas() {
        return Canvas2D.getInstance();
    }

    /** Plays a tune from the jar; loops -1 repeats it. Volume 0 keeps silent. */
    public static void playMusic(int id, int loops) {
        stopMusic();
        if (volume == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(AppMain.instance.getClass().getResourceAsStream("/res/" + Integer.toHexString(id)), "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                // Volume levels 0 to 3 map to 0 to 99 on the control's 0-100 scale.
                vc.setLevel(volume * 33);
            }
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    public static void stopMusic() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    public static int getVolume() {
        return volume;
    }

    public static void setVolume(int v) {
        volume = v;
        // Raising the volume again does not restart the music.
        if (v == 0) {
            stopMusic();
        }
    }
}
