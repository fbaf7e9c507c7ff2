/*
 * Plays the YMSG server over a loopback socket. A MessengerSession points at the ServerSocket, and
 * signOn starts its logon on a separate thread, accepts the connection and checks the first
 * packet. The test then writes server packets with packet and reads the client's with read.
 * logon.get blocks until logon ends and rethrows its failure wrapped in ExecutionException. JUnit
 * builds a new instance per test, so each test gets its own free port.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** Rules under signing in and the list, against a YMSG server played here by the test. */
public class ProtocolTest {
    /**
     * Port 0 takes any free port; with a backlog of 1, connections are accepted one at a time.
     */
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private MessengerSession session = new MessengerSession("127.0.0.1:" + server.getLocalPort(), null);
    private Future<Object> logon;
    private DataInputStream in;
    private OutputStream out;

    /**
     * Declared because the ServerSocket field initialiser can throw IOException.
     */
    public ProtocolTest() throws IOException {
    }

    /** A YMSG packet: 20-byte header, then key/value pairs each ended by 0xC0 0x80 (status 0). */
    private static byte[] packet(int service, int sessionId, String... pairs) throws IOException {
        // Pairs alternate key and value, each string UTF-8 and followed by 0xC0 0x80.
        ByteArrayOutputStream body = new ByteArrayOutputStream(), bytes = new ByteArrayOutputStream();
        for (String s : pairs) {
            body.write(s.getBytes("UTF-8"));
            body.write(0xC0);
            body.write(0x80);
        }
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeBytes("YMSG");
        d.writeInt(0x000F0000); // version, vendor
        // The body length goes in the upper 16 bits and the service in the lower 16. For example,
        // a 10-byte body with service 84 gives 0x000A0054.
        d.writeInt(body.size() << 16 | service);
        // A non-negative int widened to long gives four zero status bytes, then the session id.
        d.writeLong(sessionId); // status 0, session id
        body.writeTo(d);
        return bytes.toByteArray();
    }

    private byte[] read() throws IOException {
        byte[] header = new byte[20];
        in.readFully(header);
        // The body length is the big-endian short at header bytes 8 and 9. The header is copied
        // into an array sized to hold the body as well.
        byte[] packet = Arrays.copyOf(header, 20 + ((header[8] & 0xFF) << 8 | header[9] & 0xFF));
        in.readFully(packet, 20, packet.length - 20);
        return packet;
    }

    private void signOn(String password) throws Exception {
        // logon blocks until the server answers, so it runs on its own thread while this thread
        // accepts and replies.
        logon = Executors.newSingleThreadExecutor().submit(() -> {
            session.logon("alice", password, false);
            return null;
        });
        Socket socket = server.accept();
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        // The first packet carries the ID under keys 0 and 1, the password as given under key 6,
        // and session id 0.
        assertArrayEquals(packet(84, 0, "0", "alice", "1", "alice", "6", password), read());
    }

    /** Packets both ways, the roster ("Group:a,b" lines), presence in LOGON, ISAWAY, LOGOFF. */
    @Test
    public void packetsRosterAndPresence() throws Exception {
        signOn("пароль");
        // A roster of "Group:a,b" lines. Blank lines are skipped, and an empty group like "Work:"
        // is kept. "Друзья: по работе:bob" yields the group "Друзья: по работе" with bob, so the
        // name runs up to the last colon.
        out.write(packet(85, 77, "87", "Friends:bob,carol\n\nWork:\nДрузья: по работе:bob\n", "89", "alice"));
        // Key 7 starts each contact, and the keys that follow belong to it. Bob gets status 2 with
        // 47=1, so he is away; carol gets 99, 47=0 and the text under 19.
        out.write(packet(1, 77, "0", "alice", "7", "bob", "10", "2", "47", "1", "13", "1",
                "7", "carol", "10", "99", "19", "Обед", "47", "0", "13", "1"));
        logon.get();
        ContactGroup[] groups = session.getGroups();
        assertEquals("Friends Work Друзья: по работе", groups[0].name + " " + groups[1].name + " " + groups[2].name);
        Contact bob = session.getContact("bob");
        Contact carol = session.getContact("carol");
        assertEquals("[" + bob + ", " + carol + "] [] [" + bob + "]", groups[0].getContacts() + " " + groups[1].getContacts() + " " + groups[2].getContacts());
        assertTrue(bob.online && bob.away && bob.status == 2);
        assertTrue(carol.online && !carol.away && carol.status == 99);
        assertEquals("Обед", carol.statusText);

        session.start();
        session.setStatusMessage("Занят", true);
        // The client sends the session id 77 the server assigned, not 0.
        assertArrayEquals("session id echoed", packet(3, 77, "10", "99", "19", "Занят", "47", "1"), read());

        // Cleared before the new roster, to check that the rebuilt group keeps it.
        groups[0].expanded = false;
        out.write(packet(3, 77, "7", "bob", "10", "999", "47", "0"));
        out.write(packet(2, 77, "7", "carol"));
        out.write(packet(85, 77, "87", "Friends:bob,dave\nWork:\n", "89", "alice"));
        // Waits up to 5 seconds for getGroups to return a new array, the sign that the second
        // roster was applied.
        for (int i = 0; i < 500 && session.getGroups() == groups; i++) Thread.sleep(10);
        assertTrue(bob.online && !bob.away && bob.status == 999);
        // A logged-off contact loses online and statusText, and status takes a fixed value.
        assertTrue(!carol.online && carol.status == 0x5A55AA56L && carol.statusText == null);
        groups = session.getGroups();
        assertFalse("a group keeps its state", groups[0].expanded);
        assertEquals("[" + bob + ", " + session.getContact("dave") + "] []", groups[0].getContacts() + " " + groups[1].getContacts());
    }

    /** A refused ID or an unknown refusal code, a server that hangs up: the attempt ends with its reason. */
    @Test
    public void signInErrors() throws Exception {
        // Pairs of refusal code and expected message. Code 3 has a known text, unknown code 42 is
        // formatted with its number, and null means the server hangs up without replying, which
        // surfaces as EOFException.
        String[] refusals = {"3", "Неизвестный Yahoo ID", "42", "Вход отклонён: 42", null, "java.io.EOFException"};
        for (int i = 0; i < refusals.length; i += 2) {
            signOn("x");
            if (refusals[i] != null) out.write(packet(84, 0, "66", refusals[i]));
            out.close();
            try {
                logon.get();
                fail("signed in");
            } catch (ExecutionException e) {
                // AppException causes are compared by message and any other cause by toString.
                assertEquals(refusals[i + 1], e.getCause() instanceof AppException ? e.getCause().getMessage() : e.getCause().toString());
            }
            // After each failed attempt, the session is left in state 3.
            assertEquals(3, MessengerSession.getState(session));
            // Each attempt needs a new session; the same server socket accepts the next
            // connection.
            session = new MessengerSession("127.0.0.1:" + server.getLocalPort(), null);
        }
    }
}
