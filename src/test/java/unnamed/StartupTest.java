/*
 * Starts the emulator once and times the whole path from start-up to the first usable screen,
 * checking the splash state before and the sign-in state after. The same ScreenManager is asserted
 * as the display's current object in both phases.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import main.Yamee;
import org.junit.Test;

/** The splash shows, and about two seconds later StartupTask brings up sign-in (screen 0). */
public class StartupTest {
    @Test
    public void splashThenSignInScreen() throws Exception {
        // Taken before Emulator.start(), so the elapsed time also covers emulator start-up.
        long t0 = System.currentTimeMillis();
        Emulator.start();
        ScreenManager screens = Yamee.getScreens();
        assertNotNull("splash image in the MIDlet jar", Yamee.class.getResourceAsStream("/ff.png"));
        assertTrue("the splash shows first", ScreenManager.paused);
        // The splash is drawn by the paused ScreenManager itself rather than by a separate
        // displayable.
        assertSame(screens, Yamee.getDisplay().getCurrent());

        Emulator.waitFor("the sign-in screen", () -> !ScreenManager.paused, 10000);
        long elapsed = System.currentTimeMillis() - t0;
        // The 1900 ms floor allows slight timer slack below two seconds, and the 8000 ms ceiling
        // leaves room for start-up and the polling wait.
        assertTrue("splash for about two seconds, was " + elapsed + " ms", elapsed >= 1900 && elapsed < 8000);
        assertEquals(0, screens.currentScreenIndex());
        assertTrue(screens.currentScreen() instanceof LoginScreen);
        assertSame(screens, Yamee.getDisplay().getCurrent());
        assertTrue(screens.isShown());
    }
}
