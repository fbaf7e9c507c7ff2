package unnamed;

/**
 * One entry of a Menu. An entry with a sub-menu opens it instead of being passed to the listener.
 */
public final class MenuItem {
    public String label;
    /**
     * When set, picking the entry opens this menu, and the listener never receives the entry.
     */
    public Menu submenu;

    public MenuItem(String label) {
        this(label, null);
    }

    public MenuItem(String label, Menu submenu) {
        this.label = label;
        this.submenu = submenu;
    }
}
