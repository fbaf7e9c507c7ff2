/*
 * Static drawing helpers: colour splitting and expansion, a vertical gradient, text line height, a
 * letter test and a lazily filled icon cache. loadIcon fills the cache from image resources, and
 * clearCache drops it and releases inactive screens, which the shown code calls after an
 * OutOfMemoryError.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import main.Yamee;

public final class UiUtils {
  private static Image[] icons = new Image[8];

  private UiUtils() {
  }

  public static boolean isBlank(String text) {
    return text == null || text.trim().length() == 0;
  }

  /**
   * For 0x123456 this yields 0x12, 0x34 and 0x56; rgb must hold at least three entries.
   */
  public static void splitColor(int color, int[] rgb) {
    rgb[0] = color >> 16;
    rgb[1] = (color & '\uff00') >> 8;
    rgb[2] = color & 255;
  }

  public static void drawGradientLine(Graphics graphics, int topColor, int bottomColor, int x, int y, int width, int height) {
    int[] top = new int[3];
    splitColor(topColor, top);
    int[] bottom = new int[3];
    splitColor(bottomColor, bottom);
    int[] current = new int[3];

    // Rows are drawn from the bottom up: row 0 gets the bottom colour and each row r adds (top -
    // bottom) * r / height, truncated; with height 4, rows at y+3, y+2 and y+1 get fractions 0,
    // 1/4 and 2/4, and the top row takes topColor.
    for(int row = 0; row < height - 1; ++row) {
      for(int channel = 0; channel < 3; ++channel) {
        current[channel] = top[channel] - bottom[channel];
        current[channel] = current[channel] * row / height;
        current[channel] += bottom[channel];
      }

      graphics.setColor(current[0], current[1], current[2]);
      graphics.drawLine(x, y + height - row - 1, x + width, y + height - row - 1);
    }

    graphics.setColor(topColor);
    graphics.drawLine(x, y, x + width, y);
  }

  public static void clearCache() {
    icons = null;
    icons = new Image[8];
    Yamee.getScreens().releaseInactiveScreens();
  }

  public static boolean isLetter(int ch) {
    return Character.isLowerCase((char)ch) || Character.isUpperCase((char)ch);
  }

  public static int lineHeight(Font font) {
    // A 12-pixel font gives (12 + 4) * 2 / 3 = 10.
    return (font.getHeight() + 4) * 2 / 3;
  }

  public static Image loadIcon(int id) {
    String fileName = null;
    switch(id) {
      case 1:
        fileName = "logo.png";
        break;
      case 2:
      case 3:
        fileName = "arrow.png";
        break;
      case 4:
        fileName = "offline.png";
        break;
      case 5:
        fileName = "online.png";
        break;
      case 6:
        fileName = "busy.png";
        break;
      case 7:
        fileName = "idle.png";
    }

    // Ids outside 1 to 7 have no file and return null; a failed load leaves the slot empty, so the
    // next call tries again.
    if (id >= 0 && id < icons.length && fileName != null) {
      if (icons[id] == null) {
        try {
          if (id == 3) {
            // Icon 3 is a transformed copy of the arrow image.
            Image image = Image.createImage("/" + fileName);
            // Mirrored and turned by 270 degrees, the arrow points down.
            icons[id] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR_ROT270);
          } else {
            icons[id] = Image.createImage("/" + fileName);
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      return icons[id];
    } else {
      return null;
    }
  }

  // Expands a 12-bit 0xRGB color to 24-bit 0xRRGGBB.
  public static int expandColor12(int color) {
    int channel = color >> 8 & 15;
    // Multiplying a nibble by 17 repeats it, e.g. 0xF80 becomes 0xFF8800.
    int result = channel * 17 << 16;
    channel = color >> 4 & 15;
    result |= channel * 17 << 8;
    channel = color & 15;
    result |= channel * 17;
    return result;
  }
}
