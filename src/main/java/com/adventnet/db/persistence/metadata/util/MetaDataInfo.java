package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

import java.net.URL;
import java.util.Enumeration;
import java.util.List;

/** The data dictionaries the framework has loaded: their tables, keys and modules. */
public interface MetaDataInfo {

    public DataDictionary loadDataDictionary(URL url) throws MetaDataException;
    public DataDictionary loadDataDictionary(URL url, boolean createDdlAndCreateRecord) throws MetaDataException;
    public DataDictionary loadDataDictionary(URL url, boolean createDdlAndCreateRecord, String moduleName) throws MetaDataException;
    public void addDataDictionaryConfiguration(DataDictionary dd) throws MetaDataException;
    public void addTableDefinition(String moduleName, TableDefinition td) throws MetaDataException;
    public void removeDataDictionaryConfiguration(String name) throws MetaDataException;
    public void removeTableDefinition(String tableName) throws MetaDataException;
    public String getModuleNameOfTable(String tableName) throws MetaDataException;
    public Enumeration getAllTableDefinitions() throws MetaDataException;
    public List getTableDefinitions() throws MetaDataException;
    public TableDefinition getTableDefinitionByName(String name) throws MetaDataException;
    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) throws MetaDataException;
    public DataDictionary getDataDictionary(String moduleName) throws MetaDataException;
    public List getReferringForeignKeyDefinitions(String tableName) throws MetaDataException;
    public void dump() throws MetaDataException;
    /** The tables joined with the table through foreign keys, either way, directly or through others. */
    public List getAllRelatedTableDefinitions(String tableName) throws MetaDataException;
    /** The foreign keys of the source table that refer to the referred table. */
    public List getForeignKeys(String sourceTableName, String referredTableName) throws MetaDataException;
    public void validateTableDefinition(TableDefinition tableDefinition) throws MetaDataException;
    public List getReferringForeignKeyDefinitions(String tableName, String columnName) throws MetaDataException;
    public void alterTableDefinition(AlterTableQuery alterTableQuery) throws MetaDataException;
    public String[] getAllDataDictionarNames() throws MetaDataException;
    /** The column's name as its table defines it, the case of the given names aside. */
    public String getDefinedColumnName(String tableName, String columnName) throws MetaDataException;
    /** The table's name as a loaded dictionary defines it, the case of the given name aside. */
    public String getDefinedTableName(String tableName) throws MetaDataException;
    public List getReferringTableNames(String tableName);
    public void modifyPrimaryKey(String tableName, String... newpks) throws MetaDataException;
}
