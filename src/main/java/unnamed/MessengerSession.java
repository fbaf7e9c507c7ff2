package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * One sign-in to the pager server (YMSG packets over a socket connection). logon signs in,
 * start runs the reader that keeps the contact list and rooms up to date and hands every event
 * to the listener through EventDispatcher; logoff, close and stop end the session.
 * No anonymous classes here: javac would name them MessengerSession$1, $2, $3..., and $3 and $4
 * are classes of their own.
 */
public final class MessengerSession implements Runnable {
    private static final int VERSION = 0x000F;
    /**
     * The status stored on a contact when its logoff packet arrives.
     */
    static final long OFFLINE = 0x5A55AA56L;
    // Idle time after which the typing notice ends on its own.
    private static final int TYPING_TIMEOUT = 30000;

    public String login;
    private final String server;
    private LogonHandler listener;
    // 0 new, 1 signing in, 2 signed in, 3 ended
    private int state;
    private SocketConnection socket;
    private DataInputStream in;
    private OutputStream out;
    private int sessionId;
    // service and status of the packet readPacket returned last
    private int packetService;
    private long packetStatus;
    private ContactGroup[] groups = new ContactGroup[0];
    // every known contact by ID, one object even when it is listed in several groups
    private Hashtable contacts = new Hashtable();
    // conference rooms by name
    private Hashtable rooms = new Hashtable();
    private TypingNotifier typing;
    // the event handed out last
    private EventDispatcher lastEvent;

    /**
     * server is "host:port"; listener gets the events (may be null).
     */
    public MessengerSession(String server, LogonHandler listener) {
        this.server = server;
        this.listener = listener;
    }

    public static LogonHandler getListener(MessengerSession session) {
        return session.listener;
    }

    public static int getState(MessengerSession session) {
        return session.state;
    }

    /**
     * Connects and signs in; returns once the server has sent the contact list and accepted the
     * logon. A refused ID or password throws AppException, a missing server IOException.
     */
    public final void logon(String id, String password, boolean invisible) throws AppException, IOException {
        // A session signs in only once; a refused or ended session stays in state 3 and cannot be
        // reused.
        if (this.state != 0) {
            throw new IllegalStateException("session already used");
        }
        this.login = id;
        // Set before connecting; handlePacket ends the sign-in only while the state is 1.
        this.state = 1;
        boolean signedIn = false;
        try {
            this.socket = (SocketConnection) Connector.open("socket://" + this.server);
            this.in = this.socket.openDataInputStream();
            this.out = this.socket.openOutputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            put(body, 0, id);
            put(body, 1, id);
            put(body, 6, password);
            // Status 12 signs in invisible, the same value setStatus uses for invisible.
            send(84, invisible ? 12 : 0, body);
            // The own LOGON that follows the list ends the sign-in (state 2).
            while (this.state == 1) {
                String[] fields = readPacket();
                // During sign-in, any reply of service 84 is a refusal; key 66 carries its code.
                if (this.packetService == 84) {
                    String code = value(fields, 66);
                    if ("13".equals(code)) {
                        throw new AppException("Неверный пароль");
                    }
                    if ("3".equals(code)) {
                        throw new AppException("Неизвестный Yahoo ID");
                    }
                    // Any other code is shown as it stands; a missing key 66 shows as "null".
                    throw new AppException("Вход отклонён: " + code);
                }
                // Packets that come before the own LOGON, such as the list, are handled here, so
                // the contacts are ready when logon returns.
                handlePacket(fields);
            }
            // A close from another thread can end the loop with state 3, which does not count as
            // signed in.
            signedIn = this.state == 2;
        } finally {
            // Every way out without a sign-in, thrown or not, marks the session ended and closes
            // the socket.
            if (!signedIn) {
                this.state = 3;
                closeQuietly();
            }
        }
    }

