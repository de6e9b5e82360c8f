// Stand-in for the update manager's file group of a patch context (com.adventnet.tools.update.FileGroup): the file
// names of one <files> element of the patch descriptor (see XmlParser), relative to the server home.
package com.adventnet.tools.update;

import java.util.Vector;

public class FileGroup {

    private final Vector<String> fileNames = new Vector<>();

    public Vector<String> getFileNameVector() {
        return fileNames;
    }
}
