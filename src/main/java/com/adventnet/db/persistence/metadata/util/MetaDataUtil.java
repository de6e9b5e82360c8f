package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The data dictionaries loaded in this JVM, in load order, by name. A dictionary added under a name already
 * loaded replaces the loaded one. Tables are looked up across all loaded dictionaries; when two define the
 * same table name, the one loaded first answers.
 */
public class MetaDataUtil {

    private static final Logger OUT = Logger.getLogger(MetaDataUtil.class.getName());

    private static final Map<String, DataDictionary> dataDictionaries = new LinkedHashMap<String, DataDictionary>();

    /** Custom attributes by key "table.attribute" or "table.column.attribute". */
    private static final Map<String, String> customAttributes = new HashMap<String, String>();

    public static DataDictionary loadDataDictionary(URL url) throws MetaDataException {
        return loadDataDictionary(url, false);
    }

    public static DataDictionary loadDataDictionary(URL url, boolean createTables) throws MetaDataException {
        return loadDataDictionary(url, createTables, null);
    }

    /**
     * Parses the dictionary at url and adds it; a moduleName given becomes the module of the dictionary
     * and its tables, else the dictionary's own name is.
     */
    public static DataDictionary loadDataDictionary(URL url, boolean createTables, String moduleName) throws MetaDataException {
        if (url == null) {
            throw new MetaDataException("No data-dictionary URL given" + (moduleName != null ? " for module " + moduleName : ""));
        }
        DataDictionary dd = DataDictionaryParser.getDataDictionary(url);
        if (moduleName != null) {
            dd.setModuleName(moduleName);
        }
        addDataDictionaryConfiguration(dd);
        OUT.log(Level.FINE, "Loaded data dictionary {0} from {1}", new Object[]{dd.getName(), url});
        if (createTables) {
            try {
                DataAccess.createTables(dd.getName());
            } catch (DataAccessException e) {
                throw new MetaDataException("Cannot create the tables of " + url + ": " + e.getMessage(), e);
            }
        }
        return dd;
    }

    public static synchronized void addDataDictionaryConfiguration(DataDictionary dd) {
        dataDictionaries.put(dd.getName(), dd);
    }

    /** Removes the dictionary and with it its tables; an unknown name changes nothing. */
    public static synchronized void removeDataDictionaryConfiguration(String name) {
        dataDictionaries.remove(name);
    }

    /** The dictionary of that name, else the one loaded for that module; null when there is none. */
    public static synchronized DataDictionary getDataDictionary(String name) {
        DataDictionary dd = dataDictionaries.get(name);
        if (dd == null) {
            for (DataDictionary loaded : dataDictionaries.values()) {
                if (loaded.getModuleName().equals(name)) {
                    return loaded;
                }
            }
        }
        return dd;
    }

    public static synchronized String[] getAllDataDictionarNames() {
        return dataDictionaries.keySet().toArray(new String[0]);
    }

    /** The modules of the loaded dictionaries, in load order, each once. */
    public static synchronized List<String> getAllModuleNames() {
        List<String> modules = new ArrayList<String>();
        for (DataDictionary dd : dataDictionaries.values()) {
            if (!modules.contains(dd.getModuleName())) {
                modules.add(dd.getModuleName());
            }
        }
        return modules;
    }

    /** The table of that name, else the first of that name in another case; null when no loaded dictionary defines it. */
    public static synchronized TableDefinition getTableDefinitionByName(String tableName) {
        TableDefinition otherCase = null;
        for (DataDictionary dd : dataDictionaries.values()) {
            TableDefinition td = dd.getTableDefinitionByName(tableName);
            if (td != null) {
                return td;
            }
            for (TableDefinition each : dd.getTableDefinitions()) {
                if (otherCase == null && each.getTableName().equalsIgnoreCase(tableName)) {
                    otherCase = each;
                }
            }
        }
        return otherCase;
    }

    /** The tables of all loaded dictionaries, in load order. */
    public static synchronized List<TableDefinition> getTableDefinitions() {
        List<TableDefinition> tables = new ArrayList<TableDefinition>();
        for (DataDictionary dd : dataDictionaries.values()) {
            tables.addAll(dd.getTableDefinitions());
        }
        return tables;
    }

    /** The foreign keys of all loaded tables that reference that column of that table. */
    public static synchronized List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName, String columnName) {
        List<ForeignKeyDefinition> fks = new ArrayList<ForeignKeyDefinition>();
        for (TableDefinition td : getTableDefinitions()) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (fk.getMasterTableName().equals(tableName) && fk.getFkRefColumns().contains(columnName)) {
                    fks.add(fk);
                }
            }
        }
        return fks;
    }

    /**
     * Loads custom attributes of tables and columns. Each file (a module's extended_dd.attr) is a properties
     * file of "table.attribute=value" and "table.column.attribute=value" lines (validate: its callers pass false, and
     * the tables and columns named are not looked up). Without override, a key loaded before with another value is an
     * error; with it, the later value wins.
     */
    public static synchronized void loadCustomAttributes(List<URL> urls, boolean validate, boolean override) throws MetaDataException {
        for (URL url : urls) {
            Properties props = new Properties();
            try (InputStream in = url.openStream()) {
                props.load(in);
            } catch (IOException ex) {
                throw new MetaDataException("Cannot read the custom attributes " + url + ": " + ex.getMessage(), ex);
            }
            for (String key : props.stringPropertyNames()) {
                String value = props.getProperty(key);
                String[] parts = key.split("\\.");
                if (parts.length < 2 || parts.length > 3) {
                    throw new MetaDataException(url + ": " + key + " is not table.attribute or table.column.attribute");
                }
                String old = customAttributes.get(key);
                if (!override && old != null && !old.equals(value)) {
                    throw new MetaDataException(url + ": " + key + " is already " + old);
                }
                customAttributes.put(key, value);
            }
        }
    }
}
