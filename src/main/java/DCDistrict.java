/*
 * Runs a staged startup and then hands control to a stage. During loading, each update call
 * performs one of six steps in order: palettes, text labels, menu sprites, stage construction,
 * tile table and image queue. After the sixth step, the built stage becomes pending and is made
 * current on the next call. draw shows a progress bar for loading (0 to 50) and then for the
 * stage's own progress (50 to 100), until that progress reads -1. Input and state calls are
 * dropped while loading and otherwise go to the current stage, and onEnter reloads the tile table
 * for a district.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCDistrict extends AppMain {

    /**
     * The stage that receives update, draw and input. update replaces it with pendingStage at its
     * start, so a new stage first runs on the call after it is set.
     */
    private Stage currentStage;

    private Stage pendingStage;
    private boolean loadingActive;
    /**
     * stepIndex counts from 0 up to stepCount (6), and draw turns it into the first half of the
     * progress bar.
     */
    private int stepCount;
    private int stepIndex;
    /**
     * Starts at 0 and follows currentStage.getProgress() on each update. Once it becomes -1,
     * update stops reading it and draw renders the stage instead of the bar.
     */
    private int subProgress;
    private Stage stage;
    private boolean initialized2;
    private boolean dataLoaded;

    private TextFont titleLabel;

    private TextFont bodyLabel;

    /**
     * Static and also handed to Menu.highlightFont, so every instance shares the last label built.
     */
    private static TextFont highlightLabel;

    private TextFont footerLabel;

    private TextFont buttonLabel;

    public final void update(int i) {
        // Until loading finishes, each call does at most one step and returns without touching any
        // stage.
        if (!this.initialized2) {
            DCDistrict district = this;
            // The first call only arms the loader. Step 0 runs on the second call, the six steps
            // end on the seventh, and the eighth finishes loading.
            if (!district.loadingActive) {
                district.stepCount = 6;
                district.stepIndex = 0;
                district.loadingActive = true;

                return;
            }
            if (district.stepIndex < district.stepCount) {
                switch (district.stepIndex) {
                    default:
                        break;
                    case 0:
                        ImageCache.preloadPalettes();
                        break;
                    case 1:
                        DCDistrict target = district;
                        Font font = null;
                        Font font1 = null;

                        Font font3 = null;
                        Font font4 = null;
                        Font font5 = null;
                        try {
                            // Each label uses a bitmap font picture when one is present. A missing
                            // picture gets a system font from Font.getFont instead, and its data
                            // stream is then not loaded.
                            ImageCanvas ic = ImageCache.loadPicture(0x10012);
                            ImageCanvas ic1 = ImageCache.loadPicture(0x10011);
                            ImageCanvas ic2 = ImageCache.loadPicture(0x10010);
                            ImageCanvas ic3 = ImageCache.loadPicture(0x10014);
                            ImageCanvas ic4 = ImageCache.loadPicture(0x10015);
                            if (ic == null) {
                                font = Font.getFont(32, 0, 8);
                            }
                            if (ic1 == null) {
                                font1 = Font.getFont(32, 1, 8);
                            }
                            if (ic2 == null) {
                                font3 = Font.getFont(32, 1, 0);
                            }
                            if (ic3 == null) {
                                font4 = Font.getFont(32, 0, 8);
                            }
                            if (ic4 == null) {
                                font5 = Font.getFont(32, 0, 8);
                            }
                            target.titleLabel = new TextFont(ic, (ic != null ? Platform.loadStream(0x10002) : null), font, 0, -1);
                            target.bodyLabel = new TextFont(ic1, (ic1 != null ? Platform.loadStream(0x10001) : null), font1, 0xffffff, 0);
                            DCDistrict.highlightLabel = new TextFont(ic2, (ic2 != null ? Platform.loadStream(0x10001) : null), font3, 0xffff00, 0);
                            target.footerLabel = new TextFont(ic3, (ic3 != null ? Platform.loadStream(0x10004) : null), font4, 0, -1);
                            target.buttonLabel = new TextFont(ic4, (ic4 != null ? Platform.loadStream(0x10005) : null), font5, 0, -1);
                            // The Menu fonts are set only after all five labels exist. An
                            // IOException from any load skips the rest of this step, leaving the
                            // later labels and the Menu fonts unset, and loading still moves on to
                            // step 2.
                            Menu.highlightFont = DCDistrict.highlightLabel;
                            Menu.buttonFont = target.buttonLabel;
                            Menu.footerFont = target.footerLabel;

                            Platform.setFont(target.buttonLabel);
                        } catch (IOException exception) {
                        }
                        break;
                    case 2:
                        Sprite sprite;
                        Sprite sprite1;
                        Sprite sprite2;
                        int k;
                        // Each menu edge height is the tallest frame set's height plus 2; for
                        // example, set heights 10, 12 and 11 give leftHeight 14. setFrame with
                        // loop mode -1 selects each set in turn, so the sprite is left on its last
                        // set.
                        sprite1 = new Sprite(new int[] { 65561, 65563, 65562 });
                        sprite2 = new Sprite(new int[] { 65564, 65566, 65565 });
                        sprite = sprite1;
                        Menu.leftSprite = sprite1;
                        Menu.rightSprite = sprite2;
                        Menu.leftHeight = 0;
                        for (k = 0; k < sprite.getFrameSetSize(); k++) {
                            sprite.setFrame(k, -1, true);
                            Menu.leftHeight = Math.max(Menu.leftHeight, sprite.getHeight() + 2);
                        }

                        Menu.rightHeight = 0;
                        for (k = 0; k < sprite2.getFrameSetSize(); k++) {
                            sprite2.setFrame(k, -1, true);
                            Menu.rightHeight = Math.max(Menu.rightHeight, sprite2.getHeight() + 2);
                        }

                        Sprite sprite3;
                        Sprite sprite4;
                        sprite3 = new Sprite(new int[] { 65567, 65568 });
                        sprite4 = new Sprite(new int[] { 65569, 65570 });
                        sprite = sprite3;
                        // The two frame widths are found the same way, from each set's width plus
                        // 2.
                        Menu.frameWidthA = 0;
                        Menu.frameWidthB = 0;
                        for (k = 0; k < sprite.getFrameSetSize(); k++) {
                            sprite.setFrame(k, -1, true);
                            Menu.frameWidthA = Math.max(Menu.frameWidthA, sprite.getWidth() + 2);
                        }

                        for (k = 0; k < sprite4.getFrameSetSize(); k++) {
                            sprite4.setFrame(k, -1, true);
                            Menu.frameWidthB = Math.max(Menu.frameWidthB, sprite4.getWidth() + 2);
                        }

                        Menu.frameSpriteA = sprite;
                        Menu.frameSpriteB = sprite4;
                        Menu.backdrop = new Sprite(ImageCache.openFrames(65875, true));
                        break;
                    case 3:
                        // Uses the labels from step 1. If that step stopped early, the Config
                        // receives whatever the label fields hold.
                        district.stage = new Stage(65536, new Config(district,
                                DCDistrict.highlightLabel, district.bodyLabel, district.footerLabel,
                                district.buttonLabel));
                        break;
                    case 4:
                        district.loadTiles();
                        break;
                    case 5:
                        // getQueueSize is read again before each pass, so the number of
                        // advanceQueue calls depends on how each call changes the queue size.
                        for (int n = 0; n < ImageCache.getQueueSize(); n++) {
                            ImageCache.advanceQueue();
                        }

                        break;
                }
                district.stepIndex++;
                return;
            }
            district.initialized2 = true;
            district.loadingActive = false;
            // The stage is only made pending here; the next update moves it into currentStage.
            district.pendingStage = district.stage;
            district.onLoadComplete();
            return;
        }
        if (pendingStage != currentStage) {
            currentStage = pendingStage;

        }
        if (currentStage != null) {
            currentStage.update(i);
            if (subProgress != -1) {
                subProgress = currentStage.getProgress();
            }
        }
    }

    private void loadTiles() {
        // dataLoaded makes repeat calls do nothing until onEnter clears it.
        if (dataLoaded) {
            return;
        }
        // Records are read until the byte count reaches the stream size. A record with cacheIndex
        // -1 registers a null image.
        StreamBuffer objectInputStream = Platform.loadStream(0x50032);
        int i = 0;
        int length = objectInputStream.getSize();
        try {
            for (; i < length;) {

                int j = objectInputStream.readUnsignedByte();
                int k = objectInputStream.readInt();
                boolean cached = objectInputStream.readUnsignedByte() == 1;
                int cacheIndex = objectInputStream.readInt();
                int attributes = objectInputStream.readUnsignedByte();
                // each record occupies 11 bytes
                i += 11;
                ImageCanvas ic = null;
                if (cacheIndex != -1) {
                    // cached picks a shared picture from ImageCache; otherwise a separate
                    // ImageCanvas is built from the same index.
                    if (cached) {
                        ic = ImageCache.loadPicture(cacheIndex);
                    } else {
                        ic = new ImageCanvas(cacheIndex);
                    }
                }
                Image tile = null;
                if (ic != null) {
                    tile = ic.image;
                }

                Platform.addImage(j, k, tile, attributes);
            }

        } catch (Exception eofexception) {

        }
        // Any exception, such as running out of data in a short stream, ends the loop with the
        // records read so far registered, and the table still counts as loaded.
        dataLoaded = true;
    }

    public final void draw(Graphics g) {
        // The canvas is pointed at this frame's Graphics before anything is drawn.
        Canvas2D canvas2D = Platform.getCanvas();
        canvas2D.setTarget(g);
        if (loadingActive) {
            // Loading covers 0 to 50 percent; for example, stepIndex 3 of 6 draws 25.
            drawProgress(stepIndex * 50 / stepCount);
            return;
        }
        if (currentStage != null) {
            if (subProgress != -1) {
                // Stage progress fills the other half; for example, subProgress 60 draws 50 + 30 =
                // 80.
                drawProgress(50 + (subProgress >> 1));
                return;
            }
            currentStage.draw(g);
            return;
        } else {
            return;
        }
    }

    public final void handleInput(int i, int j) {
        if (loadingActive) {
            return;
        }
        if (currentStage != null) {
            currentStage.handleInput(i, j);
        }
    }

    public final void setGameState(int i) {
        if (loadingActive) {
            return;
        }
        if (currentStage != null) {
            // Only states 1 and 5 reach the stage, as moveUp and moveDown; other values are
            // ignored.
            if (i == 1) {
                currentStage.moveUp();
                return;
            }
            if (i == 5) {
                currentStage.moveDown();
                return;
            }
        }
    }

    public final void onEnter(int i) {
        // The stage is released only after loading has finished; before that, nothing is released.
        if (initialized2) {
            stage.release();

        }
        Platform.setDistrict(i);
        // Clearing dataLoaded forces loadTiles to read the tile table again for the new district.
        dataLoaded = false;
        loadTiles();
    }

    /** Loading took many frames: its time is kept out of the first frame of the stage. */
    private void onLoadComplete() {
        resetTiming();
    }

    private static void drawProgress(int percent) {
        Canvas2D gcontext;
        (gcontext = Platform.getCanvas()).setClip(0, 0,
                Platform.getScreenWidth(), Platform.getScreenHeight());
        gcontext.setColor(0xffffff);
        gcontext.fillRect(0, 0, Platform.getScreenWidth(),
                Platform.getScreenHeight());
        // The bar geometry is computed once, on the first call while barHeight is 0. Its height is
        // screen height * 8 / 208 with a floor of 5, so 208 gives 8 and 100 gives 5. barTop
        // centres the bar: (208 - 8) >> 1 = 100.
        if (barHeight == 0) {
            barHeight = (Platform.getScreenHeight() << 3) / 208;
            if (barHeight < 5) {
                barHeight = 5;
            }
            barTop = Platform.getScreenHeight() - barHeight >> 1;
        }
        // The bar is half the screen width, for example 88 on a 176 wide screen. left holds its
        // centred left edge.
        int width = (Platform.getScreenWidth() * 88) / 176;
        int left = Platform.getScreenWidth() - width >> 1;
        int height = barHeight;
        int top = barTop;
        // The fill sits 2 pixels inside the outline, so its full width is width - 4; a bar 88 wide
        // at 50 percent fills 42.
        int fillWidth = (width - 4) * percent / 100;
        gcontext.setColor(0);
        // drawRect covers one pixel more than its width and height, hence the -1.
        gcontext.drawRect(left, top, width - 1, height - 1);
        gcontext.fillRect(left + 2, top + 2, fillWidth, height - 4);
    }

    private static int barTop;
    private static int barHeight;
}
