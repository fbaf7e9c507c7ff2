package unnamed;

/**
 * A conference room; login is the room name.
 */
public final class Connection {
    public String login;
    // Set once this user is a member of the room, cleared when it leaves.
    public boolean joined;

    public Connection(String login) {
        this.login = login;
    }
}