    /**
     * Starts the reader and the typing notifier of a signed-in session. The packets the server
     * sends after the logon (offline messages, friend requests, mail) wait until then.
     */
    public final void start() {
        checkSignedIn();
        // Created only here, so sendTyping does nothing before start.
        this.typing = new TypingNotifier();
        // The owner is set before the thread starts, so the notifier never runs without it.
        this.typing.owner = this;
        new Thread(this.typing).start();
        new Thread(this).start();
    }

    // The reader: one packet at a time until the connection ends.
    public final void run() {
        // The loop ends once logoff, close or stop sets state 3. Closing the streams makes a
        // blocked read fail.
        while (this.state == 2) {
            String[] fields;
            try {
                fields = readPacket();
            } catch (IOException e) {
                // Only a session that was still signed in reports the end; logoff and close end
                // it quietly.
                if (this.state == 2) {
                    this.state = 3;
                    closeQuietly();
                    if (e instanceof EOFException) {
                        // End of stream (the server hung up) is reported as 3841; any other read
                        // error as 3843.
                        dispatch(new FriendRequest(this, null, this.login, "Сервер закрыл соединение"), 3841);
                    } else {
                        dispatch(new FriendRequest(this, null, this.login, e.toString()), 3843);
                    }
                }
                return;
            }
            try {
                handlePacket(fields);
            } catch (Exception e) {
                // A packet that fails to handle is reported as 3840, and reading goes on with the
                // next packet.
                dispatch(new ConnectionEvent(this, this.login, e), 3840);
            }
        }
    }

    /**
     * Signs out; the server then closes the connection. Does nothing when not signed in.
     */
    public final void logoff() throws IOException {
        if (this.state != 2) {
            return;
        }
        // Set before sending, so the read error caused by the server closing the connection is not
        // reported.
        this.state = 3;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(body, 0, this.login);
        send(2, 0, body);
    }

