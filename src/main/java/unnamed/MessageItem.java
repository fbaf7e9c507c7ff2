/*
 * A list item, never focusable, that shows one message. The text is wrapped to the screen width
 * minus 10, and its height is the number of lines times the font height plus 2. Painting walks the
 * wrapped lines. Each line is split at smiley codes from Smileys, which are drawn as icons where
 * one can be loaded and as text otherwise. Text from a "BUZZ!!!" marker onward is drawn in bold
 * with its own colour. A negative highlightColor means no background is filled.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Yamee;

public final class MessageItem extends Item implements Smileys {
    private int alignment = Graphics.LEFT;
    public int highlightColor = -1;
    public int textColor = Settings.textColor;
    private Font font;
    private int width;
    private String lines[];

    public MessageItem(String s) {
        super(s);
        font = Fonts.getPlain();
        width = Yamee.getScreens().getWidth() - 10;
        super.width = width;
        focusable = false;
        wrapLines();
    }

    public MessageItem(String s, int color, int textAlign) {
        this(s, color);
        alignment = textAlign;
    }

    private MessageItem(String s, int color) {
        this(s);
        textColor = color;
    }

    /**
     * The height ends as max(lines, 1) × (font height + 2). For example, 3 lines with a 14-pixel
     * font give 48.
     */
    private void wrapLines() {
        lines = TextUtil.wrap(font, label, width);
        height = font.getHeight() + 2;
        height = Math.max(height, 12);
        height = Math.max(lines.length, 1) * (font.getHeight() + 2);
    }

    public final int getPreferredWidth() {
        // A width of -1 or less falls back to the base item's width.
        return width <= -1 ? super.width : width;
    }

    /**
     * The area and focus arguments are not used. Drawing starts at x, y and covers the stored
     * lines.
     */
    public final void paint(Graphics g, int x, int y, int width, int height, Item focused) {
        paintLines(g, x, y);
    }

    private final void paintLines(Graphics g, int x, int y) {
        if(highlightColor >= 0) {
            g.setColor(highlightColor);
            // The fill covers the full screen width.
            g.fillRect(x, y, Yamee.getScreens().getWidth(), getPreferredHeight());
        }
        g.setFont(font);
        g.setColor(textColor);
        int icon_y = y;
        for(int l = 0; l < lines.length; l++) {
            // draws one row of message text
            drawSmileyLine(g, x, icon_y, lines[l]);
            icon_y += font.getHeight();
        }
    }

    // draws one smiley icon vertically centred on the text row
    private void drawIcon(Graphics g, Image icon, int dx, int icon_y) {
        // The icon is centred on the row. For example, a 10-pixel icon on a 14-pixel font row is
        // drawn 2 pixels below y.
        g.drawImage(icon, dx, icon_y + (font.getHeight() - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    // draws one row of message text, replacing smiley codes by their icons
    private void drawSmileyLine(Graphics g, int smiley_x, int icon_y, String linetxt) {
        // Each pass finds the earliest occurrence of any code. When two codes start at the same
        // place, the longer one wins: a 3-character code at position 4 beats a 2-character code at
        // position 4. The text before the code is drawn, then the icon or the code text, and the
        // rest of the line is processed again until no code is left.
        int smileycol, p;
        do {
            int i = linetxt.length();
            smileycol = -1;
            int smileyrow = -1;
            for (int j = 0; j < Smileys.codes.length; j++) {
                for (int k = 0; k < Smileys.codes[j].length; k++) {
                    if((p = linetxt.indexOf(Smileys.codes[j][k])) >= 0 && (p < i || smileycol >= 0 && p == i && Smileys.codes[j][k].length() > Smileys.codes[smileyrow][smileycol].length())) {
                        i = p;
                        smileyrow = j;
                        smileycol = k;
                    }
                }
            }
            if (smileycol >= 0) {
                String s1 = linetxt.substring(0, i);
                drawText(g, smiley_x, icon_y, s1);
                // Icons are loaded on first use and cached by row in Smileys.icons. A row whose
                // icon still cannot be loaded falls back to drawing the code as text.
                if (Smileys.icons[smileyrow] == null) {
                    Smileys.icons[smileyrow] = ChatScreen.getSmileyIcon(smileyrow);
                }
                smiley_x += TextUtil.stringWidth(font, s1);
                if (Smileys.icons[smileyrow] == null) {
                    // Without an icon, the code is drawn as text and the loop continues after it.
                    drawText(g, smiley_x, icon_y, Smileys.codes[smileyrow][smileycol]);
                    smiley_x += TextUtil.stringWidth(font, Smileys.codes[smileyrow][smileycol]);
                    linetxt = linetxt.substring(i + Smileys.codes[smileyrow][smileycol].length());
                } else {
                    drawIcon(g, Smileys.icons[smileyrow], smiley_x, icon_y);
                    smiley_x += Smileys.icons[smileyrow].getWidth();
                    linetxt = linetxt.substring(i + Smileys.codes[smileyrow][smileycol].length());
                }
            }
        } while(linetxt.length() > 0 && smileycol >= 0);
        // Whatever follows the last code is drawn as plain text.
        if (linetxt.length() > 0) {
            drawText(g, smiley_x, icon_y, linetxt);
        }
    }

    /**
     * For text with the marker, the part before it is drawn with the current settings and the rest
     * in bold at the plain width of that part. The other branch resets the colour and font on
     * every call, so the bold style does not carry into later segments. HCENTER alignment draws at
     * the middle of the screen and ignores text_x.
     */
    private void drawText(Graphics g, int text_x, int text_y, String s) {
        int p;
        if ((p = s.indexOf("BUZZ!!!")) != -1) {
            String s1 = s.substring(0, p);
            g.drawString(s1, text_x, text_y, Graphics.TOP | Graphics.LEFT);
            g.setColor(16711680);
            g.setFont(Fonts.getBold());
            g.drawString(s.substring(p), text_x + Fonts.getPlain().stringWidth(s1), text_y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(textColor);
            g.setFont(Fonts.getPlain());
            int stringX = alignment == Graphics.HCENTER ? Yamee.getScreens().getWidth() / 2 : text_x;
            g.drawString(s, stringX, text_y, alignment | Graphics.TOP);
        }
    }
}
