package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts of the current size. setSize picks one of the two sizes that OptionLists.fontSizes
 * names; every screen built afterwards measures and draws with the fonts given here.
 */
public final class Fonts {
    // Sizes in the order of OptionLists.fontSizes.
    private static final int[] SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM };

    // Titles, ticker, banners, popups, text fields and option lists.
    private static Font defaultFont;
    // Message text and form labels.
    private static Font plainFont;
    // Emphasised message text, drawn in line with plainFont.
    private static Font boldFont;
    // Static text items: headers and labels (TextItem may change its style).
    private static Font bodyFont;

    // The default size of the settings until Yamee applies the saved one.
    static {
        setSize(new Settings().firstFontSize);
    }

    private Fonts() {
    }

    /**
     * Items keep the font they took when built, so screens made earlier stay at the old size.
     */
    public static void setSize(boolean firstFontSize) {
        // true picks the small size, false the medium one.
        int size = SIZES[firstFontSize ? 0 : 1];
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
        bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
    }

    public static Font getDefault() {
        return defaultFont;
    }

    public static Font getPlain() {
        return plainFont;
    }

    public static Font getBold() {
        return boldFont;
    }

    public static Font getBody() {
        return bodyFont;
    }
}
