/*
 * Ties JDBC connections to a JTA transaction so that they commit or roll back together when the
 * transaction manager completes it. A static map keeps one instance per Transaction, and
 * _createResource enlists each instance exactly once, on first request. Callers outside this class
 * fill the _connections slots. On commit or rollback, each non-null slot's underlying connection
 * is committed or rolled back, cleared of its transacted mark and closed, and then the instance
 * leaves the map. prepare always votes OK and start and end do nothing, so all the work happens in
 * the two completion calls.
 */
package cydarex.ejipt._ejb;

import cydarex.ejipt._Runtime;
import cydarex.ejipt._util.RB;
import cydarex.ejipt._util._Map;

import java.sql.SQLException;

import javax.transaction.RollbackException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public final
class _SqlResource
implements XAResource {

    /**
     * The array length comes from _DataSource._getConnectionCount(); the completion methods skip
     * slots that are still null.
     */
    public final _Connection[] _connections = new _Connection[_DataSource._getConnectionCount()];

    /**
     * Keyed by Transaction. Access is guarded by the class lock: _createResource is static
     * synchronized, and both removals lock _SqlResource.class.
     */
    private static final _Map _resources = new _Map(101);

    private final Transaction _transaction;

    private
    _SqlResource(Transaction transaction) {
        _transaction = transaction;
    }

    public static synchronized
    _SqlResource _createResource(Transaction transaction)
    throws SQLException {
        // The lookup runs under the class lock, so concurrent callers for one transaction share a
        // single instance and enlist it only once.
        _SqlResource resource = (_SqlResource)_resources._get(transaction);
        if (resource == null) {
            resource = new _SqlResource(transaction);
            try {
                // A RollbackException means the transaction can no longer commit and is reported
                // as SQLException. Any other failure is wrapped by _Runtime.
                transaction.enlistResource(resource);
            } catch (RollbackException exception) {
                throw new SQLException(RB.getString(_SqlResource.class, "_SqlResource.rollback"));
            } catch (Exception exception) {
                throw _Runtime._createException(exception);
            }
            // The entry is stored only after enlistment succeeds, so a failed enlist leaves
            // nothing in the map.
            _resources._put(transaction, resource);
        }
        return resource;
    }

    public
    void commit(Xid xid, boolean onePhase)
    throws XAException {
        // Each connection is committed independently; a failure on one is logged, the rest are
        // still committed, and the failure is thrown at the end, so the outcome can be partial.
        XAException failure = null;
        // Slots are visited from the highest index down to 0.
        int i = _connections.length;
        while (i-- > 0) {
            _Connection connection = _connections[i];
            if (connection != null) {
                try {
                    connection._connection.commit();
                } catch (Exception exception) {
                    _Runtime._logException(RB.getString(this, "_SqlResource.caughtException"), exception);
                    // A later failure replaces an earlier one, so only the last failure is thrown
                    // and the earlier ones are only logged.
                    failure = new XAException(XAException.XAER_RMERR);
                    failure.initCause(exception);
                }
                // Cleanup runs whether or not the commit succeeded. Errors from clearing or
                // closing are dropped.
                try {
                    connection._clearTransacted();
                    connection.close();
                } catch (Exception exception2) {
                    // ignore
                }
            }
        }
        // Uses the same lock as _createResource, so a lookup never sees a half-removed entry.
        synchronized (_SqlResource.class) {
            _resources._remove(_transaction);
        }
        if (failure != null) {
            throw failure;
        }
    }

    public
    void end(Xid xid, int flags)
    throws XAException {
    }

    public
    void forget(Xid xid)
    throws XAException {
        // This and the other unsupported XA operations throw an unchecked exception, not
        // XAException.
        throw new UnsupportedOperationException();
    }

    public
    int getTransactionTimeout()
    throws XAException {
        throw new UnsupportedOperationException();
    }

    public
    boolean isSameRM(XAResource resource)
    throws XAException {
        throw new UnsupportedOperationException();
    }

    public
    int prepare(Xid xid)
    throws XAException {
        // Votes OK without touching the connections, so a database failure surfaces only later, in
        // commit.
        return XAResource.XA_OK;
    }

    public
    Xid[] recover(int flags)
    throws XAException {
        throw new UnsupportedOperationException();
    }

    public
    void rollback(Xid xid)
    throws XAException {
        // Mirrors commit, but a rollback failure is only logged.
        int i = _connections.length;
        while (i-- > 0) {
            _Connection connection = _connections[i];
            if (connection != null) {
                try {
                    connection._connection.rollback();
                } catch (Exception exception) {
                    // Unlike commit, nothing is thrown; every slot is still rolled back, cleared
                    // and closed.
                    _Runtime._logException(exception);
                }
                try {
                    connection._clearTransacted();
                    connection.close();
                } catch (Exception exception) {
                    // ignore
                }
            }
        }
        synchronized (_SqlResource.class) {
            _resources._remove(_transaction);
        }
    }

    public
    boolean setTransactionTimeout(int seconds)
    throws XAException {
        throw new UnsupportedOperationException();
    }

    public
    void start(Xid xid, int flags)
    throws XAException {
    }
}
