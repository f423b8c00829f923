import javax.microedition.lcdui.Graphics;

/**
 * The city of mode 0: its menu screens (GameMenu states 5-41) and the towers built on its lots.
 * Towers of 10 floors start from state 13, of 20 or 35 floors from state 16; every result is
 * tallied into the city (states 17, 24, 25) before the menu (state 7) shows again.
 */
public final class MenuManager {
	private static final int LOTS = 6;
	/** Stage text indices; the texts are ids 300-330. */
	private static final int POPULATION = 0, STARS = 1, ROWS = 2, LOCKED = 6, CHOOSE = 7, BACK = 8,
			EMPTY = 9, READY = 10, FLOORS = 11, RATINGS = 12, NAMES = 16, CAPTIONS = 22;
	/**
	 * Indices into dialogTexts: pages 0 to 2 are the intro, then the city summary, the help and
	 * the locked note.
	 */
	private static final int PAGES = 3, CITY = 3, HELP = 4, CLOSED = 5;
	/**
	 * The captions are stage texts 22 to 30, nine of them at 1200 ms each, so the intro lasts
	 * 10800 ms.
	 */
	private static final int CAPTION_TIME = 1200, INTRO_TIME = (31 - CAPTIONS) * CAPTION_TIME;
	private static final int[] COLOURS = { 0xC87850, 0x5088C8, 0x909090 };

	private GameMenu game;
	private TextFont font;
	private TextFont smallFont;
	private String[] stageTexts = new String[31];
	private String[] dialogTexts;
	private String[] gameTexts;
	/** Saved: the tallest tower height open, then per lot the height index (-1 none), stars, people. */
	private int opened;
	private int[] lotHeights = new int[LOTS];
	private int[] lotStars = new int[LOTS];
	private int[] lotPeople = new int[LOTS];
	private boolean resultAvailable;
	private int resultPeople;
	private int resultStars;
	private int height;
	private int site;
	private boolean newHeight;
	private int shownPeople;
	private int shownStars;
	private int row;
	private int lot;
	private int tall = 1;
	private int page;
	private int fadeStep;
	private int fadeTime;
	private int time;
	private int continueTarget;
	private int shortcut = -1;
	private boolean shortcutPending;
	public boolean gameActive;
	public boolean passwordAccepted = true;
	public boolean skipContinue;

	public MenuManager(GameMenu game, TextFont font, TextFont smallFont) {
		this.game = game;
		this.font = font;
		this.smallFont = smallFont;
		resetProgress();
	}

	private static String[] loadTexts(int first, int count) {
		String[] texts = new String[count];
		for (int i = 0; i < count; i++)
			texts[i] = Platform.getString(first + i);
		return texts;
	}

	public final void loadStageText(int base, int index) {
		// Stage texts are stored from 0 and read from ids 300 up, so index - base must lie in 0 to
		// 30.
		stageTexts[index - base] = Platform.getString(300 + index - base);
	}

	/**
	 * Intro pages, the city summary, the instructions and the locked-tower note.
	 */
	public final void loadDialogTexts() {
		dialogTexts = loadTexts(331, 6);
	}

	public final void releaseDialogTexts() {
		dialogTexts = null;
	}

	/**
	 * The four tutorial steps of state 45.
	 */
	public final void loadGameTexts() {
		gameTexts = loadTexts(337, 4);
	}

	public final void releaseGameTexts() {
		gameTexts = null;
	}

	/**
	 * Runs while the intro was never finished: its pages start again from the first.
	 */
	public final void unlockExtraStage() {
		page = 0;
	}

	/**
	 * Runs while the tutorial was never finished: its steps start again from the first.
	 */
	public final void unlockAllStages() {
		fadeStep = 0;
	}

	public final StreamBuffer save(StreamBuffer out) {
		out.writeInt(opened);
		for (int i = 0; i < LOTS; i++) {
			out.writeInt(lotHeights[i]);
			out.writeInt(lotStars[i]);
			out.writeInt(lotPeople[i]);
		}
		return out;
	}

