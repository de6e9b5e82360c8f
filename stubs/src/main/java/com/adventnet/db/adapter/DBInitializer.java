// Stand-in for the framework's database initializer (com.adventnet.db.adapter): what prepares a bundled database
// server's folder before the adapter starts it.
package com.adventnet.db.adapter;

import java.util.Properties;

public interface DBInitializer {

    /** Takes the server's settings, such as db.home, the folder of the server's programs and data. */
    void initialize(Properties props) throws Exception;
}
