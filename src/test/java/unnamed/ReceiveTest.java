/*
 * Has the MIDlet, signed in as alice, receive from the peer bob: messages in chat and list modes,
 * offline messages, smileys and markup. After each test, reset restores the options, returns to
 * the list, drops every chat and clears bob's log. Private state such as the sound player, the
 * last vibration time and the screen stack is read by reflection, under the Yamee.class lock where
 * the MIDlet replaces it. drawn paints through a Spy graphics to record text, smiley icons and the
 * picker frame.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import main.Yamee;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Receiving, offline messages and smileys; alice in the MIDlet, bob a peer. */
public class ReceiveTest {
    static Peer bob;

    @BeforeClass
    public static void signInAll() throws Exception {
        signIn("alice", "alice123");
        bob = peer("bob", "bob123");
    }

    @After
    public void reset() {
        handled();
        // Restores the three options receive turns off, so tests don't depend on their order.
        Yamee.settings.openChat = Yamee.settings.vibrate = Yamee.settings.playSounds = true;
        Yamee.getScreens().pushScreen(1);
        // Dropping the chats makes chat(name) find a newly created chat, not one left from an
        // earlier test.
        Yamee.clearContacts();
        bob.events.removeAllElements();
    }

    static ChatScreen chat(String name) throws InterruptedException {
        waitFor("the chat " + name, () -> {
            synchronized (Yamee.class) { // receiveMessage grows the array under this lock
                return Yamee.indexOfContact(name) >= 0;
            }
        }, 5000);
        return Yamee.contacts[Yamee.indexOfContact(name)];
    }

    /**
     * The text a paint draws, each smiley icon as [its row] and the picker's frame as {x,y} on
     * its sheet; null paints the whole canvas.
     */
    static String drawn(MessageItem item) {
        StringBuilder out = new StringBuilder();
        Spy g = new Spy() {
            // Position of the last image drawn, so a frame's offsets are relative to the smiley
            // sheet.
            int sheetX, sheetY;

            public void drawRect(int x, int y, int w, int h) {
                // Only 16-wide rectangles are taken as the picker's frame.
                if (w == 16) out.append("{" + (x - sheetX) + "," + (y - sheetY) + "}");
            }

            public void drawString(String str, int x, int y, int anchor) {
                out.append(str);
            }

            public void drawImage(Image img, int x, int y, int anchor) {
                sheetX = x;
                sheetY = y;
                // Images that aren't smiley icons have index -1 and add nothing.
                out.append(Arrays.asList(Smileys.icons).indexOf(img) < 0 ? "" : "[" + Arrays.asList(Smileys.icons).indexOf(img) + "]");
            }
        };
        // A given item is painted alone at the origin; null paints the whole canvas.
        if (item != null) item.paint(g, 0, 0, 0, 0, null);
        else g.paintCanvas();
        return out.toString();
    }

    static Object player() {
        synchronized (Yamee.class) { // playSound closes and replaces it under this lock
            return field(Yamee.getInstance(), "player");
        }
    }

    static long vibrated() {
        return (Long) field(Yamee.getInstance(), "lastVibrate");
    }

    @Test
    public void receive() throws Exception {
        // Vibration is limited to one per 500 ms, so waiting 600 ms lets this message vibrate.
        Thread.sleep(600); // one vibration per 500 ms
        Object before = player();
        long vibrated = vibrated();
        // Bold, font and ANSI colour codes are stripped, and ":)" is kept as text but drawn as
        // icon 0.
        bob.session.sendMessage("alice", "<b>Hi</b> <font face=\"Arial\">there</font> \u001b[31m:)");
        ChatScreen c = chat("bob");
        waitFor("the chat on screen", () -> Yamee.getScreens().currentScreen() == c, 5000);
        assertEquals("bob : Hi there :)|", labels(c));
        assertTrue(drawn(null).contains("bob : Hi there [0]"));
        waitFor("the tune", () -> player() != before, 5000);
        assertNotEquals(vibrated, vibrated());
        Player first = (Player) player();
        bob.session.sendMessage("alice", "2");
        waitFor("the next tune", () -> player() != first, 5000);
        // Each new tune closes the previous player before replacing it.
        assertEquals(Player.CLOSED, first.getState()); // the earlier tune's player is released

        press(SOFT_RIGHT); // back to the list
        Vector stack = (Vector) field(Yamee.getScreens(), "screenStack");
        assertFalse(stack.toString(), stack.contains(3)); // the chat is off the stack
        pick(SOFT_RIGHT, "Настройки");
        // Three downs reach chat mode; vibration and sound are the next two boxes.
        for (int i = 0; i < 3; i++) press(DOWN);
        press(SELECT); // chat mode off
        press(DOWN);
        press(SELECT); // vibration off
        press(DOWN);
        press(SELECT); // sound off
        press(SOFT_LEFT);
        assertFalse(Yamee.settings.openChat || Yamee.settings.vibrate || Yamee.settings.playSounds);
        // Waits past the 500 ms limit, so an unchanged lastVibrate means vibration is off, not
        // throttled.
        Thread.sleep(600);
        Object player = player();
        vibrated = vibrated();
        bob.session.sendMessage("alice", "again");
        // With chat mode off, the list stays on screen with a notice instead of opening the chat.
        waitFor("the notice", () -> shown().contains("Сообщ. отbob"), 5000);
        assertEquals(1, Yamee.getScreens().currentScreenIndex());
        assertEquals("bob : Hi there :)|bob : 2|bob : again|", labels(c));
        Thread.sleep(300);
        assertSame(player, player());
        assertEquals(vibrated, vibrated());
    }

