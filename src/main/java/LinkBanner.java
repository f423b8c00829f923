import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The pages of the more-games screen: one page per link, the error page (-1) and the no-link page
 * (-2). Config drives them. Resource 65548 gives per link entry, in its column order: title text
 * id, body text id, title picture id and icon picture id (-1 = none).
 */
public final class LinkBanner {

    static int[][] bannerData;
    static Menu[] pages;
    static Menu current, errorPage, noLinkPage;
    static String[] links;
    static String selectedLink;
    static int page, shownPage, returnPage, pageCount, confirmCommand, elapsed;
    static Image leftArrow, rightArrow;

    /**
     * Builds a page for every link entry that is not null; entries without a record of their own
     * show texts 230 and 233.
     */
    static void setup(int[] bodyIds, int[] iconIds, int[] titleIds, int[] pictureIds, String[] urls, int confirmCmd, int backCmd) {
        confirmCommand = confirmCmd;
        pageCount = 0;
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] != null) {
                pageCount++;
            }
        }
        pages = new Menu[pageCount];
        links = new String[pageCount];
        leftArrow = arrow(true);
        rightArrow = arrow(false);
        int w = Platform.getScreenWidth();
        // With more pages, each side leaves room for an arrow plus 5 pixels. For example, a screen
        // 240 wide with 6-pixel arrows gives 218.
        int pageWidth = pageCount > 1 ? w - 2 * (rightArrow.getWidth() + 5) : w;
        for (int i = 0, p = 0; i < urls.length; i++) {
            if (urls[i] != null) {
                // Entries past titleIds count as not owning a record; the other id arrays must be
                // at least as long as titleIds.
                boolean own = i < titleIds.length;
                pages[p] = page(own ? titleIds[i] : 230, own ? bodyIds[i] : 233, own ? pictureIds[i] : -1, own ? iconIds[i] : -1, confirmCmd, backCmd, pageWidth);
                // p counts only non-null links, so pages and links stay index-aligned.
                links[p++] = urls[i];
            }
        }
        // The error and no-link pages have no confirm command and use the full width.
        errorPage = page(230, 231, -1, -1, -1, backCmd, w);
        noLinkPage = page(230, 232, -1, -1, -1, backCmd, w);
        page = 0;
        shownPage = 0;
        returnPage = 0;
        elapsed = 0;
        current = null;
    }

    private static Menu page(int titleId, int bodyId, int picture, int icon, int cmd0, int cmd1, int w) {
        Menu m = new Menu();
        m.setup(1, 1, 3);
        // A title picture replaces the title text.
        m.setTitleImage(picture < 0 ? Platform.getString(titleId) : null, picture < 0 ? null : Platform.loadImage(picture), 1);
        m.setItem(0, 1, Platform.getString(bodyId), icon < 0 ? null : new Image[] {Platform.loadImage(icon)}, -1);
        m.commands[0] = cmd0;
        m.commands[1] = cmd1;
        m.layout(w, Platform.getScreenHeight(), false);
        return m;
    }

    /** A small black triangle pointing left or right. */
    private static Image arrow(boolean left) {
        // A mutable image starts white, so the arrow is black on white.
        Image im = Image.createImage(6, 11);
        Graphics g = im.getGraphics();
        g.setColor(0);
        g.fillTriangle(left ? 0 : 5, 5, left ? 5 : 0, 0, left ? 5 : 0, 10);
        return im;
    }
}
