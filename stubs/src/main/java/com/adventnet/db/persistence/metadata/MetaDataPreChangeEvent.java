// Stand-in for the framework's metadata pre-change event: sent to MetaDataChangeListener before a change; the source is the definition to change.
package com.adventnet.db.persistence.metadata;

import java.util.EventObject;

public class MetaDataPreChangeEvent extends EventObject {

    public MetaDataPreChangeEvent(Object source) {
        super(source);
    }
}
