package unnamed;

/**
 * Animates the wait banner of ScreenManager: ticks it while it runs. With a timeout it ends by
 * itself after that many milliseconds and takes the banner away; without one it runs until
 * cancel.
 */
public final class ScreenTimer extends Thread {
    private static final long TICK = 400L;

    // The screen the timer was opened for; switching to another screen cancels it.
    public ScreenBase screen;
    public boolean finished = false;
    private ScreenManager manager;
    private long timeout;
    private boolean cancelled = false;

    public ScreenTimer(ScreenManager manager, ScreenBase screen) {
        this(manager, screen, 0);
    }

    public ScreenTimer(ScreenManager manager, ScreenBase screen, int millis) {
        this.manager = manager;
        this.screen = screen;
        this.timeout = millis;
    }

    public final void run() {
        // The deadline is taken once, before the first tick. With a timeout of 0 or less it is
        // never checked.
        long end = System.currentTimeMillis() + timeout;

        try {
            while (!cancelled) {
                manager.tickWaitBanner();
                // The check comes after the tick, so even a timeout shorter than TICK shows one
                // tick.
                if (timeout > 0 && System.currentTimeMillis() >= end) break;

                try {
                    Thread.sleep(TICK);
                } catch (InterruptedException e) {}
            }

            if (!cancelled) {
                // The notice is over: a full repaint wipes the banner, which is no longer drawn.
                manager.needsRepaint = true;
                manager.setWaitTitle("");
            }
        } finally {
            // Set even when a tick throws, so the flag always marks the end of run.
            finished = true;
        }
    }

    /**
     * Stops the ticking; the banner text is left to whoever opens the next timer.
     */
    public final void cancel() {
        cancelled = true;
        // Wakes a sleeping loop so it ends without waiting out the tick.
        interrupt();
    }
}
