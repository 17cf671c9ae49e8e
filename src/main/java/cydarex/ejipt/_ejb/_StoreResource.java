/*
 * Buffers object-store writes and removals per XA transaction branch, and applies them to
 * _ObjectStore only at commit. The instance itself is a _Map from Xid to a list of alternating
 * kind and data entries. A second map links the current thread to its Xid between start and end,
 * so code on that thread finds its branch through _getXid and adds work with _record. commit takes
 * the list out and replays it in order, rollback discards it, and prepare always votes OK.
 */
package cydarex.ejipt._ejb;

import cydarex.ejipt._Runtime;
import cydarex.ejipt._util._Map;

import java.io.IOException;
import java.util.ArrayList;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

final
class _StoreResource
extends _Map
implements XAResource {

    /**
     * Marker objects that are compared by identity; any other kind is treated as a removal.
     */
    static final Object _STORE = new Object();

    static final Object _REMOVE = new Object();

    /**
     * Keyed by Thread and locked on itself, separately from the lock on this that guards the Xid
     * lists.
     */
    private final _Map _ids = new _Map(101);

    private final _ObjectStore _store;

    _StoreResource(_ObjectStore store) {
        super(101);
        _store = store;
    }

    Xid
    _getXid() {
        synchronized (_ids) {
            return (Xid)_ids._get(Thread.currentThread());
        }
    }

    synchronized
    void _record(Xid xid, Object kind, Object data) {
        ArrayList list = (ArrayList)_get(xid);
        if (list == null) {
            list = new ArrayList();
            _put(xid, list);
        }
        list.add(kind);
        list.add(data);
    }

    public
    void commit(Xid xid, boolean onePhase)
    throws XAException {
        ArrayList list;
        // The list is removed under the lock but replayed outside it, so store I/O does not hold
        // the lock while other branches record work.
        synchronized (this) {
            list = (ArrayList)_remove(xid);
        }
        if (list != null) {
            try {
                int i = 0;
                int length = list.size();
                // entries are recorded as (kind, data) pairs
                while (i < length) {
                    if (_STORE == list.get(i++)) {
                        // For a store, the data is an Object[] whose first element is passed on as
                        // is and whose next two are byte arrays.
                        Object array[] = (Object[])list.get(i);
                        _store._commitStore(array[0], (byte[])array[1], (byte[])array[2]);
                    } else {
                        // For a removal, the data item itself is handed to _commitRemove.
                        _store._commitRemove(list.get(i));
                    }
                    i++;
                }
            } catch (IOException exception) {
                // The replay stops at the first IOException. Operations before it have already
                // been applied, and the list is no longer in the map.
                throw _Runtime._createException(exception);
            }
        }
    }

    public
    void end(Xid xid, int flags)
    throws XAException {
        synchronized (_ids) {
            // Drops the thread's association whatever the flags are.
            _ids._remove(Thread.currentThread());
        }
    }

    public
    void forget(Xid xid)
    throws XAException {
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
        return XAResource.XA_OK;
    }

    public
    Xid[] recover(int flags)
    throws XAException {
        throw new UnsupportedOperationException();
    }

    public synchronized
    void rollback(Xid xid)
    throws XAException {
        // Discards the recorded work without touching the store.
        _remove(xid);
    }

    public
    boolean setTransactionTimeout(int seconds)
    throws XAException {
        throw new UnsupportedOperationException();
    }

    public
    void start(Xid xid, int flags)
    throws XAException {
        synchronized (_ids) {
            // Replaces any Xid already linked to this thread.
            _ids._put(Thread.currentThread(), xid);
        }
    }
}
