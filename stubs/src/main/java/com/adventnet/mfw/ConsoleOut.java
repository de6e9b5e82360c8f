// Stand-in for the framework's console (com.adventnet.mfw.ConsoleOut): the process's standard output, whatever
// System.out has been set to.
package com.adventnet.mfw;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ConsoleOut {

    public static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    public static void println(String message) {
        out.println(message);
    }
}
