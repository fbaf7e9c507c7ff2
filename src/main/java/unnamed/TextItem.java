package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Yamee;

/**
 * Text that cannot take the focus, wrapped to its width.
 */
public final class TextItem extends Item {
    /** Width the text is wrapped in; 0 = the text's own width, at most the screen width. */
    public int labelWidth;
    /** Room kept after the text, before an item placed beside it. */
    public int padding;
    private String[] lines;
    private String wrappedText;
    private Font wrappedFont;
    private int wrappedWidth = -1;

    public TextItem(String text) {
        this(text, Fonts.getBody());
    }

    public TextItem(String text, int width) {
        this(text);
        labelWidth = width;
    }

    public TextItem(String text, Font font) {
        super(text);
        labelFont = font;
        focusable = false;
    }

    /**
     * fontStyle is a Font style: Font.STYLE_PLAIN, STYLE_BOLD, ...
     */
    public final void setStyle(int fontStyle) {
        // Face and size are kept. A different font object makes getLines wrap again.
        labelFont = Font.getFont(labelFont.getFace(), fontStyle, labelFont.getSize());
    }

    private int textWidth() {
        int w = labelWidth;
        if (w <= 0) {
            // The text's own width, capped by the screen minus scrollbar and padding, so a long
            // text wraps instead of running off the screen.
            w = Math.min(TextUtil.stringWidth(labelFont, label), Yamee.getScreens().getWidth() - LayoutUtil.scrollbarWidth() - padding);
        }
        // maxWidth 0 or less means no cap.
        if (maxWidth > 0 && w > maxWidth) {
            w = maxWidth;
        }
        return w;
    }

    // Wraps again only when the text, the font or the width changed since the last call.
    private String[] getLines() {
        int w = textWidth();
        // Text and font are compared by reference. An equal but new String only wraps again, which
        // costs work but gives the same lines.
        if (lines == null || wrappedText != label || wrappedFont != labelFont || wrappedWidth != w) {
            lines = TextUtil.wrap(labelFont, label, w);
            wrappedText = label;
            wrappedFont = labelFont;
            wrappedWidth = w;
        }
        return lines;
    }

    public final int getPreferredWidth() {
        // Padding adds to the width reported, but not to the width the text wraps in.
        return textWidth() + padding;
    }

    public final int getPreferredHeight() {
        int count = getLines().length;
        // An empty text takes no room.
        return count == 0 ? 0 : count * labelFont.getHeight() + 2;
    }

    public final void paint(Graphics g, int x, int y, int width, int height, Item focused) {
        String[] rows = getLines();
        g.setFont(labelFont);
        g.setColor(Settings.textColor);
        // Starts one pixel down, matching the 2 extra pixels in getPreferredHeight.
        int lineY = y + 1;
        for (int i = 0; i < rows.length; i++) {
            TextUtil.drawText(g, rows[i], x, lineY);
            lineY += labelFont.getHeight();
        }
    }
}
