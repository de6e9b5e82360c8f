// Stand-in for the framework's index definition: its name and columns.
package com.adventnet.db.persistence.metadata;

public class IndexDefinition extends NamedColumns {
}
