/*
 * Starts the server with Ejipt.main on a daemon thread in this JVM and takes its
 * TransactionManager from naming. The home sets a default transaction timeout of 2 and one H2
 * in-memory source "db" with a pool of one connection. Most tests enlist two recording XAResource
 * fakes through enlisted and compare the calls each one receives on commit, a failed prepare,
 * rollback-only and expiry. The last test takes a connection of "db" inside _LocalCaller frames to
 * check that a failed database commit gives its place in the pool back. All tests share the static
 * tm, so each one has to end its own transaction before the next begin.
 */
package cydarex.ejipt;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.rmi.server.RemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.BeforeClass;
import org.junit.Test;

/** Transactions at the transaction manager: the server started by Ejipt.main in this VM, its TransactionManager from naming. */
public class TransactionManagerTest {

    static TransactionManager tm;

    @BeforeClass
    public static void startServer() throws Exception {
        Properties settings = new Properties();
        // anExpiredTransactionRollsBack sleeps 2500 ms to outlast this timeout of 2.
        settings.setProperty("ejipt.defaultTransactionTimeout", "2");
        settings.setProperty("ejipt.jdbcSources", "db");
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database for as long as the VM runs, instead of
        // dropping it when its last connection closes.
        settings.setProperty("db.ejipt.sourceURL", "jdbc:h2:mem:tm;DB_CLOSE_DELAY=-1");
        // With one connection and a getConnection timeout of 1, a connection that never returned
        // to the pool makes the last getConnection of aFailedDatabaseCommitFailsTheTransaction
        // fail instead of passing.
        settings.setProperty("db.ejipt.maxConnections", "1");
        settings.setProperty("db.ejipt.getConnectionTimeout", "1");
        File home = Homes.create("tm", settings);
        System.setProperty("ejipt.home", home.getPath());
        // The pipe's writing end is never written or closed, so a read from standard input waits
        // rather than reaching the end of the stream.
        System.setIn(new PipedInputStream(new PipedOutputStream()));
        Thread console = new Thread(() -> Ejipt.main(new String[0]));
        // As a daemon, the server thread does not keep the VM alive once the tests are done.
        console.setDaemon(true);
        console.start();
        for (;;) {
            try {
                // toStub throws while the server object is not yet exported or the field is still
                // unset, so this loop polls every 100 ms until it is exported.
                RemoteObject.toStub(ContextFactory._ejipt);
                break;
            } catch (Exception notYetExported) {
                Thread.sleep(100);
            }
        }
        tm = (TransactionManager) new InitialContext().lookup("TransactionManager");
    }

    /**
     * Records the name of each call it receives, in order; with failPrepare set, prepare votes to
     * roll back by throwing XA_RBROLLBACK, and commit records "commit1" for a one-phase commit and
     * "commit" otherwise.
     */
    static final class Resource implements XAResource {
        final List<String> events = new ArrayList<>();
        final boolean failPrepare;

        Resource(boolean failPrepare) {
            this.failPrepare = failPrepare;
        }

        public void start(Xid xid, int flags) { events.add("start"); }
        public void end(Xid xid, int flags) { events.add("end"); }
        public int prepare(Xid xid) throws XAException {
            events.add("prepare");
            if (failPrepare) {
                throw new XAException(XAException.XA_RBROLLBACK);
            }
            return XA_OK;
        }
        public void commit(Xid xid, boolean onePhase) { events.add(onePhase ? "commit1" : "commit"); }
        public void rollback(Xid xid) { events.add("rollback"); }
        public void forget(Xid xid) { }
        public Xid[] recover(int flag) { return new Xid[0]; }
        /**
         * Only the same object counts as the same resource manager, so the two fakes in enlisted
         * count as two managers.
         */
        public boolean isSameRM(XAResource other) { return other == this; }
        public int getTransactionTimeout() { return 0; }
        public boolean setTransactionTimeout(int seconds) { return false; }
    }

    static Resource[] enlisted(boolean failSecond) throws Exception {
        // Only the second resource can fail its prepare; the transaction begins on this thread,
        // and enlistResource has to accept both resources.
        Resource[] resources = { new Resource(false), new Resource(failSecond) };
        tm.begin();
        assertEquals(Status.STATUS_ACTIVE, tm.getStatus());
        for (Resource resource : resources) {
            assertTrue(tm.getTransaction().enlistResource(resource));
        }
        return resources;
    }

    @Test
    public void commitsTwoResourcesInTwoPhases() throws Exception {
        Resource[] resources = enlisted(false);
        tm.commit();
        assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
        for (Resource resource : resources) {
            // Two enlisted managers call for a two-phase commit, so each one sees prepare, then
            // commit with onePhase false, recorded as "commit"; none receives end.
            assertEquals(List.of("start", "prepare", "commit"), resource.events);
        }
    }

    @Test
    public void aFailingPrepareRollsAllBack() throws Exception {
        Resource[] resources = enlisted(true);
        try {
            tm.commit();
            fail("committed");
        } catch (RollbackException expected) {
        }
        // the resources are prepared in no set order; whatever was prepared is rolled back
        for (Resource resource : resources) {
            // The last event of each resource must be rollback, whether or not it was prepared
            // before the other one failed.
            assertEquals("rollback", resource.events.get(resource.events.size() - 1));
            assertFalse(resource.events.contains("commit"));
        }
    }

    @Test
    public void rollbackOnlyRollsBackAtCommit() throws Exception {
        Resource[] resources = enlisted(false);
        tm.setRollbackOnly();
        assertEquals(Status.STATUS_MARKED_ROLLBACK, tm.getStatus());
        try {
            tm.commit();
            fail("committed");
        } catch (RollbackException expected) {
        }
        // A transaction marked rollback-only is rolled back at commit without a prepare, so the
        // first resource sees only start and rollback.
        assertEquals(List.of("start", "rollback"), resources[0].events);
    }

    @Test
    public void anExpiredTransactionRollsBack() throws Exception {
        Resource[] resources = enlisted(false);
        Thread.sleep(2500);
        try {
            tm.commit();
            fail("committed");
        } catch (RollbackException expected) {
        }
        assertEquals(List.of("start", "rollback"), resources[0].events);
        // The expired transaction is rolled back and no longer bound to this thread.
        assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
    }

    /** A database commit that fails makes the transaction's commit fail, and its closed connection leaves the pool. */
    @Test
    public void aFailedDatabaseCommitFailsTheTransaction() throws Exception {
        tm.begin();
        _LocalCaller caller = _LocalCaller._create(null, null, tm.getTransaction());  // the frame of a bean's call
        // Run inside the frame, getConnection gives a connection that belongs to the transaction
        // begun above, and the SHUTDOWN closes it together with every other connection.
        ResourceManager.getConnection("db").createStatement().execute("SHUTDOWN");  // closes every connection of the database
        // The frame ends while the transaction stays open, so the commit below is what meets the
        // closed connection.
        caller._recycle();
        try {
            tm.commit();
            fail("committed");
        } catch (RollbackException expected) {
        }
        // the pool's only place is free again: this does not time out
        caller = _LocalCaller._create(null, null, null);
        ResourceManager.getConnection("db").close();
        caller._recycle();
    }
}
