// Stand-in for the framework's file-name filter (com.zoho.framework.utils.FileNameFilter): names by prefix and suffix.
package com.zoho.framework.utils;

import java.io.File;
import java.io.FilenameFilter;

public class FileNameFilter implements FilenameFilter {

    private final String prefix;
    private final String suffix;

    /** Accepts the names that start with the prefix and end with the suffix, as "msvcr" and ".dll". */
    public FileNameFilter(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith(prefix) && name.endsWith(suffix);
    }
}
