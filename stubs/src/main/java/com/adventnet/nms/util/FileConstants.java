// Stand-in for the NMS product's file constants (com.adventnet.nms.util.FileConstants): the conf folder under the
// product's root folder, ending with a separator.
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

    public static final String CONF_DIR = PureUtils.rootDir + "conf" + File.separator;
}
