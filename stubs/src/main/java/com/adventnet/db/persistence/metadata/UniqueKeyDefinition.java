// Stand-in for the framework's unique-key definition: its name and columns.
package com.adventnet.db.persistence.metadata;

public class UniqueKeyDefinition extends NamedColumns {
}
