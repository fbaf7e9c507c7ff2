/*
 * Acts as a second account's LogonHandler, so tests can work the other side of a conversation
 * through session. Every callback appends a {kind, event} pair to events. Because the session
 * calls these from its own threads while a test reads, both writer and readers lock the vector.
 * await polls that log for a matching event, and tests clear it between runs.
 */
package unnamed;

import java.util.Vector;

/** Another user: a MessengerSession of a second account that records its events. */
public final class Peer implements LogonHandler {
    public MessengerSession session;
    /**
     * Holds Object[] pairs of a kind string and the event, which is null for statusChanged,
     * contactListReceived and contactRemoved.
     */
    public final Vector events = new Vector();

    /** Waits for an event of that kind whose text (from, to, text) contains every part. */
    public FriendRequest await(String kind, String... parts) throws InterruptedException {
        // Polls every 20 ms for up to 5 seconds, scanning the whole log each pass.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            synchronized (events) {
                for (Object o : events) {
                    Object[] e = (Object[]) o;
                    FriendRequest r = (FriendRequest) e[1];
                    // A null event has empty text, so it matches only when no parts are given. For
                    // example, await("request", "carol") returns the first "request" event whose
                    // from, to or text contains "carol".
                    String all = r == null ? "" : r.from + " " + r.to + " " + r.text;
                    boolean match = e[0].equals(kind);
                    // Every part must appear; the first match in arrival order is returned.
                    for (String p : parts) match &= all.contains(p);
                    if (match) return r;
                }
            }
            Thread.sleep(20);
        }
        // The message gives the log's size to show whether anything arrived at all.
        throw new AssertionError("no " + kind + " event with " + String.join(", ", parts) + " in " + events.size() + " events");
    }

    private void add(String kind, FriendRequest event) {
        synchronized (events) {
            events.addElement(new Object[] {kind, event});
        }
    }

    public void contactLoggedOff(FriendRequest e) { add("loggedOff", e); }
    public void statusChanged() { add("status", null); }
    public void messageReceived(FriendRequest e) { add("message", e); }
    public void mailReceived(EmailMessage e) { add("mail", e); }
    public void contactRequestReceived(FriendRequest e) { add("request", e); }
    public void conferenceInvited(ChatRoom e) { add("invited", e); }
    public void conferenceJoined(ChatRoom e) { add("joined", e); }
    public void conferenceDeclined(ChatRoom e) { add("declined", e); }
    public void conferenceLeft(ChatRoom e) { add("left", e); }
    public void conferenceMessageReceived(ChatRoom e) { add("confMessage", e); }
    public void notificationReceived(Notification e) { add("notify", e); }
    public void contactListReceived() { add("list", null); }
    public void contactAdded(ContactAddedEvent e) { add("added", e); }
    public void contactRemoved() { add("removed", null); }
    public void contactUpdated(FriendRequest e) { add("updated", e); }
    public void connectionEventReceived(ConnectionEvent e) { add("event", e); }
    public void connectionClosed(FriendRequest e) { add("closed", e); }
    public void connectionFailed(FriendRequest e) { add("failed", e); }
}
