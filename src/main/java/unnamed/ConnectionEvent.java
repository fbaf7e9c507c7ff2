package unnamed;

/**
 * A packet the session could not handle; the session goes on with the next one.
 */
public final class ConnectionEvent extends FriendRequest {
    public Exception exception;

    public ConnectionEvent(Object source, String to, Exception exception) {
        // The exception's toString is the text shown after "Ошибка:"; there is no sender.
        super(source, null, to, exception.toString());
        this.exception = exception;
    }
}
