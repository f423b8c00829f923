/*
 * Draws a layered background: color bands joined by gradients, then up to three sprite layers
 * drawn with per-layer parallax, all shifted by a scroll value scaled by 7/256. The constructor
 * reads the band edges from one sprite's part offsets and the vertical range from the first
 * layer's first part. paint uses those values, and update advances the layer animations. The
 * getters return the range both raw and divided by the same 7/256 scale.
 */
import javax.microedition.lcdui.Graphics;

public final class Meter {
   private Sprite[] items;
   private static final int[] itemIds = new int[]{65695, 65671, 65693, -1, -1, -1};
   private static int[] thresholds = new int[]{1000, 500, 505, 515, 525, 530};
   private int minValue;
   private int maxValue;
   private int offset;
   private int count = 5;
   private int[] levelPositions;
   private static final int[] levelColors = new int[]{12116991, 5620223, 4548312, 1712458, 1249337};

   Meter() {
      this.items = new Sprite[itemIds.length];

      for(int i = 0; i < itemIds.length; ++i) {
         // Only indices 0 to 2 can load; the -1 slots stay null, and paint and update skip them.
         if((i == 0 || i == 1 || i == 2) && (GameMenu.getMode() != 0 || itemIds[i] != -1 && itemIds[i] != -1)) {
            this.items[i] = Assets.loadSprite(itemIds[i]);
         }
      }

      Glyph firstGlyph = this.items[0].getPart(0);
      this.minValue = firstGlyph.y;
      this.maxValue = this.items[0].getPart(0).height;
      this.levelPositions = new int[this.count];
      Sprite levelSprite = Assets.loadSprite(65703);

      for(int i = 0; i < this.count; ++i) {
         Glyph glyph;
         if((glyph = levelSprite.getPart(i)) == null) {
            // A missing part leaves -1 as that band edge.
            this.levelPositions[i] = -1;
         } else {
            this.levelPositions[i] = -glyph.y;
         }
      }

   }

   public final void clear() {
      this.levelPositions = null;
   }

   public final void paint(Graphics g, int x, int y, int scroll) {
      System.currentTimeMillis();
      int width = Platform.getScreenWidth();
      int height = Platform.getScreenHeight();
      // Scroll moves the bands by 7/256 of its value; for example, scroll 256 gives baseY = y + 7.
      int baseY = y - (7 * (0 - scroll) >> 8);
      int lowestLevel = (height >> 1) - this.levelPositions[this.count - 1] + baseY;
      if(lowestLevel >= 0) {
         g.setColor(levelColors[this.count - 2]);
         g.fillRect(0, 0, width, height);
      }

      for(int i = 0; i < this.count - 1; ++i) {
         int yBottom = baseY - this.levelPositions[i + 1];
         int yTop = baseY - this.levelPositions[i];
         if(yBottom < height && yTop >= 0) {
            Menu.fillGradient(g, 0, yBottom, width, yTop - yBottom, levelColors[i + 1], levelColors[i], 5);
         }
      }

      // Layers are drawn from the highest index down, so layer 0 ends up on top. Its threshold of
      // 1000 gives a factor of 950/1000. With offset 0 and scroll 1000 the inner term is -950,
      // which shifts to -26, so the layer is drawn at y + 26.
      for(int i = itemIds.length - 1; i >= 0; --i) {
         if(this.items[i] != null) {
            // Parallax: each layer scrolls at a rate given by its threshold
            int itemY = y - (7 * (-this.offset + (this.offset - scroll) * (thresholds[i] - 50) / 1000) >> 8);
            this.items[i].renderAt(g, x, itemY);
         }
      }

   }

   public final int update(int i) {
      for(int index = itemIds.length - 1; index >= 0; --index) {
         if(this.items[index] != null) {
            this.items[index].advanceTime(i);
         }
      }

      return -1;
   }

   public final int getTopOffset() {
      return-this.minValue;
   }

   public final int getBottomOffset() {
      // Dividing by the 7/256 factor used in paint turns the top offset back into scroll units.
      return(-this.minValue << 8) / 7;
   }

   public final int getMaxValue() {
      return this.maxValue;
   }

   public final int getScaledMax() {
      return(this.maxValue << 8) / 7;
   }

   public final void setOffset(int value) {
      this.offset = value;
   }
}
