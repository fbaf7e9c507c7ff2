/*
 * Declares the callbacks that a MessengerSession's events are delivered to; ChatSession implements
 * them and turns each one into screen updates.
 */
package unnamed;

/**
 * Receives the events of a MessengerSession; EventDispatcher calls one method per event.
 */
public interface LogonHandler {
    void contactLoggedOff(FriendRequest event);

    void statusChanged();

    void messageReceived(FriendRequest event);

    void mailReceived(EmailMessage event);

    void contactRequestReceived(FriendRequest event);

    void conferenceInvited(ChatRoom event);

    void conferenceJoined(ChatRoom event);

    void conferenceDeclined(ChatRoom event);

    void conferenceLeft(ChatRoom event);

    void conferenceMessageReceived(ChatRoom event);

    void notificationReceived(Notification event);

    void contactListReceived();

    void contactAdded(ContactAddedEvent event);

    void contactRemoved();

    void contactUpdated(FriendRequest event);

    /**
     * A packet could not be handled; the session goes on with the next one.
     */
    void connectionEventReceived(ConnectionEvent event);

    void connectionClosed(FriendRequest event);

    /**
     * Like connectionClosed, this ends the session; ChatSession acts only if the event comes from
     * its current session.
     */
    void connectionFailed(FriendRequest event);
}
