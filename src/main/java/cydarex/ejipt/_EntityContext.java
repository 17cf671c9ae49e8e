/*
 * Binds one pooled entity bean instance to an entity identity and drives its persistence
 * callbacks, both when the home calls it (activate, load, create, remove, passivate, release) and
 * when it is enlisted as an XA resource in a transaction. It keeps a snapshot of the bean's
 * persistent fields, read by reflection over the home's field list after each load, post-create
 * and store. The snapshot is compared with the live fields to decide whether ejbStore is needed
 * when the outermost end arrives. A non-null _proxy marks the context as active; _clear and
 * _recycle drop it and return the context to the home's pool. An optional store on the home
 * persists whole instances, enlisted with the object's transaction when there is one, and an
 * optional manager on the home is called alongside the bean callbacks.
 */
package cydarex.ejipt;

import cydarex.ejipt._jta._Transaction;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;

import javax.ejb.EnterpriseBean;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.RemoveException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Serves both as the EntityContext handed to the bean and as the XAResource enlisted for it, so
 * both roles share the same state.
 */
final class _EntityContext extends _BeanContext implements EntityContext, XAResource {

    final _EntityHomeObject _home;
    /**
     * Set by _activate or _attach and nulled by _clear; while it is null, the key, cached and
     * dirty accessors throw IllegalStateException.
     */
    _CallableProxy _proxy;

    /**
     * Pending operation in the current transaction: _CREATE after _attach, _REMOVE after a
     * successful _remove, and back to _UPDATE on commit, rollback or clear; prepare reports
     * _UPDATE as read-only.
     */
    private static final int _UPDATE = 0;
    private static final int _CREATE = 1;
    private static final int _REMOVE = 2;

    /**
     * Field snapshot with one slot per entry of _home._fields at the same index; filled by
     * _updateImage and emptied by _clearImage.
     */
    private final Object _values[];

    private boolean _isCached;
    private boolean _isLoaded;

    /**
     * Tri-state override: null means dirtiness is computed by comparing the snapshot with the live
     * fields, otherwise the value set by _setDirty is used as is.
     */
    private Boolean _isDirty;

    /**
     * Depth counter for XA start/end: a TMJOIN start resets it to 0, other starts raise it, each
     * end lowers it, and only an end that takes it below 0 may store the bean.
     */
    private int  _nestedCalls;
    private int  _operation;

    _EntityContext(_EntityHomeObject home, EntityBean bean, boolean isFirst) {
        super(bean);

        _home = home;

        _values = new Object[home._fields.length];

        // _isFirst stays true only while setEntityContext runs and is reset in the outer finally
        // even if the callback fails.
        _isFirst = isFirst;

        _LocalCaller caller = _LocalCaller._get();

        // The frame and an empty transaction are pushed so the callback runs with this context
        // current and outside any caller transaction; the finally blocks pop them in reverse
        // order.
        caller._pushFrame(this);
        
        try {
            caller._pushTransaction(0, null);

            try {
                ((EntityBean) _bean).setEntityContext(this);
            }
            catch(Throwable e) {
                // Any failure, checked or not, is rethrown through _Runtime._createException, so
                // the constructor fails with it.
                throw _Runtime._createException(e);
            }
            finally {
                caller._popTransaction();
            }
        }
        finally {
            caller._popFrame();
            
            _isFirst = false;
        }
    }

    void _activate(_AbstractObject object) {
        _proxy = object._proxy;

        try {
            if (_home._manager != null) {
                _home._manager._activate(this, _proxy._key);
            }

            ((EntityBean) _bean).ejbActivate();

            // With data caching on, an instance marked cached counts as loaded, so _load skips
            // ejbLoad.
            if (_home._isDataCached) {
                _isLoaded = _isCached;
            }
        }
        catch(Throwable e) {
            throw _Runtime._createException(e);
        }
    }

    /**
     * Used for a freshly created object: its state is already in the bean, so it counts as loaded,
     * and marking it _CREATE lets rollback discard it.
     */
    void _attach(_EntityObject object) {
        _proxy    = object._proxy;
        _isLoaded = true;
        _operation = _CREATE;
    }

