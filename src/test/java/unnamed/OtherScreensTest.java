/*
 * Checks the settings form, Help and About by pressing keys on the MIDlet and reading screens,
 * items and fields back. Both tests call signedIn, which signs bob in only when no connection
 * exists, so a later test reuses the earlier session. The settings test compares the box and
 * choice states on the form with the Settings object in memory and with the one loaded from RMS.
 * It then swaps in a fresh Settings to show that opening the form reads the record back.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Font;
import main.Yamee;
import org.junit.Test;

/** The settings screen, Help and About. */
public class OtherScreensTest {
    private static void signedIn() throws Exception {
        start();
        // An existing connection means bob is already signed in, so both the sign-in and the
        // roster wait are skipped.
        if (Yamee.session.connection != null) return;
        signIn("bob", "bob123");
        waitFor("the roster", () -> shown().contains("alice"), 5000);
    }

    /** name=value of every setting the record keeps (Settings' instance fields). */
    private static String values(Settings s) throws Exception {
        StringBuilder b = new StringBuilder();
        // getFields returns public fields only, and the static ones are skipped. So look values
        // such as titleGradientStart stay out, and only what the record holds is compared.
        for (Field f : Settings.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) b.append(f.getName()).append('=').append(f.get(s)).append(' ');
        }
        return b.toString();
    }

    /**
     * Reads the form in item order: each CheckBox as true or false and each ExpandableMenuItem as
     * its selected index. For example, two boxes and one choice give "true false 1 ".
     */
    private static String boxes(Screen form) {
        StringBuilder b = new StringBuilder();
        for (Object item : form.items) {
            if (item instanceof CheckBox) b.append(((CheckBox) item).checked).append(' ');
            if (item instanceof ExpandableMenuItem) b.append(((ExpandableMenuItem) item).selectedIndex).append(' ');
        }
        return b.toString();
    }

    /** OK saves every box, the font size and the skin, applies them at once; the next start reads them. */
    @Test
    public void settingsSavedAppliedAndReadBack() throws Exception {
        signedIn();
        ScreenManager screens = Yamee.getScreens();
        Screen list = screens.getScreen(1);
        int titleColor = Settings.titleGradientStart;
        pick(SOFT_RIGHT, "Настройки");
        assertEquals(2, screens.currentScreenIndex());
        // Nine boxes, then the font size choice at index 1 and the skin choice at index 0.
        assertEquals("true false false true true true true true true 1 0 ", boxes(screens.currentScreen()));
        // Inverts each of the nine boxes in turn, leaving the cursor on the font size item.
        for (int i = 0; i < 9; i++) {
            press(SELECT);
            press(DOWN);
        }
        // Font size index 1 moves up to 0.
        press(SELECT); press(UP); press(SELECT); // font size: Мелкий
        // Skin index 0 moves down twice to 2.
        press(DOWN); press(SELECT); press(DOWN); press(DOWN); press(SELECT); // skin: Серый
        press(SOFT_LEFT);

        assertEquals(1, screens.currentScreenIndex());
        Screen rebuilt = screens.currentScreen();
        // Saving rebuilds the list, so a new Screen object now sits at index 1.
        assertNotSame(list, rebuilt);
        assertEquals(Font.SIZE_SMALL, Fonts.getDefault().getSize());
        // The skin change reaches the static title colour at once, without a restart.
        assertNotEquals(titleColor, Settings.titleGradientStart);
        assertTrue(shown(), shown().contains("carol"));
        String saved = values(RmsStore.load());
        assertEquals(values(Yamee.settings), saved);
        // Font index 0 is stored as firstFontSize=true, and the skin as its index 2.
        assertTrue(saved, saved.contains("firstFontSize=true skin=2"));

        // the next start: a fresh MIDlet holds the defaults until it reads RMS
        Yamee.settings = new Settings();
        pick(SOFT_RIGHT, "Настройки");
        // The form shows the saved state: every box inverted from the defaults, font 0, skin 2.
        assertEquals("false true true false false false false false false 0 2 ", boxes(screens.currentScreen()));
        assertEquals(saved, values(Yamee.settings));

        // Toggling the first box and then cancelling must change neither RMS nor the settings in
        // memory.
        press(SELECT); // Запоминать on, then Отмена
        press(SOFT_RIGHT);
        assertEquals(1, screens.currentScreenIndex());
        assertEquals(saved, values(RmsStore.load()));
        assertEquals(saved, values(Yamee.settings));
    }

    /** Help and About open from the menu, scroll, and Back closes them. */
    @Test
    public void helpAndAboutOpenScrollAndClose() throws Exception {
        signedIn();
        ScreenManager screens = Yamee.getScreens();
        pick(SOFT_RIGHT, "Помощь");
        // Help opens as screen 8 and About as screen 5, and Back returns each to the list at 1.
        assertEquals(8, screens.currentScreenIndex());
        TextItem help = null;
        for (Object item : screens.currentScreen().items) if (item instanceof TextItem) help = (TextItem) item;
        assertTrue(shown().contains("Помощь\n"));
        String[] lines = (String[]) field(help, "lines"); // the text as wrapped for the screen
        String first = lines[0] + "\n", last = lines[lines.length - 1] + "\n";
        // The help text is taller than the screen, so the first wrapped line shows and the last
        // doesn't. Thirty downs reach the end, and thirty ups return to the top.
        assertTrue(shown().contains(first) && !shown().contains(last));
        for (int i = 0; i < 30; i++) press(DOWN);
        assertTrue(shown().contains(last) && !shown().contains(first));
        for (int i = 0; i < 30; i++) press(UP);
        assertTrue(shown().contains(first));
        press(SOFT_RIGHT);
        assertEquals(1, screens.currentScreenIndex());

        pick(SOFT_RIGHT, "О программе");
        assertEquals(5, screens.currentScreenIndex());
        assertTrue(shown(), shown().contains("О программе\nYamee\nver 1.2 RUS\n"));
        press(SOFT_RIGHT);
        assertEquals(1, screens.currentScreenIndex());
    }
}
