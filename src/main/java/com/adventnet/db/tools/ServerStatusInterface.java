package com.adventnet.db.tools;

import java.util.Map;

/**
 * Tells ReinitializeDB whether the server that uses the database is running; implemented by the product and named
 * with SERVERSTATUS. The properties are the database's: ConnectionURL, UserName, Password, DriverClass.
 */
public interface ServerStatusInterface {

    boolean isServerRunning(Map properties) throws Exception;
}
