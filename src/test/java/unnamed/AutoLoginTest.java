package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import main.Yamee;
import org.junit.Test;

/** The start: with sq_Login saved and autologin set, the start goes through "Соединение" to the list. */
public class AutoLoginTest {
    @Test
    public void savedSignInAtStart() throws Exception {
        // Runs after the emulator's set-up and before the MIDlet starts, so the MIDlet reads these
        // records as a saved sign-in.
        Emulator.start(() -> { // what an earlier run left in RMS, written by the app's own code
            Method saveLogin = LoginScreen.class.getDeclaredMethod("saveLogin", String.class, String.class);
            saveLogin.setAccessible(true);
            saveLogin.invoke(null, "alice123", "alice");
            Settings settings = new Settings();
            settings.autoLogin = true;
            new RmsStore().save(settings);
            return null;
        });
        Peer bob = Emulator.peer("bob", "bob123");
        ScreenManager screens = Yamee.getScreens();
        // Sign-in goes over the network, hence the longer wait.
        Emulator.waitFor("the contact list", () -> !ScreenManager.paused && screens.currentScreenIndex() == 1, 10000);
        // Screen 7 being the previous screen shows the start passed through it, not straight to
        // the list.
        assertSame("through the panel", screens.getScreen(7), ScreenManager.getPreviousScreen());
        Emulator.waitFor("bob to see alice", () -> bob.session.getContact("alice").online, 5000);
    }
}