    private void _clear() {
        _object    = null;
        _proxy     = null;
        _isCached  = _isLoaded = false;
        _operation = _UPDATE;

        _clearImage();
    }

    private void _clearImage() {
        Object values[] = _values;

        for(int index = values.length; --index >= 0;) {
            values[index] = null;
        }
    }

    _AbstractHomeObject _getHome() {
        return _home;
    }

    /**
     * Throws IllegalStateException while inactive, so getPrimaryKey and the store operations that
     * need the key all fail the same way.
     */
    Object _getKey() {
        if (_proxy == null) {
            throw new IllegalStateException(_Constants._INACTIVE$CONTEXT);
        }
        return _proxy._key;
    }

    /**
     * Returns the object bound by start during a transaction, otherwise whatever the proxy yields,
     * or null when inactive.
     */
    _AbstractObject _getObject() {
        return (_object == null)?
                ((_proxy == null)? null : (_AbstractObject) _proxy.get()) : _object;
    }

    boolean _isCached() {
        if (_proxy == null) {
            throw new IllegalStateException(_Constants._INACTIVE$CONTEXT);
        }
        return _isCached;
    }

    boolean _isDirty() {
        if (_proxy == null) {
            throw new IllegalStateException(_Constants._INACTIVE$CONTEXT);
        }
        return ((_isDirty == null)? _isImageChanged() : _isDirty.booleanValue());
    }

    private boolean _isImageChanged() {
        EnterpriseBean bean = _bean;
        Field          list[] = _home._fields;
        Object         values[] = _values;

        for(int index = values.length; --index >= 0;) {
            Object value = values[index];

            try {
                Object field = list[index].get(bean);
                
                // Two values match when they are the same reference or equal; a null snapshot
                // against a non-null field counts as changed. Example: snapshot 5 and field 5 as
                // separate Integer objects are equal, so no change.
                if (value != field && (value == null || !value.equals(field))) {
                    return true;
                }
            }
            catch(Exception e) {
                // A field that cannot be read is logged and treated as unchanged, so the scan goes
                // on.
                _Runtime._logException(e);
            }
        }

        return false;
    }

    /**
     * Store access needs a store installed on the home; without one, each store method throws
     * UnsupportedOperationException.
     */
    boolean _isStored(Object key) throws IOException {
        Store store = _home._store;

        if (store == null) {
            throw new UnsupportedOperationException(_Constants._NO$STORE$INSTALLED);
        }
        return store.isStored(key);
    }

    Iterator _keys() throws ClassNotFoundException, IOException {
        Store store = _home._store;

        if (store == null) {
            throw new UnsupportedOperationException(_Constants._NO$STORE$INSTALLED);
        }
        return store.keys();
    }

    void _load() {
        if (!_isLoaded) {
            try {
                if (_home._manager != null) {
                    _home._manager._load(this);
                }

                ((EntityBean) _bean).ejbLoad();

                // _isLoaded is set only after the manager and ejbLoad succeed, so a failed load is
                // tried again on the next call.
                _isLoaded = true;

                _updateImage();
            }
            catch(Throwable e) {
                throw _Runtime._createException(e);
            }
        }
    }

    void _loadInstance() throws ClassNotFoundException, IOException {
        Store store = _home._store;

        if (store == null) {
            throw new UnsupportedOperationException(_Constants._NO$STORE$INSTALLED);
        }
        
        store.loadInstance(_getKey(), _bean);
    }

    void _passivate() {
        try {
            ((EntityBean) _bean).ejbPassivate();
        }
        catch(DeadlockException e) {
            throw e;
        }
        catch(Throwable e) {
            _Runtime._logException(e);
        }

        _clear();
    }

    void _postCreate(Object values[]) {
        try {
            if (_home._manager != null) {
                _home._manager._postCreate(this, values);
            }

            _updateImage();
        }
        catch(Throwable e) {
            throw _Runtime._createException(e);
        }
    }

