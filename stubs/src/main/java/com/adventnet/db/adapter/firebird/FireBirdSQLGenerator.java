// Stand-in for the framework's FireBird SQL generator (com.adventnet.db.adapter.firebird). No such server runs here: it writes
// the generic SQL of SQLGenerator.
package com.adventnet.db.adapter.firebird;

import com.adventnet.db.adapter.SQLGenerator;

public class FireBirdSQLGenerator extends SQLGenerator {
}
