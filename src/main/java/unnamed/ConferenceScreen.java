/*
 * Shows the contact list as a scrollable screen of group and contact rows, rebuilt by
 * refreshContacts from the connection's groups. A static entries vector runs parallel to the rows
 * and holds the ContactGroup or Contact behind each one, so currentIndex can be mapped back to
 * data. Menu items and key presses act on the selected entry: sending messages or buzzes, removing
 * contacts, showing profiles, or switching to a conference-invite mode that adds a title field
 * ahead of the rows. Incoming conference invites and friend requests are queued in
 * pendingRequests, and initMenus shows a confirm/reject popup for the head of that queue instead
 * of building menus. commandAction handles the answer, dequeues the request and rebuilds, and
 * every refreshContacts ends with initMenus, so the menus follow the showOffline, marked and
 * inConference state.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import main.Yamee;

public final class ConferenceScreen extends Screen implements MenuListener {
    /**
     * Right soft-key menu. It is rebuilt on each initMenus call outside conference mode, and onKey
     * reads its open flag to decide whether list shortcuts apply.
     */
    private Menu optionsMenu;
    private Menu actionMenu;
    /**
     * When true, contacts whose status fails ChatSession.isStatusVisible are still listed in
     * expanded groups, with icon 4.
     */
    public boolean showOffline;
    /**
     * Passed to each new contact row (conference mode passes true instead). When set, sendBuzz and
     * sendMessage collect the checked rows instead of using the selected entry, and FIRE on a
     * contact no longer opens a chat.
     */
    private boolean marked;
    public boolean inConference;

    /**
     * FIFO of ChatRoom and FriendRequest objects waiting for an answer. Only the first element is
     * ever shown or answered; commandAction removes it once the user confirms or rejects.
     */
    private Vector pendingRequests;
    /**
     * Row to reselect after a rebuild. It counts rows in items, so in conference mode it includes
     * the offset of 4 that refreshContacts and setGroupExpanded add.
     */
    private static int selectedIndex;
    /**
     * Static, so it is shared by every instance. It gets one element per group or contact row, in
     * row order, and is cleared and refilled on each refreshContacts.
     */
    private static Vector entries;
    /**
     * Holds showOffline while conference mode forces it to true; leaving conference mode restores
     * it from here.
     */
    private boolean savedOffline;
    /**
     * Name of the group or contact last shown in the title, or last expanded or collapsed.
     * refreshContacts reselects the row whose name matches it after a rebuild.
     */
    private String lastContactName;

    /**
     * Starts in normal mode with offline contacts shown. The screen registers itself as its own
     * command listener, so commandAction receives the dialog and soft-key commands, and initMenus
     * builds the menus once.
     */
    public ConferenceScreen(String title) {
        super(title);
        this.showOffline = true;
        this.marked = false;
        this.inConference = false;
        this.pendingRequests = new Vector();
        this.savedOffline = this.showOffline;
        this.lastContactName = "";
        this.backgroundColor = Settings.defaultBgColor;
        this.scrollable = true;
        this.commandListener = this;
        this.initMenus();
    }

    /**
     * Switches between invite mode and normal mode and rebuilds the list. For example, entering
     * with showOffline false saves false, lists everyone, and leaving restores false.
     */
    private void setConferenceMode(boolean mode) {
        this.inConference = mode;
        this.marked = mode;
        if (this.inConference) {
            this.title = "Приглашение в конференцию";
            Yamee.getScreens().addMessage("Выбрать контакты для приглашения", "");
            // Offline contacts are forced visible while inviting, so every contact can be checked;
            // the user's own setting is kept for the way back.
            this.savedOffline = this.showOffline;
            this.showOffline = true;
        } else {
            this.title = "Список контактов";
            this.showOffline = this.savedOffline;
        }
        // Clears the reselect name and index, so the rebuilt list starts at its first row instead
        // of at a row from the other mode.
        this.lastContactName = "";
        selectedIndex = 0;
        this.refreshContacts();
    }

    /**
     * Invites carrying the user's own login are ignored. Others are queued, and a popup is raised
     * only when this screen has no dialog open; otherwise the invite waits until earlier answers
     * are handled and initMenus reaches it.
     */
    public final void onConferenceInvite(ChatRoom room) {
        if (!room.getName().equals(Yamee.session.connection.login)) {
            this.pendingRequests.addElement(room);
            if (ScreenManager.getDialog() == null || ScreenManager.getDialog() != null && ScreenManager.getDialog().screen != this) {
                PopupDialog dialog = new PopupDialog(this, new StringBuffer("Вы были приглашены на конференцию").append(room.getName()).toString(), ScreenManager.getCommand(ScreenManager.C_CONFIRM), ScreenManager.getCommand(ScreenManager.C_REJECT), this);
                Yamee.getScreens().setDialog(dialog);
                // Brings the main screen forward so the new popup is visible.
                this.canvas.showScreen(ScreenManager.MAIN, false);
            }
        }
    }

    /**
     * Queues the request like onConferenceInvite but without the own-login check, and raises the
     * popup only when this screen has no dialog open.
     */
    public final void onFriendRequest(FriendRequest request) {
        this.pendingRequests.addElement(request);
        if (ScreenManager.getDialog() == null || ScreenManager.getDialog() != null && ScreenManager.getDialog().screen != this) {
            PopupDialog dialog = new PopupDialog(this, new StringBuffer(String.valueOf(request.getName())).append(" запросил добавление Вас в друзья").toString(), ScreenManager.getCommand(ScreenManager.C_CONFIRM), ScreenManager.getCommand(ScreenManager.C_REJECT), this);
            Yamee.getScreens().setDialog(dialog);
            this.canvas.showScreen(ScreenManager.MAIN, false);
        }
    }

    /**
     * Either shows the popup for the head of pendingRequests and returns with no menus, or builds
     * the soft-key menus for the current mode. For example, with a FriendRequest at the head the
     * popup is set and both menus stay null until it is answered. A ChatRoom head naming the own
     * login, or one whose room is null, does not block and falls through to menu building.
     */
    private void initMenus() {
        try {
            this.rebuilding = true;
            // Menus are cleared first, so every early return below leaves the screen without
            // soft-key menus while a popup is pending.
            this.setLeftMenu(null);
            this.setRightMenu(null);
            synchronized (this.pendingRequests) {
                if (this.pendingRequests.size() > 0) {
                    ChatRoom room;
                    if (this.pendingRequests.firstElement() instanceof ChatRoom) {
                        if (!(room = (ChatRoom)this.pendingRequests.firstElement()).getName().equals(Yamee.session.connection.login) && room.room != null) {
                            PopupDialog dialog = new PopupDialog(this, new StringBuffer("Вы были приглашены на конференцию").append(room.getName()).toString(), ScreenManager.getCommand(ScreenManager.C_CONFIRM), ScreenManager.getCommand(ScreenManager.C_REJECT), this);
                            Yamee.getScreens().setDialog(dialog);
                            return;
                        }
                    } else if (this.pendingRequests.firstElement() instanceof FriendRequest) {
                        FriendRequest request = (FriendRequest)this.pendingRequests.firstElement();
                        PopupDialog dialog = new PopupDialog(this, new StringBuffer(String.valueOf(request.getName())).append(" запросил добавление Вас в друзья").toString(), ScreenManager.getCommand(ScreenManager.C_CONFIRM), ScreenManager.getCommand(ScreenManager.C_REJECT), this);
                        Yamee.getScreens().setDialog(dialog);
                        return;
                    }
                }
            }

            // While one of this screen's dialogs (profile, delete confirmation, request popup) is
            // open, no menus are built.
            if (ScreenManager.getDialog() != null && ScreenManager.getDialog().screen == this) {
                return;
            }

            // In invite mode the soft keys become plain commands; commandAction treats the OK
            // label as "send invites" and the cancel label as "leave conference mode".
            if (this.inConference) {
                this.leftCommand = ScreenManager.getCommand(ScreenManager.C_OK);
                this.rightCommand = ScreenManager.getCommand(ScreenManager.C_CANCEL);
            } else {
                Vector chatIdMenuItems;
                int contactCount;
                int i;

                chatIdMenuItems = new Vector();
                // The chat-mode submenu lists one item per open chat in Yamee.contacts, in array
                // order. onMenuSelect relies on that order when it passes menu.currentIndex to
                // Yamee.selectContact. With no open chats the submenu is left out.
                if ((contactCount = Yamee.getContactCount()) > 0) {
                    Vector chatModeItems = new Vector();
                    for (i = 0; i < contactCount; ++i) {
                        chatModeItems.addElement(new MenuItem(Yamee.contacts[i].contactName));
                    }

                    Menu chatModeMenu = new Menu("Режим чата", chatModeItems, this.menuX, this.menuY, this, true, Yamee.getScreens());
                    chatIdMenuItems.addElement(new MenuItem("Режим чата", chatModeMenu));
                }

                // Each toggle item names the opposite of the current state. onMenuSelect matches
                // these exact strings, so a label changed here must change there too.
                if (this.showOffline) {
                    chatIdMenuItems.addElement(new MenuItem("Скрывать оффлайн"));
                } else {
                    chatIdMenuItems.addElement(new MenuItem("Показывать оффлайн"));
                }

                if (this.marked) {
                    chatIdMenuItems.addElement(new MenuItem("Снять отметку"));
                } else {
                    chatIdMenuItems.addElement(new MenuItem("Показать отметку"));
                }

                chatIdMenuItems.addElement(new MenuItem("Настройки"));
                chatIdMenuItems.addElement(new MenuItem("О программе"));
                chatIdMenuItems.addElement(new MenuItem("Помощь"));
                chatIdMenuItems.addElement(new MenuItem("Выйти"));
                chatIdMenuItems.addElement(new MenuItem("Выход"));
                this.optionsMenu = new Menu("Опции", chatIdMenuItems, this);
                this.setRightMenu(this.optionsMenu);

                // Action labels are compared literally in onMenuSelect; an item whose text matches
                // no branch does nothing.
                Vector actions = new Vector();
                actions.addElement(new MenuItem("Отправить сообщение"));
                actions.addElement(new MenuItem("Отправить Buzz"));
                actions.addElement(new MenuItem("Отправить другим"));
                actions.addElement(new MenuItem("Показывать конференцию"));
                actions.addElement(new MenuItem("Сменить статус"));
                actions.addElement(new MenuItem("Просмотр профиля"));
                actions.addElement(new MenuItem("Добавить контакт"));
                actions.addElement(new MenuItem("Удалить контакт"));
                actions.addElement(new MenuItem("Свернуть"));

                this.actionMenu = new Menu("Меню", actions, this);
                this.setLeftMenu(this.actionMenu);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Rebuilds all rows and entries together, one entry per group or contact row. For example, an
     * expanded group with 3 contacts, 2 of them visible-status, and showOffline false gives a
     * group row and 2 contact rows labelled "name (2/3)". A collapsed group gives only its row,
     * but its counts still cover all of its contacts. The selection is restored from
     * lastContactName or selectedIndex, and the menus are rebuilt at the end.
     */
    public final synchronized void refreshContacts() {
        try {
            entries.removeAllElements();
            entries.setSize(0);
            this.removeAll();
            // The invite header (spacer, label, title field, spacer) is placed ahead of the group
            // rows, which is why row indexes get 4 added in conference mode.
            if (this.inConference) {
                ScreenManager screens;
                int fieldWidth = (screens = Yamee.getScreens()).getWidth() - 5 - LayoutUtil.getMargin();
                this.addSpacer(fieldWidth, 3);
                this.addItem(new TextItem("Заголовок"));
                int labelWidth = TextUtil.stringWidth(Fonts.getBody(), "Заголовок");
                TextFieldItem titleField;
                (titleField = new TextFieldItem(1, fieldWidth - labelWidth, "Заголовок".substring(0, "Заголовок".length() - 1), screens, Yamee.getDisplay())).attach(false, this);
                // The title field accepts any text and is pre-filled; joinConference reads its
                // text as the invitation message.
                titleField.setInputMode(TextField.ANY, false);
                titleField.setText("Присоединиться к конференции");
                // The field goes in at item position 4.
                this.insertItem(titleField, 4);
                this.addSpacer(fieldWidth, 3);
            }

            if (Yamee.session != null && Yamee.session.connection != null) {
                try {
                    ContactGroup[] groups;
                    // A null group array is treated as empty, which leaves only the header rows.
                    int groupCount = (groups = Yamee.session.connection.getGroups()) != null ? groups.length : 0;

                    for (int i = 0; i < groupCount; ++i) {
                        // The group entry is added before its contacts. removeContact and
                        // setGroupExpanded depend on this order when they walk back from a contact
                        // to find its group.
                        entries.addElement(groups[i]);
                        String groupName = groups[i].name;
                        boolean isExpanded = groups[i].expanded;
                        // Icon 3 is used for an expanded group and icon 2 for a collapsed one; the
                        // label text is replaced after the contacts are counted.
                        Item groupItem = new ContactItem(groupName, UiUtils.loadIcon(3));
                        if (!isExpanded) {
                            groupItem = new ContactItem(groupName, UiUtils.loadIcon(2));
                        }

                        this.addItem(groupItem);
                        // entries.size() - 1 is this group's row among the list rows; adding 4 in
                        // invite mode converts it to an index in items.
                        if (groupName.equals(this.lastContactName)) {
                            selectedIndex = entries.size() - 1 + (this.inConference ? 4 : 0);
                        }

                        int onlineCount = 0;
                        Vector contacts;
                        int contactTotal = (contacts = groups[i].getContacts()).size();

                        for (int j = 0; j < contactTotal; ++j) {
                            Contact contact;
                            long status = (contact = (Contact)contacts.elementAt(j)).status;
                            // Only contacts whose status passes this check count toward
                            // onlineCount, whether or not the group is expanded.
                            if (ChatSession.isStatusVisible(status)) {
                                if (isExpanded) {
                                    ContactItem contactItem;
                                    // Icon choice: a contact that is not away and whose status is
                                    // none of the listed codes gets icon 7 for status 999 and icon
                                    // 5 otherwise. An away contact, or one with a listed code,
                                    // gets icon 6.
                                    if (!contact.away && status != 2L && status != 9L && status != 1L && status != 7L && status != 8L && status != 6L && status != 4L && status != 3L && status != 5L) {
                                        if (status == 999L) {
                                            contactItem = new ContactItem(contact.name, UiUtils.loadIcon(7), this.inConference ? true : this.marked);
                                        } else {
                                            contactItem = new ContactItem(contact.name, UiUtils.loadIcon(5), this.inConference ? true : this.marked);
                                        }
                                    } else {
                                        contactItem = new ContactItem(contact.name, UiUtils.loadIcon(6), this.inConference ? true : this.marked);
                                    }

                                    this.addItem(contactItem);
                                    entries.addElement(contact);
                                    if (this.lastContactName.equals(contact.name)) {
                                        selectedIndex = entries.size() - 1 + (this.inConference ? 4 : 0);
                                    }
                                }

                                ++onlineCount;
                            } else if (this.showOffline && isExpanded) {
                                this.addItem(new ContactItem(contact.name, UiUtils.loadIcon(4), this.inConference ? true : this.marked));
                                entries.addElement(contact);
                                if (this.lastContactName.equals(contact.name)) {
                                    selectedIndex = entries.size() - 1 + (this.inConference ? 4 : 0);
                                }
                            }
                        }

                        // The label is set only after the loop, because the online and total
                        // counts are known then. For example, a group "Work" with 2 of 5 visible
                        // gives "Work (2/5)".
                        groupItem.setLabel(new StringBuffer(String.valueOf(groupName)).append(" (").append(onlineCount).append("/").append(contactTotal).append(")").toString());
                    }

                    // Clamps a stale index to the last row; with no rows this gives -1.
                    if (selectedIndex >= this.items.size()) {
                        selectedIndex = this.items.size() - 1;
                    }

                    this.selectIndex(selectedIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even after a failure, so the menus always match the current mode and toggles.
        this.initMenus();
    }

    /**
     * Dispatches on the item's label text. Most list actions need at least one entry; when entries
     * is empty they fall out of the branch and do nothing.
     */
    public final void onMenuSelect(Menu menu, MenuItem item) {
        if (item.label.equals("Отправить Buzz")) {
            if (entries.size() > 0) {
                this.sendBuzz();
                return;
            }
        } else if (item.label.equals("Отправить сообщение")) {
            if (entries.size() > 0) {
                this.sendMessage();
                return;
            }
        } else if (item.label.equals("Отправить другим")) {
            // Asks for an ID to message someone not on the list; it does not depend on the
            // selection.
            promptYahooId();
            return;
        } else if (item.label.equals("Показывать конференцию")) {
            if (entries.size() > 0) {
                this.setConferenceMode(true);
                return;
            }
        } else if (item.label.equals("Просмотр профиля")) {
            if (entries.size() > 0) {
                this.showProfile();
                return;
            }
        } else if (item.label.equals("Добавить контакт")) {
            ((ContactAddForm)Yamee.getScreens().getScreen(ScreenManager.ADD_CONTACT)).layout(null);
            // The add form is laid out with no request (empty) before it is pushed.
            Yamee.getScreens().pushScreen(ScreenManager.ADD_CONTACT);
            return;
        } else if (item.label.equals("Удалить контакт")) {
            Object selected;
            // A Contact, or every contact of a ContactGroup. The dialog's confirm button label is
            // handled as "Убрать" in commandAction.
            if (entries.size() > 0 && ((selected = entries.elementAt(this.currentIndex)) instanceof Contact || selected instanceof ContactGroup)) {
                // The name shown in the confirmation comes from the contact or the group itself.
                String contactName = selected instanceof Contact ? ((Contact)selected).name : ((ContactGroup)selected).name;
                PopupDialog dialog = new PopupDialog(this, new StringBuffer(String.valueOf(contactName)).append(" будет удалено!\r\nВы уверены?").toString(), ScreenManager.getCommand(ScreenManager.C_REMOVE), ScreenManager.getCommand(ScreenManager.C_CANCEL), this);
                Yamee.getScreens().setDialog(dialog);
                return;
            }
        } else {
            // This label is matched and ignored.
            if (item.label.equals("Переместить в группу")) {
                return;
            }

            // Any item of the chat-mode submenu lands here; the submenu's currentIndex selects the
            // open chat in the same order it was built.
            if (menu.label.equals("Режим чата")) {
                if (Yamee.contacts != null) {
                    Yamee.selectContact(menu.currentIndex);
                    return;
                }
            } else if (item.label.equals("Свернуть")) {
                Yamee.clearDisplay();
                return;
            } else if (item.label.equals("Скрывать оффлайн")) {
                // After the rebuild, the title is refreshed because a different entry may now sit
                // under currentIndex.
                this.showOffline = false;
                this.refreshContacts();
                this.updateTitle();
                return;
            } else if (item.label.equals("Показать отметку")) {
                // Marking and unmarking only rebuild the rows, so each new row picks up the
                // changed flag.
                this.marked = true;
                this.refreshContacts();
                return;
            } else if (item.label.equals("Снять отметку")) {
                this.marked = false;
                this.refreshContacts();
                return;
            } else if (item.label.equals("Показывать оффлайн")) {
                this.showOffline = true;
                this.refreshContacts();
                this.updateTitle();
                return;
            } else if (item.label.equals("Сменить статус")) {
                ((StatusDialog)Yamee.getScreens().getScreen(ScreenManager.STATUS)).show();
                // The status dialog is shown before its screen is pushed.
                Yamee.getScreens().pushScreen(ScreenManager.STATUS);
                return;
            } else if (item.label.equals("О программе")) {
                Yamee.getScreens().pushScreen(ScreenManager.ABOUT);
                return;
            } else if (item.label.equals("Помощь")) {
                Yamee.getScreens().pushScreen(ScreenManager.HELP);
                return;
            } else if (item.label.equals("Настройки")) {
                ((SettingsScreen)Yamee.getScreens().getScreen(ScreenManager.SETTINGS)).loadSettings();
                // Current settings are loaded into the settings screen before it is pushed.
                Yamee.getScreens().pushScreen(ScreenManager.SETTINGS);
                return;
            } else if (item.label.equals("Выйти")) {
                // Sign-out runs on its own thread, and the login screen is pushed without waiting
                // for it.
                if (Yamee.session != null && Yamee.session.connection != null) {
                    this.signOut();
                }

                Yamee.getScreens().pushScreen(ScreenManager.LOGIN);
                return;
            } else if (item.label.equals("Выход")) {
                // Exit logs off and waits 100 ms before the application exits; failures are
                // printed and do not stop the exit.
                if (Yamee.session != null && Yamee.session.connection != null) {
                    try {
                        Yamee.session.connection.logoff();
                        Thread.sleep(100L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Yamee.getInstance().exit();
            }
        }

    }

    /**
     * Back, Cancel and No close the open dialog or end editing, and leave conference mode. Every
     * path ends with refreshScreen(ScreenManager.MAIN).
     */
    public final void commandAction(Command command, Displayable displayable) {
        // The list's own SELECT_COMMAND skips every branch and only refreshes the main screen.
        if (command != List.SELECT_COMMAND) {
            String label = command.getLabel();
            // Back, Cancel and No go to the final else branch; every other label is handled here.
            if (!"Назад".equals(label) && !"Отмена".equals(label) && !"Нет".equals(label)) {
                ChatRoom room;
                FriendRequest request;
                // OK only means something in invite mode, where it closes any dialog and sends the
                // invitations.
                if ("OK".equals(label)) {
                    if (this.inConference) {
                        if (ScreenManager.getDialog() != null) {
                            Yamee.getScreens().setDialogFocus(false);
                        }

                        this.joinConference();
                    }
                } else if ("Убрать".equals(label)) {
                    if (Yamee.session != null && Yamee.session.connection != null) {
                        this.removeContact();
                    }

                    if (ScreenManager.getDialog() != null) {
                        this.canvas.setDialogFocus(false);
                    }
                } else if ("Потвердить".equals(label)) {
                    request = null;
                    room = null;
                    synchronized (this.pendingRequests) {
                        if (this.pendingRequests.size() > 0) {
                            if (this.pendingRequests.firstElement() instanceof ChatRoom) {
                                room = (ChatRoom)this.pendingRequests.firstElement();
                            } else if (this.pendingRequests.firstElement() instanceof FriendRequest) {
                                request = (FriendRequest)this.pendingRequests.firstElement();
                            }
                        }
                    }

                    if (room != null) {
                        if (ScreenManager.getDialog() != null) {
                            this.canvas.setDialogFocus(false);
                        }

                        try {
                            // A failed join is only printed; the conference chat below is still
                            // opened.
                            Yamee.session.connection.joinRoom(room.room);
                        } catch (IllegalStateException exception) {
                            exception.printStackTrace();
                        } catch (AppException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        String roomName;
                        // Dequeued first: the new chat rebuilds the menus, which would show an
                        // invite still queued again.
                        this.pendingRequests.removeElement(room);
                        // The chat is keyed by "Конф:" plus the room login: receiveMessage makes
                        // it with the room, and selectContact shows that chat.
                        Yamee.receiveMessage(roomName = new StringBuffer("Конф:").append(room.room.name).toString(), "", "", room.room);
                        // indexOfContact finds the chat just created under roomName, and
                        // selectContact brings it forward.
                        Yamee.selectContact(Yamee.indexOfContact(roomName));
                    } else if (request != null) {
                        if (ScreenManager.getDialog() != null) {
                            this.canvas.setDialogFocus(false);
                        }
                        // Dequeued before the move: the list the server sends back rebuilds the
                        // menus, which would show a request still queued again.
                        this.pendingRequests.removeElement(request);

                        // If the requester is already in one of the groups, it is moved into that
                        // same group. Otherwise the add form opens pre-filled with the request so
                        // the user can pick a group.
                        boolean found = false;
                        String groupName = null;
                        if (Yamee.session.connection != null) {
                            ContactGroup[] groups;
                            int groupCount = (groups = Yamee.session.connection.getGroups()) != null ? groups.length : 0;

                            for (int k = 0; k < groupCount; ++k) {
                                if (groups[k].indexOfContact(request.getName()) >= 0) {
                                    groupName = groups[k].name;
                                    found = true;
                                    break;
                                }
                            }
                        }

                        if (found && groupName != null) {
                            try {
                                // The move targets the group the requester was found in; failures
                                // are only printed.
                                Yamee.session.connection.moveContact(request.getName(), groupName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            ((ContactAddForm) Yamee.getScreens()
                                    .getScreen(ScreenManager.ADD_CONTACT)).layout(request);
                            // The form was just laid out with the request, so it opens pre-filled.
                            Yamee.getScreens().pushScreen(ScreenManager.ADD_CONTACT);
                        }
                    }
                } else if ("Отклонять".equals(label)) {
                    if (ScreenManager.getDialog() != null) {
                        this.canvas.setDialogFocus(false);
                    }

                    request = null;
                    room = null;
                    synchronized (this.pendingRequests) {
                        if (this.pendingRequests.size() > 0) {
                            if (this.pendingRequests.firstElement() instanceof ChatRoom) {
                                room = (ChatRoom)this.pendingRequests.firstElement();
                            } else if (this.pendingRequests.firstElement() instanceof FriendRequest) {
                                request = (FriendRequest)this.pendingRequests.firstElement();
                            }
                        }
                    }

                    if (room != null) {
                        try {
                            Yamee.session.connection.declineInvite(room.room, "");
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (AppException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        this.pendingRequests.removeElement(room);
                    } else if (request != null) {
                        try {
                            Yamee.session.connection.declineFriendRequest(request, "");
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (AppException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        this.pendingRequests.removeElement(request);
                    }
                    // Shows the next queued popup, or builds the menus once the queue is empty.
                    this.initMenus();
                } else {
                    // Labels not handled here go to the base screen.
                    super.commandAction(command, displayable);
                }
            } else {
                // Back while a field is being edited ends the edit and repaints; otherwise it
                // closes any open dialog.
                if (this.isEditing()) {
                    this.refresh();
                    Yamee.getScreens().repaint();
                } else if (ScreenManager.getDialog() != null) {
                    this.canvas.setDialogFocus(false);
                }

                // Back or cancel in invite mode returns to normal mode and rebuilds the list.
                if (this.inConference) {
                    this.setConferenceMode(false);
                }

                // Clears the title message area.
                Yamee.getScreens().addMessage("", "");
            }
        }

        // Reached on every path, including SELECT_COMMAND, so the main screen is always redrawn
        // after a command.
        Yamee.refreshScreen(ScreenManager.MAIN);
    }

    /**
     * List shortcuts apply only when neither menu is open and this screen has no dialog: 0 toggles
     * offline, 7 is swallowed, # toggles marking, * jumps to the next chat, up/down move and
     * retitle, left/right collapse or expand, and FIRE opens a chat or toggles a group. Otherwise
     * the key goes to the base screen, and an unhandled select key becomes SELECT_COMMAND.
     */
    public final void onKey(int keyCode) {
        try {
            Menu options = this.optionsMenu;
            Menu actions = this.actionMenu;
            // Maps the raw key code to a game action, so keypad and joystick keys both reach the
            // UP/DOWN/FIRE checks below.
            int action = KeyCodes.mapGameAction(this.canvas, keyCode);
            if (!options.open && !actions.open && (ScreenManager.getDialog() == null || ScreenManager.getDialog() != null && ScreenManager.getDialog().screen != this)) {
                if (keyCode == Canvas.KEY_NUM0) {
                    this.toggleOffline();
                    return;
                }

                // Key 7 is consumed with no action.
                if (keyCode == Canvas.KEY_NUM7) {
                    return;
                }

                // In invite mode, # and * are consumed without effect, so marking stays forced on
                // and the chat cannot change.
                if (keyCode == Canvas.KEY_POUND) {
                    if (!this.inConference) {
                        this.toggleMarked();
                        return;
                    }
                    return;
                }

                if (keyCode == Canvas.KEY_STAR) {
                    if (!this.inConference) {
                        Yamee.nextContact();
                        return;
                    }
                    return;
                }

                if (action == Canvas.UP) {
                    super.moveFocus(Canvas.UP);
                    this.updateTitle();
                    // Remembers the new row, so a later rebuild reselects it.
                    selectedIndex = this.currentIndex;
                    return;
                }
                
                if (action == Canvas.DOWN) {
                    super.moveFocus(Canvas.DOWN);
                    this.updateTitle();
                    selectedIndex = this.currentIndex;
                    return;
                }
                
                // Left and right skip collapse/expand while a text field has focus, and fall
                // through to the base screen so the field gets the keys.
                if (action == Canvas.LEFT && !(this.getFocusedItem() instanceof TextFieldItem)) {
                    this.setGroupExpanded(false);
                    return;
                }
                
                if (action == Canvas.RIGHT && !(this.getFocusedItem() instanceof TextFieldItem)) {
                    this.setGroupExpanded(true);
                    return;
                }
                
                // In invite mode FIRE is not treated as "open chat"; it falls through to the base
                // screen below.
                if (action == Canvas.FIRE && !this.inConference) {
                    if (entries.size() > 0) {
                        Object selected;
                        // FIRE on a group row flips its expanded state.
                        if ((selected = entries.elementAt(this.currentIndex)) instanceof ContactGroup) {
                            this.setGroupExpanded(!((ContactGroup)selected).expanded);
                            return;
                        }
                        
                        if (selected instanceof Contact && !this.marked) {
                            // Opens the chat with the contact by delivering an empty message; the
                            // sender is the own login, or an empty string when there is no
                            // connection.
                            Yamee.receiveMessage(((Contact)selected).name, Yamee.session.connection != null ? Yamee.session.connection.login : "", "", false);
                            return;
                        }
                        
                        // A contact in marked mode, or any other entry, goes to the base screen,
                        // and the select key becomes SELECT_COMMAND if it was not handled there.
                        super.onKey(keyCode);
                        if (!this.keyHandled && KeyCodes.isSelectKey(this.canvas, keyCode)) {
                            this.commandListener.commandAction(List.SELECT_COMMAND, this.canvas);
                            this.keyHandled = true;
                            return;
                        }
                    }
                    
                    // FIRE on an empty list does nothing.
                    return;
                }

                super.onKey(keyCode);
                if (!this.keyHandled && KeyCodes.isSelectKey(this.canvas, keyCode)) {
                    this.commandListener.commandAction(List.SELECT_COMMAND, this.canvas);
                    this.keyHandled = true;
                    return;
                }
                return;
            }

            // A menu or dialog is open, so the key goes to the base screen to drive it.
            super.onKey(keyCode);
            if (this.keyHandled || !KeyCodes.isSelectKey(this.canvas, keyCode)) {
                return;
            }

            this.commandListener.commandAction(List.SELECT_COMMAND, this.canvas);
            this.keyHandled = true;
        } catch (OutOfMemoryError error) {
            // On OutOfMemoryError the image cache is cleared and the key is dropped.
            UiUtils.clearCache();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * In invite mode the title keeps the invite prompt; otherwise it shows the new selection.
     */
    public final void onSelectionChanged() {
        if (this.inConference) {
            Yamee.getScreens().addMessage("Выбрать контакты для приглашения", "");
        } else {
            this.updateTitle();
        }
    }

    /**
     * Builds the recipients, then sends a buzz to each one. In marked mode these are the labels of
     * checked rows; otherwise they are the selected contact, or every contact of the selected
     * group, offline ones included. Each buzz is first echoed as "<ding>" into that contact's
     * chat. A failure for one recipient is printed and the loop moves on.
     */
    private void sendBuzz() {
        if (entries.size() > 0 && !this.inConference) {
            Object selected = entries.elementAt(this.currentIndex);
            String[] recipients = null;
            String[] names;
            int count;
            if (this.marked) {
                Vector checkedNames = new Vector();
                count = this.items.size();

                for(int i = 0; i < count; ++i) {
                    Item item;
                    if ((item = this.getItem(i)) instanceof ContactItem) {
                        ContactItem contactItem = (ContactItem)item;
                        if (contactItem.checked) {
                            checkedNames.addElement(contactItem.label);
                        }
                    }
                }

                // With no checked rows, recipients stays null and nothing is sent.
                if (checkedNames.size() > 0) {
                    recipients = new String[checkedNames.size()];
                    checkedNames.copyInto(recipients);
                }
            } else if (selected instanceof Contact) {
                (names = new String[1])[0] = ((Contact)selected).name;
                recipients = names;
            } else if (selected instanceof ContactGroup) {
                Vector contacts;
                names = new String[count = (contacts = ((ContactGroup)selected).getContacts()).size()];

                for(int i = 0; i < count; ++i) {
                    names[i] = ((Contact)contacts.elementAt(i)).name;
                }

                recipients = names;
            }

            if (recipients != null && recipients.length > 0) {
                for(int i = 0; i < recipients.length; ++i) {
                    try {
                        // The local echo comes before the network send, so it appears even if the
                        // send fails.
                        Yamee.receiveMessage(recipients[i], Yamee.session.connection.login, "<ding>", false);
                        Yamee.session.connection.sendBuzz(recipients[i]);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (SendException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Opens an input box for a free-form ID to message.
     */
    private static void promptYahooId() {
        new ChatInputBox("Введите Yahoo ID", 3).show();
    }

    /**
     * Collects recipients the same way as sendBuzz and also builds the text shown in the input
     * box. For example, checked rows "ann" and "bob" give "ann, bob"; a group gives "группа"
     * followed by its name. The input box opens only when at least one recipient was found.
     */
    private void sendMessage() {
        if (entries.size() > 0 && !this.inConference) {
            String recipientText = "";
            Object selected = entries.elementAt(this.currentIndex);
            String[] recipients = null;
            int count;
            Item item;
            ContactItem contactItem;
            String label;
            if (this.marked) {
                Vector checkedNames = new Vector();
                count = this.items.size();

                for(int i = 0; i < count; ++i) {
                    if ((item = this.getItem(i)) instanceof ContactItem) {
                        contactItem = (ContactItem)item;
                        label = item.label;
                        if (contactItem.checked) {
                            // A separator is added before every checked name except the first.
                            if (checkedNames.size() > 0) {
                                recipientText = new StringBuffer(String.valueOf(recipientText)).append(", ").toString();
                            }

                            recipientText = new StringBuffer(String.valueOf(recipientText)).append(label).toString();
                            checkedNames.addElement(label);
                        }
                    }
                }

                if (checkedNames.size() > 0) {
                    recipients = new String[checkedNames.size()];
                    checkedNames.copyInto(recipients);
                }
            } else if (selected instanceof Contact) {
                (recipients = new String[1])[0] = ((Contact)selected).name;
                recipientText = recipients[0];
            } else if (selected instanceof ContactGroup) {
                Vector contacts = ((ContactGroup)selected).getContacts();
                recipientText = new StringBuffer("группа").append(((ContactGroup)selected).name).toString();
                recipients = new String[count = contacts.size()];

                for(int i = 0; i < count; ++i) {
                    recipients[i] = ((Contact)contacts.elementAt(i)).name;
                }
            }

            if (recipients != null && recipients.length > 0) {
                // The box title is "Отправить..." followed by the recipient text; the box gets the
                // recipient array to send to.
                ChatInputBox inputBox = new ChatInputBox(new StringBuffer("Отправить...").append(recipientText).toString(), recipientText, recipients);
                inputBox.show();
            }

        }
    }

    /**
     * Shows a dialog with only a back command. A contact gets its ID and status text, falling back
     * to the status name when the text is blank; a group gets its name.
     */
    private void showProfile() {
        if (entries.size() <= 0) {
            return;
        }
        String header = "";
        StringBuffer details = new StringBuffer();
        Object selected;
        if ((selected = entries.elementAt(this.currentIndex)) instanceof Contact) {
            Contact contact = (Contact)selected;
            header = new StringBuffer("ID : ").append(contact.name).toString();
            String statusText;
            if (UiUtils.isBlank(statusText = contact.statusText)) {
                statusText = ChatSession.statusName(contact.status);
            }

            details.append(new StringBuffer("Статус:").append(statusText).toString());
        } else if (selected instanceof ContactGroup) {
            ContactGroup group = (ContactGroup)selected;
            header = new StringBuffer("Имя группы:").append(group.name).toString();
        }

        // The header and the details are joined by a newline; for a group the details part is
        // empty.
        PopupDialog dialog = new PopupDialog(this, new StringBuffer(String.valueOf(header)).append("\n").append(details.toString()).toString(), null, ScreenManager.getCommand(ScreenManager.C_BACK), this);
        Yamee.getScreens().setDialog(dialog);
    }

    /**
     * Removes the selected contact from its group, or every contact of the selected group. A
     * contact's group is found by walking back to the nearest group entry, because each group
     * entry precedes its contacts. For example, in entries [G1, a, b, G2, c] with c at 4, the walk
     * stops at G2 at 3.
     */
    private void removeContact() {
        if (entries.size() <= 0) {
            return;
        }
        Object selected;
        if ((selected = entries.elementAt(this.currentIndex)) instanceof Contact) {
            String contactName = ((Contact)selected).name;

            // walk back to the group that owns the selected contact
            for(int i = this.currentIndex; i >= 0; --i) {
                Object entry;
                if ((entry = entries.elementAt(i)) instanceof ContactGroup) {
                    String groupName = ((ContactGroup)entry).name;

                    try {
                        // Only the first group found going back is used, and the walk ends after
                        // this one attempt, whether it succeeds or fails.
                        Yamee.session.connection.removeContact(contactName, groupName);
                        return;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }

        } else if (selected instanceof ContactGroup) {
            Vector contacts = ((ContactGroup)selected).getContacts();
            String groupName = ((ContactGroup)selected).name;
            int count = contacts.size();

            // Backwards: the server's answers take each removed contact out of this same vector.
            for(int i = count - 1; i >= 0; --i) {
                try {
                    // Each contact is removed from the selected group by name; a failure is
                    // printed and the loop continues.
                    Yamee.session.connection.removeContact(((Contact)contacts.elementAt(i)).name, groupName);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Scans every row: the text field supplies the message (the default text if there is none),
     * and checked contact rows supply invitee names from their labels. Invites go out only when a
     * session exists and at least one row is checked; otherwise the screen stays in invite mode.
     */
    private void joinConference() {
        int count;
        if ((count = this.items.size()) > 0) {
            String message = "Присоединиться к конференции";
            Vector invitees = new Vector();

            for(int i = 0; i < count; ++i) {
                Item item;
                if ((item = this.getItem(i)) instanceof TextFieldItem) {
                    message = ((TextFieldItem)item).getText();
                } else if (item instanceof ContactItem) {
                    if (((ContactItem)item).checked) {
                        invitees.addElement(item.label);
                    }
                }
            }

            if (Yamee.session != null && Yamee.session.connection != null && invitees.size() > 0) {
                String[] names = new String[invitees.size()];
                invitees.copyInto(names);

                try {
                    Yamee.session.connection.inviteAll(names, message);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (SendException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // After the send attempt, even a failed one, the screen leaves invite mode and
                // rebuilds.
                this.setConferenceMode(false);
            }

        }
    }

    /**
     * Collapses or expands the group under the cursor, or the group that owns the contact under
     * it. In invite mode the row index is shifted back by 4 to reach entries; for example,
     * currentIndex 6 maps to entry 2.
     */
    private void setGroupExpanded(boolean expanded) {
        if (entries.size() <= 0 || this.currentIndex < 0) {
            return;
        }
        int index = this.currentIndex;
        int offset = this.inConference ? 4 : 0;
        if (this.inConference) {
            index -= offset;
        }

        // A negative index means the cursor is on a header row, so there is nothing to change.
        if (index < 0) {
            return;
        }

        Object entry;
        if ((entry = entries.elementAt(index)) instanceof Contact) {
            // Walks back to the owning group and aims the reselect at the group row, since the
            // contact row disappears when the group collapses.
            for(int i = index; i >= 0; --i) {
                if ((entry = entries.elementAt(i)) instanceof ContactGroup) {
                    ContactGroup group = (ContactGroup)entry;
                    this.lastContactName = group.name;
                    if (group.expanded != expanded) {
                        group.expanded = expanded;
                        // Stored in row terms, with the offset added back.
                        selectedIndex = (i + offset);
                        this.refreshContacts();
                        return;
                    }

                    // If the group is already in the wanted state, nothing is rebuilt.
                    return;
                }
            }

        } else if (entry instanceof ContactGroup) {
            // The selected group's own row is kept for reselection.
            selectedIndex = index + offset;

            ContactGroup group;
            this.lastContactName = (group = (ContactGroup)entry).name;
            if (group.expanded != expanded) {
                group.expanded = expanded;
                this.refreshContacts();
            }
        }

    }

    /**
     * Puts the selected entry into the title message: "name :" with its status for a contact, or
     * "Группа:" with the name for a group. It also records that name for reselection after
     * rebuilds. Nothing is done in invite mode or on an empty list.
     */
    public final void updateTitle() {
        try {
            // With no selection the title message is cleared.
            if (this.currentIndex < 0) {
                Yamee.getScreens().addMessage("", "");
                return;
            }

            if (entries.size() <= 0 || this.inConference) {
                return;
            }

            Object selected;
            if ((selected = entries.elementAt(this.currentIndex)) instanceof Contact) {
                Contact contact = (Contact)selected;
                String statusText;
                // When the status text is blank, the name of the numeric status is shown instead.
                if (UiUtils.isBlank(statusText = contact.statusText)) {
                    statusText = ChatSession.statusName(contact.status);
                }

                this.lastContactName = contact.name;
                Yamee.getScreens().addMessage(new StringBuffer(String.valueOf(this.lastContactName)).append(" :").toString(), statusText);
            } else {
                this.lastContactName = ((ContactGroup)selected).name;
                Yamee.getScreens().addMessage("Группа:", this.lastContactName);
            }

            this.canvas.repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds after the flip, then retitles, because the row under the cursor may now be a
     * different entry.
     */
    private void toggleOffline() {
        this.showOffline = !this.showOffline;
        this.refreshContacts();
        this.updateTitle();
    }

    /**
     * Only a rebuild is needed, because marking only changes how the rows are created.
     */
    private void toggleMarked() {
        this.marked = !this.marked;
        this.refreshContacts();
    }

    /**
     * Logs off, closes and stops the connection on a background thread, pausing 100 ms after the
     * close and after the stop, so the caller can push the login screen at once. Any failure is
     * printed and ends the sequence.
     */
    private void signOut() {
        (new Thread() {
            public final void run() {
                try {
                    Yamee.session.connection.logoff();
                    Yamee.session.connection.close();

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }

                    Yamee.session.connection.stop();

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    static {
        // Runs once per class load, so entries and selectedIndex persist across instances of this
        // screen.
        selectedIndex = 0;
        entries = new Vector();
    }
}
