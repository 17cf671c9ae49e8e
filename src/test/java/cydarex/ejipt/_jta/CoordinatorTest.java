/*
 * Tests a transaction manager's commit over two in-memory resource managers that log each prepare,
 * commit and rollback they receive, so each test judges the outcome from those logs. Latches on a
 * Server hold one commit inside the first server's prepare while the test starts a second commit
 * or a rollback in another thread, and awaitWaiting polls until that thread blocks. The tests
 * check three things: a failed prepare rolls back both branches and ends the transaction, an
 * interrupted second commit prepares nothing again, and a rollback after setRollbackOnly waits for
 * the commit in progress.
 */
package cydarex.ejipt._jta;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

/** Transactions across servers: the coordinator over the resource managers of two servers. */
public class CoordinatorTest {

    /** One server's resource manager, as the coordinator reaches it. */
    static final class Server implements _RM {
        /**
         * Synchronized because commit threads append to it while the test thread may read it.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        final boolean failPrepare;
        /** Where set, prepare counts down entered, then waits until hold opens. */
        CountDownLatch entered, hold;

        Server(boolean failPrepare) {
            this.failPrepare = failPrepare;
        }

        /**
         * The call is logged before any hold or failure, so an interrupted or failing prepare
         * still counts. The forced XA_RBROLLBACK comes only after the hold opens.
         */
        public int _prepareBranch(Xid id) throws XAException {
            calls.add("prepare");
            if (hold != null) {
                entered.countDown();
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new XAException(XAException.XAER_RMERR);
                }
            }
            if (failPrepare) {
                throw new XAException(XAException.XA_RBROLLBACK);
            }
            return XAResource.XA_OK;
        }
        /**
         * A one-phase commit logs "commit1", so looking for "commit" finds only two-phase commits.
         */
        public void _commitBranch(Xid id, boolean onePhase) { calls.add(onePhase ? "commit1" : "commit"); }
        public void _rollbackBranch(Xid id) { calls.add("rollback"); }
        public boolean _end(Xid id, XAResource resource, int flags) { return false; }
        public void _forgetBranch(Xid id) { }
        /**
         * Builds a new _XAResource over this server on each call.
         */
        public XAResource _getResource() { return new _XAResource(this); }
        public Xid[] _recover(int flags) { return null; }
        public void _register(Xid id, _Transaction transaction, Synchronization synchronization) { }
        public void _setBranchRollbackOnly(Xid id) { }
        public boolean _start(Xid id, XAResource resource) { return false; }
    }

    @Test
    public void aFailedPrepareOnOneServerRollsBackBoth() throws Exception {
        _TManager tm = new _TManager(null, 60);
        Server a = new Server(false), b = new Server(true);
        Xid xid = tm._begin(0, false);
        Xid branchA = tm._beginBranch(xid, a._getResource());
        // Branches on different servers get different Xids, but a second, new resource of server a
        // joins a's existing branch and gets the same one.
        assertNotEquals(branchA, tm._beginBranch(xid, b._getResource()));
        assertEquals(branchA, tm._beginBranch(xid, a._getResource()));

        try {
            tm._commit(xid);
            fail("committed");
        } catch (RollbackException expected) {
        }
        // Server b refused its prepare, yet both servers end with a rollback.
        assertEquals("rollback", a.calls.get(a.calls.size() - 1));
        assertEquals("rollback", b.calls.get(b.calls.size() - 1));
        assertFalse(a.calls.contains("commit"));
        assertEquals(Status.STATUS_NO_TRANSACTION, tm._getStatus(xid));
    }

    /** Two servers in one transaction whose commit, in its own thread, stops in the first server's prepare. */
    static Thread commitHeldInPrepare(_TManager tm, Xid xid, Server a, Server b) throws Exception {
        // Both latches are set before the branches begin, so the commit thread finds them when it
        // reaches a's prepare.
        a.entered = new CountDownLatch(1);
        a.hold = new CountDownLatch(1);
        tm._beginBranch(xid, a._getResource());
        tm._beginBranch(xid, b._getResource());
        Thread commit = committing(tm, xid);
        // Returns only once the commit thread is inside a's prepare.
        a.entered.await();
        return commit;
    }

    /** A commit in its own thread, started; its outcome is not looked at. */
    static Thread committing(_TManager tm, Xid xid) {
        // Exceptions are dropped here; tests read the outcome from the servers' call logs.
        Thread commit = new Thread(() -> {
            try {
                tm._commit(xid);
            } catch (Exception outcome) {
            }
        });
        commit.start();
        return commit;
    }

    /**
     * Polls every 10 ms. It stops only at WAITING or once the thread ends; TIMED_WAITING or
     * BLOCKED keep it polling.
     */
    static void awaitWaiting(Thread thread) throws InterruptedException {
        while (thread.isAlive() && thread.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
    }

    @Test
    public void aSecondCommitInterruptedWhileTheFirstPreparesDoesNotPrepareAgain() throws Exception {
        _TManager tm = new _TManager(null, 60);
        // Server a fails its prepare, so the held commit rolls back once released.
        Server a = new Server(true), b = new Server(false);
        Xid xid = tm._begin(0, false);
        Thread first = commitHeldInPrepare(tm, xid, a, b);
        Thread second = committing(tm, xid);
        awaitWaiting(second);
        // The second commit is interrupted while it waits, then given 200 ms to react before the
        // first commit leaves prepare.
        second.interrupt();
        Thread.sleep(200);
        a.hold.countDown();
        first.join();
        second.join();
        // Exactly one prepare on a means the interrupted commit started no prepare of its own.
        assertEquals(1, Collections.frequency(a.calls, "prepare"));
    }

    @Test
    public void aRollbackAfterRollbackOnlyDuringPrepareWaitsForThatCommit() throws Exception {
        _TManager tm = new _TManager(null, 60);
        Server a = new Server(false), b = new Server(false);
        Xid xid = tm._begin(0, false);
        Thread commit = commitHeldInPrepare(tm, xid, a, b);
        // Rollback-only is set while the commit is still inside a's prepare.
        tm._setRollbackOnly(xid);
        Thread rollback = new Thread(() -> {
            try {
                tm._rollback(xid);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        rollback.start();
        awaitWaiting(rollback);
        // A finished rollback thread here would mean it ran beside the prepare.
        assertTrue("the rollback ran beside the prepare", rollback.isAlive());
        a.hold.countDown();
        commit.join();
        rollback.join();
        // Both prepares succeed, yet neither server commits, and each ends with a rollback.
        assertFalse(a.calls.contains("commit") || b.calls.contains("commit"));
        assertEquals("rollback", a.calls.get(a.calls.size() - 1));
        assertEquals("rollback", b.calls.get(b.calls.size() - 1));
    }
}
