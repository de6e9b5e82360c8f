// Stand-in for the framework's fail-over health check (com.adventnet.persistence.fos.slave.MasterHealthDetector).
package com.adventnet.persistence.fos.slave;

public interface MasterHealthDetector {

    String getName();

    /** True when the node of that address no longer serves. */
    boolean isMasterDown(String peerIP) throws Exception;
}
