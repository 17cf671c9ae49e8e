package examples;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** The bank's counter: moves money between accounts, each method in its own kind of transaction. */
public interface Teller extends EJBObject {

    // One deposit for each transaction attribute (see Teller.properties).
    void depositRequired(String id, double amount) throws RemoteException;

    /**
     * All six bodies are the same; only the attribute given to each name differs.
     */
    void depositRequiresNew(String id, double amount) throws RemoteException;

    void depositMandatory(String id, double amount) throws RemoteException;

    void depositNever(String id, double amount) throws RemoteException;

    void depositSupports(String id, double amount) throws RemoteException;

    void depositNotSupported(String id, double amount) throws RemoteException;

    /** Moves the amount and leaves a note about it, all or nothing. */
    void transfer(String from, String to, double amount, String memo) throws Overdrawn, RemoteException;

    /** Deposits twice in a transaction of its own that it commits or rolls back. */
    void depositTwice(String id, double amount, boolean commit) throws RemoteException;

    /** Counts the accounts with a connection of the bank's data source (tellers only). */
    int countAccounts() throws RemoteException;

    /** Who calls, whether a teller, and how many accounts there are. */
    String summary() throws RemoteException;

    /** What a name gives in the bean's naming context: a text, or the interface of the object. */
    String lookup(String name) throws RemoteException;

    /** Deposits the amount into the account every interval, until stopInterest. */
    Integer startInterest(String id, double amount, long interval) throws RemoteException;

    /**
     * Takes the id that startInterest returned and stops those deposits.
     */
    boolean stopInterest(Integer id) throws RemoteException;
}
