/*
 * Remote home whose no-argument create gives a Messenger session bean.
 */
package examples;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MessengerHome extends EJBHome {

    Messenger create() throws CreateException, RemoteException;
}
