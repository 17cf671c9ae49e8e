/*
 * Starts one served home whose lib/ejipt.properties sets Teller.ejbLimit to 7. The first test asks
 * a Teller bean what its naming context holds under several names. The second test starts the
 * teller's periodic interest on an account, stops it, checks the balance stops growing, and reads
 * the server's log line.
 */
package cydarex.ejipt;

import static org.junit.Assert.*;

import javax.naming.Context;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import examples.Account;
import examples.AccountHome;
import examples.Teller;
import examples.TellerHome;

/** What the bean finds in its naming context, and the resource manager from bean code. */
public class ResourcesIT {

    /**
     * The name and value pair lands in lib/ejipt.properties; the lookup below finds 7 under
     * java:comp/env/ejbLimit.
     */
    @ClassRule
    public static final Homes.Served served = new Homes.Served("resources", "Teller.ejbLimit", "7");
    static Context context;

    @BeforeClass
    public static void lookUp() {
        context = served.context;
    }

    @Test
    public void theBeansNamingContext() throws Exception {
        Teller teller = ((TellerHome) context.lookup("Teller")).create();
        // Env entries come back as their values; the references and services below come back as
        // type names.
        assertEquals("100", teller.lookup("java:comp/env/overdraftLimit"));
        assertEquals("7", teller.lookup("java:comp/env/ejbLimit"));
        assertEquals("examples.AccountHome", teller.lookup("java:comp/env/ejb/Account"));
        assertEquals("javax.sql.DataSource", teller.lookup("java:comp/env/jdbc/bank"));
        assertEquals("javax.transaction.UserTransaction", teller.lookup("java:comp/UserTransaction"));
        assertEquals("javax.transaction.TransactionManager", teller.lookup("TransactionManager"));
    }

    @Test
    public void anAutoCallerCallsUntilRemoved() throws Exception {
        Account account = ((AccountHome) context.lookup("Account")).create("savings", "amy", 0);
        Teller teller = ((TellerHome) context.lookup("Teller")).create();
        // Pays interest of 1 every 100 ms, as the log line checked at the end shows; the returned
        // Integer is the handle for stopInterest.
        Integer interest = teller.startInterest("savings", 1, 100);
        Thread.sleep(1000);
        assertTrue(teller.stopInterest(interest));
        // The first stop removes the caller and returns true; the second finds nothing and returns
        // false.
        assertFalse(teller.stopInterest(interest));
        double paid = account.getBalance();
        // At one payment every 100 ms, a second of running leaves at least 3 paid; the exact
        // number is not checked.
        assertTrue(String.valueOf(paid), paid >= 3);
        Thread.sleep(500);
        // Half a second later the balance is unchanged, so no payment happened after the stop.
        assertEquals(paid, account.getBalance(), 0);
        // await searches everything the server has printed since it started, so a line logged
        // earlier still counts.
        served.server.await("Interest for savings every 100 ms");
    }
}
