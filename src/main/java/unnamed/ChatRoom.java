/*
 * Extends the base event with a room connection and, through the second constructor, an array of
 * users; toString adds the room and, only when users are set, their count.
 */
package unnamed;

public final class ChatRoom extends FriendRequest {
  public Connection room;
  private Contact[] users;

  public ChatRoom(Object source, String from, String to, String text, Connection room) {
    super(source, from, to, text);
    this.room = room;
  }

  public ChatRoom(Object source, String from, String to, String text, Connection room, Contact[] users) {
    this(source, from, to, text, room);
    this.users = users;
  }

  public final String toString() {
    return this.users != null ? super.toString() + " room:" + this.room + " users(size):" + this.users.length
      : super.toString() + " room:" + this.room;
  }
}
