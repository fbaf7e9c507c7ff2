package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling list of lines, such as a chat's messages. Up and down scroll it; hasPrevious and
 * hasNext show arrows at the ends of the title when there is a list to step to on that side.
 * Built without a title it is the "О программе" screen.
 */
public class ListScreen extends Screen {
    public boolean hasPrevious;
    public boolean hasNext;

    /**
     * The "О программе" screen: the logo, the name and the version, and Back.
     */
    public ListScreen() {
        this("О программе");
        // Back is its only command.
        rightCommand = ScreenManager.getCommand(ScreenManager.C_BACK);
        setSpacing(4);
        final Image logo = UiUtils.loadIcon(1);
        if (logo != null) {
            Item logoItem = new Item("") {
                public int getPreferredWidth() {
                    // Spans the content width so that the logo is centred.
                    return contentWidth;
                }

                public int getPreferredHeight() {
                    return logo.getHeight() + 8;
                }

                public void paint(Graphics g, int x, int y, int width, int height, Item focused) {
                    g.drawImage(logo, x + width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
                }
            };
            // The logo is never focused.
            logoItem.focusable = false;
            addItem(logoItem);
        }
        addItem(new TextItem("Yamee", Fonts.getBold()));
        addItem(new TextItem("ver 1.2 RUS"));
    }

    public ListScreen(String title) {
        super(title);
        scrollable = true;
    }

    public void drawTitle(Graphics g, int x, int y, int width) {
        super.drawTitle(g, x, y, width);
        int h = textHeight(title);
        // Half the title height, at least 5, made odd: 15 gives 7, 20 gives 11.
        int size = Math.max(5, h / 2) | 1;
        int top = y + (h - size) / 2;
        // The arrows take the colour the title was drawn in.
        int color = g.getColor();
        if (hasPrevious) {
            TextUtil.drawArrow(g, x + 4, top, size, color, Canvas.LEFT);
        }
        if (hasNext) {
            // Set back by (size + 1) / 2 plus 4 px from the right edge, e.g. 8 px for size 7.
            TextUtil.drawArrow(g, x + width - 4 - (size + 1) / 2, top, size, color, Canvas.RIGHT);
        }
    }
}
