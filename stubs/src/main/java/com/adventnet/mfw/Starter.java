// Stand-in for the framework's server starter (com.adventnet.mfw.Starter): the port check it offers.
package com.adventnet.mfw;

import java.io.IOException;
import java.net.ServerSocket;

public class Starter {

    /** True when nothing listens on the port of this machine (a server socket can be bound to it). */
    public static boolean isPortFree(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
