package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Yamee;

/**
 * Base of the canvas screens. The items are laid out in rows and scrolled so the focused one
 * stays in view; the two soft keys open a Menu or fire a Command; keys go to the open menu, then
 * to the focused item, then move the focus. ScreenManager draws the ticker and the title and calls
 * paintContent, paintOverlay and onKey.
 */
public abstract class ScreenBase implements CommandListener {
    public String title;
    public ScreenManager canvas;
    /** Gets the soft key commands; the screen itself unless a popup took them over. */
    public CommandListener commandListener;
    public Command leftCommand;
    public Command rightCommand;
    public Menu leftMenu;
    public Menu rightMenu;
    /** The soft menu opened last; it is showing while menu.open is set. */
    public Menu menu;
    public boolean keyHandled;
    public boolean needsRedraw = true;
    public int backgroundColor;
    public Vector items = new Vector();
    /** Index of the focused item, -1 for none. */
    public int currentIndex = -1;
    /** Width from the left padding to the scroll bar: the room of the items. */
    public int contentWidth;
    /** Up and down scroll the content when no focusable item lies further that way. */
    public boolean scrollable;
    /** This screen itself while it is the canvas's CommandListener (setScreenListener). */
    public ScreenBase owner;
    /** Pixels between the title and the content. */
    public int gap = 2;
    /** Right edge of the left soft key's tap area and left edge of the right one's. */
    public int leftBound;
    public int rightBound;
    /** Pixels between rows. */
    public int spacing = 1;
    /** Left inset of the rows. */
    public int padding = 1;
    /**
     * Command type (Command.OK, ...) of the soft command that the select key fires when nothing
     * on the screen takes it; 0 = none.
     */
    public int softKeyMode;
    /** Set while the screen replaces its menus: an open menu passes to its new version. */
    public boolean rebuilding;
    /** Where sub-menus of this screen's menus open, in menu coordinates. */
    public int menuX;
    public int menuY;

    private int scrollY;
    private int totalHeight;
    private int viewHeight;
    private boolean laidOut;

    protected ScreenBase() {
        canvas = Yamee.getScreens();
        commandListener = this;
        backgroundColor = Settings.backgroundColor;
        int w = canvas.getWidth();
        // layoutItems recomputes this; the first value serves until the first layout.
        contentWidth = w - LayoutUtil.scrollbarWidth() - padding;
        leftBound = w / 3;
        rightBound = w - leftBound;
        menuX = w / 4;
        // Sub-menus first open just below the title bar, until openMenu moves them.
        menuY = getStatusHeight();
    }

    /** Height of the soft key bar at the bottom of the canvas. */
    public static int getSoftkeyHeight() {
        // Two pixels above and two below the text.
        return Fonts.getDefault().getHeight() + 4;
    }

    /** Height of a screen's title bar. */
    public static int getStatusHeight() {
        return Screen.titleFont().getHeight() + 4;
    }

    // ITEMS

    public void addItem(Item item) {
        synchronized (items) {
            items.addElement(item);
            itemAdded(items.size() - 1);
        }
    }

    public void addItem(Item item, int align) {
        item.align = align;
        addItem(item);
    }

    /**
     * The index is clamped to 0..size, so a too large one appends.
     */
    public void insertItem(Item item, int index) {
        synchronized (items) {
            index = Math.max(0, Math.min(index, items.size()));
            items.insertElementAt(item, index);
            // A focus at or after the insert point shifts so it stays on the same item: focus 2,
            // insert at 2 gives focus 3.
            if (currentIndex >= index) currentIndex++;
            itemAdded(index);
        }
    }

    // The first focusable item takes the focus when nothing has it.
    private void itemAdded(int index) {
        if (currentIndex < 0 && canFocus(index)) currentIndex = index;
        invalidate();
    }

    public void addSpacer(final int spacerWidth, final int spacerHeight) {
        Item spacer = new Item("") {
            public int getPreferredWidth() {
                return spacerWidth;
            }

            public int getPreferredHeight() {
                return spacerHeight;
            }
        };
        // A spacer only takes room; it never takes the focus.
        spacer.focusable = false;
        addItem(spacer);
    }

    public Item getItem(int index) {
        synchronized (items) {
            if (index < 0 || index >= items.size()) return null;
            return (Item) items.elementAt(index);
        }
    }

