/*
 * Collects a Yahoo ID and password on a canvas form, checks them, stores them in Yamee and hands
 * them to Yamee.session.connect, which signs in on its own thread. Both fields start from
 * Yamee.login and Yamee.password, so an earlier or saved sign-in is shown again. After connect
 * returns, the screen switches to the status panel, and the sign-in thread waits for that panel
 * before it shows its result. A hidden label under the fields shows input errors.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import main.Yamee;

/**
 * Sign-in screen: Yahoo ID and password. "Вход" starts the session the way Yamee.connect does,
 * "Выход" ends the MIDlet.
 */
public final class LoginScreen extends Screen {
    private TextFieldItem idField;
    private TextFieldItem passwordField;
    private TextItem messageLabel;

    public LoginScreen() {
        super("Вход");
        leftCommand = ScreenManager.getCommand(ScreenManager.C_LOGIN);
        rightCommand = ScreenManager.getCommand(ScreenManager.C_EXIT);
        padding = 5;
        // Fields span the content width less the padding on both sides; for example, 176 px of
        // content gives 166 px.
        int fieldWidth = contentWidth - 2 * padding;
        addSpacer(contentWidth, 5);
        addItem(new TextItem("Yahoo ID:", fieldWidth));
        idField = new TextFieldItem(1, fieldWidth, "Yahoo ID", canvas, Yamee.getDisplay());
        idField.attach(false, this);
        idField.setInputMode(TextField.ANY, false);
        idField.setText(Yamee.login);
        addItem(idField);
        addItem(new TextItem("Пароль:", fieldWidth));
        passwordField = new TextFieldItem(1, fieldWidth, "Пароль", canvas, Yamee.getDisplay());
        passwordField.attach(false, this);
        // Masked on the canvas and in the full-screen editor.
        passwordField.setInputMode(TextField.PASSWORD, false);
        passwordField.setText(Yamee.password);
        addItem(passwordField);
        addSpacer(contentWidth, 5);
        // Starts hidden; showMessage fills and shows it, and a valid sign-in hides it again.
        messageLabel = new TextItem("", fieldWidth);
        messageLabel.visible = false;
        addItem(messageLabel);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == ScreenManager.getCommand(ScreenManager.C_LOGIN)) {
            signIn();
        } else if (command == ScreenManager.getCommand(ScreenManager.C_EXIT)) {
            Yamee.getInstance().exit();
        } else if (command != ScreenManager.getCommand(ScreenManager.C_BACK)) {
            // Back has nowhere to go from the sign-in screen.
            super.commandAction(command, displayable);
        }
    }

    private void signIn() {
        // The ID is trimmed, so an ID of spaces only counts as empty; the password is kept as
        // typed.
        String id = idField.getText().trim();
        String pass = passwordField.getText();
        if (id.length() == 0 || UiUtils.isBlank(pass)) {
            showMessage("Пожалуйста, заполните нужные поля");
            return;
        }
        messageLabel.visible = false;
        Yamee.login = id;
        Yamee.password = pass;
        // Without remember, the stored record is deleted so the next start finds no saved login.
        if (Yamee.settings.remember) {
            saveLogin(pass, id);
        } else {
            RmsStore.deleteStore("sq_Login");
        }
        // Cleared before connect so the new sign-in thread does not take a cancel of an earlier
        // panel as its own.
        ScreenManager.cancelled = false;
        Yamee.session.connect(pass, id, Yamee.settings.invisible);
        ((StatusPanel) canvas.getScreen(ScreenManager.DELAY)).setText("Соединение");
        // Pushed after connect returns; the sign-in thread polls for this panel for up to 40 × 50
        // ms before it puts the main or sign-in screen in its place.
        canvas.pushScreen(ScreenManager.DELAY);
    }

    /**
     * The record holds the password first, then the ID: the order Yamee.loadLogin reads.
     */
    private static void saveLogin(String pass, String id) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(pass);
            out.writeUTF(id);
            out.flush();
            RmsStore.writeStore(bytes.toByteArray(), "sq_Login");
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showMessage(String text) {
        messageLabel.setLabel(text);
        messageLabel.visible = true;
        refresh();
    }
}
