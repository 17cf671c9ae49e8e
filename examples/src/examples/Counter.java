package examples;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** A stateful session bean: a running total that follows its transactions. */
public interface Counter extends EJBObject {

    /**
     * Returns the total after the amount is added.
     */
    int add(int amount) throws RemoteException;

    int total() throws RemoteException;
}
