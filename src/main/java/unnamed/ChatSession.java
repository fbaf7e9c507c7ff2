package unnamed;

import java.io.IOException;

import main.Yamee;

/**
 * Yamee.session: signs in with a MessengerSession and turns its events into what the screens
 * show (contact list, chats, conference chats "Конф:<room>", popups, notices and the ticker).
 */
public final class ChatSession implements LogonHandler {
    /**
     * Replaced by every connect. A sign-in thread whose session is no longer held here gives up,
     * and close or failure events from any other session are ignored.
     */
    public MessengerSession connection;

    /**
     * Signs in on its own thread and returns at once; the caller shows panel 7 meanwhile.
     */
    public final void connect(final String password, final String login, final boolean invisible) {
        // "host:port" of the pager server, from the JAD / manifest
        final String server = Yamee.getInstance().getAppProperty("YMSG-Server");
        final MessengerSession session = new MessengerSession(server, this);
        // Stored before the thread starts, so a later connect replaces it and the earlier sign-in
        // sees that it was overtaken.
        this.connection = session;
        new Thread() {
            public final void run() {
                signIn(session, server, password, login, invisible);
            }
        }.start();
    }

    private void signIn(MessengerSession session, String server, String password, String login, boolean invisible) {
        String error = null;
        try {
            if (server == null) {
                error = "Не задан адрес сервера (YMSG-Server)";
            } else {
                session.logon(login, password, invisible);
            }
        } catch (AppException e) {
            error = e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            error = "Нет связи с сервером";
        } catch (RuntimeException e) {
            e.printStackTrace();
            error = "Нет связи с сервером";
        }

        ScreenManager screens = Yamee.getScreens();
        // The caller shows panel 7 after connect returns: wait for it, so the result replaces
        // the panel and not the other way round.
        for (int i = 0; i < 40 && screens.currentScreenIndex() != ScreenManager.DELAY && !ScreenManager.cancelled; i++) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }

        // Cancelled on the panel, or another sign-in started meanwhile: this one is given up.
        if (ScreenManager.cancelled || this.connection != session) {
            // Only a sign-in that succeeded holds a live session that must be logged off, closed
            // and stopped.
            if (error == null) {
                try {
                    session.logoff();
                    session.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                session.stop();
            }
            // Cleared only when it still holds this session, so a newer sign-in keeps its own.
            if (this.connection == session) {
                this.connection = null;
            }
            return;
        }

        if (error != null) {
            this.connection = null;
            screens.pushScreen(ScreenManager.LOGIN);
            notice(error);
            return;
        }

        // Chats of an earlier sign-in do not carry over.
        Yamee.clearContacts();
        screens.pushScreen(ScreenManager.MAIN);
        refreshRoster();
        // Events start only after the main screen is up and the list filled.
        session.start();
    }

    /**
     * Russian name of a status code of the pager (MessengerSession.OFFLINE is the offline default).
     */
    public static String statusName(long status) {
        // Checked before the switch, which sees the status cast to int.
        if (status == MessengerSession.OFFLINE) {
            return "Не в сети";
        }
        switch ((int) status) {
            case 0:
                return "Доступен";
            case 1:
                return "Скоро вернусь";
            case 2:
                return "Занят";
            case 3:
                return "Нет дома";
            case 4:
                return "Не за столом";
            case 5:
                return "Не в офисе";
            case 6:
                return "Говорю по телефону";
            case 7:
                return "В отпуске";
            case 8:
                return "Ушёл на обед";
            case 9:
                return "Отошёл";
            case 12:
                return "Невидимый";
            case 99:
                return "Свой статус";
            case 999:
                return "Не активен";
        }
        // Codes without a name show their number, e.g. 10 gives "Статус 10".
        return "Статус " + status;
    }

    /**
     * Signed in and not invisible.
     */
    public static boolean isStatusVisible(long status) {
        // 12 is the code that statusName names "Невидимый".
        return status != MessengerSession.OFFLINE && status != 12L;
    }

    // EVENTS (each arrives on its own EventDispatcher thread)

    public final void contactLoggedOff(FriendRequest event) {
        refreshRoster();
    }

    public final void statusChanged() {
        refreshRoster();
    }

    public final void contactListReceived() {
        refreshRoster();
    }

    public final void contactRemoved() {
        refreshRoster();
    }

    public final void contactAdded(ContactAddedEvent event) {
        refreshRoster();
        Yamee.getScreens().addMessage(event.getName() + " :", "добавлен в группу " + event.group);
    }

    /**
     * A buzz is the text "<ding>"; other text loses its formatting tags. Messages kept for this
     * user while signed out go into the "offline message" chat.
     */
    public final void messageReceived(FriendRequest event) {
        String text = plainText(event.text);
        if (event.offline) {
            Yamee.receiveMessage("offline message", event.getName(), text);
        } else {
            Yamee.receiveMessage(event.getName(), event.getName(), text);
        }
        // The buzz selects sound 1, every other message sound 0.
        alert("<ding>".equals(text));
    }

    public final void mailReceived(EmailMessage event) {
        if (!Yamee.settings.emailNotify) {
            return;
        }
        String text;
        // mailId 0 means one mail with its sender and subject; any other value is the count of new
        // mails.
        if (event.mailId == 0) {
            text = "Письмо от " + event.address + ": " + event.subject;
        } else {
            text = "Новых писем: " + event.mailId;
        }
        Yamee.getScreens().addMessage("E-mail:", text);
        notice(text);
    }

