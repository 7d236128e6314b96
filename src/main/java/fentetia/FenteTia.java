/*
 * Adapts a UDP datagram socket to a byte-stream communications interface. Callers set the target
 * address, port and timeout, then call connect, which resolves the host, opens a fresh socket and
 * creates the two inner streams; the stream getters throw until then. Each write sends datagrams
 * to the stored address and port, and reads return bytes from datagrams received on the socket.
 * The inner streams read the outer socket, address, port and timeout fields on every call, so a
 * port change after connect redirects later sends, while an address change needs a new connect.
 */
package fentetia;

import com.microchip.scf.CommunicationsInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class FenteTia implements CommunicationsInterface {

    InputStream udpInputStream;
    OutputStream udpOutputStream;
    InetAddress addr;
    SocketAddress socketAddress;
    private int serverPort = 0;
    DatagramSocket socket;
    String deviceIP = null;
    boolean isDeviceConnected = false;
    int toolIndex = -1;
    String deviceName;
    /**
     * Passed to setSoTimeout before every receive; the default zero makes receives wait
     * indefinitely.
     */
    int timeoutMS;
    /**
     * Static and null unless assigned elsewhere; getAttachedDevices returns it as is.
     */
    protected static String[] protNames = null;

    public synchronized void setParams(String address, int port) {
        this.deviceIP = address;
        this.serverPort = port;
    }

    public boolean connect() throws IOException {

        try {
            addr = InetAddress.getByName(deviceIP);
            // Unconnected and bound to any free local port: replies must come back to that port,
            // and every send names its own destination. A socket from an earlier connect is closed.
            if (socket != null) {
                socket.close();
            }
            socket = new DatagramSocket();
            // Set only after resolution and socket creation succeed; on either failure connect
            // returns false instead of throwing.
            isDeviceConnected = true;
            // New streams per connect, so leftover bytes from an earlier datagram are dropped.
            udpInputStream = new UDPInputStream();
            udpOutputStream = new UDPOutputStream();
        } catch (UnknownHostException | SocketException ex) {
            isDeviceConnected = false;
        }
        return isDeviceConnected;
    }

    public boolean isOpen() {
        return isDeviceConnected;
    }

    /**
     * Needs a prior successful connect, since before that the stream and socket fields are null.
     */
    public boolean disconnect() throws IOException {
        udpInputStream.close();
        udpOutputStream.close();
        socket.close();
        isDeviceConnected = false;
        return true;
    }

    public InputStream getInputStream() throws IOException {
        if (udpInputStream != null) {
            return udpInputStream;
        } else {
            throw new IOException("Device not opened. Please initialize the device.");
        }
    }

    public OutputStream getOutputStream() throws IOException {
        if (udpOutputStream != null) {
            return udpOutputStream;
        } else {
            throw new IOException("Device not opened. Please initialize the device.");
        }
    }

    public String[] getAttachedDevices() throws IOException {
        return protNames;
    }

    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setPort(int passedPort) {
        serverPort = passedPort;
    }

    public void setIpAddress(String passedIP) {
        deviceIP = passedIP;
    }

    public void setTimeOut(int timeoutMS) {
        this.timeoutMS = timeoutMS;
    }

    public int getPort() {
        return serverPort;
    }

    public String getIpAddress() {
        return deviceIP;
    }

    private class UDPInputStream extends InputStream {

        // The rest of the datagram that read() took its first byte from, handed out before the
        // next receive.
        private byte[] pending = new byte[0];
        private int pendingAt = 0;

        @Override
        public int read() throws IOException {
            try {
                if (pendingAt < pending.length) {
                    return pending[pendingAt++] & 0xFF;
                }
                // Large enough for any UDP payload. For a 10-byte datagram, this call returns byte
                // 0 and the next nine calls are served from pending without a receive.
                byte[] data = new byte[65535];
                DatagramPacket reply = new DatagramPacket(data, data.length);
                socket.setSoTimeout(timeoutMS);
                socket.receive(reply);
                System.out.println("UDPDone");
                pending = Arrays.copyOf(data, reply.getLength());
                pendingAt = 1;
                return data[0] & 0xFF;
            } catch (IOException e) {
                // A timeout (SocketTimeoutException) or a socket error reaches the caller.
                throw e;
            }

        }

        @Override
        public int read(byte b[]) throws IOException {
            int byte_count = 0;
            System.out.println("UDPRead");
            try {
                if (pendingAt < pending.length) {
                    // Leftover bytes never merge with a new datagram: with 9 pending and a 4-byte
                    // array, successive calls return 4, 4, then 1.
                    byte_count = Math.min(b.length, pending.length - pendingAt);
                    System.arraycopy(pending, pendingAt, b, 0, byte_count);
                    pendingAt += byte_count;
                    return byte_count;
                }
                // Receives straight into the caller's array; a longer datagram is cut to b.length
                // and the excess is lost.
                DatagramPacket reply = new DatagramPacket(b, b.length);
                socket.setSoTimeout(timeoutMS);
                socket.receive(reply);
                System.out.println("UDPDone");
                byte_count = reply.getLength();

            } catch (IOException e) {
                // As in read(), a timeout or a socket error reaches the caller.
                throw e;
            }
            // Never returns -1; a timeout surfaces as an exception instead.
            return byte_count;
        }

        /**
         * Does nothing; the shared socket is closed only by disconnect.
         */
        @Override
        public void close() throws IOException {

        }
    }

    private class UDPOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {
            System.out.println(serverPort);
            byte[] data = new byte[1];
            data[0] = (byte) b;
            DatagramPacket packet = new DatagramPacket(data, data.length, addr, serverPort);
            // The timeout only governs receive calls, not send.
            socket.setSoTimeout(timeoutMS);
            socket.send(packet);
        }

        @Override
        public void write(byte[] b) throws IOException {
            System.out.println(serverPort);
            DatagramPacket packet = new DatagramPacket(b, b.length, addr, serverPort);
            socket.setSoTimeout(timeoutMS);
            socket.send(packet);

        }

        /**
         * Does nothing, as in the input stream.
         */
        @Override
        public void close() throws IOException {

        }
    }
}
