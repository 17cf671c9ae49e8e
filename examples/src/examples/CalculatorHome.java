/*
 * Remote home whose no-argument create gives a Calculator session bean.
 */
package examples;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CalculatorHome extends EJBHome {

    Calculator create() throws CreateException, RemoteException;
}
