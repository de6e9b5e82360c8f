/*
 * Gives a client a read-only view of table metadata by forwarding lookups to a remote MetaDataBean
 * session, which is obtained through JNDI when the object is built. Most lookups check a
 * per-instance HashMap first, call the remote bean on a miss and store the result, so later calls
 * for the same key stay local. Each RemoteException is rethrown as a MetaDataException. Loading,
 * adding, removing, altering and dumping metadata are refused with an exception. Name resolution
 * is case-insensitive and fills the table-definition cache as it goes, so later lookups can be
 * answered without a remote call.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.ejb.MetaDataHome;
import com.adventnet.db.persistence.metadata.ejb.MetaDataRemote;
import com.adventnet.ds.query.AlterTableQuery;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class RemoteMetaDataInfo implements MetaDataInfo {

    private Logger out;
    private Logger err;

    /**
     * Remote session created in the constructor and used by every forwarding method; if the lookup
     * or create fails, the constructor throws, so an instance never holds a null stub.
     */
    private MetaDataRemote metRemote = null;

    /**
     * Keyed by the name exactly as the caller passed it. getDefinedTableName scans these keys
     * ignoring case, so entries made under any spelling can answer later case-variant requests.
     */
    private HashMap tableDefinitionMap = null;
    private HashMap fkDefinitionMap = null;
    private HashMap dataDictionaryMap = null;
    /**
     * Keyed by "source_referred". getForeignKeys also probes the reversed key, so one entry serves
     * both directions of a table pair.
     */
    private HashMap fkBWTablesMap = null;
    private HashMap relatedTableDefinitionsMap = null;

    public RemoteMetaDataInfo() throws MetaDataException {
        out = Logger.getLogger("DBOUT");
        err = Logger.getLogger("DBERR");
        tableDefinitionMap = new HashMap();
        fkDefinitionMap = new HashMap();
        dataDictionaryMap = new HashMap();
        fkBWTablesMap = new HashMap();
        relatedTableDefinitionsMap = new HashMap();
        // The object found under "MetaDataBean" is narrowed rather than cast because an RMI-IIOP
        // stub may not be directly castable to the home interface; create() then yields the
        // session used for all later calls.
        try {
            Context ctx = new InitialContext();
            Object obj = ctx.lookup("MetaDataBean");
            MetaDataHome metHome = (MetaDataHome) PortableRemoteObject.narrow(obj, MetaDataHome.class);
            this.metRemote = metHome.create();
        }
        catch (NamingException excp) {
            throw new MetaDataException("Exception thrown while looking up object MetaDataBean : " + excp);
        }
        catch (CreateException excp) {
            throw new MetaDataException("Exception thrown while create of home interface of" + " MetaDataBean called: " + excp);
        }
        catch (RemoteException excp) {
            throw new MetaDataException("Exception while looking up MetaDataBean" + excp);
        }
    }

    /**
     * Loading, registering and removing metadata are not supported by this client: each such
     * method only throws, so callers must route those operations elsewhere.
     */
    public DataDictionary loadDataDictionary(URL url) throws MetaDataException {
        throw new MetaDataException("This operation is not supported from Remote");
    }

    public DataDictionary loadDataDictionary(URL url, boolean createDdlAndCreateRecord) throws MetaDataException {
        throw new MetaDataException("This operation is not supported from Remote");
    }

    public DataDictionary loadDataDictionary(URL url, boolean createDdlAndCreateRecord, String moduleName) throws MetaDataException {
        throw new MetaDataException("This operation is not supported from Remote");
    }

    public void addDataDictionaryConfiguration(DataDictionary dd) throws MetaDataException {
        throw new MetaDataException("This operation is not supported from Remote");
    }

    public void addTableDefinition(String moduleName, TableDefinition td) throws MetaDataException {
        throw new MetaDataException("This operation is not supported from Remote");
    }

    public void removeDataDictionaryConfiguration(String name) throws MetaDataException {
        throw new MetaDataException("This operation is not supported from Remote");
    }

    public void removeTableDefinition(String tableName) throws MetaDataException {
        throw new MetaDataException("This operation is not supported from Remote");
    }

    /**
     * Uncached: every call is a remote round trip.
     */
    public String getModuleNameOfTable(String tableName) throws MetaDataException {
        try {
            return this.metRemote.getModuleNameOfTable(tableName);
        }
        catch (RemoteException excp) {
            throw new MetaDataException(excp.getMessage());
        }
    }

    public Enumeration getAllTableDefinitions() throws MetaDataException {
        try {
            return this.metRemote.getAllTableDefinitions();
        }
        catch (RemoteException excp) {
            throw new MetaDataException(excp.getMessage());
        }
    }

    public List getTableDefinitions() throws MetaDataException {
        try {
            return this.metRemote.getTableDefinitions();
        }
        catch (RemoteException excp) {
            throw new MetaDataException(excp.getMessage());
        }
    }

    public TableDefinition getTableDefinitionByName(String name) throws MetaDataException {
        try {
            // A null returned by the remote is stored too, but it reads back as a miss, so that
            // name is fetched again on the next call.
            TableDefinition tableDefinition = (TableDefinition) tableDefinitionMap.get(name);
            if (tableDefinition != null) {
                return tableDefinition;
            }
            else {
                tableDefinition = this.metRemote.getTableDefinitionByName(name);
                tableDefinitionMap.put(name, tableDefinition);
                return tableDefinition;
            }
        }
        catch (RemoteException excp) {
            throw new MetaDataException(excp.getMessage());
        }
    }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) throws MetaDataException {
        try {
            ForeignKeyDefinition fkDefinition = (ForeignKeyDefinition) fkDefinitionMap.get(name);
            if (fkDefinition != null) {
                return fkDefinition;
            }
            else {
                fkDefinition = this.metRemote.getForeignKeyDefinitionByName(name);
                fkDefinitionMap.put(name, fkDefinition);
                return fkDefinition;
            }
        }
        catch (RemoteException excp) {
            throw new MetaDataException(excp.getMessage());
        }
    }

    public DataDictionary getDataDictionary(String moduleName) throws MetaDataException {
        try {
            DataDictionary dataDictionary = (DataDictionary) dataDictionaryMap.get(moduleName);
            if (dataDictionary != null) {
                return dataDictionary;
            }
            else {
                dataDictionary = this.metRemote.getDataDictionary(moduleName);
                dataDictionaryMap.put(moduleName, dataDictionary);
                return dataDictionary;
            }
        }
        catch (RemoteException excp) {
            throw new MetaDataException(excp.getMessage());
        }
    }

    public List getReferringForeignKeyDefinitions(String tableName) throws MetaDataException {
        throw new MetaDataException("This operation is not supported from Remote");
    }

    public void dump() throws MetaDataException {
        throw new MetaDataException("This operation is not supported from Remote");
    }

    public List getAllRelatedTableDefinitions(String tableName) throws MetaDataException {
        try {
            List relatedTableDefinitions = (List) relatedTableDefinitionsMap.get(tableName);
            if (relatedTableDefinitions != null) {
                return relatedTableDefinitions;
            }
            else {
                relatedTableDefinitions = this.metRemote.getAllRelatedTableDefinitions(tableName);
                relatedTableDefinitionsMap.put(tableName, relatedTableDefinitions);
                return relatedTableDefinitions;
            }
        }
        catch (RemoteException excp) {
            throw new MetaDataException(excp.getMessage());
        }
    }

    public List getForeignKeys(String sourceTableName, String referredTableName) throws MetaDataException {
        try {
            // For source "Emp" and referred "Dept" the key is "Emp_Dept"; if that misses,
            // "Dept_Emp" is tried, so a list cached for the opposite direction is returned as is.
            List fkBWTables = (List) fkBWTablesMap.get(sourceTableName + "_" + referredTableName);
            if (fkBWTables != null) {
                return fkBWTables;
            }
            else {
                fkBWTables = (List) fkBWTablesMap.get(referredTableName + "_" + sourceTableName);
                if (fkBWTables != null) {
                    return fkBWTables;
                }
                else {
                    // On a miss in both directions, the result is stored only under the forward
                    // key.
                    fkBWTables = this.metRemote.getForeignKeys(sourceTableName, referredTableName);
                    fkBWTablesMap.put(sourceTableName + "_" + referredTableName, fkBWTables);
                    return fkBWTables;
                }
            }
        }
        catch (RemoteException excp) {
            // Unlike the other wrappers, this one attaches the RemoteException as the cause.
            throw new MetaDataException(excp.getMessage(), excp);
        }
    }

    public void validateTableDefinition(TableDefinition tableDefinition) throws MetaDataException {
        throw new MetaDataException("This operation is not supported from Remote");
    }

    public List getReferringForeignKeyDefinitions(String tableName, String columnName) throws MetaDataException {
        throw new MetaDataException("This operation is not supported from Remote");
    }

    public void alterTableDefinition(AlterTableQuery alterTableQuery) throws MetaDataException {
        throw new MetaDataException("This operation is not supported from Remote");
    }

    public String[] getAllDataDictionarNames() throws MetaDataException {
        throw new MetaDataException("This operation is not supported from Remote");
    }

    /**
     * Resolves the table name first, which caches its definition, then asks that definition for
     * the column's defined spelling. A missing column is reported by the throw below, but the
     * broad catch rewraps that exception too, keeping its message.
     */
    public String getDefinedColumnName(String tableName, String columnName) throws MetaDataException {
        try {
            String actualColName = null;
            TableDefinition td = getTableDefinitionByName(getDefinedTableName(tableName));
            actualColName = td.getDefinedColumnName(columnName);
            if (actualColName == null) {
                throw new MetaDataException("No such column :: [" + columnName + "] exists in the tableName :: [" + tableName + "]");
            }
            return actualColName;
        }
        catch (Exception re) {
            throw new MetaDataException(re.getMessage(), re);
        }
    }

    /**
     * Returns the table's name as defined in metadata. Cached definitions are searched first
     * ignoring case, and the name comes from the definition rather than the map key. Example:
     * "employee" with an empty cache goes to the remote, which answers "Employee"; that definition
     * is then cached under "Employee", so a later "EMPLOYEE" matches that key and returns without
     * a remote call.
     */
    public String getDefinedTableName(String tableName) throws MetaDataException {
        try {
            if (tableName != null) {
                // a case-insensitive match among the cached table names avoids a remote call
                for (Iterator tbNameIterator = tableDefinitionMap.keySet().iterator(); tbNameIterator.hasNext();) {
                    String tbName = (String) tbNameIterator.next();
                    TableDefinition cachedTd = (TableDefinition) tableDefinitionMap.get(tbName);
                    if (cachedTd != null && tbName.equalsIgnoreCase(tableName)) {
                        return cachedTd.getTableName();
                    }
                }
            }
            else {
                // This throw is inside the try, but only RemoteException is caught, so this
                // MetaDataException reaches the caller unchanged.
                throw new MetaDataException("No such tableName exists :: [" + tableName + "]");
            }
            // The remote resolves the spelling, and the fetch below stores the definition under
            // the resolved name so the case-insensitive scan finds it next time.
            String actualTbName = this.metRemote.getDefinedTableName(tableName);
            // caches the definition under its defined name
            getTableDefinitionByName(actualTbName);
            return actualTbName;
        }
        catch (RemoteException re) {
            throw new MetaDataException(re.getMessage(), re);
        }
    }

    /**
     * These two throw RuntimeException instead of MetaDataException, so callers that catch only
     * MetaDataException will not handle them.
     */
    public List getReferringTableNames(String tableName) {
        throw new RuntimeException("This operation is not supported from Remote");
    }

    public void modifyPrimaryKey(String tableName, String... newpks) throws MetaDataException {
        throw new RuntimeException("This operation is not supported from Remote");
    }
}
