// Stand-in for the update manager's console (com.adventnet.tools.update.installer.ConsoleOut): prints to the
// standard output the JVM started with.
package com.adventnet.tools.update.installer;

import java.io.PrintStream;

public class ConsoleOut {

    private static final PrintStream OUT = System.out;

    public static void print(String message) {
        OUT.print(message);
        OUT.flush();
    }

    public static void println(String message) {
        OUT.println(message);
    }
}
