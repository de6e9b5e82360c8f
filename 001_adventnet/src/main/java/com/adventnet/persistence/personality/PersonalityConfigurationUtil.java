package com.adventnet.persistence.personality;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The personalities of each module: a personality is a dominant table and the tables that make one entity with it,
 * rows Personality(PERSONALITYNAME, DOMINANTTABLE) and PersonalityTable(PERSONALITYNAME, TABLENAME), read from the
 * module's personality-configuration.xml (a DO-XML file) or from the database. A module's personalities are those
 * whose dominant table is one of the module's.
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
}
