/*
 * Binds a session bean instance to its session object and serves as the transaction
 * Synchronization for it. For stateful homes each lifecycle step also saves, reloads or deletes
 * the bean state in _home._store under the object's key. Transaction callbacks reach the bean's
 * SessionSynchronization methods only when the home is synchronizable.
 */
package cydarex.ejipt;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.UserTransaction;

final  class _SessionContext extends _BeanContext implements SessionContext, Synchronization {
    final _SessionHomeObject _home;
    private  boolean _isSynchronized;

    /**
     * setSessionContext runs with this context pushed as the caller's frame and an empty
     * transaction; the finally blocks pop both and clear _isFirst even when the bean throws.
     */
    _SessionContext(_SessionHomeObject home, SessionBean bean, boolean isFirst) {
	super(bean);
	_home = home;
	super._isFirst = isFirst;

	_LocalCaller caller = _LocalCaller._get();
	caller._pushFrame(this);

	try {
	    caller._pushTransaction(0, null);

	    try {
		((SessionBean)super._bean).setSessionContext(this);
	    } catch(Throwable t) {
		throw _Runtime._createException(t);
	    } finally {
		caller._popTransaction();
	    }
	} finally {
	    caller._popFrame();
	    super._isFirst = false;
	}
    }

    /**
     * Stateful state is loaded into the bean before ejbActivate, so the bean sees its restored
     * fields.
     */
    void _activate(_AbstractObject object) {
	super._object = object;
	try {
	    if(_home._isStateful) {
		_home._store.loadInstance(object._key,
								 super._bean);
	    }
	    ((SessionBean)super._bean).ejbActivate();
	} catch(Throwable t) {
	    throw _Runtime._createException(t);
	}
    }

    void _attach(_SessionObject object) {
	super._object = object;
	if(_home._isStateful) {
	    try {
		_home._store.storeInstance(object._key,
								  super._bean);
	    } catch(Throwable t) {
		throw _Runtime._createException(t);
	    }
	}
    }

    _AbstractHomeObject _getHome() {
	return _home;
    }

    boolean _isExpired() {
	if(super._object == null) {
	    throw new IllegalStateException(_Constants._INACTIVE$CONTEXT);
	}

	return ((_SessionObject)super._object)._isExpired;
    }

    /**
     * State is stored after ejbPassivate; a DeadlockException propagates, other failures are only
     * logged, and the object link is cleared unless a DeadlockException escaped.
     */
    void _passivate() {
	try {
	    ((SessionBean)super._bean).ejbPassivate();
	    if(_home._isStateful) {
		_home._store.storeInstance(super._object._key,
								  super._bean);
	    }
	} catch(DeadlockException e) {
	    throw e;
	} catch(Throwable t) {
	    _Runtime._logException(t);
	}
	super._object = null;
    }

    void _recycle() {
	super._object = null;
	_home._contexts._recycle(this);
    }

    void _register() {
	try {
	    super._object._transaction.registerSynchronization(this);
	    // _isSynchronized makes afterBegin run once per transaction; beforeCompletion resets it
	    // for the next one.
	    if(_home._isSynchronizable && !_isSynchronized) {
		_isSynchronized = true;
		((SessionSynchronization)super._bean).afterBegin();
	    }
	} catch(Throwable t) {
	    throw _Runtime._createException(t);
	}
    }

    void _remove() {
	try {
	    ((SessionBean)super._bean).ejbRemove();
	    if(_home._isStateful) {
		_home._store.remove(super._object._key);
	    }
	    _recycle();
	} catch(Throwable t) {
	    throw _Runtime._createException(t);
	}
    }
    
// javax.transaction.Synchronization interface:

    public void afterCompletion(int status) {
	// The bean is told whether the transaction committed before the object releases it; a negative
	// _calls count recycles the context here.
	_AbstractObject object = super._object;
	if(object != null) {
	    if(_home._isSynchronizable) {
		try {
		    ((SessionSynchronization)super._bean).afterCompletion(status == Status.STATUS_COMMITTED);
		} catch(Throwable t) {
		    _Runtime._logException(t);
		}
	    }
	    object._releaseTransaction();
	}

	if(super._calls < 0) {
	    _recycle();
	}
    }

    public void beforeCompletion() {
	if(_isSynchronized) {
	    _isSynchronized = false;
	    try {
		((SessionSynchronization)super._bean).beforeCompletion();
	    } catch(Throwable t) {
		throw _Runtime._createException(t);
	    }
	} 
    }

// javax.ejb.SessionContext implementation:

    public javax.xml.rpc.handler.MessageContext getMessageContext() {
	// No bean here is a web service endpoint.
	throw new IllegalStateException();
    }

    public UserTransaction getUserTransaction() {
	if(super._object == null) {
	    throw new IllegalStateException(_Constants._INACTIVE$CONTEXT);
	}

	// Granted only when the low four bits of the current caller's transaction mode equal 2.
	if((_LocalCaller._get()._getTransactionMode() & 0xf) == 2) {
	    return _NamingContext._userTransaction;
	} else {
	    throw new IllegalStateException(_Constants._NOT$BEAN$MANAGED);
	}
    }
}
