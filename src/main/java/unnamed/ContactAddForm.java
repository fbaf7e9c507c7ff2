/*
 * A form adds a contact through the session connection. It has a labelled ID field, a group
 * drop-down filled from the connection's groups, and a status label. layout rebuilds all items.
 * When given a FriendRequest, it fills in and locks the ID. OK either adds that request's contact
 * at once or checks the typed ID, and a failed check rebuilds the form with an error line. Both
 * command paths end by popping the form off the screen stack.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

import main.Yamee;

public final class ContactAddForm extends Screen {
    private TextFieldItem idField;
    private ExpandableMenuItem groupList;
    private TextItem errorLabel;
    private TextItem statusLabel;
    private ContactGroup[] groups;
    private FriendRequest contact;

    public ContactAddForm() {
        super("Добавить контакт");
        Yamee.getScreens().setScreenListener(this);
        leftCommand = ScreenManager.getCommand(ScreenManager.C_OK);
        rightCommand = ScreenManager.getCommand(ScreenManager.C_CANCEL);
        softKeyMode = 4;
        layout(null);
    }

    /**
     * This clears every item and builds the form again. A null request gives an editable, empty ID
     * field, while a non-null one shows its name and makes the field unfocusable.
     */
    public final void layout(FriendRequest setContact) {
        this.contact = setContact;
        ScreenManager screens = Yamee.getScreens();
        removeAll();
        groups = null;
        addSpacer(screens.getWidth(), 2);
        // Width kept free on the right: 5 pixels plus the scrollbar.
        final int dots_width = 5 + LayoutUtil.scrollbarWidth();
        Font font = Fonts.getPlain();
        // The label column is as wide as the wider of the two labels, but never wider than the
        // screen minus the reserved width.
        int title_width_pixel = Math.max(TextUtil.stringWidth(font, "Yahoo ID : "), TextUtil.stringWidth(font, "Группа:"));
        int title_width = screens.getWidth() - dots_width;
        title_width = Math.min(title_width_pixel, title_width);
        // If the labels take more than 60% of contentWidth, each input goes below its label at the
        // full width, with alignment 2 and padding 4. Otherwise it sits beside the label, with
        // alignment 4 and padding 8. For example, with contentWidth 200 and a label width of 130,
        // the limit is 120, so the inputs go below.
        boolean top = title_width > contentWidth * 6 / 10;
        int option_width = screens.getWidth() - dots_width - (top ? 0 : title_width + 4);
        byte option_align = (byte) (top ? 2 : 4);
        int option_pad = top ? 4 : 8;
        TextItem label = new TextItem(TextUtil.fit("Yahoo ID : ", font, title_width + 1, ":"), font);
        label.labelWidth = title_width;
        label.padding = option_pad;
        addItem(label);
        // The field's title is the label text without its trailing space.
        idField = new TextFieldItem(1, option_width, "Yahoo ID : ".substring(0, "Yahoo ID : ".length() - 1), screens, Yamee.getDisplay());
        idField.attach(false, this);
        idField.setInputMode(TextField.ANY, false);
        if (setContact != null) {
            idField.setText(setContact.getName());
            idField.focusable = false;
        }
        idField.refreshLayout();
        addItem(idField, option_align);
        label = new TextItem(TextUtil.fit("Группа:", font, title_width + 1, ":"), font);
        label.labelWidth = title_width;
        label.padding = option_pad;
        addItem(label);
        // The single default group is used when there is no connection or the connection returns
        // no groups.
        String groupNames[] = {
            "Друзья"
        };
        if (Yamee.session.connection != null) {
            groups = Yamee.session.connection.getGroups();
            int count_group = groups == null ? 0 : groups.length;
            if (count_group > 0) {
                groupNames = new String[count_group];
                for (int n = 0; n < count_group; n++) {
                    groupNames[n] = groups[n].name;
                }
            }
        }
        // The drop-down lists the names in the same order as the groups array.
        groupList = new ExpandableMenuItem(option_width, groupNames, screens, this);
        addItem(groupList, option_align);
        addSpacer(screens.getWidth(), 5);
        statusLabel = new TextItem("");
        statusLabel.labelWidth = contentWidth - 10;
        statusLabel.setMaxWidth(contentWidth - 10);
        addItem(statusLabel);
    }

    private boolean isEmpty() {
        return UiUtils.isBlank(idField.getText());
    }

    public final void onPress() {
        processKey(KeyCodes.selectKey, Canvas.FIRE);
    }

    /**
     * A select press on a focused text field while an error is shown hides the error and status
     * lines and lays the form out again, before the default key handling. The result is keyHandled
     * as set by that handling.
     */
    private boolean processKey(int key, int gameAction) {
        Item item;
        if (KeyCodes.isSelectKey(Yamee.getScreens(), key) && !isMenuOpen() && errorLabel != null && errorLabel.visible
                && (item = getFocusedItem()) != null && item instanceof TextFieldItem) {
            errorLabel.visible = false;
            statusLabel.visible = false;
            layoutItems();
        }
        super.onKey(key);
        return keyHandled;
    }

    /**
     * Because layout(null) runs, a FriendRequest given earlier is dropped and the ID field becomes
     * editable again.
     */
    private void showError(String message) {
        // Rebuilding the form drops any previous error label before a new one is appended; the
        // typed ID and the chosen group are put back.
        String id = idField.getText();
        int group = groupList.selectedIndex;
        layout(null);
        idField.setText(id);
        groupList.selectedIndex = group;
        statusLabel.visible = false;
        errorLabel = new TextItem(message, contentWidth - 5);
        errorLabel.focusable = false;
        addItem(errorLabel);
        setFocus(idField);
        // ADD_CONTACT is pushed so the rebuilt form stays on screen with focus on the ID field.
        Yamee.getScreens().pushScreen(ScreenManager.ADD_CONTACT);
        layoutItems();
        Yamee.getScreens().repaint();
    }

    public final void commandAction(Command c, Displayable displayable) {
        String label = c.getLabel();
        // Commands are told apart by their label text, so "OK" and "Отмена" must match the labels
        // of the ScreenManager commands.
        if ("OK".equals(label)) {
            // A request from a FriendRequest skips validation. Any error is only printed, and the
            // form closes either way.
            if (contact != null) {
                try {
                    Yamee.session.connection.addContact(contact.getName(), groupList.getSelectedItem());
                } catch(Exception e) {
                    e.printStackTrace();
                }
                Yamee.getScreens().popScreen();
                return;
            }
            submit();
            return;
        }
        if ("Отмена".equals(label)) {
            Yamee.getScreens().popScreen();
        }
    }

    private void submit() {
        // An empty ID or one containing a space keeps the form open with a message. Without a
        // connection, a valid ID just closes the form.
        if (isEmpty()) {
            showError("Пожалуйста, заполните нужные поля");
            return;
        }
        if (idField.getText().indexOf(" ") != -1) {
            showError("Пробелы запрещены");
            return;
        }
        if (Yamee.session.connection != null) {
            try {
                Yamee.session.connection.addContact(idField.getText(), groupList.getSelectedItem());
            } catch(IllegalStateException e) {
                e.printStackTrace();
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        Yamee.getScreens().popScreen();
    }

    public final void onKey(int key) {
        try {
            Item item = getItem(currentIndex);
            // An expanded drop-down takes every key until it closes. Running out of memory clears
            // the UI cache instead of propagating.
            if (item instanceof ExpandableMenuItem && ((ExpandableMenuItem) item).expanded) {
                int gameAction = KeyCodes.mapGameAction(Yamee.getScreens(), key);
                ((ExpandableMenuItem) item).handleKey(key, gameAction);
                return;
            }
            super.onKey(key);
        } catch(OutOfMemoryError oom) {
            UiUtils.clearCache();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
