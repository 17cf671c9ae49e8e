package cydarex.ejipt;

import static org.junit.Assert.*;

import java.rmi.RemoteException;

import javax.naming.AuthenticationException;
import javax.naming.Context;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import examples.AccountHome;
import examples.Teller;
import examples.TellerHome;

/**
 * Login through the bank's Login bean, users and roles, allowed identities and run-as. Each
 * login is a caller of its own, and a server without a serial number takes three at a time, so
 * the tests run by name: the last one ends bob's login.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecurityIT {

    @ClassRule
    public static final Homes.Served served = new Homes.Served("security");
    /**
     * ann and bob stay logged in for the whole class. The last test by name closes bob, so any
     * test added after it in name order finds bob logged out.
     */
    static Context ann, bob;

    @BeforeClass
    public static void logIn() throws Exception {
        ann = Homes.client(served.home, "ann", "annpass");
        bob = Homes.client(served.home, "bob", "bobpass");
        // The accounts are created as ann. The finally ends her session even when a create fails,
        // so the calls that follow do not keep running as ann.
        AccountHome accounts = (AccountHome) as(ann).lookup("Account");
        try {
            accounts.create("s1", "amy", 1);
            accounts.create("s2", "amy", 2);
        } finally {
            ((UserSession) ann.lookup("UserSession")).end();
        }
    }

    /** Makes the calls of this VM run as the user of the context, until its UserSession ends. */
    static Context as(Context user) throws Exception {
        ((UserSession) user.lookup("UserSession")).begin();
        return user;
    }

    /**
     * With count true this asks countAccounts, and with false it asks summary. The session ends in
     * finally, so this VM never carries one user into the next call.
     */
    static String summary(Context user, boolean count) throws Exception {
        Teller teller = ((TellerHome) as(user).lookup("Teller")).create();
        try {
            return count ? String.valueOf(teller.countAccounts()) : teller.summary();
        } finally {
            ((UserSession) user.lookup("UserSession")).end();
        }
    }

    @Test
    public void theBeanSeesTheCallerAndItsRoles() throws Exception {
        // The two accounts are s1 and s2, created in logIn.
        assertEquals("ann (teller): 2 accounts", summary(ann, false));
        // bob is no teller, but summary runs as ann, so its count is allowed
        assertEquals("bob: 2 accounts", summary(bob, false));
        assertEquals("2", summary(ann, true));
    }

    @Test
    public void callersOutsideTheAllowedIdentitiesAreRefused() throws Exception {
        try {
            // countAccounts refuses bob, while summary, shown above, still counts for him.
            summary(bob, true);
            fail("bob counted the accounts");
        } catch (RemoteException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Access denied"));
        }
    }

    @Test
    public void aWrongPasswordFailsTheLogin() throws Exception {
        try {
            Homes.client(served.home, "ann", "wrong");
            fail("logged in with a wrong password");
        } catch (AuthenticationException expected) {
        }
    }

    @Test
    public void whenAContextClosesItsUserIsLoggedOut() throws Exception {
        // Both stubs are taken before bob.close(), so the calls after the close reach the server
        // without the closed context.
        UserSession session = (UserSession) bob.lookup("UserSession");
        TellerHome tellers = (TellerHome) bob.lookup("Teller");
        assertEquals("bob: 2 accounts", summary(bob, false));
        bob.close();
        // This marks the calls as bob's again, but his login ended with the context, so the server
        // answers Access denied.
        session.begin();
        try {
            tellers.create().summary();
            fail("bob is still logged in");
        } catch (RemoteException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Access denied"));
        } finally {
            session.end();
        }
    }
}
