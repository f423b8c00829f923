/*
 * Keeps the rows of a list or panel in per-slot arrays that setup allocates, and turns them into
 * pixel positions, key-driven selection and drawing. The setters fill the slots. layout then wraps
 * the texts and computes each row's offset and height, the visible list height and a default
 * selection. paint and handleInput rely on those results, so layout has to run again, directly or
 * through setBounds, measure or preferredWidth, after slots change. handleInput stores at most one
 * pending event, which the next update returns and clears, and a selected slot of type 7 hands
 * painting, update and up/down keys to its nested Menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list or panel: a title, rows and two soft-key commands. Row types (slotTypes): -1 empty, 0 entry,
 * 1 text, 2 check box (itemStates 0/1), 3 choice (setLinkedEntry, itemStates picks the target),
 * 7 nested menu (subMenus; one page per nested slot, left/right turn them). update returns
 * {0, command} for a chosen command, {1, slot} for a fired row, {2, slot} for a changed choice.
 * Title and row text break at the two characters backslash and n, and wrap to the width.
 */
public final class Menu {

    /**
     * Shared by every menu: fonts, the arrow sprites of choices and pages, the row frame halves
     * and the backdrop, plus the sizes that layout, side and paintRow use for them.
     */
    static TextFont highlightFont, buttonFont, footerFont;
    static Sprite leftSprite, rightSprite, frameSpriteA, frameSpriteB, backdrop;
    static int leftHeight, rightHeight, frameWidthA, frameWidthB;

    /**
     * Soft-key command ids; -1 means none, which handleInput never matches and refresh leaves off
     * the keys.
     */
    int[] commands = {-1, -1};
    /**
     * setup does not allocate alignments, frameTimings or itemFonts, so they stay null until
     * assigned and the code falls back to defaults for them.
     */
    int[] itemActions, itemFrames, itemStates, itemSizes, alignments, slotTypes;
    int[][] frameTimings;
    TextFont[] itemFonts;
    Sprite[] stateSprites, targetSprites;
    Menu[] subMenus;
    /**
     * A selectedIndex of -1 lets layout pick the first selectable row, or else the first nested
     * page.
     */
    int itemCount, layoutStyle, selectedIndex = -1;
    /**
     * scrollY is the pixel offset of the content within a view viewHeight tall; rowY values are
     * measured from the top of the content.
     */
    int width, height, contentHeight, viewHeight, scrollY, savedScroll, listTop, listPadding;

    private static final int MARGIN = 4;
    private String title;
    private Sprite titleSprite;
    private Image titleImage;
    private int titleAlign, titleHeight, rowGap, posX, posY;
    private TextFont titleFont, bodyFont, selectFont;
    private String[] texts, titleLines;
    private String[][] lines, targets;
    private Image[][] icons, targetImages;
    private Sprite[] sprites;
    /**
     * rowY and rowH come from layout, animTime collects milliseconds per slot for animFrame, and
     * event holds the one pending result of handleInput.
     */
    private int[] rowY, rowH, animTime, event;

    /** gap: pixels between rows; n: number of slots; padding: pixels above and below the list. */
    public final void setup(int gap, int n, int padding) {
        rowGap = gap;
        itemCount = n;
        listPadding = padding;
        // Commands are cleared along with the slots, so a reused menu keeps none of the old ones.
        commands[0] = commands[1] = -1;
        texts = new String[n];
        lines = new String[n][];
        targets = new String[n][];
        icons = new Image[n][];
        targetImages = new Image[n][];
        sprites = new Sprite[n];
        stateSprites = new Sprite[n];
        targetSprites = new Sprite[n];
        subMenus = new Menu[n];
        itemActions = new int[n];
        itemFrames = new int[n];
        itemStates = new int[n];
        itemSizes = new int[n];
        slotTypes = new int[n];
        rowY = new int[n];
        rowH = new int[n];
        animTime = new int[n];
        // Every slot starts empty (-1): not selectable, no height, not painted.
        for (int i = 0; i < n; i++) {
            slotTypes[i] = -1;
        }
    }

    /** align: bit 0 centres (as for alignments). */
    public final void setTitle(String text, Sprite icon, int align) {
        title = text;
        titleSprite = icon;
        titleImage = null;
        titleAlign = align;
    }

    public final void setTitleImage(String text, Image icon, int align) {
        // setTitle clears titleImage, so the image has to be set after it.
        setTitle(text, null, align);
        titleImage = icon;
    }

