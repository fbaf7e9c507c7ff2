package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import main.Yamee;
import org.junit.Before;
import org.junit.Test;

/** The contact list, the ticker, the profile and own status on alice's list (Friends: bob, carol; Work: dave); the others sign in as peers. */
public class ContactListTest {
    /**
     * ALL has no trailing "|", since this class's labels() only puts "|" between labels.
     */
    private static final String ALL = "Friends (0/2)|bob|carol|Work (0/1)|dave", TAG = " [I'm using Yamee ver 1.2]";
    private Screen list;

    @Before
    public void signedIn() throws Exception {
        // Sign-in happens once per JVM; later tests reuse the session.
        if (Yamee.getScreens() == null) signIn("alice", "alice123");
        list = Yamee.getScreens().getScreen(1);
        // Every test must sign its peers out again, or the next test's wait fails.
        waitFor("everyone offline", () -> labels().equals(ALL), 5000);
    }

    private String labels() {
        String s = "";
        synchronized (list) { // as a refresh (menus too) ends, not amid it
            for (Object item : list.items) s += (s.isEmpty() ? "" : "|") + ((Item) item).label;
        }
        return s;
    }

    private Item item(String label) {
        synchronized (list) {
            for (Object item : list.items) if (((Item) item).label.equals(label)) return (Item) item;
        }
        return null;
    }

    private boolean marked(String contact) {
        return ((ContactItem) item(contact)).checked;
    }

    /**
     * 12 x 12 = 144 pixels.
     */
    private static int[] pixels(Object icon) { // the status icons are 12 x 12
        int[] rgb = new int[144];
        ((Image) icon).getRGB(rgb, 0, 12, 0, 0, 12, 12);
        return rgb;
    }

    /** Waits for the row to show that icon (4 offline, 5 online, 6 busy, 7 idle). */
    private void waitForIcon(String contact, int icon) throws InterruptedException {
        // Compared by pixels, since the row's icon and a freshly loaded one are different objects.
        waitFor(contact + " with icon " + icon, () -> item(contact) != null
                && Arrays.equals(pixels(field(item(contact), "icon")), pixels(UiUtils.loadIcon(icon))), 5000);
    }

    /** Selects with the keys, from the top down, the row that starts with label. */
    private void select(String label) {
        // At most 20 presses each way, which bounds the walk.
        for (int i = 0; i < 20 && list.currentIndex > 0; i++) press(UP);
        for (int i = 0; i < 20 && !list.getItem(list.currentIndex).label.startsWith(label); i++) press(DOWN);
    }

    /** Counts and icons follow another user's sign-in, status changes and sign-out. */
    @Test
    public void rosterFollowsOthers() throws Exception {
        Peer bob = peer("bob", "bob123");
        waitForIcon("bob", 5);
        // Paired by index: status 2 shows icon 6, 999 icon 7, 12 icon 4 (counted as offline, 0/2),
        // and 0 icon 5.
        long[] statuses = {2, 999, 12, 0};
        int[] icons = {6, 7, 4, 5};
        for (int i = 0; i < statuses.length; i++) {
            bob.session.setStatus(statuses[i]);
            waitForIcon("bob", icons[i]);
            assertTrue(labels().startsWith(icons[i] == 4 ? "Friends (0/2)" : "Friends (1/2)"));
        }
        bob.session.setStatusMessage("Занят", true);
        waitForIcon("bob", 6);
        bob.session.logoff();
        waitForIcon("bob", 4);
    }

