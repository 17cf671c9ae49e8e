package cydarex.ejipt;

import cydarex.ejipt._ejb._MetaData;
import cydarex.ejipt._util.RB;
import cydarex.ejipt._util._Service;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionSynchronization;

//------------------------------------------------------------------------------
// cydarex.ejipt._SessionHomeObject
//------------------------------------------------------------------------------

/**
 * Home Objects of Session Beans.
 */
public abstract class _SessionHomeObject
    extends _AbstractHomeObject
{
    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------

    static final _Manager _manager = new _Manager();

    /**
     * Session timeout in milliseconds; a property of 900 seconds gives 900000 here.
     */
    final long _timeout    = _getTimeout() * 1000;
    /**
     * Only the exact value "stateful_session", ignoring case, makes the home stateful; a missing
     * property leaves it stateless.
     */
    final boolean _isStateful =
        "stateful_session".equalsIgnoreCase(
            super._properties.getProperty("ejb.stateManagementType")
        );
    /**
     * When true, the expiration set at creation is never pushed forward by later calls; any value
     * other than "true" leaves sliding expiration on.
     */
    final boolean _isFromCreate =
        "true".equalsIgnoreCase(
            super._properties.getProperty("ejipt.isTimeoutFromCreate")
        );
    /**
     * Recomputed in _reload because the bean class can change there.
     */
    boolean _isSynchronizable =
        SessionSynchronization.class.isAssignableFrom(super._beanClass);

    private final Constructor _constructor;
    private final EJBMetaData _metaData;

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------

    protected _SessionHomeObject
        (
            Properties properties
        )
        throws Exception
    {
        super(properties);

        // The object class must declare a public constructor taking exactly this home type, or
        // getConstructor throws and the home cannot be built.
        _constructor =
            super._objectClass.getConstructor(
                new Class[] { _SessionHomeObject.class }
            );
        // Meta data is built after the constructor lookup, so a home whose object class lacks the
        // constructor never publishes meta data.
        _metaData =
            new _MetaData(
                (EJBHome)_getStub(), properties
            );
    }

    protected _SessionHomeObject
        (
            Properties properties,
            Object[] factories
        )
        throws Exception
    {
        super(properties, factories);

        // With factories the object class must instead declare a constructor taking the home and
        // an Object array, matching the arguments passed in _createObject.
        _constructor =
            super._objectClass.getConstructor(
                new Class[] { _SessionHomeObject.class, Object[].class }
            );
        _metaData =
            new _MetaData(
                (EJBHome)_getStub(), properties
            );
    }

    //--------------------------------------------------------------------------
    // Final Methods
    //--------------------------------------------------------------------------

    final Object _create
        (
            _LocalCaller caller,
            _BeanMethod method,
            Object[] args
        )
        throws InvocationTargetException, RemoteException
    {
        // Stays true until ejbCreate has returned, so a failure before the object exists sends the
        // bean context back to the pool.
        boolean isPool = true;
        _SessionObject object = null;

        Object result;

        try {
            // prepare a new transaction and adjust transaction mode

            caller._adjustAlias(method);
            // Mode 0 with no existing transaction starts fresh for the create call; it is popped
            // in the finally block or by the object's release.
            caller._pushTransaction(0, null);

            // get a bean instance and set it as the caller's context

            _SessionContext context =
                ((_SessionContext)super._contexts._getContext());
            // The bean instance comes from the shared pool and is bound to the caller before
            // ejbCreate runs on it.
            caller._setContext(context, method._isolation);

            // invoke the ejbCreate() method

            method._invoke(context._bean, args);

            // create an associated Object and grab it

            synchronized (super._objects) {
                // Cleared once ejbCreate has succeeded, since from here the bean context goes to the
                // new object and not back to the pool.
                isPool = false;

                // Creation and the grab happen under the object table lock, so no other caller can
                // grab the new object before this one does.
                object = _createObject();
                // The object is grabbed non-reentrant and not waitable; a fresh object has no
                // holder, so the grab succeeds.
                object._grab(caller, 8, false, true);
            }

            // attach the context to the Object

            object._attach(context, caller._getCallerId());

            // return the remote object

            result = (EJBObject)object._getStub();

        } catch (InvocationTargetException exception) {
            // bean raised exception (application)

            caller._setException(exception);
            throw exception;

        } catch (Throwable exception) {
            // error other than application exception (internal)

            if (object != null) {
                object._proxy._context = null;
            }
            // Any other throwable is wrapped as an internal exception; the bean context is
            // detached from a created object so it is not reused.
            exception = _Runtime._createException(exception);
            caller._setException(exception);
            throw (_InternalException)exception;

        } finally {
            // clean up and process transaction

            try {
                // Runs before the pop or release below, because releasing the object also pops the
                // transaction this call pushed.
                caller._processTransaction(isPool);

            } finally {
                // Without an object, no grab took place and the pushed transaction is popped here;
                // otherwise _release pops it.
                if (object == null) {
                    caller._popTransaction();
                } else {
                    object._release();
                }
            }
        }

        return result;
    }

    /**
     * Builds a new bean instance via its no-argument constructor; any failure, including a class
     * that is not a SessionBean, becomes a runtime exception.
     */
    final _BeanContext _createContext
        (
            boolean isFirst
        )
    {
        try {
            return
                new _SessionContext(
                    this, (SessionBean)super._beanClass.newInstance(),
                    isFirst
                );

        } catch (Throwable exception) {
            throw _Runtime._createException(exception);
        }
    }

    /**
     * The new object is registered in the object table and enlisted with the manager, which later
     * drops it once removed or expired.
     */
    private _SessionObject _createObject
        (
            // nothing
        )
    {
        try {
            _SessionObject result;

            // create a new remote object

            if (super._factories == null) {
                result = (_SessionObject)_constructor.newInstance
                    (new Object[] { this });
            } else {
                result = (_SessionObject)_constructor.newInstance
                    (new Object[] { this, super._factories });
            }

            // put it into the object table and add to the manager

            super._objects._add(result);
            _manager._enlist(result);

            return result;

        } catch (Throwable exception) {
            throw _Runtime._createException(exception);
        }
    }

    /**
     * Returns seconds. Zero or an unparsable ejb.sessionTimeout falls back to
     * ejipt.defaultSessionTimeout, and to 900 if that is unparsable too.
     */
    private int _getTimeout
        (
            // nothing
        )
    {
        int result = 0;
        String string =
            super._properties.getProperty("ejb.sessionTimeout", "0");

        try {
            result = Integer.parseInt(string);

        } catch (NumberFormatException exception) {
            _Runtime._logWarning(
                RB.getString(
                    this, "_SessionHomeObject.invalidTimeout",
                    "ejb.sessionTimeout", string,
                    "ejipt.defaultSessionTimeout"
                )
            );
        }

        // A default property explicitly set to 0 is used as given, so the timeout can still end up
        // zero.
        if (result == 0) {
            string =
                super._properties.getProperty(
                    "ejipt.defaultSessionTimeout", "900"
                );

            try {
                result = Integer.parseInt(string);

            } catch (NumberFormatException exception) {
                _Runtime._logWarning(
                    RB.getString(
                        this, "_SessionHomeObject.invalidDefault",
                        "ejipt.defaultSessionTimeout", string
                    )
                );

                result = 900;
            }
        }

        return result;
    }

    /**
     * Home methods run on this home directly or on a pooled bean instance; no session object is
     * created or grabbed.
     */
    final Object _invoke
        (
            _LocalCaller caller,
            _BeanMethod method,
            Object[] args
        )
        throws InvocationTargetException, RemoteException
    {
        Object result;

        try {
            // prepare a new transaction and adjust transaction mode

            caller._adjustAlias(method);
            caller._pushTransaction(0, null);

            // invoke the method directly or on a bean instance

            if (method._isDirect) {
                result = method._invoke(this, args);

            } else {
                // get a bean instance and set it as the caller's context

                _SessionContext context =
                    ((_SessionContext)super._contexts._getContext());
                caller._setContext(context, method._isolation);

                // invoke the method on the bean instance

                result = method._invoke(context._bean, args);
            }

        } catch (InvocationTargetException exception) {
            // bean raised exception (application)

            caller._setException(exception);
            throw exception;

        } catch (Throwable exception) {
            // error other than application exception (internal)

            exception = _Runtime._createException(exception);
            caller._setException(exception);
            throw (_InternalException)exception;

        } finally {
            // clean up and process transaction

            try {
                // Unlike a successful create, no object keeps the bean context, so it always goes
                // back to the pool (true); a home method runs in no transaction (mode 0).
                caller._processTransaction(true);

            } finally {
                caller._popTransaction();
            }
        }

        return result;
    }

    final void _reload
        (
            // nothing
        )
    {
        super._reload();

        // Repeats the field initializer because the bean class may have been swapped by the
        // superclass reload.
        _isSynchronizable =
            SessionSynchronization.class.isAssignableFrom(super._beanClass);
    }

    //--------------------------------------------------------------------------
    // EJB Remote - EJBHome Interface Implementation
    //--------------------------------------------------------------------------

    public final EJBMetaData getEJBMetaData
        (
            // nothing
        )
        throws RemoteException
    {
        // Built once in the constructor; every call returns the same instance.
        return _metaData;
    }

    //--------------------------------------------------------------------------
    // Service Class - _SessionHomeObject._Manager
    //--------------------------------------------------------------------------

    final static class _Manager
        extends _Service
    {
        //----------------------------------------------------------------------
        // _Service Implementation
        //----------------------------------------------------------------------

        public boolean _isDelistable
            (
                Object object
            )
        {
            // Returning true drops the object from this manager. An object past its expiration is
            // also handed to the expirer, which marks it expired before removal.
            _SessionObject sessionObject = (_SessionObject)object;

            if (
                sessionObject._isExpired
                || sessionObject._isRemoved
            ) {
                return true;

            } else if (sessionObject._expiration < System.currentTimeMillis()) {
                _SessionObject._expirer._enlist(sessionObject);
                return true;

            } else {
                return false;
            }
        }
    }
}