    /** icons: frames of the row's icon (by itemStates on check boxes, else by frameTimings). */
    public final void setItem(int slot, int type, String text, Image[] icons, int action) {
        slotTypes[slot] = type;
        texts[slot] = text;
        this.icons[slot] = icons;
        sprites[slot] = null;
        itemActions[slot] = action;
    }

    public final void setSpriteItem(int slot, int type, String text, Sprite icon, int action) {
        // setItem drops any sprite, so the sprite is stored only after it.
        setItem(slot, type, text, null, action);
        sprites[slot] = icon;
    }

    public final void setLinkedEntry(int slot, String text, Image[] stateFrames, String[] targets, Image[] targetFrames, int selected) {
        setItem(slot, 3, text, stateFrames, -1);
        this.targets[slot] = targets;
        targetImages[slot] = targetFrames;
        itemStates[slot] = selected;
        // The number of choices comes from the target texts, else the target pictures, else 0, in
        // which case left and right leave the choice unchanged.
        itemSizes[slot] = targets != null ? targets.length : targetFrames != null ? targetFrames.length : 0;
    }

    /** Title, body and selected-row fonts; null keeps buttonFont, footerFont, highlightFont. */
    public final void setFonts(TextFont title, TextFont body, TextFont selected) {
        titleFont = title;
        bodyFont = body;
        selectFont = selected;
    }

    public final void setStyle(int style) {
        layoutStyle = style;
    }

    /** Shows the commands on the soft keys again. */
    public final void refresh() {
        // Clearing first means a command of -1 leaves its key empty instead of showing an older
        // command.
        Platform.clearSoftKeys();
        if (commands[0] != -1) {
            Platform.setSoftKey(commands[0], 0);
        }
        if (commands[1] != -1) {
            Platform.setSoftKey(commands[1], 1);
        }
    }

    public final void activate() {
        // Drops an event left over from an earlier showing, so update does not report it.
        event = null;
        refresh();
    }

    public final void dispose() {
        // removeSlot disposes nested menus too; the arrays stay allocated but itemCount 0 hides
        // every slot.
        for (int i = 0; i < itemCount; i++) {
            removeSlot(i);
        }
        itemCount = 0;
        event = null;
        titleSprite = null;
        titleImage = null;
    }

    public final void removeSlot(int i) {
        if (subMenus[i] != null) {
            subMenus[i].dispose();
        }
        subMenus[i] = null;
        slotTypes[i] = -1;
        texts[i] = null;
        lines[i] = null;
        targets[i] = null;
        icons[i] = null;
        targetImages[i] = null;
        sprites[i] = stateSprites[i] = targetSprites[i] = null;
    }

    public final void select(int i) {
        selectedIndex = i;
        // Rows of height 0 (empty slots and nested pages) are not scrolled to. Otherwise the view
        // moves just enough: with rowY 40, rowH 20, viewHeight 50 and scrollY 0 the row ends at
        // 60, past 50, so scrollY becomes 10.
        if (i >= 0 && rowH[i] > 0) {
            if (rowY[i] < scrollY) {
                scrollY = rowY[i];
            } else if (rowY[i] + rowH[i] > scrollY + viewHeight) {
                scrollY = rowY[i] + rowH[i] - viewHeight;
            }
        }
    }

    public final int[] update(int dt) {
        for (int i = 0; i < itemCount; i++) {
            animTime[i] += dt;
            if (sprites[i] != null) {
                sprites[i].advanceTime(dt);
            }
            if (stateSprites[i] != null) {
                stateSprites[i].advanceTime(dt);
            }
            if (targetSprites[i] != null) {
                targetSprites[i].advanceTime(dt);
            }
        }
        // The nested page's own event is discarded; only this menu's event is returned.
        if (isPage(selectedIndex)) {
            subMenus[selectedIndex].update(dt);
        }
        // The event is handed out once and then cleared.
        int[] e = event;
        event = null;
        return e;
    }

