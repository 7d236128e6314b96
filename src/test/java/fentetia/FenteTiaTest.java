/*
 * Checks the UDP link by letting a loopback DatagramSocket play the board. setUp builds a fresh
 * link aimed at that socket's port before each test. Each test then connects, exchanges datagrams
 * with the socket and asserts what the link's streams deliver or throw. tearDown frees the board's
 * port after every test.
 */
package fentetia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.microchip.scf.CommunicationsInterface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FenteTiaTest {

    private DatagramSocket board;
    private CommunicationsInterface link;

    @Before
    public void setUp() throws IOException {
        board = boardSocket();
        link = new FenteTia();
        link.setParams("127.0.0.1", board.getLocalPort());
        link.setTimeOut(2000);
    }

    @After
    public void tearDown() {
        board.close();
    }

    private static DatagramSocket boardSocket() throws IOException {
        // Port 0 lets the system pick a free port, which callers read back through getLocalPort.
        // The two-second timeout makes a board-side receive fail rather than hang when no datagram
        // arrives.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        socket.setSoTimeout(2000);
        return socket;
    }

    private DatagramPacket boardReceives(DatagramSocket socket) throws IOException {
        // 64 bytes holds every datagram these tests send; a longer one would be cut to 64.
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        socket.receive(packet);
        return packet;
    }

    private static byte[] bytesOf(DatagramPacket packet) {
        // getData returns the whole 64-byte buffer, so it is trimmed to the received length, e.g.
        // 3 bytes for {1, 2, 3}.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Test
    public void connectOpensTheLinkAndFailsOnAnAddressThatDoesNotResolve() throws IOException {
        assertTrue(link.connect());
        assertTrue(link.isOpen());

        CommunicationsInterface other = new FenteTia();
        // Names under .invalid never resolve, so connect must return false instead of throwing.
        other.setParams("no.such.host.invalid", board.getLocalPort());
        assertFalse(other.connect());
        assertFalse(other.isOpen());
    }

    @Test
    public void writesReachTheBoardAsDatagramsAtTheCurrentPort() throws IOException {
        link.connect();
        link.getOutputStream().write(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, bytesOf(boardReceives(board)));
        link.getOutputStream().write(0xAB);
        assertArrayEquals(new byte[] {(byte) 0xAB}, bytesOf(boardReceives(board)));

        try (DatagramSocket second = boardSocket()) {
            // Setting params on an open link, without reconnecting, must send later writes to the
            // new port.
            link.setParams("127.0.0.1", second.getLocalPort());
            link.getOutputStream().write(new byte[] {7});
            assertArrayEquals(new byte[] {7}, bytesOf(boardReceives(second)));
        }
    }

    @Test
    public void repliesToTheLinksPortAreRead() throws IOException {
        link.connect();
        // The board learns the link's reply address only from a received datagram, so one byte
        // goes out first.
        link.getOutputStream().write(new byte[] {0});
        DatagramPacket from = boardReceives(board);
        board.send(new DatagramPacket(new byte[] {4, 5, 6}, 3, from.getSocketAddress()));
        board.send(new DatagramPacket(new byte[] {(byte) 0xF0, 9, 8}, 3, from.getSocketAddress()));

        byte[] buffer = new byte[16];
        // Even with room for 16 bytes this returns 3: the read stops at the end of the first
        // datagram.
        assertEquals(3, link.getInputStream().read(buffer));
        assertArrayEquals(new byte[] {4, 5, 6}, Arrays.copyOf(buffer, 3));
        // read() must give 0xF0 as 240, not -16. The next buffer read returns only the one byte
        // left, 8, so unread bytes carry across calls.
        assertEquals(0xF0, link.getInputStream().read());
        assertEquals(9, link.getInputStream().read());
        assertEquals(1, link.getInputStream().read(buffer));
        assertEquals(8, buffer[0]);
    }

    @Test
    public void receiveTimeoutReachesTheCallerFromReadAndReadBuffer() throws IOException {
        // No reply is ever sent, so both reads must throw rather than return -1.
        link.setTimeOut(100);
        link.connect();
        assertThrows(SocketTimeoutException.class, () -> link.getInputStream().read());
        assertThrows(SocketTimeoutException.class, () -> link.getInputStream().read(new byte[8]));
    }

    @Test
    public void disconnectClosesTheLink() throws IOException {
        link.connect();
        assertTrue(link.disconnect());
        assertFalse(link.isOpen());
    }

    @Test
    public void streamsBeforeConnectThrow() {
        String message = "Device not opened. Please initialize the device.";
        assertEquals(message, assertThrows(IOException.class, link::getInputStream).getMessage());
        assertEquals(message, assertThrows(IOException.class, link::getOutputStream).getMessage());
    }
}