	public final StreamBuffer load(StreamBuffer in) {
		opened = in.readInt();
		for (int i = 0; i < LOTS; i++) {
			lotHeights[i] = in.readInt();
			lotStars[i] = in.readInt();
			lotPeople[i] = in.readInt();
		}
		// The shown totals start at the city's totals, so a loaded city runs no tally.
		shownPeople = total(lotPeople);
		shownStars = total(lotStars);
		return in;
	}

	/**
	 * A new city: every lot empty and only the small tower open.
	 */
	public final void resetProgress() {
		for (int i = 0; i < LOTS; i++) {
			// A height index of -1 marks an empty lot; total and paint skip it.
			lotHeights[i] = -1;
			lotStars[i] = 0;
			lotPeople[i] = 0;
		}
		opened = 0;
		tall = 1;
		shownPeople = 0;
		shownStars = 0;
	}

	/**
	 * Sums the values of the lots that hold a tower; null counts the towers.
	 */
	private int total(int[] values) {
		int sum = 0;
		for (int i = 0; i < LOTS; i++) {
			if (lotHeights[i] >= 0)
				sum += values == null ? 1 : values[i];
		}
		return sum;
	}

	public final void update(int state, int step) {
		time += step;
	}

	/**
	 * Returns 2 when the state's animation is done. Only the tally of state 24 takes time: the
	 * shown population moves to the city's total, then the stars one every 300 ms.
	 */
	public final int animate(int step) {
		if (game.getState() != 24)
			return 2;
		int people = getPlayerOneDelta();
		// The step is the remaining difference times the frame time over 500 ms, so the count
		// closes in about half a second whatever its size; +1 keeps it moving when that product
		// rounds to 0. For example, 1000 people left with 40 ms frames give 81 a frame.
		shownPeople = approach(shownPeople, total(lotPeople), Math.abs(people) * step / 500 + 1);
		// Stars only start to move once the population has arrived, and then only one every 300
		// ms.
		if (people == 0 && time >= 300) {
			time = 0;
			shownStars = approach(shownStars, total(lotStars), 1);
		}
		// The tally is done only when both the people and the stars have reached the city's
		// totals.
		return getPlayerOneDelta() == 0 && getPlayerTwoDelta() == 0 ? 2 : 0;
	}

	private static int approach(int value, int target, int speed) {
		if (value < target)
			return Math.min(value + speed, target);
		return Math.max(value - speed, target);
	}

	public final void updateFade(int step) {
		fadeTime += step;
	}

	/**
	 * The sky with a tower on each built lot, the population and stars above, and the state's
	 * rows below the ground.
	 */
	public final void paint(Graphics g) {
		int w = Platform.getScreenWidth();
		int h = Platform.getScreenHeight();
		int top = getHeaderHeight();
		int lineHeight = font.measureHeight();
		// The ground sits above the soft key bar and four text rows.
		int ground = h - Platform.getSoftKeyHeight() - 4 * lineHeight - 4;
		int state = game.getState();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		g.setColor(0xA0D8F0);
		g.fillRect(0, top, w, ground - top);
		smallFont.drawText(g, stageTexts[POPULATION] + " " + shownPeople, 2, 2, 20);
		smallFont.drawText(g, stageTexts[STARS] + " " + shownStars, w - 2, 2, 24);
		int lotWidth = w / LOTS;
		// This is one floor's height in pixels: the sky less 8 pixels, split into 36 floors. A
		// 188-pixel sky gives 5 pixels a floor.
		int floor = (ground - top - 8) / 36;
		for (int i = 0; i < LOTS; i++) {
			int x = i * lotWidth + 2;
			if (lotHeights[i] >= 0) {
				int y = ground - LevelTables.speedLevels[lotHeights[i]] * floor;
				// The colour is picked by height index, so only indices 0 to 2 have one.
				g.setColor(COLOURS[lotHeights[i]]);
				g.fillRect(x, y, lotWidth - 4, ground - y);
				g.setColor(0xFFD000);
				for (int s = 0; s < lotStars[i]; s++)
					g.fillRect(x + 5 * s, y - 5, 4, 4);
			}
			if (i == lot && (state >= 13 && state <= 16 || state == 24 || state == 25)
					&& time / 300 % 2 == 0) {
				g.setColor(0);
				g.drawRect(x - 1, top + 1, lotWidth - 3, ground - top - 2);
			}
		}
		g.setColor(0x608040);
		g.fillRect(0, ground - 2, w, 2);
		String[] lines = null;
		if (state == 6)
			lines = new String[] { stageTexts[CAPTIONS + Math.min(time / CAPTION_TIME, 30 - CAPTIONS)] };
		else if (state == 7) {
			lines = new String[4];
			for (int i = 0; i < 4; i++)
				lines[i] = stageTexts[i == 1 && opened == 0 ? LOCKED : ROWS + i];
			g.setColor(0xFFE080);
			g.fillRect(0, ground + 2 + row * lineHeight, w, lineHeight);
		} else if (state == 14 || state == 15)
			lines = new String[] { stageTexts[CHOOSE],
					lot == LOTS ? stageTexts[BACK] : stageTexts[NAMES + lot], describe(lot) };
		else if (state == 13 || state == 16) {
			String floors = floors(state == 13 ? 0 : tall);
			lines = new String[] { stageTexts[READY],
					state == 16 && opened > 1 ? "< " + floors + " >" : floors, stageTexts[NAMES + lot] };
		}
		for (int i = 0; lines != null && i < lines.length; i++)
			font.drawText(g, lines[i], w >> 1, ground + 2 + i * lineHeight, 17);
	}

