package cydarex.ejipt;

import cydarex.ejipt._jta._Transaction;
import cydarex.ejipt._util._Map;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * This class implements the functionality required for bean objects.
 */

public abstract class _AbstractObject extends _CallableObject {


    /**
     * This is the home object that created this object.
     */

    final _AbstractHomeObject _home;


    /**
     * This is the transaction under which the object is enlisted, or
     * <code>null</code> if the object is not enlisted.
     */

    _Transaction _transaction;


    /**
     * This is the transaction caller used when this object is handling
     * calls using local invocation, and is <code>null</code> otherwise.
     */

    _LocalCaller _caller;


    /**
     * Set to <code>true</code> if this bean has been removed.
     */

    boolean _isRemoved;


    /**
     * This contains the reference count for pessimistically locked beans.
     */

    int _locks;


    /**
     * This maps transactions to the objects that they are blocked while
     * acquiring locks on.
     */

    private static _Map _grabbings;


    /**
     * Static initialization of the above map.
     */

    static {
        // When deadlock detection is disabled, the map is null and _grabbing skips all transaction
        // tracking.
        if ("true".equalsIgnoreCase(_Runtime._getProperties().getProperty("ejipt.disableDeadlockDetection")))
            _grabbings = null;
        else
            _grabbings = new _Map(101);
    }


    /**
     * Constructs a remote object for this bean.
     *
     * @param home the home object that created this object.
     * @param key the primary key for this object.
     *
     * @exception RemoteException thrown on error.
     */

    protected _AbstractObject(_AbstractHomeObject home, Object key)
      throws RemoteException {
        // The object registers under the home's object-set index, so stubs can route back to the
        // home's set.
        super(home._objectPort, key, home._objects._queue, home._homeId);
        _home = home;
    }


    /**
     * Constructs a remote object for this bean.
     *
     * @param home the home object that created this object.
     * @param key the primary key for this object.
     * @param keys the primary keys for this object if it is wrapping
     * other objects.
     *
     * @exception RemoteException thrown on error.
     */

    protected _AbstractObject(_AbstractHomeObject home, Object key,
      Object[] keys)
      throws RemoteException {
        super(home._objectPort, keys, key, home._objects._queue, home._homeId);
        _home = home;
    }


    /**
     * Activates this bean if necessary to recreate the bean instance.
     */

    final void _activate() {
        _BeanContext context = super._proxy._context;
        if (context == null) {
            // The pooled context is activated in a fresh caller frame with no transaction. Both
            // the frame and the transaction are popped even if activation throws.
            context = super._proxy._context = _home._contexts._getContext();
            _LocalCaller caller = _caller;
            caller._setContext(context);
            caller._pushFrame(context);
            try {
                caller._pushTransaction(0, null);
                try {
                    context._activate(this);
                } finally {
                    caller._popTransaction();
                }
            } finally {
                caller._popFrame();
            }
        } else
            context._calls++;
    }


    /**
     * Returns the stub to be used for local calls.
     *
     * @return the stub.
     */

    final _CallableStub _getLocalStub() {
        return _home._objectStub;
    }


    /**
     * Returns a bean method object for a specified method identifier.
     *
     * @param id the method identifier.
     *
     * @return the method object.
     */

    final _BeanMethod _getMethod(long id) {
        // The identifier is offset by the home's object method base, as in the home's own
        // _getMethod.
        return _home._objectMethods[(int)(id - _home._objectBase)];
    }


    /**
     * Returns a bean method object for a specified method.
     *
     * @param methodClass the class executing the method.
     * @param methodName the name of the method.
     * @param methodParameters the class names for the parameters of the
     * method.
     * @param properties this contains the bean properties.
     * @param kind the kind of call the method takes, as _CallableObject.call dispatches it.
     *
     * @return the method object.
     */

    protected static _BeanMethod _getMethod(Class methodClass,
      String methodName, String[] methodParameters, Properties properties,
      int kind) {
        if (methodParameters.length == 0 && "getEJBHome".equals(methodName))
            return new _BeanMethod(methodClass, methodName, methodParameters, kind, properties, Boolean.TRUE);
        if (methodParameters.length == 0 && "getPrimaryKey".equals(methodName))
            return new _BeanMethod(methodClass, methodName, methodParameters, kind, properties, Boolean.TRUE);
        if (methodParameters.length == 0 && "getHandle".equals(methodName))
            return new _BeanMethod(methodClass, methodName, methodParameters, kind, properties, Boolean.TRUE);
        if (methodParameters.length == 1 && EJBObject.class.getName().equals(methodParameters[0])
          && "isIdentical".equals(methodName))
            return new _BeanMethod(methodClass, methodName, methodParameters, kind, properties, Boolean.TRUE);
        // Only remove() is flagged Boolean.FALSE. getEJBHome, getPrimaryKey, getHandle and
        // isIdentical(EJBObject) get Boolean.TRUE, and all others get null.
        if (methodParameters.length == 0 && "remove".equals(methodName))
            return new _BeanMethod(methodClass, methodName, methodParameters, kind, properties, Boolean.FALSE);
        return new _BeanMethod(null, methodName, methodParameters, kind,
          properties, null);
    }


