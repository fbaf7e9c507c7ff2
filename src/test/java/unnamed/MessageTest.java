package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.TextBox;

import main.Yamee;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Chats, messages, several recipients, buzz and typing; alice is the MIDlet. */
public class MessageTest {
    static final String SEND = "Отправить сообщение";
    static Peer bob, carol, dave;

    @BeforeClass
    public static void signInAll() throws Exception {
        signIn("alice", "alice123");
        bob = peer("bob", "bob123");
        carol = peer("carol", "carol123");
        dave = peer("dave", "dave123");
        // The counts in the headers show that every peer's presence has reached the list.
        waitFor("all online", () -> labels().startsWith("Friends (2/2)|bob|carol|Work (1/1)|dave"), 5000);
    }

    @Before
    public void toTheList() {
        // Each test reads only the events it caused.
        for (Peer p : new Peer[] {bob, carol, dave}) p.events.removeAllElements();
        handled();
        Yamee.getScreens().pushScreen(1);
    }

    /** Moves the list's selection with the keys to the row that starts with label. */
    static void select(String label) {
        Screen list = Yamee.getScreens().getScreen(1);
        // Each loop stops after 20 presses, so a missing label leaves the selection where the loop
        // ended.
        for (int i = 0; i < 20 && list.currentIndex > 0; i++) press(UP);
        for (int i = 0; i < 20 && !list.getItem(list.currentIndex).label.startsWith(label); i++) press(DOWN);
    }

    static TextBox box() throws InterruptedException {
        waitFor("a text box", () -> Yamee.getDisplay().getCurrent() instanceof TextBox, 5000);
        return (TextBox) Yamee.getDisplay().getCurrent();
    }

    /** A peer's typing notices (+ / - and the sender) and messages, sorted: each comes on a thread of its own. */
    static String log(Peer p) {
        ArrayList<String> got = new ArrayList<>();
        // Callbacks add to the Vector from session threads, so iterating over it needs its lock.
        synchronized (p.events) {
            for (Object o : p.events) {
                Object e = ((Object[]) o)[1];
                if (e instanceof Notification) got.add((((Notification) e).active ? "+" : "-") + ((Notification) e).from);
                else if (((Object[]) o)[0].equals("message")) got.add(((FriendRequest) e).text);
            }
        }
        Collections.sort(got);
        return got.toString();
    }

    static void logs(Peer p, String... expected) throws InterruptedException {
        // This sorts the caller's array in place, to match the sorted log.
        Arrays.sort(expected);
        // It polls for up to 250 × 20 ms = 5 s before the assertion reports the difference.
        for (int i = 0; i < 250 && !log(p).equals(Arrays.toString(expected)); i++) Thread.sleep(20);
        assertEquals(p.session.login, Arrays.toString(expected), log(p));
    }

    static void showsLine(String line) throws InterruptedException {
        waitFor(line, () -> shown().contains(line + "\n"), 5000);
    }

    /** Records what alice's session writes: + / - typing notices and m messages, in order. */
    static StringBuffer tap() throws Exception {
        StringBuffer wire = new StringBuffer();
        // The connection's private stream is swapped for a wrapper that sees every packet before
        // it is sent.
        Field out = MessengerSession.class.getDeclaredField("out");
        out.setAccessible(true);
        out.set(Yamee.session.connection, new FilterOutputStream((OutputStream) out.get(Yamee.session.connection)) {
            public void write(byte[] b, int off, int len) throws IOException {
                String packet = new String(b, off, len, "ISO-8859-1");
                // Byte 11 of the header is the low byte of the service field. Each packet must
                // come in one write call that starts at its header.
                if (b[off + 11] == 6) wire.append('m');
                // A 13 → 1 pair counts as +, and any other typing packet counts as -.
                if (b[off + 11] == 75) wire.append(packet.contains("\u00c0\u008013\u00c0\u00801") ? '+' : '-');
                // Here out is FilterOutputStream's wrapped stream, not the Field above.
                out.write(b, off, len);
            }
        });
        return wire;
    }

    /** The colours a repaint draws strings starting with text in. */
    static String colours(String text) {
        StringBuilder found = new StringBuilder();
        new Spy() {
            public void drawString(String str, int x, int y, int anchor) {
                // Integer.toHexString gives "0" for black, which is why an uncoloured string reads
                // as "0 ".
                if (str.startsWith(text)) found.append(Integer.toHexString(getColor())).append(' ');
            }
        }.paintCanvas();
        return found.toString();
    }

