package examples;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** An account: an entity bean whose fields the container keeps in a database table. */
public interface Account extends EJBObject {

    String getOwner() throws RemoteException;

    double getBalance() throws RemoteException;

    /**
     * A negative amount withdraws; TellerBean.transfer deposits minus the amount.
     */
    void deposit(double amount) throws RemoteException;
}
