/*
 * Delivers one received event to the session's listener on a thread of its own: dispatch stores
 * the event and its service code, then starts the thread, and run hands the event to the listener
 * method matching that code. Handlers stay in sequence through the previous thread, which run
 * joins before it dispatches.
 */
package unnamed;

public final class EventDispatcher extends Thread {
  public int type;
  public FriendRequest message;
  public final MessengerSession owner;
  // The event handed out before this one: its handler ends before this one's starts.
  public Thread previous;

  public EventDispatcher(MessengerSession owner) {
    this.owner = owner;
  }

  public final void dispatch(FriendRequest message, int type) {
    this.message = message;
    this.type = type;
    start();
  }

  /**
   * The thread is started only while the session has a listener; otherwise it never runs, and a
   * later event that joins it returns at once, since join waits only on a live thread.
   */
  public final void start() {
    if (MessengerSession.getListener(this.owner) != null) {
      super.start();
    }

  }

  // Forwards the received event to the listener by its service code.
  public final void run() {
    if (this.previous != null) {
      try {
        // An interrupt during this wait is swallowed, and this handler then goes ahead without
        // waiting further.
        this.previous.join();
      } catch (InterruptedException e) {
      }
      // Dropped so the finished thread is no longer referenced.
      this.previous = null;
    }
    // Checked again because the listener may be gone by the time the previous handler has
    // finished.
    if (MessengerSession.getListener(this.owner) == null) {
      return;
    }

    LogonHandler listener = MessengerSession.getListener(this.owner);

    try {
      // Any code not listed, like 3842, does nothing; the casts throw ClassCastException on a
      // mismatched event, and that, like any handler exception, is only printed.
      switch (this.type) {
        case 2:
          listener.contactLoggedOff(this.message);
          return;
        case 3:
          listener.statusChanged();
          return;
        case 6:
          listener.messageReceived(this.message);
          return;
        case 11:
          listener.mailReceived((EmailMessage)this.message);
          return;
        case 15:
          listener.contactRequestReceived(this.message);
          return;
        case 24:
          listener.conferenceInvited((ChatRoom)this.message);
          return;
        case 25:
          listener.conferenceJoined((ChatRoom)this.message);
          return;
        case 26:
          listener.conferenceDeclined((ChatRoom)this.message);
          return;
        case 27:
          listener.conferenceLeft((ChatRoom)this.message);
          return;
        case 29:
          listener.conferenceMessageReceived((ChatRoom)this.message);
          return;
        case 75:
          listener.notificationReceived((Notification)this.message);
          return;
        case 85:
          listener.contactListReceived();
          return;
        case 131:
          listener.contactAdded((ContactAddedEvent)this.message);
          return;
        case 132:
          listener.contactRemoved();
          return;
        case 134:
          listener.contactUpdated(this.message);
          return;
        case 3840:
          listener.connectionEventReceived((ConnectionEvent)this.message);
          return;
        case 3841:
          listener.connectionClosed(this.message);
          return;
        case 3842:
          return;
        case 3843:
          listener.connectionFailed(this.message);
          return;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
}
