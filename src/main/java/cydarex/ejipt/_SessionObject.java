/*
 * Remote object of one session bean instance, which lets one caller at a time use its bean context
 * and enforces an inactivity deadline. _invoke grabs the object for the caller, checks in
 * _validate that it is neither removed nor expired, activates and calls the bean, then releases
 * it; _grab and _release share the caller, lock count and transaction fields. An object found past
 * its deadline is handed to the static _Expirer, which flags it as expired and later removes it
 * through _expire on the service's own thread, under the caller id saved by _attach.
 */
package cydarex.ejipt;

import cydarex.ejipt._util._Id;
import cydarex.ejipt._util._Service;

import java.lang.reflect.InvocationTargetException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

//------------------------------------------------------------------------------
// cydarex.ejipt._SessionObject
//------------------------------------------------------------------------------

/**
 * Remote Objects of Session Beans.
 */
public abstract class _SessionObject
    extends _AbstractObject
{
    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------

    static final _Expirer _expirer = new _Expirer();

    /**
     * Set only by _Expirer._enlist; once true, _validate rejects every call with an expired error,
     * whatever _expiration holds.
     */
    boolean _isExpired;
    /**
     * Absolute deadline in milliseconds: creation time plus the home's timeout, which is already
     * in milliseconds (seconds times 1000), pushed forward by _validate unless the timeout counts
     * from creation.
     */
    long _expiration;

    /**
     * Saved by _attach and restored in _expire so that the removal runs under this id; remove
     * clears it.
     */
    private _Id _callerId;

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------

    protected _SessionObject
        (
            _SessionHomeObject home
        )
        throws RemoteException
    {
        super(home, null);
        // With a 900 second timeout the home holds 900000, so an object created at time t expires
        // after t + 900000.
        _expiration = System.currentTimeMillis() + home._timeout;
    }

    protected _SessionObject
        (
            _SessionHomeObject home,
            Object[] factories
        )
        throws RemoteException
    {
        super(home, null, factories);
        _expiration = System.currentTimeMillis() + home._timeout;
    }

    //--------------------------------------------------------------------------
    // Final Methods
    //--------------------------------------------------------------------------

    final void _attach
        (
            _SessionContext context,
            _Id callerId
        )
    {
        // attach the context

        _proxy._context = context;
        _callerId = callerId;
        // The proxy points at the context before the context is linked back to this object.
        context._attach(this);
    }

    final boolean _expire
        (
            // nothing
        )
    {
        _LocalCaller caller = _LocalCaller._get();
        // _expire runs on the expirer's thread, so the saved caller id is put on that thread's
        // caller and cleared again in the outer finally.
        caller._setCallerId(_callerId);

        try {
            caller._pushFrame(_proxy._context);

            try {
                // Not waitable: if another caller holds the object this returns false at once
                // instead of blocking the service thread, and _isDelistable then reports false.
                if (_grab(caller, 0, false, false)) {
                    try {
                        // remove the object

                        if (!super._isRemoved) {
                            // An object a client already removed only needs releasing.
                            remove();
                        }

                    } catch (DeadlockException exception) {
                        // disregard a deadlock

                        return false;

                    } catch (Throwable exception) {
                        // drop the bean instance and mark the object removed anyway

                        _proxy._context._recycle();
                        // Any other failure still recycles the bean instance and marks the object
                        // removed, so the expiration counts as done and true is returned.
                        _removed();

                    } finally {
                        _release();
                    }

                    // return true

                    return true;

                } else {
                    return false;
                }

            } catch (Throwable exception) {
                // expiration failed

                return false;

            } finally {
                // Pairs with the frame pushed from the object's context above.
                caller._popFrame();
            }

        } finally {
            caller._clearCallerId();
        }
    }

    final synchronized boolean _grab
        (
            _LocalCaller caller,
            int txMode,
            boolean isReentrant,
            boolean isWaitable
        )
    {
        // A free object is grabbed when it has no transaction, has the caller's transaction, or
        // the low four bits of txMode are 2; the lock count restarts at 1.
        if (super._caller == null) {
            if (
                (super._transaction == null)
                || super._transaction.equals(caller._transaction)
                || ((txMode & 0xf) == 2)
            ) {
                // grab it by the user

                super._transaction = caller._pushTransaction(txMode,
                                                             super._transaction);
                caller._grabbeds._add(this);
                super._caller = caller;
                super._locks = 1;

                return true;
            }

        } else if (super._caller == caller) {
            // A reentrant grab by the holder only bumps _locks, so _release must run once per
            // successful grab before the object becomes free.
            if (isReentrant) {
                // the same caller performs the reentrant operation

                super._transaction = caller._pushTransaction(txMode,
                                                             super._transaction);
                super._locks++;

                return true;

            } else {
                // perform non-reentrant operation on the same object

                throw new IllegalStateException(_Constants._BEAN$NOT$REENTRANT);
            }
        }

        // can not grab it

        return isWaitable? _grabbing(caller, txMode, isReentrant): false;
    }

    final Object _invoke
        (
            _LocalCaller caller,
            _BeanMethod method,
            Object[] args
        )
        throws InvocationTargetException, RemoteException
    {
        // True only when _grab succeeded, so the finally block releases only what this call
        // actually grabbed.
        boolean isRelease = false;
        Object result;

        try {
            // adjust transaction mode and grab the object

            caller._adjustAlias(method);
            isRelease = _grab(caller, method._txMode, method._isReentrant, true);
            // The context is set only after the grab, once the object belongs to this caller.
            caller._setContext(_proxy._context,
                               method._isolation);

            // validate that the object is neither removed nor expired

            _validate();

            // invoke the method directly or on a bean instance

            if (method._isDirect) {
                result = method._invoke(this, args);

            } else {
                // activate and register with a synchronizer

                _activate();
                _SessionContext context =
                    (_SessionContext)_proxy._context;
                // The bean context is registered only when the object is inside a transaction.
                if (super._transaction != null) {
                    context._register();
                }

                // invoke the method on the bean instance

                result = method._invoke(context._bean, args);
            }

        } catch (InvocationTargetException exception) {
            // bean raised exception (application)

            caller._setException(exception);
            throw exception;

        } catch (Throwable exception) {
            // error other than application exception (internal)

            if (isRelease) {
                // The bean context is dropped only by a call that holds the grab; a caller that
                // never got the object leaves it alone.
                _proxy._context = null;
            }
            exception = _Runtime._createException(exception);
            caller._setException(exception);
            throw (_InternalException)exception;

        } finally {
            // clean up and process transaction

            try {
                // False, unlike the home's create before ejbCreate has returned, because the bean
                // context stays with this object instead of returning to the pool.
                caller._processTransaction(false);

            } finally {
                if (isRelease) {
                    _release();
                }
            }
        }

        return result;
    }

    final synchronized void _release
        (
            // nothing
        )
    {
        // release by the user

        if (super._caller._popTransaction()) {
            // The object forgets its transaction only when the caller's pop reports true.
            super._transaction = null;
        }
        // When the last lock goes, the object leaves the caller's grabbed set and one thread
        // waiting on this monitor is woken.
        if (--super._locks <= 0) {
            super._caller._grabbeds._remove(this);
            super._caller = null;
            notify();
        }
    }

    private void _validate
        (
            // nothing
        )
    {
        // Removal is checked before expiration, so a removed object reports removed even if it has
        // also expired.
        if (super._isRemoved) {
            // already removed

            throw
                new _InternalException(
                    new NoSuchObjectException(_Constants._OBJECT$REMOVED), false
                );

        } else if (_isExpired) {
            // already expired

            throw
                new _InternalException(
                    new NoSuchObjectException(_Constants._OBJECT$EXPIRED), false
                );

        } else {
            long current = System.currentTimeMillis();

            // Past the deadline but not yet flagged: enlisting sets _isExpired, so later calls
            // fail at the earlier branch without reading the clock.
            if (_expiration < current) {
                // expired just now

                _expirer._enlist(this);
                throw
                    new _InternalException(
                        new NoSuchObjectException(
                            _Constants._OBJECT$EXPIRED
                        ),
                        false
                    );

            } else {
                // update expiration

                _SessionHomeObject home = (_SessionHomeObject)super._home;
                // Sliding timeout: with 900000 ms, a call at 1000 ms moves the deadline to 901000;
                // when it counts from creation, the deadline never moves.
                if (!home._isFromCreate) {
                    _expiration = current + home._timeout;
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    // EJB Remote - EJBObject Interface Implementation
    //--------------------------------------------------------------------------

    public final void remove
        (
            // nothing
        )
    {
        // The bean is activated before its context's _remove runs; the caller id is cleared before
        // the object is marked removed.
        _activate();
        ((_SessionContext)_proxy._context)._remove();
        _callerId = null;
        _removed();
    }

    //--------------------------------------------------------------------------
    // Service Class - _SessionObject._Expirer
    //--------------------------------------------------------------------------

    static final class _Expirer
        extends _Service
    {
        //----------------------------------------------------------------------
        // Constructor
        //----------------------------------------------------------------------

        _Expirer
            (
                // nothing
            )
        {
            super(500);
        }

        //----------------------------------------------------------------------
        // _Service Implementation
        //----------------------------------------------------------------------

        public void _enlist
            (
                Object object
            )
        {
            ((_SessionObject)object)._isExpired = true;
            // The flag is set before the object is handed to the service, so concurrent calls
            // already fail in _validate.
            super._enlist(object);
        }

        public boolean _isDelistable
            (
                Object object
            )
        {
            // Delisted only when _expire returns true; a deadlock, a failed grab or an error
            // returns false.
            return ((_SessionObject)object)._expire();
        }

        public void run
            (
                // nothing
            )
        {
            // A _LocalCaller is set up before the service loop starts, whose _isDelistable calls
            // reach _LocalCaller._get inside _expire.
            _LocalCaller._create(null, null, null);
            super.run();
        }
    }
}