	private String floors(int heightIndex) {
		return Platform.format(stageTexts[FLOORS],
				new String[] { String.valueOf(LevelTables.speedLevels[heightIndex]) });
	}

	private String describe(int i) {
		if (i == LOTS)
			return "";
		if (lotHeights[i] < 0)
			return stageTexts[EMPTY];
		// The rating text is RATINGS plus the stars, so stars must stay below 4 or the text runs
		// into NAMES.
		return floors(lotHeights[i]) + ", " + stageTexts[RATINGS + lotStars[i]];
	}

	public final void updateSoftKeys() {
		Platform.clearSoftKeys();
		int state = game.getState();
		int command = -1;
		// Row 1 of the menu gets no primary command while tall towers are locked.
		if (state == 7 && row == 0 || state == 13)
			command = 42;
		else if (state == 7 && row == 1 && opened > 0)
			command = 43;
		else if (state == 16)
			command = 44;
		else if (state == 14 || state == 15)
			command = 0;
		Platform.setSoftKey(command, 0);
		Platform.setSoftKey(9, 1);
	}

	public final int getHeaderHeight() {
		return smallFont.measureHeight() + 4;
	}

	public final int getExitLayout() {
		return 0;
	}

	/**
	 * Intro pages stay clear of the header.
	 */
	public final int getExitPadding() {
		return getHeaderHeight();
	}

	public final int getSideWidth() {
		return 0;
	}

	// State entries.

	/**
	 * Each mode-0 start opens the menu on its first row with the totals already counted.
	 */
	public final void startMenu() {
		row = 0;
		shownPeople = total(lotPeople);
		shownStars = total(lotStars);
	}

	public final void startIntro() {
		time = 0;
	}

	/**
	 * SKIP ends the intro captions.
	 */
	public final void confirmInGame() {
		time = INTRO_TIME;
	}

	public final boolean isIntroFinished() {
		return time >= INTRO_TIME;
	}

	public final String getExitText() {
		return dialogTexts[page];
	}

	/**
	 * Goes on to the next intro page; true after the last.
	 */
	public final boolean confirmExit() {
		return ++page >= PAGES;
	}

	public final void resetMenu() {
		time = 0;
		gameActive = false;
	}

	public final void refreshMenu() {
		updateSoftKeys();
	}

	public final boolean canStartNormal() {
		return true;
	}

	/**
	 * Tall towers open once a small one was built.
	 */
	public final boolean canStartDual() {
		return opened > 0;
	}

	public final boolean isNormalLevelSelected() {
		return row == 2;
	}

	public final boolean isExtraLevelSelected() {
		return row == 3;
	}

	public final boolean isHighLevelSelected() {
		return row == 1 && opened == 0;
	}

