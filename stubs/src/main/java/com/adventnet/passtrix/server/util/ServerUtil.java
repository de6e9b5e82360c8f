// Stand-in for the product's server helper (com.adventnet.passtrix.server.util.ServerUtil): the head server is the
// primary one (server.type of conf/serverinfo.conf, see PMPSPUtil).
package com.adventnet.passtrix.server.util;

import com.calvodex.pki.util.PMPSPUtil;

public class ServerUtil {

    public static boolean performThisOnlyOnHeadServer() {
        return !PMPSPUtil.isSecondaryServer();
    }
}
