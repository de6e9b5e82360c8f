// Stand-in for the framework's personality configuration (com.adventnet.persistence.personality): each module's
// personality-configuration.xml, read as a DataObject (Xml2DoConverter) and kept by module, or read from the database.
package com.adventnet.persistence.personality;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The personalities of each module: a personality is a dominant table and the tables that make one entity with it,
 * rows Personality(PERSONALITYNAME, DOMINANTTABLE) and PersonalityTable(PERSONALITYNAME, TABLENAME), read from the
 * module's personality-configuration.xml (a DO-XML file) or from the database. A module's personalities are those
 * whose dominant table is one of the module's. The questions below are answered from the configurations read.
 */
public class PersonalityConfigurationUtil {

    private static final Map<String, DataObject> personalities = new HashMap<>();

    /** Reads the module's personalities from the file at url, or from the database when url is null. */
    public static synchronized DataObject initializePersonalityConfiguration(String moduleName, URL url) throws DataAccessException {
        DataObject configuration;
        if (url != null) {
            try {
                configuration = Xml2DoConverter.transform(url, true);
            } catch (DataAccessException e) {
                throw e;
            } catch (Exception e) {
                throw new DataAccessException("Cannot read the personality configuration " + url + ": " + e.getMessage(), e);
            }
        } else {
            configuration = stored(moduleName);
        }
        personalities.put(moduleName, configuration);
        return configuration;
    }

    private static DataObject stored(String moduleName) throws DataAccessException {
        DataObject all = DataAccess.get(Arrays.asList("Personality", "PersonalityTable"), null);
        List<Row> rows = new ArrayList<>();
        for (Iterator<?> it = all.getRows("Personality"); it.hasNext();) {
            Row personality = (Row) it.next();
            TableDefinition dominant = MetaDataUtil.getTableDefinitionByName((String) personality.get("DOMINANTTABLE"));
            if (dominant != null && moduleName.equals(dominant.getModuleName())) {
                rows.add(personality);
                for (Iterator<?> tables = all.getRows("PersonalityTable"); tables.hasNext();) {
                    Row table = (Row) tables.next();
                    if (personality.get("PERSONALITYNAME").equals(table.get("PERSONALITYNAME"))) {
                        rows.add(table);
                    }
                }
            }
        }
        return new WritableDataObject(rows.iterator());
    }

    /** Deletes the module's personalities from the database. */
    public static synchronized void removePersonalityConfiguration(String moduleName) throws DataAccessException {
        DataObject configuration = stored(moduleName);
        for (String table : new String[] {"PersonalityTable", "Personality"}) {
            for (Iterator<?> it = configuration.getRows(table); it.hasNext();) {
                DataAccess.delete((Row) it.next());
            }
        }
        personalities.remove(moduleName);
    }

    /** Forgets the configurations read (the database keeps its rows). */
    public static synchronized void unloadAllPersonalities() {
        personalities.clear();
    }

    /** The Personality rows of all the configurations read, and the PersonalityTable rows, in reading order. */
    private static List<Row> rows(String tableName) throws DataAccessException {
        List<Row> rows = new ArrayList<>();
        for (DataObject configuration : personalities.values()) {
            for (Iterator<?> it = configuration.getRows(tableName); it.hasNext();) {
                rows.add((Row) it.next());
            }
        }
        return rows;
    }

    /** The Personality row of the personality and its PersonalityTable rows. */
    public static synchronized DataObject getPersonalityConfiguration(String personalityName) throws DataAccessException {
        List<Row> rows = new ArrayList<>();
        for (String table : new String[] {"Personality", "PersonalityTable"}) {
            rows(table).stream().filter(row -> personalityName.equals(row.get("PERSONALITYNAME"))).forEach(rows::add);
        }
        return new WritableDataObject(rows.iterator());
    }

    /** The dominant table, then the personality's other tables; none for an unknown personality. */
    public static synchronized List<String> getConstituentTables(String personalityName) {
        List<String> tables = new ArrayList<>();
        try {
            DataObject configuration = getPersonalityConfiguration(personalityName);
            if (!configuration.isEmpty()) {
                tables.add((String) configuration.getFirstValue("Personality", "DOMINANTTABLE"));
                configuration.get("PersonalityTable", "TABLENAME").forEachRemaining(table -> tables.add((String) table));
            }
        } catch (DataAccessException e) {
            throw new IllegalStateException(e);
        }
        return tables;
    }

    /** The personalities that any of the tables is one of the tables of (with dominantOnly: the dominant table of). */
    public static synchronized List<String> getPersonalities(List tableNames, boolean dominantOnly) {
        List<String> names = new ArrayList<>();
        try {
            for (Row personality : rows("Personality")) {
                String name = (String) personality.get("PERSONALITYNAME");
                List<String> tables = getConstituentTables(name);
                if (!names.contains(name) && tables.subList(0, dominantOnly ? 1 : tables.size()).stream().anyMatch(tableNames::contains)) {
                    names.add(name);
                }
            }
        } catch (DataAccessException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    public static synchronized List<String> getPersonalityNames(String moduleName) throws DataAccessException {
        List<String> names = new ArrayList<>();
        DataObject configuration = personalities.get(moduleName);
        if (configuration != null) {
            configuration.get("Personality", "PERSONALITYNAME").forEachRemaining(name -> names.add((String) name));
        }
        return names;
    }

    public static synchronized DataObject getEntirePersonalityConfiguration(String moduleName) {
        return personalities.get(moduleName);
    }

    /** The configurations of the personalities whose dominant table it is. */
    public static synchronized DataObject getEntireConfigForDominantTable(String dominantTableName) throws DataAccessException {
        WritableDataObject configuration = new WritableDataObject();
        for (String name : getPersonalities(Collections.singletonList(dominantTableName), true)) {
            configuration.merge(getPersonalityConfiguration(name));
        }
        return configuration;
    }

    /** Whether a personality of the dominant table is marked INDEXED. */
    public static synchronized boolean isIndexed(String dominantTableName) throws DataAccessException {
        return rows("Personality").stream().anyMatch(row -> dominantTableName.equals(row.get("DOMINANTTABLE")) && Boolean.TRUE.equals(row.get("INDEXED")));
    }

    /** The dominant table's rows, each joined (left) with the rows of the other tables through their foreign keys. */
    public static synchronized SelectQuery getSelectQuery(String personalityName) throws DataAccessException {
        List<String> tables = getConstituentTables(personalityName);
        if (tables.isEmpty()) {
            throw new DataAccessException("No personality " + personalityName);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(tables.get(0)));
        query.addSelectColumn(Column.getColumn(tables.get(0), "*"));
        List<String> joined = new ArrayList<>(tables.subList(0, 1));
        for (String table : tables.subList(1, tables.size())) {
            query.addJoin(DataAccess.join(joined, table, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(table, "*"));
            joined.add(table);
        }
        return query;
    }
}
