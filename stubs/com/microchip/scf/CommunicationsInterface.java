// Stand-in for the host program's interface, which no registry serves. It declares only what the
// host's part (example/Example.java) calls on a link, as FenteTia writes it.
package com.microchip.scf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface CommunicationsInterface {

    void setParams(String address, int port);

    void setTimeOut(int timeoutMS);

    boolean connect() throws IOException;

    boolean isOpen();

    boolean disconnect() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