    public Item getFocusedItem() {
        return getItem(currentIndex);
    }

    public void removeItem(int index) {
        removeItems(index, index);
    }

    /**
     * Removes the items from..to, both included. A removed focus passes to the nearest focusable
     * item.
     */
    public void removeItems(int from, int to) {
        synchronized (items) {
            from = Math.max(from, 0);
            to = Math.min(to, items.size() - 1);
            if (from > to) return;
            // Removing from the top index down keeps the lower indexes still to be removed valid.
            for (int i = to; i >= from; i--) items.removeElementAt(i);
            // A focus after the range shifts down by its length: removing 2..4 moves focus 6 to 3.
            if (currentIndex > to) {
                currentIndex -= to - from + 1;
            } else if (currentIndex >= from) {
                // A focus inside the range goes to the nearest focusable item, searching first
                // from the item that now follows the gap.
                currentIndex = nearestFocusable(from);
            }
            invalidate();
        }
    }

    public void removeAll() {
        synchronized (items) {
            items.removeAllElements();
            currentIndex = -1;
            scrollY = 0;
            invalidate();
        }
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        invalidate();
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        needsRedraw = true;
    }

    private void invalidate() {
        laidOut = false;
        needsRedraw = true;
    }

    boolean canFocus(int index) {
        Item item = getItem(index);
        return item != null && item.focusable && item.visible;
    }

    // Searches from index down the list, then up from it.
    private int nearestFocusable(int index) {
        int count = items.size();
        for (int i = Math.max(index, 0); i < count; i++) {
            if (canFocus(i)) return i;
        }
        // With index at or past the size, as after removing the tail, the upward search starts at
        // the last item.
        for (int i = Math.min(index, count) - 1; i >= 0; i--) {
            if (canFocus(i)) return i;
        }
        return -1;
    }

    // LAYOUT

    /**
     * Lays the visible items out in rows: an item aligned 4 goes beside the previous one when it
     * fits before the scroll bar, any other starts a new row. Rows are spacing pixels apart.
     */
    public void layoutItems() {
        synchronized (items) {
            int areaWidth = canvas.getWidth() - LayoutUtil.scrollbarWidth();
            contentWidth = areaWidth - padding;
            int x = padding;
            int y = 0;
            int rowHeight = 0;
            boolean rowStarted = false;
            int count = items.size();
            for (int i = 0; i < count; i++) {
                Item item = (Item) items.elementAt(i);
                if (!item.visible) continue;
                // Widths are clamped to 0..contentWidth, so an item never reaches under the scroll
                // bar.
                int w = Math.max(0, Math.min(item.getPreferredWidth(), contentWidth));
                item.width = w;
                item.height = item.getPreferredHeight();
                // Only an item aligned 4 may join a row, and only while its right edge stays
                // within areaWidth; the first visible item always starts one.
                if (!rowStarted || item.align != 4 || x + w > areaWidth) {
                    if (rowStarted) y += rowHeight + spacing;
                    x = padding;
                    rowHeight = 0;
                    rowStarted = true;
                }
                item.x = x;
                item.y = y;
                x += w;
                rowHeight = Math.max(rowHeight, item.height);
            }
            // The height counts a spacing after the last row too: rows of 10 and 12 with spacing 1
            // give 11 + 12 + 1 = 24; no visible item gives 0.
            totalHeight = rowStarted ? y + rowHeight + spacing : 0;
            laidOut = true;
            needsRedraw = true;
            clampScroll();
            Item focused = getFocusedItem();
            if (focused != null && focused.visible) keepVisible(focused);
        }
    }

    private void ensureLayout() {
        if (!laidOut) layoutItems();
    }

    // SCROLLING

    private int viewHeight() {
        // Before the first paint stores viewHeight, the canvas content height is used.
        return viewHeight > 0 ? viewHeight : canvas.getContentHeight();
    }

    private static int scrollStep() {
        return Fonts.getDefault().getHeight() * 2;
    }

    private void clampScroll() {
        // When everything fits, totalHeight - view is negative and the scroll stays at 0.
        scrollY = Math.max(0, Math.min(scrollY, totalHeight - viewHeight()));
    }

    private void keepVisible(Item item) {
        int view = viewHeight();
        // The bottom is checked first, so an item taller than the view ends with its top showing.
        if (item.y + item.height > scrollY + view) scrollY = item.y + item.height - view;
        if (item.y < scrollY) scrollY = item.y;
        clampScroll();
    }

