/*
 * Holds one roster entry: name, numeric status, status text, online and away flags, and a count of
 * unread messages. The loaders parse protocol string fields and pass them through init, which
 * decides whether the previous status text and online state survive.
 */
package unnamed;

public final class Contact {
	public String name;
	public long status;
	public String statusText;
	public boolean online;
	// busy/away flag of the last status packet
	public boolean away;
	private int unreadCount = 0;

	private Contact(String name, long status, boolean blocked, boolean pending) {
		init(name, status, blocked, pending);
	}

	public Contact(String name) {
		// New contacts start with the messenger's offline status code.
		this(name, MessengerSession.OFFLINE, false, false);
	}

	public final void setStatus(String statusText, String onlineFlag) {
		this.statusText = statusText;
		// Only a first character of '1' means online, so onlineFlag must not be empty.
		online = onlineFlag.charAt(0) == '1';
	}

	public final void addUnread(int unreadCount) {
		// Adds to the running count rather than replacing it.
		this.unreadCount += unreadCount;
	}

	public final void loadFromFlags(String name, String status, String flagStr) {
		// Bit 1 means pending and bit 2 means blocked: "3" sets both, and a null string sets
		// neither.
		int flags = flagStr == null ? 0 : Integer.parseInt(flagStr);
		init(name, Long.parseLong(status), (flags & 2) > 0, (flags & 1) > 0);
	}

	public final void loadFromStrings(String name, String status, String blocked, String pending) {
		// A null string or any first character other than '1' reads as false.
		init(name, Long.parseLong(status), blocked != null && blocked.charAt(0) == '1', pending != null && pending.charAt(0) == '1');
	}

	private void init(String name, long status, boolean blocked, boolean pending) {
		this.name = name;
		this.status = status;
		// A status of 99 keeps the current status text and online state; any other value resets
		// them.
		if (this.status != 99L) {
			statusText = null;
			online = false;
		}
	}
}
