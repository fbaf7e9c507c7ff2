package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Measuring, cutting, wrapping and drawing of text, plus the small shapes the items draw.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * Width of the text in the font; null counts as empty.
     */
    public static int stringWidth(Font font, String text) {
        if (text == null || text.length() == 0) return 0;

        return font.stringWidth(text);
    }

    /**
     * The longest start of the text that fits the width; callers add their own "..." when needed.
     */
    public static String truncate(String text, Font font, int width) {
        if (text == null) return "";

        // The result can be empty when even the first character is too wide.
        return text.substring(0, fitLength(text, 0, text.length(), font, width));
    }

    /**
     * Shortens the text to the width but keeps its ending: what stands from the last keepSuffix
     * on is replaced by keepSuffix alone, and the part before it is cut until both fit. For
     * example "Yahoo ID : " with ":" may become "Yahoo I:".
     */
    public static String fit(String text, Font font, int width, String keepSuffix) {
        if (text == null) text = "";
        if (stringWidth(font, text) <= width) return text;
        if (keepSuffix == null || keepSuffix.length() == 0) return truncate(text, font, width);

        // Searches back for the last place where the whole keepSuffix starts, stepping from one
        // occurrence of its first character to the one before.
        int end = text.lastIndexOf(keepSuffix.charAt(0));
        while (end >= 0 && !text.startsWith(keepSuffix, end)) {
            end = end > 0 ? text.lastIndexOf(keepSuffix.charAt(0), end - 1) : -1;
        }
        // When the suffix does not occur (-1), the whole text is the body. Trimming drops the
        // spaces before the suffix, as in "Yahoo ID : ".
        String body = (end >= 0 ? text.substring(0, end) : text).trim();
        int room = width - stringWidth(font, keepSuffix);
        // Too narrow even for the suffix: only as much of the suffix as fits.
        if (room <= 0) return truncate(keepSuffix, font, width);

        // The second trim drops a space left at the cut.
        return truncate(body, font, room).trim() + keepSuffix;
    }

    public static String[] wrap(Font font, String text, int width) {
        return wrap(font, text, width, -1);
    }

    /**
     * Breaks the text into lines no wider than the width: at newlines ("\r" is dropped), else at
     * the last space that fits; a word wider than the line is cut where the width ends. At most
     * maxLines lines are returned (-1: no limit). Empty text gives no lines.
     */
    public static String[] wrap(Font font, String text, int width, int maxLines) {
        Vector result = new Vector();
        if (text == null) text = "";
        int length = text.length();
        int start = 0;

        // maxLines is checked here between paragraphs and inside wrapParagraph, so output stops as
        // soon as the limit is reached.
        while (start < length && (maxLines < 0 || result.size() < maxLines)) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = length;

            wrapParagraph(result, font, stripReturns(text.substring(start, end)), width, maxLines);
            // Skips the newline. A trailing '\n' adds no empty line, since start then equals
            // length.
            start = end + 1;
        }

        String[] lines = new String[result.size()];
        result.copyInto(lines);
        return lines;
    }

    private static String stripReturns(String text) {
        // Text without '\r' is returned as it is.
        if (text.indexOf('\r') < 0) return text;

        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\r') sb.append(c);
        }
        return sb.toString();
    }

    private static void wrapParagraph(Vector lines, Font font, String text, int width, int maxLines) {
        int length = text.length();
        if (length == 0) {
            // An empty paragraph ("\n\n") is an empty line.
            lines.addElement("");
            return;
        }

        int start = 0;
        while (start < length && (maxLines < 0 || lines.size() < maxLines)) {
            // end equals start when even one character is too wide. The start + 1 below still
            // moves the loop on.
            int end = fitLength(text, start, length, font, width);
            if (end >= length) {
                lines.addElement(text.substring(start));
                return;
            }

            int cut;
            // The character just past the fitting run is a space, so the line breaks there and the
            // space is skipped below.
            if (text.charAt(end) == ' ') {
                cut = end;
            } else {
                // The last space inside the fitting run. cut <= start means there is none past the
                // line start.
                cut = text.lastIndexOf(' ', end - 1);
                // No space on the line: the word itself is cut, at least one character a line.
                if (cut <= start) cut = Math.max(end, start + 1);
            }

            // Spaces before the break do not count on the line.
            lines.addElement(trimEnd(text.substring(start, cut)));
            // Spaces at the start of the next line are skipped.
            start = cut;
            while (start < length && text.charAt(start) == ' ') start++;
        }
    }

    private static String trimEnd(String text) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == ' ') end--;
        return text.substring(0, end);
    }

    /**
     * End index of the longest run of text[start..limit) that fits the width.
     */
    private static int fitLength(String text, int start, int limit, Font font, int width) {
        int used = 0;
        int i = start;
        while (i < limit) {
            used += font.charWidth(text.charAt(i));
            // Stops at the first character that overflows, so the run ends before it. For example,
            // width 10 with 4 px characters fits 2.
            if (used > width) break;
            i++;
        }
        return i;
    }

    public static void drawText(Graphics g, String text, int x, int y) {
        if (text == null) return;

        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the lines one font height apart from (x, y) in the graphics' colour. A null graphics
     * only measures. Returns { widest line, total height }.
     */
    public static int[] drawLines(Graphics g, Font font, String[] lines, int x, int y) {
        int[] size = new int[2];
        int lineHeight = font.getHeight();
        if (g != null) g.setFont(font);

        for (int i = 0; i < lines.length; i++) {
            // stringWidth and drawText both treat a null line as empty, so such a line adds height
            // only.
            size[0] = Math.max(size[0], stringWidth(font, lines[i]));
            if (g != null) drawText(g, lines[i], x, y + size[1]);
            size[1] += lineHeight;
        }
        return size;
    }

    public static void drawImage(Graphics g, Image image, int x, int y) {
        if (image == null) return;

        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A filled arrow with its box's top-left corner at (x, y), pointing to a Canvas direction
     * (UP, DOWN, LEFT, RIGHT). Its base is size pixels long and it is (size + 1) / 2 deep; for
     * example size 6 pointing DOWN covers rows of 6, 4 and 2 pixels.
     */
    public static void drawArrow(Graphics g, int x, int y, int size, int color, int direction) {
        // Rounds up: size 5 gives depth 3, with rows of 5, 3 and 1 pixels.
        int depth = (size + 1) / 2;
        g.setColor(color);

        for (int i = 0; i < depth; i++) {
            int from = i;
            // Row i is shortened by i pixels at both ends.
            int to = size - 1 - i;
            switch (direction) {
            case Canvas.UP:
                // UP draws the same rows bottom to top, so the widest row is at the bottom.
                g.drawLine(x + from, y + depth - 1 - i, x + to, y + depth - 1 - i);
                break;
            case Canvas.LEFT:
                g.drawLine(x + depth - 1 - i, y + from, x + depth - 1 - i, y + to);
                break;
            case Canvas.RIGHT:
                // RIGHT puts the widest column on the left and the tip on the right.
                g.drawLine(x + i, y + from, x + i, y + to);
                break;
            // Any other direction is drawn as DOWN.
            default:
                g.drawLine(x + from, y + i, x + to, y + i);
                break;
            }
        }
    }

    /**
     * Softens the corners of a rectangle outline drawn over x1..x2, y1..y2: its four corner
     * pixels take the (lighter) colour.
     */
    public static void drawFrame(Graphics g, int color, int x1, int x2, int y1, int y2) {
        g.setColor(color);
        plot(g, x1, y1);
        plot(g, x2, y1);
        plot(g, x1, y2);
        plot(g, x2, y2);
    }

    /**
     * Rounds the corners of a rectangle outline drawn over x1..x2, y1..y2 in two steps: the
     * pixels beside each corner take color1 and the corner pixel itself color2.
     */
    public static void drawGradientFrame(Graphics g, int color1, int color2, int x1, int x2, int y1, int y2) {
        g.setColor(color1);
        plot(g, x1 + 1, y1);
        plot(g, x1, y1 + 1);
        plot(g, x2 - 1, y1);
        plot(g, x2, y1 + 1);
        plot(g, x1 + 1, y2);
        plot(g, x1, y2 - 1);
        plot(g, x2 - 1, y2);
        plot(g, x2, y2 - 1);
        // The corner pixels come last, so they end in color2.
        drawFrame(g, color2, x1, x2, y1, y2);
    }

    private static void plot(Graphics g, int x, int y) {
        // A one-point line sets a single pixel.
        g.drawLine(x, y, x, y);
    }
}