    /**
     * Returns the serial stub to be used for non-local calls.
     *
     * @return the serial stub.
     */

    final _SerialStub _getSerialStub() {
        return new _SerialStub(_home._key, super._key);
    }


    /**
     * Gets an exclusive lock on this object.
     *
     * @param caller the caller to be associated with the lock.
     * @param txMode the transaction mode of the call.
     * @param isReentrant <code>true</code> if the same caller may lock this
     * object again.
     * @param shouldWait <code>true</code> to wait for the lock when another
     * caller holds it.
     *
     * @return <code>true</code> if this object is available under
     * <code>caller</code>.
     */

    abstract boolean _grab(_LocalCaller caller, int txMode,
      boolean isReentrant, boolean shouldWait);


    /**
     * Waits for an exclusive lock on this object.
     *
     * @param caller the caller to be associated with the lock.
     * @param txMode the transaction mode of the call.
     * @param isReentrant <code>true</code> if the same caller may lock this
     * object again.
     *
     * @return <code>true</code> once the lock has been acquired.
     *
     * @exception DeadlockException thrown on detecting a deadlock of this
     * bean's transaction or involving this instance.
     */

    final boolean _grabbing(_LocalCaller caller, int txMode,
      boolean isReentrant) {
        // The transaction is recorded only while deadlock detection is enabled and the caller has
        // a transaction.
        _Transaction transaction =
          (_grabbings != null) ? caller._transaction : null;
        if (transaction != null)
            synchronized (_grabbings) {
                _grabbings._put(transaction, this);
            }
        caller._grabbing = this;
        try {
            do {
                // Each pass waits up to 500 ms three times, so deadlock checks run about every 1.5
                // s. wait() needs this object's monitor, so callers must already hold it.
                for (int i = 0; i < 3; i++) {
                    try {
                        wait(500);
                    } catch (InterruptedException e) {
                        _Runtime._logException(e);
                    }
                    if (_grab(caller, txMode, isReentrant, false))
                        return true;
                }
                // If the transaction holding this object is itself waiting on an object held by
                // our transaction, the two would wait forever, so a DeadlockException is thrown.
                _Transaction otherTransaction = _transaction;
                if (transaction != null && otherTransaction != null) {
                    _AbstractObject otherObject;
                    synchronized (_grabbings) {
                        otherObject = (_AbstractObject)
                          _grabbings._get(otherTransaction);
                    }
                  if (otherObject != null && transaction.equals(otherObject._transaction))
                        throw new DeadlockException();
                }
                _LocalCaller otherCaller = _caller;
                // A deadlock is also reported when the current holder is waiting on an object this
                // caller already holds.
                if (otherCaller != null)
                    if (caller._grabbeds._contains(otherCaller._grabbing))
                        throw new DeadlockException();
            } while (true);
        } finally {
            // The waiting state is always cleared, including on a deadlock exception, so later
            // checks do not see a stale entry.
            caller._grabbing = null;
            if (transaction != null)
                synchronized (_grabbings) {
                    _grabbings._remove(transaction);
                }
        }
    }


    /**
     * Passivates the bean instance.
     *
     * @param context the context from which the bean should be passivated.
     *
     * @return <code>true</code> if the passivation succeeded.
     */

    final boolean _passivate(_BeanContext context) {
        _LocalCaller caller = _LocalCaller._get();
        caller._pushFrame(super._proxy._context);
        try {
            // Passivation does not wait: it gives up (returns false) when the object is busy.
            if (_grab(caller, 0, false, false)) {
                try {
                    // The context is only passivated if it is still bound to this object. The call
                    // returns true either way once the lock is held.
                    if (context == super._proxy._context) {
                        context._passivate();
                        super._proxy._context = null;
                    }
                    return true;
                } finally {
                    _release();
                }
            } else
                return false;
        } finally {
            caller._popFrame();
        }
    }


    /**
     * Releases the transaction lock on this object.
     */

    abstract void _release();


    /**
     * Invalidates and clears the enlisted transaction, and wakes a waiting
     * thread if no local caller holds this object.
     */

    final synchronized void _releaseTransaction() {
        if (_transaction != null) {
            // The cleared transaction is marked invalid so that holders of it can detect the loss.
            _transaction._isInvalid = true;
            _transaction = null;
        }
        // A waiter is woken only when no local caller holds the object, since _grabbing retries
        // the lock after each wake.
        if (_caller == null)
            notify();
    }


    /**
     * Removes this object.
     */

    final void _removed() {
        // The context is dropped and the object marked removed before it is released from the
        // home's set.
        super._proxy._context = null;
        _isRemoved = true;
        _home._release(this);
    }


    public final EJBHome getEJBHome() throws RemoteException {return (EJBHome)_home._getStub();}
    public final Handle getHandle() throws RemoteException {return new _Handle(_home._key, super._key, true);}
    public final Object getPrimaryKey() throws RemoteException {return super._key;}
    /**
     * Two objects are identical when they share the same home and an equal primary key.
     */
    public final boolean isIdentical(EJBObject other) throws RemoteException {return _home.equals(other.getEJBHome()) && super._key.equals(other.getPrimaryKey());}

}
