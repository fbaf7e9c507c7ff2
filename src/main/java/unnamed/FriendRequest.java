package unnamed;

/**
 * Base session event: who it is from, who it is for and its text. A friend request is the plain
 * form; messages, conference, mail and notice events extend it.
 */
public class FriendRequest {
    /**
     * The session that raised the event; signedOut compares it with the current session.
     */
    public Object source;
    public String from;
    public String to;
    public String text;
    // Set on a message the server kept while this user was signed out.
    public boolean offline;

    public FriendRequest() {
    }

    public FriendRequest(Object source, String from, String to, String text) {
        this.source = source;
        this.from = from;
        this.to = to;
        this.text = text;
    }

    /**
     * The sender, which the handlers use as the contact name.
     */
    public final String getName() {
        return this.from;
    }

    public String toString() {
        return "from:" + this.from + " to:" + this.to + " text:" + this.text;
    }
}
