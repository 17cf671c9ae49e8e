/*
 * Drives the example Teller and Account beans on a home served by the class rule, and reads each
 * result back as a balance through findByPrimaryKey. A client UserTransaction from naming
 * surrounds teller calls, to show how each deposit attribute joins, suspends or refuses it and how
 * a timeout rolls it back. The transfer test checks that an Overdrawn after setRollbackOnly and a
 * system exception both leave balances and Notes as they were. Calls outside a client transaction
 * use the shared teller, and calls inside one use a new teller from teller(). The tests use
 * different account ids because one home serves them all.
 */
package cydarex.ejipt;

import static org.junit.Assert.*;

import java.rmi.RemoteException;

import javax.ejb.FinderException;
import javax.naming.Context;
import javax.transaction.RollbackException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.UserTransaction;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import examples.AccountHome;
import examples.AccountKey;
import examples.NoteHome;
import examples.Overdrawn;
import examples.Teller;
import examples.TellerHome;

/** Transaction attributes, rollback by the bean and by a failure, client and bean-managed transactions. */
public class TransactionsIT {

    @ClassRule
    public static final Homes.Served served = new Homes.Served("transactions");
    static Context context;
    static AccountHome accounts;
    static Teller teller;
    static UserTransaction transaction;

    @BeforeClass
    public static void lookUp() throws Exception {
        context = served.context;
        accounts = (AccountHome) context.lookup("Account");
        teller = ((TellerHome) context.lookup("Teller")).create();
        transaction = (UserTransaction) context.lookup("UserTransaction");
    }

    /** A teller of its own: a session object stays with the transaction it was called in. */
    static Teller teller() throws Exception {
        return ((TellerHome) context.lookup("Teller")).create();
    }

    static double balance(String id) throws Exception {
        // The string id is wrapped in the AccountKey that the Account home takes as its primary
        // key.
        return accounts.findByPrimaryKey(new AccountKey(id)).getBalance();
    }

    @Test
    public void eachAttributeJoinsSuspendsOrRefusesTheClientsTransaction() throws Exception {
        // One account of 100 for each attribute, named after it.
        for (String id : new String[] {"required", "requiresNew", "mandatory", "supports", "notSupported", "never"}) {
            accounts.create(id, "amy", 100);
        }
        transaction.begin();
        teller().depositRequired("required", 1);
        teller().depositRequiresNew("requiresNew", 1);
        teller().depositMandatory("mandatory", 1);
        teller().depositSupports("supports", 1);
        teller().depositNotSupported("notSupported", 1);
        try {
            teller().depositNever("never", 1);
            fail("never ran in a transaction");
        } catch (RemoteException expected) {
        }
        // After the rollback, only requiresNew and notSupported keep their deposit at 101, because
        // they ran outside the client's transaction; the rest rolled back with it, and never
        // refused to run at all.
        transaction.rollback();

        assertEquals(100, balance("required"), 0);
        assertEquals(101, balance("requiresNew"), 0);
        assertEquals(100, balance("mandatory"), 0);
        assertEquals(100, balance("supports"), 0);
        assertEquals(101, balance("notSupported"), 0);
        assertEquals(100, balance("never"), 0);

        // Without a client transaction, Never runs and its deposit lasts, 100 + 1 = 101, while
        // Mandatory is refused with TransactionRequiredException.
        teller.depositNever("never", 1);
        assertEquals(101, balance("never"), 0);
        try {
            teller.depositMandatory("mandatory", 1);
            fail("mandatory ran without a transaction");
        } catch (TransactionRequiredException expected) {
        }
        transaction.begin();
        teller().depositRequired("required", 1);
        transaction.commit();
        // The earlier deposit to required was rolled back, so this committed one gives 100 + 1 =
        // 101.
        assertEquals(101, balance("required"), 0);
    }

    @Test
    public void aTransferIsAllOrNothingOverTheDatabaseAndTheStore() throws Exception {
        accounts.create("from", "amy", 50);
        accounts.create("to", "amy", 0);
        NoteHome notes = (NoteHome) context.lookup("Note");

        teller.transfer("from", "to", 30, "memo1");
        // 50 - 30 leaves 20, and 0 + 30 gives 30; the note's text holds the amount as a double and
        // both account ids.
        assertEquals(20, balance("from"), 0);
        assertEquals(30, balance("to"), 0);
        assertEquals("30.0 from from to to", notes.findByPrimaryKey("memo1").getText());

        try {
            teller.transfer("from", "to", 200, "memo2");  // past the overdraft limit: setRollbackOnly
            fail("overdrawn");
        } catch (Overdrawn expected) {
        }
        try {
            teller.transfer("from", "nowhere", 5, "memo3");  // a system exception
            fail("transferred to nowhere");
        } catch (RemoteException expected) {
        }
        // Neither failed transfer left any trace: the balances are those of the first transfer,
        // and memo2 and memo3 were never stored.
        assertEquals(20, balance("from"), 0);
        assertEquals(30, balance("to"), 0);
        for (String memo : new String[] {"memo2", "memo3"}) {
            try {
                notes.findByPrimaryKey(memo);
                fail(memo + " was kept");
            } catch (FinderException expected) {
            }
        }
    }

    @Test
    public void aBeanManagedTransactionCommitsOrRollsBack() throws Exception {
        accounts.create("twice", "amy", 0);
        teller.depositTwice("twice", 5, true);
        teller.depositTwice("twice", 5, false);
        // From a start of 0, two calls of 5 that differ only in their flag must leave a balance of
        // 10.
        assertEquals(10, balance("twice"), 0);
    }

    @Test
    public void anExpiredTransactionRollsBack() throws Exception {
        accounts.create("slow", "amy", 0);
        // The timeout of 1 applies to transactions begun after this call, and the sleep of 2000 ms
        // outlasts it.
        transaction.setTransactionTimeout(1);
        transaction.begin();
        teller().depositRequired("slow", 5);
        Thread.sleep(2000);
        try {
            transaction.commit();
            fail("an expired transaction committed");
        } catch (RollbackException expected) {
        } finally {
            // 0 restores the default timeout, so the other tests, which share this
            // UserTransaction, do not inherit a timeout of 1.
            transaction.setTransactionTimeout(0);
        }
        // The deposit of 5 was rolled back with the expired transaction, so the balance is still
        // 0.
        assertEquals(0, balance("slow"), 0);
    }
}
