// Stand-in for the framework's metadata EJB home (com.adventnet.db.persistence.metadata.ejb), bound at "MetaDataBean".
package com.adventnet.db.persistence.metadata.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MetaDataHome extends EJBHome {

    MetaDataRemote create() throws CreateException, RemoteException;
}
