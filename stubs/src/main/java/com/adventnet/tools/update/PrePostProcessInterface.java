// Stand-in for the update manager's pre/post-install plug-in interface (com.adventnet.tools.update.PrePostProcessInterface):
// the classes a patch names are run through these members by installer.UpdateManager.
package com.adventnet.tools.update;

import java.util.Properties;

public interface PrePostProcessInterface {

    /** Returns 1 on success; any other value is an error code, explained by getErrorMsg(). */
    int install(Properties props);

    int revert(Properties props);

    String getErrorMsg();

    Object[] getFilesToModify();

    boolean isFilesToBeBackedUp();
}
