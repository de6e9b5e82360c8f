// Stand-in for the framework's foreign-key graph of tables (com.adventnet.db.migration.fkgraph): tables in levels,
// each table after the tables it refers to.
package com.adventnet.db.migration.fkgraph;

import com.adventnet.db.adapter.DBAdapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

public class HierarchyProcessor {

    private final List<List<String>> levels = new ArrayList<>();

    /**
     * Reads the foreign keys of the tables from the data source's database. Level 1 holds the tables that refer to
     * none of the others given; level n those that refer only to tables of lower levels; tables that refer to each
     * other in a ring share the last level.
     */
    public HierarchyProcessor(List<String> tables, DataSource dataSource, DBAdapter dbAdapter) throws SQLException {
        Map<String, Set<String>> parents = new HashMap<>();
        try (Connection connection = dataSource.getConnection()) {
            for (String table : tables) {
                Set<String> referred = new HashSet<>();
                try (ResultSet rs = connection.getMetaData().getImportedKeys(connection.getCatalog(), null, table)) {
                    while (rs.next()) {
                        String parent = rs.getString("PKTABLE_NAME");
                        if (!parent.equals(table) && tables.contains(parent)) {
                            referred.add(parent);
                        }
                    }
                }
                parents.put(table, referred);
            }
        }
        Set<String> placed = new HashSet<>();
        List<String> left = new ArrayList<>(tables);
        while (!left.isEmpty()) {
            List<String> level = new ArrayList<>();
            for (String table : left) {
                if (placed.containsAll(parents.get(table))) {
                    level.add(table);
                }
            }
            if (level.isEmpty()) {
                level.addAll(left);
            }
            placed.addAll(level);
            left.removeAll(level);
            levels.add(level);
        }
    }

    public int getTotalLevels() {
        return levels.size();
    }

    /** The tables of the level, 1 to getTotalLevels(). */
    public List<String> getLevel(int level) {
        return levels.get(level - 1);
    }
}
