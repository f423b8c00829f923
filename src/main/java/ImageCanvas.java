/*
 * Wraps an LCDUI Image with an optional logical size. Only mutable images get a Graphics, so
 * drawing through graphics needs a created or mutable image. getWidth and getHeight report each
 * nonzero clip dimension in place of the image's own.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCanvas
{
  Image image;
  Graphics graphics;
  int[][] pixelRows;
  int[] pixels;
  int clipWidth;
  int clipHeight;
  int offsetX;
  int offsetY;
  // Set by Canvas2D.tryUseCache once the bitmap holds its frame.
  boolean cached;
  
  public ImageCanvas(Image image)
  {
    this.image = image;
    if (image.isMutable()) {
      this.graphics = image.getGraphics();
    }
  }
  
  public ImageCanvas(int width, int height) {
    this.image = Image.createImage(width, height);
    this.graphics = this.image.getGraphics();
  }
  
  public ImageCanvas(int id) {
    this(Platform.loadImage(id));
  }
  
  /**
   * Resets the offsets and, for mutable images, clips drawing to the logical size when both
   * dimensions are nonzero, otherwise to the whole image.
   */
  public final void setClip(int index, int width, int height) {
    this.offsetX = 0;
    this.offsetY = 0;
    this.clipWidth = width;
    this.clipHeight = height;
    if (this.image.isMutable()) {
      if (hasClip()) {
        this.graphics.setClip(0, 0, width, height);
      }
      else {
        this.graphics.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
      }
    }
  }
  
  public final boolean hasClip() {
    return (this.clipWidth != 0) && (this.clipHeight != 0);
  }
  
  public final int getHeight() {
    return this.clipHeight != 0 ? this.clipHeight : this.image.getHeight();
  }
  
  public final void readPixels(int[] rgb, int offset, int scanlength, int x, int y, int width, int height)
  {
    if (hasClip()) {}
    this.image.getRGB(rgb, offset, scanlength, x, y, width, height);
  }
  
  public final int getWidth()
  {
    return this.clipWidth != 0 ? this.clipWidth : this.image.getWidth();
  }
}
