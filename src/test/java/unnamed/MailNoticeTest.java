package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import main.Yamee;
import org.junit.Test;

/** The new-mail notice: the mail the stand-in holds for alice is announced after sign-in, unless the notice is off. */
public class MailNoticeTest {
    @Test
    public void mailAnnouncedOnlyWithTheNoticeOn() throws Exception {
        signIn("alice", "alice123");
        waitFor("the mail notice", () -> shown().contains("Письмо от Mail Team"), 5000);

        pick(SOFT_RIGHT, "Настройки");
        // The e-mail notice box is the eighth row of the settings form.
        for (int i = 0; i < 7; i++) press(DOWN);
        press(SELECT); // Уведомление на E-mail off
        press(SOFT_LEFT);
        assertFalse(Yamee.settings.emailNotify);
        pick(SOFT_RIGHT, "Выйти");
        Thread.sleep(500); // the old session is stopped on its own thread, 200 ms later
        signIn("alice", "alice123");
        Thread.sleep(1500); // the stand-in sends the mail right after the roster
        // With the notice off, no mail line shows at all after the new sign-in.
        assertFalse(shown(), shown().contains("Письмо"));
    }
}
