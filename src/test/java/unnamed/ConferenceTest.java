/*
 * Drives the MIDlet, signed in as alice, through conference invites with key presses, while bob,
 * carol and dave run their own sessions whose recorded events the tests read. signInAll runs once
 * for the class. Before each test, toTheList clears the peers' events, waits for events the MIDlet
 * has already been handed, and returns to screen 1. The first test builds an invite from the
 * ticked contact list and talks in the room. The second answers invites queued one behind another,
 * then joins a room among other chats.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import main.Yamee;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Conferences: invite, and answer an invite; alice is in the MIDlet and bob, carol and dave as peers. */
public class ConferenceTest {
    /**
     * Shared by both tests; each one's recorded events are cleared before every test.
     */
    static Peer bob, carol, dave;

    @BeforeClass
    public static void signInAll() throws Exception {
        // alice signs in through the MIDlet's own screens; the peers then connect with sessions of
        // their own.
        signIn("alice", "alice123");
        bob = peer("bob", "bob123");
        carol = peer("carol", "carol123");
        dave = peer("dave", "dave123");
    }

    @Before
    public void toTheList() {
        // Emptied so got() only finds events raised during the current test.
        for (Peer p : new Peer[] {bob, carol, dave}) p.events.removeAllElements();
        // Lets any late popup or incoming line finish first, so it cannot switch the display after
        // the push below.
        handled();
        Yamee.getScreens().pushScreen(1);
    }

    static Item item(String label) {
        // The first exact label match wins; no match fails the test with an AssertionError.
        for (Object o : current().items) if (((Item) o).label.equals(label)) return (Item) o;
        throw new AssertionError("no item " + label);
    }

    /** Waits until the current screen shows a line with this text. */
    static void shows(String text) throws InterruptedException {
        waitFor(text, () -> {
            // A substring match, so a line counts if it holds the text anywhere; polled until 5 s
            // pass.
            for (Object o : current().items) if (((Item) o).label.contains(text)) return true;
            return false;
        }, 5000);
    }

    /** Waits for the popup over the contact list, where its soft keys answer it. */
    static void invitation() throws InterruptedException {
        // Needs both a dialog and the contact list (index 1) underneath, since only there do the
        // popup's soft keys answer it.
        waitFor("the invitation", () -> ScreenManager.getDialog() != null && Yamee.getScreens().currentScreenIndex() == 1, 5000);
    }

    static void say(String text) throws Exception {
        press(SOFT_LEFT);
        // The first entry of the chat's soft-left menu; enter then waits for the text box to
        // close.
        press(SELECT); // "Send Message"
        enter(text);
    }

    static void closeChat() {
        press(SOFT_LEFT);
        press(DOWN);
        press(DOWN);
        press(SELECT);
    }

    static boolean got(Peer p, String kind, String text) {
        synchronized (p.events) {
            for (Object o : p.events) {
                Object[] e = (Object[]) o;
                // A null text matches any event of that kind; the FriendRequest cast happens only
                // when text is given.
                if (e[0].equals(kind) && (text == null || text.equals(((FriendRequest) e[1]).text))) return true;
            }
        }
        return false;
    }

    @Test
    public void inviteTheTickedContacts() throws Exception {
        press(SOFT_LEFT);
        // The fourth entry of the soft-left menu.
        for (int i = 0; i < 3; i++) press(DOWN);
        press(SELECT); // "Показывать конференцию"
        ConferenceScreen list = (ConferenceScreen) current();
        assertTrue(list.inConference);
        assertEquals("Приглашение в конференцию", list.title);
        for (String id : new String[] {"bob", "carol", "dave"}) assertTrue(id, ((ContactItem) item(id)).checked);
        TextFieldItem title = null;
        // The last TextFieldItem in the list is the room title field.
        for (Object o : list.items) if (o instanceof TextFieldItem) title = (TextFieldItem) o;
        assertEquals("Присоединиться к конференции", title.getText());
        list.setFocus(title);
        press(SELECT);
        enter("Planning");
        list.setFocus(item("carol"));
        press(SELECT);
        assertFalse(((ContactItem) item("carol")).checked);
        press(SOFT_LEFT); // OK

        // The room's name begins with the inviter's ID, here "alice-".
        waitFor("the room's chat", () -> current().title.startsWith("Конф:alice-"), 5000);
        String chat = current().title;
        assertFalse(list.inConference);
        bob.session.joinRoom(((ChatRoom) bob.await("invited", "alice", "Planning")).room);
        dave.session.declineInvite(((ChatRoom) dave.await("invited", "alice", "Planning")).room, "busy");
        shows("bob присоединился к конференции");
        shows("dave отклонил приглашение: busy");
        say("one");
        say("two");
        bob.await("confMessage", "alice", "two");
        shows("alice : two");
        assertFalse("carol was not ticked", got(carol, "invited", null));
        closeChat();
        bob.await("left", "alice");
        // -1 means closing the chat dropped the room from the contacts.
        assertEquals(-1, Yamee.indexOfContact(chat));
    }

    @Test
    public void declineThenJoinTalkAndLeave() throws Exception {
        Yamee.settings.openChat = false;
        Yamee.receiveMessage("carol", "alice", "", false); // another chat is open
        bob.session.inviteAll(new String[] {"alice"}, "Sync");
        invitation();
        assertTrue(ScreenManager.getDialog().getText().startsWith("Вы были приглашены на конференцию"));
        dave.session.inviteAll(new String[] {"alice"}, "Sync");
        // Both invites must be waiting before the first is answered, so the second can be seen to
        // follow at once.
        queued(2);
        press(SOFT_RIGHT); // "Отклонять"
        bob.await("declined", "alice");
        invitation(); // the next one shows at once
        press(SOFT_RIGHT);
        dave.await("declined", "alice");
        assertNull(ScreenManager.getDialog());

        bob.session.inviteAll(new String[] {"alice", "carol"}, "Talk");
        // bob's own "joined" event carries the room's connection, used for its name and for
        // sending.
        Connection room = ((ChatRoom) bob.await("joined", "bob", "Talk")).room;
        invitation();
        press(SOFT_LEFT); // "Потвердить"
        waitFor("the room's chat", () -> current().title.equals("Конф:" + room.name), 5000);
        bob.await("joined", "alice");
        carol.session.joinRoom(((ChatRoom) carol.await("invited", "bob", "Talk")).room);
        shows("carol присоединился к конференции");
        bob.session.sendDirect(room, "hi all");
        shows("bob : hi all");
        carol.await("confMessage", "bob", "hi all");
        say("hello");
        bob.await("confMessage", "alice", "hello");
        carol.await("confMessage", "alice", "hello");
        assertTrue("the other chat is kept", Yamee.indexOfContact("carol") >= 0);
        closeChat();
        bob.await("left", "alice");
        Yamee.settings.openChat = true;
    }
}
