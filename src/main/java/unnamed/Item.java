package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of everything a screen lays out. The screen sets x, y, width and height when it lays the
 * items out, and passes its focused item to paint so the item can draw its focus look.
 */
public class Item {
    public String label;
    public int width;
    public int height;
    /** Widest the item may grow; 0 = no limit of its own. */
    public int maxWidth;
    public boolean focusable = true;
    public boolean visible = true;
    public Font labelFont;
    public int x;
    public int y;
    // 2 = starts its own row, 4 = goes beside the previous item when it fits
    public int align = 2;

    public Item(String label) {
        // A null label is stored as empty, so measuring and drawing never meet null.
        this.label = label != null ? label : "";
        labelFont = Fonts.getDefault();
        // One line of the font plus 4 px; subclasses may report more.
        height = labelFont.getHeight() + 4;
    }

    /**
     * An item without a label.
     */
    public Item(Screen owner) {
        this("");
    }

    /**
     * A width set on the item wins, then maxWidth, then the width of the label.
     */
    public int getPreferredWidth() {
        if (width > 0) {
            return width;
        }
        if (maxWidth > 0) {
            return maxWidth;
        }
        // The 4 px are the 2 px inset on each side that paint uses.
        return TextUtil.stringWidth(labelFont, label) + 4;
    }

    public int getPreferredHeight() {
        return height;
    }

    public void paint(Graphics g, int x, int y, int width, int height, Item focused) {
        if (focused == this) {
            paintFocus(g, x, y, width, height);
            g.setColor(0xffffff);
        } else {
            g.setColor(Settings.textColor);
        }
        g.setFont(labelFont);
        // Truncated to the width less those insets, and centred vertically.
        TextUtil.drawText(g, TextUtil.truncate(label, labelFont, width - 4), x + 2, y + (height - labelFont.getHeight()) / 2);
    }

    /**
     * A plain item takes no keys: false leaves the key to the screen.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    public void setLabel(String label) {
        this.label = label != null ? label : "";
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    // Focused rows are filled with the selection blue; their text is drawn in white.
    static void paintFocus(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x5691f0);
        g.fillRect(x, y, width, height);
        g.setColor(0x81acf0);
        // One pixel less each way, since drawRect covers width + 1 by height + 1 pixels.
        g.drawRect(x, y, width - 1, height - 1);
    }
}