    private void scrollBy(int dy) {
        scrollY += dy;
        clampScroll();
        needsRedraw = true;
    }

    /** Scrolls the item into view. */
    public void scrollTo(Item item) {
        synchronized (items) {
            ensureLayout();
            if (items.contains(item) && item.visible) keepVisible(item);
            needsRedraw = true;
        }
    }

    public void scrollToEnd() {
        synchronized (items) {
            ensureLayout();
            scrollY = totalHeight;
            clampScroll();
            needsRedraw = true;
        }
    }

    // FOCUS

    /**
     * direction is Canvas.UP or Canvas.DOWN. The focus goes to the next focusable item that way;
     * with none there the content scrolls a step. On a scrollable screen a far target is
     * approached a step at a time, so the content between stays readable.
     */
    public void moveFocus(int direction) {
        synchronized (items) {
            ensureLayout();
            int step = direction == Canvas.UP ? -1 : 1;
            int next = -1;
            // With nothing focused the search starts at the first item going down or at the last
            // going up.
            int from = currentIndex >= 0 ? currentIndex + step : (step > 0 ? 0 : items.size() - 1);
            for (int i = from; i >= 0 && i < items.size(); i += step) {
                if (canFocus(i)) {
                    next = i;
                    break;
                }
            }
            int view = viewHeight();
            // scrollBy sets needsRedraw itself, so returning early loses no redraw.
            if (next < 0) {
                scrollBy(step * scrollStep());
                return;
            }
            Item target = (Item) items.elementAt(next);
            // Going down, far means ending more than two views below the scroll top: view 100,
            // scrollY 0, an item at 250 high 20 ends at 270 > 200. Going up, starting more than a
            // view above it.
            boolean far = step > 0 ? target.y + target.height > scrollY + 2 * view
                    : target.y < scrollY - view;
            if (scrollable && far) {
                scrollBy(step * scrollStep());
            } else {
                currentIndex = next;
                keepVisible(target);
            }
            needsRedraw = true;
        }
    }

    /**
     * Focuses the item at index, or the nearest focusable one; -1 leaves nothing focused.
     */
    public void selectIndex(int index) {
        synchronized (items) {
            ensureLayout();
            // An empty list gives nearestFocusable(-1), which finds nothing and leaves the focus
            // at -1.
            currentIndex = index < 0 ? -1 : nearestFocusable(Math.min(index, items.size() - 1));
            Item focused = getFocusedItem();
            if (focused != null) keepVisible(focused);
            needsRedraw = true;
        }
    }

    public void setFocus(Item item) {
        synchronized (items) {
            int index = items.indexOf(item);
            // An item not on the screen leaves focus and scroll as they are.
            if (index < 0) return;
            currentIndex = index;
            scrollTo(item);
        }
    }

    /** The focus moved by the user's hand; the screen redraws to show it. */
    public void onSelectionChanged() {
        needsRedraw = true;
    }

    /** The keys go to a text field. */
    public boolean isEditing() {
        return getFocusedItem() instanceof TextFieldItem;
    }

    // MENUS

    public boolean isMenuOpen() {
        return menu != null && menu.open;
    }

    public void closeMenu() {
        if (menu != null) menu.close();
        menu = null;
        needsRedraw = true;
    }

    void openMenu(Menu m, boolean alignRight) {
        // Closing first lets the previous menu run its close before another one opens.
        closeMenu();
        m.reset();
        m.open = true;
        m.place(alignRight);
        menu = m;
        // Sub-menus open one row in from the corner of the menu opened last.
        menuX = m.x + Menu.rowHeight();
        menuY = m.y + Menu.rowHeight();
        needsRedraw = true;
    }

    public void setLeftMenu(Menu m) {
        leftMenu = m;
        menuReplaced(m, false);
    }

    public void setRightMenu(Menu m) {
        rightMenu = m;
        menuReplaced(m, true);
    }

