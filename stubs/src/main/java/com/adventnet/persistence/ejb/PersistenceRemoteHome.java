// Stand-in for the framework's persistence EJB home (com.adventnet.persistence.ejb), bound at "Persistence".
package com.adventnet.persistence.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PersistenceRemoteHome extends EJBHome {

    PersistenceRemote create() throws CreateException, RemoteException;
}
