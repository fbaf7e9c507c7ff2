package unnamed;

/**
 * A notice from another user, e.g. type "TYPING": active while that user writes a message.
 */
public final class Notification extends FriendRequest {
    public String type;
    public boolean active;

    public Notification(Object source, String from, String to, String text, String type, boolean active) {
        // from, to and text go to FriendRequest; type and active are kept only here.
        super(source, from, to, text);
        this.type = type;
        this.active = active;
    }
}
