package unnamed;

/**
 * The server's confirmation that a contact was put into a group of the list.
 */
public final class ContactAddedEvent extends FriendRequest {
    public String group;

    public ContactAddedEvent(Object source, String contact, String group) {
        // The contact is the sender, so getName returns it; there is no recipient or text.
        super(source, contact, null, null);
        this.group = group;
    }
}
