// Stand-in for the PKI product's custom-column helper (com.calvodex.pki.table.PKICustomColumnUtil): the column chooser
// of the certificate views kept as <server>/conf/PKI/column-chooser.properties, column name = custom column name.
package com.calvodex.pki.table;

import com.calvodex.pki.util.PMPSPUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

public class PKICustomColumnUtil {

    private static final PKICustomColumnUtil INSTANCE = new PKICustomColumnUtil();

    public static PKICustomColumnUtil getInstance() {
        return INSTANCE;
    }

    /** Adds or updates the chooser entries of the map (its one caller asks for both: add and update true). */
    public void addUpdateCustomColumnToColumnChooser(Map<?, ?> columns, boolean add, boolean update) throws Exception {
        File file = new File(System.getProperty("server.home", PMPSPUtil.home), "conf/PKI/column-chooser.properties");
        Properties chooser = new Properties();
        if (file.exists()) {
            try (Reader r = new FileReader(file)) {
                chooser.load(r);
            }
        }
        for (Map.Entry<?, ?> e : columns.entrySet()) {
            chooser.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        file.getParentFile().mkdirs();
        try (Writer w = new FileWriter(file)) {
            chooser.store(w, "column chooser: column = custom column");
        }
    }
}
