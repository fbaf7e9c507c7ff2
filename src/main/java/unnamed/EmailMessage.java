/*
 * Adds a mail id, an address and a subject to the base event; toString appends all three.
 */
package unnamed;

public final class EmailMessage extends FriendRequest {
  public int mailId;
  public String address;
  public String subject;

  public EmailMessage(Object source, String mailId) {
    super();
    // Integer.parseInt throws NumberFormatException on text that is not a decimal integer, so such
    // an event is never built.
    this.mailId = Integer.parseInt(mailId);
  }

  public EmailMessage(Object source, String to, String address, String subject) {
    super(source, null, to, null);
    this.mailId = 0;
    this.address = address;
    this.subject = subject;
  }

  public final String toString() {
    return super.toString() + " mail:" + this.mailId + " addr:" + this.address + " subject:" + this.subject;
  }
}
