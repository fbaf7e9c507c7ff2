package unnamed;

/**
 * The settings record (one field per setting; RmsStore keeps them in RMS and SettingsScreen edits
 * them) and the colours of the skin in use, which applySkin sets.
 */
public final class Settings {
    public boolean remember = true;
    public boolean autoLogin = false;
    public boolean invisible = false;
    public boolean openChat = true;
    public boolean vibrate = true;
    public boolean playSounds = true;
    public boolean backlight = true;
    public boolean emailNotify = true;
    public boolean chatHistory = true;
    // Font size as a boolean: true is the first entry of OptionLists.fontSizes.
    public boolean firstFontSize = false;
    // Index into OptionLists.skins.
    public byte skin = 0;

    // Colours of the current skin.
    public static int backgroundColor;
    public static int defaultBgColor;
    public static int incomingColor;
    public static int systemTextColor;
    public static int textColor;
    public static int tickerBackground;
    public static int titleBorderBottom;
    public static int titleBorderTop;
    public static int titleGradientStart;
    public static int titleGradientEnd;
    public static int titleTextColor;

    /**
     * One row per skin, in the order of OptionLists.skins. Columns: screen background, contact
     * list background, incoming message highlight, system text, text, ticker background, title
     * bar top border, bottom border, gradient top, gradient bottom, title text. Text stays dark in
     * every skin because fields, lists and popups are always painted light.
     */
    private static final int[][] SKINS = {
        // blue
        { 0xFFFFFF, 0xF4F8FE, 0xE3ECFC, 0x808080, 0x000000, 0x10204A,
          0xBDD4FA, 0x3A6FCB, 0x8AB4F8, 0x5691F0, 0xFFFFFF },
        // green
        { 0xFFFFFF, 0xF4FBF2, 0xE2F4DC, 0x808080, 0x000000, 0x143214,
          0xB8E3AA, 0x2F7A22, 0x7CC66A, 0x46A034, 0xFFFFFF },
        // grey
        { 0xFFFFFF, 0xF5F5F5, 0xE8E8E8, 0x808080, 0x000000, 0x202020,
          0xD0D0D0, 0x505050, 0xA8A8A8, 0x707070, 0xFFFFFF },
        // pink
        { 0xFFFFFF, 0xFEF4F8, 0xFCE3EE, 0x808080, 0x000000, 0x4A1030,
          0xF8BCD6, 0xB03A72, 0xF08AB8, 0xD4508E, 0xFFFFFF }
    };

    static {
        // Runs when the class loads, so the colour fields hold the first skin before any settings
        // are read.
        applySkin((byte) 0);
    }

    /**
     * The defaults come from the field initialisers. The skin is not applied here, only through
     * applySkin.
     */
    public Settings() {
    }

    /**
     * A skin index outside the list gives the first skin.
     */
    public static void applySkin(byte skin) {
        // Negative and too-large indexes both fall back to row 0, so a bad stored byte never
        // throws.
        int[] c = SKINS[skin >= 0 && skin < SKINS.length ? skin : 0];
        // Columns are read by position, so every row needs all 11 values in the documented order.
        backgroundColor = c[0];
        defaultBgColor = c[1];
        incomingColor = c[2];
        systemTextColor = c[3];
        textColor = c[4];
        tickerBackground = c[5];
        // Column 6 is the top border and 7 the bottom. The column order of SKINS rules here, not
        // the order the fields are declared in.
        titleBorderTop = c[6];
        titleBorderBottom = c[7];
        titleGradientStart = c[8];
        titleGradientEnd = c[9];
        titleTextColor = c[10];
    }
}
