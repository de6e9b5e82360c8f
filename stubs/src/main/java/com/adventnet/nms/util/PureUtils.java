// Stand-in for the NMS product's utilities (com.adventnet.nms.util.PureUtils): the product's root folder, from the
// server.dir setting, ending with a separator.
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils {

    public static String rootDir = System.getProperty("server.dir", ".") + File.separator;
}