    @Test
    public void offline() throws Exception {
        MessengerSession session = Yamee.session.connection;
        pick(SOFT_RIGHT, "Выйти");
        // A null listener means the session has stopped, so bob's messages are held as offline.
        waitFor("the session to stop", () -> MessengerSession.getListener(session) == null, 5000);
        bob.session.sendMessage("alice", "while <i>away</i>");
        for (int i = 2; i < 5; i++) bob.session.sendMessage("alice", "" + i);
        // With chat mode off, the list stays on screen so the offline notice shows on it.
        Yamee.settings.openChat = Yamee.settings.emailNotify = false; // the list, with its notice
        signIn("alice", "alice123");
        waitFor("the notice", () -> shown().contains("offline message"), 5000);
        ChatScreen c = chat("offline message");
        // All offline messages go to one chat named "offline message", in sending order with
        // markup stripped.
        waitFor("the four, in order", () -> labels(c).equals("bob : while away|bob : 2|bob : 3|bob : 4|"), 5000);
        // Neither '*' nor the single menu item leaves this chat or opens a reply box.
        press('*');
        assertSame(c, Yamee.getScreens().currentScreen());
        press(SOFT_LEFT);
        assertEquals(1, c.menu.items.size());
        press(SOFT_RIGHT);
        press(SELECT);
        Thread.sleep(300);
        assertFalse(Yamee.getDisplay().getCurrent() instanceof TextBox);
        pick(SOFT_LEFT, "Close Chat");
        assertEquals(-1, Yamee.indexOfContact("offline message"));
    }

    @Test
    public void smiley() throws Exception {
        bob.session.sendMessage("alice", "hello");
        ChatScreen c = chat("bob");
        waitFor("the chat on screen", () -> Yamee.getScreens().currentScreen() == c, 5000);
        pick(SOFT_LEFT, "Send Smiley");
        assertEquals("Send Smiley", dialog());
        // Resetting the selection to 0 makes the key moves start from the first cell.
        PopupDialog.selection = 0;
        for (int key : new int[] {LEFT, RIGHT, UP, DOWN, RIGHT, RIGHT, DOWN}) press(key);
        // the picker wraps from 0 to 23 and back, then moves two cells right and a row down
        assertEquals(10, PopupDialog.selection);
        // Cells are 16 pixels and a row holds 8, so cell 10 is column 2 of row 1: {32,16}.
        assertTrue(drawn(null).contains("{32,16}"));
        press(SELECT);
        // Choosing cell 10 sends its code "B-)" to bob and appends it to alice's chat.
        bob.await("message", "alice", "B-)");
        assertEquals("", dialog());
        assertTrue(labels(c), labels(c).endsWith("alice : B-)|"));
    }

    @Test
    public void markupStripped() {
        MarkupParser p = new MarkupParser();
        // A quoted attribute containing '>' doesn't end the tag; font, fade, alt and colour-name
        // tags are removed.
        assertEquals("a b c d", p.toPlainText("<FONT face=\"x>y\" size=\"10\">a</font> <fade #f00,#00f>b</fade> <alt #0f0,#f0f>c</alt> <red>d</red>"));
        assertEquals("bold it under col", p.toPlainText("<b>bold</b> <i>it</i> <u>under</u> <#ff0000>col"));
        // Escape sequences are removed, including "#" colour ones, leaving the words and spaces.
        assertEquals("x y z w", p.toPlainText("\u001b[1mx\u001b[x1m \u001b[31my\u001b[0m \u001b[#00ff00mz\u001b[4m w"));
        // Text that isn't recognised markup stays as written.
        assertEquals("a <x> 1<2", p.toPlainText("a <x> 1<2"));
    }

    /**
     * In "b>:)", ">:)" starts one character before ":)", so it is drawn as icon 12.
     */
    @Test
    public void smileyCodesDrawnAsIcons() {
        // the earliest code first; of two at one place the longer
        assertEquals("a [0]b[12][8][13] [23]c", drawn(new MessageItem("a :)b>:):((O:-) <:-Pc")));
    }
}
