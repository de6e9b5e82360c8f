// Stand-in for the framework's core fail-over health check (com.adventnet.persistence.fos.slave.CoreMasterHealthDetector):
// the other node's server folder (FOS), alive while the port of its bin/.lock is listened on.
package com.adventnet.persistence.fos.slave;

import com.adventnet.persistence.fos.FOS;

public class CoreMasterHealthDetector implements MasterHealthDetector {

    private final String peerHome;

    public CoreMasterHealthDetector(String peerHome) {
        this.peerHome = peerHome;
    }

    public String getName() {
        return "Core";
    }

    public boolean isMasterDown(String peerIP) throws Exception {
        return FOS.isDown(peerHome);
    }

    /** True when the peer is down; with recheck, a peer found alive is looked at once more, a second later. */
    public boolean checkMasterStatus(String peerIP, boolean recheck) throws Exception {
        boolean down = isMasterDown(peerIP);
        if (down || !recheck) {
            return down;
        }
        Thread.sleep(1000);
        return isMasterDown(peerIP);
    }
}