    /** Select on a contact opens its chat; "Отправить другим" opens one by any ID, lower-cased. */
    @Test
    public void openChat() throws Exception {
        select("bob");
        press(SELECT);
        waitFor("bob's chat", () -> Yamee.getScreens().currentScreenIndex() == 3 && current().title.equals("bob"), 5000);
        int chats = 0;
        for (String id : new String[] {"Eve", "EVE"}) {
            Yamee.getScreens().pushScreen(1);
            pick(SOFT_LEFT, "Отправить другим");
            // The box opens in mode 3.
            assertEquals(3, field(box(), "mode"));
            enter(id);
            waitFor("eve's chat", () -> current().title.equals("eve"), 5000);
            if (chats == 0) chats = Yamee.getContactCount();
        }
        // "EVE" reuses the chat opened for "Eve", so the count does not grow.
        assertEquals("one chat for both spellings", chats, Yamee.getContactCount());
        // the ticker thread takes a new line on its next pass
        waitFor("the ticker to follow the chat", () -> ticker().equals("Not in contact list "), 5000);
    }

    /** Sending from the list and from the chat; blank input sends and shows nothing. */
    @Test
    public void sendMessage() throws Exception {
        select("carol");
        pick(SOFT_LEFT, SEND);
        enter("hi carol");
        showsLine("alice : hi carol");
        assertEquals("carol", current().title);
        pick(SOFT_LEFT, "Send Message");
        enter("and again");
        showsLine("alice : and again");
        pick(SOFT_LEFT, "Send Message");
        TextBox box = box();
        // The blank send must add no line, so the count is taken before it.
        int lines = current().items.size();
        box.setString("  ");
        command("OK");
        Thread.sleep(300);
        assertSame("the box stays", box, Yamee.getDisplay().getCurrent());
        command("Отмена");
        pick(SOFT_LEFT, "Send Message");
        enter("after blank");
        showsLine("alice : after blank");
        assertEquals(lines + 1, current().items.size());
        // Each opened box sends a + and each send sends a -, so every message comes with a pair.
        logs(carol, "+alice", "-alice", "hi carol", "+alice", "-alice", "and again", "+alice", "-alice", "after blank");
    }

    /** Sending to every contact of the selected group; with marks on, the ticked ones whatever is selected. */
    @Test
    public void severalRecipients() throws Exception {
        select("Friends");
        pick(SOFT_LEFT, SEND);
        enter("to friends");
        logs(bob, "to friends");
        logs(carol, "to friends");
        // Turning marks on ticks every contact, and SELECT on carol then unticks her.
        press('#'); // marks on: all ticked
        select("carol");
        press(SELECT);
        select("Work");
        pick(SOFT_LEFT, SEND);
        // The title lists the ticked contacts, not the selected Work group.
        assertEquals("Отправить...bob, dave", box().getTitle());
        enter("to marked");
        press('#');
        logs(bob, "to friends", "to marked");
        logs(dave, "to marked");
        // This gives a stray copy to carol time to arrive before the check.
        Thread.sleep(300);
        logs(carol, "to friends");
    }

    /** Buzz from the list and the chat menus; a buzz received shows "BUZZ!!!" in red. */
    @Test
    public void buzz() throws Exception {
        select("dave");
        pick(SOFT_LEFT, "Отправить Buzz");
        waitFor("dave's chat", () -> current().title.equals("dave"), 5000);
        pick(SOFT_LEFT, "Send Buzz");
        // One buzz is sent from the list menu and one from the chat menu.
        logs(dave, "<ding>", "<ding>");
        dave.session.sendBuzz("alice");
        // The wait lasts until three strings starting with BUZZ!!! are drawn, and all of them must
        // be red.
        waitFor("dave's buzz", () -> colours("BUZZ!!!").split(" ").length == 3, 5000);
        assertEquals("ff0000 ff0000 ff0000 ", colours("BUZZ!!!"));
        assertEquals("the sender's name is not red", "0 ", colours("dave : "));
        assertTrue(shown().contains("dave : \nBUZZ!!!\n"));
    }

    /** A peer's typing shows in its chat; the MIDlet's end-of-typing goes out before the message. */
    @Test
    public void typing() throws Exception {
        StringBuffer wire = tap();
        select("bob");
        press(SELECT);
        waitFor("bob's chat", () -> current().title.equals("bob"), 5000);
        bob.session.sendTyping("alice");
        waitFor("bob typing", () -> ticker().equals("bob : печатает сообщение"), 5000);
        bob.session.sendMessage("alice", "typed");
        showsLine("bob : typed");
        waitFor("bob's status back", () -> ticker().equals("bob : Доступен"), 5000);
        pick(SOFT_LEFT, "Send Message");
        logs(bob, "+alice");
        enter("done");
        logs(bob, "+alice", "-alice", "done");
        // Opening the box sends +, and sending sends - and then the message, in that order.
        assertTrue("end of typing before the message: " + wire, wire.toString().endsWith("+-m"));
    }
}
