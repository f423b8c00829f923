/*
 * Drives the game's screens. handleKey advances the screen whose id it is given and returns a code
 * to the caller. paintScreen and paintOverlay draw that screen, and handlePointer routes input to
 * it; each of these switches on the same screen ids and hands off to the splash sprites, the
 * LinkBanner statics, the story screen, the score screen or the GameMenu controller. enterScreen
 * records the entered menu as scene and picks music through applyScreenMode, which remembers
 * lastCommand so that a screen sharing the current music does not restart it. Progress lives in
 * the gamedata record: it is written on the tick after pendingSave is set and read back by
 * loadGame, while the settings record holds the district, music flag and sound flag. onLoadStep
 * and onUnloadStep create and free fonts, splash sprites and asset groups step by step, so the
 * splash screens need their sprites loaded before they are ticked or painted.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The "Config" class controls the flow of the game.
 */
public final class Config {

    /**
     * True after startNewGame, or when the loaded gamedata record says so; it is persisted as the
     * first boolean of that record.
     */
    public final boolean isResumable() {
        return resumable;
    }
    
    /**
     * Only the in-memory flag changes; the saved copy follows on the next gamedata write triggered
     * by pendingSave.
     */
    public final void clearResumable() {
        resumable = false;
    }
    
    /**
     * Receives onEnter with the chosen district index, both from the saved settings in the
     * constructor and from menu actions 24 and 28.
     */
    private DCDistrict district;

    /**
     * Built in load step 0 of id 0 and given to main menu slot 1 by setItem; onUnloadStep for id 0
     * sets it back to null.
     */
    private TextFont alternateFont;
    private Sprite firstSplash;
    private Sprite loadingBar;
    /**
     * Static, yet assigned through the constructor, so each new Config replaces the value every
     * instance sees.
     */
    public static TextFont highlightFont;
    private static TextFont bodyFont;
    private GameMenu controller;
    private ScoreScreen scoreScreen;
    private Sprite secondSplash;
    private TextFont fontLabel;
    private TrialMenu storyScreen;
    /**
     * Guards the one-time build of alternateFont; while it is false, getSlotCount reports one
     * extra slot for menu 0.
     */
    private boolean loaded;
    /**
     * Saved as the second byte of the settings record; it decides which of main menu slots 1 and 6
     * isAllowed shows.
     */
    private boolean musicOn;
    private boolean resumable;
    /**
     * Set when a round ends or on action 16; onUnloadStep for id 2 releases controller resources
     * only while it is set.
     */
    private boolean hasPlayed;
    /**
     * The last action given to enterScreen; handleKey replays it through applyScreenMode when
     * needsRefresh is set.
     */
    private int lastKey;
    /**
     * The last screen type given to enterScreen; applyScreenMode checks it for 29 to keep the
     * music after a link was opened.
     */
    private int lastMode;
    /**
     * Both asset flags decide whether getProgress reports the controller's counts and whether
     * onCancel frees the assets for screens 33 and 44.
     */
    private static boolean loadPlayAssets;
    private static boolean loadCampaignAssets;
    /**
     * Latched by taps in handlePointer and consumed on the next handleKey tick of a splash screen.
     */
    private boolean pendingTap;
    /**
     * canSave and canContinue are fixed in the constructor from the story and score screens, and
     * they gate options 46 and 48 and load steps 0 and 1 of id 3.
     */
    private boolean canSave;
    private boolean canContinue;
    private boolean suppressBack;  // set once a link has been opened from the link screen
    /**
     * Makes the next handleKey call return 0 without doing anything else.
     */
    private boolean skipNextKey;
    /**
     * True when platform property 5 exists; it gates main menu slots 1 and 6.
     */
    private boolean hasSettings;
    /**
     * Set when the story screen starts with four screens or ends a tick with result 4; getLabel
     * then swaps slot 0 of type 2 for text 19.
     */
    private boolean pageHidden = false;
    /**
     * -1 means no district has been chosen yet, which enables option 45; saveSettings writes it as
     * a single byte.
     */
    private int districtIndex = -1;

    /**
     * Set by markBackPending and handled once at the start of the next handleKey call.
     */
    private boolean pendingBack;

    /**
     * -1 means applyScreenMode has no command on record, so the next mapped screen always starts
     * its music.
     */
    private int lastCommand = -1;

    /**
     * hintNode and hintTimer hold the popup from showHint; the timer is decremented by delta in
     * handleKey and the popup is disposed when it reaches 0.
     */
    private Menu hintNode;
    private int hintTimer;
    /**
     * Compared against the last ten game actions from screen 0; no element is 0, so history slots
     * that were never written cannot produce a match.
     */
    private static final int[] CHEAT_SEQUENCE = {55, 56, 54, 51, 50, 50, 52, 51, 50, 56};
    /**
     * A ring buffer created on first use; keyIndex counts every recorded action and picks the slot
     * to overwrite.
     */
    private int[] keyHistory;
    private int keyIndex;
    public static boolean cheatUnlocked;
    /**
     * Read and cleared at the start of handleKey; setting it from anywhere makes the next tick
     * write the gamedata record.
     */
    public static boolean pendingSave;
    /**
     * needsRefresh and forceRefresh are set together by menu action 12, making the next tick
     * replay the screen music even when the command has not changed.
     */
    public static boolean needsRefresh;
    private static boolean forceRefresh;

    /**
     * Set by enterScreen action 33 and cleared by actions 0, 3, 9 and 43; while set, handleKey
     * does not itself raise AppMain.inputBlocked.
     */
    private boolean inputPaused;

    /**
     * A selection that enterScreen applies once to the next node entered with action 0 or 43
     * (except type 29); -1 means nothing is queued.
     */
    private int queuedSound = -1;

    /**
     * Clearing lastCommand here makes the applyScreenMode call in the next handleKey restart the
     * music even if the screen's command is unchanged.
     */
    public final void markBackPending() {
        pendingBack = true;
        lastCommand = -1;
    }

