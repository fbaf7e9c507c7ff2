/*
 * A native text box collects one line of up to 255 characters, and what OK does with it depends on
 * the mode. The modes are a status message, a busy status, opening a chat by ID, or sending.
 * Sending goes to one of three places: the box's connection handler, a single recipient through
 * the session, or a broadcast to several recipients on a background thread. Sent text is echoed
 * into the sender's chat through Yamee.receiveMessage. After OK or Cancel, the box pushes a screen
 * back onto the ScreenManager so the canvas replaces it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import main.Yamee;

public final class ChatInputBox extends TextBox implements CommandListener {
    /**
     * Recipient IDs. One entry sends directly, and more than one broadcasts.
     */
    private String[] options;
    private String chatName;
    private int mode = 0;
    /**
     * When set, sent text goes through this connection with sendDirect instead of to the options
     * recipients.
     */
    public Connection handler;

    public ChatInputBox(String title, int input_mode) {
        super(title, "", 255, TextField.ANY);
        addCommand(ScreenManager.getCommand(ScreenManager.C_OK));
        addCommand(ScreenManager.getCommand(ScreenManager.C_CANCEL));
        setCommandListener(this);
        // Mode 1 sets a custom status and mode 2 a custom busy status, mode 3 opens a chat by
        // ID, anything else uses send.
        mode = input_mode;
        super.setTicker(new Ticker(title));
    }

    /**
     * This constructor always uses mode 0, so OK sends to the given chat and recipients.
     */
    public ChatInputBox(String title, String chatName, String accounts[]) {
        super(title, "", 255, TextField.ANY);
        this.chatName = chatName;
        options = accounts;
        addCommand(ScreenManager.getCommand(ScreenManager.C_OK));
        addCommand(ScreenManager.getCommand(ScreenManager.C_CANCEL));
        setCommandListener(this);
        super.setTicker(new Ticker(title));
        mode = 0;
    }

    public final void show() {
        Yamee.getDisplay().setCurrent(this);
        // Writing to one contact tells that contact a message is being typed.
        if (handler == null && options != null && options.length == 1 && Yamee.session.connection != null) {
            // A typing notice goes out only for a single recipient with no handler and a live
            // session connection.
            Yamee.session.connection.sendTyping(options[0]);
        }
    }

    public final void commandAction(Command c, Displayable displayable) {
        if (c == ScreenManager.getCommand(ScreenManager.C_OK)) {
            String s = getString();
            // Empty or whitespace-only input makes OK do nothing, so the box stays open.
            if (s != null && s.trim().length() > 0) {
                if (mode == 1) {
                    sendStatus(s, false);
                } else if (mode == 2) {
                    sendStatus(s, true);
                } else if (mode == 3) {
                    // The ID is lowercased and passed with an empty message and canScroll false,
                    // which creates or selects that chat and opens it without adding a line.
                    Yamee.receiveMessage(s.toLowerCase(), Yamee.session.connection != null ? Yamee.session.connection.login : "", "", false);
                } else {
                    send(s);
                }
                // After the action, the current screen index is pushed again so the canvas takes
                // the display back from the text box.
                Yamee.getScreens().needsRepaint = true;
                Yamee.getScreens().repaint();
                Yamee.getScreens().pushScreen(Yamee.getScreens().currentScreenIndex());
            }
        } else if (c == ScreenManager.getCommand(ScreenManager.C_CANCEL)) {
            // Cancelling a status message returns to screen 6; other modes return to the current
            // screen.
            if (mode == 1 || mode == 2) {
                // Cancelling a status edit returns to the STATUS screen, and every other mode
                // returns to the current screen.
                Yamee.getScreens().pushScreen(ScreenManager.STATUS);
            } else {
                Yamee.getScreens().pushScreen(Yamee.getScreens().currentScreenIndex());
                Yamee.getScreens().needsRepaint = true;
                Yamee.getScreens().repaint();
            }
        }
    }

    private static void sendStatus(String s, boolean busy) {
        try {
            // MAIN is pushed before the connection check, so the list comes back even when nothing
            // is sent. A fixed suffix is appended to the status text.
            Yamee.getScreens().pushScreen(ScreenManager.MAIN);
            if (Yamee.session.connection == null) {
                return;
            }
            Yamee.session.connection.setStatusMessage((new StringBuffer(String.valueOf(s))).append(" [I'm using Yamee ver 1.2]").toString(), busy);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void send(String s) {
        try {
            if (handler == null) {
                // A null options array counts as zero recipients, and then nothing is sent.
                int l = options == null ? 0 : options.length;
                if (l == 1) {
                    sendTo(s, options[0]);
                    return;
                }
                if (l > 1) {
                    broadcast(s, options, l);
                    return;
                }
            } else {
                if (handler == null) {
                    return;
                }
                // The line is echoed into the chat named chatName, under the session's own login,
                // before it goes out on the handler.
                Yamee.receiveMessage(chatName, Yamee.session.connection.login, s, false);
                Yamee.session.connection.sendDirect(handler, s);
            }
            return;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendTo(String s, String destination) {
        try {
            // Nothing happens without a session connection or with a blank destination.
            if (Yamee.session.connection == null) {
                return;
            }
            if (UiUtils.isBlank(destination)) {
                return;
            }
            // The echo comes before sendMessage, so the line shows in the chat even if the send
            // then throws.
            Yamee.receiveMessage(destination, Yamee.session.connection != null ? Yamee.session.connection.login : "sender", s, false);
            Yamee.session.connection.sendMessage(destination, s);
            return;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // sends the text to every recipient on a background thread
    private void broadcast(final String s, final String destinations[], final int total) {
        (new Thread() {
            // The enclosing box and the arguments are copied into fields by the instance
            // initializer for use in run.
            public final ChatInputBox owner;
            private final int count;
            private final String[] recipients;
            private final String text;

            {
                owner = ChatInputBox.this;
                count = total;
                recipients = destinations;
                text = s;
            }

            public final void run() {
                // run pushes MAIN first and then walks the recipients in order. Blank IDs are
                // skipped, as is every ID while the session has no connection.
                Yamee.getScreens().pushScreen(ScreenManager.MAIN);
                for (int i1=0; i1<count; i1++) {
                    if (Yamee.session.connection == null) {
                        continue;
                    }
                    if (UiUtils.isBlank(recipients[i1])) {
                        continue;
                    }
                    try {
                        Yamee.session.connection.sendMessage(recipients[i1], text);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    // Failed sends are still logged to the store under this box's chat name.
                    String displayed_name = Yamee.session.connection.login;
                    // For example, login "bob" and text "hi" give "bob : hi", while an empty login
                    // gives just "hi". The line is stored under the box's chatName once for each
                    // recipient.
                    displayed_name = (new StringBuffer(String.valueOf(displayed_name))).append(displayed_name.length() <= 0 ? "" : " : ").append(text).toString();
                    RmsStore.addChannel(ChatInputBox.getChatName(owner), displayed_name);
                }
            }
        }).start();
    }

    /**
     * Static access to chatName, which the broadcast thread uses to reach its owner's field.
     */
    public static String getChatName(ChatInputBox c) {
        return c.chatName;
    }
}
