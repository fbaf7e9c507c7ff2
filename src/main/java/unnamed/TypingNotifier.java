package unnamed;

import java.io.IOException;

/**
 * Background loop that ends a typing notice after a period with no typing.
 */
public final class TypingNotifier implements Runnable {
  /**
   * Volatile so that a stop set from another thread ends this loop.
   */
  public volatile boolean stopped;
  private long lastTypingTime;
  private int typingTimeout;
  private boolean typingSent;
  private String fromId;
  private String toId;
  public MessengerSession owner;

  // Ends the typing notice once no typing happened for longer than the timeout.
  public final void run() {
    while(!this.stopped) {
      try {
        // Polling once a second means the notice can end up to a second after the timeout passes.
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
      }

      // The end notice is sent only in session state 2; in other states the flag stays set until a
      // later check or flushTyping.
      if (MessengerSession.getState(this.owner) == 2 && this.typingSent && System.currentTimeMillis() - this.lastTypingTime > this.typingTimeout) {
        try {
          this.owner.sendNotification(this.fromId, this.toId, false, " ", "TYPING");
        } catch (IOException e) {
        }

        // Cleared even when the send threw, so a failed end notice is never retried.
        this.typingSent = false;
      }
    }

  }

  /**
   * Sends the typing notice to toId (once until it ends) and arms the end notice for when no new
   * typing follows within typingTimeout milliseconds.
   */
  public final void startTyping(String fromId, String toId, int typingTimeout) {
    // A new recipient gets the old one's end notice first, since fromId and toId are overwritten
    // below and the old recipient would otherwise never get it.
    if (this.typingSent && !toId.equals(this.toId)) {
      flushTyping();
    }

    this.fromId = fromId;
    this.toId = toId;
    this.typingTimeout = typingTimeout;
    this.lastTypingTime = System.currentTimeMillis();
    if (!this.typingSent) {
      try {
        this.owner.sendNotification(fromId, toId, true, " ", "TYPING");
        // Set only after a successful send, so a failed send is tried again on the next call.
        this.typingSent = true;
      } catch (IOException e) {
      }
    }

  }

  /**
   * Sends the end of typing notice at once, for example before a message goes out.
   */
  public final void flushTyping() {
    if (this.typingSent) {
      try {
        this.owner.sendNotification(this.fromId, this.toId, false, " ", "TYPING");
      } catch (IOException e) {
      }

      this.typingSent = false;
    }

  }
}
