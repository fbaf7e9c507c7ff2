/*
 * A small stand-in for the YMSG pager server the MIDlet talks to. The real server cannot be
 * had, so this one is used for local runs and tests. It listens on 127.0.0.1 only and speaks
 * the subset of YMSG that the MIDlet uses: logon with a password check,
 * roster and presence, status changes, messages, buzzes, typing notices, offline messages,
 * friend requests and refusals, add/remove/move buddy, conferences and mail notices.
 *
 * Accounts, passwords, groups, buddies and mail come from a plain text file (see
 * stubs/accounts.txt for its format). All state is kept in memory; the file is never written.
 *
 * Run:  java stubs/YmsgServer.java [port (5050)] [accounts file (stubs/accounts.txt)]
 *       (add -Dymsg.trace=true before the file name to log every packet on stderr)
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YmsgServer {

    static final int LOGON = 1, LOGOFF = 2, ISAWAY = 3, MESSAGE = 6, NEWMAIL = 11, CONTACTNEW = 15,
            CONFINVITE = 24, CONFLOGON = 25, CONFDECLINE = 26, CONFLOGOFF = 27, CONFMSG = 29,
            NOTIFY = 75, AUTHRESP = 84, LIST = 85, ADDBUDDY = 131, REMBUDDY = 132,
            REJECTCONTACT = 134, MOVEBUDDY = 231;
    static final int AVAILABLE = 0, INVISIBLE = 12, CUSTOM = 99;
    static final boolean TRACE = Boolean.getBoolean("ymsg.trace");

    /** One account of the file: password, groups in file order (name -> buddies), mail. */
    static final class Account {
        final String password;
        final Map<String, List<String>> groups = new LinkedHashMap<>();
        final List<String[]> mails = new ArrayList<>(); // address, name, subject

        Account(String password) { this.password = password; }

        Set<String> buddies() {
            Set<String> all = new LinkedHashSet<>();
            for (List<String> g : groups.values()) all.addAll(g);
            return all;
        }

        boolean lists(String id) { return buddies().contains(id); }

        /** Puts the buddy in the group (created if missing), taking it out of any other group. */
        void place(String buddy, String group) {
            List<String> target = groups.get(group);
            if (target != null && target.contains(buddy)) return;
            for (List<String> g : groups.values()) g.remove(buddy);
            groups.computeIfAbsent(group, k -> new ArrayList<>()).add(buddy);
        }
    }

    /** A conference room. */
    static final class Room {
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> invited = new HashSet<>();
    }

    record Pair(int key, String value) { }

    /** A YMSG packet: service, header status and the key/value pairs in order. */
    static final class Packet {
        final int service;
        final int status;
        final List<Pair> pairs = new ArrayList<>();

        Packet(int service, int status) { this.service = service; this.status = status; }

        Packet add(int key, String value) {
            pairs.add(new Pair(key, value == null ? "" : value));
            return this;
        }

        String get(int key) {
            for (Pair p : pairs) if (p.key() == key) return p.value();
            return null;
        }

        String get(int key, String dflt) {
            String v = get(key);
            return v == null ? dflt : v;
        }

        List<String> all(int key) {
            List<String> values = new ArrayList<>();
            for (Pair p : pairs) if (p.key() == key) values.add(p.value());
            return values;
        }

        @Override public String toString() { return "service " + service + " status " + status + " " + pairs; }
    }

    private final ServerSocket server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Client> online = new HashMap<>();
    private final Map<String, List<Packet>> offlineMessages = new HashMap<>();
    private final Map<String, List<Packet>> friendRequests = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private int nextSessionId = 0x10000001;

    public YmsgServer(int port, String accountsFile) throws IOException {
        load(accountsFile);
        server = new ServerSocket();
        server.setReuseAddress(true);
        // Binds to the loopback address alone, so only programs on this machine can connect. The
        // public pager service accepts clients from other hosts.
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
    }

    public int getPort() { return server.getLocalPort(); }

    public void start() {
        Thread t = new Thread(this::acceptLoop, "ymsg-accept");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5050;
        String file = args.length > 1 ? args[1] : "stubs/accounts.txt";
        YmsgServer s = new YmsgServer(port, file);
        s.start();
        System.out.println("YMSG stand-in listening on 127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Client c = new Client(s);
                Thread t = new Thread(c, "ymsg-client-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) trace("accept failed: " + e);
            }
        }
    }

    static void trace(String s) { if (TRACE) System.err.println("[ymsg] " + s); }

    static String lower(String id) { return id == null ? null : id.trim().toLowerCase(Locale.ROOT); }

    // ---- accounts file ----

    private void load(String file) throws IOException {
        List<String> lines = Files.readAllLines(Path.of(file), StandardCharsets.UTF_8);
        Pattern token = Pattern.compile("\"([^\"]*)\"|(\\S+)");
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            List<String> t = new ArrayList<>();
            Matcher m = token.matcher(line);
            while (m.find()) t.add(m.group(1) != null ? m.group(1) : m.group(2));
            String where = file + ":" + (n + 1) + ": ";
            if (t.get(0).equals("account")) {
                if (t.size() != 3) throw new IOException(where + "expected: account <id> <password>");
                accounts.put(lower(t.get(1)), new Account(t.get(2)));
                continue;
            }
            Account a = t.size() > 1 ? accounts.get(lower(t.get(1))) : null;
            if (a == null) throw new IOException(where + "unknown line or account not declared above");
            if (t.get(0).equals("group") && t.size() >= 3) {
                String group = t.get(2);
                if (group.isEmpty() || group.contains(":") || group.contains(","))
                    throw new IOException(where + "bad group name");
                a.groups.computeIfAbsent(group, k -> new ArrayList<>());
                for (String b : t.subList(3, t.size())) a.place(lower(b), group);
            } else if (t.get(0).equals("mail") && t.size() >= 5) {
                a.mails.add(new String[] {t.get(2), t.get(3), String.join(" ", t.subList(4, t.size()))});
            } else {
                throw new IOException(where + "expected: group <id> <group> [buddy ...] | mail <id> <address> <name> <subject...>");
            }
        }
    }

    // ---- one connection ----

    final class Client implements Runnable {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        int version = 0x000F;
        int sessionId;
        String id;            // set once signed in
        int status = AVAILABLE;
        String customText = "";
        String busy = "0";

        Client(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        boolean visible() { return status != INVISIBLE; }

        public void run() {
            try {
                while (true) {
                    Packet p = read();
                    trace((id == null ? "?" : id) + " -> " + p);
                    synchronized (YmsgServer.this) { handle(this, p); }
                }
            } catch (IOException e) {
                trace((id == null ? "?" : id) + " disconnected: " + e.getMessage());
            } finally {
                synchronized (YmsgServer.this) {
                    if (id != null && online.get(id) == this) signOff(this);
                }
                close();
            }
        }

        Packet read() throws IOException {
            byte[] h = new byte[20];
            in.readFully(h);
            if (h[0] != 'Y' || h[1] != 'M' || h[2] != 'S' || h[3] != 'G') throw new IOException("not a YMSG packet");
            ByteBuffer hb = ByteBuffer.wrap(h);
            version = hb.getShort(4) & 0xFFFF;
            byte[] body = new byte[hb.getShort(8) & 0xFFFF];
            in.readFully(body);
            Packet p = new Packet(hb.getShort(10) & 0xFFFF, hb.getInt(12));
            List<String> parts = new ArrayList<>();
            int start = 0;
            for (int i = 0; i + 1 < body.length; i++) {
                if (body[i] == (byte) 0xC0 && body[i + 1] == (byte) 0x80) {
                    parts.add(new String(body, start, i - start, StandardCharsets.UTF_8));
                    start = ++i + 1;
                }
            }
            if (start < body.length) parts.add(new String(body, start, body.length - start, StandardCharsets.UTF_8));
            for (int i = 0; i + 1 < parts.size(); i += 2) {
                try {
                    p.add(Integer.parseInt(parts.get(i).trim()), parts.get(i + 1));
                } catch (NumberFormatException ignored) {
                }
            }
            return p;
        }

        void send(Packet p) {
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (Pair kv : p.pairs) {
                    body.write(String.valueOf(kv.key()).getBytes(StandardCharsets.US_ASCII));
                    body.write(0xC0); body.write(0x80);
                    body.write(kv.value().getBytes(StandardCharsets.UTF_8));
                    body.write(0xC0); body.write(0x80);
                }
                if (body.size() > 0xFFFF) throw new IOException("packet body too long");
                ByteArrayOutputStream packet = new ByteArrayOutputStream(20 + body.size());
                DataOutputStream d = new DataOutputStream(packet);
                d.writeBytes("YMSG");
                d.writeShort(version);
                d.writeShort(0);
                d.writeShort(body.size());
                d.writeShort(p.service);
                d.writeInt(p.status);
                d.writeInt(sessionId);
                body.writeTo(d);
                synchronized (out) {
                    out.write(packet.toByteArray());
                    out.flush();
                }
                trace((id == null ? "?" : id) + " <- " + p);
            } catch (IOException e) {
                trace("send to " + id + " failed: " + e.getMessage());
                close(); // the reader thread then signs the user off
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- services (called with the server's lock held) ----

    private void handle(Client c, Packet p) {
        if (p.service == AUTHRESP) {
            logon(c, p);
            return;
        }
        if (c.id == null || online.get(c.id) != c) return; // not signed in (any more)
        switch (p.service) {
            case LOGOFF -> { signOff(c); c.close(); }
            case ISAWAY -> changeStatus(c, p);
            case MESSAGE -> message(c, p);
            case NOTIFY -> {
                Client to = online.get(lower(p.get(5)));
                if (to != null) {
                    Packet q = new Packet(NOTIFY, p.status);
                    q.pairs.addAll(p.pairs);
                    to.send(q);
                }
            }
            case ADDBUDDY -> addBuddy(c, p);
            case REMBUDDY -> {
                String buddy = lower(p.get(7)), group = p.get(65, "");
                List<String> g = accounts.get(c.id).groups.get(group);
                boolean removed = g != null && g.remove(buddy);
                c.send(new Packet(REMBUDDY, 0).add(1, c.id).add(7, buddy).add(65, group).add(66, removed ? "0" : "2"));
            }
            case REJECTCONTACT -> {
                String requester = lower(p.get(7));
                Client r = online.get(requester);
                if (r != null) r.send(new Packet(REJECTCONTACT, 0).add(7, c.id).add(5, requester).add(14, p.get(14, "")));
            }
            case MOVEBUDDY -> {
                String buddy = lower(p.get(7)), group = p.get(264);
                if (buddy == null || buddy.isEmpty() || group == null || group.isEmpty()) return;
                Account a = accounts.get(c.id);
                a.place(buddy, group);
                c.send(list(c.id, a));
            }
            case CONFINVITE -> confInvite(c, p);
            case CONFLOGON -> {
                Room r = rooms.get(p.get(57));
                if (r == null || !(r.invited.remove(c.id) || r.members.contains(c.id))) return;
                if (!r.members.add(c.id)) return;
                for (String m : r.members) {
                    if (!m.equals(c.id)) toUser(m, new Packet(CONFLOGON, 0).add(1, m).add(53, c.id).add(57, p.get(57)));
                }
            }
            case CONFDECLINE -> {
                Room r = rooms.get(p.get(57));
                if (r == null || !r.invited.remove(c.id)) return;
                for (String m : r.members) {
                    toUser(m, new Packet(CONFDECLINE, 0).add(1, m).add(54, c.id).add(57, p.get(57)).add(14, p.get(14, "")));
                }
            }
            case CONFLOGOFF -> leaveRoom(p.get(57), c.id);
            case CONFMSG -> {
                Room r = rooms.get(p.get(57));
                if (r == null || !r.members.contains(c.id)) return;
                for (String m : r.members) {
                    if (!m.equals(c.id)) toUser(m, new Packet(CONFMSG, 0).add(1, m).add(3, c.id).add(57, p.get(57)).add(14, p.get(14, "")));
                }
            }
            default -> { } // anything else is ignored
        }
    }

    private void logon(Client c, Packet p) {
        String id = lower(p.get(0, p.get(1)));
        Account a = id == null ? null : accounts.get(id);
        // Key 6 is compared as the plain password. In the public YMSG logon the server first sends
        // a challenge, and the client answers with values hashed from the password; this stub
        // sends no challenge.
        if (a == null || !a.password.equals(p.get(6))) {
            c.send(new Packet(AUTHRESP, 0).add(66, a == null ? "3" : "13"));
            c.close();
            return;
        }
        if (c.id != null && online.get(c.id) == c) signOff(c); // a second logon on one socket
        Client old = online.get(id);
        if (old != null) {
            old.send(new Packet(LOGOFF, 0).add(0, id));
            signOff(old);
            old.close();
        }
        c.id = id;
        c.sessionId = nextSessionId++;
        c.status = p.status == INVISIBLE ? INVISIBLE : AVAILABLE;
        c.customText = "";
        c.busy = "0";
        online.put(id, c);

        c.send(list(id, a));
        Packet roster = new Packet(LOGON, 0).add(0, id).add(1, id);
        for (String b : a.buddies()) {
            Client bc = online.get(b);
            if (bc != null && bc.visible()) presence(roster, bc);
        }
        c.send(roster);
        List<Packet> stored = offlineMessages.remove(id);
        if (stored != null) stored.forEach(c::send);
        stored = friendRequests.remove(id);
        if (stored != null) stored.forEach(c::send);
        for (String[] mail : a.mails) {
            c.send(new Packet(NEWMAIL, 0).add(9, String.valueOf(a.mails.size()))
                    .add(42, mail[0]).add(43, mail[1]).add(18, mail[2]));
        }
        if (c.visible()) toWatchers(id, presence(new Packet(LOGON, 0), c));
    }

    /** Drops a session: watchers see the user leave (unless invisible), rooms are left. */
    private void signOff(Client c) {
        online.remove(c.id);
        if (c.visible()) toWatchers(c.id, new Packet(LOGOFF, 0).add(7, c.id));
        for (String room : new ArrayList<>(rooms.keySet())) leaveRoom(room, c.id);
    }

    private void changeStatus(Client c, Packet p) {
        int old = c.status;
        try {
            c.status = Integer.parseInt(p.get(10, "0").trim());
        } catch (NumberFormatException e) {
            c.status = AVAILABLE;
        }
        c.customText = c.status == CUSTOM ? p.get(19, "") : "";
        c.busy = p.get(47, c.status >= 1 && c.status <= 9 ? "1" : "0");
        if (c.status == INVISIBLE) {
            if (old != INVISIBLE) toWatchers(c.id, new Packet(LOGOFF, 0).add(7, c.id));
        } else if (old == INVISIBLE) {
            toWatchers(c.id, presence(new Packet(LOGON, 0), c));
        } else {
            Packet q = new Packet(ISAWAY, 0).add(7, c.id).add(10, String.valueOf(c.status));
            if (c.status == CUSTOM) q.add(19, c.customText);
            toWatchers(c.id, q.add(47, c.busy));
        }
    }

    private void message(Client c, Packet p) {
        String to = lower(p.get(5));
        if (to == null || to.isEmpty()) return;
        String text = p.get(14, "");
        Client t = online.get(to);
        if (t != null) {
            t.send(new Packet(MESSAGE, 1).add(4, c.id).add(5, to).add(14, text));
        } else if (accounts.containsKey(to)) {
            offlineMessages.computeIfAbsent(to, k -> new ArrayList<>()).add(new Packet(MESSAGE, 5)
                    .add(4, c.id).add(5, to).add(14, text).add(15, String.valueOf(System.currentTimeMillis() / 1000)));
        }
    }

    private void addBuddy(Client c, Packet p) {
        String buddy = lower(p.get(7)), group = p.get(65);
        if (buddy == null || buddy.isEmpty() || group == null || group.isEmpty()) return;
        accounts.get(c.id).place(buddy, group);
        c.send(new Packet(ADDBUDDY, 0).add(1, c.id).add(7, buddy).add(65, group).add(66, "0"));
        Client bc = online.get(buddy);
        if (bc != null && bc.visible()) c.send(presence(new Packet(LOGON, 0), bc));
        if (!accounts.containsKey(buddy) || buddy.equals(c.id)) return;
        Packet request = new Packet(CONTACTNEW, 0).add(4, c.id).add(5, buddy).add(14, p.get(14, ""));
        if (bc != null) bc.send(request);
        else friendRequests.computeIfAbsent(buddy, k -> new ArrayList<>()).add(request);
    }

    private void confInvite(Client c, Packet p) {
        String name = p.get(57);
        if (name == null || name.isEmpty()) return;
        Room r = rooms.get(name);
        if (r == null) {
            r = new Room();
            r.members.add(c.id);
            rooms.put(name, r);
        } else if (!r.members.contains(c.id)) {
            return; // only a member may invite into an existing room
        }
        for (String invitee : p.all(52)) {
            invitee = lower(invitee);
            if (invitee.isEmpty() || r.members.contains(invitee)) continue;
            r.invited.add(invitee);
            Client ic = online.get(invitee);
            if (ic == null) continue;
            Packet q = new Packet(CONFINVITE, 0).add(1, invitee).add(50, c.id).add(57, name);
            for (String m : r.members) q.add(53, m);
            ic.send(q.add(58, p.get(58, "")));
        }
    }

    private void leaveRoom(String name, String id) {
        Room r = rooms.get(name);
        if (r == null || !r.members.remove(id)) return;
        for (String m : r.members) toUser(m, new Packet(CONFLOGOFF, 0).add(1, m).add(56, id).add(57, name));
        if (r.members.isEmpty()) rooms.remove(name);
    }

    // ---- helpers ----

    /** 85 LIST: every group of the account in order, "Group:buddy,buddy\n". */
    private static Packet list(String id, Account a) {
        StringBuilder sb = new StringBuilder();
        a.groups.forEach((group, buddies) -> sb.append(group).append(':').append(String.join(",", buddies)).append('\n'));
        return new Packet(LIST, 0).add(87, sb.toString()).add(89, id);
    }

    /** Appends one buddy's presence run (7, 10, 19 for custom, 47, 13) to a packet. */
    private static Packet presence(Packet p, Client b) {
        p.add(7, b.id).add(10, String.valueOf(b.status));
        if (b.status == CUSTOM) p.add(19, b.customText);
        return p.add(47, b.busy).add(13, "1");
    }

    /** Sends a packet to every signed-in user who lists the given id as a buddy. */
    private void toWatchers(String id, Packet p) {
        for (Client w : new ArrayList<>(online.values())) {
            if (!w.id.equals(id) && accounts.get(w.id).lists(id)) w.send(p);
        }
    }

    private void toUser(String id, Packet p) {
        Client c = online.get(id);
        if (c != null) c.send(p);
    }
}
