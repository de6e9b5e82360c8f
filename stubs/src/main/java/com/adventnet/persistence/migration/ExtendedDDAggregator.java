// Stand-in for the framework's collector of the modules' extended_dd.attr files (com.adventnet.persistence.migration.ExtendedDDAggregator).
package com.adventnet.persistence.migration;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The custom table attributes (extended_dd.attr of each module) before and after a patch. */
public class ExtendedDDAggregator {

    private static List<URL> oldExtendedDDs = new ArrayList<>();
    private static List<URL> newExtendedDDs = new ArrayList<>();

    public static void initialize(List<URL> oldDDs, List<URL> newDDs, String oldHome, String newHome) {
        oldExtendedDDs = new ArrayList<>(oldDDs);
        newExtendedDDs = new ArrayList<>(newDDs);
    }

    static List<URL> getNewExtendedDDs() {
        return newExtendedDDs;
    }

    /** True when the attributes of the new files differ from those of the old. */
    public static boolean isExtendedDDModified() throws Exception {
        return !attributes(oldExtendedDDs).equals(attributes(newExtendedDDs));
    }

    private static Properties attributes(List<URL> urls) throws Exception {
        Properties all = new Properties();
        for (URL url : urls) {
            try (InputStream in = url.openStream()) {
                all.load(in);
            }
        }
        return all;
    }
}
