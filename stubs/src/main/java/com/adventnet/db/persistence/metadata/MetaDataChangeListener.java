// Stand-in for the framework's metadata change listener: told before and after the tables of the metadata change.
package com.adventnet.db.persistence.metadata;

public interface MetaDataChangeListener {

    void preMetaDataChange(MetaDataPreChangeEvent event);

    void metaDataChanged(MetaDataChangeEvent event);
}
