// Stand-in for the update manager's console (com.adventnet.tools.update.installer.ConsoleOut): prints to the
// process's standard output, whatever System.out has been set to (the plug-ins send System.out to their log).
package com.adventnet.tools.update.installer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ConsoleOut {

    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    public static void print(String message) {
        OUT.print(message);
        OUT.flush();
    }

    public static void println(String message) {
        OUT.println(message);
    }
}
