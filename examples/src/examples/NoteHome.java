/*
 * Remote home of Note beans, keyed by a plain String id. create fails on an id already stored, and
 * findAll returns the notes for every stored key.
 */
package examples;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface NoteHome extends EJBHome {

    Note create(String id, String text) throws CreateException, RemoteException;

    Note findByPrimaryKey(String id) throws FinderException, RemoteException;

    Collection findAll() throws FinderException, RemoteException;
}
