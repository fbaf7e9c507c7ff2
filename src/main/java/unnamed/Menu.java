package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Yamee;

/**
 * Pop-up list of MenuItems drawn over a screen. Its coordinates count from the bottom of the
 * ticker strip, as ScreenManager passes the pointer taps on an open menu. A soft key menu is
 * placed by its screen above the soft key bar; a sub-menu opens at its own x, y. Picking an item
 * with a sub-menu opens it; any other item closes the menus and goes to the listener.
 */
public final class Menu {
    public String label;
    Vector items;
    /** The highlighted entry; it stays set after a pick, so the listener can read it. */
    public int currentIndex;
    public boolean open;
    /** A sub-menu opens at x, y; a soft key menu is placed by its screen. */
    boolean submenu;
    int x;
    int y;
    int width;
    int height;
    private MenuListener listener;
    private ScreenManager canvas;
    private Menu parent;
    private Menu child;
    // first entry shown when the menu is taller than the screen
    private int top;

    public Menu(String label, Vector menuItems, MenuListener l) {
        // A soft key menu starts at 0, 0 and is moved by place before it is shown.
        this(label, menuItems, 0, 0, l, false, Yamee.getScreens());
    }

    public Menu(String label, Vector menuItems, int x, int y, MenuListener l, boolean submenu,
            ScreenManager canvas) {
        this.label = label;
        this.items = menuItems != null ? menuItems : new Vector();
        this.x = x;
        this.y = y;
        this.listener = l;
        this.submenu = submenu;
        this.canvas = canvas != null ? canvas : Yamee.getScreens();
    }

    public static int rowHeight() {
        // Four pixels of padding per row: a 14-pixel font gives 18-pixel rows.
        return Fonts.getDefault().getHeight() + 4;
    }

    /**
     * Closes the menu and its sub-menus and puts the highlight back on the first entry.
     */
    public final void reset() {
        close();
        parent = null;
        currentIndex = 0;
        top = 0;
    }

    public final void close() {
        open = false;
        if (child != null) {
            child.close();
            child = null;
        }
    }