    public final void handleInput(int keyCode, int type) {
        // Type 3 carries a command id, and only this menu's two commands become {0, command}.
        if (type == 3) {
            if (keyCode != -1 && (keyCode == commands[0] || keyCode == commands[1])) {
                event = new int[] {0, keyCode};
            }
            return;
        }
        // Releases are ignored; only presses act.
        if (type != 0) {
            return;
        }
        int key = Platform.getGameAction(keyCode);
        int sel = selectedIndex;
        // Actions 50 and 56 move back and forward. A selected nested page takes them itself,
        // otherwise the selection moves to the next selectable row.
        if (key == 50 || key == 56) {
            int dir = key == 50 ? -1 : 1;
            int next = nextSlot(sel, dir, false);
            if (isPage(sel)) {
                subMenus[sel].handleInput(keyCode, type);
            } else if (next >= 0) {
                select(next);
            } else {
                // With no selectable row left, the list scrolls by one line of row 0's unselected
                // font, kept between 0 and contentHeight - viewHeight, which is 0 when the content
                // fits.
                scrollY = Math.max(0, Math.min(contentHeight - viewHeight, scrollY + dir * font(0, false).measureHeight()));
            }
        } else if (key == 52 || key == 54) {
            int dir = key == 52 ? -1 : 1;
            if (isPage(sel)) {
                int next = nextSlot(sel, dir, true);
                // Past the last page, moving on wraps: with pages at slots 2 and 5, 5 selected and
                // dir 1, nextSlot gives -1, so the search restarts from -1 and picks slot 2.
                // selectedIndex is set directly, as pages have no row to scroll to.
                selectedIndex = next >= 0 ? next : nextSlot(dir > 0 ? -1 : itemCount, dir, true);
            } else if (sel >= 0 && slotTypes[sel] == 3 && itemSizes[sel] > 0) {
                // Adding itemSizes keeps the index non-negative: state 0, dir -1 and 3 choices
                // give (0 - 1 + 3) % 3 = 2.
                itemStates[sel] = (itemStates[sel] + dir + itemSizes[sel]) % itemSizes[sel];
                event = new int[] {2, sel};
            }
        } else if (key == 53) {
            // Check boxes are tested first, so they toggle even when an action is set. Nested
            // pages, rows whose action is below 0 and no selection at all fall through to the
            // first command.
            if (sel >= 0 && slotTypes[sel] == 2) {
                itemStates[sel] ^= 1;
                event = new int[] {1, sel};
            } else if (sel >= 0 && !isPage(sel) && itemActions[sel] >= 0) {
                event = new int[] {1, sel};
            } else if (commands[0] != -1) {
                event = new int[] {0, commands[0]};
            }
        }
    }

    private boolean isPage(int i) {
        return i >= 0 && slotTypes[i] == 7;
    }

    /** The next selectable row (or nested page) from slot i in direction dir, or -1. */
    private int nextSlot(int i, int dir, boolean pages) {
        // The search starts after i, so i = -1 or itemCount scans from either end. Text rows (type
        // 1) are never selectable.
        for (i += dir; i >= 0 && i < itemCount; i += dir) {
            int t = slotTypes[i];
            if (pages ? t == 7 : t == 0 || t == 2 || t == 3) {
                return i;
            }
        }
        return -1;
    }

    private TextFont font(int i, boolean selected) {
        // A per-row font wins. Otherwise selected rows and rows with alignment bit 1 use the
        // selected-row font, the rest the body font, each falling back to the shared static fonts.
        if (itemFonts != null && itemFonts[i] != null) {
            return itemFonts[i];
        }
        if (selected || (align(i) & 2) != 0) {
            return selectFont != null ? selectFont : highlightFont;
        }
        return bodyFont != null ? bodyFont : footerFont;
    }

    /** Bit 0 centres the row, bit 1 draws it in the selected-row font; default 1. */
    private int align(int i) {
        // Rows past the end of the array, or with no array at all, are centred.
        return alignments != null && i < alignments.length ? alignments[i] : 1;
    }

    public final void setBounds(int x, int y, int w, int h) {
        posX = x;
        posY = y;
        // setBounds always resets scrolling, since layout gets keepScroll false.
        layout(w, h, false);
    }

