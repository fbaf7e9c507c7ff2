package unnamed;

/**
 * A conference room and its name.
 */
public final class Connection {
    public String name;
    // Set once this user is a member of the room, cleared when it leaves.
    public boolean joined;

    /**
     * A room starts out not joined; only its name is given.
     */
    public Connection(String name) {
        this.name = name;
    }
}
