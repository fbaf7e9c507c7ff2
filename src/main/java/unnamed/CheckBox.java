package unnamed;

import javax.microedition.lcdui.Graphics;

import main.Yamee;

/**
 * A labelled tick box. The screen toggles it through onItemChanged when select is pressed on
 * it; handleKey leaves the key alone so one press toggles once.
 */
public final class CheckBox extends Item implements ItemListener {
    public boolean checked;
    private String[] lines;
    private String wrappedText;
    /**
     * Together with wrappedText, the key of the cached lines: a new label or width wraps again.
     */
    private int wrappedWidth = -1;

    /**
     * state 0 starts unticked, any other value ticked.
     */
    public CheckBox(String label, int state) {
        super(label);
        checked = state != 0;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void onItemChanged(Item item) {
        checked = !checked;
        Yamee.getScreens().needsRepaint = true;
        Yamee.getScreens().repaint();
    }

    private int boxSize() {
        // Follows the font: its height less 4, never under 8 px; a 15 px font gives 11.
        return Math.max(8, labelFont.getHeight() - 4);
    }

    // The label wraps beside the box.
    private String[] getLines(int width) {
        // Room for the label: the width less the box and 8 px of gaps; 100 px with an 11 px box
        // leaves 81.
        int w = width - boxSize() - 8;
        // The label is compared by reference: setLabel with a new string wraps again even if the
        // text is equal.
        if (lines == null || wrappedText != label || wrappedWidth != w) {
            lines = TextUtil.wrap(labelFont, label, w);
            wrappedText = label;
            wrappedWidth = w;
        }
        return lines;
    }

    public final int getPreferredWidth() {
        return width > 0 ? width : boxSize() + 8 + TextUtil.stringWidth(labelFont, label);
    }

    public final int getPreferredHeight() {
        int count = Math.max(1, getLines(getPreferredWidth()).length);
        // At least one line tall and at least as tall as the box, plus 4 px.
        return Math.max(count * labelFont.getHeight(), boxSize()) + 4;
    }

    public final void paint(Graphics g, int x, int y, int width, int height, Item focused) {
        if (focused == this) {
            paintFocus(g, x, y, width, height);
        }
        int box = boxSize();
        drawBox(g, x + 2, y + 2 + (Math.min(height - 4, labelFont.getHeight()) - box) / 2, box, checked);
        g.setFont(labelFont);
        g.setColor(focused == this ? 0xffffff : Settings.textColor);
        String[] rows = getLines(width);
        int lineY = y + 2;
        for (int i = 0; i < rows.length; i++) {
            TextUtil.drawText(g, rows[i], x + box + 6, lineY);
            lineY += labelFont.getHeight();
        }
    }

    /**
     * Draws a white box of size x size pixels, with a tick in it when ticked.
     */
    static void drawBox(Graphics g, int x, int y, int size, boolean ticked) {
        g.setColor(0xffffff);
        g.fillRect(x, y, size, size);
        g.setColor(0x808080);
        g.drawRect(x, y, size, size);
        if (ticked) {
            // The corner of the tick sits at 2/5 of the box; size 11 puts it 4 px in, with its
            // base 8 px down.
            int midX = x + size * 2 / 5;
            int bottom = y + size - 3;
            g.setColor(0x000000);
            // Two strokes, each drawn twice one pixel apart for weight.
            for (int d = 0; d < 2; d++) {
                g.drawLine(x + 2, y + size / 2 - d, midX, bottom - d);
                g.drawLine(midX, bottom - d, x + size - 2, y + 2 - d);
            }
        }
    }
}
