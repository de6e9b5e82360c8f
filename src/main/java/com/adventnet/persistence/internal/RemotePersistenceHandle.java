/*
 * Obtains a remote persistence component through a JNDI lookup and forwards query reads to it. The
 * constructor resolves the name "Persistence", narrows the result to the home interface and
 * creates the remote object once. get then passes each SelectQuery straight to that object and
 * returns its DataObject.
 */
package com.adventnet.persistence.internal;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.persistence.ejb.PersistenceRemoteHome;

import java.rmi.RemoteException;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class RemotePersistenceHandle implements PersistenceHandle
{
	private Logger out = Logger.getLogger("DBOUT"); //NO I18N
	private Logger err = Logger.getLogger("DBERR"); //NO I18N
	private PersistenceRemote persRemote = null;

	/**
	 * Naming, creation and remote failures during setup are each rethrown as DataAccessException,
	 * with the original exception's text appended to the message.
	 */
	public RemotePersistenceHandle() throws Exception
	{
		try
		{
			InitialContext initialcontext = new InitialContext();
			Object obj = initialcontext.lookup("Persistence"); //NO I18N

			// narrow is used instead of a plain cast because the looked-up object may be an
			// RMI-IIOP stub.
			PersistenceRemoteHome home = (PersistenceRemoteHome)PortableRemoteObject.narrow(obj,PersistenceRemoteHome.class);
			persRemote = home.create();
		}
		catch(NamingException excp)
		{
			throw new DataAccessException("Exception thrown while looking up object PersistenceBean : "+excp); //NO I18N
		}
		catch(CreateException excp)
		{
			throw new DataAccessException ("Exception thrown while create of home interface of PersistenceBean called: "+excp);//NO I18N
		}
		catch(RemoteException excp)
		{
			throw new DataAccessException ("Exception while looking up PersistenceBean"+excp);//NO I18N
		}
	}

	/**
	 * A RemoteException from this call is not wrapped and reaches the caller as is.
	 */
	public DataObject get(SelectQuery select) throws DataAccessException, RemoteException
	{
		return persRemote.get(select);
	}
}
