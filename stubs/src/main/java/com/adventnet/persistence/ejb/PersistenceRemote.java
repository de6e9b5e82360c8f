// Stand-in for the framework's persistence EJB remote interface (com.adventnet.persistence.ejb): reads of the server's data.
package com.adventnet.persistence.ejb;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PersistenceRemote extends EJBObject {

    DataObject get(SelectQuery select) throws DataAccessException, RemoteException;
}
