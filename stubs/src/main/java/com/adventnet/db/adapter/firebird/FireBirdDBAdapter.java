// Stand-in for the framework's FireBird adapter (com.adventnet.db.adapter.firebird). No such server runs here: it makes the
// generic JDBC calls of DBAdapter.
package com.adventnet.db.adapter.firebird;

import com.adventnet.db.adapter.DBAdapter;

public class FireBirdDBAdapter extends DBAdapter {

    public FireBirdDBAdapter() {
        setSQLGenerator(new FireBirdSQLGenerator());
    }
}