	public final String getLevelText(int state) {
		if (state == 39)
			return Platform.format(dialogTexts[CITY], new String[] { String.valueOf(total(null)),
					String.valueOf(total(lotPeople)), String.valueOf(total(lotStars)) });
		return dialogTexts[state == 40 ? HELP : CLOSED];
	}

	public final boolean isReady() {
		return !gameActive;
	}

	/**
	 * The lot choice starts on the lot built last.
	 */
	public final void enterSinglePlayerSelect() {
		time = 0;
		lot = site;
	}

	public final void enterDualPlayerSelect() {
		enterSinglePlayerSelect();
	}

	public final void prepareModeSelect() {
		time = 0;
	}

	/**
	 * During the tally the lot just built on is marked.
	 */
	public final void prepareSelectPopup() {
		lot = site;
	}

	public final boolean hasSelection() {
		return resultAvailable;
	}

	/**
	 * The tall-tower choice goes back to the height just built.
	 */
	public final void restoreSelection() {
		// Height 0 is the small tower; after it, tall keeps its last value.
		if (height > 0)
			tall = height;
	}

	public final int getMenuLock() {
		// Input is ignored for the first 200 ms after time was reset.
		return time < 200 ? 1 : 0;
	}

	public final int getSelectLock() {
		return time < 200 ? 1 : 0;
	}

	private static int step(int value, int direction, int count) {
		// Directions 1 and 3 step back by adding count - 1; every other direction steps forward.
		// With 4 rows, row 0 and direction 1 give row 3.
		return (value + (direction == 1 || direction == 3 ? count - 1 : 1)) % count;
	}

	public final void moveMenuCursor(int direction) {
		// Only directions 0 to 2 move the row, so direction 3 leaves it where it is.
		if (direction <= 2)
			row = step(row, direction, 4);
		updateSoftKeys();
	}

	/**
	 * On the ready screen of the tall towers any direction swaps 20 and 35 floors once both are
	 * open.
	 */
	public final void moveModeCursor(int direction) {
		if (game.getState() == 16 && opened > 1)
			tall = 3 - tall;
	}

	public final void moveSingleCursor(int direction) {
		lot = step(lot, direction, LOTS);
	}

	/**
	 * The tall-tower lot choice ends with BACK.
	 */
	public final void moveDualCursor(int direction) {
		// The extra position LOTS is BACK.
		lot = step(lot, direction, LOTS + 1);
	}

	/**
	 * 5 for the small tower, 6 for the tall ones, 9 for BACK.
	 */
	public final int getSelectedItem() {
		int state = game.getState();
		if (state == 13 || state == 14)
			return 5;
		return lot == LOTS ? 9 : 6;
	}

	public final void confirmSelection() {
		site = lot;
	}

	public final boolean isPlayerOneActive() {
		return tall == 1;
	}

	public final boolean isPlayerTwoActive() {
		return tall == 2;
	}

	public final void setDifficulty(int heightIndex) {
		height = heightIndex;
		gameActive = true;
	}

	// Results.

	public final void setResultAvailable(boolean available) {
		resultAvailable = available;
	}

	public final void setResultLines(int people) {
		resultPeople = people;
	}

	public final void setResultScore(int stars) {
		resultStars = stars;
	}

	/**
	 * Takes a built tower into the city: it replaces what stood on its lot, and the next height
	 * opens after the tallest one open was built. Every round queues a save. The tally then counts
	 * the difference.
	 */
	public final void startDualResult() {
		newHeight = false;
		if (resultAvailable) {
			lotHeights[site] = height;
			lotStars[site] = resultStars;
			lotPeople[site] = resultPeople;
			// A height opens only when the tallest one open was just built. opened stops at the
			// last index of speedLevels.
			newHeight = height == opened && opened < LevelTables.speedLevels.length - 1;
			if (newHeight)
				opened++;
		}
		resultAvailable = false;
		// The save is queued even when no result was taken.
		Config.pendingSave = true;
	}

	/**
	 * SKIP ends the tally.
	 */
	public final void startDualGame() {
		// Setting the shown totals makes both deltas 0, so animate returns 2 on its next call.
		shownPeople = total(lotPeople);
		shownStars = total(lotStars);
	}

