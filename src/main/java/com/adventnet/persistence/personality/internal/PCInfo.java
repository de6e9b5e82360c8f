package com.adventnet.persistence.personality.internal;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The personality configuration: a personality is a dominant table and the tables that make one entity with it
 * (see PersonalityConfigurationUtil).
 */
public interface PCInfo
{
	/** The Personality row and its PersonalityTable rows. */
	public DataObject getPersonalityConfiguration(String personalityName) throws DataAccessException;
	/** The dominant table, then the other tables of the personality. */
	public List getConstituentTables(String personalityName) throws DataAccessException;
	public List getConstituentTables(List personalityNames) throws DataAccessException;
	/** The personalities that the table is one of the tables of. */
	public List getContainedPersonalities(String tableName) throws DataAccessException;
	public List getPersonalities(List tableNames) throws DataAccessException;
	/** The personalities whose dominant table is one of the tables. */
	public List getDominantPersonalities(List tableNames) throws DataAccessException;
	public String getDominantTableForPersonality(String personalityName) throws DataAccessException;
	public DataObject initializePersonalityConfiguration(String moduleName, URL url) throws DataAccessException;
	public void addPersonalities(String moduleName, DataObject personalityDO) throws DataAccessException;
	public List getPersonalityNames(String moduleName) throws DataAccessException;
	public DataObject getEntirePersonalityConfiguration(String moduleName) throws DataAccessException;
	public void removePersonality(String personalityName) throws DataAccessException;
	public void removePersonalityConfiguration(String moduleName) throws DataAccessException;
	/** Whether a personality of the dominant table is marked INDEXED. */
	public boolean isIndexed(String dominantTableName) throws DataAccessException;
	/** The select query of each personality of the module, by personality name. */
	public LinkedHashMap getSelectQueryTemplates(String moduleName) throws DataAccessException;
	public boolean isPartOfPersonality(String tableName) throws DataAccessException;
	/** The dominant table's rows joined (left) with the personality's other tables through their foreign keys. */
	public SelectQuery getSelectQuery(String personalityName) throws DataAccessException;
	/** The dominant table of the first personality the table is one of the tables of. */
	public String getDominantTable(String tableName) throws DataAccessException;
	public DataObject getEntireConfigForDominantTable(String dominantTableName) throws DataAccessException;
}