    void _recycle() {
        _clear();

        // Clearing first means the pooled context holds no proxy, object or field values.
        _home._contexts._recycle(this);
    }

    void _release(boolean isLast) {
        // _isLast is set before unsetEntityContext so the callback can see it; unlike in the
        // constructor, callback failures are logged, not thrown.
        _isLast = isLast;
        
        _LocalCaller caller = _LocalCaller._get();

        caller._pushFrame(this);

        try {
            caller._pushTransaction(0, null);

            try {
                ((EntityBean) _bean).unsetEntityContext();
            }
            catch(Throwable e) {
                _Runtime._logException(e);
            }
            finally {
                caller._popTransaction();
            }
        }
        finally {
            caller._popFrame();
        }
    }

    void _remove() throws RemoveException {
        try {
            ((EntityBean) _bean).ejbRemove();
            
            if (_home._manager != null) {
                _home._manager._remove(this);
            }
            // Set only after both ejbRemove and the manager succeed, so a failed removal leaves
            // the pending operation unchanged.
            _operation = _REMOVE;
        }
        catch(RemoveException e) {
            // RemoveException passes through unchanged as the checked application error; other
            // throwables are wrapped.
            throw e;
        }
        catch(Throwable e) {
            throw _Runtime._createException(e);
        }
    }

    void _removeInstance() throws IOException {
        Store store = _home._store;

        if (store == null) {
            throw new UnsupportedOperationException(_Constants._NO$STORE$INSTALLED);
        }

        // Expects _object to be bound, unlike _storeInstance, which allows it to be null.
        _Transaction transaction = _object._transaction;

        if (transaction == null) {
            store.remove(_getKey());
        }
        else {
            // With a transaction, the store's own XAResource is enlisted around the call and
            // delisted with TMFAIL if the removal throws, TMSUCCESS otherwise.
            XAResource resource = store.getXAResource();

            try {
                transaction.enlistResource(resource);

                boolean isOK = false;
                try {
                    store.remove(_getKey());
                    isOK = true;
                }
                finally {
                    transaction.delistResource(resource, ((isOK)? TMSUCCESS : TMFAIL));
                }
            }
            catch(IOException e) {
                throw e;
            }
            catch(Throwable e) {
                throw _Runtime._createException(e);
            }
        }
    }

    void _setCached(boolean isCached) {
        if (_proxy == null) {
            throw new IllegalStateException(_Constants._INACTIVE$CONTEXT);
        }
        _isCached = isCached;
    }

    void _setDirty(boolean isDirty) {
        if (_proxy == null) {
            throw new IllegalStateException(_Constants._INACTIVE$CONTEXT);
        }
        _isDirty = (isDirty)? Boolean.TRUE : Boolean.FALSE;
    }

    void _storeInstance() throws IOException {
        Store store = _home._store;

        if (store == null) {
            throw new UnsupportedOperationException(_Constants._NO$STORE$INSTALLED);
        }

        _Transaction transaction = (_object == null)? null : _object._transaction;

        if (transaction == null) {
            store.storeInstance(_getKey(), _bean);
        }
        else {
            XAResource resource = store.getXAResource();

            try {
                transaction.enlistResource(resource);

                boolean isOK = false;
                try {
                    store.storeInstance(_getKey(), _bean);
                    isOK = true;
                }
                finally {
                    transaction.delistResource(resource, ((isOK)? TMSUCCESS : TMFAIL));
                }
            }
            catch(IOException e) {
                throw e;
            }
            catch(Throwable e) {
                throw _Runtime._createException(e);
            }
        }
    }

    private void _updateImage() {
        EnterpriseBean bean   = _bean;
        Field          list[] = _home._fields;
        Object         values[] = _values;

        for(int index = values.length; --index >= 0;) {
            try {
                // Positions match _home._fields; a field that cannot be read keeps its previous
                // snapshot value.
                values[index] = list[index].get(bean);
            }
            catch(Exception e) {
                _Runtime._logException(e);
            }
        }
    }

    /** XAResource **/

