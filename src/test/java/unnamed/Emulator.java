package unnamed;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import main.Yamee;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import stubs.YmsgServer;

/**
 * Runs the MIDlet in MicroEmulator inside the test JVM, with no window, against the YMSG
 * stand-in (stubs/YmsgServer.java) on a free port. Started once per JVM; surefire gives each
 * test class its own JVM, so every class starts from a fresh MIDlet and an empty memory RMS.
 */
public final class Emulator {
    // MicroEmulator's default device key codes
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Non-null once the MIDlet has started; later calls just return it.
     */
    private static YmsgServer server;

    private Emulator() {
    }

    /** Starts the stand-in and the MIDlet (first call only); returns the stand-in. */
    public static synchronized YmsgServer start() throws Exception {
        return start(null);
    }

    /** As start(); rms first fills the RMS the MIDlet starts with (as a phone keeps it). */
    public static synchronized YmsgServer start(Callable<?> rms) throws Exception {
        // On later calls rms is ignored, since the RMS has already been read.
        if (server != null) return server;
        // Port 0 takes any free port.
        YmsgServer s = new YmsgServer(0, "stubs/accounts.txt");
        s.start();
        // The jad gives the MIDlet the server address through its YMSG-Server property.
        File jad = File.createTempFile("yamee", ".jad");
        jad.deleteOnExit();
        try (Writer w = new FileWriter(jad)) {
            w.write("MIDlet-1: Yamee, /logo.png, main.Yamee\nMIDlet-Name: Yamee\nMIDlet-Vendor: Yamee\n"
                    + "MIDlet-Version: 1.2\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                    + "YMSG-Server: 127.0.0.1:" + s.getPort() + "\n");
        }
        // Set before any AWT class is used.
        System.setProperty("java.awt.headless", "true");
        // "system": the MIDlet's classes are the test classpath's, so tests see its statics
        // Headless.main's steps, with the RMS filled between the emulator's set-up and the MIDlet
        Common emulator = (Common) field(new Headless(), "emulator");
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "main.Yamee",
                "--propertiesjad", jad.getPath())), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The RMS exists only after initParams, and the MIDlet reads it in initMIDlet.
        if (rms != null) rms.call();
        emulator.initMIDlet(true);
        // Set only after the MIDlet started, so a failed start is tried again on the next call.
        server = s;
        waitFor("the MIDlet to start", () -> Yamee.getScreens() != null && Yamee.getScreens().isShown(), 10000);
        return s;
    }

    /** Waits until the condition holds; fails the test after the given time. */
    public static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked before the deadline, so a condition that already holds returns
        // at once even with millis 0.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** A private field, e.g. what a screen draws. */
    public static Object field(Object o, String name) {
        try {
            // Looks only at the object's own class; a field declared in a superclass ends in an
            // AssertionError.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The ticker line as the user reads it, e.g. "bob : Занят". */
    public static String ticker() {
        // The first ticker entry; each part holds its text at index 1.
        Object[] parts = (Object[]) ((TickerThread) field(Yamee.getScreens(), "eventPump")).messages.elementAt(0);
        return ((Object[]) parts[0])[1] + " " + ((Object[]) parts[1])[1];
    }

    /** Opens the soft key's menu, moves down to the entry with that label and selects it. */
    public static void pick(int softKey, String label) throws InterruptedException {
        Screen screen = Yamee.getScreens().currentScreen();
        // Bounded, so a missing label fails instead of looping.
        for (int i = 0; i < 50; i++) {
            Menu menu = screen.menu;
            if (menu == null || !menu.open) { // not open yet, or closed as a list event rebuilt it
                press(softKey);
                Thread.sleep(20);
            } else if (label.equals(((MenuItem) menu.items.elementAt(menu.currentIndex)).label)) {
                press(SELECT);
                return;
            } else {
                press(DOWN);
            }
        }
        throw new AssertionError("no " + label);
    }

    /**
     * Waits until every event the session has handed to the MIDlet so far is handled (each event's
     * thread joins the one handed out before it, so the last one ends after all of them), and a
     * line being received to its end (Yamee.receiveMessage holds Yamee.class): a popup or a line a
     * test has seen may still switch the display.
     */
    public static void handled() {
        MessengerSession session = Yamee.session == null ? null : Yamee.session.connection;
        if (session != null) {
            Thread last;
            synchronized (session) { // MessengerSession.dispatch sets lastEvent under this lock
                last = (Thread) field(session, "lastEvent");
            }
            try {
                if (last != null) last.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Empty on purpose: it waits for whoever holds Yamee.class to let go.
        synchronized (Yamee.class) {
        }
    }

    /** Presses and releases a key on the MIDlet's canvas (digits and letters act on release). */
    public static void press(int keyCode) {
        // A key must not race with events still being handled.
        handled();
        ScreenManager screens = Yamee.getScreens();
        screens.keyPressed(keyCode);
        screens.keyReleased(keyCode);
    }

    /** Fires the command with this label on the current Displayable (a soft key of a TextBox). */
    public static void command(String label) throws Exception {
        Displayable d = Yamee.getDisplay().getCurrent();
        // Not public in the MIDP API, hence reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Types the text into the TextBox on the display and presses its OK. */
    public static void enter(String text) throws Exception {
        waitFor("a text box", () -> Yamee.getDisplay().getCurrent() instanceof TextBox, 5000);
        TextBox box = (TextBox) Yamee.getDisplay().getCurrent();
        box.setString(text);
        command("OK");
        // the display changes later: the next key must not find this box still showing
        waitFor("the text box to close", () -> Yamee.getDisplay().getCurrent() != box, 5000);
    }

    /** The screen on show. */
    public static Screen current() {
        return Yamee.getScreens().currentScreen();
    }

    /** Waits until the contact list holds that many invites and friend requests. */
    public static void queued(int count) throws InterruptedException {
        // pendingRequests is private to the contact list screen.
        waitFor(count + " queued", () -> ((Vector) field(Yamee.getScreens().getScreen(1), "pendingRequests")).size() == count, 5000);
    }

    /** The labels of the current screen's items, each followed by "|". */
    public static String labels() {
        return labels(Yamee.getScreens().currentScreen());
    }

    /** The labels of that screen's items, each followed by "|". */
    public static String labels(Screen screen) {
        Vector items = screen.items;
        StringBuilder s = new StringBuilder();
        synchronized (items) {
            // Items without a label add nothing, not even a "|".
            for (Object item : items) if (((Item) item).label != null) s.append(((Item) item).label).append('|');
        }
        return s.toString();
    }

    /** The text of the popup dialog on show, or "". */
    public static String dialog() {
        PopupDialog d = ScreenManager.getDialog();
        return d == null ? "" : d.getText();
    }

    /** Signs in from the sign-in screen through its fields and "Вход"; waits for the contact list. */
    public static void signIn(String id, String password) throws Exception {
        start();
        // Waits until the MIDlet is no longer paused and shows the sign-in screen.
        waitFor("the sign-in screen", () -> !ScreenManager.paused && Yamee.getScreens().currentScreenIndex() == 0, 10000);
        LoginScreen login = (LoginScreen) Yamee.getScreens().currentScreen();
        // Items 2 and 4 are the ID and password fields.
        login.setFocus(login.getItem(2));
        press(SELECT);
        enter(id);
        login.setFocus(login.getItem(4));
        press(SELECT);
        enter(password);
        press(SOFT_LEFT);
        // The list alone is not enough; the session must also be connected.
        waitFor("the contact list", () -> Yamee.getScreens().currentScreenIndex() == 1 && Yamee.session.connection != null, 10000);
    }

    /** A second account, signed in with its own MessengerSession; its events are recorded. */
    public static Peer peer(String id, String password) throws Exception {
        Peer peer = new Peer();
        // Each peer has its own session and records its events in peer.
        peer.session = new MessengerSession("127.0.0.1:" + start().getPort(), peer);
        peer.session.logon(id, password, false);
        // Started only after logon has been sent.
        peer.session.start();
        return peer;
    }

    /** The text a full repaint of the canvas draws in view below the ticker strip, line by line. */
    public static String shown() {
        StringBuilder text = new StringBuilder();
        int top = Yamee.getScreens().getTopOffset();
        new Spy() {
            public void drawString(String str, int x, int y, int anchor) {
                // Only strings drawn below the ticker and inside the clip count as shown.
                if (y >= top && y >= getClipY() && y < getClipY() + getClipHeight()) text.append(str).append('\n');
            }
        }.paintCanvas();
        return text.toString();
    }

    /** Graphics that draw off the screen, so a test overrides what it watches being drawn. */
    public static class Spy extends J2SEDisplayGraphics {
        public Spy() {
            super(offscreen(), ((J2SEDisplayGraphics) Image.createImage(Yamee.getScreens().getWidth(), Yamee.getScreens().getHeight()).getGraphics()).getImage());
        }

        private static Graphics2D offscreen() {
            ScreenManager s = Yamee.getScreens();
            // Type 1 is BufferedImage.TYPE_INT_RGB, sized to the canvas.
            Graphics2D awt = new BufferedImage(s.getWidth(), s.getHeight(), 1).createGraphics();
            awt.clipRect(0, 0, s.getWidth(), s.getHeight());
            return awt;
        }

        /** Paints the whole canvas with these graphics. */
        public void paintCanvas() {
            ScreenManager s = Yamee.getScreens();
            // Holding the screens' lock keeps a paint from another thread out; needsRepaint forces
            // a full repaint.
            synchronized (s) {
                s.needsRepaint = true;
                s.paint(this);
            }
        }
    }
}
