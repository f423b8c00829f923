/*
 * Keeps the high-score tables, stores them in the "hs" record and shows the best value of each
 * board on a two-page menu. The constructor sizes the shared static tables and loads the saved
 * values. buildMenu must then run before takeAction, which calls into the menu without a null
 * check. insertScore ranks a new value, saves the tables and rebuilds the pages, while onKeyEvent
 * records an action that takeAction hands back once and then clears.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class ScoreScreen {

    private Menu menu;
    private int actionResult;

    public final void buildMenu() {
        if (menuLabels != null) {
            for (int i = 0; i < menuLabels.length; i++) {
                for (int j = 0; j < menuLabels[i].length; j++) {
                    menuLabels[i][j] = null;
                }
            }
            menuLabels = null;
        }
        menuLabels = new String[][] {{Platform.getString(37), Platform.getString(51), Platform.getString(52)}, {Platform.getString(38), Platform.getString(53)}};
        this.menu = new Menu();
        this.menu.setup(3, titleKeys.length, 3);
        Menu[] rows = new Menu[titleKeys.length];
        // Counts across pages, so the first page shows boards 0 and 1 and the second page shows
        // board 2, each by its top entry scores[b][0][0].
        int scoreIndex = 0;
        for (int i = 0; i < titleKeys.length; i++) {
            rows[i] = new Menu();
            rows[i].setup(1, 5, 3);
            rows[i].setTitle(Platform.getString(titleKeys[i]), null, 1);
            for (int j = 0; j < itemIndexes[i].length; j++) {
                String text = menuLabels[i][j + 1];
                rows[i].setItem(j << 1, 1, text, null, -1);
                Menu item = rows[i];
                // the score line sits right below its label
                int key = j + (j + 1);
                text = "";
                for (int k = 0; k < 1; k++) {
                    text = new StringBuffer().append(text).append(scores[scoreIndex][0][0]).toString();
                    text = new StringBuffer().append(text).append(" ").toString();
                }
                item.setItem(key, 1, text, null, -1);
                scoreIndex++;
            }
            rows[i].layout(Platform.getScreenWidth(), Platform.getScreenHeight(), false);
            if (this.menu.slotTypes[i] != -1) {
                this.menu.removeSlot(i);
            }
            if (rows[i] != null) {
                this.menu.slotTypes[i] = 7;
            } else {
                this.menu.slotTypes[i] = -1;
            }
            this.menu.subMenus[i] = rows[i];
        }
        this.menu.select(0);
        this.menu.layout(Platform.getScreenWidth(), Platform.getScreenHeight(), false);
    }

    public static String getTitle() {
        return Platform.getString(42);
    }

    public final void onKeyEvent(int keyCode, int type) {
        // Type 3 with key 5 sets the result that the next takeAction returns.
        if (type == 3 && keyCode == 5) {
            this.actionResult = 1;
        }
        if (menu != null) {
            menu.handleInput(keyCode, type);
            if (type == 0 || type == 1) {
                int action = Platform.getGameAction(keyCode);
                // Game actions 52 and 54 on type 0 or 1 mark the soft keys for resetting in the
                // next takeAction.
                switch (action) {
                case 52:
                case 54:
                    needsRefresh = true;
                    return;

                default:
                    return;
                }
            }
        }
    }

    public final void paint(Graphics g) {
        if (menu != null) {
            menu.paint(g);
        }
    }

    public final int insertScore(int gameMode, int[] entry, String sNewName) {
        int pos2 = 0;
        scoreSizes[2] = gameMode;
        int board = gameMode;
        // rank starts one past the last row and drops once for each shifted entry, which gives a
        // 1-based place.
        int rank = 6;
        int[] entrycopy = new int[1];

        for (int i = 0; i < entry.length; ++i) {
            entrycopy[i] = entry[i];
        }

        // Only a value above the fifth entry enters the table; otherwise the result is -1.
        if (entrycopy[0] > scores[board][4][0]) {
            // shift lower scores down until the new entry's place is found
            for (int j = 4; j >= 0; --j) {
                if (entrycopy[0] > scores[board][j][0]) {
                    // Rows move by reference, so row j+1 and row j share one array until row j is
                    // overwritten.
                    scores[board][j + 1] = scores[board][j];
                    rank--;
                    // Reaching j = 0 means the value beats every entry, so it becomes the best at
                    // rank 1.
                    if (j == 0) {
                        scores[board][j] = entrycopy;
                        break;
                    }
                }
                if (entrycopy[0] <= scores[board][j][0]) {
                    scores[board][j + 1] = entrycopy;
                    break;
                }
            }

            saveScores();
            // the pages show the new best values
            buildMenu();
            pos2 = rank;
        } else {
            pos2 = -1;
        }

        scoreSizes[4] = pos2;
        return scoreSizes[4];
    }

    private static void saveScores() {
        // Nothing is stored while Config.cheatUnlocked is set, and this also applies to
        // clearScores.
        if (!Config.cheatUnlocked) {
            try {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

                // Writes boards × 5 × values ints in the order loadScores reads them; the spare
                // row 5 is not saved.
                for (int i = 0; i < scoreSizes[0]; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int k = 0; k < scoreSizes[1]; k++) {
                            dataoutputstream.writeInt(scores[i][j][k]);
                        }
                    }
                }

                Platform.saveData("hs", bytearrayoutputstream.toByteArray());
                dataoutputstream.close();
                bytearrayoutputstream.close();
            } catch (Exception exception) {
            }
        }
    }

    private static void loadScores() {
        try {
            byte rms[] = Platform.loadData("hs");
            // Without a saved record the tables keep their zeros; a short record stops reading at
            // the failure, and the values already read stay in place.
            if (rms != null) {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(rms);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                for (int i = 0; i < scoreSizes[0]; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int k = 0; k < scoreSizes[1]; k++)
                            scores[i][j][k] = datainputstream.readInt();

                    }

                }

                datainputstream.close();
                bytearrayinputstream.close();
            }
        } catch (Exception exception) {
        }
    }

    public final void clearScores() {
        for (int i = 0; i < scoreSizes[0]; i++) {
            for (int j = 0; j < 5; j++) {
                for (int k = 0; k < scoreSizes[1]; k++) {
                    scores[i][j][k] = 0;
                }
            }
        }
        saveScores();
    }

    public final boolean setMode(int i) {
        needsRefresh = true;

        en = i == 1;
        // The flag at [3] is 1 when there is only one board or in mode 1.
        if (scoreSizes[0] == 1 || en) {
            scoreSizes[3] = 1;
        } else {
            scoreSizes[3] = 0;
        }

        // Mode 1 returns false; any other mode returns true.
        return i != 1;
    }

    public final int takeAction(int keyCode) {
        // Soft keys are reset only once after each refresh request.
        if (needsRefresh) {
            Platform.clearSoftKeys();
            Platform.setSoftKey(5, 0);
            needsRefresh = false;
        }
        MainCanvas.needsRepaint = true;
        menu.update(keyCode);
        // The action is handed out once and then cleared, so it is not reported twice.
        int result = actionResult;
        actionResult = 0;
        return result;
    }

    private static final int itemIndexes[][] = {{0, 1}, {2}};
    /**
     * Indexed as [board][rank][value] with rank 0 as the best; each board has five ranked rows and
     * a spare sixth row.
     */
    private static int scores[][][];
    private static String menuLabels[][];

    private static final int titleKeys[] = {37, 38};
    // [0] boards, [1] values per entry, [2] last board, [3] mode flag, [4] last rank
    private static int scoreSizes[];
    private boolean en;
    private boolean needsRefresh;

    public  ScoreScreen() {
        scoreSizes = new int[5];
        scoreSizes[0] = 3;
        scoreSizes[1] = 1;
        scores = new int[scoreSizes[0]][6][scoreSizes[1]];
        loadScores();
        actionResult = 0;
        needsRefresh = true;
    }
}
