/*
 * Drives the menus, dialogs and in-game result screens as a numbered state machine and draws them.
 * Loading happens one index at a time through handleMenuSelect and handleOptionSelect, and the
 * last index of each builds the screens that later states need. On each call, update first applies
 * a pending state change (nextState) and runs that state's entry setup, then turns latched key
 * bits into cursor moves or commands and advances the play screen for the current mode. After that
 * it runs a throttled animation step, in which panel and message views grow open and their chosen
 * commands become a returnCode applied by finishTransition. onKey only records input for update to
 * act on, and paintMenu draws from the same state, mode and animVal fields. The static mode and
 * subMode, together with the 23-entry stats array saved by saveStats, decide which one-time
 * screens and sprites are used.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu {
	/**
	 * Frame-piece image ids, loaded into frameSprites in this order; drawFrame uses index 0 as the
	 * top edge, 1 bottom, 2 left, 3 right, 4 top-left corner, 5 top-right, 6 bottom-left and 7
	 * bottom-right.
	 */
	private static final int[] ITEM_BORDERS = new int[] { 65866, 65861, 65860,
			65859, 65863, 65862, 65864, 65865 };
	/**
	 * Drawn in place of a score delta while the dual result is in states 25 or 26, where no delta
	 * is read.
	 */
	private static final String NUM_ZERO = "0";
	/**
	 * Prefixed only to positive deltas; a negative number gets its minus sign from
	 * StringBuffer.append itself.
	 */
	private static final String NUM_PLUS = "+";

	private static TextFont menuFont;
	private static TextFont textFont;
	private static Sprite splashSprite;
	/**
	 * Static, so setMode and nextStage change it for every instance; the branches read 0 for the
	 * level game with menus, 1 and 2 for the other two play modes.
	 */
	private static int mode;
	/**
	 * Picks the meter fill sprite and the difficulty passed to menuManager; setMode forces it back
	 * to 0 whenever mode is not 0.
	 */
	private static int subMode;

	private Config host;

	/**
	 * Set by stop() so that the next update clears every key flag once more before doing anything
	 * else.
	 */
	private boolean needsReset;
	/**
	 * Bit set of latched directions from onKey: 0x1 left, 0x2 right, 0x4 up, 0x8 down, 0x10 fire.
	 */
	private int keyFlags;

	/**
	 * Each held flag is set on press; update clears it together with its bit after acting once,
	 * and a release clears the bit only once the flag is already false, so a tap that starts and
	 * ends between two updates is still seen once.
	 */
	private boolean upHeld;
	private boolean downHeld;
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean fireHeld;
	/**
	 * Set when fire is accepted in a menu state; the command processing then reads
	 * Platform.getLastCommand() instead of pendingKey.
	 */
	private boolean pendingAction;
	/**
	 * -1 means no key; onKey stores a keyCode here for events of type 3, and update treats it as a
	 * command number.
	 */
	private int pendingKey = -1;

	private int state;
	/**
	 * 0 means no change pending; any other value becomes state at the start of the next update,
	 * which runs that state's entry setup and returns.
	 */
	private int nextState;
	/**
	 * The state to go back to after a dialog; several branches also store a marker here (such as
	 * 24 or 35) that later steps compare against.
	 */
	private int returnState;
	/**
	 * Counts delta while in state 43; at 2000 the result step follows.
	 */
	private int menuActiveTime;
	/**
	 * Accumulates delta between animation steps; see the throttle in update.
	 */
	private int offset;

	/**
	 * Raised when an exit is confirmed or a dual round ends; entering state 7 clears it and
	 * requests a repaint.
	 */
	private boolean continueAvailable;
	public boolean paused;
	private Menu panelView;
	private Menu messageView;
	/**
	 * True until the first final load of handleMenuSelect has measured the result layout.
	 */
	private boolean panelFirst;
	/**
	 * Whether the six-row result view shows with nothing scrolled off; when true the two score
	 * lines are painted over it in paintMenu, otherwise they become rows of a seven-row view.
	 */
	private boolean fitsScreen;
	/**
	 * Set in state 31 once the popup has closed; closeView then disposes the panel.
	 */
	private boolean closing;
	/**
	 * Set together with returnCode; the next animation step (or the same call) runs
	 * finishTransition.
	 */
	private boolean transitioning;
	/**
	 * Makes finishTransition dispose the message view as well as the panel.
	 */
	private boolean closeBoth;
	private boolean restartRequested;
	/**
	 * The state finishTransition moves to next.
	 */
	private int returnCode;
	/**
	 * Non-zero values are returned from update through finishTransition: 2 and 3 are set after the
	 * result screen in state 44.
	 */
	private int action;
	private int panelOffsetX;
	private int panelOffsetY;
	/**
	 * Opening progress of the current panel or message view, from 0 up to 333; drawFrame scales
	 * the frame by animVal/333, and contents and input are enabled only at 333.
	 */
	private int animVal;
	/**
	 * Per-row alignment codes assigned to Menu.alignments; each array is at least as long as the
	 * number of rows of the views that use it (4 for the mode-2 result, 6 for the mode-1 result, 1
	 * for the demo panel, 4 for the completed mode-0 result, 7 for the dual result).
	 */
	private int[] messageLayout4;
	private int[] messageLayout5;
	private int[] messageLayout3;
	private int[] messageLayout2;
	private int[] messageLayout;
	/**
	 * Asks the next update to rebuild soft keys through updateViewState.
	 */
	private boolean needsRefresh;
	/**
	 * Shared buffer for number text; every use deletes its content afterwards, since the
	 * placeholder rows take whatever the buffer holds.
	 */
	private final StringBuffer sb = new StringBuffer(5);
	private String subtitleText;
	private String titleText;
	private String firstLabel;
	private String secondLabel;
	private String thirdLabel;
	private String demoText;
	private String continueText;
	private String restartText;
	private String quitText;
	private String levelText;
	private String rowsText;
	private String menuText;
	private String endlessIntroText;
	private String timeAttackIntroText;
	private MenuManager menuManager;
	/**
	 * Created by the final index of handleOptionSelect; the play states, paintMenu and the HUD
	 * drawing all dereference it.
	 */
	private ItemSelector playScreen;
	/**
	 * Set once the final index of handleMenuSelect has run; cleared by clearDirty and releaseAll.
	 */
	private boolean elapsed;
	private int menuItemCount;
	private int optionCount;
	private Sprite iconImage;
	private Sprite meterMiddleImage;
	private Sprite bgImage;
	private Sprite plainBaseImage;
	private Sprite meterFillImage;
	private Sprite coinsImage;
	private Sprite livesImage;
	private Sprite levelImage;
	private Sprite timerImage;
	private Sprite background;
	private Sprite[] frameSprites;
	/**
	 * Set when fire is pressed on the main menu (state 7); the next animation step consumes it to
	 * open the text panel of the selected level kind.
	 */
	private boolean skipSelect;
	/**
	 * Persistent counters; a non-zero entry at 11 to 14 means a one-time screen has already been
	 * shown, entry 7 counts confirmed exits and 8 to 10 count level text panels.
	 */
	private int[] stats;

	public final int getState() {
		return state;
	}

	public final void clearInterrupted() {
		continueAvailable = false;
	}

	/**
	 * Builds the fixed parts: stats, menu manager, the panel background tile and the eight frame
	 * pieces.
	 */
	public GameMenu(Config config, TextFont font, TextFont smallFont) {
		host = config;
		menuFont = font;
		textFont = smallFont;
		// Runs before the MenuManager is built, so stats exists before anything else can read or
		// load it.
		initStats();
		menuManager = new MenuManager(this, font, smallFont);
		background = new Sprite(ImageCache.openFrames(65855, true));
		frameSprites = new Sprite[ITEM_BORDERS.length];
		// One sprite per frame-piece id, in ITEM_BORDERS order, which drawFrame depends on.
		for (int i = 0; i < ITEM_BORDERS.length; i++) {
			frameSprites[i] = new Sprite(ImageCache.openFrame(ITEM_BORDERS[i]));
		}
		messageLayout4 = new int[4];
		messageLayout4[0] = 1;
		messageLayout4[1] = 3;
		messageLayout4[2] = 1;
		messageLayout4[3] = 3;
		messageLayout5 = new int[6];
		messageLayout5[0] = 1;
		messageLayout5[1] = 3;
		messageLayout5[2] = 1;
		messageLayout5[3] = 3;
		messageLayout5[4] = 1;
		messageLayout5[5] = 3;
		// Lets the first final load of handleMenuSelect measure the result layout.
		panelFirst = true;
		messageLayout3 = new int[1];
		messageLayout3[0] = 3;
		messageLayout2 = new int[4];
		messageLayout2[0] = 1;
		messageLayout2[1] = 3;
		messageLayout2[2] = 1;
		messageLayout2[3] = 3;
		messageLayout = new int[7];
		messageLayout[0] = 1;
		messageLayout[1] = 3;
		messageLayout[2] = 3;
		messageLayout[3] = 3;
		messageLayout[4] = 3;
		messageLayout[5] = 3;
		messageLayout[6] = 3;
	}

	public final void clearDirty() {
		elapsed = false;
	}

	/**
	 * Number of load steps handleMenuSelect expects: the asset count of group 2, five fixed steps,
	 * 31 stage-text steps and the final step. With 10 assets this is 46, indices 0 to 45, the last
	 * being 10 + 4 + 31.
	 */
	public final int countMenuItems() {
		menuItemCount = Assets.getCount(2);
		return 5 + menuItemCount + 31;
	}

	/**
	 * Performs one load step per call; callers step index upward from 0 to countMenuItems() - 1,
	 * and the last step needs the earlier ones done.
	 */
	public final void handleMenuSelect(int index) {
		if (index <= menuItemCount - 1) {
			Assets.load(2, index);
			return;
		}
		if (index == menuItemCount) {
			// The level-text counters are zeroed on every load, so those panels are counted again
			// each session.
			stats[8] = 0;
			stats[9] = 0;
			stats[10] = 0;
			return;
		}
		if (index == menuItemCount + 1) {
			// The unlocks run only while their stat is still 0; both of the next two indices call
			// unlockAllStages under the same condition.
			if (stats[7] == 0)
				menuManager.unlockExtraStage();
		} else if (index == menuItemCount + 2) {
			if (stats[11] == 0)
				menuManager.unlockAllStages();
		} else if (index == menuItemCount + 3) {
			if (stats[11] == 0)
				menuManager.unlockAllStages();
		} else if (index >= menuItemCount + 4
				&& index <= menuItemCount + 4 + 31 - 1) {
			// Passes the first stage-text index along with the current one, so the 31 indices from
			// menuItemCount + 4 each select one stage text.
			menuManager.loadStageText(menuItemCount + 4, index);
		} else if (index == menuItemCount + 4 + 31) {
			// The demo text is read only when a resumable game exists, which is also the only case
			// in which stop() enters state 5 to show it.
			if (host.isResumable())
				demoText = Platform.getString(61);
			continueText = Platform.getString(62);
			restartText = Platform.getString(63);
			quitText = Platform.getString(64);
			levelText = Platform.getString(66);
			rowsText = Platform.getString(65);
			// Read only while the one-time menu text has not been seen; state 32 is entered only
			// under the same stat check.
			if (stats[14] == 0)
				menuText = Platform.getString(72);
			menuManager.loadDialogTexts();
			// Builds a throwaway six-row result view once, only to learn whether it fits without
			// scrolling, then disposes it.
			if (panelFirst) {
				panelFirst = false;
				messageView = new Menu();
				messageView.setup(1, 6, 3);
				messageView.setStyle(2);
				messageView.setItem(0, 1, quitText, null, 0);
				sb.append("");
				messageView.setItem(1, 1, sb.toString(), null, 0);
				messageView.setItem(2, 1, sb.toString(), null, 0);
				messageView.setItem(3, 1, sb.toString(), null, 0);
				messageView.setItem(4, 1, sb.toString(), null, 0);
				messageView.setItem(5, 1, sb.toString(), null, 0);
				sb.delete(0, sb.length());
				messageView.alignments = messageLayout;
				// Height left for the view below the header and above the soft keys; twice the top
				// frame piece height is kept free for the top and bottom borders.
				int available = Platform.getScreenHeight() - Platform.getSoftKeyHeight()
						- menuManager.getHeaderHeight();
				// 90% of the screen width; for a 240-pixel screen this is 216.
				int width = Platform.getScreenWidth() * 9 / 10;
				int maxHeight = available - 2 * frameSprites[0].getHeight();
				int height = messageView.measure(width, maxHeight);
				if (height > maxHeight)
					height = maxHeight;
				messageView.layout(width, height, false);
				// the result rows fit only when the layout has nothing hidden below
				boolean scrollable;
				// Content taller than the view counts as not fitting only while its lower part
				// lies below the visible area.
				if (messageView.contentHeight > messageView.viewHeight)
					scrollable = messageView.scrollY + messageView.viewHeight < messageView.contentHeight;
				else
					scrollable = false;
				if (scrollable)
					fitsScreen = false;
				else
					fitsScreen = true;
				// The measuring view is not kept; state 24 builds the real one.
				closeMessage();
			}
			elapsed = true;
		}
	}

	/**
	 * Number of load steps for handleOptionSelect: the group-3 asset count plus the final step
	 * that starts the play screen.
	 */
	public final int countOptions() {
		optionCount = Assets.getCount(3);
		return optionCount + 1;
	}

	/**
	 * The last index loads mode-specific texts and sprites and starts the play screen; it must
	 * run after every asset index is loaded.
	 */
	public final void handleOptionSelect(int index) {
		// Indices below optionCount load one asset each.
		if (index <= optionCount - 1) {
			Assets.load(3, index);
			return;
		}
		if (index == optionCount) {
			// Any open panel is disposed before the play screen is set up.
			closePanel();
			titleText = Platform.getString(78);
			// Mode 0 uses a subtitle, a failure label and the game texts; modes 1 and 2 read their
			// intro text only while its stat is 0, plus two result labels.
			if (mode == 0) {
				subtitleText = Platform.getString(77);
				thirdLabel = Platform.getString(81);
				menuManager.loadGameTexts();
			} else if (mode == 1) {
				if (stats[12] == 0)
					endlessIntroText = Platform.getString(93);
				firstLabel = Platform.getString(79);
				secondLabel = Platform.getString(80);
			} else if (mode == 2) {
				if (stats[13] == 0)
					timeAttackIntroText = Platform.getString(94);
				firstLabel = Platform.getString(79);
				secondLabel = Platform.getString(80);
			}
			iconImage = Assets.loadSprite(65729);
			meterMiddleImage = Assets.loadSprite(65726);
			bgImage = Assets.loadSprite(65725);
			// Mode 0 draws a meter whose fill sprite depends on subMode; the other modes draw only
			// the plain base in drawMeter.
			if (mode == 0) {
				if (subMode == 0)
					meterFillImage = Assets.loadSprite(65727);
				else if (subMode == 1)
					meterFillImage = Assets.loadSprite(65724);
				else if (subMode == 2)
					meterFillImage = Assets.loadSprite(65728);
			} else
				plainBaseImage = Assets.loadSprite(65723);
			coinsImage = Assets.loadSprite(65722);
			livesImage = Assets.loadSprite(65721);
			levelImage = Assets.loadSprite(65730);
			timerImage = Assets.loadSprite(65720);
			// The play screen starts with the current static mode and subMode, so setMode must
			// have run before this step.
			playScreen = new ItemSelector(this);
			playScreen.startGame(mode, subMode);
			resetAndRefresh2();
		}
	}

	/**
	 * Rewinds the timer sprite and the play screen and marks soft keys for refresh on the next
	 * update.
	 */
	public final void resetAndRefresh2() {
		timerImage.setFrame(0, -1, true);
		playScreen.reset();
		needsRefresh = true;
	}

	/**
	 * Drops the play texts and the play screen; the play states and paintMenu need playScreen
	 * again, which only the final handleOptionSelect step rebuilds.
	 */
	public final void releaseResources() {
		titleText = null;
		firstLabel = null;
		secondLabel = null;
		menuManager.releaseGameTexts();
		subtitleText = null;
		thirdLabel = null;
		playScreen.dispose();
		playScreen = null;
	}

	/**
	 * Resets the shared transform and asks the canvas to repaint.
	 */
	public static void resetAndRefresh() {
		Transform.getInstance().setValue(0, 0);
		MainCanvas.needsRepaint = true;
	}

	/**
	 * Returns 0 in most paths, 1 for command 9, 4 when a mode-0 game is started from the selection
	 * screens, and the action value from finishTransition. Work happens in a fixed order: pending
	 * reset, state entry, key bits, play update, timer, soft keys, commands, then the throttled
	 * animation step.
	 */
	public final int update(int delta, ScoreScreen reporter) {
		if (needsReset) {
			needsReset = false;
			keyFlagsReset();
		}
		// A state entry consumes the whole call; input and animation wait until the next update.
		if (nextState != 0) {
			state = nextState;
			nextState = 0;
			// State 5 shows the demo text in a centered one-row panel and starts the demo behind
			// it.
			if (state == 5) {
				closePanel();
				resetFlags();
				animVal = 0;
				panelView = new Menu();
				panelView.setup(1, 1, 3);
				panelView.setStyle(2);
				panelView.setItem(0, 1, demoText, null, 0);
				panelView.alignments = messageLayout3;
				int screenWidth = Platform.getScreenWidth();
				int available = Platform.getScreenHeight() - Platform.getSoftKeyHeight();
				int frameTop = frameSprites[0].getOffsetY();
				int width = Platform.getScreenWidth() * 9 / 10;
				// 80% of the free height, minus the top frame offset; with 300 pixels free, (300
				// << 3) / 10 gives 240 before that subtraction.
				int maxHeight = (available << 3) / 10 - frameTop;
				int height = panelView.measure(width, maxHeight);
				if (height > maxHeight)
					height = maxHeight;
				panelView.layout(width, height, false);
				// Centers the panel: with a 240-pixel screen and a 216-pixel panel the left edge
				// is 120 - 108 = 12.
				panelOffsetX = (screenWidth >> 1) - (width >> 1);
				panelOffsetY = (Platform.getScreenHeight() >> 1) - (height >> 1);
				AppMain.canvas.repaint();
				menuManager.startDemo();
			} else if (state == 6)
				menuManager.startIntro();
			else if (state == 7) {
				paused = false;
				if (continueAvailable) {
					continueAvailable = false;
					MainCanvas.needsRepaint = true;
				}
				menuManager.resetMenu();
				menuManager.refreshMenu();
			} else if (state == 11 || state == 12)
				menuManager.preparePopup();
			else if (state == 13 || state == 16)
				menuManager.prepareModeSelect();
			else if (state == 17) {
				menuManager.prepareModeSelect();
				menuManager.prepareSelectPopup();
				// Restores an earlier selection only when the manager reports one.
				if (menuManager.hasSelection())
					menuManager.restoreSelection();
			} else if (state == 14) {
				if (menuManager.isReady())
					menuManager.enterSinglePlayerSelect();
			} else if (state == 15) {
				if (menuManager.isReady())
					menuManager.enterDualPlayerSelect();
			} else if (state == 19)
				sendMenuItemsText(continueText);
			else if (state == 20)
				sendMenuItemsText(restartText);
			else if (state == 21) {
				menuManager.setPasswordState(21);
				menuManager.startPasswordEntry();
			} else if (state == 22)
				menuManager.setPasswordState(22);
			else if (state == 32)
				sendMenuItemsText(menuText);
			else if (state == 33)
				sendMenuItemsText(menuManager.getSplashText());
			else if (state == 34)
				sendMenuItemsText(menuManager.getUpdateText());
			else if (state == 42)
				skipSelect = false;
			else if (state == 24) {
				// State 24 builds two views for the dual result: a message view with the score
				// changes at the bottom of the screen and a panel view for the result lines.
				paused = true;
				menuManager.startDualResult();
				closeMessage();
				resetFlags();
				animVal = 0;
				messageView = new Menu();
				// Six rows leave room for the deltas painted by paintMenu; seven rows carry them
				// as items when the layout would scroll.
				if (fitsScreen)
					messageView.setup(1, 6, 3);
				else
					messageView.setup(1, 7, 3);
				messageView.setStyle(2);
				messageView.setItem(0, 1, quitText, null, 0);
				sb.append("");
				messageView.setItem(1, 1, sb.toString(), null, 0);
				if (fitsScreen) {
					messageView.setItem(2, 1, sb.toString(), null, 0);
					messageView.setItem(3, 1, sb.toString(), null, 0);
					messageView.setItem(4, 1, sb.toString(), null, 0);
					messageView.setItem(5, 1, sb.toString(), null, 0);
				}
				sb.delete(0, sb.length());
				if (!fitsScreen) {
					// Each delta is written with a plus sign only when positive, so +3, 0 and -2
					// read as such.
					int playerOneDelta = menuManager.getPlayerOneDelta();
					int playerTwoDelta = menuManager.getPlayerTwoDelta();
					messageView.setItem(2, 1, levelText, null, 0);
					if (playerOneDelta > 0)
						sb.append(NUM_PLUS);
					sb.append(playerOneDelta);
					messageView.setItem(3, 1, sb.toString(), null, 0);
					sb.delete(0, sb.length());
					sb.append("");
					messageView.setItem(4, 1, sb.toString(), null, 0);
					sb.delete(0, sb.length());
					messageView.setItem(5, 1, rowsText, null, 0);
					if (playerTwoDelta > 0)
						sb.append(NUM_PLUS);
					sb.append(playerTwoDelta);
					messageView.setItem(6, 1, sb.toString(), null, 0);
					sb.delete(0, sb.length());
				}
				messageView.alignments = messageLayout;
				int screenWidth = Platform.getScreenWidth();
				int screenHeight = Platform.getScreenHeight();
				int available = screenHeight - Platform.getSoftKeyHeight()
						- menuManager.getHeaderHeight();
				int width = Platform.getScreenWidth() * 9 / 10;
				int maxHeight = available - 2 * frameSprites[0].getHeight();
				int height = messageView.measure(width, maxHeight);
				if (height > maxHeight)
					height = maxHeight;
				messageView.layout(width, height, false);
				panelOffsetX = (screenWidth >> 1) - (width >> 1);
				// The view rests just above the soft-key bar, and one soft-key height higher when
				// fitsScreen.
				panelOffsetY = screenHeight - Platform.getSoftKeyHeight() - height;
				if (fitsScreen)
					panelOffsetY -= Platform.getSoftKeyHeight();
				AppMain.canvas.repaint();
				closePanel();
				animVal = 0;
				panelView = new Menu();
				// one row per line of text the result needs
				int remaining = Math.abs(2 * menuManager.getResultLineCount());
				int rows = 0;
				int lineHeight = textFont.measureHeight();
				while (remaining > 0) {
					remaining -= lineHeight;
					rows++;
				}
				// The two extra rows are the title and an empty spacer.
				panelView.setup(1, rows + 2, 3);
				panelView.setStyle(2);
				panelView.setItem(0, 1, quitText, null, 0);
				sb.append("");
				panelView.setItem(1, 1, sb.toString(), null, 0);
				for (int row = 2; row <= 2 + (rows - 1); row++)
					panelView.setItem(row, 1, sb.toString(), null, 0);
				sb.delete(0, sb.length());
				panelView.alignments = messageLayout;
				// The result panel may use 90% of the screen height left after two soft-key
				// heights.
				int panelAvailable = Platform.getScreenHeight() - (Platform.getSoftKeyHeight() << 1);
				int panelWidth = Platform.getScreenWidth() * 9 / 10;
				int panelMaxHeight = panelAvailable * 9 / 10;
				int panelHeight = panelView.measure(panelWidth, panelMaxHeight);
				panelView.layout(panelWidth, panelHeight, false);
				panelView.refresh();
				// The manager gets the message view position and the panel size and line height
				// for drawing the result lines.
				menuManager.setResultArea(panelOffsetX, panelOffsetY, panelWidth,
						panelHeight, lineHeight);
				AppMain.canvas.repaint();
			} else if (state == 26)
				menuManager.showDualPopup(true);
			else if (state == 29)
				menuManager.startPractice();
			else if (state == 31)
				menuManager.showDualPopup(false);
			else if (state == 38) {
				menuManager.prepareExitConfirm();
				sendMenuItemsText(menuManager.getExitText());
			} else if (state == 39)
				sendMenuItemsText(menuManager.getLevelText(39));
			else if (state == 40) {
				sendMenuItemsText(menuManager.getLevelText(40));
				menuManager.startInstructions();
			} else if (state == 41)
				sendMenuItemsText(menuManager.getLevelText(41));
			else if (state == 45) {
				// Reset again now that the state is 45, so the tutorial shows the stars lit.
				playScreen.reset();
				menuManager.prepareModeFade();
				sendMenuItemsText(menuManager.getModeFadeText());
			} else if (state == 46)
				sendMenuItemsText(endlessIntroText);
			else if (state == 47)
				sendMenuItemsText(timeAttackIntroText);
			else if (state == 43)
				menuActiveTime = 0;
			else if (state == 44) {
				// The result panel is built only if none is open, so re-entering 44 keeps an
				// existing one.
				if (panelView == null) {
					if (playScreen.getMode() == 0) {
						int stageScore = playScreen.getRating();
						int coins = playScreen.getCoins();
						closePanel();
						resetFlags();
						animVal = 0;
						panelView = new Menu();
						// A completed level shows rating and coins in four rows; otherwise only
						// the failure label.
						if (playScreen.isComplete()) {
							panelView.setup(1, 4, 3);
							panelView.setStyle(2);
							panelView.setItem(0, 1, subtitleText, null, 0);
							sb.append(stageScore);
							panelView.setItem(1, 1, sb.toString(), null, 0);
							sb.delete(0, sb.length());
							panelView.setItem(2, 1, titleText, null, 0);
							sb.append(coins);
							panelView.setItem(3, 1, sb.toString(), null, 0);
							sb.delete(0, sb.length());
							panelView.alignments = messageLayout2;
						} else {
							panelView.setup(1, 1, 3);
							panelView.setStyle(2);
							panelView.setItem(0, 1, thirdLabel, null, 0);
						}
						centerPanel();
					} else if (playScreen.getMode() == 2) {
						int score = playScreen.getStageIndex();
						int goalLevel = playScreen.getGoalLevel();
						closePanel();
						resetFlags();
						animVal = 0;
						panelView = new Menu();
						panelView.setup(1, 4, 3);
						panelView.setStyle(2);
						panelView.setItem(0, 1, firstLabel, null, 0);
						sb.append(score);
						panelView.setItem(1, 1, sb.toString(), null, 0);
						sb.delete(0, sb.length());
						panelView.setItem(2, 1, secondLabel, null, 0);
						sb.append(goalLevel);
						panelView.setItem(3, 1, sb.toString(), null, 0);
						sb.delete(0, sb.length());
						panelView.alignments = messageLayout4;
						centerPanel();
					} else {
						int score = playScreen.getStageIndex();
						int coins = playScreen.getCoins();
						int goalLevel = playScreen.getGoalLevel();
						closePanel();
						resetFlags();
						animVal = 0;
						panelView = new Menu();
						panelView.setup(1, 6, 3);
						panelView.setStyle(2);
						panelView.setItem(0, 1, firstLabel, null, 0);
						sb.append(score);
						panelView.setItem(1, 1, sb.toString(), null, 0);
						sb.delete(0, sb.length());
						panelView.setItem(2, 1, titleText, null, 0);
						sb.append(coins);
						panelView.setItem(3, 1, sb.toString(), null, 0);
						sb.delete(0, sb.length());
						panelView.setItem(4, 1, secondLabel, null, 0);
						sb.append(goalLevel);
						panelView.setItem(5, 1, sb.toString(), null, 0);
						sb.delete(0, sb.length());
						panelView.alignments = messageLayout5;
						centerPanel();
					}
				}
			}
			// Keys latched during the previous state are dropped so they cannot act in the new
			// one; soft keys are then set for the new state.
			keyFlagsReset();
			updateViewState();
			return 0;
		}
		// In the play states of each mode, fire is forwarded to the play screen instead of the
		// menus.
		if (mode == 1 && state == 1 || mode == 2 && state == 3
				|| mode == 0 && state == 42) {
			// Fire forwards to the play screen; clearing the flag only while fireHeld is true
			// consumes a tap once, and a held key then keeps firing until released.
			if ((keyFlags & 0x10) != 0) {
				playScreen.release();
				if (fireHeld) {
					fireHeld = false;
					keyFlags &= ~0x10;
				}
			}
		} else if (mode == 0) {
			if (state == 7 || state == 13 || state == 16) {
				// While the manager reports a lock, bits stay latched and are handled once it
				// clears.
				if (menuManager.getMenuLock() == 0) {
					if ((keyFlags & 4) != 0) {
						if (state == 7)
							menuManager.moveMenuCursor(1);
						else
							menuManager.moveModeCursor(1);
						if (upHeld) {
							upHeld = false;
							keyFlags &= ~0x4;
						}
					} else if ((keyFlags & 8) != 0) {
						if (state == 7)
							menuManager.moveMenuCursor(2);
						else
							menuManager.moveModeCursor(2);
						if (downHeld) {
							downHeld = false;
							keyFlags &= ~0x8;
						}
					} else if ((keyFlags & 1) != 0) {
						if (state == 7)
							menuManager.moveMenuCursor(3);
						else
							menuManager.moveModeCursor(3);
						if (leftHeld) {
							leftHeld = false;
							keyFlags &= ~0x1;
						}
					} else if ((keyFlags & 2) != 0) {
						if (state == 7)
							menuManager.moveMenuCursor(4);
						else
							menuManager.moveModeCursor(4);
						if (rightHeld) {
							rightHeld = false;
							keyFlags &= ~0x2;
						}
					} else if ((keyFlags & 0x10) != 0) {
						pendingAction = true;
						if (state == 7)
							skipSelect = true;
						if (fireHeld) {
							fireHeld = false;
							keyFlags &= ~0x10;
						}
					}
				}
			} else if (state == 14) {
				// On the single-player select screen up and down are consumed with no effect; only
				// left, right and fire act.
				if (menuManager.getSelectLock() == 0) {
					if ((keyFlags & 4) != 0) {
						if (upHeld) {
							upHeld = false;
							keyFlags &= ~0x4;
						}
					} else if ((keyFlags & 8) != 0) {
						if (downHeld) {
							downHeld = false;
							keyFlags &= ~0x8;
						}
					} else if ((keyFlags & 1) != 0) {
						menuManager.moveSingleCursor(3);
						if (leftHeld) {
							leftHeld = false;
							keyFlags &= ~0x1;
						}
					} else if ((keyFlags & 2) != 0) {
						menuManager.moveSingleCursor(4);
						if (rightHeld) {
							rightHeld = false;
							keyFlags &= ~0x2;
						}
					} else if ((keyFlags & 0x10) != 0) {
						pendingAction = true;
						if (fireHeld) {
							fireHeld = false;
							keyFlags &= ~0x10;
						}
					}
				}
			} else if (state == 15) {
				if (menuManager.getSelectLock() == 0) {
					if ((keyFlags & 4) != 0) {
						if (upHeld) {
							upHeld = false;
							keyFlags &= ~0x4;
						}
					} else if ((keyFlags & 8) != 0) {
						if (downHeld) {
							downHeld = false;
							keyFlags &= ~0x8;
						}
					} else if ((keyFlags & 1) != 0) {
						menuManager.moveDualCursor(3);
						if (leftHeld) {
							leftHeld = false;
							keyFlags &= ~0x1;
						}
					} else if ((keyFlags & 2) != 0) {
						menuManager.moveDualCursor(4);
						if (rightHeld) {
							rightHeld = false;
							keyFlags &= ~0x2;
						}
					} else if ((keyFlags & 0x10) != 0) {
						pendingAction = true;
						if (fireHeld) {
							fireHeld = false;
							keyFlags &= ~0x10;
						}
					}
				}
			} else if (state == 6) {
				// In the intro, fire counts only when the last platform command is 14, the command
				// that state 6 puts on its soft key.
				if ((keyFlags & 0x10) != 0) {
					if (Platform.getLastCommand() == 14)
						pendingAction = true;
					if (fireHeld) {
						fireHeld = false;
						keyFlags &= ~0x10;
					}
				}
			} else if (state == 44 && (keyFlags & 0x10) != 0) {
				// The mode-0 result panel accepts fire only for command 1, and the other modes'
				// result panel only for command 23.
				if (Platform.getLastCommand() == 1)
					pendingAction = true;
				if (fireHeld) {
					fireHeld = false;
					keyFlags &= ~0x10;
				}
			}
		} else if ((mode == 1 || mode == 2) && state == 44
				&& (keyFlags & 0x10) != 0) {
			if (Platform.getLastCommand() == 23)
				pendingAction = true;
			if (fireHeld) {
				fireHeld = false;
				keyFlags &= ~0x10;
			}
		}
		// Per mode: the play state (1, 3 or 42) runs until playScreen.update returns 0, then state
		// 43 keeps updating for 2000 more before moving to the result step (2, 4 or 44).
		if (mode == 1) {
			if (state == 1) {
				if (playScreen.update(delta) == 0) {
					nextState = 43;
					return 0;
				}
			} else if (state == 43) {
				playScreen.update(delta);
				menuActiveTime += delta;
				if (menuActiveTime >= 2000) {
					nextState = 2;
					return 0;
				}
			} else if (state == 44)
				playScreen.update(delta);
		} else if (mode == 2) {
			if (state == 3) {
				if (playScreen.update(delta) == 0) {
					nextState = 43;
					return 0;
				}
			} else if (state == 43) {
				playScreen.update(delta);
				menuActiveTime += delta;
				if (menuActiveTime >= 2000) {
					nextState = 4;
					return 0;
				}
			} else if (state == 44)
				playScreen.update(delta);
		} else if (mode == 0) {
			if (state == 42) {
				if (playScreen.update(delta) == 0) {
					nextState = 43;
					return 0;
				}
			} else if (state == 43) {
				playScreen.update(delta);
				menuActiveTime += delta;
				if (menuActiveTime >= 2000) {
					nextState = 44;
					return 0;
				}
			} else if (state == 44)
				playScreen.update(delta);
		}
		// The timer sprite animates only once less than 5000 remains and is held on frame 0 before
		// that.
		if (delta > 0 && (state == 1 || state == 3 || state == 42)) {
			if (playScreen.getTimeRemaining() < 5000)
				timerImage.advanceTime(delta);
			else
				timerImage.reset(0);
		}
		if (needsRefresh) {
			updateViewState();
			needsRefresh = false;
		}
		// A fire press sends the last platform command; otherwise the raw pendingKey is used as
		// the command.
		if (pendingKey != -1 || pendingAction) {
			int command;
			if (pendingAction) {
				pendingAction = false;
				command = Platform.getLastCommand();
			} else
				command = pendingKey;
			keyFlagsReset();
			// Command 9 is returned to the caller before any mode-specific handling.
			if (command == 9)
				return 1;
			if (mode == 0) {
				if (command == 14) {
					if (state == 6) {
						menuManager.confirmInGame();
						nextState = 38;
						return 0;
					}
				} else if (command == 0) {
					if (state == 14) {
						// On the single-player screen items 5 and 7 confirm and go to 13, and item
						// 8 opens the continue text (19) with 14 to return to.
						switch (menuManager.getSelectedItem()) {
						case 5:
							menuManager.confirmSelection();
							nextState = 13;
							return 0;
						case 7:
							menuManager.confirmSelection();
							nextState = 13;
							return 0;
						case 8:
							returnState = 14;
							nextState = 19;
							return 0;
						default:
							break;
						}
					} else if (state == 15) {
						switch (menuManager.getSelectedItem()) {
						case 6:
							menuManager.confirmSelection();
							nextState = 16;
							return 0;
						case 7:
							menuManager.confirmSelection();
							nextState = 16;
							return 0;
						case 8:
							returnState = 15;
							nextState = 19;
							return 0;
						case 9:
							nextState = 7;
							return 0;
						default:
							break;
						}
					}
				} else if (command == 42) {
					if (state == 7 && menuManager.canStartNormal()) {
						nextState = 8;
						return 0;
					}
					// Starting from state 13: the first start (stat 11 still 0) runs the tutorial
					// fade in 45, later starts go straight to play in 42.
					if (state == 13) {
						subMode = 0;
						menuManager.setDifficulty(0);
						returnState = 13;
						if (stats[11] == 0)
							nextState = 45;
						else
							nextState = 42;
						return 4;
					}
				} else if (command == 43) {
					if (state == 7 && menuManager.canStartDual()) {
						nextState = 15;
						return 0;
					}
				} else if (command == 44) {
					if (state == 16) {
						// The sub mode follows the active player; with neither active, subMode
						// keeps its previous value.
						if (menuManager.isPlayerOneActive()) {
							subMode = 1;
							menuManager.setDifficulty(1);
						} else if (menuManager.isPlayerTwoActive()) {
							subMode = 2;
							menuManager.setDifficulty(2);
						}
						returnState = 16;
						nextState = 42;
						return 4;
					}
				} else if (command == 45) {
					if (state == 13) {
						// Both selection screens open the restart text (20), remembering which
						// screen to return to.
						returnState = 14;
						nextState = 20;
						return 0;
					}
					if (state == 16) {
						returnState = 15;
						nextState = 20;
						return 0;
					}
				} else if (command == 5 && state == 15) {
					if (menuManager.getSelectedItem() == 9) {
						nextState = 7;
						return 0;
					}
				}
			}
		}
		// The animation step runs at most once per 16 of accumulated delta and is capped at 333:
		// two 10-unit calls give one step of 20, and a 500-unit stall gives 333.
		offset += delta;
		if (offset < 16)
			return 0;
		int step = offset;
		if (step > 333)
			step = 333;
		offset = 0;
		if (state == 45)
			menuManager.updateFade(step);
		if (mode == 0 && state >= 6 && state <= 41)
			menuManager.update(state, step);
		// A pending close or transition is completed before anything else in this step.
		if (closing)
			closeView();
		else if (transitioning)
			return finishTransition();
		if (state == 40)
			menuManager.animate(step);
		// State flow runs only with no panel open, or in the states where a panel coexists with
		// the menu flow (38, 26, paused 27, and 28 to 31).
		if (panelView == null
				|| panelView != null
				&& (state == 38 || state == 26 || paused && state == 27
						|| state == 28 || state == 29 || state == 30 || state == 31)) {
			if (mode == 1) {
				if (state == 2) {
					// Modes 1 and 2 submit their scores and save progress once, then show the
					// result in 44.
					sendMenuItems(reporter);
					playScreen.saveProgress();
					nextState = 44;
				}
			} else if (mode == 2) {
				if (state == 4) {
					sendMenuItems(reporter);
					playScreen.saveProgress();
					nextState = 44;
				}
			} else if (mode == 0) {
				// Shortcut keys from onKey: 6 reopens the menu, 0 to 2 jump to the dual result
				// with player 1 to 3 once the shortcut phase is 5, and 3 to 5 set the difficulty
				// from the selected item, pick slot 1 to 3 and go to state 18.
				if (Config.cheatUnlocked && menuManager.hasShortcut()) {
					menuManager.consumeShortcut();
					int shortcut = menuManager.getShortcut();
					if (shortcut == 6) {
						menuManager.setMenuOpen(true);
						menuManager.refreshMenu();
						return 0;
					}
					if (shortcut == 0 || shortcut == 1 || shortcut == 2) {
						if (menuManager.getShortcutPhase() == 5) {
							menuManager.resetShortcut();
							if (shortcut == 0)
								menuManager.selectPlayer(1);
							else if (shortcut == 1)
								menuManager.selectPlayer(2);
							else if (shortcut == 2)
								menuManager.selectPlayer(3);
							nextState = 24;
							return 0;
						}
					} else if (shortcut == 3 || shortcut == 4 || shortcut == 5) {
						switch (menuManager.getSelectedItem()) {
						case 5:
							subMode = 0;
							menuManager.setDifficulty(0);
							break;
						case 6:
							if (menuManager.isPlayerOneActive()) {
								subMode = 1;
								menuManager.setDifficulty(1);
								break;
							}
							if (menuManager.isPlayerTwoActive()) {
								subMode = 2;
								menuManager.setDifficulty(2);
							}
							break;
						case 7:
							subMode = 0;
							menuManager.setDifficulty(0);
							menuManager.enableExtraMode();
							break;
						default:
							break;
						}
						switch (menuManager.getShortcut()) {
						case 3:
							menuManager.selectSlot(1);
							break;
						case 4:
							menuManager.selectSlot(2);
							break;
						case 5:
							menuManager.selectSlot(3);
							break;
						default:
							break;
						}
						menuManager.setResultAvailable(true);
						returnState = state;
						nextState = 18;
						return 0;
					}
				}
				// A result of 2 from animate ends the current state's sequence; the chain below
				// then picks the next state.
				int animResult = menuManager.animate(step);
				if (state == 6) {
					if (menuManager.isIntroFinished())
						nextState = 38;
				} else if (state == 7 && skipSelect) {
					skipSelect = false;
					if (menuManager.isNormalLevelSelected())
						nextState = 39;
					else if (menuManager.isExtraLevelSelected())
						nextState = 40;
					else if (menuManager.isHighLevelSelected())
						nextState = 41;
				} else if (state == 26 && menuManager.isPopupVisible())
					closeMessage();
				else if (state == 31 && !closing && panelView != null
						&& menuManager.isPopupClosed()) {
					closing = true;
					closeView();
				}
				if (animResult == 2) {
					if (state == 8)
						nextState = 11;
					else if (state == 11) {
						menuManager.setContinueTarget(0);
						nextState = 37;
					} else if (state == 18) {
						// Coming from 13, 16, 22 or 23 without a password leads to password entry
						// (23) first.
						if ((returnState == 13 || returnState == 16
								|| returnState == 22 || returnState == 23)
								&& !menuManager.hasPassword()) {
							menuManager.setPasswordState(23);
							nextState = 23;
							return 0;
						}
						if (returnState == 13)
							nextState = 17;
						else if (returnState == 16) {
							returnState = 24;
							nextState = 17;
						} else if (returnState == 22) {
							returnState = 24;
							nextState = 17;
						} else if (returnState == 23) {
							if (menuManager.passwordAccepted) {
								returnState = 24;
								nextState = 17;
							} else {
								returnState = 13;
								nextState = 17;
							}
						}
					} else if (state == 22 || state == 23) {
						// Password states start a sub-mode-0 game; state 22 returns to 13 if it
						// was reached from 14, otherwise to 22.
						if (state == 22) {
							if (returnState == 14)
								returnState = 13;
							else
								returnState = 22;
						}
						if (state == 23)
							returnState = 23;
						subMode = 0;
						menuManager.setDifficulty(0);
						nextState = 42;
						return 4;
					} else if (state == 17) {
						// In a tournament an accepted password goes to the dual result, otherwise
						// the items are reset for state 27; outside a tournament the flow goes
						// back to returnState.
						if (menuManager.isTournament()) {
							if (menuManager.passwordAccepted)
								nextState = 24;
							else {
								menuManager.startDualItems();
								menuManager.resetItems();
								nextState = 27;
							}
						} else
							nextState = returnState;
					} else if (state == 21)
						nextState = 12;
					else if (state == 12)
						nextState = 24;
					else if (state == 37) {
						if (menuManager.isContinueReady()) {
							// Choice 0 returns to single-player selection; choice 4 ends the game
							// and shows the first pending one-time screen of 32, 33 and 34, or the
							// main menu.
							switch (menuManager.getContinueChoice()) {
							case 0:
								nextState = 14;
								menuManager.setContinueTarget(1);
								break;
							case 4:
								menuManager.gameActive = false;
								menuManager.setContinueTarget(-1);
								if (stats[14] == 0 && menuManager.hasUnlockedSetting())
									nextState = 32;
								else if (menuManager.hasSplash())
									nextState = 33;
								else if (menuManager.hasUpdate())
									nextState = 34;
								else
									nextState = 7;
								break;
							default:
								break;
							}
						}
					} else if (state != 35 && state != 36) {
						if (state == 26) {
							menuManager.resetItems();
							if (menuManager.isTournament())
								nextState = 27;
							else
								nextState = 28;
						} else if (state == 27) {
							// After a pause, items are consumed: 29 if a player is still active,
							// 30 if none is.
							if (paused) {
								menuManager.consumeItems();
								menuManager.gameActive = false;
								if (!menuManager.isPlayerOneActive()
										&& !menuManager.isPlayerTwoActive())
									nextState = 30;
								else
									nextState = 29;
							} else {
								returnState = 35;
								nextState = 14;
							}
						} else if (state == 28) {
							// Activity is read before consumeItems, so a player who loses active
							// status by it leads to 29.
							boolean playerOneWasActive = menuManager.isPlayerOneActive();
							boolean playerTwoWasActive = menuManager.isPlayerTwoActive();
							menuManager.consumeItems();
							menuManager.gameActive = false;
							if (playerOneWasActive && !menuManager.isPlayerOneActive())
								nextState = 29;
							else if (playerTwoWasActive && !menuManager.isPlayerTwoActive())
								nextState = 29;
							else
								nextState = 30;
						} else if (state == 29)
							nextState = 30;
						else if (state == 31 && panelView == null) {
							if (menuManager.isTournament()) {
								if (!menuManager.skipContinue) {
									menuManager.setContinueTarget(2);
									nextState = 37;
								} else {
									menuManager.skipContinue = false;
									menuManager.setContinueTarget(-1);
									nextState = 7;
								}
							} else {
								menuManager.gameActive = false;
								if (stats[14] == 0 && menuManager.hasUnlockedSetting())
									nextState = 32;
								else
									nextState = 7;
							}
						}
					} else {
						// State 35 reads returnState before the line below overwrites it with the
						// current state.
						if (state == 35)
							nextState = returnState;
						else if (state == 36) {
							if (stats[14] == 0 && menuManager.hasUnlockedSetting())
								nextState = 32;
							else if (menuManager.hasSplash())
								nextState = 33;
							else if (menuManager.hasUpdate())
								nextState = 34;
							else {
								if (menuManager.isTournament())
									menuManager.setContinueTarget(-1);
								nextState = 7;
							}
						}
						returnState = state;
					}
				}
			}
		}
		// The panel grows by step until animVal reaches 333, and fire jumps straight to full size.
		// On the first frame at 333 the frame animations are restarted and the panel commands are
		// set by updateViewState.
		if (panelView != null && messageView == null) {
			advanceAnimations(step);
			int previous = animVal;
			animVal += step;
			if ((keyFlags & 0x10) != 0)
				animVal = 333;
			if (animVal >= 333) {
				animVal = 333;
				if (previous < 333) {
					restartAnimations();
					updateViewState();
				}
				int[] is;
				// The panel returns a non-null result once a command is chosen; entry 0 must be 0
				// and entry 1 is the command, with 9 ignored here.
				if ((is = panelView.update(step)) != null && is[0] == 0
						&& is[1] != 9) {
					// The demo panel moves to the intro (6).
					if (state == 5) {
						returnCode = 6;
						transitioning = true;
						return finishTransition();
					}
					if (state == 38) {
						// A confirmed exit saves, counts the exit in stat 7 and returns to the
						// menu; otherwise the exit panel is shown again.
						if (menuManager.confirmExit()) {
							continueAvailable = true;
							// Settings are saved unless the trial is on (screen count 4).
							if (Platform.getTrialMenu().getScreenCount() != 4)
								host.saveSettings();
							incrementStat(7);
							// The intro is over: the next start goes straight to the menu.
							host.clearResumable();
							Config.pendingSave = true;
							returnCode = 7;
						} else
							returnCode = 38;
						transitioning = true;
						return finishTransition();
					}
					if (state == 39) {
						// Each level-text panel is counted in its own stat (8, 9 or 10) before
						// returning to the menu.
						incrementStat(8);
						returnCode = 7;
						transitioning = true;
						return finishTransition();
					}
					if (state == 40) {
						incrementStat(9);
						returnCode = 7;
						transitioning = true;
						return finishTransition();
					}
					if (state == 41) {
						incrementStat(10);
						returnCode = 7;
						transitioning = true;
						return finishTransition();
					}
					if (state == 45) {
						// Confirming the tutorial clears the stars, marks it seen and starts play;
						// otherwise it shows again.
						if (menuManager.confirmModeFade()) {
							playScreen.clearStars();
							incrementStat(11);
							returnCode = 42;
						} else
							returnCode = 45;
						transitioning = true;
						return finishTransition();
					}
					if (state == 46) {
						incrementStat(12);
						returnCode = 1;
						MainCanvas.needsRepaint = true;
						transitioning = true;
						return finishTransition();
					}
					if (state == 47) {
						incrementStat(13);
						returnCode = 3;
						MainCanvas.needsRepaint = true;
						transitioning = true;
						return finishTransition();
					}
					if (state == 32) {
						incrementStat(14);
						Config.pendingSave = true;
						if (menuManager.hasSplash())
							returnCode = 33;
						else if (menuManager.hasUpdate())
							returnCode = 34;
						else
							returnCode = 7;
						transitioning = true;
						return finishTransition();
					}
					if (state == 33) {
						if (menuManager.hasUpdate())
							returnCode = 34;
						else
							returnCode = 7;
						transitioning = true;
						return finishTransition();
					}
					if (state == 34) {
						returnCode = 7;
						transitioning = true;
						return finishTransition();
					}
					// From 30, state 31 is entered directly, without a transition.
					if (state == 30)
						nextState = 31;
					else {
						if (state == 19) {
							// Command 2 goes to password entry (21) and command 7 goes back to
							// returnState.
							if (is[1] == 2)
								returnCode = 21;
							else if (is[1] == 7)
								returnCode = returnState;
							transitioning = true;
							return finishTransition();
						}
						if (state == 20) {
							// Command 2 opens password state 22; returnState becomes 16 unless it
							// was 14, which state 22 maps back to 13.
							if (is[1] == 2) {
								if (returnState != 14)
									returnState = 16;
								returnCode = 22;
							} else if (is[1] == 7)
								returnCode = returnState;
							transitioning = true;
							return finishTransition();
						}
						if (state == 44) {
							if (mode != 1 && mode != 2) {
								if (mode == 0) {
									// For mode 0 the result is handed to the manager and update
									// returns action 3 with 18 as the next state.
									if (playScreen.isComplete()) {
										menuManager.setResultAvailable(true);
										menuManager.setResultLines(playScreen.getCoins());
										menuManager.setResultScore(playScreen.getRating());
									} else
										menuManager.setResultAvailable(false);
									action = 3;
									returnCode = 18;
									transitioning = true;
									return finishTransition();
								}
							} else {
								// Command 23 restarts the mode through stop() in finishTransition;
								// command 13 returns action 2.
								if (is[1] == 23) {
									restartRequested = true;
									transitioning = true;
									return finishTransition();
								}
								if (is[1] == 13) {
									action = 2;
									transitioning = true;
									return finishTransition();
								}
							}
						}
					}
				}
			}
		}
		// The message view grows like the panel; any chosen command counts here.
		if (messageView != null) {
			advanceAnimations(step);
			int previous = animVal;
			animVal += step;
			if ((keyFlags & 0x10) != 0)
				animVal = 333;
			if (animVal >= 333) {
				animVal = 333;
				if (previous < 333) {
					restartAnimations();
					updateViewState();
				}
				int[] is;
				if ((is = messageView.update(step)) != null && is[0] == 0) {
					if (state == 24) {
						// State 24 starts the dual game and stores 25 as returnCode; no transition
						// starts here, and the check at the end of update moves to 25.
						menuManager.startDualGame();
						returnCode = 25;
					} else if (state == 25) {
						continueAvailable = true;
						menuManager.resetItems();
						// With no winner both views close and the flow returns to the menu or, in
						// a tournament, to the continue screen; with a winner it goes on to 26.
						if (!menuManager.isPlayerOneWinner()
								&& !menuManager.isPlayerTwoWinner()) {
							transitioning = true;
							closeBoth = true;
							menuManager.gameActive = false;
							if (menuManager.getRound() <= 3)
								menuManager.resetRound();
							if (menuManager.isTournament()) {
								if (menuManager.skipContinue) {
									menuManager.skipContinue = false;
									menuManager.setContinueTarget(-1);
									returnCode = 7;
								} else {
									menuManager.setContinueTarget(2);
									returnCode = 37;
								}
							} else {
								menuManager.gameActive = false;
								returnCode = 7;
							}
							return finishTransition();
						}
						nextState = 26;
					}
				}
			}
		}
		// The dual result moves on once its view is fully open and the manager's animation reports
		// 2.
		if (state == 24 && animVal >= 333 && menuManager.animate(step) == 2)
			nextState = 25;
		return 0;
	}

	/**
	 * Centers the panel in 90% of the screen width and 80% of the height above the soft keys,
	 * without clamping the measured height.
	 */
	private void centerPanel() {
		int screenWidth = Platform.getScreenWidth();
		int available = Platform.getScreenHeight() - Platform.getSoftKeyHeight();
		int width = Platform.getScreenWidth() * 9 / 10;
		int maxHeight = (available << 3) / 10;
		int height = panelView.measure(width, maxHeight);
		panelView.layout(width, height, false);
		panelOffsetX = (screenWidth >> 1) - (width >> 1);
		panelOffsetY = (Platform.getScreenHeight() >> 1) - (height >> 1);
		AppMain.canvas.repaint();
	}

	/**
	 * Only state 31 closes its panel here; in other states the closing flag stays set.
	 */
	private void closeView() {
		if (state == 31) {
			closePanel();
			closing = false;
		}
	}

	/**
	 * Disposes the views, moves to returnCode and returns action; a requested restart rebuilds the
	 * play state and replaces nextState.
	 */
	private int finishTransition() {
		transitioning = false;
		if (closeBoth) {
			closeBoth = false;
			closePanel();
			closeMessage();
		} else
			closePanel();
		nextState = returnCode;
		// A restart rebuilds the play screen and calls stop(), which closes both views and
		// chooses a fresh nextState, replacing returnCode.
		if (restartRequested) {
			resetAndRefresh2();
			stop();
		}
		if (action != 0)
			return action;
		return 0;
	}

	/**
	 * Clears the transition flags and action and rewinds the background and frame-piece animations
	 * for a new view.
	 */
	private void resetFlags() {
		closing = false;
		transitioning = false;
		restartRequested = false;
		action = 0;
		if (background != null)
			background.setFrame(0, 1, false);
		if (frameSprites != null) {
			for (int index = 0; index < frameSprites.length; index++) {
				if (frameSprites[index] != null)
					frameSprites[index].setFrame(0, 1, false);
			}
		}
	}

	private void advanceAnimations(int delta) {
		if (background != null)
			background.advanceTime(delta);
		for (int index = 0; index < frameSprites.length; index++) {
			if (frameSprites[index] != null)
				frameSprites[index].advanceTime(delta);
		}
	}

	/**
	 * Moves every frame animation to its end position, so the frame shows its final look once the
	 * view is fully open.
	 */
	private void restartAnimations() {
		if (background != null)
			background.setPosition(background.getDuration());
		for (int index = 0; index < frameSprites.length; index++) {
			if (frameSprites[index] != null)
				frameSprites[index].setPosition(frameSprites[index].getDuration());
		}
	}

	/**
	 * The loading splash is a static sprite, so paint can draw it before any GameMenu exists.
	 */
	public static void showLoading() {
		splashSprite = new Sprite(ImageCache.openFrames(65805, true));
		splashSprite.setFrame(0, -1, false);
	}

	public static void updateLoading(int value) {
		if (splashSprite != null)
			splashSprite.advanceTime(value);
	}

	/**
	 * Returns true after drawing the splash centered on the screen, and false when no splash was
	 * created.
	 */
	public static boolean paint(Graphics graphics) {
		if (splashSprite != null) {
			splashSprite.renderAt(graphics, Platform.getScreenWidth() >> 1,
					Platform.getScreenHeight() >> 1);
			return true;
		}
		return false;
	}

	/**
	 * Draws in layers: solid background fill, mode and state content, popup background, panel
	 * frame and contents, dual score lines, then the popup overlay.
	 */
	public final void paintMenu(Graphics graphics) {
		int screenWidth = Platform.getScreenWidth();
		int screenHeight = Platform.getScreenHeight();
		Canvas2D painter = Platform.getCanvas();
		painter.reset();
		painter.setColor(16777215);
		painter.fillRect(0, 0, screenWidth, screenHeight);
		if (mode == 0) {
			if (state == 45) {
				playScreen.paint(graphics);
				// The tutorial shows one HUD part per fade step: 0 stars, 1 meter, 2 coins, 3
				// lives.
				switch (menuManager.getFadeStep()) {
				case 0:
					if (menuManager.isFadeVisible())
						playScreen.paintStars(graphics);
					break;
				case 1:
					if (menuManager.isFadeVisible())
						drawHeader(graphics);
					break;
				case 2:
					if (menuManager.isFadeVisible())
						drawScore(graphics);
					break;
				case 3:
					if (menuManager.isFadeVisible())
						drawLevel(graphics);
					break;
				default:
					break;
				}
			} else if (playScreen == null || state != 42 && state != 43 && state != 44)
				menuManager.paint(graphics);
			else {
				playScreen.paint(graphics);
				drawMenuContent(graphics);
				playScreen.paintHud(graphics);
			}
		} else {
			playScreen.paint(graphics);
			drawMenuContent(graphics);
			playScreen.paintHud(graphics);
		}
		if (mode == 0
				&& (state == 26 || paused && state == 27 || state == 28
						|| state == 29 || state == 30 || state == 31))
			menuManager.paintBackground(graphics);
		if (panelView != null && messageView == null) {
			int panelWidth = panelView.width;
			int panelHeight = panelView.height;
			// The frame grows with animVal: a 216-pixel panel at animVal 111 is drawn 72 pixels
			// wide.
			int visibleWidth = panelView.width * animVal / 333;
			int visibleHeight = panelView.height * animVal / 333;
			int x = panelOffsetX;
			int y = panelOffsetY;
			drawFrame(graphics, panelWidth, panelHeight, visibleWidth, visibleHeight);
			// Contents appear only at full size with no transition under way, and in states 26 to
			// 31 only while the popup is visible.
			if (animVal >= 333 && !transitioning
					&& (state < 26 || state > 31 || menuManager.isPopupVisible()))
				panelView.paint(graphics, x, y);
		}
		if (messageView != null) {
			drawFrame(graphics, messageView.width, messageView.height,
					messageView.width * animVal / 333,
					messageView.height * animVal / 333);
			if (animVal >= 333 && !transitioning)
				messageView.paint(graphics, panelOffsetX, panelOffsetY);
		}
		if (fitsScreen && (state == 24 || state == 25 || state == 26)
				&& messageView != null && animVal == 333) {
			int playerOneDelta = 0;
			int playerTwoDelta = 0;
			if (state == 24) {
				playerOneDelta = menuManager.getPlayerOneDelta();
				playerTwoDelta = menuManager.getPlayerTwoDelta();
			}
			int centerX = panelOffsetX + (messageView.width >> 1);
			int bottom = messageView.listTop + messageView.listPadding + messageView.viewHeight;
			int lineHeight = textFont.measureHeight();
			// four lines stacked above the bottom of the result panel
			int y = bottom - (lineHeight + 1) - (lineHeight + 1) - (lineHeight + 1)
					- (lineHeight + 1);
			y += 3;
			textFont.drawText(graphics, levelText, centerX, y, 17);
			y += lineHeight;
			if (state == 24) {
				if (playerOneDelta > 0)
					sb.append(NUM_PLUS);
				sb.append(playerOneDelta);
				textFont.drawText(graphics, sb.toString(), centerX, y, 17);
				sb.delete(0, sb.length());
			} else
				textFont.drawText(graphics, NUM_ZERO, centerX, y, 17);
			y += lineHeight;
			textFont.drawText(graphics, rowsText, centerX, y, 17);
			y += lineHeight;
			if (state == 24) {
				if (playerTwoDelta > 0)
					sb.append(NUM_PLUS);
				sb.append(playerTwoDelta);
				textFont.drawText(graphics, sb.toString(), centerX, y, 17);
				sb.delete(0, sb.length());
			} else
				textFont.drawText(graphics, NUM_ZERO, centerX, y, 17);
		}
		if (mode == 0
				&& (state == 26 || paused && state == 27 || state == 28
						|| state == 29 || state == 30 || state == 31))
			menuManager.paintOverlay(graphics, state);
	}

	/**
	 * Opens a one-row text panel whose size and position depend on state and on the manager's
	 * layout for that state.
	 */
	private void sendMenuItemsText(String text) {
		closePanel();
		resetFlags();
		animVal = 0;
		panelView = new Menu();
		panelView.setup(1, 1, 3);
		panelView.setStyle(2);
		panelView.setItem(0, 1, text, null, 0);
		int screenWidth = Platform.getScreenWidth();
		int screenHeight = Platform.getScreenHeight();
		int available = screenHeight - Platform.getSoftKeyHeight();
		int frameLeft = frameSprites[2].getOffsetX();
		int frameTop = frameSprites[0].getOffsetY();
		int width = Platform.getScreenWidth() * 9 / 10;
		int maxHeight = (available << 3) / 10 - frameTop;
		panelOffsetX = (screenWidth >> 1) - (width >> 1);
		// Exit layout 0 centers the panel in the free height minus the manager's padding.
		if (state == 38 && menuManager.getExitLayout() == 0) {
			int limit = maxHeight - menuManager.getExitPadding();
			int height = panelView.measure(width, limit);
			if (height > limit)
				height = limit;
			panelView.layout(width, height, false);
			panelOffsetY = (Platform.getScreenHeight() >> 1) - (height >> 1);
		} else if (state == 38 && menuManager.getExitLayout() == 2) {
			int header = menuManager.getHeaderHeight();
			int limit = available - Platform.getSoftKeyHeight() - header - frameTop;
			int height = panelView.measure(width, limit);
			if (height > limit)
				height = limit;
			panelView.layout(width, height, false);
			// A panel clamped to the limit is pinned just below the header; a shorter one is
			// centered in the space left, so limit 200 and height 120 give header + 40.
			if (height == limit)
				panelOffsetY = header + frameTop;
			else
				panelOffsetY = header + (limit - height >> 1);
		} else if (state == 38 && menuManager.getExitLayout() == 3) {
			// Exit layout 3 places the panel in the width right of the manager's side area, 2
			// pixels from the right edge and moved left by the left frame offset.
			int sideWidth = Platform.getScreenWidth() - menuManager.getSideWidth() - 4;
			int height = panelView.measure(sideWidth, maxHeight);
			if (height > maxHeight)
				height = maxHeight;
			panelView.layout(sideWidth, height, false);
			panelOffsetX = Platform.getScreenWidth() - 2 - sideWidth;
			panelOffsetX -= frameLeft;
			panelOffsetY = (Platform.getScreenHeight() >> 1) - (height >> 1);
		} else if (state == 45 && menuManager.getFadeStep() == 0) {
			// During the star step the panel sits below twice the star height so the stars stay
			// visible.
			int hudHeight = playScreen.getStarHeight();
			int limit = available - (hudHeight << 1);
			int height = panelView.measure(width, limit);
			if (height > limit)
				height = limit;
			panelView.layout(width, height, false);
			if (height == limit)
				panelOffsetY = hudHeight << 1;
			else
				panelOffsetY = (hudHeight << 1) + (limit - height >> 1);
		} else if (state == 45 && menuManager.getFadeStep() == 1) {
			// During the meter step the panel is narrowed and shifted right by the meter fill
			// width, leaving the meter uncovered.
			int narrowWidth = width - meterFillImage.getWidth();
			int height = panelView.measure(narrowWidth, maxHeight);
			if (height > maxHeight)
				height = maxHeight;
			panelView.layout(narrowWidth, height, false);
			panelOffsetX = (screenWidth >> 1) - (narrowWidth >> 1) + meterFillImage.getWidth();
			panelOffsetY = (Platform.getScreenHeight() >> 1) - (height >> 1);
		} else if (state == 46) {
			// The endless intro fits between the bottom of the coins sprite and the top of the
			// lives sprite.
			int top = Math.abs(coinsImage.getOffsetY()) + coinsImage.getHeight();
			int bottom = Platform.getScreenHeight() - livesImage.getOffsetY();
			int limit = bottom - top - ((frameTop << 1) + 4);
			int height = panelView.measure(width, limit);
			if (height > limit)
				height = limit;
			panelView.layout(width, height, false);
			panelOffsetY = top + (bottom - top - height) / 2;
		} else {
			int height = panelView.measure(width, maxHeight);
			if (height > maxHeight)
				height = maxHeight;
			panelView.layout(width, height, false);
			panelOffsetY = (Platform.getScreenHeight() >> 1) - (height >> 1);
			// During the lives step the panel is raised to end 2 pixels above the lives sprite:
			// offset 100, height 120, frame 8 and bottom 220 give 228, so it moves up by 10 to 90.
			if (state == 45 && menuManager.getFadeStep() == 3) {
				int bottom = Platform.getScreenHeight() - livesImage.getOffsetY();
				if (panelOffsetY + height + frameTop > bottom)
					panelOffsetY -= panelOffsetY + height + frameTop - bottom + 2;
			}
		}
		AppMain.canvas.repaint();
	}

	private void closePanel() {
		if (panelView != null) {
			panelView.dispose();
			panelView = null;
		}
	}

	private void closeMessage() {
		if (messageView != null) {
			messageView.dispose();
			messageView = null;
		}
	}

	/**
	 * Draws a frame of width by height centered within the full size at the panel offset: a tiled
	 * background clipped to the inner box, then the four edges clipped between the corners, then
	 * the corners. The caller's clip is restored.
	 */
	private void drawFrame(Graphics graphics, int fullWidth, int fullHeight,
			int width, int height) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int left = panelOffsetX + (fullWidth >> 1) - (width >> 1);
		int top = panelOffsetY + (fullHeight >> 1) - (height >> 1);
		graphics.setClip(left, top, width, height);
		int x = left;
		int y = top;
		if (background != null) {
			int tileWidth = background.getWidth();
			int tileHeight = background.getHeight();
			if (tileWidth > 0 && tileHeight > 0) {
				// x restarts at left after each row of tiles, so rows fill from the left edge.
				for (; y < top + height; y += tileHeight) {
					for (; x < left + width; x += tileWidth) {
						background.drawAt(x, y);
					}
					x = left;
				}
			}
		} else
			Menu.fillGradient(graphics, panelOffsetX, panelOffsetY, fullWidth,
					fullHeight, 11781073, 13689327, 1);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		boolean drewTop = false;
		boolean drewBottom = false;
		boolean drewLeft = false;
		boolean drewRight = false;
		int cornerWidth = frameSprites[4].getWidth();
		int cornerHeight = frameSprites[4].getHeight();
		int topWidth = frameSprites[0].getWidth();
		int topHeight = frameSprites[0].getHeight();
		// Each edge clip is shortened at both ends by the corner size less the corner offset, so
		// edges do not draw under the corners.
		graphics.setClip(left + (cornerWidth - frameSprites[4].getOffsetX()),
				top - frameSprites[0].getOffsetY(),
				width - 2 * (cornerWidth - frameSprites[4].getOffsetX()), topHeight);
		for (int i = 0; i < width; i += topWidth) {
			drewTop = true;
			frameSprites[0].drawAt(left + i, top);
		}
		int rightWidth = frameSprites[3].getWidth();
		int rightHeight = frameSprites[3].getHeight();
		graphics.setClip(left + width - frameSprites[3].getOffsetX(),
				top + (cornerHeight - frameSprites[5].getOffsetY()), rightWidth,
				height - 2 * (cornerHeight - frameSprites[5].getOffsetY()));
		for (int i = 0; i < height; i += rightHeight) {
			drewRight = true;
			frameSprites[3].drawAt(left + width, top + i);
		}
		int bottomCornerWidth = frameSprites[7].getWidth();
		int bottomWidth = frameSprites[1].getWidth();
		int bottomHeight = frameSprites[1].getHeight();
		graphics.setClip(left + (bottomCornerWidth - frameSprites[4].getOffsetX()),
				top + height,
				width - 2 * (bottomCornerWidth - frameSprites[4].getOffsetX()),
				bottomHeight);
		for (int i = 0; i < width; i += bottomWidth) {
			drewBottom = true;
			frameSprites[1].renderAt(graphics, left + i, top + height);
		}
		int leftCornerHeight = frameSprites[4].getHeight();
		int leftWidth = frameSprites[2].getWidth();
		int leftHeight = frameSprites[2].getHeight();
		graphics.setClip(left - frameSprites[2].getOffsetX(),
				top + (leftCornerHeight - frameSprites[4].getOffsetY()), leftWidth,
				height - 2 * (leftCornerHeight - frameSprites[4].getOffsetY()));
		for (int i = 0; i < height; i += leftHeight) {
			drewLeft = true;
			frameSprites[2].drawAt(left, top + i);
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		// Corners are drawn when any edge loop ran, that is, unless width and height are both 0.
		if (drewTop || drewBottom || drewLeft || drewRight) {
			frameSprites[4].drawAt(left, top);
			frameSprites[5].drawAt(left + width, top);
			frameSprites[7].drawAt(left + width, top + height);
			frameSprites[6].drawAt(left, top + height);
		}
	}

	/**
	 * Draws the in-game HUD: meter, coins, lives, the timer at the top right in play mode 2, and
	 * the stars in mode 0.
	 */
	private void drawMenuContent(Graphics graphics) {
		drawHeader(graphics);
		drawScore(graphics);
		drawLevel(graphics);
		int screenWidth = Platform.getScreenWidth();
		if (playScreen.getMode() == 2) {
			Glyph glyph = timerImage.getPart(0);
			int x = screenWidth + glyph.x;
			int y = glyph.y + (glyph.height >> 1) - (menuFont.measureHeight() >> 1);
			timerImage.renderAt(graphics, screenWidth, 0);
			menuFont.drawText(graphics, playScreen.getTimeText(), x, y, 20);
		}
		if (mode == 0)
			playScreen.paintStars(graphics);
	}

	/**
	 * Only mode 0 passes a difficulty; the other modes pass -1 for the plain meter base.
	 */
	private void drawHeader(Graphics graphics) {
		int speedIndex = playScreen.getDifficulty();
		int stageIndex = playScreen.getStageIndex();
		if (mode == 0)
			drawMeter(graphics, speedIndex, stageIndex);
		else if (mode == 1)
			drawMeter(graphics, -1, stageIndex);
		else if (mode == 2)
			drawMeter(graphics, -1, stageIndex);
	}

	private void drawMeter(Graphics graphics, int speedIndex, int filled) {
		int screenHeight = Platform.getScreenHeight();
		if (speedIndex == -1)
			plainBaseImage.renderAt(graphics, 0, screenHeight);
		else {
			bgImage.renderAt(graphics, 0, screenHeight);
			int y = screenHeight - bgImage.getOffsetY();
			// The meter is built from speedLevels[speedIndex] / 5 - 1 middle pieces stacked upward
			// with the icon on top, so 15 levels give 2 pieces.
			int segments = LevelTables.speedLevels[speedIndex] / 5 - 1;
			while (segments > 0) {
				meterMiddleImage.renderAt(graphics, 0, y);
				segments--;
				y -= meterMiddleImage.getHeight();
			}
			iconImage.renderAt(graphics, 0, y);
			Glyph glyph = bgImage.getPart(0);
			int barY = screenHeight + glyph.y;
			int segmentHeight = meterFillImage.getPart(0).height;
			// Filled cells go upward from the bar base: the first uses frame 0, the cell at index
			// levels - 1 frame 2, the others frame 1; 3 cells give frames 0, 1, 1.
			for (int i = 0; i < filled; i++) {
				if (i == 0)
					meterFillImage.reset(0);
				else if (i == LevelTables.speedLevels[speedIndex] - 1)
					meterFillImage.reset(2);
				else
					meterFillImage.reset(1);
				meterFillImage.renderAt(graphics, 0, barY);
				barY -= segmentHeight;
			}
		}
		Glyph label;
		// Mode 0 uses label part 1, the others part 0; the stage text is drawn right of the part
		// and centered on its height.
		if (mode != 1 && mode != 2)
			label = levelImage.getPart(1);
		else
			label = levelImage.getPart(0);
		int labelX = label.x + label.width;
		int labelY = screenHeight + label.y + (label.height >> 1)
				- (menuFont.measureHeight() >> 1);
		levelImage.renderAt(graphics, 0, screenHeight);
		menuFont.drawText(graphics, playScreen.getStageText(), labelX, labelY, 24);
	}

	/**
	 * Hidden while the play screen is in mode 2; glyph offsets are relative to the top-right
	 * corner where the sprite is drawn.
	 */
	private void drawScore(Graphics graphics) {
		int screenWidth = Platform.getScreenWidth();
		boolean visible = true;
		if (playScreen.getMode() == 2)
			visible = false;
		if (visible && coinsImage != null) {
			Glyph glyph = coinsImage.getPart(0);
			int x = screenWidth + glyph.x;
			int y = glyph.y + (glyph.height >> 1) - (menuFont.measureHeight() >> 1);
			coinsImage.renderAt(graphics, screenWidth, 0);
			menuFont.drawText(graphics, playScreen.getCoinsText(), x, y, 20);
		}
	}

	/**
	 * Same placement as the coins, but against the bottom-right corner.
	 */
	private void drawLevel(Graphics graphics) {
		int screenWidth = Platform.getScreenWidth();
		int screenHeight = Platform.getScreenHeight();
		boolean visible = true;
		if (playScreen.getMode() == 2)
			visible = false;
		if (visible && livesImage != null) {
			Glyph glyph = livesImage.getPart(0);
			int x = screenWidth + glyph.x;
			int y = screenHeight + glyph.y + (glyph.height >> 1)
					- (menuFont.measureHeight() >> 1);
			livesImage.renderAt(graphics, screenWidth, screenHeight);
			menuFont.drawText(graphics, playScreen.getLivesText(), x, y, 20);
		}
	}

	/**
	 * Any mode other than 0 resets subMode to 0.
	 */
	public static void setMode(int newMode) {
		mode = newMode;
		if (newMode != 0)
			subMode = 0;
	}

	public static int getMode() {
		return mode;
	}

	/**
	 * The index argument is not used.
	 */
	public static void resetSubMode(int index) {
		subMode = 0;
	}

	public static int getSubMode() {
		return subMode;
	}

	/**
	 * Input goes to an open view only when it is fully open (panel only outside states 24 and 25);
	 * otherwise game actions latch key bits, press (type 0) setting them and release (type 1)
	 * clearing them.
	 */
	public final void onKey(int keyCode, int type) {
		if (type == 3)
			pendingKey = keyCode;
		if (panelView != null && state != 24 && state != 25 && animVal == 333) {
			panelView.handleInput(keyCode, type);
			return;
		}
		if (messageView != null && animVal == 333) {
			messageView.handleInput(keyCode, type);
			return;
		}
		int gameKey = Platform.getGameAction(keyCode);
		if (type == 0) {
			switch (gameKey) {
			case 50:
				keyFlags |= 0x4;
				upHeld = true;
				break;
			case 52:
				keyFlags |= 0x1;
				leftHeld = true;
				break;
			case 53:
				keyFlags |= 0x10;
				fireHeld = true;
				break;
			case 54:
				keyFlags |= 0x2;
				rightHeld = true;
				break;
			case 56:
				keyFlags |= 0x8;
				downHeld = true;
				break;
			default:
				break;
			}
			// Shortcut keys by raw keyCode are read only with the cheat flag set, and act only in
			// the main menu, the two game selection screens and the play states.
			if (Config.cheatUnlocked) {
				if (state == 7) {
					switch (keyCode) {
					case 48:
						menuManager.pressShortcut(1);
						break;
					case 49:
						menuManager.pressShortcut(6);
						break;
					case 55:
						menuManager.pressShortcut(0);
						break;
					case 57:
						menuManager.pressShortcut(2);
						break;
					default:
						break;
					}
				} else if (state == 13 || state == 16) {
					switch (keyCode) {
					case 48:
						menuManager.pressShortcut(4);
						break;
					case 55:
						menuManager.pressShortcut(3);
						break;
					case 57:
						menuManager.pressShortcut(5);
						break;
					default:
						break;
					}
				} else if (state == 1 || state == 3 || state == 42) {
					if (keyCode == 48) {
						// Skipped when the stage index is 0.
						if (playScreen.getStageIndex() != 0)
							playScreen.placePerfect();
					}
				}
			}
		} else if (type == 1) {
			switch (gameKey) {
			case 50:
				// A release leaves the bit set if update has not consumed the press yet; update
				// clears it then.
				if (!upHeld)
					keyFlags &= ~0x4;
				break;
			case 52:
				if (!leftHeld)
					keyFlags &= ~0x1;
				break;
			case 53:
				if (!fireHeld)
					keyFlags &= ~0x10;
				break;
			case 54:
				if (!rightHeld)
					keyFlags &= ~0x2;
				break;
			case 56:
				if (!downHeld)
					keyFlags &= ~0x8;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Drops latched input and the pending level selection and asks for a soft-key refresh and a
	 * repaint.
	 */
	public final void resume() {
		keyFlagsReset();
		skipSelect = false;
		needsRefresh = true;
		AppMain.canvas.repaint();
	}

	/**
	 * Closes both views and chooses the first state of the mode: the mode 1 or 2 intro while it
	 * has not been seen, else play; for mode 0 the demo when a resumable game exists, else the
	 * menu.
	 */
	public final void stop() {
		continueAvailable = false;
		skipSelect = false;
		needsRefresh = true;
		keyFlagsReset();
		needsReset = true;
		closePanel();
		closeMessage();
		if (mode == 1) {
			if (stats[12] == 0)
				nextState = 46;
			else
				nextState = 1;
		} else if (mode == 2) {
			if (stats[13] == 0)
				nextState = 47;
			else
				nextState = 3;
		} else if (mode == 0) {
			menuManager.releaseDialogTexts();
			if (host.isResumable())
				nextState = 5;
			else
				nextState = 7;
			menuManager.startMenu();
		}
	}

	/**
	 * Mode 1 records its stage index and coins in tables 0 and 1, mode 2 its stage index in table
	 * 2.
	 */
	private void sendMenuItems(ScoreScreen reporter) {
		if (playScreen.getMode() == 1) {
			reporter.insertScore(0, new int[] { playScreen.getStageIndex() }, null);
			reporter.insertScore(1, new int[] { playScreen.getCoins() }, null);
		} else if (playScreen.getMode() == 2) {
			reporter.insertScore(2, new int[] { playScreen.getStageIndex() }, null);
		}
	}

	private void keyFlagsReset() {
		pendingKey = -1;
		keyFlags = 0;
		upHeld = false;
		downHeld = false;
		leftHeld = false;
		rightHeld = false;
		fireHeld = false;
		pendingAction = false;
	}

	/**
	 * Sets soft keys for the state; for a fully open panel the commands go into the view's command
	 * slots instead, while an opening view gets soft key 9.
	 */
	private void updateViewState() {
		Platform.clearSoftKeys();
		if (mode == 0) {
			switch (state) {
			case 5:
			case 32:
			case 33:
			case 34:
			case 38:
			case 39:
			case 40:
			case 41:
			case 44:
			case 45:
				if (animVal == 333) {
					panelView.commands[0] = 1;
					panelView.commands[1] = 9;
					panelView.refresh();
					return;
				}
				Platform.setSoftKey(9, 0);
				return;
			case 6:
				Platform.setSoftKey(14, 0);
				return;
			case 7:
			case 13:
			case 14:
			case 15:
			case 16:
				menuManager.updateSoftKeys();
				return;
			case 19:
			case 20:
				if (animVal == 333) {
					panelView.commands[0] = 2;
					panelView.commands[1] = 7;
					panelView.refresh();
					return;
				}
				Platform.setSoftKey(9, 0);
				return;
			case 24:
				if (animVal == 333) {
					// The dual result's message view gets its command only once fully open.
					messageView.commands[0] = 14;
					messageView.refresh();
				}
				return;
			case 25:
				// Without a winner the view offers command 1, otherwise command 12.
				if (!menuManager.isPlayerOneWinner() && !menuManager.isPlayerTwoWinner())
					messageView.commands[0] = 1;
				else
					messageView.commands[0] = 12;
				// keep the scroll position across the refresh
				messageView.savedScroll = messageView.scrollY;
				messageView.refresh();
				messageView.scrollY = messageView.savedScroll;
				return;
			case 30:
				panelView.commands[0] = 1;
				panelView.refresh();
				return;
			case 42:
				Platform.setSoftKey(9, 0);
				return;
			default:
				return;
			}
		} else if (mode == 1) {
			if (state == 46) {
				if (animVal == 333) {
					panelView.commands[0] = 1;
					panelView.commands[1] = 9;
					panelView.refresh();
					return;
				}
				Platform.setSoftKey(9, 0);
				return;
			}
			if (state == 44) {
				if (animVal == 333) {
					panelView.commands[0] = 23;
					panelView.commands[1] = 13;
					panelView.refresh();
					return;
				}
				Platform.setSoftKey(9, 0);
				return;
			}
			Platform.setSoftKey(9, 0);
			return;
		} else {
			if (mode != 2)
				return;
			if (state == 47) {
				if (animVal == 333) {
					panelView.commands[0] = 1;
					panelView.commands[1] = 9;
					panelView.refresh();
					return;
				}
				Platform.setSoftKey(9, 0);
				return;
			}
			if (state == 44) {
				if (animVal == 333) {
					panelView.commands[0] = 23;
					panelView.commands[1] = 13;
					panelView.refresh();
					return;
				}
				Platform.setSoftKey(9, 0);
				return;
			}
		}
		Platform.setSoftKey(9, 0);
	}

	/**
	 * Frees what handleMenuSelect loaded for dialogs; the final load step must run again before
	 * those states are used.
	 */
	public final void releaseAll() {
		demoText = null;
		continueText = null;
		restartText = null;
		quitText = null;
		levelText = null;
		rowsText = null;
		menuText = null;
		menuManager.releaseDialogTexts();
		elapsed = false;
	}

	/**
	 * Drops every text, the play screen and the HUD sprites, and releases asset groups 2 and 3
	 * loaded by the two load methods.
	 */
	public final void dispose() {
		titleText = null;
		firstLabel = null;
		secondLabel = null;
		subtitleText = null;
		thirdLabel = null;
		demoText = null;
		continueText = null;
		restartText = null;
		quitText = null;
		levelText = null;
		rowsText = null;
		endlessIntroText = null;
		timeAttackIntroText = null;
		if (menuManager != null) {
			menuManager.releaseGameTexts();
			menuManager.releaseDialogTexts();
		}
		if (playScreen != null) {
			playScreen.dispose();
			playScreen = null;
		}
		if (iconImage != null) {
			iconImage = null;
		}
		if (meterMiddleImage != null) {
			meterMiddleImage = null;
		}
		if (bgImage != null) {
			bgImage = null;
		}
		if (plainBaseImage != null) {
			plainBaseImage = null;
		}
		if (meterFillImage != null) {
			meterFillImage = null;
		}
		if (coinsImage != null) {
			coinsImage = null;
		}
		if (livesImage != null) {
			livesImage = null;
		}
		if (levelImage != null) {
			levelImage = null;
		}
		if (timerImage != null) {
			timerImage = null;
		}
		Assets.release(2);
		Assets.release(3);
	}

	private void initStats() {
		// Allocates only when no array exists yet, so loadStats reuses the array the constructor
		// made.
		if (stats == null) {
			stats = new int[23];
			for (int index = 0; index < 23; index++) {
				stats[index] = 0;
			}
		}
	}

	public final void incrementStat(int index) {
		// Ignores -1 and any index of 23 or more.
		if (index != -1 && index < 23) {
			stats[index]++;
		}
	}

	/**
	 * Keeps the larger of the stored value and the new one, under the same index check as
	 * incrementStat.
	 */
	public final void setStatMax(int arrayIndex, int value) {
		if (arrayIndex != -1 && arrayIndex < 23 && value > stats[arrayIndex]) {
			stats[arrayIndex] = value;
		}
	}

	public final int getStat(int index) {
		return stats[index];
	}

	/**
	 * Writes the 23 stats in index order, then the manager's data; loadStats reads them back in
	 * the same order.
	 */
	public final StreamBuffer saveStats(StreamBuffer out) {
		for (int index = 0; index < 23; index++)
			out.writeInt(stats[index]);
		return menuManager.save(out);
	}

	/**
	 * The read order must mirror saveStats exactly, or every later value shifts.
	 */
	public final StreamBuffer loadStats(StreamBuffer in) throws java.io.EOFException {
		initStats();
		for (int index = 0; index < 23; index++)
			stats[index] = in.readInt();
		return menuManager.load(in);
	}

	/**
	 * Zeroes every stat, so all one-time screens show again, and resets the manager's progress.
	 */
	public final void clearAll() {
		for (int index = 0; index < 23; index++)
			stats[index] = 0;
		menuManager.resetProgress();
	}

	/**
	 * A mode-0 start drops a round result the city has not taken in yet.
	 */
	public final void resetProgress() {
		menuManager.setResultAvailable(false);
	}

	/**
	 * A quit round counts for nothing; the caller then reloads the saved game.
	 */
	public final void discardProgress() {
		resetProgress();
	}

	/**
	 * The next, taller tower of mode 0; the other modes keep subMode 0.
	 */
	public static void nextStage() {
		// With three speed levels subMode stops at 2.
		if (mode == 0 && subMode < LevelTables.speedLevels.length - 1)
			subMode++;
	}

	/**
	 * There is one play layout: the combo bar sits at the top of the screen.
	 */
	public static int getLayout() {
		return 0;
	}
}
