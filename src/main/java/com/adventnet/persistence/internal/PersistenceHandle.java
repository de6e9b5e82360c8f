package com.adventnet.persistence.internal;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.rmi.RemoteException;

/** Reads of the framework's data, made where the framework runs. */
public interface PersistenceHandle
{
	/** The rows of the query's tables. */
	public DataObject get(SelectQuery select) throws DataAccessException, RemoteException;
}
