package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import main.Yamee;

/**
 * Picks the user's own status: the standard statuses, then a custom message and a custom busy
 * message, which are typed in a ChatInputBox (modes 1 and 2).
 */
public final class StatusDialog extends Screen {
    // Status codes in list order; the two custom rows follow them.
    private static final long[] STATUSES = {0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 12L};

    public StatusDialog() {
        super("Сменить статус");
        scrollable = true;
        leftCommand = ScreenManager.getCommand(ScreenManager.C_SELECT);
        rightCommand = ScreenManager.getCommand(ScreenManager.C_BACK);
        for (int i = 0; i < STATUSES.length; i++) {
            // Available gets the online icon, invisible the offline one, the rest the busy one.
            int icon = STATUSES[i] == 0L ? 5 : STATUSES[i] == 12L ? 4 : 6;
            // Row i is STATUSES[i], so currentIndex maps straight to a status code.
            addItem(new ContactItem(ChatSession.statusName(STATUSES[i]), UiUtils.loadIcon(icon)));
        }
        // These two rows sit at STATUSES.length and STATUSES.length + 1, and select relies on that
        // order.
        addItem(new ContactItem("Свой статус", UiUtils.loadIcon(5)));
        addItem(new ContactItem("Свой статус (занят)", UiUtils.loadIcon(6)));
    }

    /**
     * Called before the screen is shown: the focus goes back to the first status.
     */
    public final void show() {
        // The null check covers a list without items.
        Item first = getItem(0);
        if (first != null) {
            setFocus(first);
        }
    }

    public final void onKey(int keyCode) {
        super.onKey(keyCode);
        // Acts only when the base class left the key unhandled, so navigation keeps its normal
        // use. Setting keyHandled stops the key from being handled again.
        if (!keyHandled && KeyCodes.isSelectKey(canvas, keyCode)) {
            keyHandled = true;
            select(currentIndex);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == ScreenManager.getCommand(ScreenManager.C_SELECT)) {
            select(currentIndex);
        } else if (command == ScreenManager.getCommand(ScreenManager.C_BACK) || command == ScreenManager.getCommand(ScreenManager.C_CANCEL)) {
            canvas.pushScreen(ScreenManager.MAIN);
        } else {
            super.commandAction(command, displayable);
        }
    }

    private void select(int index) {
        // A negative index (nothing focused) does nothing.
        if (index < 0) {
            return;
        }
        if (index < STATUSES.length) {
            try {
                // Without a connection the choice is dropped, but the main screen still comes
                // back.
                if (Yamee.session.connection != null) {
                    Yamee.session.connection.setStatus(STATUSES[index]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            canvas.pushScreen(ScreenManager.MAIN);
        } else if (index == STATUSES.length) {
            new ChatInputBox("Введите статус", 1).show();
        } else {
            new ChatInputBox("Введите статус (занят)", 2).show();
        }
    }
}
