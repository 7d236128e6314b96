// Plays the host program's part: loads the UDP link as the host does, sends the board one message
// and prints its reply. Arguments: the board's address, its port and the message.
import com.microchip.scf.CommunicationsInterface;
import fentetia.FenteTia;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class Example {

    public static void main(String[] args) throws IOException {
        CommunicationsInterface link = new FenteTia();
        link.setParams(args[0], Integer.parseInt(args[1]));
        link.setTimeOut(2000);
        link.connect();
        if (!link.isOpen()) {
            System.out.println("The board at " + args[0] + " could not be opened.");
            return;
        }
        link.getOutputStream().write(args[2].getBytes(StandardCharsets.UTF_8));
        byte[] reply = new byte[1024];
        try {
            int count = link.getInputStream().read(reply);
            System.out.println("Reply: " + new String(reply, 0, count, StandardCharsets.UTF_8));
        } catch (SocketTimeoutException e) {
            System.out.println("No reply came from the board.");
        }
        link.disconnect();
    }
}