    /**
     * Measures the menu: as wide as its longest entry, as tall as its entries, both limited to the
     * room between the ticker and the soft key bar.
     */
    private void measure() {
        Font font = Fonts.getDefault();
        int rh = rowHeight();
        int textWidth = 0;
        boolean arrows = false;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            textWidth = Math.max(textWidth, TextUtil.stringWidth(font, item.label));
            if (item.submenu != null) arrows = true;
        }
        // Six pixels of padding on each side, plus room for the arrow when any entry has a
        // sub-menu. With text 80 wide and rh 18: 80 + 12 + 13 = 105.
        width = textWidth + 12 + (arrows ? rh / 2 + 4 : 0);
        width = Math.min(width, canvas.getWidth() - 4);
        // At least one row, even for an empty menu or a tiny screen. With an area of 200 and rh
        // 18: (200 - 4) / 18 = 10 rows.
        int rows = Math.max(1, Math.min(items.size(), (areaHeight() - 4) / rh));
        // The 4 is a 2-pixel border at the top and bottom, matching the + 2 offsets in paint and
        // onPointer.
        height = rows * rh + 4;
    }

    private int areaHeight() {
        // The room between the ticker strip and the soft key bar; menu y counts from the top of
        // this room.
        return canvas.getHeight() - ScreenBase.getSoftkeyHeight() - canvas.getTopOffset();
    }

    // Keeps the whole menu on the screen.
    private void fit() {
        // The max with 0 is applied last, so a menu larger than the room sticks to the top-left
        // edge instead of going negative.
        x = Math.max(0, Math.min(x, canvas.getWidth() - width));
        y = Math.max(0, Math.min(y, areaHeight() - height));
    }

    /**
     * Places a soft key menu just above the soft key bar, at the left or the right edge.
     */
    public final void place(boolean alignRight) {
        measure();
        x = alignRight ? canvas.getWidth() - width : 0;
        // measure has to run first, since width and height decide the position.
        y = areaHeight() - height;
        fit();
    }

    private int visibleRows() {
        return (height - 4) / rowHeight();
    }

    private void keepVisible() {
        int rows = visibleRows();
        if (currentIndex < top) top = currentIndex;
        // Scrolls just far enough to put the highlight on the last visible row. With 5 rows and
        // currentIndex 7, top becomes 3.
        if (currentIndex >= top + rows) top = currentIndex - rows + 1;
        if (top < 0) top = 0;
    }

    // The deepest open level gets the keys.
    private Menu active() {
        // A child that is still referenced but closed ends the walk.
        Menu m = this;
        while (m.child != null && m.child.open) m = m.child;
        return m;
    }

    private Menu root() {
        Menu m = this;
        while (m.parent != null && m.parent.open) m = m.parent;
        return m;
    }

    private void move(int delta) {
        int count = items.size();
        if (count == 0) return;
        // Adding count keeps the sum non-negative, since Java's % keeps the sign. With 4 entries,
        // index 0 and delta -1: (0 - 1 + 4) % 4 = 3.
        currentIndex = (currentIndex + delta + count) % count;
        keepVisible();
    }

    private void openChild(Menu m) {
        // Clears the sub-menu's old highlight and scroll position, and closes any open grandchild,
        // before it is attached here.
        m.reset();
        m.parent = this;
        m.open = true;
        m.measure();
        if (!m.submenu) {
            // A menu not built as a sub-menu opens beside the entry that holds it.
            m.x = x + width / 2;
            // Lines the sub-menu up with the picked row: the 2-pixel border plus the row's place
            // among the visible rows.
            m.y = y + 2 + (currentIndex - top) * rowHeight();
        }
        m.fit();
        child = m;
    }

    /**
     * Picks the highlighted entry of the deepest open level.
     */
    public final void pick() {
        Menu m = active();
        // An empty menu still has currentIndex 0, so this guard is needed.
        if (m.currentIndex < 0 || m.currentIndex >= m.items.size()) return;
        MenuItem item = (MenuItem) m.items.elementAt(m.currentIndex);
        if (item.submenu != null) {
            m.openChild(item.submenu);
            return;
        }
        // Closed before the listener runs, so a listener that rebuilds the menus finds them shut.
        m.root().close();
        if (m.listener != null) m.listener.onMenuSelect(m, item);
    }

    /**
     * Closes the deepest open level: a sub-menu goes back to its parent, a soft key menu shuts.
     */
    public final void closeLevel() {
        Menu m = active();
        // The link is cut only while the parent still points at this level; otherwise the level is
        // just closed.
        if (m.parent != null && m.parent.child == m) {
            m.parent.child = null;
            m.close();
        } else {
            m.close();
        }
    }

    /**
     * Keys of an open menu: up and down move, select, the left soft key, right on a sub-menu
     * entry or a digit pick, left in a sub-menu and the right soft key close one level.
     */
    public final void handleKey(int keyCode, int action) {
        Menu m = active();
        if (action == Canvas.UP) {
            m.move(-1);
        } else if (action == Canvas.DOWN) {
            m.move(1);
        } else if (action == Canvas.FIRE || keyCode == KeyCodes.softKey1) {
            pick();
        } else if (action == Canvas.RIGHT) {
            boolean inRange = m.currentIndex >= 0 && m.currentIndex < m.items.size();
            if (inRange && ((MenuItem) m.items.elementAt(m.currentIndex)).submenu != null) pick();
        } else if (keyCode == KeyCodes.softKey2 || (action == Canvas.LEFT && m.parent != null)) {
            closeLevel();
        } else if (keyCode >= '1' && keyCode <= '9' && keyCode - '1' < m.items.size()) {
            m.currentIndex = keyCode - '1';
            m.keepVisible();
            pick();
        }
    }

    private boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /**
     * A tap on an entry picks it; a tap outside closes the open sub-menu, or else the menu.
     */
    public final void onPointer(int px, int py) {
        if (!open) return;
        if (child != null && child.open) {
            // Taps inside the sub-menu go to it, and so do all taps while it has its own child, so
            // that the deeper level decides what closes.
            if (child.contains(px, py) || child.child != null) {
                child.onPointer(px, py);
                return;
            }
            // A tap outside both menus closes only the sub-menu; this menu stays open.
            if (!contains(px, py)) {
                child.close();
                child = null;
                return;
            }
        }
        if (!contains(px, py)) {
            close();
            return;
        }
        int row = (py - y - 2) / rowHeight();
        // Integer division rounds a tap on the top border (-2 or -1 below the first row) to row 0.
        // The py check stops it from picking the first visible entry.
        if (py >= y + 2 && row < visibleRows() && top + row < items.size()) {
            if (child != null) {
                child.close();
                child = null;
            }
            currentIndex = top + row;
            pick();
        }
    }

    /**
     * Takes the place of old, a menu of the same label being rebuilt: opens with the same entry
     * highlighted and the same sub-menu open.
     */
    public final void takeOver(Menu old) {
        top = old.top;
        // With no items, min gives -1 and max raises it to 0.
        currentIndex = Math.max(0, Math.min(old.currentIndex, items.size() - 1));
        keepVisible();
        if (old.child != null && old.child.open && currentIndex < items.size()) {
            MenuItem item = (MenuItem) items.elementAt(currentIndex);
            if (item.submenu != null) {
                openChild(item.submenu);
                child.takeOver(old.child);
            }
        }
        // Closes old only after its highlight and sub-menu state have been copied.
        old.close();
    }

    /**
     * originY is the height of the ticker strip, where menu coordinates start.
     */
    public final void paint(Graphics g, int originY) {
        if (!open) return;
        Font font = Fonts.getDefault();
        int rh = rowHeight();
        int py = y + originY;
        // Drop shadow offset by 2, then a blue border, then a white fill one pixel inside it.
        g.setColor(0x6c6969);
        g.fillRect(x + 2, py + 2, width, height);
        g.setColor(0x5691f0);
        g.fillRect(x, py, width, height);
        g.setColor(0xfefefe);
        g.fillRect(x + 1, py + 1, width - 2, height - 2);
        g.setFont(font);
        // Runs again so a currentIndex set from outside (the field is public) is scrolled into
        // view before drawing.
        keepVisible();
        int rows = visibleRows();
        int arrow = rh / 2;
        for (int r = 0; r < rows && top + r < items.size(); r++) {
            int i = top + r;
            MenuItem item = (MenuItem) items.elementAt(i);
            int ry = py + 2 + r * rh;
            int color = Settings.textColor;
            if (i == currentIndex) {
                g.setColor(0x5691f0);
                g.fillRect(x + 2, ry, width - 4, rh);
                color = 0xffffff;
            }
            g.setColor(color);
            // The same formula measure uses, so labels are truncated only when the width was
            // capped to the screen.
            int textRoom = width - 12 - (item.submenu != null ? rh / 2 + 4 : 0);
            TextUtil.drawText(g, TextUtil.truncate(item.label, font, textRoom), x + 6, ry + 2);
            if (item.submenu != null) {
                int ax = x + width - 6 - (arrow + 1) / 2;
                TextUtil.drawArrow(g, ax, ry + rh / 2 - arrow / 2, arrow, color, Canvas.RIGHT);
            }
        }
        // Marks show that entries are hidden above or below.
        int mx = x + width / 2 - 3;
        if (top > 0) {
            TextUtil.drawArrow(g, mx, py + 1, 7, 0x5691f0, Canvas.UP);
        }
        if (top + rows < items.size()) {
            TextUtil.drawArrow(g, mx, py + height - 5, 7, 0x5691f0, Canvas.DOWN);
        }
        // Drawn last so the sub-menu covers its parent.
        if (child != null && child.open) child.paint(g, originY);
    }
}
