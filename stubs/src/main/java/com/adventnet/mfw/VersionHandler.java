// Stand-in for the framework's version handler (com.adventnet.mfw.VersionHandler): the product's build number, which
// a product class implementing it gives.
package com.adventnet.mfw;

public interface VersionHandler {

    long getCurrentBuildNumber() throws Exception;
}
