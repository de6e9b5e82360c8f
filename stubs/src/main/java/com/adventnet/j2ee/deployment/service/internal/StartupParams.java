// Stand-in for the deployer's start-up parameters (com.adventnet.j2ee.deployment.service.internal.StartupParams): the folder an EEAR is extracted to.
package com.adventnet.j2ee.deployment.service.internal;

public class StartupParams {

    /** The folder the EEAR being deployed is extracted to (ending in "/"). */
    public static String extractDir;
}