    /**
     * Closes the connection; the typing notifier ends with it.
     */
    public final void close() throws IOException {
        // Set first, so the reader, failing on the closed streams, ends without an event.
        this.state = 3;
        if (this.typing != null) {
            this.typing.stopped = true;
        }
        // All three closes are tried even if one fails; the last error is the one thrown.
        IOException error = null;
        try {
            if (this.in != null) {
                this.in.close();
            }
        } catch (IOException e) {
            error = e;
        }
        try {
            if (this.out != null) {
                this.out.close();
            }
        } catch (IOException e) {
            error = e;
        }
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
            error = e;
        }
        if (error != null) {
            throw error;
        }
    }

    /**
     * Drops the listener, so no event is delivered any more, and ends the typing notifier.
     */
    public final void stop() {
        // The socket stays open. The reader leaves its loop after the next packet or read error,
        // because the state is no longer 2.
        this.state = 3;
        this.listener = null;
        if (this.typing != null) {
            this.typing.stopped = true;
        }
    }

    public final ContactGroup[] getGroups() {
        // A list change replaces this array rather than resizing it, but the groups inside it can
        // still change.
        return this.groups;
    }

    /**
     * The contact with that ID, or null when the list does not hold it.
     */
    public final Contact getContact(String name) {
        return name == null ? null : (Contact) this.contacts.get(name);
    }

    /**
     * A standard status (0 available ... 9, 12 invisible, 999 idle).
     */
    public final void setStatus(long status) throws IOException {
        checkSignedIn();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(body, 10, String.valueOf(status));
        // Key 47 is "1" for statuses 1 to 9 and "0" for all others, including 0, 12 and 999.
        put(body, 47, status >= 1L && status <= 9L ? "1" : "0");
        send(3, 0, body);
    }

    /**
     * A custom status message; busy marks it as busy/away.
     */
    public final void setStatusMessage(String text, boolean busy) throws IOException {
        checkSignedIn();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Status 99 marks a custom message carried in key 19.
        put(body, 10, "99");
        put(body, 19, text);
        put(body, 47, busy ? "1" : "0");
        send(3, 0, body);
    }

    /**
     * The end-of-typing notice to this contact, if one is due, goes out before the message.
     */
    public final void sendMessage(String to, String text) throws IOException {
        checkSignedIn();
        if (to == null || to.trim().length() == 0) {
            throw new SendException("no recipient");
        }
        if (this.typing != null) {
            // Flushed before the message, so the end-of-typing notice reaches the contact first.
            this.typing.flushTyping();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(body, 1, this.login);
        put(body, 5, to);
        put(body, 14, text);
        put(body, 97, "1");
        send(6, 0, body);
    }

    public final void sendBuzz(String to) throws IOException {
        // A buzz is an ordinary message with the text "<ding>", so it also ends the typing notice.
        sendMessage(to, "<ding>");
    }

    /**
     * Tells the contact that a message to it is being written; the notice ends when the message
     * goes out or after a while without one.
     */
    public final void sendTyping(String to) {
        // Unlike the other senders, this one throws nothing: when not signed in, before start, or
        // with no recipient it is ignored.
        if (this.state == 2 && this.typing != null && to != null) {
            this.typing.startTyping(this.login, to, TYPING_TIMEOUT);
        }
    }

    public final void sendNotification(String from, String to, boolean active, String text, String type) throws IOException {
        checkSignedIn();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(body, 4, from);
        put(body, 5, to);
        put(body, 49, type);
        put(body, 13, active ? "1" : "0");
        put(body, 14, text);
        send(75, 0, body);
    }

    /**
     * Adds the contact to the group; the list changes when the server confirms it.
     */
    public final void addContact(String name, String group) throws IOException {
        checkSignedIn();
        if (name == null || name.trim().length() == 0) {
            throw new SendException("no contact");
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(body, 1, this.login);
        put(body, 7, name);
        put(body, 65, group);
        put(body, 14, "");
        send(131, 0, body);
    }

    public final void removeContact(String name, String group) throws IOException {
        checkSignedIn();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(body, 1, this.login);
        put(body, 7, name);
        put(body, 65, group);
        send(132, 0, body);
    }

    /**
     * Moves the contact from the group that holds it now into the given one; the server answers
     * with the new list.
     */
    public final void moveContact(String name, String group) throws IOException {
        checkSignedIn();
        // The target group is also the old group when no group lists the contact; if several
        // groups list it, the first one wins.
        String oldGroup = group;
        ContactGroup[] list = this.groups;
        for (int i = 0; i < list.length; i++) {
            if (list[i].indexOfContact(name) >= 0) {
                oldGroup = list[i].name;
                break;
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(body, 1, this.login);
        put(body, 7, name);
        put(body, 224, oldGroup);
        put(body, 264, group);
        send(231, 0, body);
    }

    public final void declineFriendRequest(FriendRequest request, String text) throws AppException, IOException {
        checkSignedIn();
        // The request must name a sender and be addressed to this login or to nobody.
        if (request == null || request.from == null || (request.to != null && !request.to.equals(this.login))) {
            throw new AppException("request not for " + this.login);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(body, 1, this.login);
        put(body, 7, request.from);
        put(body, 14, text);
        send(134, 0, body);
    }

    /**
     * Opens a new room named <login>-<number> with this user as its member and invites the
     * others; the listener gets a conferenceJoined event for this user.
     */
    public final void inviteAll(String[] names, String text) throws IOException {
        checkSignedIn();
        if (names == null || names.length == 0) {
            throw new SendException("no invitees");
        }
        // The name comes from the clock, so two invites in the same millisecond share a name, and
        // the second replaces the first in rooms.
        Connection room = new Connection(this.login + "-" + System.currentTimeMillis());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(body, 1, this.login);
        put(body, 50, this.login);
        put(body, 57, room.name);
        for (int i = 0; i < names.length; i++) {
            put(body, 52, names[i]);
        }
        put(body, 58, text);
        send(24, 0, body);
        // Marked joined and registered locally as soon as the packet is sent, without waiting for
        // the server.
        room.joined = true;
        this.rooms.put(room.name, room);
        dispatch(new ChatRoom(this, this.login, this.login, text, room), 25);
    }

    /**
     * Joins a room this session was invited to.
     */
    public final void joinRoom(Connection room) throws AppException, IOException {
        checkSignedIn();
        checkRoom(room);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(body, 1, this.login);
        put(body, 57, room.name);
        send(25, 0, body);
        // Marked joined only after send returns; a failed send throws first.
        room.joined = true;
    }

    public final void declineInvite(Connection room, String text) throws AppException, IOException {
        checkSignedIn();
        checkRoom(room);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(body, 1, this.login);
        put(body, 57, room.name);
        put(body, 14, text);
        send(26, 0, body);
        // Once removed, a later mention of the name by the server creates a new Connection, which
        // this old object no longer matches.
        this.rooms.remove(room.name);
    }

    /**
     * Leaves the room.
     */
    public final void closeConnection(Connection room) throws AppException, IOException {
        checkSignedIn();
        checkRoom(room);
        if (!room.joined) {
            throw new AppException("not in room " + room.name);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(body, 1, this.login);
        put(body, 57, room.name);
        send(27, 0, body);
        room.joined = false;
        this.rooms.remove(room.name);
    }

    /**
     * A message to every other member of the room.
     */
    public final void sendDirect(Connection room, String text) throws AppException, IOException {
        checkSignedIn();
        checkRoom(room);
        if (!room.joined) {
            throw new AppException("not in room " + room.name);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(body, 1, this.login);
        put(body, 57, room.name);
        put(body, 14, text);
        send(29, 0, body);
    }

    private void checkSignedIn() {
        if (this.state != 2) {
            throw new IllegalStateException("not signed in");
        }
    }

    // The room must be one this session knows: invited to it, or a member.
    private void checkRoom(Connection room) throws AppException {
        // Identity, not name: a different Connection object with the same name is rejected.
        if (room == null || this.rooms.get(room.name) != room) {
            throw new AppException("no such room");
        }
    }

    // Each event waits for the one handed out before it, so the listener gets them in order.
    private synchronized void dispatch(FriendRequest event, int service) {
        // Synchronized so the previous/lastEvent chain stays a single line when the reader and a
        // sending thread dispatch at once.
        EventDispatcher next = new EventDispatcher(this);
        next.previous = this.lastEvent;
        this.lastEvent = next;
        next.dispatch(event, service);
    }

    private void closeQuietly() {
        try {
            close();
        } catch (IOException e) {
        }
    }

    // PACKETS

    private static void put(ByteArrayOutputStream body, int key, String value) throws IOException {
        // The key is written as decimal text. put(body, 14, "hi") writes "14", C0 80, "hi", C0 80:
        // 8 bytes. A null value becomes empty.
        byte[] k = String.valueOf(key).getBytes("UTF-8");
        byte[] v = (value == null ? "" : value).getBytes("UTF-8");
        body.write(k, 0, k.length);
        body.write(0xC0);
        body.write(0x80);
        body.write(v, 0, v.length);
        body.write(0xC0);
        body.write(0x80);
    }

    private void send(int service, long status, ByteArrayOutputStream body) throws IOException {
        // The length must fit the 16-bit length field of the header, so at most 65535 bytes.
        if (body.size() > 0xFFFF) {
            throw new SendException("packet too long");
        }
        OutputStream stream = this.out;
        if (stream == null) {
            throw new SendException("not connected");
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream(20 + body.size());
        DataOutputStream header = new DataOutputStream(packet);
        header.write(new byte[] { 'Y', 'M', 'S', 'G' });
        header.writeShort(VERSION);
        // A 20-byte header: "YMSG" (4 bytes), version (2), zero (2), length (2), service (2),
        // status (4), session ID (4).
        header.writeShort(0);
        header.writeShort(body.size());
        header.writeShort(service);
        // Only the low 32 bits of status are sent.
        header.writeInt((int) status);
        // Echoes the session ID of the last packet read; it is 0 until one has been read.
        header.writeInt(this.sessionId);
        header.write(body.toByteArray());
        header.flush();
        // The whole packet is written under the stream's lock, so packets from different threads
        // never interleave.
        synchronized (stream) {
            stream.write(packet.toByteArray());
            stream.flush();
        }
    }

    /**
     * Reads one packet; its service and status go to packetService / packetStatus and the body
     * comes back as key, value, key, value...
     */
    private String[] readPacket() throws IOException {
        byte[] header = new byte[20];
        this.in.readFully(header);
        if (header[0] != 'Y' || header[1] != 'M' || header[2] != 'S' || header[3] != 'G') {
            throw new IOException("not a YMSG packet");
        }
        // The same offsets send writes: 8-9 length, 10-11 service, 12-15 status, 16-19 session ID.
        int length = ((header[8] & 0xFF) << 8) | (header[9] & 0xFF);
        this.packetService = ((header[10] & 0xFF) << 8) | (header[11] & 0xFF);
        // The top byte is widened to long, so a status with the high bit set stays positive.
        this.packetStatus = ((long) (header[12] & 0xFF) << 24) | ((header[13] & 0xFF) << 16) | ((header[14] & 0xFF) << 8) | (header[15] & 0xFF);
        // Kept as a signed int and written back unchanged by send.
        this.sessionId = ((header[16] & 0xFF) << 24) | ((header[17] & 0xFF) << 16) | ((header[18] & 0xFF) << 8) | (header[19] & 0xFF);
        byte[] body = new byte[length];
        this.in.readFully(body);
        Vector tokens = new Vector();
        int start = 0;
        // Bytes after the last C0 80 are ignored, so a body that does not end with a separator
        // loses its last token.
        for (int i = 0; i + 1 < length; i++) {
            if (body[i] == (byte) 0xC0 && body[i + 1] == (byte) 0x80) {
                tokens.addElement(new String(body, start, i - start, "UTF-8"));
                start = i + 2;
                // Skips the 0x80 of the separator just found.
                i++;
            }
        }
        // a key without its value is dropped
        String[] fields = new String[tokens.size() & ~1];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = (String) tokens.elementAt(i);
        }
        return fields;
    }

    // The first value of the key, null when absent.
    private static String value(String[] fields, int key) {
        String k = String.valueOf(key);
        // Keys sit at even indexes. Only the first match is returned, so repeated keys such as the
        // 53 member list need their own loop.
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i].equals(k)) {
                return fields[i + 1];
            }
        }
        return null;
    }

    // EVENTS

    private void handlePacket(String[] fields) {
        switch (this.packetService) {
            case 85:
                // A missing key 87 gives an empty list: every group and contact is dropped.
                readList(value(fields, 87));
                dispatch(null, 85);
                break;
            case 1:
                // The own LOGON (key 0, the ID as the server spells it) ends the sign-in; buddies
                // follow in runs starting with 7.
                if (this.state == 1 && value(fields, 0) != null) {
                    // login takes the server's spelling of the ID from here on.
                    this.login = value(fields, 0);
                    this.state = 2;
                }
                readPresence(fields);
                dispatch(null, 3);
                break;
            case 3:
                readPresence(fields);
                dispatch(null, 3);
                break;
            case 2: {
                String buddy = value(fields, 7);
                if (buddy != null) {
                    Contact contact = getContact(buddy);
                    if (contact != null) {
                        contact.loadFromFlags(buddy, String.valueOf(OFFLINE), null);
                        contact.away = false;
                    }
                    // Dispatched even when the contact is not in the list.
                    dispatch(new FriendRequest(this, buddy, this.login, null), 2);
                } else if (this.state == 2) {
                    // This ID signed in elsewhere: the server ends this session.
                    this.state = 3;
                    closeQuietly();
                    dispatch(new FriendRequest(this, null, this.login, "Вход с другого устройства"), 3841);
                }
                break;
            }
            case 6: {
                FriendRequest message = new FriendRequest(this, value(fields, 4), value(fields, 5), value(fields, 14));
                // Header status 5 marks a message stored while this user was offline.
                message.offline = this.packetStatus == 5L;
                dispatch(message, 6);
                break;
            }
            case 11: {
                String address = value(fields, 42);
                EmailMessage mail;
                // Without key 42 the event is built from key 9 alone; with it, from the address,
                // the sender and key 18.
                if (address == null) {
                    mail = new EmailMessage(this, value(fields, 9));
                } else {
                    String sender = value(fields, 43);
                    if (sender != null && sender.length() > 0) {
                        // Sender "S" and address "a@b" give "S <a@b>"; an empty sender leaves the
                        // bare address.
                        address = sender + " <" + address + ">";
                    }
                    mail = new EmailMessage(this, this.login, address, value(fields, 18));
                }
                dispatch(mail, 11);
                break;
            }
            case 15:
                dispatch(new FriendRequest(this, value(fields, 4), value(fields, 5), value(fields, 14)), 15);
                break;
            case 24: {
                Vector members = new Vector();
                for (int i = 0; i < fields.length; i += 2) {
                    if (fields[i].equals("53")) {
                        Contact member = getContact(fields[i + 1]);
                        // Members not in the list get a new Contact, which is not added to
                        // contacts.
                        members.addElement(member != null ? member : new Contact(fields[i + 1]));
                    }
                }
                Contact[] users = new Contact[members.size()];
                members.copyInto(users);
                // room registers any room name the server mentions, so invited rooms pass
                // checkRoom.
                dispatch(new ChatRoom(this, value(fields, 50), value(fields, 1), value(fields, 58), room(value(fields, 57)), users), 24);
                break;
            }
            case 25:
                dispatch(new ChatRoom(this, value(fields, 53), value(fields, 1), null, room(value(fields, 57))), 25);
                break;
            case 26:
                dispatch(new ChatRoom(this, value(fields, 54), value(fields, 1), value(fields, 14), room(value(fields, 57))), 26);
                break;
            case 27:
                dispatch(new ChatRoom(this, value(fields, 56), value(fields, 1), null, room(value(fields, 57))), 27);
                break;
            case 29:
                dispatch(new ChatRoom(this, value(fields, 3), value(fields, 1), value(fields, 14), room(value(fields, 57))), 29);
                break;
            case 75:
                dispatch(new Notification(this, value(fields, 4), value(fields, 5), value(fields, 14), value(fields, 49), "1".equals(value(fields, 13))), 75);
                break;
            case 131:
                // Only code "0" changes the list; any other answer is dropped without an event.
                if ("0".equals(value(fields, 66))) {
                    String name = value(fields, 7);
                    String group = value(fields, 65);
                    placeContact(name, group);
                    dispatch(new ContactAddedEvent(this, name, group), 131);
                }
                break;
            case 132:
                // "2" (it was not there) leaves the list as the server has it too.
                removeFromGroup(value(fields, 7), value(fields, 65));
                dispatch(null, 132);
                break;
            case 134:
                dispatch(new FriendRequest(this, value(fields, 7), value(fields, 5), value(fields, 14)), 134);
                break;
        }
    }

    // The room of that name, created on first mention.
    private Connection room(String name) {
        Connection room = (Connection) this.rooms.get(name);
        if (room == null) {
            room = new Connection(name);
            this.rooms.put(name, room);
        }
        return room;
    }

    // The contact of that ID, created on first mention.
    private Contact contact(String name) {
        Contact contact = (Contact) this.contacts.get(name);
        if (contact == null) {
            contact = new Contact(name);
            this.contacts.put(name, contact);
        }
        return contact;
    }

    /**
     * "Group1:a,b\nGroup2:\n": a new group array in that order. Contacts keep their presence and
     * groups their expanded state.
     */
    private synchronized void readList(String list) {
        Vector newGroups = new Vector();
        Hashtable newContacts = new Hashtable();
        int start = 0;
        int length = list == null ? 0 : list.length();
        while (start < length) {
            int end = list.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            String line = list.substring(start, end);
            start = end + 1;
            // lastIndexOf keeps a group name that contains ':' whole: "a:b:x,y" is group "a:b"
            // holding x and y.
            int colon = line.lastIndexOf(':');
            // Blank lines and lines without a colon are skipped.
            if (line.trim().length() == 0 || colon < 0) {
                continue;
            }
            ContactGroup group = new ContactGroup(line.substring(0, colon));
            for (int i = 0; i < this.groups.length; i++) {
                if (this.groups[i].name.equals(group.name)) {
                    // A group keeps its expanded state when an old group has the same name.
                    group.expanded = this.groups[i].expanded;
                }
            }
            String buddies = line.substring(colon + 1);
            int from = 0;
            while (from < buddies.length()) {
                int comma = buddies.indexOf(',', from);
                if (comma < 0) {
                    comma = buddies.length();
                }
                String name = buddies.substring(from, comma).trim();
                from = comma + 1;
                if (name.length() > 0) {
                    // contact reuses the existing object, so presence survives; contacts missing
                    // from the new list are lost along with the old table.
                    Contact contact = contact(name);
                    // A name listed in two groups is the same object in both.
                    newContacts.put(name, contact);
                    group.getContacts().addElement(contact);
                }
            }
            newGroups.addElement(group);
        }
        ContactGroup[] array = new ContactGroup[newGroups.size()];
        newGroups.copyInto(array);
        // Assigned only after the whole list is parsed, so a reader of groups never sees a
        // half-built list.
        this.contacts = newContacts;
        this.groups = array;
    }

    // Status runs: 7 starts a buddy, then 10 status, 19 custom text, 47 away, 13 online.
    private synchronized void readPresence(String[] fields) {
        String name = null;
        String status = null;
        String text = null;
        String away = null;
        String online = null;
        // Runs one step past the end with a made-up "7", so the last buddy's run is stored too.
        for (int i = 0; i <= fields.length; i += 2) {
            String key = i < fields.length ? fields[i] : "7";
            if (key.equals("7")) {
                if (name != null) {
                    Contact contact = contact(name);
                    // A run without key 10 is stored as status "0".
                    contact.loadFromFlags(name, status == null ? "0" : status, null);
                    // a status change (ISAWAY) carries no 13: the contact is signed in
                    contact.setStatus(text, online == null || online.length() == 0 ? "1" : online);
                    contact.away = "1".equals(away);
                }
                if (i < fields.length) {
                    name = fields[i + 1];
                    status = null;
                    text = null;
                    away = null;
                    online = null;
                }
            } else if (key.equals("10")) {
                status = fields[i + 1];
            } else if (key.equals("19")) {
                text = fields[i + 1];
            } else if (key.equals("47")) {
                away = fields[i + 1];
            } else if (key.equals("13")) {
                online = fields[i + 1];
            }
        }
    }

    // The server moved the contact into this group (creating the group when new).
    private synchronized void placeContact(String name, String groupName) {
        Contact contact = contact(name);
        ContactGroup target = null;
        for (int i = 0; i < this.groups.length; i++) {
            int index = this.groups[i].indexOfContact(name);
            // A contact ends up in exactly one group: it is taken out of every other group that
            // lists it.
            if (this.groups[i].name.equals(groupName)) {
                target = this.groups[i];
            } else if (index >= 0) {
                this.groups[i].getContacts().removeElementAt(index);
            }
        }
        // A group the list does not know yet is appended at the end.
        if (target == null) {
            target = new ContactGroup(groupName);
            ContactGroup[] list = new ContactGroup[this.groups.length + 1];
            System.arraycopy(this.groups, 0, list, 0, this.groups.length);
            list[this.groups.length] = target;
            this.groups = list;
        }
        // Never added twice to the same group.
        if (target.indexOfContact(name) < 0) {
            target.getContacts().addElement(contact);
        }
    }

    private synchronized void removeFromGroup(String name, String groupName) {
        boolean listed = false;
        for (int i = 0; i < this.groups.length; i++) {
            int index = this.groups[i].indexOfContact(name);
            // The contact is removed only from the named group.
            if (index >= 0 && this.groups[i].name.equals(groupName)) {
                this.groups[i].getContacts().removeElementAt(index);
            } else if (index >= 0) {
                listed = true;
            }
        }
        // The contact is forgotten only when no other group still lists it.
        if (!listed && name != null) {
            this.contacts.remove(name);
        }
    }
}
