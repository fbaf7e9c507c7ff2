package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Yamee;

/**
 * One row of the contact list: an icon and a name. A contact row built with checked set also
 * shows a tick box, and select toggles it; those ticks are the marks the list sends to.
 */
public final class ContactItem extends Item {
    public boolean checked;
    private boolean checkable;
    private Image icon;

    /**
     * A group row: no tick box.
     */
    public ContactItem(String label, Image icon) {
        super(label);
        this.icon = icon;
    }

    /**
     * A contact row; with checked set it starts ticked and shows its tick box.
     */
    public ContactItem(String label, Image icon, boolean checked) {
        this(label, icon);
        this.checked = checked;
        // Only a row that starts ticked gets a box; one built unticked never shows it or toggles
        // it.
        checkable = checked;
    }

    private int boxSize() {
        return Math.max(8, labelFont.getHeight() - 4);
    }

    // A row takes the whole line, left of the scroll bar, unless it is limited.
    public final int getPreferredWidth() {
        if (maxWidth > 0) {
            return maxWidth;
        }
        // The full screen width less the scroll bar and 2 px.
        return Yamee.getScreens().getWidth() - LayoutUtil.scrollbarWidth() - 2;
    }

    public final int getPreferredHeight() {
        int h = labelFont.getHeight();
        if (icon != null && icon.getHeight() > h) {
            h = icon.getHeight();
        }
        // The taller of the font and the icon, plus 4 px.
        return h + 4;
    }

    public final void paint(Graphics g, int x, int y, int width, int height, Item focused) {
        if (focused == this) {
            paintFocus(g, x, y, width, height);
        }
        int left = x + 2;
        if (checkable) {
            int box = boxSize();
            CheckBox.drawBox(g, left, y + (height - box) / 2, box, checked);
            left += box + 4;
        }
        if (icon != null) {
            g.drawImage(icon, left, y + (height - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            left += icon.getWidth() + 3;
        }
        g.setFont(labelFont);
        g.setColor(focused == this ? 0xffffff : Settings.textColor);
        // Truncated to the width left after the box and icon, keeping 2 px free at the right edge.
        TextUtil.drawText(g, TextUtil.truncate(label, labelFont, x + width - left - 2), left, y + (height - labelFont.getHeight()) / 2);
    }

    public final boolean handleKey(int keyCode, int gameAction) {
        if (checkable && gameAction == Canvas.FIRE) {
            checked = !checked;
            Yamee.getScreens().needsRepaint = true;
            // true keeps the key from the screen, so select only toggles the tick.
            return true;
        }
        return false;
    }
}
