// Stand-in for the update manager's data of one patch context (com.adventnet.tools.update.UpdateData): the <context>
// element of the patch descriptor (see XmlParser), holding its file groups.
package com.adventnet.tools.update;

import java.util.Vector;

public class UpdateData {

    private final Vector<FileGroup> fileGroups = new Vector<>();

    public Vector<FileGroup> getContextVector() {
        return fileGroups;
    }
}
