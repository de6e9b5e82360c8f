// Stand-in for the update manager's patch validator interface (com.adventnet.tools.update.installer.PatchValidator):
// the class a patch descriptor names as validator; UpdateManager installs only when it allows.
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.XmlData;

public interface PatchValidator {

    boolean allowPatchUpgrade(XmlData xmlData);
}
