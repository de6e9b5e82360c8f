// Stand-in for the deployer's console writer (com.adventnet.j2ee.deployment.system): messages for the person who started the server.
package com.adventnet.j2ee.deployment.system;

public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
        System.out.flush();
    }
}