    public final void contactRequestReceived(FriendRequest event) {
        ((ConferenceScreen) Yamee.getScreens().getScreen(ScreenManager.MAIN)).onFriendRequest(event);
    }

    // A friend request of this user was refused.
    public final void contactUpdated(FriendRequest event) {
        String text = event.getName() + " отклонил запрос";
        if (!UiUtils.isBlank(event.text)) {
            text = text + ": " + event.text;
        }
        notice(text);
    }

    public final void conferenceInvited(ChatRoom event) {
        ((ConferenceScreen) Yamee.getScreens().getScreen(ScreenManager.MAIN)).onConferenceInvite(event);
    }

    /**
     * The room of a conference this user opened itself starts with its chat on screen.
     */
    public final void conferenceJoined(ChatRoom event) {
        // The user's own join is recognised by the sender matching this session's login.
        if (this.connection != null && event.getName().equals(this.connection.login)) {
            String text = "Конференция: " + event.room.name;
            if (!UiUtils.isBlank(event.text)) {
                text = text + " (" + event.text + ")";
            }
            Yamee.receiveMessage("Конф:" + event.room.name, "", text, event.room, false);
        } else {
            roomNotice(event, event.getName() + " присоединился к конференции");
        }
    }

    public final void conferenceDeclined(ChatRoom event) {
        String text = event.getName() + " отклонил приглашение";
        if (!UiUtils.isBlank(event.text)) {
            text = text + ": " + event.text;
        }
        roomNotice(event, text);
    }

    public final void conferenceLeft(ChatRoom event) {
        roomNotice(event, event.getName() + " покинул конференцию");
    }

    public final void conferenceMessageReceived(ChatRoom event) {
        Yamee.receiveMessage("Конф:" + event.room.name, event.getName(), plainText(event.text), event.room);
        alert(false);
    }

    /**
     * Typing shows in the ticker of that contact's open chat, elsewhere as a short notice; its
     * end gives the chat its status line back.
     */
    public final void notificationReceived(Notification event) {
        // Only TYPING notices that name a sender are shown; every other type is dropped.
        if (!"TYPING".equals(event.type) || event.getName() == null) {
            return;
        }
        ScreenManager screens = Yamee.getScreens();
        Screen current = screens.currentScreen();
        boolean chatShown = current instanceof ChatScreen && event.getName().equals(((ChatScreen) current).contactName);
        if (event.active) {
            if (chatShown) {
                screens.addMessage(event.getName() + " :", "печатает сообщение");
            } else {
                screens.setWaitTitle(event.getName() + " печатает");
                // A three-second banner over whatever screen is up.
                screens.openTimedScreen(current, 3);
            }
        } else if (chatShown) {
            ((ChatScreen) current).refreshContact();
        }
    }

    // A packet the session could not handle.
    public final void connectionEventReceived(ConnectionEvent event) {
        event.exception.printStackTrace();
        Yamee.getScreens().addMessage("Ошибка:", event.text);
    }

    // The server ended the session.
    public final void connectionClosed(FriendRequest event) {
        signedOut(event, "Соединение закрыто: " + event.text);
    }

    public final void connectionFailed(FriendRequest event) {
        signedOut(event, "Связь с сервером потеряна");
    }

    private void signedOut(FriendRequest event, String text) {
        // Events of a session that was replaced, or that arrive after a failed sign-in, are
        // ignored.
        if (event.source != this.connection) {
            return;
        }
        this.connection.stop();
        Yamee.getScreens().pushScreen(ScreenManager.LOGIN);
        notice(text);
    }

    private static String plainText(String text) {
        // Missing text becomes an empty message.
        if (text == null) {
            return "";
        }
        // The buzz is returned untouched: messageReceived compares the text with "<ding>"
        // afterwards, and the parser strips tags.
        if (text.equals("<ding>")) {
            return text;
        }
        return new MarkupParser().toPlainText(text);
    }

    private static void roomNotice(ChatRoom event, String text) {
        Yamee.receiveMessage("Конф:" + event.room.name, "", text, event.room);
    }

    private static void refreshRoster() {
        ConferenceScreen list = (ConferenceScreen) Yamee.getScreens().getScreen(ScreenManager.MAIN);
        list.refreshContacts();
        // The ticker line follows the new status of the selected contact.
        if (Yamee.getScreens().currentScreenIndex() == ScreenManager.MAIN) {
            list.updateTitle();
        }
        Yamee.refreshScreen(ScreenManager.MAIN);
    }

    // A notice banner over the current screen for five seconds.
    private static void notice(String text) {
        ScreenManager screens = Yamee.getScreens();
        screens.setWaitTitle(text);
        screens.openTimedScreen(screens.currentScreen(), 5);
    }

    private static void alert(boolean buzz) {
        if (Yamee.settings.vibrate) {
            Yamee.vibrate();
        }
        if (Yamee.settings.playSounds) {
            Yamee.playSound(buzz ? 1 : 0);
        }
        if (Yamee.settings.backlight) {
            Yamee.flashBacklight();
        }
    }
}