    public void commit(Xid xid, boolean isOnePhase) throws XAException {
        _AbstractObject object = _object;

        // Acts only while an object is bound and either it still holds its transaction or the
        // outermost end has run.
        if (object != null && 
            (object._transaction != null || _nestedCalls < 0)) {
            // A committed removal notifies the object and returns this context to the pool;
            // otherwise the object is unbound and the operation reset.
            if (_operation == _REMOVE) {
                object._removed();
                _recycle();
            }
            else {
                _object    = null;
                _operation = _UPDATE;
            }
            // Uses the local reference because _recycle has already nulled _object.
            object._releaseTransaction();
        }
    }

    public void end(Xid xid, int flags) throws XAException {
        // The decrement always runs, since it is the first operand. Example: start(TMJOIN) sets 0,
        // a nested start makes 1, the first end gives 0 and does nothing, and the second gives -1
        // and stores if the call succeeded, nothing was removed and the bean is dirty.
        if (--_nestedCalls < 0 && 
            flags == TMSUCCESS && 
            _operation != _REMOVE && _isDirty()) {
            try {
                ((EntityBean) _bean).ejbStore();
                
                if (_home._manager != null) {
                    _home._manager._store(this);
                }
                // After storing, the override is dropped and the snapshot refreshed, so later
                // checks compare against the stored state.
                _isDirty = null;

                _updateImage();
            }
            catch(Throwable e) {
                throw _Runtime._createException(e);
            }
        }
    }

    public void forget(Xid xid) throws XAException {
        // Not supported
        throw new UnsupportedOperationException();
    }

    public Object getPrimaryKey() {
        return _getKey();
    }

    public int getTransactionTimeout() throws XAException {
        // Not supported
        throw new UnsupportedOperationException();
    }

    public boolean isSameRM(XAResource resource) throws XAException {
        // Not supported
        throw new UnsupportedOperationException();
    }

    public int prepare(Xid xid) throws XAException {
        // An _UPDATE branch is unbound and released here and answers XA_RDONLY; with _object now
        // null, a later commit does nothing, and any needed ejbStore already ran in end.
        if (_operation == _UPDATE) {
            // Not storing 'pure' read transactions
            _AbstractObject object = _object;
            _object = null;
            object._releaseTransaction();
            return XA_RDONLY;
        }
        return XA_OK;
    }

    public Xid[] recover(int flags) throws XAException {
        // Not supported
        throw new UnsupportedOperationException();
    }

    public void rollback(Xid xid) throws XAException {
        _AbstractObject object = _object;
        
        // Unlike commit, this also proceeds when no object is bound, so an unbound created or
        // in-stack context is still recycled.
        if (object == null || 
            object._transaction != null || _nestedCalls < 0) {

            if (_operation == _CREATE) {
                // Discarding failed transactions which created instances
                if (object != null) {
                    object._removed();
                }
                _recycle();
            }
            else if (_calls < 0) {
                // Discarding failed transactions initiated on 'in-stack' instances 
                _recycle();
            }
            else {
                _object = null;

                // Without data caching, the state is marked unloaded so the next use calls ejbLoad
                // again, replacing bean fields changed in the failed transaction.
                if (!_home._isDataCached) {
                    _isLoaded = false;
                }
                _operation = _UPDATE;
            }

            if (object != null) {
                object._releaseTransaction();
            }
        }
    }

    public boolean setTransactionTimeout(int seconds) throws XAException {
        // Not supported
        throw new UnsupportedOperationException();
    }

    public void start(Xid xid, int flags) throws XAException {
        if (flags == TMJOIN) {
            // A TMJOIN start binds the object for the transaction; except for a create, it clears
            // the dirty override and, when data is shared, forces a reload before use.
            _object = (_AbstractObject) _proxy.get();

            if (_operation != _CREATE) {
                if (_home._isDataShared) {
                    _isLoaded = false;
                }
                _isDirty = null;
            }

            _nestedCalls = 0;
        }
        else {
            // Any other flag counts a nested start that the matching end undoes.
            _nestedCalls++;
        }
    }

}
