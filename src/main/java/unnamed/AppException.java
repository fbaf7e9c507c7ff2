package unnamed;

/**
 * The request was refused: a wrong sign-in, or a room or request this session does not hold.
 */
public class AppException extends Exception {
    /**
     * The message is shown to the user as it stands, as the sign-in error notice.
     */
    public AppException(String message) {
        super(message);
    }
}
