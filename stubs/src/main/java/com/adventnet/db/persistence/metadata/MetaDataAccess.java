// Stand-in for the framework's metadata access API: loads a data dictionary into the metadata of this JVM.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.net.URL;

public class MetaDataAccess {

    /** As MetaDataUtil.loadDataDictionary(URL, boolean). */
    public static DataDictionary loadDataDictionary(URL url, boolean createTables) throws MetaDataException {
        return MetaDataUtil.loadDataDictionary(url, createTables);
    }
}
