package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Display;

import main.Yamee;

/**
 * Runs once, two seconds after the MIDlet is built: ends the splash and signs in (or shows the
 * sign-in screen) through Yamee.connect.
 */
public final class StartupTask extends TimerTask {
    private final Yamee midlet;

    public StartupTask(Yamee midlet) {
        this.midlet = midlet;
    }

    /**
     * Called on the Timer's own thread. Only the handover happens here, so the timer thread is
     * freed at once.
     */
    public final void run() {
        // connect switches screens, so it runs on the UI event thread, not on the timer's.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public final void run() {
                Yamee.connect();
            }
        });
    }
}
