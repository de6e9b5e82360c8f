// Stand-in for the framework's file utilities (com.zoho.framework.utils.FileUtils): the members the built files call.
package com.zoho.framework.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.jar.JarFile;

public class FileUtils {

    /** Deletes the folder and all below it; true when it is gone. */
    public static boolean deleteDir(File dir) {
        org.apache.commons.io.FileUtils.deleteQuietly(dir);
        return !dir.exists();
    }

    /** Copies the file, making the destination's folders. */
    public static void copyFile(File source, File destination) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(source, destination);
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    /** True when the jar (or zip) holds the entry. */
    public static boolean isExistsInJar(String jarPath, String entryName) throws IOException {
        try (JarFile jar = new JarFile(jarPath)) {
            return jar.getEntry(entryName) != null;
        }
    }

    /** The file read as java.util.Properties. */
    public static Properties readPropertyFile(File file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    /** Writes the properties to the file (its folder made), the comment on top. */
    public static void writeToFile(File file, Properties props, String comment) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, comment);
        }
    }

    public static void copyFile(String source, String dest) throws IOException {
        copyFile(new File(source), new File(dest));
    }
}
