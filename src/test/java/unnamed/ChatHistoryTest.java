/*
 * Drives the app through the Emulator as alice, with bob, carol and dave as peers that send
 * messages and invitations from their own sessions. The class setup writes two history entries for
 * bob into RMS before the app starts. It then signs in and waits until the contact list shows both
 * groups with all three peers. Before each test, noChats calls Yamee.clearContacts, returns to
 * screen 1 and turns history on, so the tests share one signed-in session. The helpers read the
 * current screen's title, its item labels and the chat menu's entries.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import main.Yamee;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Chat history in RMS and several chats, as alice with bob, carol and dave as peers. */
public class ChatHistoryTest {
    static Peer bob, carol, dave;

    @BeforeClass
    public static void startWithHistory() throws Exception {
        start(() -> { // what an earlier run stored, written by the app's own code
            Yamee.password = "alice123";
            RmsStore.addChannel("bob", "bob : earlier");
            RmsStore.addChannel("bob", "alice : before");
            Yamee.password = null;
            return null;
        });
        signIn("alice", "alice123");
        bob = peer("bob", "bob123");
        carol = peer("carol", "carol123");
        dave = peer("dave", "dave123");
        waitFor("all online", () -> labels().equals("Friends (2/2)|bob|carol|Work (1/1)|dave|"), 5000);
    }

    @Before
    public void noChats() {
        handled();
        Yamee.clearContacts();
        Yamee.getScreens().pushScreen(1);
        Yamee.settings.chatHistory = true;
    }

    static String title() {
        return Yamee.getScreens().currentScreen().title;
    }

    static void open(String id) throws Exception {
        Screen list = Yamee.getScreens().currentScreen();
        // Focuses the item labelled id; with no match the focus stays where it was, and the title
        // assertion below fails.
        for (Object o : list.items) if (id.equals(((Item) o).label)) list.setFocus((Item) o);
        press(SELECT);
        assertEquals(id, title());
    }

    static void shows(String start) throws InterruptedException {
        // Polls for up to 5 seconds; the failure message holds the labels read once, when the wait
        // began.
        waitFor(start + " in " + labels(), () -> labels().startsWith(start), 5000);
    }

    /** The entries of the contact list's "Режим чата" menu, or null. */
    static String chatMenu() {
        // Screen 1 is the contact list; once no chat is open the "Режим чата" entry is gone and
        // this returns null, as the last test checks.
        for (Object o : Yamee.getScreens().getScreen(1).rightMenu.items) {
            MenuItem item = (MenuItem) o;
            if (item.label.equals("Режим чата")) {
                StringBuilder s = new StringBuilder();
                for (Object e : item.submenu.items) s.append(((MenuItem) e).label).append('|');
                return s.toString();
            }
        }
        return null;
    }

    @Test
    public void historyStoredShownHiddenDeletedAndKeptOverStarts() throws Exception {
        open("bob");
        pick(SOFT_LEFT, "Show Chat History");
        // Stored entries come first, in the order written, then the end marker.
        shows("bob : earlier|alice : before|-- End History --|");
        pick(SOFT_LEFT, "Send Message");
        enter("now");
        bob.await("message", "alice", "now");
        bob.session.sendMessage("alice", "back");
        shows("bob : earlier|alice : before|-- End History --|alice : now|bob : back|");
        pick(SOFT_LEFT, "Hide Chat History");
        assertEquals("alice : now|bob : back|", labels());

        pick(SOFT_LEFT, "Close Chat");
        open("bob"); // a new chat reads the store as a new start does
        pick(SOFT_LEFT, "Show Chat History");
        // The closed chat's two lines were stored and now come after the earlier entries, before
        // the marker.
        shows("bob : earlier|alice : before|alice : now|bob : back|-- End History --|");
        pick(SOFT_LEFT, "Delete History");
        assertEquals("", labels());
        // The store is polled, since it may not be empty right after the menu pick.
        waitFor("the store emptied", () -> RmsStore.getChannels("bob") == null, 5000);
        pick(SOFT_LEFT, "Show Chat History");
        shows("-- No History --|");

        // With history off, carol's message is not stored and her chat's menu offers no History
        // entry.
        Yamee.settings.chatHistory = false;
        press(SOFT_RIGHT); // back to the list
        open("carol");
        pick(SOFT_LEFT, "Send Message");
        enter("unlogged");
        carol.await("message", "alice", "unlogged");
        assertNull(RmsStore.getChannels("carol"));
        for (Object o : Yamee.getScreens().currentScreen().leftMenu.items) assertFalse(((MenuItem) o).label.contains("History"));
    }