    // An open menu taken off its soft key closes, unless it is being rebuilt and comes back.
    private void menuReplaced(Menu m, boolean alignRight) {
        // Nothing to do when no menu is open or the open one is still one of the soft menus.
        if (!isMenuOpen() || menu == leftMenu || menu == rightMenu) return;
        if (!rebuilding) {
            closeMenu();
        } else if (m != null && m.label != null && m.label.equals(menu.label)) {
            Menu old = menu;
            m.reset();
            m.open = true;
            m.place(alignRight);
            m.takeOver(old);
            menu = m;
            needsRedraw = true;
        }
    }

    // A rebuild ends with the next key or paint; a menu that did not come back closes then.
    private void endRebuild() {
        rebuilding = false;
        if (isMenuOpen() && menu != leftMenu && menu != rightMenu) closeMenu();
    }

    // KEYS

    static boolean isBackCommand(Command c) {
        // A null command counts as type 0, which is neither back nor cancel.
        int type = c != null ? c.getCommandType() : 0;
        return type == Command.BACK || type == Command.CANCEL;
    }

    /**
     * The back key acts as the screen's back or cancel soft command, or closes its open menu.
     */
    public boolean isClosable() {
        return isMenuOpen() || isBackCommand(rightCommand) || isBackCommand(leftCommand);
    }

    void fire(Command c) {
        // The canvas goes as the Displayable of the event.
        if (commandListener != null) commandListener.commandAction(c, canvas);
    }

    private boolean softKey(Command c, boolean right) {
        // Read and opened under the lock of the menu rebuilds on event threads
        // (ConferenceScreen.refreshContacts, ChatScreen.buildMenu): a menu read before a rebuild
        // would open after it, as a stale copy that the screen's keys pass by.
        synchronized (this) {
            Menu m = right ? rightMenu : leftMenu;
            if (m != null) {
                openMenu(m, right);
                return true;
            }
        }
        if (c != null) {
            fire(c);
            return true;
        }
        return false;
    }

    /**
     * The key hook of ScreenManager. An open menu takes every key; the soft keys open their menu
     * or fire their command; other keys go to the focused item first, then up and down move the
     * focus. keyHandled tells the subclass whether the key was used.
     */
    public void onKey(int keyCode) {
        keyHandled = false;
        // A pending rebuild is ended before the key is read, so the key meets the final menus.
        if (rebuilding) endRebuild();
        int action = KeyCodes.mapGameAction(canvas, keyCode);
        // An open menu takes every key, the soft keys included.
        if (isMenuOpen()) {
            menu.handleKey(keyCode, action);
            keyHandled = true;
        } else if (keyCode == KeyCodes.softKey1) {
            keyHandled = softKey(leftCommand, false);
        } else if (keyCode == KeyCodes.softKey2) {
            keyHandled = softKey(rightCommand, true);
        } else {
            Item item = getFocusedItem();
            if (item != null && item.handleKey(keyCode, action)) {
                keyHandled = true;
            } else if (action == Canvas.UP || action == Canvas.DOWN) {
                int before = currentIndex;
                moveFocus(action);
                if (currentIndex != before) onSelectionChanged();
                keyHandled = true;
            } else if (softKeyMode != 0 && action == Canvas.FIRE) {
                if (leftCommand != null && leftCommand.getCommandType() == softKeyMode) {
                    fire(leftCommand);
                    keyHandled = true;
                } else if (rightCommand != null && rightCommand.getCommandType() == softKeyMode) {
                    fire(rightCommand);
                    keyHandled = true;
                }
            }
        }
        needsRedraw = true;
    }

    /** Selects the focused item, as the select key does. */
    public void onPress() {
        keyHandled = false;
        onKey(KeyCodes.selectKey);
    }

    // POINTER

    /** The visible item at x, y in content coordinates (y 0 is the title's bottom), or -1. */
    int itemAt(int x, int y) {
        synchronized (items) {
            ensureLayout();
            // Taps in the gap or below the view hit nothing; cy adds the scroll to reach layout
            // coordinates.
            if (y < gap || y >= gap + viewHeight()) return -1;
            int cy = y - gap + scrollY;
            for (int i = 0; i < items.size(); i++) {
                Item item = (Item) items.elementAt(i);
                if (item.visible && x >= item.x && x < item.x + item.width
                        && cy >= item.y && cy < item.y + item.height) return i;
            }
            return -1;
        }
    }

