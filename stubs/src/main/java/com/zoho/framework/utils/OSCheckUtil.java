// Stand-in for the framework's operating-system check (com.zoho.framework.utils.OSCheckUtil).
package com.zoho.framework.utils;

import java.util.Locale;

/** The operating system as a number: 1 Windows, 2 Linux, 3 Mac OS, 0 any other. */
public class OSCheckUtil {

    public static final int WINDOWS = 1;
    public static final int LINUX = 2;
    public static final int MAC = 3;

    public static int getOS() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        return name.startsWith("windows") ? WINDOWS : name.startsWith("linux") ? LINUX : name.startsWith("mac") ? MAC : 0;
    }

    public static boolean isWindows(int os) {
        return os == WINDOWS;
    }
}