	public final int getPlayerOneDelta() {
		return total(lotPeople) - shownPeople;
	}

	public final int getPlayerTwoDelta() {
		return total(lotStars) - shownStars;
	}

	/**
	 * Every result is tallied into the city, and confirmed (states 17, 25).
	 */
	public final boolean isTournament() {
		return true;
	}

	public final boolean hasPassword() {
		return true;
	}

	public final void setContinueTarget(int target) {
		continueTarget = target;
	}

	public final boolean isContinueReady() {
		return true;
	}

	/**
	 * From the menu (target 0) on to the lot choice, after a tally (target 2) back to the menu.
	 */
	public final int getContinueChoice() {
		return continueTarget == 0 ? 0 : 4;
	}

	/**
	 * Shows text 72 once, the first time a taller tower opens.
	 */
	public final boolean hasUnlockedSetting() {
		return newHeight;
	}

	// The tutorial of state 45: stars, tower bar, top and bottom panels in turn.

	public final void prepareModeFade() {
		fadeTime = 0;
	}

	public final String getModeFadeText() {
		return gameTexts[fadeStep];
	}

	public final int getFadeStep() {
		return fadeStep;
	}

	public final boolean isFadeVisible() {
		// The tutorial text blinks, 400 ms on and 400 ms off.
		return fadeTime / 400 % 2 == 0;
	}

	public final boolean confirmModeFade() {
		// After the fourth step the tutorial wraps to step 0 and reports that it has ended.
		if (++fadeStep < 4)
			return false;
		fadeStep = 0;
		return true;
	}

	// Cheat keys (Config.cheatUnlocked): 1 opens every height, 7/0/9 a result of 1-3 stars.

	public final void pressShortcut(int key) {
		shortcut = key;
		shortcutPending = true;
	}

	public final boolean hasShortcut() {
		return shortcutPending;
	}

	public final void consumeShortcut() {
		shortcutPending = false;
	}

	public final int getShortcut() {
		return shortcut;
	}

	public final int getShortcutPhase() {
		return 5;
	}

	public final void resetShortcut() {
		shortcut = -1;
	}

	public final void setMenuOpen(boolean open) {
		if (open)
			opened = LevelTables.speedLevels.length - 1;
	}

	public final void enableExtraMode() {
		setMenuOpen(true);
	}

	public final void selectSlot(int stars) {
		resultAvailable = true;
		resultStars = stars;
		// The cheat result counts the floors of the height times the stars as its people.
		resultPeople = LevelTables.speedLevels[height] * stars;
	}

	public final void selectPlayer(int stars) {
		selectSlot(stars);
	}

	// Not part of the city: the first-run panel needs nothing, and the password, dual-player,
	// splash and update screens (states 12, 21-23, 26-31, 33, 34) are never entered.

	public final void startDemo() {
	}

	public final void preparePopup() {
	}

	public final void prepareExitConfirm() {
	}

	public final void startInstructions() {
	}

	public final int getResultLineCount() {
		return 0;
	}

	public final void setResultArea(int x, int y, int width, int height, int lineHeight) {
	}

	public final void setPasswordState(int state) {
	}

	public final void startPasswordEntry() {
	}

	public final void showDualPopup(boolean open) {
	}

	public final void startPractice() {
	}

	public final void startDualItems() {
	}

	public final void resetItems() {
	}

	public final void consumeItems() {
	}

	public final boolean isPlayerOneWinner() {
		return false;
	}

	public final boolean isPlayerTwoWinner() {
		return false;
	}

	public final int getRound() {
		return 0;
	}

	public final void resetRound() {
	}

	public final boolean isPopupVisible() {
		return false;
	}

	public final boolean isPopupClosed() {
		return true;
	}

	public final boolean hasSplash() {
		return false;
	}

	public final boolean hasUpdate() {
		return false;
	}

	public final String getSplashText() {
		return null;
	}

	public final String getUpdateText() {
		return null;
	}

	public final void paintBackground(Graphics g) {
	}

	public final void paintOverlay(Graphics g, int state) {
	}
}
