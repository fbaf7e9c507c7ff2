package unnamed;

import java.io.IOException;

/**
 * A packet that cannot go out, e.g. with no recipient or a body too long for the header.
 */
public class SendException extends IOException {
    /**
     * Carries only the message text; no cause exception is attached.
     */
    public SendException(String message) {
        super(message);
    }
}
