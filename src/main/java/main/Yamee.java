/*
 * The entry point builds the shared application state and keeps the list of open chat screens. The
 * constructor runs init, which loads the settings, the skin, the session, the key codes, the
 * stored login and the screen manager, and then schedules a StartupTask two seconds later. Other
 * classes reach this state through the static fields and getters, so init must have run first.
 * receiveMessage and removeContact grow and shrink the contacts array while holding the class
 * lock, and currentIndex points into that array. The class also plays vibration, backlight and
 * sound alerts.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import unnamed.ChatScreen;
import unnamed.ChatSession;
import unnamed.ConferenceScreen;
import unnamed.Connection;
import unnamed.Fonts;
import unnamed.KeyCodes;
import unnamed.RmsStore;
import unnamed.Screen;
import unnamed.ScreenManager;
import unnamed.Settings;
import unnamed.StartupTask;
import unnamed.StatusPanel;
import unnamed.UiUtils;

public class Yamee extends MIDlet {
    public static Settings settings;
    public static ChatSession session;
    private static ScreenManager screens = null;
    /**
     * Set by init, so getInstance and getDisplay return null until the constructor has run.
     */
    private static Yamee instance = null;
    public static String login;
    public static String password;
    /**
     * True while the application has something on the display. startApp, pauseApp and clearDisplay
     * set it, and receiveMessage recomputes it from the display.
     */
    public static boolean active = true;
    /**
     * Time of the last vibration, which vibrate uses to allow at most one every 500 ms.
     */
    private static long lastVibrate = 0L;
    /**
     * At most one MIDI player exists at a time. playSound closes the old player before it creates
     * a new one.
     */
    private static Player player = null;
    // open chat screens, one per contact
    public static ChatScreen[] contacts;
    /**
     * Selected position in contacts. A removal can leave it past the end, and getCurrentContact,
     * nextContact and removeContact each cope with that.
     */
    public static int currentIndex = 0;

    /**
     * init runs first, synchronously, so the static state exists before the StartupTask fires 2000
     * ms later on the Timer's own thread.
     */
    public Yamee() {
        init();
        Timer t = new Timer();
        t.schedule(new StartupTask(this), 2000L);
    }

    public static ScreenManager getScreens() {
        return screens;
    }

    public static Yamee getInstance() {
        return instance;
    }

    /**
     * The order matters here. instance comes first so getDisplay works, settings are loaded before
     * the skin and font size are applied, and the ScreenManager is built last so it picks up the
     * font size already set.
     */
    private void init() {
        instance = this;
        settings = RmsStore.load();
        Settings.applySkin(settings.skin);
        session = new ChatSession();
        KeyCodes.initKeys(this);
        loadLogin();
        Fonts.setSize(settings.firstFontSize);
        screens = new ScreenManager();
    }

    /**
     * With stored credentials and autoLogin on, this pushes LOGIN, starts the session's connect,
     * and then covers it with the DELAY panel showing "Соединение". Otherwise only the login
     * screen is shown. The cancelled flag is cleared before every attempt.
     */
    public static void connect() {
        try {
            ScreenManager.cancelled = false;
            if (password != null && login != null && settings.autoLogin) {
                screens.pushScreen(ScreenManager.LOGIN);
                session.connect(password, login, settings.invisible);
                StatusPanel t = (StatusPanel) screens.getScreen(ScreenManager.DELAY);
                t.setText("Соединение");
                screens.pushScreen(ScreenManager.DELAY);
            } else {
                screens.pushScreen(ScreenManager.LOGIN);
            }
            screens.activate();
        } catch(OutOfMemoryError oom) {
            // Running out of memory while building screens is answered by repainting all screens
            // instead of failing.
            screens.refreshAll();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On every resume, this puts the screen manager back as the current displayable, unless
     * screens is still null.
     */
    public final void startApp() {
        active = true;
        if (screens != null) {
            getDisplay().setCurrent(screens);
        }
    }

    public static Display getDisplay() {
        return Display.getDisplay(getInstance());
    }

    /**
     * Passing null to setCurrent asks the device to send the application to the background, so
     * active becomes false.
     */
    public static void clearDisplay() {
        try {
            getDisplay().setCurrent(null);
            active = false;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public final void pauseApp() {
        active = false;
    }

    public final void destroyApp(boolean unconditional) {
        screens.shutdown();
    }

    /**
     * This does nothing unless the given index is the screen now shown. Index 3 is also scrolled
     * to its end before the refresh.
     */
    public static void refreshScreen(int screen_index) {
        if(screens.currentScreenIndex() == screen_index) {
            Screen s = screens.getScreen(screen_index);
            if (screen_index == 3) {
                s.scrollToEnd();
            }
            s.refresh();
        }
    }

    /**
     * The "sq_Login" record holds two UTF strings, password first and then login. If the record is
     * missing, both fields stay null. A read error is swallowed and can leave only password set,
     * which is why connect checks both fields.
     */
    public static void loadLogin() {
        try {
            byte buf[];
            DataInputStream l;
            if ((buf = RmsStore.readStore("sq_Login")) == null) {
                return;
            }
            l = new DataInputStream(new ByteArrayInputStream(buf));
            password = l.readUTF();
            login = l.readUTF();
        } catch(Exception e) {}
    }

    /**
     * Being synchronized makes the time check and the update atomic. For example, calls at 0 ms
     * and 300 ms vibrate once, because 300 is not over 500, while a call at 600 ms vibrates again.
     */
    public static synchronized void vibrate() {
        try {
            if (System.currentTimeMillis() - lastVibrate > 500L) {
                lastVibrate = System.currentTimeMillis();
                getDisplay().vibrate(400);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the device rejects the flash, settings.backlight is switched off.
     */
    public static synchronized void flashBacklight() {
        try {
            getDisplay().flashBacklight(400);
        } catch(Exception e) {
            e.printStackTrace();
            settings.backlight = false;
        }
    }

    /**
     * Type 1 plays "/buzz.mid" and every other type plays "/new_msg.mid", read from the
     * application's own resources.
     */
    public static synchronized void playSound(int type) {
        try {
            String file = "/new_msg.mid";
            if (type == 1) {
                file = "/buzz.mid";
            }
            try {
                if (player != null) {
                    // The previous tune's player is closed before it is replaced, so sounds never
                    // overlap and its resources are freed.
                    player.close();
                    player = null;
                }
                player = Manager.createPlayer(getInstance().getClass().getResourceAsStream(file), "audio/midi");
            } catch(MediaException e) {
                e.printStackTrace();
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
            // If creation failed, there is nothing to play.
            if (player == null) {
                return;
            }
            // The player plays once. It must be realized before controls can be fetched, and the
            // volume is set to full. A failure to get the volume is ignored so that playback still
            // starts.
            player.setLoopCount(1);
            player.realize();
            try {
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(100);
                }
            } catch(Exception vce) {}
            player.start();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This rebuilds the screen stack from MAIN after the font size is applied again. It does
     * nothing before the ScreenManager exists.
     */
    public static void reloadScreens() {
        if (screens != null) {
            Fonts.setSize(settings.firstFontSize);
            screens.reset();
            screens.pushScreen(ScreenManager.MAIN);
            screens.refreshAll();
        }
    }

    public static void clearContacts() {
        contacts = null;
        currentIndex = 0;
    }

    public static int getContactCount() {
        if (contacts != null) {
            return contacts.length;
        } else {
            return 0;
        }
    }

    /**
     * This never returns null. An out-of-range index yields a new chat screen with an empty name,
     * which is not added to contacts.
     */
    public static ChatScreen getCurrentContact() {
        int count = getContactCount();
        if (currentIndex >= 0 && currentIndex < count) {
            return contacts[currentIndex];
        }
        return new ChatScreen("");
    }

    /**
     * The loop has no break, so the index of the last matching name is returned, and -1 is
     * returned when there is no match or no chats.
     */
    public static int indexOfContact(String uid) {
        int count = getContactCount();
        int index = -1;
        for (int i=0; i<count; i++) {
            if (contacts[i].contactName.equals(uid)) {
                index = i;
            }
        }
        return index;
    }

    public static void selectContact(int i) {
        selectContact(i, true);
    }

    /**
     * An index outside 0 to count-1 is ignored. Otherwise the chat becomes current before it is
     * shown.
     */
    public static void selectContact(int i, boolean openNewMessageScreen) {
        int c = getContactCount();
        if (i >= 0 && i < c) {
            currentIndex = i;
            ChatScreen cs = contacts[currentIndex];
            // its title's arrows tell whether left and right have a chat to go to
            cs.updateNavigation();
            // the ticker line shows this chat's contact
            cs.refreshContact();
            // The chosen chat is placed into the shared CHAT slot so that showScreen displays this
            // chat.
            ScreenManager.screens[ScreenManager.CHAT] = cs;
            screens.showScreen(ScreenManager.CHAT, openNewMessageScreen);
        }
    }

    /**
     * For example, with 3 chats and currentIndex 2, the index steps to 3 and wraps to 0. If
     * currentIndex is a stale 5, it first resets to 0 and then steps to 1.
     */
    public static void nextContact() {
        int c;
        if ((c = getContactCount()) > 0) {
            // The index is wrapped before the step as well as after, since removals can leave it
            // past the end.
            if (currentIndex >= c) {
                currentIndex = 0;
            }
            currentIndex++;
            if (currentIndex >= c) {
                currentIndex = 0;
            }
            selectContact(currentIndex);
        }
    }

    public static void receiveMessage(String contactName, String senderYID, String message) {
        receiveMessage(contactName, senderYID, message, null, true);
    }

    public static void receiveMessage(String contactName, String senderYID, String message, boolean canScroll) {
        receiveMessage(contactName, senderYID, message, null, canScroll);
    }

    public static void receiveMessage(String contactName, String senderYID, String message, Connection ch) {
        receiveMessage(contactName, senderYID, message, ch, true);
    }

    /**
     * All other overloads end here. Chats are matched by exact contactName. found_index starts at
     * count, which is the slot a new chat takes when it is appended.
     */
    public static synchronized void receiveMessage(String contactName, String senderYID, String message, Connection handler, boolean canScroll) {
        int count = getContactCount();
        boolean found = false;
        int found_index = count;

        for (int i=0; i<count; i++) {
            if (contacts[i].contactName.equals(contactName)) {
                // a chat keeps its room when the echo of a sent line comes without one
                if (handler != null) {
                    contacts[i].connection = handler;
                }
                // A blank message only creates or selects the chat. ChatInputBox's open-by-ID mode
                // relies on this by passing "".
                if (!UiUtils.isBlank(message)) {
                    contacts[i].appendMessage(senderYID, message, canScroll);
                }
                found = true;
                found_index = i;
                break;
            }
        }
        if (!found) {
            // The array is replaced by a copy one element longer, and the old array is copied in
            // only when it held something.
            ChatScreen t[] = contacts;
            contacts = new ChatScreen[count + 1];
            if (count > 0) {
                System.arraycopy(t, 0, contacts, 0, t.length);
            }
            contacts[count] = new ChatScreen(contactName);
            contacts[count].connection = handler;
            // A chat created with a connection handler is flagged and bound to that connection. A
            // plain chat gets false.
            if (handler != null) {
                contacts[count].setContact(contactName, true);
                contacts[count].setConnection(handler);
            } else {
                contacts[count].setContact(contactName, false);
            }
            if (!UiUtils.isBlank(message)) {
                contacts[count].appendMessage(senderYID, message, canScroll);
            }
            // the list's "Режим чата" menu lists the open chats
            ((ConferenceScreen) screens.getScreen(ScreenManager.MAIN)).refreshContacts();
        }
        // When canScroll is false, as for locally echoed lines and chats opened by ID, the chat is
        // selected and the message screen opened right away, without any notice.
        if (!canScroll) {
            selectContact(found_index);
            return;
        }
        // active is refreshed from the display, because a hidden application may not have had
        // pauseApp called.
        active = (getDisplay().getCurrent() != null);
        boolean openMessageScreen = false;
        // The message screen is opened only when openChat is on and the application is hidden or
        // not showing a TextBox, so text being typed is not replaced.
        if ((!active || !(getDisplay().getCurrent() instanceof TextBox)) && settings.openChat) {
            openMessageScreen = true;
        }
        if (settings.openChat) {
            selectContact(found_index, openMessageScreen);
            return;
        }
        // With openChat off, a notice is shown unless the current screen's title already equals
        // the contact name. The sender "offline message" and the message "<ding>" each get their
        // own text, and the notice is opened with a time of 5.
        if (!getScreens().currentScreen().title.equals(contactName)) {
            String text = "Сообщ. от" + contactName;
            if (contactName.equals("offline message")) {
                text = "offline message";
            } else if (message.equals("<ding>")) {
                text = "Buzz от" + contactName;
            }
            getScreens().setWaitTitle(text);
            getScreens().openTimedScreen(getScreens().currentScreen(), 5);
        }
    }

    public static void removeContact(String contactName) {
        // Locks the class, as receiveMessage does, since the array itself is replaced below.
        synchronized (Yamee.class) {
            // Every chat with this name is dropped, duplicates included. An empty result sets
            // contacts to null rather than leaving an empty array.
            int count = getContactCount();
            Vector contact_vector = new Vector();
            for (int i=0; i<count; i++) {
                if (!contacts[i].contactName.equals(contactName)) {
                    contact_vector.addElement(contacts[i]);
                }
            }
            contacts = null;
            if ((count = contact_vector.size()) > 0) {
                contacts = new ChatScreen[count];
                contact_vector.copyInto(contacts);
            } else {
                contacts = null;
            }
            count = getContactCount();
            // The index moves back once when it falls off the end. For example, with 3 chats and
            // index 2, removing one leaves 2 chats and index 1. A null array gives 0.
            if (currentIndex >= count) {
                --currentIndex;
            }
            if (currentIndex < 0) {
                currentIndex = 0;
            }
        }
        ((ConferenceScreen) screens.getScreen(ScreenManager.MAIN)).refreshContacts();
    }
}