    /** Groups close and open (left/right, select), offline rows hide (0, menu), marks (#, menu). */
    @Test
    public void groupsOfflineMarks() throws Exception {
        String closed = "Friends (0/2)|Work (0/1)|dave";
        String online = "Friends (0/2)|Work (0/1)";
        // LEFT closes Friends and RIGHT opens it, SELECT toggles it, and '0' toggles hiding
        // offline rows; since everyone is offline, hiding leaves only the headers.
        int[] keys = {LEFT, RIGHT, SELECT, SELECT, '0', '0'};
        String[] after = {closed, ALL, closed, ALL, online, ALL};
        select("Friends");
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(after[i], labels());
        }
        pick(SOFT_RIGHT, "Скрывать оффлайн");
        assertEquals(online, labels());
        pick(SOFT_RIGHT, "Показывать оффлайн");
        assertEquals(ALL, labels());

        // '#' ticks every contact; SELECT on carol then unticks only her.
        press('#');
        select("carol");
        press(SELECT);
        assertTrue(marked("bob") && !marked("carol"));
        pick(SOFT_RIGHT, "Снять отметку");
        assertFalse(marked("bob"));
        pick(SOFT_RIGHT, "Показать отметку");
        assertTrue(marked("dave"));
        press('#');
        assertFalse(marked("dave"));
    }

    /** The ticker shows the selected group, or the contact's status text or name, live. */
    @Test
    public void tickerLine() throws Exception {
        Peer carol = peer("carol", "carol123");
        waitForIcon("carol", 5);
        select("Work");
        waitFor("the group", () -> ticker().equals("Группа: Work"), 5000);
        select("carol");
        waitFor("carol's status", () -> ticker().equals("carol : Доступен"), 5000);
        carol.session.setStatusMessage("Обед", false);
        waitFor("carol's text", () -> ticker().equals("carol : Обед"), 5000);
        carol.session.logoff();
        waitFor("carol gone", () -> ticker().equals("carol : Не в сети"), 5000);
    }

    /** "Просмотр профиля" shows the ID and status in a popup; Back closes it. */
    @Test
    public void profile() throws Exception {
        select("dave");
        pick(SOFT_LEFT, "Просмотр профиля");
        // The popup belongs to the list screen.
        assertSame(list, ScreenManager.getDialog().screen);
        assertEquals("ID : dave Статус:Не в сети", ScreenManager.getDialog().getText());
        press(SOFT_RIGHT);
        assertNull(ScreenManager.getDialog());
    }

    private static void status(int row) throws Exception {
        pick(SOFT_LEFT, "Сменить статус");
        assertEquals(6, Yamee.getScreens().currentScreenIndex());
        // Rows counted from the top: 2 is "Занят", 11 and 12 are the custom texts.
        for (int i = 0; i < row; i++) press(DOWN);
        press(SELECT);
    }

    /** Alice's status, custom and busy custom text (ChatInputBox modes 1, 2) reach bob. */
    @Test
    public void ownStatus() throws Exception {
        Peer bob = peer("bob", "bob123");
        waitForIcon("bob", 5);
        Contact alice = bob.session.getContact("alice");
        status(2); // "Занят"
        waitFor("busy at bob's", () -> alice.status == 2 && alice.away, 5000);
        status(11); // "Свой статус": its cancel goes back to the statuses
        waitFor("the text box", () -> Yamee.getDisplay().getCurrent() instanceof ChatInputBox, 5000);
        command("Отмена");
        waitFor("the statuses", () -> Yamee.getDisplay().getCurrent() == Yamee.getScreens(), 5000);
        assertEquals(6, Yamee.getScreens().currentScreenIndex());
        press(SELECT);
        enter("At lunch");
        // The MIDlet appends TAG to a custom text.
        waitFor("the text at bob's", () -> ("At lunch" + TAG).equals(alice.statusText) && !alice.away, 5000);
        // A custom text is sent as status 99.
        assertEquals(99, alice.status);
        status(12); // "Свой статус (занят)"
        enter("Meeting");
        waitFor("busy text at bob's", () -> ("Meeting" + TAG).equals(alice.statusText) && alice.away, 5000);
        // The busy custom text leads back to the list, not to screen 6.
        assertEquals(1, Yamee.getScreens().currentScreenIndex());
        bob.session.logoff();
    }
}
