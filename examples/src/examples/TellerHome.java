/*
 * Remote home whose no-argument create gives a Teller; summary also uses it to make a second
 * Teller.
 */
package examples;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TellerHome extends EJBHome {

    Teller create() throws CreateException, RemoteException;
}
