// Stand-in for the framework's metadata change event: sent to MetaDataChangeListener after a change; the source is the changed definition.
package com.adventnet.db.persistence.metadata;

import java.util.EventObject;

public class MetaDataChangeEvent extends EventObject {

    public MetaDataChangeEvent(Object source) {
        super(source);
    }
}