    public final void layout(int w, int h, boolean keepScroll) {
        width = w;
        height = h;
        TextFont tf = titleFont != null ? titleFont : buttonFont;
        Vector tv = new Vector();
        if (title != null) {
            wrap(tv, title, tf, w - 2 * MARGIN);
        }
        titleLines = new String[tv.size()];
        tv.copyInto(titleLines);
        // The title height is taken from the image, else the sprite, else the wrapped lines, plus
        // 4 pixels; with no title at all it is 0.
        titleHeight = titleImage != null ? titleImage.getHeight() + 4 : titleSprite != null ? titleSprite.getHeight() + 4
                : title != null ? titleLines.length * tf.measureHeight() + 4 : 0;
        contentHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            int t = slotTypes[i];
            rowY[i] = contentHeight;
            rowH[i] = 0;
            // Empty slots and nested pages keep rowH 0 at the current offset, so they take no
            // space and are skipped by paint and select.
            if (t < 0 || t == 7) {
                continue;
            }
            // Selectable rows (types 0, 2, 3) are measured in the selected-row font.
            TextFont f = font(i, t == 0 || t == 2 || t == 3);
            int fh = f.measureHeight();
            int side = side(i, fh);
            Vector v = new Vector();
            if (texts[i] != null) {
                wrap(v, texts[i], f, w - 2 * MARGIN - side);
            }
            lines[i] = new String[v.size()];
            v.copyInto(lines[i]);
            // The row height is the tallest of the text lines, the first icon frame and the
            // sprite. Two lines of a 10-pixel font beside a 14-pixel icon give 20, plus rowGap.
            int rh = lines[i].length * fh;
            if (icons[i] != null && icons[i].length > 0) {
                rh = Math.max(rh, icons[i][0].getHeight());
            }
            if (sprites[i] != null || stateSprites[i] != null) {
                rh = Math.max(rh, (sprites[i] != null ? sprites[i] : stateSprites[i]).getHeight());
            }
            if (t == 2) {
                rh = Math.max(rh, fh);
            }
            // A choice adds a second band under the text for the arrows and the current target.
            if (t == 3) {
                int vh = Math.max(fh, Math.max(leftHeight, rightHeight));
                if (targetImages[i] != null && targetImages[i].length > 0) {
                    vh = Math.max(vh, targetImages[i][0].getHeight());
                }
                if (targetSprites[i] != null) {
                    vh = Math.max(vh, targetSprites[i].getHeight());
                }
                rh += vh;
            }
            rowH[i] = rh + rowGap;
            contentHeight += rowH[i];
        }
        // The list view is what remains after the title and the padding above and below; styles
        // other than 2, 4 and 5 also leave room for the soft keys.
        viewHeight = h - titleHeight - 2 * listPadding;
        if (layoutStyle != 2 && layoutStyle != 4 && layoutStyle != 5) {
            viewHeight -= Platform.getSoftKeyHeight();
        }
        if (!keepScroll) {
            scrollY = 0;
        }
        if (selectedIndex < 0) {
            selectedIndex = nextSlot(-1, 1, false);
            if (selectedIndex < 0) {
                selectedIndex = nextSlot(-1, 1, true);
            }
        }
        // select scrolls the selection into view against the new rowY values.
        select(selectedIndex);
    }

    /** Width taken beside the text of row i by its frame, icon and check box. */
    private int side(int i, int fh) {
        // Must match the widths paintRow steps past: the frame halves, the icon plus 2, the sprite
        // plus 2, and a drawn check box of fh + 2, which appears only when the row has no icons.
        int s = itemFrames[i] != 0 && frameSpriteA != null ? frameWidthA + frameWidthB : 0;
        if (icons[i] != null && icons[i].length > 0) {
            s += icons[i][0].getWidth() + 2;
        }
        if (sprites[i] != null || stateSprites[i] != null) {
            s += (sprites[i] != null ? sprites[i] : stateSprites[i]).getWidth() + 2;
        }
        return slotTypes[i] == 2 && icons[i] == null ? s + fh + 2 : s;
    }

    private static void wrap(Vector out, String text, TextFont f, int w) {
        // The break is the two characters backslash and n, not a newline; the recursion splits at
        // each one in turn.
        int nl = text.indexOf("\\n");
        if (nl >= 0) {
            wrap(out, text.substring(0, nl), f, w);
            wrap(out, text.substring(nl + 2), f, w);
            return;
        }
        int start = 0;
        do {
            int end = text.length();
            // back off to the last space that fits, or cut a word too long for the line
            while (end > start + 1 && f.measureWidth(text.substring(start, end)) > w) {
                // For "ab cd" where only "ab" fits, end 5 is too wide and the last space before it
                // is at 2, so "ab" is taken. Each line keeps at least one character, so the loop
                // always moves on.
                int sp = text.lastIndexOf(' ', end - 1);
                end = sp > start ? sp : end - 1;
            }
            out.addElement(text.substring(start, end));
            // Spaces at a break are skipped, so the next line starts with a word.
            for (start = end; start < text.length() && text.charAt(start) == ' '; start++) {
            }
        } while (start < text.length());
    }

    /** Height needed at width w, at most maxH. */
    public final int measure(int w, int maxH) {
        layout(w, maxH, true);
        // height - viewHeight is the room for title, padding and soft keys. With maxH 200, title
        // 20, padding 3 and soft keys 16 that is 42, so 60 pixels of rows give 102.
        return Math.min(maxH, height - viewHeight + contentHeight);
    }

    public final int preferredWidth(int available) {
        // The text is wrapped at the width less the margins with a nearly unbounded height, and
        // the widest title and line are then taken.
        layout(available - 2 * MARGIN, Integer.MAX_VALUE >> 1, true);
        int w = title != null ? (titleFont != null ? titleFont : buttonFont).measureWidth(title) : 0;
        w = Math.max(w, titleImage != null ? titleImage.getWidth() : titleSprite != null ? titleSprite.getWidth() : 0);
        for (int i = 0; i < itemCount; i++) {
            for (int k = 0; rowH[i] > 0 && k < lines[i].length; k++) {
                TextFont f = font(i, true);
                // Each line is measured in both the selected and unselected font, since paintRow
                // switches between them as the selection moves.
                w = Math.max(w, Math.max(f.measureWidth(lines[i][k]), font(i, false).measureWidth(lines[i][k])) + side(i, f.measureHeight()));
            }
        }
        // The margins are added back, and the result never exceeds available.
        return Math.min(available, w + 4 * MARGIN);
    }

    public final int preferredHeight(int w, int available) {
        return measure(w, available);
    }

    public final void paint(Graphics g) {
        // Draws at the position setBounds stored.
        paint(g, posX, posY);
    }

    public final void paint(Graphics g, int x, int y) {
        if (isPage(selectedIndex)) {
            subMenus[selectedIndex].paint(g, x, y);
            // The arrows show only when the first and last page differ, that is with at least two
            // pages.
            if (leftSprite != null && nextSlot(-1, 1, true) != nextSlot(itemCount, -1, true)) {
                drawSprite(g, leftSprite, 0, x + 2, y + ((height - leftSprite.getHeight()) >> 1));
                drawSprite(g, rightSprite, 0, x + width - 2 - rightSprite.getWidth(), y + ((height - rightSprite.getHeight()) >> 1));
            }
            return;
        }
        // Styles 4 and 5 draw a white box with a black border; the other styles except 2 centre
        // the shared backdrop.
        if (layoutStyle == 4 || layoutStyle == 5) {
            g.setColor(0xffffff);
            g.fillRect(x, y, width, height);
            g.setColor(0);
            g.drawRect(x, y, width - 1, height - 1);
        } else if (layoutStyle != 2 && backdrop != null) {
            drawSprite(g, backdrop, 0, x + ((width - backdrop.getWidth()) >> 1), y + ((height - backdrop.getHeight()) >> 1));
        }
        int cx = (titleAlign & 1) != 0 ? x + (width >> 1) : x + MARGIN;
        if (titleImage != null) {
            // Anchor 17 is HCENTER | TOP and 20 is LEFT | TOP in the Graphics constants.
            g.drawImage(titleImage, cx, y + 2, (titleAlign & 1) != 0 ? 17 : 20);
        } else if (titleSprite != null) {
            drawSprite(g, titleSprite, 0, (titleAlign & 1) != 0 ? cx - (titleSprite.getWidth() >> 1) : cx, y + 2);
        } else {
            TextFont tf = titleFont != null ? titleFont : buttonFont;
            for (int k = 0; k < titleLines.length; k++) {
                tf.drawText(g, titleLines[k], cx, y + 2 + k * tf.measureHeight(), (titleAlign & 1) != 0 ? 17 : 20);
            }
        }
        listTop = y + titleHeight;
        int top = listTop + listPadding;
        // The caller's clip is saved, so the rows can be clipped to the list view and the clip put
        // back afterwards.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, top, width, viewHeight);
        for (int i = 0; i < itemCount; i++) {
            int ry = top + rowY[i] - scrollY;
            // Only rows with a height that overlap the view are drawn.
            if (rowH[i] > 0 && ry + rowH[i] > top && ry < top + viewHeight) {
                paintRow(g, i, x + MARGIN, x + width - MARGIN, ry);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void paintRow(Graphics g, int i, int left, int right, int y) {
        boolean sel = i == selectedIndex;
        // The frame and arrow sprites use set 1 for the selected row and set 0 otherwise.
        int set = sel ? 1 : 0;
        int state = itemStates[i];
        TextFont f = font(i, sel);
        int fh = f.measureHeight();
        if (itemFrames[i] != 0 && frameSpriteA != null) {
            drawSprite(g, frameSpriteA, set, left, y);
            drawSprite(g, frameSpriteB, set, right - frameSpriteB.getWidth(), y);
            left += frameWidthA;
            right -= frameWidthB;
        }
        Image[] ic = icons[i];
        if (ic != null && ic.length > 0) {
            // Check boxes and choices pick the icon frame by their state and other rows by time;
            // the index is clamped to the last frame.
            Image im = ic[Math.min(slotTypes[i] >= 2 ? state : animFrame(i), ic.length - 1)];
            g.drawImage(im, left, y, 20);
            left += im.getWidth() + 2;
        }
        Sprite s = sprites[i] != null ? sprites[i] : stateSprites[i];
        if (s != null) {
            drawSprite(g, s, slotTypes[i] >= 2 ? state : 0, left, y);
            left += s.getWidth() + 2;
        }
        // Without icons, a check box is drawn as an outline fh - 3 square, filled inside when its
        // state is not 0.
        if (slotTypes[i] == 2 && ic == null) {
            g.setColor(0);
            g.drawRect(left, y + 1, fh - 3, fh - 3);
            if (state != 0) {
                g.fillRect(left + 2, y + 3, fh - 6, fh - 6);
            }
            left += fh + 2;
        }
        boolean centre = (align(i) & 1) != 0;
        int n = lines[i].length;
        for (int k = 0; k < n; k++) {
            f.drawText(g, lines[i][k], centre ? (left + right) >> 1 : left, y + k * fh, centre ? 17 : 20);
        }
        if (sel && f == font(i, false)) {
            // a selected row in the body font (menus 6 and 7) is boxed instead
            g.setColor(0);
            g.drawRect(left, y, right - left - 1, n * fh - 1);
        }
        if (slotTypes[i] == 3) {
            // The choice band starts under the text, with arrows at both edges. Then the first of
            // the target picture, sprite or text that is present is drawn centred, picked by
            // state.
            y += n * fh;
            int mid = (left + right) >> 1;
            if (leftSprite != null) {
                drawSprite(g, leftSprite, set, left, y);
                drawSprite(g, rightSprite, set, right - rightSprite.getWidth(), y);
            }
            if (targetImages[i] != null && state < targetImages[i].length) {
                g.drawImage(targetImages[i][state], mid, y, 17);
            } else if (targetSprites[i] != null) {
                drawSprite(g, targetSprites[i], state, mid - (targetSprites[i].getWidth() >> 1), y);
            } else if (targets[i] != null && state < targets[i].length) {
                f.drawText(g, targets[i][state], mid, y, 17);
            }
        }
    }

    /** Icon frame of row i as its frameTimings step it on, 0 without timings. */
    private int animFrame(int i) {
        int[] t = frameTimings != null ? frameTimings[i] : null;
        int k = 0;
        if (t != null) {
            int total = 0;
            for (int j = 0; j < t.length; j++) {
                total += t[j];
            }
            // Walks the steps with the time inside one cycle. With timings {100, 50} and 260 ms,
            // 260 % 150 is 110, which passes step 0 and leaves 10, so frame 1 shows.
            for (int at = animTime[i] % total; at >= t[k]; k++) {
                at -= t[k];
            }
        }
        return k;
    }

    /** Draws set `set` of s (when it has that set) with its box at left, top. */
    private static void drawSprite(Graphics g, Sprite s, int set, int left, int top) {
        // The frame set is switched only when the sprite has it and is not already showing it.
        if (set < s.getFrameSetSize() && s.indexOfCurrent() != set) {
            s.setFrame(set, -1, true);
        }
        // The offsets are added, so left, top is the box corner rather than the sprite's origin.
        s.renderAt(g, left + s.getOffsetX(), top + s.getOffsetY());
    }

    /** Fills the box with bands n pixels high, from c1 at the top to c2 at the bottom. */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int n) {
        for (int i = 0; i < h; i += n) {
            int c = 0;
            for (int s = 0; s <= 16; s += 8) {
                // Shifts 0, 8 and 16 blend blue, green and red by i / h. With h 10 and n 5, bands
                // start at 0 (pure c1) and 5 (halfway), so the bottom band stops short of c2, and
                // the last band is cut to h - i.
                c |= (((c1 >> s & 255) * (h - i) + (c2 >> s & 255) * i) / h) << s;
            }
            g.setColor(c);
            g.fillRect(x, y + i, w, Math.min(n, h - i));
        }
    }
}
