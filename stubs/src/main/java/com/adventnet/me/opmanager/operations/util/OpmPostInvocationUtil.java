// Stand-in for the NMS product's post-invocation utility (com.adventnet.me.opmanager.operations.util): the names of
// the tables a patch created, for the product's work after the migration.
package com.adventnet.me.opmanager.operations.util;

import java.util.ArrayList;
import java.util.List;

public class OpmPostInvocationUtil {

    public static final List<String> createdTables = new ArrayList<>();
}
