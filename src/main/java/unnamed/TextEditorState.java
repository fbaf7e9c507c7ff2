package unnamed;

/**
 * Multi-tap editing of a text field from the phone keypad. A digit key pressed again within
 * MULTITAP_DELAY replaces the character just typed by the next one of that key; otherwise it
 * inserts the key's first character at the cursor. '*' cycles through symbols the same way, and
 * nextInputMode switches between abc, ABC and 123 (digits typed as they are).
 */
public final class TextEditorState {
    private static final long MULTITAP_DELAY = 1000L;

    // Characters of the keys 0..9, lower case.
    private static final String[] KEY_CHARS = {
        " 0",
        ".,?!@'-_:;/()1",
        "abc2",
        "def3",
        "ghi4",
        "jkl5",
        "mno6",
        "pqrs7",
        "tuv8",
        "wxyz9"
    };
    private static final String STAR_CHARS = "*+=#%&$\"<>[]{}\\|~^";

    private static final int MODE_LOWER = 0;
    private static final int MODE_UPPER = 1;
    private static final int MODE_NUMERIC = 2;

    private StringBuffer text;
    // Insertion point: the number of characters before it.
    public int cursor;
    private int mode = MODE_LOWER;
    // Key whose character before the cursor may still be cycled; -1 when none.
    private int lastKey = -1;
    /**
     * Position within the current key's characters. It is meaningful only while lastKey is set.
     */
    private int tapIndex;

    public TextEditorState(String text) {
        setText(text);
    }

    public final String getText() {
        return text.toString();
    }

    /**
     * Replaces the text and puts the cursor at its end.
     */
    public final void setText(String text) {
        this.text = new StringBuffer(text == null ? "" : text);
        cursor = this.text.length();
        // Cycling ends here and after every other edit or cursor move, so the next tap always
        // inserts.
        lastKey = -1;
    }

    /**
     * Takes the field's text when it was changed elsewhere (for example in the full editor); the
     * same text keeps the cursor where it is.
     */
    public final void syncText(String text) {
        if (text == null) text = "";
        // Comparing first keeps the cursor and a pending multi-tap when the text is unchanged.
        if (!text.equals(this.text.toString())) setText(text);
    }

    /**
     * A keypad key: '0'..'9' or '*'. lastKeyTime is when the previous key was typed.
     */
    public final void pressKey(int keyCode, long lastKeyTime) {
        String chars;
        if (keyCode >= '0' && keyCode <= '9') {
            // Numeric mode types the digit itself and ends any cycling.
            if (mode == MODE_NUMERIC) {
                insertChar(keyCode);
                return;
            }
            chars = KEY_CHARS[keyCode - '0'];
        } else if (keyCode == '*') {
            chars = STAR_CHARS;
        } else {
            return;
        }

        // cursor > 0 guards setCharAt(cursor - 1). The time of the previous press comes from the
        // caller.
        boolean again = keyCode == lastKey && cursor > 0
                && System.currentTimeMillis() - lastKeyTime < MULTITAP_DELAY;
        if (again) {
            // After the last character it wraps to the first. For example, key 2 gives a, b, c, 2,
            // a.
            tapIndex = (tapIndex + 1) % chars.length();
            text.setCharAt(cursor - 1, caseOf(chars.charAt(tapIndex)));
        } else {
            tapIndex = 0;
            // A different key, or a pause of a second or more, starts a new character.
            text.insert(cursor, caseOf(chars.charAt(0)));
            cursor++;
        }
        // Remembered after the insert, so the next press of the same key can cycle.
        lastKey = keyCode;
    }

    private char caseOf(char c) {
        // Only upper mode changes case; digits and symbols pass unchanged.
        return mode == MODE_UPPER ? Character.toUpperCase(c) : c;
    }

    /**
     * Inserts the character at the cursor (keyboards that type characters directly).
     */
    public final void insertChar(int ch) {
        text.insert(cursor, (char) ch);
        cursor++;
        lastKey = -1;
    }

    /**
     * Deletes the character before the cursor.
     */
    public final void deleteChar() {
        if (cursor > 0) {
            text.deleteCharAt(cursor - 1);
            cursor--;
        }
        lastKey = -1;
    }

    public final void moveLeft() {
        if (cursor > 0) cursor--;
        lastKey = -1;
    }

    public final void moveRight() {
        if (cursor < text.length()) cursor++;
        lastKey = -1;
    }

    /**
     * abc, then ABC, then 123, then abc again.
     */
    public final void nextInputMode() {
        // 0, 1, 2, then back to 0.
        mode = (mode + 1) % 3;
        lastKey = -1;
    }

    public final boolean isNumericMode() {
        return mode == MODE_NUMERIC;
    }

    public final boolean isUpperCase() {
        return mode == MODE_UPPER;
    }

    /**
     * The text with every character shown as '*', for password fields.
     */
    public final String getMaskedText() {
        StringBuffer masked = new StringBuffer(text.length());
        // Same length as the text, so the cursor index also fits the masked string.
        for (int i = 0; i < text.length(); i++) masked.append('*');
        return masked.toString();
    }
}