    static volatile boolean storing = true;
    static volatile int stored;

    @Test
    public void historyReadAndDeletedWhileWrittenOnOtherThreads() throws Exception {
        // All 200 of eve's entries are written before the writer thread starts, so every whole
        // read must give exactly 200.
        for (int i = 0; i < 200; i++) RmsStore.addChannel("eve", "eve : " + i);
        Thread session = new Thread(() -> { // messages stored as they arrive; a full store refuses some
            while (storing) if (RmsStore.addChannel("fay", "fay : " + stored)) stored++;
        });
        session.start();
        try {
            // These reads race the writer on fay; a partial read would give a count other than
            // 200.
            for (int i = 0; i < 100; i++) assertEquals("a whole read", 200, RmsStore.getChannels("eve").length);
            RmsStore.removeChannel("eve");
            waitFor("eve deleted", () -> {
                String[] h = RmsStore.getChannels("eve");
                // While the deletion runs, a read must see either the whole history or none of it.
                assertTrue("all or none", h == null || h.length == 200);
                return h == null;
            }, 5000);
        } finally {
            storing = false;
        }
        session.join();
        Thread.sleep(100);
        assertNull("eve deleted", RmsStore.getChannels("eve"));
        // After the writer ends and a short pause, fay must hold exactly the writes that reported
        // success.
        assertEquals("no write lost", stored, RmsStore.getChannels("fay").length);
    }

    @Test
    public void severalChatsMenuKeysAndClose() throws Exception {
        Yamee.settings.chatHistory = false; // keeps bob's history for the other test
        // Each incoming message opens its sender's chat and makes it current, so the menu lists
        // the chats in arrival order.
        bob.session.sendMessage("alice", "1");
        waitFor("bob's chat", () -> "bob".equals(title()), 5000);
        carol.session.sendMessage("alice", "2");
        waitFor("carol's chat", () -> "carol".equals(title()), 5000);
        dave.session.sendMessage("alice", "3");
        waitFor("dave's chat", () -> "dave".equals(title()), 5000);
        assertEquals("bob|carol|dave|", chatMenu());

        String seen = "";
        // From dave, LEFT gives carol, then bob, then bob again because LEFT stops at the first
        // chat; RIGHT gives carol. Each '*' steps forward and wraps: dave, then bob, then carol.
        // '<' and '>' mark hasPrevious and hasNext.
        for (int key : new int[] {LEFT, LEFT, LEFT, RIGHT, '*', '*', '*'}) {
            press(key);
            ListScreen chat = (ListScreen) Yamee.getScreens().currentScreen();
            seen += (chat.hasPrevious ? "<" : "") + chat.title + (chat.hasNext ? "> " : " ");
        }
        assertEquals("<carol> bob> bob> <carol> <dave bob> <carol> ", seen);

        press(SOFT_RIGHT); // back to the list
        assertEquals(1, Yamee.getScreens().currentScreenIndex());
        pick(SOFT_RIGHT, "Режим чата");
        // Two steps down the submenu reach its third entry, dave.
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals("dave", title());
        // LEFT moves to carol, so carol's chat is the one closed and the view goes on to dave.
        press(LEFT);
        pick(SOFT_LEFT, "Close Chat");
        assertEquals("the next chat", "dave", title());
        assertEquals("bob|dave|", chatMenu());

        bob.session.inviteAll(new String[] {"alice"}, "Room");
        // The invitation arrives as a dialog over the contact list; SOFT_LEFT accepts it.
        waitFor("the invitation", () -> ScreenManager.getDialog() != null && Yamee.getScreens().currentScreenIndex() == 1, 5000);
        press(SOFT_LEFT);
        waitFor("the room's chat", () -> title().startsWith("Конф:"), 5000);
        String room = title();
        assertEquals("bob|dave|" + room + "|", chatMenu());
        pick(SOFT_LEFT, "Close Chat");
        // Closing the room's chat leaves the room, which bob sees as alice leaving.
        bob.await("left", "alice");
        assertEquals("bob|dave|", chatMenu());
        pick(SOFT_LEFT, "Close Chat");
        pick(SOFT_LEFT, "Close Chat");
        // Closing the last two chats returns to the contact list.
        assertEquals(1, Yamee.getScreens().currentScreenIndex());
        assertNull(chatMenu());
    }
}
