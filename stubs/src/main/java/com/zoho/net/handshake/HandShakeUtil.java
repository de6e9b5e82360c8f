// Stand-in for the framework's server check (com.zoho.net.handshake.HandShakeUtil): whether a server answers on a port.
package com.zoho.net.handshake;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HandShakeUtil {

    /** True when a connection to the host's port is accepted within two seconds. */
    public static boolean isServerListening(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
