// Stand-in for Jenkins' hudson.FilePath: a file or folder of a build, here on the local disk.
package hudson;

import java.io.File;

public class FilePath {

    private final File file;

    public FilePath(File file) {
        this.file = file;
    }
}
