package cydarex.ejipt._jta;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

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
        final List<String> calls = new ArrayList<>();
        final boolean failPrepare;

        Server(boolean failPrepare) {
            this.failPrepare = failPrepare;
        }

        public int _prepareBranch(Xid id) throws XAException {
            calls.add("prepare");
            if (failPrepare) {
                throw new XAException(XAException.XA_RBROLLBACK);
            }
            return XAResource.XA_OK;
        }
        public void _commitBranch(Xid id, boolean onePhase) { calls.add(onePhase ? "commit1" : "commit"); }
        public void _rollbackBranch(Xid id) { calls.add("rollback"); }
        public boolean _end(Xid id, XAResource resource, int flags) { return false; }
        public void _forgetBranch(Xid id) { }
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
        assertNotEquals(branchA, tm._beginBranch(xid, b._getResource()));
        assertEquals(branchA, tm._beginBranch(xid, a._getResource()));

        try {
            tm._commit(xid);
            fail("committed");
        } catch (RollbackException expected) {
        }
        assertEquals("rollback", a.calls.get(a.calls.size() - 1));
        assertEquals("rollback", b.calls.get(b.calls.size() - 1));
        assertFalse(a.calls.contains("commit"));
        assertEquals(Status.STATUS_NO_TRANSACTION, tm._getStatus(xid));
    }
}
