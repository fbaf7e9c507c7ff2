/*
 * Drives the MIDlet, signed in as dave, through friend requests that peer sessions send by calling
 * addContact for dave. Each request is awaited as a popup over the list screen and answered with
 * the soft keys: the left key confirms and the right key declines. The class signs in once, so
 * both tests share one session and one contact list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import main.Yamee;
import org.junit.BeforeClass;
import org.junit.Test;

/** Friend requests received by dave (who lists only alice, in Work), confirmed and declined. */
public class FriendRequestTest {
    @BeforeClass
    public static void signInDave() throws Exception {
        signIn("dave", "dave123");
    }

    private static void awaitRequestFrom(String id) throws InterruptedException {
        // The popup text is compared exactly, so a request from a different ID fails this wait
        // after 5 seconds.
        waitFor("the request popup", () -> dialog().equals(id + " запросил добавление Вас в друзья"), 5000);
        // Index 1 is the contact list, so the popup must sit over the list rather than over
        // another screen.
        assertEquals(1, Yamee.getScreens().currentScreenIndex());
    }

    @Test
    public void confirmOpensFilledFormAndDeclineTellsRequester() throws Exception {
        Peer carol = peer("carol", "carol123");
        carol.session.addContact("dave", "Friends");
        awaitRequestFrom("carol");
        press(SOFT_LEFT);
        ContactAddForm form = (ContactAddForm) Yamee.getScreens().currentScreen();
        // Item 2 of the add form holds the requester's ID, filled in and not focusable, so the
        // user can't change it.
        TextFieldItem id = (TextFieldItem) form.getItem(2);
        assertEquals("carol", id.getText());
        assertFalse(id.focusable);
        // The second left press submits the form: carol is listed, and dave's own request reaches
        // her session.
        press(SOFT_LEFT);
        waitFor("carol listed", () -> labels().contains("|carol|"), 5000);
        assertEquals("dave", carol.await("request", "carol").from);

        Peer bob = peer("bob", "bob123");
        bob.session.addContact("dave", "Friends");
        awaitRequestFrom("bob");
        carol.session.addContact("dave", "Old School");
        // Two requests are now waiting: bob's and carol's second one.
        queued(2);
        press(SOFT_RIGHT);
        // Declining bob brings up carol's queued request without a fresh wait on the network.
        awaitRequestFrom("carol"); // the next one shows at once
        press(SOFT_RIGHT);
        assertEquals("", dialog());
        // Each declined requester gets an "updated" event whose to field is their own ID.
        assertEquals("bob", bob.await("updated", "dave").to);
        assertEquals("carol", carol.await("updated", "dave").to);
        assertFalse(labels().contains("|bob|"));
        // Once the popups are gone, the left key reaches the list's own menu again, and the right
        // press closes it.
        press(SOFT_LEFT);
        assertTrue("the list's menu opens again", Yamee.getScreens().currentScreen().isMenuOpen());
        press(SOFT_RIGHT);
    }

    @Test
    public void confirmFromListedContactKeepsThemWithoutForm() throws Exception {
        String before = labels();
        Peer alice = peer("alice", "alice123");
        // Capturing the labels before alice signs in lets the wait see her presence arrive before
        // she sends the request.
        waitFor("alice online", () -> !labels().equals(before), 5000);
        alice.session.addContact("dave", "Friends");
        awaitRequestFrom("alice");
        press(SOFT_LEFT);
        assertEquals(1, Yamee.getScreens().currentScreenIndex());
        // Gives a stray form or second popup time to appear before the checks.
        Thread.sleep(300);
        assertEquals("", dialog());
        // The pattern allows a single "Work (n/m)" group followed by labels without parentheses,
        // so no second group exists. Splitting on alice must give exactly two parts: "Work
        // (1/1)|alice|" gives "Work (1/1)|" and "|", so she is listed once.
        assertTrue(labels(), labels().matches("Work \\(\\d/\\d\\)\\|[^(]*") && labels().split("alice").length == 2);
    }
}