    /**
     * A tap released on the focused item selects it; a tap on no focusable item scrolls the
     * content by a step, up in the upper half and down in the lower one.
     */
    public void onPointer(int x, int y) {
        int index = itemAt(x, y);
        // Screen.onPointerPressed focuses an item on press, so a release on it selects; a release
        // on another focusable item does nothing here.
        if (index >= 0 && index == currentIndex) {
            onPress();
        } else if (index < 0 || !canFocus(index)) {
            int view = viewHeight();
            if (y >= gap && y < gap + view) {
                scrollBy(y < gap + view / 2 ? -scrollStep() : scrollStep());
            }
        }
        needsRedraw = true;
    }

    // PAINT

    /**
     * Draws the background and the items in view, and a scroll bar when they do not all fit.
     */
    public void paintContent(Graphics g, int x, int y, int width, int height) {
        synchronized (items) {
            // The height is kept so key and pointer handling between paints measure the same view.
            viewHeight = height;
            ensureLayout();
            clampScroll();
            g.setClip(x, y, width, height);
            g.setColor(backgroundColor);
            g.fillRect(x, y, width, height);
            Item focused = getFocusedItem();
            for (int i = 0; i < items.size(); i++) {
                Item item = (Item) items.elementAt(i);
                if (!item.visible) continue;
                int top = y + item.y - scrollY;
                if (top + item.height <= y || top >= y + height) continue;
                item.paint(g, x + item.x, top, item.width, item.height, focused);
            }
            if (totalHeight > height) {
                int barWidth = LayoutUtil.scrollbarWidth();
                int barX = x + width - barWidth;
                g.setColor(0xd5e4fd);
                g.fillRect(barX, y, barWidth, height);
                // The thumb is the view's share of the bar, at least 6 px: height 100 of total 400
                // gives 25, and scrollY 0..300 moves its top over 0..75.
                int thumb = Math.max(6, height * height / totalHeight);
                // totalHeight > height in this branch, so the divisor is never 0.
                int thumbY = y + (height - thumb) * scrollY / (totalHeight - height);
                g.setColor(0x5691f0);
                g.fillRect(barX + 1, thumbY, barWidth - 2, thumb);
            }
            // The clip goes back to the whole canvas so later drawing is not cut to the content.
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    private String softKeyLabel(Menu m, Command c) {
        if (m != null) return m.label;
        if (c != null) return c.getLabel();
        return null;
    }

    /**
     * Draws the soft key bar with the labels of the soft menus or commands, and the open menu over
     * the content. While a menu is open the soft keys read select and back.
     */
    public void paintOverlay(Graphics g) {
        // A rebuild also ends at paint, so a menu that did not come back closes before it is
        // drawn.
        if (rebuilding) endRebuild();
        int w = canvas.getWidth();
        int h = getSoftkeyHeight();
        int top = canvas.getHeight() - h;
        UiUtils.drawGradientLine(g, Settings.titleGradientStart, Settings.titleGradientEnd,
                0, top, w, h);
        g.setColor(Settings.titleBorderTop);
        g.drawLine(0, top, w, top);
        String left;
        String right;
        if (isMenuOpen()) {
            left = ScreenManager.getCommand(ScreenManager.C_SELECT).getLabel();
            right = ScreenManager.getCommand(ScreenManager.C_BACK).getLabel();
        } else {
            left = softKeyLabel(leftMenu, leftCommand);
            right = softKeyLabel(rightMenu, rightCommand);
        }
        Font font = Fonts.getDefault();
        g.setFont(font);
        g.setColor(Settings.titleTextColor);
        int textY = top + (h - font.getHeight()) / 2;
        // The tap bounds are rebuilt each paint: a third of the width from each side, widened to
        // cover a longer label plus 8 px.
        leftBound = w / 3;
        rightBound = w - w / 3;
        if (left != null) {
            // Each label is cut to half the width less 6 px, so the two labels never meet.
            left = TextUtil.truncate(left, font, w / 2 - 6);
            TextUtil.drawText(g, left, 4, textY);
            leftBound = Math.max(leftBound, TextUtil.stringWidth(font, left) + 8);
        }
        if (right != null) {
            right = TextUtil.truncate(right, font, w / 2 - 6);
            int rw = TextUtil.stringWidth(font, right);
            TextUtil.drawText(g, right, w - 4 - rw, textY);
            rightBound = Math.min(rightBound, w - rw - 8);
        }
        if (isMenuOpen()) menu.paint(g, canvas.getTopOffset());
    }
}
