package unnamed;

import java.util.Vector;

/**
 * A group of the contact list with its Contact objects in list order.
 */
public final class ContactGroup {
    public String name;
    public boolean expanded = true;
    private Vector contacts = new Vector();

    public ContactGroup(String name) {
        this.name = name;
    }

    /**
     * The group's own vector, not a copy: changes to it change the group.
     */
    public final Vector getContacts() {
        return this.contacts;
    }

    /**
     * Position of the contact with that ID in the group, -1 when it is not there.
     */
    public final int indexOfContact(String name) {
        int count = this.contacts.size();
        for (int i = 0; i < count; i++) {
            // Exact, case-sensitive match; the first one wins, and a null ID never matches.
            if (((Contact) this.contacts.elementAt(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
