// Stand-in for Jenkins' hudson.FilePath: a file or folder of a build, here on the local disk.
package hudson;

import java.io.File;

public class FilePath {

    public FilePath(File file) {
    }
}
