/*
 * Shows one conversation as a scrolling list of message items, with a soft-key menu whose entries
 * depend on state: smiley picking, a direct connection, and whether stored history is shown. New
 * lines come in through appendMessage, which also writes them to RmsStore when history is on. The
 * constructor starts a background thread that reads the history back, and the history is then
 * shown or hidden as a block at the top of the list, closed off by a marker item. Messages go out
 * either through the shared session connection or through a direct Connection set by
 * setConnection. The loader thread and the UI share history, historyLoading and historyVisible
 * through the static accessors, and buildMenu has to run again after any of these or direct
 * changes.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;

import main.Yamee;

public final class ChatScreen extends ListScreen implements MenuListener, Smileys {
	/**
	 * The constructor copies this into backgroundColor, so it becomes the screen colour and the
	 * highlight of outgoing lines.
	 */
	private int bgColor = 0xf8f8f8;
	private boolean direct = false;
	public boolean selectingSmiley = false;
	public static Image smileySheet;
	private boolean historyVisible = false;
	public String contactName;
	public Connection connection;
	private String[] history;
	private boolean historyLoading = false;
	private int messageColor;

	public ChatScreen(String contactName) {
		super(contactName);
		// Takes the inherited background before the next line replaces it; appendMessage later
		// sets messageColor for each line.
		messageColor = backgroundColor;
		backgroundColor = bgColor;
		commandListener = this;
		rightCommand = ScreenManager.getCommand(ScreenManager.C_BACK);
		this.contactName = contactName;
		// The history thread is started before the menu is built, so the first menu reflects
		// historyVisible still being false.
		loadHistory();
		buildMenu();
	}

	private void loadHistory() {
		if (!Yamee.settings.chatHistory) return; // History is turned off in the settings
		// Set before the thread starts, so showHistory waits for it even before it runs.
		historyLoading = true;
		// Reads stored history off the UI thread and, if the user already asked to see it, draws
		// it and rebuilds the menu itself.
		Thread t = new Thread() {
			public final ChatScreen chat;

			{
				chat = ChatScreen.this;
			}

			public final void run() {
				ChatScreen.setHistoryLoading(chat, true);
				ChatScreen.setHistory(chat, RmsStore.getChannels(chat.contactName));
				ChatScreen.setHistoryLoading(chat, false);
				// If history is not shown yet, the loaded array stays in history and showHistory
				// renders it later without reloading.
				if (!ChatScreen.isHistoryVisible(chat)) {
					return;
				}
				// Drops the "loading.." marker that showHistory puts on top while this thread is
				// still running.
				if (chat.getItem(0) != null && chat.getItem(0).label.equals("loading..")) chat.removeItem(0);
				int hlen = ChatScreen.getHistory(chat) != null ? ChatScreen.getHistory(chat).length : 0;
				// Inserting each entry at index 0 reverses the stored order: entries [a, b, c] end
				// up listed as c, b, a above the chat.
				for (int i = 0; i < hlen; i++) {
					String item = ChatScreen.getHistory(chat)[i];
					Item msgItem = new MessageItem(item);
					chat.insertItem(msgItem, 0);
				}
				if (hlen == 0) {
					chat.insertItem(new MessageItem("-- No History --", Settings.systemTextColor, Graphics.HCENTER), 0);
				} else {
					// The end marker sits at index hlen, just below the history entries and above
					// the live messages, where hideHistory looks for it.
					chat.insertItem(new MessageItem("-- End History --", Settings.systemTextColor, Graphics.HCENTER), hlen);
				}
				ChatScreen.setHistoryVisible(chat, true);
				ChatScreen.rebuildMenu(chat);
			}
		};
		// Priority 2 is below Thread.NORM_PRIORITY (5), so loading yields to the UI thread.
		t.setPriority(2);
		t.start();
	}

	private boolean isSmileyMode() {
		// Every condition must hold: a dialog is open, it belongs to this screen, its text is
		// "Send Smiley", and selectingSmiley is set; any other popup on this screen does not
		// count.
		if (ScreenManager.getDialog() != null && ScreenManager.getDialog().screen == this && ScreenManager.getDialog().getText().equals("Send Smiley") && selectingSmiley) return true;
		return false;
	}

	private synchronized void buildMenu() {
		setLeftMenu(null);
		setRightMenu(null);

		// While a smiley is being picked, the soft keys become select and cancel and no menu is
		// attached.
		if (isSmileyMode()) {
			leftCommand = ScreenManager.getCommand(ScreenManager.C_SELECT);
			rightCommand = ScreenManager.getCommand(ScreenManager.C_CANCEL);
			return;
		}

		Vector items = new Vector();
		// The "offline message" pseudo-contact only gets Close Chat.
		if (!contactName.equals("offline message")) {
			items.addElement(new MenuItem("Send Message"));
			// Buzz and the history entries are left out for direct connections.
			if (!direct) {
				items.addElement(new MenuItem("Send Buzz"));
			}

			items.addElement(new MenuItem("Send Smiley"));
			if (!direct && Yamee.settings.chatHistory) {
				if (historyVisible) {
					items.addElement(new MenuItem("Hide Chat History"));
				} else {
					items.addElement(new MenuItem("Show Chat History"));
				}
				items.addElement(new MenuItem("Delete History"));
			}
		}
		items.addElement(new MenuItem("Close Chat"));
		setLeftMenu(new Menu("Menu", items, this));
		rightCommand = ScreenManager.getCommand(ScreenManager.C_BACK);
	}

	public final void setContact(String contactName, boolean direct) {
		// Don't allow empty names
		if (!UiUtils.isBlank(contactName)) {
			super.title = contactName;
			this.contactName = contactName;
		}
		// direct and the menu are updated even when the name is blank and therefore kept.
		this.direct = direct;
		buildMenu();
	}

	public final void setConnection(Connection con) {
		connection = con;
		// The menu is not rebuilt here, so it shows the direct state only after the next buildMenu
		// call.
		direct = true;
	}

	public final void appendMessage(String handle, String message, boolean from_other) {
		// The buzz token is displayed as readable text but is still logged under the new wording.
		if (message.equals("<ding>")) {
			message = "BUZZ!!!";
		}

		// incoming messages get their own color
		if (from_other) {
			messageColor = Settings.incomingColor;
		} else {
			messageColor = backgroundColor;
		}

		// create a message item
		String itemName = new StringBuffer(String.valueOf(handle)).append(handle.length() > 0 ? " : " : "").append(message).toString();
		MessageItem mi = new MessageItem(itemName);
		mi.highlightColor = messageColor;
		// An empty handle marks a system line: system text colour, no highlight, and the check
		// below keeps it out of history.
		if (handle.length() == 0) {
			mi.textColor = Settings.systemTextColor;
			mi.highlightColor = backgroundColor;
		}

		// add message
		addItem(mi);
		scrollTo(mi);

		// log the new message
		if (handle.length() > 0 && message.length() > 0) {
			if (!direct) {
				if (Yamee.settings.chatHistory) {
					// Own lines are stored under this chat's contact and incoming lines under the
					// sender's handle.
					String historyKey = contactName;
					if (from_other) {
						historyKey = handle;
					}
					RmsStore.addChannel(historyKey, itemName);
				}
			}
		}
	}

	// Sets the correct navigation UI-state after a contact menu has been modified.
	public final void updateNavigation() {
		// Example: a contact at index 0 of 3 gets hasPrevious false and hasNext true; an unknown
		// contact (index -1) leaves both false.
		needsRedraw = true;
		hasPrevious = false;
		hasNext = false;

		// don't test for navigation info with invalid or pseudo contacts
		if (!UiUtils.isBlank(contactName)) {
			int myIndex = Yamee.indexOfContact(contactName);
			int total = Yamee.getContactCount();

			if (myIndex >= 0 && myIndex < total) {
				if (myIndex > 0) hasPrevious = true;
				if (myIndex < total - 1) hasNext = true;
			}
		}

		buildMenu();
	}

	public final void commandAction(Command cmd, Displayable dp) {
		try {
			// Reached from the list and from the select-key fallback in onKey; in smiley mode it
			// sends the highlighted smiley's text, otherwise it opens the message box.
			if (cmd == List.SELECT_COMMAND) {
				if (isSmileyMode()) {
					selectingSmiley = false;
					canvas.setDialogFocus(false);
					sendText(getSmileyName(PopupDialog.selection));
					return;
				}
				sendMessage();
				return;
			}

			String label = cmd.getLabel();

			// Commands are matched by label text, so these strings must equal the labels of the
			// back, cancel and select commands in use.
			if ("Назад".equals(label) || "Отмена".equals(label)) {
				// Back unwinds one layer at a time: open menu, then the smiley popup, then a
				// pending smiley flag, and only then leaves to the main screen.
				if (isMenuOpen()) {
					closeMenu();
					Yamee.getScreens().repaint();
					return;
				}
				if (ScreenManager.getDialog() != null && ScreenManager.getDialog().screen == this) {
					// close the smiley popup
					canvas.setDialogFocus(false);
					selectingSmiley = false;
					buildMenu();
					return;
				}
				if (selectingSmiley) {
					selectingSmiley = false;
					updateNavigation();
					return;
				}
				Yamee.getScreens().pushScreen(ScreenManager.MAIN);
				return;
			} else if ("Выбрать".equals(label)) {
				if (isSmileyMode()) {
					canvas.setDialogFocus(false);
					sendText(getSmileyName(PopupDialog.selection));
				}
				// The flag is cleared even when smiley mode was not active, so a stale pick does
				// not linger.
				selectingSmiley = false;
				return;
			}
			super.commandAction(cmd, dp);
		} catch (OutOfMemoryError oome) {
			UiUtils.clearCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void onKey(int keyCode) {
		try {
			int keyAction = KeyCodes.mapGameAction(canvas, keyCode);
			// The '*' key cycles to the next contact.
			if ((keyCode == Canvas.KEY_STAR)) {
				Yamee.nextContact();
				keyHandled = true;
				return;
			}

			// LEFT and RIGHT step through smileys in smiley mode and through neighbouring chats
			// otherwise.
			if (keyAction == Canvas.LEFT) {
				if (isSmileyMode()) {
					PopupDialog.selection--;
					// Wraps from the first smiley to the last.
					if (PopupDialog.selection < 0) PopupDialog.selection = Smileys.codes.length - 1;
				} else {
					// select previous contact
					int n = Yamee.indexOfContact(contactName);
					// Contact stepping stops at the ends instead of wrapping.
					if (n > 0) {
						Yamee.selectContact(n - 1);
					}
				}
				keyHandled = true;
				return;
			}
			if (keyAction == Canvas.RIGHT) {
				if (isSmileyMode()) {
					PopupDialog.selection++;
					if (PopupDialog.selection > Smileys.codes.length - 1) PopupDialog.selection = 0;
				} else {
					// select next contact
					int n = Yamee.indexOfContact(contactName);
					if (n < Yamee.getContactCount() - 1) {
						Yamee.selectContact(n + 1);
					}
				}
				keyHandled = true;
				return;
			}

			if (keyAction == Canvas.UP && isSmileyMode()) {
				// Moves 8 entries at a time; example: selection 3 minus 8 is -5, which wraps to
				// the last entry rather than to the same column.
				PopupDialog.selection -= 8;
				if (PopupDialog.selection < 0) PopupDialog.selection = Smileys.codes.length - 1;
				keyHandled = true;
				return;
			}
			if (keyAction == Canvas.DOWN && isSmileyMode()) {
				PopupDialog.selection += 8;
				if (PopupDialog.selection > Smileys.codes.length - 1) PopupDialog.selection = 0;
				keyHandled = true;
				return;
			}

			// key already handled? don't pass it on
			if (keyHandled) {
				return;
			}

			super.onKey(keyCode);
			// A select key that the base class did not consume takes the same path as the list
			// SELECT command.
			if (!keyHandled && KeyCodes.isSelectKey(canvas, keyCode)) {
				commandListener.commandAction(List.SELECT_COMMAND, canvas);
				keyHandled = true;
			}
		} catch (OutOfMemoryError oome) {
			UiUtils.clearCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void onMenuSelect(Menu menu, MenuItem item) {
		if (item.label.equals("Send Buzz")) {
			sendBuzz();
		} else if (item.label.equals("Send Message")) {
			sendMessage();
		} else if (item.label.equals("Send Smiley")) {
			selectingSmiley = true;
			// The "Send Smiley" text given here is what isSmileyMode checks, so the two strings
			// must stay equal.
			PopupDialog smileyPopup = new PopupDialog(this, "Send Smiley", loadSmileySheet(), ScreenManager.getCommand(ScreenManager.C_SELECT), ScreenManager.getCommand(ScreenManager.C_CANCEL), this);
			Yamee.getScreens().setDialog(smileyPopup);
		} else if (item.label.equals("Show Chat History")) {
			showHistory();
		} else if (item.label.equals("Hide Chat History")) {
			hideHistory();
		} else if (item.label.equals("Delete History")) {
			// The cached array is cleared first, so a later Show renders "-- No History --"
			// instead of the deleted lines.
			history = null;
			hideHistory();
			RmsStore.removeChannel(contactName);
		} else if (item.label.equals("Close Chat")) {
			disconnect();
			// After removal, currentIndex picks the chat to show next; with no chats left it
			// returns to the main screen.
			Yamee.removeContact(contactName);
			// if other chats are left, switch to the current one
			if (Yamee.getContactCount() > 0) {
				Yamee.selectContact(Yamee.currentIndex);
			} else {
				Yamee.getScreens().pushScreen(ScreenManager.MAIN);
			}
		}
	}

	private void disconnect() {
		// Only direct chats that have both connections are closed; caught errors are printed and
		// the chat is still reset to non-direct.
		if (direct && connection != null && Yamee.session.connection != null) {
			try {
				Yamee.session.connection.closeConnection(connection);
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			} catch (AppException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			direct = false;
			connection = null;
		}
	}

	private void hideHistory() {
		if (!historyVisible) return;

		historyVisible = false;

		// Locking items keeps the size and indices stable while the markers are scanned and the
		// block is removed.
		synchronized (items) {
			int itemCount = items.size();
			for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
				Item item = getItem(itemIndex);
				// The first marker found bounds the history block at the top, and its index is
				// passed to removeItems as the end of the range.
				if (item.label.equals("-- End History --") || item.label.equals("-- No History --") || item.label.equals("loading..")) {
					removeItems(0, itemIndex);
					break;
				}
			}
		}
		buildMenu();
	}

	private void showHistory() {
		if (historyVisible) return;
		// Set before rendering so that a loader thread still running sees it and draws the history
		// itself when it ends.
		historyVisible = true;
		buildMenu();

		// only go refresh history if not loading
		if (!historyLoading) {
			// Clears a leftover loading marker before drawing from the cached array.
			if (getItem(0) != null && getItem(0).label.equals("loading..")) removeItem(0);
			// add history if already loaded
			int hlen = history != null ? history.length : 0;
			for (int i = 0; i < hlen; i++) {
				String item = history[i];
				Item msgItem = new MessageItem(item);
				insertItem(msgItem, 0);
			}
			if (hlen == 0) {
				insertItem(new MessageItem("-- No History --", Settings.systemTextColor, Graphics.HCENTER), 0);
			} else {
				insertItem(new MessageItem("-- End History --", Settings.systemTextColor, Graphics.HCENTER), hlen);
			}
			return;
		}

		// put a loading marker on top unless one is already there
		Item loadingItem = getItem(0);
		if (loadingItem != null && (loadingItem == null || loadingItem.label.equals("loading.."))) return;
		insertItem(new MessageItem("loading..", Settings.systemTextColor, Graphics.HCENTER), 0);
	}

	private void sendBuzz() {
		// A buzz needs a named contact on the session connection.
		if (direct || UiUtils.isBlank(contactName)) return;
		try {
			// The local echo comes first, so it stays in the list even if sendBuzz then throws.
			Yamee.receiveMessage(contactName, Yamee.session.connection.login, "<ding>", false);
			Yamee.session.connection.sendBuzz(contactName);
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void sendMessage() {
		// A direct chat routes the input box's text to the connection set by setConnection.
		if (direct && connection != null) {
			ChatInputBox dialog = new ChatInputBox(new StringBuffer("Send to ").append(contactName).toString(), contactName, null);
			dialog.handler = connection;
			dialog.show();
			return;
		}
		String[] contacts = new String[1];
		contacts[0] = contactName;
		// The offline pseudo-contact cannot be messaged.
		if (contacts.length > 0 && !contactName.equals("offline message")) {
			ChatInputBox dialog = new ChatInputBox(new StringBuffer("Send to ").append(contactName).toString(), contactName, contacts);
			dialog.show();
		}
	}

	private void sendText(String text) {
		try {
			if (connection == null) {
				if (!UiUtils.isBlank(contactName)) {
					if (Yamee.session.connection != null) {
						Yamee.session.connection.sendMessage(contactName, text);
					}
					// The local echo uses the own login, or "sender" when there is no session
					// connection, in which case nothing was sent.
					Yamee.receiveMessage(contactName, Yamee.session.connection != null ? Yamee.session.connection.login : "sender", text, false);
				}
			} else {
				if (connection == null) return;
				// A direct chat uses the shared session to write to its own connection.
				Yamee.session.connection.sendDirect(connection, text);
				Yamee.receiveMessage(contactName, Yamee.session.connection.login, text, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void refreshContact() {
		// The offline pseudo-contact gets a header with empty info.
		if (contactName.equals("offline message")) {
			canvas.addMessage("offline message", "");
			canvas.repaint();
			return;
		}

		if (Yamee.session.connection == null) {
			return;
		}

		Contact con = Yamee.session.connection.getContact(contactName);
		if (con != null) {
			// Show the status text, or the name of the status code when no status text is set.
			String info = UiUtils.isBlank(con.statusText)?
					ChatSession.statusName(con.status) : con.statusText;
			canvas.addMessage(new StringBuffer(String.valueOf(con.name)).append(" :").toString(), info);
			canvas.repaint();
		} else if (direct && connection != null){
			canvas.addMessage(contactName, "");
			canvas.repaint();
		} else {
			canvas.addMessage("Not in contact list", "");
			canvas.repaint();
		}
	}

	private static Image loadSmileySheet() {
		// Loaded once and cached in the static field; after a failed load null is returned and the
		// next call tries again.
		if (smileySheet == null) {
			try {
				smileySheet = Image.createImage("/ss.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return smileySheet;
	}

	private static String getSmileyName(int smileyIndex) {
		return Smileys.codes[smileyIndex][0]; // the first column holds the smiley text
	}

	public static Image getSmileyIcon(int receivedSmiley) {
		Image result = null;
		// Cells are 16×16 pixels, eight per row: smiley 10 comes from x 32, y 16.
		int smileyX = (receivedSmiley % 8) * 16;
		int smileyY = (receivedSmiley / 8) * 16;
		try {
			result = Image.createImage(loadSmileySheet(), smileyX, smileyY, 16, 16, Sprite.TRANS_NONE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * These static accessors let the loader thread read and set the private history state.
	 */
	public static void setHistoryLoading(ChatScreen chat, boolean b) {
		chat.historyLoading = b;
	}

	public static void setHistory(ChatScreen chat, String[] ch) {
		chat.history = ch;
	}

	public static boolean isHistoryVisible(ChatScreen chat) {
		return chat.historyVisible;
	}

	public static String[] getHistory(ChatScreen chat) {
		return chat.history;
	}

	public static void setHistoryVisible(ChatScreen chat, boolean b) {
		chat.historyVisible = b;
	}

	public static void rebuildMenu(ChatScreen chat) {
		chat.buildMenu();
	}
}
