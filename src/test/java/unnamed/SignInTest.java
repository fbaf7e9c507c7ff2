package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import main.Yamee;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import stubs.YmsgServer;

/** Signing in, out, minimising and exiting (which ends the MIDlet: last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {
    /**
     * Field numbers are item indexes on the sign-in screen: 2 holds the user id and 4 the
     * password.
     */
    private static void type(Screen login, int field, String text) throws Exception {
        login.setFocus(login.getItem(field));
        press(SELECT);
        enter(text);
    }

    /** Empty fields, a wrong password, cancel on "Соединение", then in; sq_Login saved. */
    @Test
    public void signInAndErrors() throws Exception {
        YmsgServer server = start();
        ScreenManager screens = Yamee.getScreens();
        // ScreenManager.paused stays true while the splash shows, so screen 0 alone is not enough.
        waitFor("the sign-in screen", () -> !ScreenManager.paused && screens.currentScreenIndex() == 0, 10000);
        Screen login = screens.currentScreen();
        Item message = login.getItem(6);
        type(login, 2, "alice");
        press(SOFT_LEFT); // no password
        assertTrue(message.visible);
        assertEquals("Пожалуйста, заполните нужные поля", message.label);
        assertNull(Yamee.session.connection);

        type(login, 4, "wrong");
        press(SOFT_LEFT);
        waitFor("the refusal", () -> screens.currentScreenIndex() == 0 && "Неверный пароль".equals(field(screens, "title")), 5000);
        assertNull(Yamee.session.connection);

        type(login, 4, "alice123");
        Peer bob = peer("bob", "bob123");
        synchronized (server) { // the stand-in answers nothing meanwhile
            press(SOFT_LEFT);
            // Logon is handled under the same lock, so screen 7 cannot have moved on before cancel
            // is pressed.
            assertEquals(7, screens.currentScreenIndex());
            press(SOFT_RIGHT);
        }
        assertEquals(0, screens.currentScreenIndex());
        bob.await("loggedOff", "alice"); // the attempt was given up
        waitFor("no session", () -> Yamee.session.connection == null, 5000);

        press(SOFT_LEFT);
        waitFor("the contact list", () -> screens.currentScreenIndex() == 1, 5000);
        Screen list = screens.currentScreen();
        waitFor("the roster", () -> {
            synchronized (list) { // not while a list event refills it
                return list.items.size() == 5 && "Friends (1/2)".equals(list.getItem(0).label);
            }
        }, 5000);
        // The sq_Login record holds two UTF strings, password first and then the id, so the reads
        // must keep this order.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RmsStore.readStore("sq_Login")));
        assertEquals("alice123", saved.readUTF());
        assertEquals("alice", saved.readUTF());
    }

    /** "Выйти" back to sign-in, "Свернуть" to the background, "Выход" ends the MIDlet. */
    @Test
    public void signOutMinimiseExit() throws Exception {
        // Run alone, this test has to sign in itself. Name order otherwise runs it after
        // signInAndErrors, which leaves alice signed in.
        if (Yamee.getScreens() == null) signIn("alice", "alice123");
        ScreenManager screens = Yamee.getScreens();
        MessengerSession session = Yamee.session.connection;
        pick(SOFT_RIGHT, "Выйти");
        assertEquals(0, screens.currentScreenIndex());
        waitFor("the session to stop", () -> MessengerSession.getListener(session) == null, 5000);
        Peer carol = peer("carol", "carol123"); // now: no event of hers races the menus below
        waitFor("alice out at the server", () -> !carol.session.getContact("alice").online, 5000);

        signIn("alice", "alice123");
        pick(SOFT_LEFT, "Свернуть");
        assertFalse(Yamee.active);

        // This drops the events from the second sign-in, so the await below can only match the
        // logoff sent on exit.
        carol.events.clear();
        pick(SOFT_RIGHT, "Выход");
        carol.await("loggedOff", "alice");
        assertTrue(ScreenManager.paused);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Yamee); // the emulator's launcher runs now
    }
}