    /**
     * Advances the screen with id key by delta time and returns a code to the caller. It returns 0
     * only when an input skip was pending, -1 to stay on the screen, and -2, -3 or fixed ids such
     * as 7, 9, 17 and 18 to leave it.
     */
    public final int handleKey(int key, int delta) {
        if (!inputPaused) {
            // Screens 28 and 29 set inputBlocked again further down, whatever inputPaused says.
            AppMain.inputBlocked = true;
        }
        // The skip consumes the whole tick, including any pending save, which waits until the next
        // call.
        if (skipNextKey) {
            skipNextKey = false;
            return 0;
        }
        if (pendingSave) {
            // The save is skipped while the story screen reports four screens or once
            // cheatUnlocked is set.
            if (Platform.getTrialMenu().getScreenCount() != 4
                    && !cheatUnlocked) {
                // Written in the order loadGame reads it: the resumable flag, then the Transform
                // state, then the controller's stats, each writer taking the buffer the previous
                // one returned.
                StreamBuffer stream = StreamBuffer.forWriting();
                stream.writeBoolean(resumable);
                StreamBuffer transform = Transform.getInstance().writeTo(stream);
                StreamBuffer data = controller.saveStats(transform);

                Platform.saveRecord("gamedata", data, 0);
            }
            // The flag is cleared even when the write was skipped, so a skipped save is dropped
            // rather than retried.
            pendingSave = false;
        }
        if (pendingBack) {
            pendingBack = false;
            // For screens 33 and 44 a pending back immediately returns 7 or 18 with no music
            // change; any other screen restarts its music, because markBackPending cleared
            // lastCommand.
            if (key == 33) {
                return 7;
            }
            if (key == 44) {
                return 18;
            }
            applyScreenMode(key);
        }
        // lastKey is the action from the latest enterScreen, so the music of the screen last
        // entered is replayed, and forceRefresh makes that happen even for an unchanged command.
        if (needsRefresh) {
            applyScreenMode(lastKey);
            needsRefresh = false;
        }
        int action = 0;
        switch (key) {
            case 25:
            case 42:
            case 43:
                // Screens 25, 42 and 43 share firstSplash. It advances until it finishes or a tap
                // arrives, then -2 is returned and the tap is consumed, so load step 0 of id 4
                // must have created the sprite.
                if (!pendingTap && !firstSplash.isFinished()) {
                    firstSplash.advanceTime(delta);
                } else {
                    pendingTap = false;
                    return -2;
                }
                break;
            case 26:
                if (pendingTap) {
                    pendingTap = false;
                    return -2;
                } else {
                    // Screen 26 does the same with secondSplash, created in load step 1 of id 4,
                    // but checks the tap before the finished state.
                    if (secondSplash.isFinished()) {
                        return -2;
                    } else {
                        secondSplash.advanceTime(delta);
                        break;
                    }
                }
            case 27:
                GameMenu.updateLoading(delta);
                // Score screen 27 returns -3 as soon as takeAction reports any non-zero action;
                // screens 34 and 37 run the same steps below but return -2.
                action = scoreScreen.takeAction(delta);
                if (action != 0) {
                    return -3;
                }
                break;
            case 28:
            case 29:
                {
                    GameMenu.updateLoading(delta);
                    AppMain.inputBlocked = true;
                    // advance the link screen; a non-zero outcome closes it (1 = link opened)
                    int outcome = 0;
                    // elapsed only grows here and drives the arrow bounce in paintScreen.
                    LinkBanner.elapsed += delta;
                    int result;
                    // With no links at all the screen closes at once with result 2, which also
                    // clears suppressBack.
                    if (LinkBanner.links.length == 0) {
                        result = 2;
                    } else {
                        // LinkBanner.page names the page that should be on screen: an index into
                        // pages, -1 for the error page after a failed open, or -2 for the no-link
                        // page.
                        Menu page = null;
                        if (LinkBanner.page >= 0) {
                            page = LinkBanner.pages[LinkBanner.page];
                        } else if (LinkBanner.page == -1) {
                            page = LinkBanner.errorPage;
                        } else if (LinkBanner.page == -2) {
                            page = LinkBanner.noLinkPage;
                        }
                        // A page is updated only once it is already current. When page has
                        // changed, for example through the arrow keys in handlePointer, this tick
                        // only makes it current, records shownPage and activates it.
                        if (LinkBanner.current != null && LinkBanner.current == page) {
                            int[] command;
                            if ((command = LinkBanner.current.update(delta)) != null) {
                                // On the error or no-link page any command acts. From the no-link
                                // page it returns to the link page saved in returnPage; from the
                                // error page it closes the screen with outcome 2.
                                if (LinkBanner.shownPage < 0) {
                                    if (LinkBanner.shownPage == -2) {
                                        LinkBanner.page = LinkBanner.returnPage;
                                    } else {
                                        outcome = 2;
                                    }
                                } else if (command[1] == LinkBanner.confirmCommand) {
                                    // A confirmed "nolink" entry shows the no-link page and
                                    // remembers the page to come back to. Any other entry goes to
                                    // AppMain.openUrl: success closes with outcome 1, failure
                                    // switches to the error page.
                                    if ((LinkBanner.selectedLink = LinkBanner.links[LinkBanner.shownPage]).equals("nolink")) {
                                        LinkBanner.returnPage = LinkBanner.shownPage;
                                        LinkBanner.page = -2;
                                    } else {
                                        boolean opened = AppMain.openUrl(LinkBanner.selectedLink);
                                        if (opened) {
                                            outcome = 1;
                                        } else {
                                            LinkBanner.page = -1;
                                        }
                                    }
                                } else {
                                    // Any command other than confirm on a link page closes the
                                    // screen with outcome 2.
                                    outcome = 2;
                                }
                            }
                        } else {
                            LinkBanner.shownPage = LinkBanner.page;
                            LinkBanner.current = page;
                            page.activate();
                        }
                        // Closing resets both page indices to 0 and drops every page, both arrow
                        // images and the current page, so LinkBanner must be set up again before
                        // the screen is shown next.
                        if (outcome != 0) {
                            LinkBanner.shownPage = 0;
                            LinkBanner.page = 0;
                            Platform.releaseBanner();
                            LinkBanner.current = null;
                            LinkBanner.pages = null;
                            LinkBanner.errorPage = null;
                            LinkBanner.noLinkPage = null;
                            LinkBanner.leftArrow = null;
                            LinkBanner.rightArrow = null;
                        }
                        result = outcome;
                    }
                    if (result != 0) {
                        // Only outcome 1 (a link was opened) sets suppressBack; outcome 2 clears
                        // it, which lets music change again around screen 29.
                        suppressBack = result == 1;
                        return -3;
                    }
                }
                break;
            case 30:
            case 31:
            case 32:
            case 35:
            case 36:
                {
                    // A story screen is left on any non-zero tick result; result 4 also sets
                    // pageHidden. Screen 32 returns -3 and the others return -2.
                    int result = storyScreen.tick(delta);
                    if (result != 0) {
                        pageHidden = result == 4;
                        if (key == 32) {
                            return -3;
                        } else {
                            return -2;
                        }
                    }
                }
                break;
            case 44:
                {
                    // Result 0 returns -1 at once and skips the hint countdown; 1 becomes 18 and 4
                    // becomes 17; any other result reaches the common -1 return.
                    int result = controller.update(delta, scoreScreen);
                    if (result == 0) {
                        return -1;
                    } else if (result == 1) {
                        return 18;
                    } else {
                        if (result == 4) {
                            return 17;
                        }
                    }
                }
                break;
            case 33:
                {
                    // Results 0 to 3 each return directly. Result 2 ends a round: it marks
                    // hasPlayed so onUnloadStep 2 releases the controller, and in mode 1 it queues
                    // a save for the next tick.
                    int result = controller.update(delta, scoreScreen);
                    if (result == 0) {
                        return -1;
                    } else if (result == 1) {
                        return 7;
                    } else if (result == 3) {
                        return 9;
                    } else if (result == 2) {
                        hasPlayed = true;
                        if (GameMenu.getMode() == 1) {
                            pendingSave = true;
                        }
                        return -2;
                    }
                }
                // other results fall through
            case 34:
            case 37:
                GameMenu.updateLoading(delta);
                action = scoreScreen.takeAction(delta);
                if (action != 0) {
                    return -2;
                }
                break;
        }
        // The hint counts down only on ticks that reach this point; once it expires the menu is
        // disposed and paintOverlay stops drawing it.
        if (hintTimer > 0) {
            hintTimer -= delta;
            if (hintTimer <= 0 && hintNode != null) {
                hintNode.dispose();
                hintNode = null;
            }
        }
        return -1;
    }

