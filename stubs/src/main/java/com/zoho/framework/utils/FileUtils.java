// Stand-in for the framework's file utilities (com.zoho.framework.utils.FileUtils): the members the built files call.
package com.zoho.framework.utils;

import java.io.File;

public class FileUtils {

    /** Deletes the folder and all below it; true when it is gone. */
    public static boolean deleteDir(File dir) {
        org.apache.commons.io.FileUtils.deleteQuietly(dir);
        return !dir.exists();
    }
}
