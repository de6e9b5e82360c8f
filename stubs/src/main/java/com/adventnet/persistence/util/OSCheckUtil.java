// Stand-in for the framework's OS check (com.adventnet.persistence.util.OSCheckUtil): the operating system this JVM
// runs on, as a number: 2 Windows (as its callers read it), 1 Linux, 3 Mac, 0 other.
package com.adventnet.persistence.util;

import java.util.Locale;

public class OSCheckUtil {

    public static final int WINDOWS = 2;
    public static final int LINUX = 1;
    public static final int MAC = 3;

    public static int getOS() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        return name.contains("windows") ? WINDOWS : name.contains("linux") ? LINUX : name.contains("mac") ? MAC : 0;
    }

    public static boolean isWindows(int os) {
        return os == WINDOWS;
    }
}