    /**
     * The platform canvas is pointed at g before anything is drawn; screen ids without a case draw
     * nothing.
     */
    public final void paintScreen(int screen, Graphics g) {
        Canvas2D canvas = Platform.getCanvas();
        canvas.setTarget(g);
        switch (screen) {
            case 25: // 0x19
                canvas.setColor(0xffffff);
                canvas.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
                // Each splash is drawn at the screen centre over a white fill, with width and
                // height halved by the shift.
                firstSplash.drawAt(Platform.getScreenWidth() >> 1, Platform.getScreenHeight() >> 1);
                break;
            case 26: // 0x1a
                canvas = Platform.getCanvas();
                canvas.setColor(0xffffff);
                canvas.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
                secondSplash.drawAt(Platform.getScreenWidth() >> 1, Platform.getScreenHeight() >> 1);
                break;
            case 38: // '&'
            case 39: // '''
            case 40: // '('
            case 41: // ')'
                canvas.setColor(0);
                canvas.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
                break;
            case 27: // '\033'
            case 34: // '"'
            case 37: // '%'
                paintBackground(g);
                scoreScreen.paint(g);
                break;
            case 28: // '\034'
            case 29: // '\035'
                paintBackground(g);
                // A negative shownPage means the error page (-1) or the no-link page (-2) is up;
                // these are drawn at the origin without arrows.
                if (LinkBanner.shownPage < 0) {
                    if (LinkBanner.shownPage == -1) {
                        LinkBanner.errorPage.paint(g, 0, 0);
                    }
                    if (LinkBanner.shownPage == -2) {
                        LinkBanner.noLinkPage.paint(g, 0, 0);
                    }
                    break;
                }
                if (LinkBanner.current != null) {
                    int offset = 0;
                    // With more than one page, the page content is shifted right by the arrow
                    // width plus 5 pixels to leave room for the left arrow.
                    if (LinkBanner.pageCount > 1) {
                        offset = LinkBanner.rightArrow.getWidth() + 5;
                    }
                    LinkBanner.current.paint(g, offset, 0);
                    if (LinkBanner.shownPage > -1 && LinkBanner.pageCount > 1) {
                        // the page arrows bounce by up to 4 pixels
                        int bounce = LinkBanner.elapsed / 120 % 5;
                        // Example: elapsed 360 gives 360 / 120 = 3 and 3 % 5 = 3, so the left
                        // arrow sits at x 2 and the right arrow at width - 2. The offset cycles
                        // through 0 to 4 every 600 units of elapsed.
                        g.drawImage(LinkBanner.leftArrow, 5 - bounce, Platform.getScreenHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                        g.drawImage(LinkBanner.rightArrow, Platform.getScreenWidth() - 5 + bounce, Platform.getScreenHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
                    }
                }
                break;
            case 30: // '\036'
            case 31: // '\037'
            case 32: // ' '
            case 35: // '#'
            case 36: // '$'
            case 42: // '*'
            case 43: // '+'
                paintBackground(g);
                // Screens 42 and 43 also draw the story page here, but only while the story screen
                // is enabled and has a current page.
                if (storyScreen.enabled && storyScreen.currentScreen != null) {
                    storyScreen.currentScreen.paint(g, 0, 0);
                }
                break;
            case 33: // '!'
            case 44: // ','
                controller.paintMenu(g);
                break;
        }
    }

    /**
     * Uses GameMenu.paint when it reports having drawn; otherwise it clears to white so no
     * previous frame shows through.
     */
    private static void paintBackground(Graphics g) {
        if (!GameMenu.paint(g)) {
            Canvas2D canvas = Platform.getCanvas();
            canvas.setColor(0xffffff);
            canvas.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
        }
    }

    /**
     * type is the current screen id and x a key code mapped with Platform.getGameAction. y is an
     * event kind compared against 0 and 3, and index matters only for screens routed to
     * controller.onKey.
     */
    public final void handlePointer(int type, int x, int y, int index) {
        int key = Platform.getGameAction(x);
        // Only the splash screens use isTap: either event kind 0 with game action 53, or event
        // kind 3 whose key action is 0.
        boolean isTap = (y == 0 && key == 53) || (y == 3 && Platform.getKeyAction(x) == 0);
        switch (type) {
            case 0:
                // Actions are recorded only on screen 0, only for kind-0 events, and only when
                // platform property 16 exists.
                if (y == 0 && Platform.getProperty(16) != null) {
                    if (keyHistory == null) {
                        keyHistory = new int[CHEAT_SEQUENCE.length];
                    }
                    // The newest action goes into slot keyIndex mod 10, and the loop starts at the
                    // slot after it, so the last ten actions are compared oldest first. Example:
                    // on the tenth action keyIndex is 9, the write lands in slot 9 and the
                    // comparison starts at slot 0.
                    keyHistory[keyIndex % CHEAT_SEQUENCE.length] = key;
                    int mismatch = 0;
                    for (int i = 0; i < CHEAT_SEQUENCE.length && mismatch == 0; i++) {
                        if (keyHistory[(keyIndex + i + 1) % CHEAT_SEQUENCE.length] != CHEAT_SEQUENCE[i]) {
                            mismatch = 1;
                        }
                    }
                    // A match sets cheatUnlocked, which from then on stops gamedata saves in
                    // handleKey, and shows string 20 for 2000 units of delta.
                    if (mismatch == 0) {
                        cheatUnlocked = true;
                        showHint(2000);
                    }
                    // keyIndex is advanced after the check, so the next write overwrites the
                    // oldest action.
                    keyIndex++;
                }
                break;
            case 7:
                if (y == 0 && (key == 50 || key == 56)) {
                    // scene is the menu last passed to enterScreen. Its selected index picks a
                    // district, and the text table in column 1 of that row is loaded.
                    int index2 = scene.selectedIndex;
                    Platform.loadTexts(Platform.getDistricts()[index2][1]);
                    break;
                }
                break;
            case 25:
            case 26:
                // Taps are only latched here; the next handleKey tick of a splash screen consumes
                // pendingTap.
                if (isTap) {
                    pendingTap = true;
                }
                break;
            case 27:
            case 34:
            case 37:
                scoreScreen.onKeyEvent(x, y);
                break;
            case 28:
            case 29:
                // Paging happens only on link pages (shownPage >= 0) and wraps at both ends: left
                // from page 0 goes to the last page, right from the last page goes to 0. handleKey
                // picks up the new index on its next tick.
                if (LinkBanner.current != null) {
                    if (LinkBanner.pages != null) {
                        int navKey = 0;
                        if (y == 0) {
                            navKey = Platform.getGameAction(x);
                        }
                        // keys 4 and 6 page through the links
                        if (LinkBanner.shownPage >= 0) {
                            if (navKey == 52) {
                                if (--LinkBanner.page < 0) {
                                    LinkBanner.page = LinkBanner.pages.length - 1;
                                }
                            } else if (navKey == 54 && ++LinkBanner.page > LinkBanner.pages.length - 1) {
                                LinkBanner.page = 0;
                            }
                        }
                    }
                    // The event is still passed to the page that was current before paging, so
                    // that page may act on it as well.
                    LinkBanner.current.handleInput(x, y);
                }
                break;
            case 30:
            case 31:
            case 32:
            case 35:
            case 36:
                {
                    // Input is ignored once the story screen reports done.
                    if (storyScreen.enabled
                            && !storyScreen.done) {
                        if (storyScreen.currentScreen != null) {
                            storyScreen.currentScreen.handleInput(x, y);
                        }
                    }
                }
                break;
            case 33:
            case 38:
            case 39:
            case 40:
            case 44:
                // Controller screens act only on events with index 0.
                if (index == 0) {
                    controller.onKey(x, y);
                }
                break;
        }
    }

    /**
     * Builds a one-item menu showing string 20, sized to three quarters of the screen width and of
     * the height minus the soft-key bar, and centred. Example: a 240x320 screen with a 20-pixel
     * bar gives w 180, h 220, x 30, y 50.
     */
    private void showHint(int durationMs) {
        hintTimer = durationMs;
        hintNode = new Menu();
        hintNode.setup(1, 1, 3);
        hintNode.setItem(0, 1, Platform.getString(20), null, -1);
        int textStyle = 1;
        hintNode.itemFrames[0] = textStyle;
        hintNode.setStyle(4);
        int w = Platform.getScreenWidth() - (Platform.getScreenWidth() >> 2);
        int h = Platform.getScreenHeight() - (Platform.getScreenHeight() >> 2) - Platform.getSoftKeyHeight();
        int x = (Platform.getScreenWidth() - w) >> 1;
        int y = (Platform.getScreenHeight() - h) >> 1;
        hintNode.setBounds(x, y, w, h);
    }

    /**
     * Called with the screen type being entered, an action id and the menu node. The action sets
     * input pausing and item selection, type 3 saves settings, and the music is picked by action.
     */
    public final void enterScreen(int type, int action, Menu node) {
        switch (action) {
            case 41:
                // Action 41 only raises the destroy flag; the rest of the method still runs.
                AppMain.instance.destroyRequested = true;
                break;
            case 0:
            case 43:
                inputPaused = false;
                // Entering type 29 preselects item 6; for other types a queued selection, if any,
                // is applied once and then cleared.
                if (type == 29) {
                    node.select(6);
                } else {
                    if (queuedSound != -1) {
                        node.select(queuedSound);
                        queuedSound = -1;
                    }
                }
                break;
            case 3:
            case 9:
                inputPaused = false;
                break;
            case 33:
                inputPaused = true;
                break;
        }
        if (type == 3) {
            saveSettings();
        }
        // The score menu after a round shows its Back soft key again, as screen 27 does on loading.
        if (type == 34 || type == 37) {
            scoreScreen.setMode(0);
        }
        lastMode = type;
        // Music is left alone when entering type 29 after a link was opened; applyScreenMode
        // repeats this check using lastMode.
        if (!suppressBack || type != 29) {
            applyScreenMode(action);
        }
        // scene must be set here before onMenuAction or handlePointer reads its selectedIndex or
        // itemStates.
        scene = node;
        lastKey = action;
    }

    /**
     * The node from the latest enterScreen call; it is null until the first call.
     */
    private Menu scene;

    /**
     * Called when the user activates a menu item.
     */
    public final void onMenuAction(int action) {
        switch (action) {
            case 2:
                // musicOn is stored by the next saveSettings call, not here.
                musicOn = true;
                break;
            case 4:
                // A new campaign resets progress and marks both asset groups as needed, which
                // getProgress and onCancel check for screens 44 and 33.
                GameMenu.setMode(0);
                controller.resetProgress();
                controller.stop();
                loadCampaignAssets = true;
                loadPlayAssets = true;
                return;
            case 5:
                // Modes 1 and 2 reset the sub-mode and mark only the play assets as needed.
                GameMenu.setMode(1);
                GameMenu.resetSubMode(0);
                controller.stop();
                loadPlayAssets = true;
                return;
            case 6:
                GameMenu.setMode(2);
                GameMenu.resetSubMode(0);
                controller.stop();
                loadPlayAssets = true;
                return;
            case 7:
                // Actions 7 and 9 only toggle whether the play assets count as needed.
                loadPlayAssets = false;
                return;
            case 9:
                loadPlayAssets = true;
                return;
            case 10:
                controller.resume();
                return;
            case 11:
                controller.resetAndRefresh2();
                controller.stop();
                return;
            case 12:
            case 20:
                {
                    // Action 20 reads slot 0 and action 12 reads slot 3, the slots applyNodeState
                    // fills with the volume flag for menus 3 and 9; a non-zero state turns sound
                    // on at volume 3.
                    int slot = action == 20 ? 0 : 3;
                    setSoundEnabled(scene.itemStates[slot] != 0);
                    Platform.playMusic(65543, 1);
                    // Only action 12 makes the next handleKey tick restart the screen music, even
                    // when its command has not changed.
                    if (action == 12) {
                        needsRefresh = true;
                        forceRefresh = true;
                    }
                    saveSettings();
                    return;
                }
            case 13:
            case 14:
            case 15:
            case 21:
            case 22:
            case 23:
            case 25:
                // Each of these actions discards the saved game and starts over through
                // startNewGame.
                startNewGame();
                return;
            case 16:
                hasPlayed = true;
                // Mode 0 drops progress and reloads the last save, which starts a new game itself
                // if the record is missing. Mode 1 only queues a save, and mode 2 has nothing
                // further to do.
                if (GameMenu.getMode() == 0) {
                    controller.discardProgress();
                    loadGame();
                    return;
                }
                if (GameMenu.getMode() == 1) {
                    pendingSave = true;
                    return;
                }
                break;
            case 17:
                loadCampaignAssets = true;
                return;
            case 18:
                loadCampaignAssets = false;
                return;
            case 19:
                GameMenu.nextStage();
                controller.resetAndRefresh2();
                controller.stop();
                return;
            case 24:
                // Items of menu 8 carry action 24, so a district is applied and saved only when it
                // differs from the platform's current one; menu 7 items use action 28 below, which
                // always applies.
                districtIndex = scene.selectedIndex;
                if (districtIndex != Platform.getDistrictIndex()) {
                    district.onEnter(districtIndex);
                    saveSettings();
                    return;
                }
                break;
            case 26:
                setSoundEnabled(true);
                return;
            case 27:
                setSoundEnabled(false);
                return;
            case 28:
                districtIndex = scene.selectedIndex;
                district.onEnter(districtIndex);
                saveSettings();
                return;
            default:
                break;
        }
    }

    /**
     * Stops the music when pausing, otherwise resets the timing.
     */
    public final void setPaused(boolean paused) {
        if (paused) {
            Platform.stopMusic();
            // Clearing lastCommand makes the next applyScreenMode restart music, even for the same
            // screen.
            lastCommand = -1;
        } else {
            AppMain.instance.resetTiming();
        }
    }

    /**
     * Prepares data for the screen being entered. Action 1 builds the score menu, the link banner
     * or the story screens; action 2 on link screens saves settings; screens 33, 40 and 44 pass
     * the action to the controller.
     */
    public final void loadRuntimeData(int type, int action) {
        String[] linkURLs;

        switch (type) {
            case 27:
                if (action == 1) {
                    scoreScreen.setMode(0);
                    scoreScreen.buildMenu();
                }
                break;
            case 28:
            case 29:
                if (action == 1) {
                    // Record layout: a one-byte count, then count groups of four ints. Int k of
                    // group j goes into bannerData[k][j], so each row holds one field for every
                    // entry.
                    byte[] bytes = Platform.loadBytes(65548);

                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

                    try {
                        byte count = dataInputStream.readByte();
                        LinkBanner.bannerData = new int[4][count];
                        for (int j = 0; j < count; j++) {
                            for (int k = 0; k < 4; k++) {
                                LinkBanner.bannerData[k][j] = dataInputStream.readInt();
                            }
                        }
                        // An IOException after allocation leaves the unread entries at 0.
                        dataInputStream.close();
                        byteArrayInputStream.close();
                    } catch (IOException iOException) {
                    }

                    Platform.addImage(34, 133, null, 0);
                    // This is the same property whose presence set hasSettings in the constructor.
                    String info = Platform.getProperty(5);
                    if (info != null) {
                        // parse the "!.!"-separated link list
                        String link;
                        int count = 0;
                        // The first pass counts segments: each start position counts one, and the
                        // loop stops when no separator follows. Example: "a!.!b" gives 2, "a!.!"
                        // gives 1, and an empty string gives 0.
                        for (int start = 0, end = 0; start < info.length(); start = end + "!.!".length()) {
                            count++;
                            end = info.indexOf("!.!", start);
                            if (end == -1) {
                                break;
                            }
                        }

                        String[] pmids = new String[count];
                        int i2 = 0;
                        String v1 = Platform.getString(134);
                        for (int j2 = 0; j2 < count; j2++) {
                            // The second pass cuts each segment from i2 up to the next separator,
                            // or to the end of the string.
                            int l2 = info.indexOf("!.!", i2);
                            if (l2 == -1) {
                                l2 = info.length();
                            }

                            if (i2 < l2) {
                                String pmid = info.substring(i2, l2);
                                // "none" becomes null and "nolink" is kept so handleKey can show
                                // the no-link page. Any other value gains aid, clk, car and lng
                                // parameters where missing, with car taken from property 2 and lng
                                // from string 134.
                                if ("none".equals(pmid)) {
                                    pmids[j2] = null;
                                } else if ("nolink".equals(pmid)) {
                                    pmids[j2] = "nolink";
                                } else {
                                    if (pmid.indexOf("aid=") == -1) {
                                        pmid = new StringBuffer().append(pmid).append("&aid=4").toString();
                                    }
                                    if (pmid.indexOf("clk=") == -1) {
                                        pmid = new StringBuffer().append(pmid).append("&clk=0").toString();
                                    }
                                    if (pmid.indexOf("car=") == -1) {
                                        pmid = new StringBuffer().append(pmid).append("&car=").append(Platform.getProperty(2)).toString();
                                    }
                                    if (pmid.indexOf("lng") == -1) {
                                        pmid = new StringBuffer().append(pmid).append("&lng=").append(v1).toString();
                                    }
                                    pmids[j2] = pmid;
                                }
                            } else {
                                // An empty segment, such as one between two adjacent separators,
                                // becomes "nolink".
                                pmids[j2] = "nolink";
                            }

                            // A numbered application property overrides the segment with the same
                            // index when it is non-empty. After trimming, "none" or a value equal
                            // to property 25 gives null, and anything else replaces the link.
                            link = Platform.getAppProperty(new StringBuffer().append("DCHOC-GMG-").append(j2).toString());
                            if (link != null && !link.equals("")) {
                                link = link.trim();
                                if (!link.equals("none") && !link.equals(Platform.getProperty(25))) {
                                    pmids[j2] = link;
                                } else {
                                    pmids[j2] = null;
                                }
                            }

                            // Moves past the separator, which is three characters long.
                            i2 = l2 + "!.!".length();
                        }
                        linkURLs = pmids;
                    } else {
                        // Without property 5 the list has a single "none" entry.
                        linkURLs = new String[] {"none"};
                    }

                    LinkBanner.setup(LinkBanner.bannerData[1], LinkBanner.bannerData[3], LinkBanner.bannerData[0], LinkBanner.bannerData[2], linkURLs, 34, 5);
                    break;
                }

                if (action == 2) {
                    saveSettings();
                    break;
                }
                
                break;

            case 32:
                if (action == 1) {
                    storyScreen.handleKey(4);
                    storyScreen.buildScreens();
                }
                break;

            case 33:
                controller.handleOptionSelect(action);
                break;
            case 40:
            case 44:
                controller.handleMenuSelect(action);
                break;
        }
    }

    /**
     * Releases screen resources when a screen is cancelled.
     */
    public final void onCancel(int id) {
        // Resources are freed only when the matching asset flag says they were needed; screen 33
        // also requires mode 0.
        switch (id) {
            case 44:
                if (loadCampaignAssets) {
                    controller.releaseAll();
                    Assets.release(2);
                }
                break;
            default:
                break;
            case 33:
                if (loadPlayAssets && GameMenu.getMode() == 0) {
                    controller.releaseResources();
                    Assets.release(3);
                }
                break;
        }
    }

    /**
     * Returns whether an option is enabled.
     */
    public final boolean isOptionEnabled(int option) {
        switch (option) {
            case 45:
                // Option 45 stays available until a district has been chosen.
                return districtIndex == -1;

            case 46:
                return canSave;
            case 47:
                return true;
            case 48:
                return canContinue;

            case 49:
                return storyScreen.handleKey(3);

            case 50:
                return storyScreen.handleKey(5);

            case 51:
                return false;
            case 52:
                return false;
            case 53:
                return true;

            case 57:
                return GameMenu.getMode() == 0;

            case 58:
                int mode = GameMenu.getMode();
                if (mode == 0) {
                    int state = controller.getState();
                    // Option 58 is on only in mode 0 while the controller state lies between 5 and
                    // 41 inclusive.
                    if (state >= 5 && state <= 41) {
                        return true;
                    }
                }
                return false;

            case 54:
            case 55:
            case 56:
            default:
                return false;
        }
    }

    /**
     * Paints a menu over the background.
     */
    public final void paintOverlay(int layer, Graphics g, Menu menu) {
        // Menus with layout style 4 or 5 get a plain white backdrop, while others are drawn over
        // the game background. The hint is drawn on top only for layer 0.
        if (isActiveNode(menu)) {

            Canvas2D canvas = Platform.getCanvas();
            canvas.setColor(0xffffff);
            canvas.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
        } else {
            paintBackground(g);
        }
        menu.paint(g);
        if (layer == 0 && hintNode != null) {
            hintNode.paint(g);
        }
    }

    /**
     * Returns the text for a specific menu item.
     */
    public final String getLabel(int type, int index, int slot) {
        if (type == 2) {
            // While pageHidden is set, slot 0 of type 2 shows text 19 in place of the requested
            // index.
            if (slot == 0 && pageHidden) {
                index = 19;
            }
        } else if (type == 0) {
            // Type 0 slots 0 and 3 return live texts from the story and score screens; isAllowed
            // hides those slots when the text is null.
            if (slot == 0) {
                return storyScreen.getLinkText();
            }
            if (slot == 3) {
                return ScoreScreen.getTitle();
            }
        }

        // An empty string from the text table is reported as null, so the caller sees no text at
        // all.
        String text = Platform.getString(index);
        if (text != null && text.length() == 0) {
            return null;
        } else {
            return text;
        }
    }

    /**
     * Applies the correct state specific values to a menu.
     */
    public final void applyNodeState(int ID, Menu menu, int state) {
        // State 1 gives menus 6 and 7 the label font. State 2 writes the volume as a 0/1 flag into
        // the sound slot of menus 3 and 9, the slots onMenuAction reads back. Other states change
        // nothing.
        if (state == 0) {
            return;
        }

        if (state == 1) {
            switch (ID) {
                case 6:
                    menu.setFonts(null, fontLabel, fontLabel);
                    return;
                case 7:
                    menu.setFonts(null, fontLabel, fontLabel);
                    return;
            }
        } else {
            if (state == 2) {
                int vol = Platform.getVolume();
                if (vol == 0) {
                    vol = 0;
                } else {
                    vol = 1;
                }

                switch (ID) {
                    case 3:
                        menu.itemStates[0] = vol;
                        return;
                    case 9:
                        menu.itemStates[3] = vol;
                        return;
                }
            }
        }
        return;
    }

    /**
     * Returns whether either value is 1.
     */
    public static boolean eitherIsOne(int a, int b) {
        return b == 1 || a == 1;
    }

    /**
     * Returns the number of available slots for a menu.
     */
    public final int getSlotCount(int id) {
        switch (id) {
            case 0:
                // Until the alternate font is built, menu 0 reports one slot more than asset group
                // 1 holds.
                if (loaded) {
                    return Assets.getCount(1);
                } else {
                    return Assets.getCount(1) + 1;
                }

            case 3:
                return 4;

            case 4:
                return 20;

            case 5:
                return 0;
        }

        return 0;
    }

    /**
     * Returns whether a category is available; category 8 needs more than one district.
     */
    public static boolean isCategoryAvailable(int category) {
        switch (category) {
            case 8:
                if (Platform.getDistricts().length == 1) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Returns the loading progress of a screen.
     */
    public final int getProgress(int type) {
        // Screens with nothing to load report 100 at once; 44 and 33 report the controller's
        // counts only while their asset flag is set, and 0 otherwise.
        switch (type) {
            case 27:
            case 40:
            case 28:
            case 29:
            case 32:
                return 100;

            case 44:
                return loadCampaignAssets ? controller.countMenuItems() : 0;

            case 33:
                return loadPlayAssets ? controller.countOptions() : 0;
        }
        return 0;
    }



    //
    // Game/Menu functions
    //


    /**
     * Returns false for screens 6, 7, 25 and 26.
     */
    public static boolean isNavigationKey(int key) {
        switch (key) {
            case 6:
            case 7:
            case 25:
            case 26:
                return false;
        }
        return true;
    }

    /**
     * Draws the loading screen: the header sprite is revealed from left to right as progress goes
     * from 0 to 100.
     */
    public final void drawProgress(Graphics g, int progress) {
        int w = Platform.getScreenWidth();
        int h = Platform.getScreenHeight();
        paintBackground(g);

        Sprite sprite = loadingBar;
        // Frame 0 is drawn whole as the empty bar. Frame 1 is then drawn under a clip that starts
        // at the screen centre minus half the sprite width and is sprite width * progress / 100
        // wide; for example, a 120-pixel sprite at progress 25 shows 30 pixels.
        sprite.reset(0);
        sprite.drawAt(w >> 1, h);
        sprite.reset(1);
        g.setClip((w >> 1) - (sprite.getWidth() >> 1), 0, (sprite.getWidth() * progress) / 100, h);
        sprite.drawAt(w >> 1, h);
    }

    /**
     * Creates the controller and restores the saved settings and game data.
     */
    public Config(DCDistrict district, TextFont highlightFont, TextFont bodyFont, TextFont menuFont, TextFont textFont) {

        this.district = district;
        Tween.initialize();

        Tween.reset();

        // These statics are shared by every instance, so each new Config starts with no pending
        // save, no unlock and no refresh.
        pendingSave = false;
        cheatUnlocked = false;
        needsRefresh = false;

        controller = new GameMenu(this, menuFont, textFont);

        loadingBar = new Sprite(ImageCache.openFrames(65806, true));

        // The font fields are static even though they are assigned through this.
        this.highlightFont = highlightFont;
        this.bodyFont = bodyFont;

        // hasSettings gates main menu slots 1 and 6 in isAllowed.
        hasSettings = Platform.getProperty(5) != null;

        scoreScreen = Platform.getScoreScreen();
        // The result of setMode(2) becomes canContinue, which gates option 48 and the building of
        // the score menu in load step 1 of id 3.
        canContinue = scoreScreen.setMode(2);

        storyScreen = Platform.getTrialMenu();

        // Four story screens set pageHidden from the start; the same count also stops gamedata
        // saves in handleKey.
        pageHidden = storyScreen.getScreenCount() == 4;

        // canSave gates option 46 and the building of the story screens in load step 0 of id 3.
        canSave = storyScreen.handleKey(2);

        try {
            // If TextFont throws IOException, fontLabel stays null and menus 6 and 7 receive null
            // fonts.
            fontLabel = new TextFont(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) {
        }

        loadPlayAssets = false;
        loadCampaignAssets = false;
        hasPlayed = false;

        // loadGame needs controller and scoreScreen already set, because a failed load calls
        // startNewGame, which uses both.
        loadGame();

        lastCommand = -1;

        // Property 7 takes the platform's current district; otherwise a single district is chosen
        // automatically. The saved settings below override both.
        if (Platform.getProperty(7) != null) {
            districtIndex = Platform.getDistrictIndex();

        } else {
            // Auto-select if there is only one district.
            if (Platform.getDistricts().length == 1) {
                districtIndex = 0;
            }
        }

        // load the user's current settings.

        StreamBuffer buffer;
        // Must be read in the order saveSettings writes: district byte, music flag, then sound
        // flag. On EOFException the values read so far are kept.
        if ((buffer = Platform.loadRecord("settings")) != null) {
            try {
                // readUnsignedByte yields 0 to 255, so only the upper bound can fail, and an index
                // past the end of the district list falls back to 0.
                districtIndex = buffer.readUnsignedByte();
                if (districtIndex < 0 || districtIndex >= Platform.getDistricts().length) {
                    // Reset the districtIndex value.
                    districtIndex = 0;
                }

                this.district.onEnter(districtIndex);

                // The music flag is mapped to 3 or 0 and then to musicOn; the third byte sets the
                // volume through setSoundEnabled.
                int sound = buffer.readBoolean() ? 3 : 0;
                musicOn = sound != 0;
                setSoundEnabled(buffer.readBoolean());
            } catch (Exception eofException) {

            }
        }
    }

    /**
     * Volume 3 is the same value that the constructor derives from the saved sound flag.
     */
    private static void setSoundEnabled(boolean enabled) {
        // Sound on means volume 3 and off means 0; applyNodeState turns any non-zero volume back
        // into an on flag.
        int volume;
        if (enabled) {
            volume = 3;
        } else {
            volume = 0;
        }
        Platform.setVolume(volume);
    }

    /**
     * Maps a screen id to a music resource and plays it looping, with argument -1; ids without a
     * mapping stop the music. Example: moving from screen 0 to screen 13 maps both to 65542, so
     * nothing restarts, while moving on to 33 switches to 65544.
     */
    private void applyScreenMode(int action) {
        // Keep the current music around the link screen once a link has been opened
        if (suppressBack && (action == 29 || lastMode == 29)) {
            return;
        }

        int command = -1;
        switch (action) {
            case 33:
                command = 65544;
                break;

            case 44:
                command = 65545;
                break;

            case 0:
            case 1:
            case 2:
            case 4:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 27:
            case 34:
            case 37:
                command = 65542;
                break;
        }

        if (command == -1) {
            Platform.stopMusic();
        } else if (command != lastCommand || forceRefresh) {
            forceRefresh = false;
            Platform.playMusic(command, -1);
        }

        // lastCommand is updated even when music stops, so after -1 the next mapped screen starts
        // its music.
        lastCommand = command;
    }

    /**
     * Layout is one byte of district index followed by the music flag, matching the read order in
     * the constructor. writeByte keeps only the low 8 bits, so an index of -1 is read back as 255,
     * which the constructor treats as out of range and resets to 0.
     * The sound flag follows the music flag.
     */
    public final void saveSettings() {
        StreamBuffer stream = StreamBuffer.forWriting();
        // The district byte goes through the raw output only when the buffer is a writer; a write
        // failure is ignored and both flags are still written.
        if (!stream.reading) {
            try {
                stream.output.writeByte(districtIndex);
            } catch (IOException e) {
            }
        }
        stream.writeBoolean(musicOn);
        stream.writeBoolean(Platform.getVolume() != 0);
        Platform.saveRecord("settings", stream, 1);
    }

    /**
     * Clears the GHST record and the scores, then drops the stale game record and queues a save of
     * the emptied one, so the next start finds a full record.
     */
    private void startNewGame() {
        resumable = true;
        Transform.getInstance().clear();
        scoreScreen.clearScores();

        StreamBuffer track = StreamBuffer.forWriting();
        Platform.saveData("GHST", null);
        track.data = null;
        track.size = 0;
        track.offset = 0;

        controller.clearAll();

        Platform.saveRecord("gamedata", null, 1);
        // The queued save runs on the next handleKey tick, so the new empty progress reaches
        // storage only after that tick and only if handleKey's save conditions hold.
        pendingSave = true;
    }

    private void loadGame() {
        StreamBuffer buffer;
        // Reads in the order handleKey writes: the resumable flag, the Transform state, then the
        // controller's stats. A missing record or an EOFException on any read falls through to
        // startNewGame.
        if ((buffer = Platform.loadRecord("gamedata")) != null) {
            try {
                resumable = buffer.readBoolean();

                StreamBuffer stream = Transform.getInstance().readFrom(buffer);
                controller.loadStats(stream);
                return;
            } catch (EOFException eofException) {

            }
        }

        // Failed to load a current save file.
        startNewGame();
    }

    //
    // LOADING FUNCTIONS
    //

    /**
     * Loads the assets of a screen step by step.
     */
    public final void onLoadStep(int id, int state) {
        // Step 0 of screen 0 builds the alternate font once, falling back to bodyFont if the
        // picture fails to load. Later steps load part state - 1 of asset group 1.
        switch (id) {
            case 0:
                if (state == 0 && !loaded) {
                    alternateFont = bodyFont;
                    try {
                        ImageCanvas image = ImageCache.loadPicture(65555);
                        alternateFont = new TextFont(image, Platform.loadStream(65539), null, 0xff0000, 0);
                    } catch (IOException e) {

                    }
                    loaded = true;
                }
                else {
                    // Once the font is loaded, a repeated step 0 does nothing; any step n above 0
                    // loads part n - 1 of group 1.
                    if (state == 0) {
                        return;
                    } else {
                        Assets.load(1, state - 1);
                        return;
                    }
                }
                break;

            case 3:
                // Step 0 builds the story screens only if canSave, step 1 builds the score menu
                // only if canContinue, step 3 shows the loading display, and step 2 does nothing.
                if (state == 0) {
                    if (canSave) {
                        storyScreen.buildScreens();
                    }
                } else if (state == 1) {
                    if (canContinue) {
                        scoreScreen.buildMenu();
                    }
                } else if (state == 3) {
                    GameMenu.showLoading();
                    return;
                }
                break;

            case 4:
                // Steps 0 and 1 create the splash sprites that handleKey and paintScreen use for
                // screens 25 and 26. Step 2 does nothing, and each later step n loads part n - 2
                // of group 0, so step 3 loads part 1.
                if (state == 0) {
                    firstSplash = new Sprite(65559);
                    firstSplash.setFrame(0, 1, true);
                    return;
                }

                if (state == 1) {
                    secondSplash = new Sprite(65984);
                    secondSplash.setFrame(0, 1, true);
                    return;
                }

                if (state == 2) {
                    return;
                }

                Assets.load(0, state - 2);
                break;
        }
    }

    /**
     * Releases the assets of a screen.
     */
    public final void onUnloadStep(int id) {
        switch (id) {
            case 0:
                // Clearing loaded lets the alternate font be built again the next time id 0 is
                // loaded.
                alternateFont = null;
                loaded = false;
                Assets.release(1);
                return;

            case 2:
                // Controller resources are released only if a round was played since the last
                // unload.
                if (hasPlayed) {
                    hasPlayed = false;
                    controller.releaseAll();
                }
                return;

            case 4:
                // firstSplash is released without a null check, so load step 0 of id 4 must have
                // run; secondSplash may be absent.
                firstSplash.release();
                firstSplash = null;
                if (secondSplash != null) {
                    secondSplash.release();
                    secondSplash = null;
                }

                Assets.release(0);
                return;
        }
    }

    //
    // UTIL
    //

    /**
     * Returns whether a menu option is valid and should be shown.
     */
    private boolean isAllowed(int requestedMenu, int slot) {

        // Menus and slots not listed here are allowed. Main menu slots 1 and 6 exclude each other
        // on musicOn when hasSettings holds, and slots 0 and 3 need their live label.
        switch (requestedMenu) {
            case 0:
                // main menu
                if (slot == 7 ) {
                    return false;
                }
                if (slot == 1) {
                    return (hasSettings && !musicOn);
                } else if (slot == 6) {
                    return (hasSettings && musicOn);
                } else if (slot == 3) {
                    return ScoreScreen.getTitle() != null;
                } else if (slot == 0) {
                    return storyScreen.getLinkText() != null;
                } else if (slot == 10 ) {
                    return false;
                } else if (slot == 4) {
                    return false;
                }
                break;

            case 1:
            case 14:
                if (slot == 0) {
                    return true;
                }
                break;
            case 3:
                if (slot == 0) {
                    return true;
                } else if (slot == 1) {
                    return false;
                } else if (slot == 2) {
                    return false;
                } else if (slot == 4) {
                    // The district slot of menu 3 appears only when there is more than one
                    // district, matching isCategoryAvailable.
                    return Platform.getDistricts().length > 1;
                } else if (slot == 3) {
                    return false;
                }
                break;
            case 9:
                if (slot == 3) {
                    return true;
                } else if (slot == 4) {
                    return false;
                } else if (slot == 5) {
                    return false;
                } else if (slot == 6) {
                    return false;
                } else if (slot == 1) {
                    return GameMenu.getMode() == 1 || GameMenu.getMode() == 2;
                } else if (slot == 2) {
                    return GameMenu.getMode() == 1;
                }
        }
        return true;
    }

    /**
     * Initialises a menu; menus 7 and 8 list every district.
     */
    public final void buildMenu(int id, Menu menu, int slotCount, int style, int backgroundColour) {
        if (id == 7 || id == 8) {
            String[][] entries = Platform.getDistricts();

            // For the district menus, the item count comes from the district list and is passed
            // where other menus pass their style.
            menu.setup(slotCount, entries.length, backgroundColour);

            // Menu 7 items carry action 28, which always switches district; menu 8 items carry 24,
            // which switches only on a change.
            int linkType = id == 7 ? 28 : 24;

            for (int i = 0; i < entries.length; i++) {
                menu.setItem(i, 0, entries[i][0], null, linkType);
            }
        } else {
            menu.setup(slotCount, style, backgroundColour);
        }
    }

    /**
     * Sets a single menu entry.
     */
    public static void setLabel(Menu menu, String text, Sprite icon, int id) {
        // When an icon is given the text is dropped, so a title shows either the icon or the text,
        // never both.
        menu.setTitle(icon == null ? text : null, icon, id);
    }

    public static void setLabelImage(Menu menu, String text, Image icon, int id) {
        menu.setTitleImage(icon == null ? text : null, icon, id);
    }

    public final void setFrame(Menu menu, int frame, int pos) {
        menu.itemFrames[pos] = frame;
    }

    /**
     * Sets a single menu entry with either a sprite or image frames.
     */
    public final void setItem(int requestedMenu, Menu menu, int slot, int type, String text, Sprite icon, Image[] layers, int layerCount) {
        // Slots that isAllowed rejects are left unset.
        if (isAllowed(requestedMenu, slot)) {
            if (icon != null) {
                menu.setSpriteItem(slot, type, text, icon, layerCount);
            } else {
                menu.setItem(slot, type, text, layers, layerCount);
            }
            if (requestedMenu == 0) {
                boolean check = false;
                // Main menu slot 1 gets a six-step timing table with the fifth step held for 1000,
                // plus alternateFont; the per-item arrays are created on first use, one entry per
                // item.
                if (slot == 1) {
                    check = true;
                }

                if (check) {
                    int[] buttonTimings = {300, 300, 300, 300, 1000, 300};
                    if (menu.frameTimings == null) {
                        menu.frameTimings = new int[menu.itemCount][];
                    }
                    menu.frameTimings[slot] = buttonTimings;
                    if (menu.itemFonts == null) {
                        menu.itemFonts = new TextFont[menu.itemCount];
                    }
                    menu.itemFonts[slot] = alternateFont;
                }
            }
        }
    }

    public final void setLinkedItem(int requestedMenu, Menu menu, int slot, String text, Sprite stateImage, Image[] stateFrames, String[] targets, Sprite targetImage, Image[] targetFrames, int selectedState) {
        if (isAllowed(requestedMenu, slot)) {
            // If either sprite is given, the entry is set without frame arrays and the sprites are
            // stored directly. itemSizes is raised to the target sprite's frame-set size but never
            // lowered.
            if (stateImage != null || targetImage != null) {
                menu.setLinkedEntry(slot, text, null, targets, null, selectedState);

                menu.itemSizes[slot] = Math.max(menu.itemSizes[slot], targetImage != null ? targetImage.getFrameSetSize() : 0);

                menu.stateSprites[slot] = stateImage;
                menu.targetSprites[slot] = targetImage;
                return;
            }
            // Without sprites, the image-frame arrays are used instead.
            menu.setLinkedEntry(slot, text, stateFrames, targets, targetFrames, selectedState);
        }
    }

    public final void skipNextInput() {
        skipNextKey = true;
    }

    /**
     * Layout styles 4 and 5 mark the dialog-style menus that layoutNode centres and paintOverlay
     * backs with white.
     */
    private static boolean isActiveNode(Menu child) {
        return child.layoutStyle == 4 || child.layoutStyle == 5;
    }

    /**
     * Sets a menu state.
     */
    public static void setNodeState(Menu menu, int state) {
        menu.setStyle(state);
    }

    /**
     * Moves a menu to its correct placing on the canvas.
     */
    public final void layoutNode(Menu menu) {
        int w = Platform.getScreenWidth();
        int h = Platform.getScreenHeight();
        
        int x = 0;
        int y = 0;
        if (isActiveNode(menu)) {
            // centre the menu in the area above the command bar
            int availableWidth = Platform.getScreenWidth();
            int availableHeight = Platform.getScreenHeight() - Platform.getSoftKeyHeight();
            w = menu.preferredWidth(availableWidth);
            h = menu.preferredHeight(w, availableHeight);
            // Example: a 240x320 screen with a 20-pixel soft-key bar and a menu preferring 200x100
            // gives x 20 and y 100. Other menus fill the whole screen from the origin.
            x = (availableWidth - w) >> 1;
            y = (availableHeight - h) >> 1;
        }
        menu.setBounds(x, y, w, h);
    }

    /**
     * Rounds an integer for display.
     */
    private static int digits[] = new int[10];

    /**
     * Keeps the three leading digits after rounding off the last three; for example, 123456 gives
     * 124. Values below 1000 give 0. The digit buffer is shared static state.
     */
    public static int roundForDisplay(int value) {
        // The first pass counts decimal digits; zero and negative values count 0 digits and end up
        // returning 0.
        int x = value;
        int y = 0;
        while (x > 0) {
            x = x / 10;
            y++;
        }
        int size = y;

        x = value;
        for (int i = 0; i < digits.length; i++) {
            digits[i] = 0;
        }

        int c = 1;
        // digits holds the number most significant first, so digits[0] is the leading digit and
        // digits[size - 1] the last; ten slots fit every positive int.
        for (int i = 0; x > 0; i++) {
            digits[size - c] = x % 10;
            x = x / 10;
            c++;
        }

        int max = y - 4;

        // Rounding walks from the last digit up to index max + 1, carrying each digit of 5 or more
        // into the one before it, so carries chain. In 123456 the 6 raises the 5 to 6, which
        // raises the 4 to 5, which raises the 3 to 4.
        for (int i = y - 1; i > max && i > 0; i--) {
            if (digits[i] >= 5)
            {
                digits[i] = 0;
                digits[i - 1]++;

                if (digits[i - 1] > 9 && i - 1 > 0) {
                    digits[i - 1] = 0;
                    if (i > 1)
                    {
                        digits[i - 2]++;
                    }
                }
            }
        }

        value = 0;
        // Each guard tests the digit count, so shorter numbers skip the higher place values. A
        // four-digit value keeps only digits[0], and below 1000 all three terms are skipped.
        if (max > 1) {
            value += digits[max - 2] * 100;
        }
        if (y - 3 > 1) {
            value += digits[max - 1] * 10;
        }
        if (y - 2 > 1) {
            value += digits[max];
        }

        return value;
    }
}
