/*
 * Remote home whose create(start) makes a Counter whose total begins at start.
 */
package examples;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CounterHome extends EJBHome {

    Counter create(int start) throws CreateException, RemoteException;
}
