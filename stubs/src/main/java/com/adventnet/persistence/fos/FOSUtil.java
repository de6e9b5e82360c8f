// Stand-in for the framework's fail-over utilities (com.adventnet.persistence.fos.FOSUtil).
package com.adventnet.persistence.fos;

import java.util.ArrayList;
import java.util.List;

public class FOSUtil {

    /** The comma-separated names, each after the prefix; empty names are skipped. */
    public static List<String> getList(String prefix, String names) {
        List<String> list = new ArrayList<>();
        for (String name : names == null ? new String[0] : names.split(",")) {
            if (!name.trim().isEmpty()) {
                list.add(prefix + name.trim());
            }
        }
        return list;
    }
}
