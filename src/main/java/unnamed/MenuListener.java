package unnamed;

/**
 * Receives the item picked in a Menu. For an item of a sub-menu, menu is that sub-menu, so its
 * label and currentIndex tell which entry was picked.
 */
public interface MenuListener {
    /**
     * Called after every level of the menu has been closed, so the listener may rebuild the menus.
     */
    void onMenuSelect(Menu menu, MenuItem item);
}
