package unnamed;

/**
 * Spacing of the screen layout. Both sizes follow the height of the default font, so they grow
 * with the font size chosen in the settings.
 */
public final class LayoutUtil {

    private LayoutUtil() {
    }

    /**
     * Gap kept between the content and the screen edges. For example, a 15 px font gives 3 px.
     */
    public static int getMargin() {
        // An 8 px font gives 2 here, not 1.
        return Math.max(2, Fonts.getDefault().getHeight() / 5);
    }

    /**
     * Width of the scroll bar drawn at the right edge of a scrollable screen. For example, a 15 px
     * font gives 5 px.
     */
    public static int scrollbarWidth() {
        // A 9 px font gives 4, not 3.
        return Math.max(4, Fonts.getDefault().getHeight() / 3);
    }
}
