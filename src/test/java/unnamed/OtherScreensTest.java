package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import main.Yamee;
import org.junit.Test;

/** Jobs 24 and 25: the settings screen, Help and About; then the settings record in RMS. */
public class OtherScreensTest {
    private static void signedIn() throws Exception {
        if (Yamee.session.connection != null) return;
        signIn("bob", "bob123");
        waitFor("the roster", () -> shown().contains("alice"), 5000);
    }

    /** name=value of every setting the record keeps (Settings' instance fields). */
    private static String values(Settings s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Field f : Settings.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) b.append(f.getName()).append('=').append(f.get(s)).append(' ');
        }
        return b.toString();
    }

    private static String boxes(Screen form) {
        StringBuilder b = new StringBuilder();
        for (Object item : form.items) {
            if (item instanceof CheckBox) b.append(((CheckBox) item).checked).append(' ');
            if (item instanceof ExpandableMenuItem) b.append(((ExpandableMenuItem) item).selectedIndex).append(' ');
        }
        return b.toString();
    }

    /** Job 24: OK saves every box, the font size and the skin, applies them at once; the next start reads them. */
    @Test
    public void settingsSavedAppliedAndReadBack() throws Exception {
        signedIn();
        ScreenManager screens = Yamee.getScreens();
        Screen list = screens.getScreen(1);
        int titleColor = Settings.titleGradientStart;
        pick(SOFT_RIGHT, "Настройки");
        assertEquals(2, screens.currentScreenIndex());
        assertEquals("true false false true true true true true true 1 0 ", boxes(screens.currentScreen()));
        for (int i = 0; i < 9; i++) {
            press(SELECT);
            press(DOWN);
        }
        press(SELECT); press(UP); press(SELECT); // font size: Мелкий
        press(DOWN); press(SELECT); press(DOWN); press(DOWN); press(SELECT); // skin: Серый
        press(SOFT_LEFT);

        assertEquals(1, screens.currentScreenIndex());
        Screen rebuilt = screens.currentScreen();
        assertNotSame(list, rebuilt);
        assertEquals(Font.SIZE_SMALL, Fonts.getDefault().getSize());
        assertNotEquals(titleColor, Settings.titleGradientStart);
        assertTrue(shown(), shown().contains("carol"));
        String saved = values(RmsStore.load());
        assertEquals(values(Yamee.settings), saved);
        assertTrue(saved, saved.contains("firstFontSize=true skin=2"));

        // the next start: a fresh MIDlet holds the defaults until it reads RMS
        Yamee.settings = new Settings();
        pick(SOFT_RIGHT, "Настройки");
        assertEquals("false true true false false false false false false 0 2 ", boxes(screens.currentScreen()));
        assertEquals(saved, values(Yamee.settings));

        press(SELECT); // Запоминать on, then Отмена
        press(SOFT_RIGHT);
        assertEquals(1, screens.currentScreenIndex());
        assertEquals(saved, values(RmsStore.load()));
        assertEquals(saved, values(Yamee.settings));
    }

    /** Job 25: Help and About open from the menu, scroll, and Back closes them. */
    @Test
    public void helpAndAboutOpenScrollAndClose() throws Exception {
        signedIn();
        ScreenManager screens = Yamee.getScreens();
        pick(SOFT_RIGHT, "Помощь");
        assertEquals(8, screens.currentScreenIndex());
        assertTrue(shown(), shown().contains("Помощь\n") && shown().contains("Нажмите левую"));
        for (int i = 0; i < 30; i++) press(DOWN);
        assertTrue(shown(), shown().contains("Нажимайте") && !shown().contains("левую"));
        for (int i = 0; i < 30; i++) press(UP);
        assertTrue(shown(), shown().contains("левую"));
        press(SOFT_RIGHT);
        assertEquals(1, screens.currentScreenIndex());

        pick(SOFT_RIGHT, "О программе");
        assertEquals(5, screens.currentScreenIndex());
        assertTrue(shown(), shown().contains("О программе\nYamee\nver 1.2 RUS\n"));
        press(SOFT_RIGHT);
        assertEquals(1, screens.currentScreenIndex());
    }

    /** Every setting survives save then load; a record that cannot be read in full gives the defaults and is dropped. */
    @Test
    public void settingsRecord() throws Exception {
        Emulator.start();
        for (int bit = 1; bit < 16; bit <<= 1) { // each pair of settings differs in some round
            Settings s = new Settings();
            int i = 0;
            for (Field f : Settings.class.getFields()) {
                if (f.getType() == boolean.class) f.setBoolean(s, (i++ & bit) != 0);
            }
            s.skin = (byte) Integer.numberOfTrailingZeros(bit);
            new RmsStore().save(s);
            assertEquals(values(s), values(RmsStore.load()));
        }
        byte[] full = RmsStore.readStore("db_set");
        RmsStore.writeStore(Arrays.copyOf(full, full.length - 1), "db_set");
        assertEquals(values(new Settings()), values(RmsStore.load()));
        assertNull(RmsStore.readStore("db_set"));
    }
}
