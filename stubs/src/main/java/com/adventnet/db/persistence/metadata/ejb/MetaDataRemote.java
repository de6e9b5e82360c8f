// Stand-in for the framework's metadata EJB remote interface (com.adventnet.db.persistence.metadata.ejb): the dictionaries and personalities of the server.
package com.adventnet.db.persistence.metadata.ejb;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;

import javax.ejb.EJBObject;

/** The methods answer as MetaDataInfo's and PCInfo's of the same names do on the server. */
public interface MetaDataRemote extends EJBObject {

    String getModuleNameOfTable(String tableName) throws MetaDataException, RemoteException;
    Enumeration getAllTableDefinitions() throws MetaDataException, RemoteException;
    List getTableDefinitions() throws MetaDataException, RemoteException;
    TableDefinition getTableDefinitionByName(String name) throws MetaDataException, RemoteException;
    ForeignKeyDefinition getForeignKeyDefinitionByName(String name) throws MetaDataException, RemoteException;
    DataDictionary getDataDictionary(String moduleName) throws MetaDataException, RemoteException;
    List getAllRelatedTableDefinitions(String tableName) throws MetaDataException, RemoteException;
    List getForeignKeys(String sourceTableName, String referredTableName) throws MetaDataException, RemoteException;
    String getDefinedTableName(String tableName) throws MetaDataException, RemoteException;

    DataObject getPersonalityConfiguration(String personalityName) throws DataAccessException, RemoteException;
    List getConstituentTables(String personalityName) throws DataAccessException, RemoteException;
    List getConstituentTables(List personalityNames) throws DataAccessException, RemoteException;
    List getContainedPersonalities(String tableName) throws DataAccessException, RemoteException;
    List getPersonalities(List tableNames) throws DataAccessException, RemoteException;
    List getDominantPersonalities(List tableNames) throws DataAccessException, RemoteException;
    String getDominantTableForPersonality(String personalityName) throws DataAccessException, RemoteException;
    List getPersonalityNames(String moduleName) throws DataAccessException, RemoteException;
    DataObject getEntirePersonalityConfiguration(String moduleName) throws DataAccessException, RemoteException;
    boolean isIndexed(String dominantTableName) throws DataAccessException, RemoteException;
    LinkedHashMap getSelectQueryTemplates(String moduleName) throws DataAccessException, RemoteException;
    boolean isPartOfPersonality(String tableName) throws DataAccessException, RemoteException;
    SelectQuery getSelectQuery(String personalityName) throws DataAccessException, RemoteException;
    String getDominantTable(String tableName) throws DataAccessException, RemoteException;
    DataObject getEntireConfigForDominantTable(String dominantTableName) throws DataAccessException, RemoteException;
}
