// Stand-in for the PKI product's lookups (com.calvodex.pki.util.PKILookupUtil): the persistence handle.
package com.calvodex.pki.util;

import com.adventnet.passtrix.PersistenceHandler;

public class PKILookupUtil {

    public static PersistenceHandler getPersistence() {
        return PersistenceHandler.persistence;
    }
}
