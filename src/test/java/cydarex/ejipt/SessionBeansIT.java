/*
 * Runs the example Counter and Calculator session beans, and one Account entity, against a home
 * served by the class rule, with every call going through the rule's one naming context. The
 * rule's settings allow Counter two contexts and a session timeout of 3; the passivation and
 * expiry tests depend on both. overTheWire copies a handle through Java serialization, so the
 * handle tests reach their beans through a copy. Each test creates its own beans and shares
 * nothing but the context.
 */
package cydarex.ejipt;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.NoSuchObjectException;

import javax.ejb.EJBHome;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.naming.Context;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;
import javax.transaction.UserTransaction;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import examples.Account;
import examples.AccountHome;
import examples.Calculator;
import examples.CalculatorHome;
import examples.Counter;
import examples.CounterHome;

/** The example session beans on the built home, called from this JVM, and their handles. */
public class SessionBeansIT {

    /**
     * The pairs after the home name are property names and values; with maxContexts 2, five live
     * counters cannot all stay on instances, and anIdleStatefulBeanExpires sleeps 4500 ms to
     * outlast the timeout of 3.
     */
    @ClassRule
    public static final Homes.Served served =
        new Homes.Served("sessions", "Counter.ejipt.maxContexts", "2", "Counter.ejb.sessionTimeout", "3");
    static Context context;

    @BeforeClass
    public static void lookUp() {
        context = served.context;
    }

    /**
     * The try block closes, and so flushes, the output stream before its bytes are read back into
     * a new object.
     */
    static Object overTheWire(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void statelessBeanComputesUntilRemoved() throws Exception {
        Calculator calculator = ((CalculatorHome) context.lookup("Calculator")).create();
        assertEquals(5, calculator.add(2, 3));
        // The average of 1, 2 and 6 is 9 / 3 = 3.0, and a delta of 0 asks for exactly that value.
        assertEquals(3.0, calculator.average(new double[] {1, 2, 6}), 0);
        // After remove, a call on the same reference must fail with NoSuchObjectException.
        calculator.remove();
        try {
            calculator.add(1, 1);
            fail("a removed object answered");
        } catch (NoSuchObjectException expected) {
        }
    }

    @Test
    public void statefulBeansKeepStateAcrossPassivation() throws Exception {
        CounterHome home = (CounterHome) context.lookup("Counter");
        // five live objects on at most two bean instances
        Counter[] counters = new Counter[5];
        for (int i = 0; i < counters.length; i++) {
            // Counter i starts at 100 * i and adds i once here, so the second add(i) below must
            // return 100 * i + 2 * i; for example, i = 3 gives 306, which only holds if its total
            // survived sharing two instances with four other counters.
            counters[i] = home.create(100 * i);
            counters[i].add(i);
        }
        for (int i = 0; i < counters.length; i++) {
            assertEquals(100 * i + 2 * i, counters[i].add(i));
        }
    }

    @Test
    public void anIdleStatefulBeanExpires() throws Exception {
        Counter counter = ((CounterHome) context.lookup("Counter")).create(1);
        // The 4.5 seconds of idle time exceed the session timeout of 3 that the rule sets.
        Thread.sleep(4500);
        try {
            counter.total();
            fail("an expired object answered");
        } catch (NoSuchObjectException expected) {
        }
    }

    @Test
    public void synchronizationFollowsTheClientsTransaction() throws Exception {
        Counter counter = ((CounterHome) context.lookup("Counter")).create(1);
        UserTransaction transaction = (UserTransaction) context.lookup("UserTransaction");
        transaction.begin();
        assertEquals(6, counter.add(5));
        // The rollback undoes the add of 5 made inside the transaction, so the total is 1 again;
        // under commit the same add stays, giving 1 + 5 = 6.
        transaction.rollback();
        assertEquals(1, counter.total());
        transaction.begin();
        counter.add(5);
        transaction.commit();
        assertEquals(6, counter.total());
    }

    @Test
    public void handlesReferencesAndHomeHandlesReachTheSameBeans() throws Exception {
        CounterHome home = (CounterHome) context.lookup("Counter");
        Counter counter = home.create(40);
        // The copied handle reaches the same object as the original reference: 40 + 2 gives 42
        // through the handle, and the reference then reads 42 as well.
        Handle handle = (Handle) overTheWire(counter.getHandle());
        assertEquals(42, ((Counter) handle.getEJBObject()).add(2));
        assertEquals(42, counter.total());

        HomeHandle homeHandle = (HomeHandle) overTheWire(home.getHomeHandle());
        assertEquals(7, ((CounterHome) homeHandle.getEJBHome()).create(7).total());

        // The home is also a JNDI Referenceable; NamingManager builds a home again from its
        // Reference, with no name, context or environment.
        Object resolved = NamingManager.getObjectInstance(((Referenceable) home).getReference(), null, null, null);
        assertEquals(9, ((CounterHome) resolved).create(9).total());
        assertTrue(resolved instanceof EJBHome);

        // an entity's handle carries its key, whose class comes from the bean jar
        Account account = ((AccountHome) context.lookup("Account")).create("h1", "hal", 3);
        Handle accountHandle = (Handle) overTheWire(account.getHandle());
        assertEquals(3, ((Account) accountHandle.getEJBObject()).getBalance(), 0);
    }
}
