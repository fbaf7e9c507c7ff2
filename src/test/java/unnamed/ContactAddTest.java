/*
 * Signs in as bob and works ContactAddForm (screen 4) with key presses. The first test types an
 * ID, uses the fields below it to pick a group and confirms, then expects the contact list with
 * dave under Work and a request at dave's session. The second test confirms an empty ID and then
 * one with a space, expecting to stay on the form with a warning each time, and then cancels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import main.Yamee;
import org.junit.BeforeClass;
import org.junit.Test;

/** Adding a contact (screen 4, ContactAddForm) as bob, and the form's checks. */
public class ContactAddTest {
    @BeforeClass
    public static void signInBob() throws Exception {
        signIn("bob", "bob123");
    }

    @Test
    public void addedContactShowsInChosenGroupAndGetsRequest() throws Exception {
        // dave signs in first, so his row shows as online: "Work (1/1)".
        Peer dave = peer("dave", "dave123");
        pick(SOFT_LEFT, "Добавить контакт");
        ScreenManager screens = Yamee.getScreens();
        assertTrue(screens.currentScreen() instanceof ContactAddForm);
        press(SELECT);
        enter("dave");
        press(DOWN);
        press(SELECT);
        press(DOWN);
        press(SELECT);
        press(SOFT_LEFT);
        assertEquals(1, screens.currentScreenIndex());
        waitFor("dave under Work", () -> labels().contains("Work (1/1)|dave|"), 5000);
        assertEquals("bob", dave.await("request", "dave").from);
    }

    @Test
    public void emptyIdAndIdWithSpaceAreRefused() throws Exception {
        ScreenManager screens = Yamee.getScreens();
        pick(SOFT_LEFT, "Добавить контакт");
        press(SOFT_LEFT);
        // Still on the form: an empty ID is refused.
        assertEquals(4, screens.currentScreenIndex());
        assertTrue(labels(), labels().contains("Пожалуйста, заполните нужные поля"));
        press(SELECT);
        enter("car ol");
        press(SOFT_LEFT);
        assertEquals(4, screens.currentScreenIndex());
        // The space warning is the form's last item.
        assertTrue(labels(), labels().endsWith("|Пробелы запрещены|"));
        press(SOFT_RIGHT);
        assertEquals(1, screens.currentScreenIndex());
        // Gives a wrongly added contact time to appear before checking that none did.
        Thread.sleep(300);
        assertFalse(labels(), labels().contains("car ol"));
    }
}
