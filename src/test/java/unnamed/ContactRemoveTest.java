/*
 * Signs in as carol and removes contacts through the contact list's menu and its confirming popup.
 * removeAt moves the selection by key presses to the first row whose label begins with the name,
 * picks the entry and confirms. The test removes dave, then selects the Friends group row, which
 * removes its contacts but keeps the group.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import main.Yamee;
import org.junit.BeforeClass;
import org.junit.Test;

/** Removing a contact, and every contact of a group, as carol (Friends: alice, bob; Old School: dave). */
public class ContactRemoveTest {
    @BeforeClass
    public static void signInCarol() throws Exception {
        signIn("carol", "carol123");
    }

    private static void removeAt(String name) throws Exception {
        ScreenBase list = Yamee.getScreens().currentScreen();
        // A prefix match lets a group header such as "Friends (0/2)" be found by its name.
        int at = 0;
        while (!((Item) list.items.elementAt(at)).label.startsWith(name)) at++;
        while (list.currentIndex != at) press(list.currentIndex < at ? DOWN : UP);
        pick(SOFT_LEFT, "Удалить контакт");
        assertEquals(name + " будет удалено! Вы уверены?", dialog());
        press(SOFT_LEFT);
        // SOFT_LEFT confirms; dialog() gives "" once no popup shows.
        assertEquals("", dialog());
    }

    @Test
    public void removeContactThenEveryContactOfGroup() throws Exception {
        waitFor("the roster", () -> labels().contains("|dave|"), 5000);
        removeAt("dave");
        // The group's header stays, now counting 0/0.
        waitFor("dave gone", () -> labels().contains("|Old School (0/0)|") && !labels().contains("dave"), 5000);
        removeAt("Friends");
        waitFor("Friends emptied", () -> labels().startsWith("Friends (0/0)|Old School"), 5000);
    }
}
