package examples;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** A note: an entity bean that keeps itself in the store of its home. */
public interface Note extends EJBObject {

    String getText() throws RemoteException;

    /**
     * Marks the note dirty, so ejbStore writes it.
     */
    void setText(String text) throws RemoteException;
}
