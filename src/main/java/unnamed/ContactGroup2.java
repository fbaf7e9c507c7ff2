package unnamed;

/**
 * The server's confirmation that a contact was put into a group of the list.
 */
public final class ContactGroup2 extends FriendRequest {
    public String group;

    public ContactGroup2(Object source, String contact, String group) {
        super(source, contact, null, null);
        this.group = group;
    }
}
