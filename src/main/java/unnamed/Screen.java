package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Yamee;

/**
 * A screen with a title. Besides the title bar it answers the hooks ScreenManager calls when it
 * shows the screen, when the back key or the middle of the soft key bar is pressed and when the
 * pointer goes down, and it handles the shared commands (menu, select, back, cancel, exit).
 */
public abstract class Screen extends ScreenBase {

    public Screen(String title) {
        super();
        this.title = title;
    }

    public static Font titleFont() {
        return Fonts.getBold();
    }

    /**
     * Height of the title bar for this title; a screen without a title has none.
     */
    public static int textHeight(String title) {
        return title == null ? 0 : getStatusHeight();
    }

    /**
     * Draws the title centred in the bar; ScreenManager has set the title font and colour.
     */
    public void drawTitle(Graphics g, int x, int y, int width) {
        if (title == null) return;
        Font font = g.getFont();
        int h = textHeight(title);
        // Room is kept at both ends for the marks a list screen draws there.
        String text = TextUtil.truncate(title, font, width - 2 * h);
        // Centres the font in the bar: a bar of 20 and a font of 16 put the text 2 px down.
        int textY = y + (h - font.getHeight()) / 2;
        g.drawString(text, x + width / 2, textY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Closes one level of an open menu; otherwise the screen's back or cancel soft command goes to
     * its listener, or the back command when it shows none.
     */
    public void back() {
        if (isMenuOpen()) {
            menu.closeLevel();
            needsRedraw = true;
            return;
        }
        // Without a back or cancel soft command the shared back command is fired; the right soft
        // command is tried before the left.
        Command c = ScreenManager.getCommand(ScreenManager.C_BACK);
        if (isBackCommand(rightCommand)) {
            c = rightCommand;
        } else if (isBackCommand(leftCommand)) {
            c = leftCommand;
        }
        // fire goes to commandListener, which may be a popup rather than this screen.
        fire(c);
        needsRedraw = true;
    }

    /**
     * The screen becomes the current one: a menu left open is closed and no key counts as handled.
     */
    public void onEnter() {
        // A key handled on the screen shown before does not count here.
        keyHandled = false;
        if (isMenuOpen()) closeMenu();
    }

    /**
     * The screen is about to be drawn: its items are laid out again and all of it is redrawn.
     */
    public void onShow() {
        layoutItems();
        needsRedraw = true;
    }

    /**
     * The pointer went down at x, y (content coordinates): the focusable item there takes the
     * focus, and onPointer selects it when the pointer comes up on it.
     */
    public void onPointerPressed(int x, int y) {
        // A menu or dialog in front takes the pointer; the items underneath keep their focus.
        if (isMenuOpen() || ScreenManager.getDialog() != null) return;
        int index = itemAt(x, y);
        if (index >= 0 && index != currentIndex && canFocus(index)) {
            currentIndex = index;
            needsRedraw = true;
            onSelectionChanged();
        }
    }

    /** Lays the items out again and repaints. */
    public void refresh() {
        layoutItems();
        needsRedraw = true;
        canvas.repaint();
    }

    /**
     * Menu opens the left (or else the right) soft menu; select picks the open menu's entry or
     * selects the focused item; back and cancel close the open menu or return to the previous
     * screen; exit ends the MIDlet.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == null) return;
        if (c == ScreenManager.getCommand(ScreenManager.C_MENU)) {
            if (leftMenu != null) {
                openMenu(leftMenu, false);
            } else if (rightMenu != null) {
                openMenu(rightMenu, true);
            }
        } else if (c == ScreenManager.getCommand(ScreenManager.C_SELECT)) {
            if (isMenuOpen()) {
                menu.pick();
            } else {
                Item item = getFocusedItem();
                // The focused item gets the select key as if pressed, with FIRE as its game
                // action.
                if (item != null) item.handleKey(KeyCodes.selectKey, Canvas.FIRE);
            }
        } else if (isBackCommand(c)) {
            if (isMenuOpen()) {
                closeMenu();
            } else {
                // With no menu open, back and cancel leave this screen.
                canvas.popScreen();
            }
        } else if (c.getCommandType() == Command.EXIT) {
            Yamee.getInstance().exit();
        }
        needsRedraw = true;
        canvas.repaint();
    }
}
