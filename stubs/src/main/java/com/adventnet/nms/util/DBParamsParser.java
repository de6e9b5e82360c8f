// Stand-in for the NMS framework's database_params.conf reader (com.adventnet.nms.util.DBParamsParser). The file is
// in java.util.Properties form, one "key=value" a line:
//   database=mysql                    the database the framework runs on (mysql, oracle, firebird, mssql)
//   url=jdbc:mariadb://localhost:3306/backend_test
//   username=backend
//   password=backend
//   drivername=org.mariadb.jdbc.Driver
//   transactionalconnections=5        optional, 5 when absent
//   nontransactionalconnections=5     optional, 5 when absent
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DBParamsParser {

    private final Properties params = new Properties();

    private DBParamsParser(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            params.load(in);
        }
    }

    /** Reads the file now; a missing file is an IOException. */
    public static DBParamsParser getInstance(File file) throws IOException {
        return new DBParamsParser(file);
    }

    public String getDatabaseName() {
        return params.getProperty("database");
    }

    public String getURL() {
        return params.getProperty("url");
    }

    public String getUserName() {
        return params.getProperty("username");
    }

    public String getPassword() {
        return params.getProperty("password");
    }

    public String getDriverName() {
        return params.getProperty("drivername");
    }

    public int getNumberOfTransactionalConnections() {
        return Integer.parseInt(params.getProperty("transactionalconnections", "5").trim());
    }

    public int getNumberOfNonTransactionalConnections() {
        return Integer.parseInt(params.getProperty("nontransactionalconnections", "5").trim());
    }
}
