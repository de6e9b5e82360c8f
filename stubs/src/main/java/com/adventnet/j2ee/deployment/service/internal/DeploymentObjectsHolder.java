// Stand-in for the deployer's holder of deployment state (com.adventnet.j2ee.deployment.service.internal.DeploymentObjectsHolder): the applications' dependency weights, which nothing here reads.
package com.adventnet.j2ee.deployment.service.internal;

import java.util.Map;

public class DeploymentObjectsHolder {

    /** The dependency weight (Application.DEPWEIGHT) of each application, by name: the order applications deploy in. */
    public static void setDependencyWeights(Map weights) {
    }
}
