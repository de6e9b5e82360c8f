// Stand-in for the product's read-only servers (com.adventnet.passtrix.ro.ROServer): their host names, one a line, in
// <server>/conf/roservers.conf.
package com.adventnet.passtrix.ro;

import com.calvodex.pki.util.PMPSPUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;

public class ROServer {

    public static JSONArray getROServerNames() throws Exception {
        JSONArray names = new JSONArray();
        Path file = Paths.get(System.getProperty("server.home", PMPSPUtil.home), "conf", "roservers.conf");
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                if (!line.isBlank()) {
                    names.put(line.trim());
                }
            }
        }
        return names;
    }
}
