/*
 * Remote home of Account beans: create hands its three values to AccountBean.ejbCreate, and each
 * finder pairs with the ejbFind method of AccountBean that has the same name.
 */
package examples;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Enumeration;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface AccountHome extends EJBHome {

    Account create(String id, String owner, double balance) throws CreateException, RemoteException;

    Account findByPrimaryKey(AccountKey key) throws FinderException, RemoteException;

    Collection findByOwner(String owner) throws FinderException, RemoteException;

    Enumeration findAll() throws FinderException, RemoteException;
}
