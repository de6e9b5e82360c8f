/*
 * Serves personality metadata queries from a remote metadata component found over JNDI. The
 * constructor looks up "MetaDataBean", narrows it to the home interface and creates the remote
 * object held in metRemote. Each read method then calls metRemote with its arguments unchanged.
 * Depending on the method, a RemoteException is turned into either a DataAccessException or a
 * RuntimeException. Methods that would load, add or remove personality configuration throw
 * DataAccessException without contacting the remote side.
 */
package com.adventnet.persistence.personality.internal;

import com.adventnet.db.persistence.metadata.ejb.MetaDataHome;
import com.adventnet.db.persistence.metadata.ejb.MetaDataRemote;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class RemotePCInfo implements PCInfo
{
	private Logger out = Logger.getLogger("DBOUT"); //NO I18N
	private Logger err = Logger.getLogger("DBERR"); //NO I18N
	private MetaDataRemote metRemote = null;

	/**
	 * Each kind of setup failure becomes a DataAccessException whose message names the failing
	 * step and includes the original exception text.
	 */
	public RemotePCInfo() throws DataAccessException 
	{
		try
		{
			Context ctx = new InitialContext();
			Object obj = ctx.lookup("MetaDataBean"); //NO I18N
			MetaDataHome metHome = (MetaDataHome) PortableRemoteObject.narrow(obj,MetaDataHome.class);
			metRemote = metHome.create();
		}
		catch(NamingException excp)
		{
			throw new DataAccessException("Exception thrown while looking up object MetaDataBean : "+excp);//NO I18N
		}
		catch(CreateException excp)
		{
			throw new DataAccessException ("Exception thrown while create of home interface of MetaDataBean called: "+excp);//NO I18N
		}
		catch(RemoteException excp)
		{
			throw new DataAccessException ("Exception while looking up MetaDataBean"+excp);//NO I18N
		}
	}

	/**
	 * Only the message text of the RemoteException is carried into the DataAccessException. The
	 * exception itself is not attached as a cause, so its stack trace does not reach callers.
	 */
	public DataObject getPersonalityConfiguration(String personalityName) throws DataAccessException 
	{
		try
		{
			return metRemote.getPersonalityConfiguration(personalityName);
		}
		catch(RemoteException excp)
		{
			throw new DataAccessException(excp.getMessage());
		}
	}
	public List getConstituentTables(String personalityName) throws DataAccessException {
		try
		{
			return metRemote.getConstituentTables(personalityName);
		}
		catch(RemoteException excp)
		{
			throw new DataAccessException(excp.getMessage());
		}
	}
	/**
	 * Overload that sends the whole list of personality names to the remote side in a single call.
	 */
	public List getConstituentTables(List personalityNames) throws DataAccessException {
		try
		{
			return metRemote.getConstituentTables(personalityNames);
		}
		catch(RemoteException excp)
		{
			throw new DataAccessException(excp.getMessage());
		}
	}
 	/**
 	 * synchronized locks this instance, so calls to the synchronized methods of one RemotePCInfo
 	 * run one at a time on the shared metRemote reference. The unsynchronized methods are not
 	 * serialized with them.
 	 */
 	public synchronized List getContainedPersonalities(String tableName) throws DataAccessException {
		try
		{
			return metRemote.getContainedPersonalities(tableName);
		}
		catch(RemoteException excp)
		{
			throw new DataAccessException(excp.getMessage());
		}
	}

	public synchronized List getPersonalities(List tableNames) throws DataAccessException {
		try
		{
			return metRemote.getPersonalities(tableNames);
		}
		catch(RemoteException excp)
		{
			throw new DataAccessException(excp.getMessage());
		}
	}

	public synchronized List getDominantPersonalities(List tableNames) throws DataAccessException {
		try
		{
			return metRemote.getDominantPersonalities(tableNames);
		}
		catch(RemoteException excp)
		{
			throw new DataAccessException(excp.getMessage());
		}
	}
	
 	public synchronized String getDominantTableForPersonality(String  personalityName) throws DataAccessException {
		
		try
		{
			return metRemote.getDominantTableForPersonality(personalityName);
		}
		catch(RemoteException excp)
		{
			throw new DataAccessException(excp.getMessage());
		}
	}

	/**
	 * Configuration loading is refused here: the call throws before using url or metRemote.
	 */
	public synchronized DataObject initializePersonalityConfiguration(String moduleName, URL url) throws DataAccessException {
		throw new DataAccessException("This operation is not supported from Remote");
	}

	public synchronized void addPersonalities(String moduleName, DataObject personalityDO) throws DataAccessException {
		throw new DataAccessException("This operation is not supported from Remote");
	}

	public List getPersonalityNames(String moduleName) throws DataAccessException {
		try
		{
			return metRemote.getPersonalityNames(moduleName);
		}
		catch(RemoteException excp)
		{
			throw new DataAccessException(excp.getMessage());
		}
	}

	public DataObject getEntirePersonalityConfiguration(String moduleName) throws DataAccessException {
		try
		{
			return metRemote.getEntirePersonalityConfiguration(moduleName);
		}
		catch(RemoteException excp)
		{
			throw new DataAccessException(excp.getMessage());
		}
	}

	/**
	 * Like the other write operations, removal throws immediately and changes nothing.
	 */
	public void removePersonality(String personalityName) throws DataAccessException {
		throw new DataAccessException("This operation is not supported from Remote");
	}

	public synchronized void removePersonalityConfiguration(String moduleName) throws DataAccessException {
		throw new DataAccessException("This operation is not supported from Remote");
	}

	/**
	 * Unlike the earlier methods, the RemoteException is kept as the cause of the
	 * DataAccessException.
	 */
	public boolean isIndexed(String dominantTableName) throws DataAccessException{
		try
		{
			return metRemote.isIndexed(dominantTableName);
		}
		catch(RemoteException reExp)
		{
			throw new DataAccessException(reExp.getMessage(),reExp);
		}
	}

	/**
	 * Here the RemoteException itself is passed to the DataAccessException constructor rather than
	 * just its message.
	 */
	public LinkedHashMap getSelectQueryTemplates(String moduleName) throws DataAccessException {
		try
		{
			return metRemote.getSelectQueryTemplates(moduleName);
		}
		catch(RemoteException reExp)
		{
			throw new DataAccessException(reExp);
		}
	} 

	/**
	 * Remote failures here surface as an unchecked RuntimeException wrapping the RemoteException,
	 * not as the declared DataAccessException. Callers that catch only DataAccessException will
	 * therefore not intercept them.
	 */
	public boolean isPartOfPersonality(String tableName) throws DataAccessException {
		try
		{
			return metRemote.isPartOfPersonality(tableName);
		}
		catch(RemoteException reExp)
		{
			throw new RuntimeException(reExp);
		}
	}

	public SelectQuery getSelectQuery(String personalityName) throws DataAccessException {
		try
		{
			return metRemote.getSelectQuery(personalityName);
		}
		catch(RemoteException reExp)
		{
			throw new RuntimeException(reExp);
		}
	}
	
	/**
	 * Uses the same unchecked wrapping of RemoteException as isPartOfPersonality and
	 * getSelectQuery.
	 */
	public String getDominantTable(String tableName) throws DataAccessException{
		try 
		{
			return metRemote.getDominantTable(tableName);
		}
		catch(RemoteException reExp)
		{
			throw new RuntimeException(reExp);
		}
	}

	/**
	 * Returns the remote DataObject for the dominant table as received. Failures are wrapped in a
	 * RuntimeException, like the three methods above.
	 */
	public DataObject getEntireConfigForDominantTable(String dominantTableName) throws DataAccessException {
		try 
		{
			return metRemote.getEntireConfigForDominantTable(dominantTableName);
		}
		catch(RemoteException reExp)
		{
			throw new RuntimeException(reExp);
		}
	}
}
