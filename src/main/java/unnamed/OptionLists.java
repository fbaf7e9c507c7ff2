package unnamed;

/**
 * Entries of the option lists on the settings screen. The index chosen in each list is what the
 * settings record keeps: fontSizes index 0 is Settings.firstFontSize, skins index is Settings.skin.
 */
public final class OptionLists {
    /**
     * The settings keep the index, not the text, so inserting or reordering entries changes saved
     * choices.
     */
    public static final String[] fontSizes = {
        "Мелкий",
        "Средний"
    };

    public static final String[] skins = {
        "Синий",
        "Зелёный",
        "Серый",
        "Розовый"
    };

    private OptionLists() {
    }
}
