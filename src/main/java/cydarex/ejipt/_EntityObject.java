package cydarex.ejipt;

import java.lang.reflect.InvocationTargetException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.RemoveException;
import javax.transaction.xa.XAResource;

/**
 * This class controls access to an entity object.    
 **/
public abstract class _EntityObject extends _AbstractObject
{
	/**
	 * Constructor. Creates and populates a new instance of the object.
	 * @param home <code>_EntityHomeObject</code> that holds the factory to create the object.
	 * @param pk <code>Object</code> representing the primary key associated with the object.
	 *
	 */
	protected _EntityObject (_EntityHomeObject home, Object pk)
		throws RemoteException
	{
		super (home, pk);
	}
	
	/**
	 * Constructor. Creates and populates a new instance of the entity object.
	 * @param home <code>_EntityHomeObject</code> that holds the factory to create the object.
	 * @param pk <code>Object</code>representing the primary key associated with the object.
	 * @param params <code>Object[]</code> receives all parameters (if any) 
	 * included in the find signature.
	 *
	 */
	protected _EntityObject (_EntityHomeObject home, Object pk, Object[] params)
		throws RemoteException
	{
		super (home, pk, params);
	}

	/**
	 * Associate the bean context with this object. 
	 * The object will then use the context as a liaison between other
	 * components, such as the transaction manager. 
	 * @param context <code>_EntityContext</code> representing the context to attach.
	 * 
	 */
	private void _attach (_EntityContext context)
	{
		// The context is stored on the proxy before it is started or enlisted, so later calls
		// through _proxy._context see it even if that step throws. Any failure comes back as the
		// exception built by _Runtime._createException.
		_proxy._context = context;
		context._attach (this);
		try
		{
			if (_transaction == null)
			{
				context.start (null,XAResource.TMJOIN);
			}
			else
			{
				_transaction.enlistResource (context);
			}
		}
		catch (Throwable t)
		{
			throw _Runtime._createException (t);
		}
	}
	
	/**
	 * Take a lock on this object. It will wait until the locks are released.
	 * It starts the sequence of transaction setuping and return with the lock on this object.
	 * @param caller <code>_LocalCaller</code> representing the caller attempting to acquire a lock on this object.
	 * @param txMode <code>int</code> representing the mode of the transaction.
	 * @param isReentrant <code>boolean</code> whether the same caller may lock the object again
	 * @param shouldWait <code>boolean</code> whether to wait for the lock when it is held elsewhere
	 * 
	 */
	final synchronized boolean _grab (_LocalCaller caller,
        int txMode,
        boolean isReentrant,
        boolean shouldWait)
    {
        // A free object is taken only when it has no transaction or already belongs to the
        // caller's transaction. The caller records the object in _grabbeds so the lock can be
        // found and released later, and the lock count starts at 1.
        if (_caller == null)
        {
            if (_transaction == null ||
                _transaction.equals (caller._transaction))
            {
                _transaction = caller._pushTransaction (txMode, _transaction);
                caller._grabbeds._add (this);
                _caller = caller;
                _locks = 1;
                return true;
            }
        }
        else if (_caller == caller)
        {
            // The same caller may enter again only if the method allows it. Each entry adds a lock
            // that must be matched by one _release.
            if (isReentrant)
            {
                _transaction = caller._pushTransaction (txMode,_transaction);
                ++_locks;
                return true;
            }
            else
                throw new IllegalStateException (_Constants._BEAN$NOT$REENTRANT);
        }

        // The object is held by another caller, or bound to another transaction. The caller either
        // waits through _grabbing or gets false at once.
        return (shouldWait) ? _grabbing (caller, txMode, isReentrant) : false;
    }

    /**
     * Invoke a business method of inner object.
     *
     * @param meth the method handler
     * @param args array of arguments to pass to the method
     *
     * @exception InvocationTargetException thrown by the business method
     */
	private Object _invoke (_BeanMethod meth, Object[] args)
	throws InvocationTargetException
	{
		// _prepare activates the object and starts or enlists the context. The finally block must
		// end or delist it on every path.
		_prepare();
		Object result;
		boolean success = true;
		_EntityContext context = (_EntityContext) _proxy._context;

		try
		{
			try
			{
				// State is loaded before every business call.
				context._load();
				result = meth._invoke (context._bean, args);
			}
			catch (InvocationTargetException e)
			{
				// A business exception still ends the branch with TMSUCCESS. Only other throwables
				// mark it TMFAIL.
				throw e;
			}
			catch (Throwable e)
			{
				success = false;
				throw _Runtime._createException (e);
			}
		}
		finally
		{
			// An exception from end or delist replaces any exception thrown by the call itself.
			try
			{
				if (_transaction == null)
					context.end (null,
						success ? XAResource.TMSUCCESS :
						XAResource.TMFAIL);
				else
					_transaction.delistResource (context,
						(success)? XAResource.TMSUCCESS :
						XAResource.TMFAIL);
			}
			catch (Throwable e)
			{
				throw _Runtime._createException (e);
			}
		}
		return result;
	}
	
	/**
	 * Invokes a business method on behalf of the caller, either directly
	 * on this object or through the bean.
	 * @param caller the caller marker used to grab the bean
	 * @param meth the method handler used to invoke the method if needed
	 * @param args the arguments from the call
	 * @return whatever the method wants to return
	 */     
	final Object _invoke (_LocalCaller caller,
			_BeanMethod meth,
			Object[] args) throws InvocationTargetException, RemoteException
	{
	
		boolean grabbed = false;
		try
		{
			try
			{
				// The order matters: the lock is taken before the context is set and before the
				// removed check, so both are read under the lock.
				caller._adjustAlias (meth);
				grabbed = _grab (caller,meth._txMode,meth._isReentrant,true);
				caller._setContext (_proxy._context,meth._isolation);	
				// This is reported as NoSuchObjectException and is not logged.
				if (_isRemoved)
				{
					throw new _InternalException (
						new NoSuchObjectException(_Constants._OBJECT$REMOVED),false);
				}	
				_proxy.get();
				// Direct methods run on this object and skip loading the bean and the start or end
				// of the context.
				if (meth._isDirect)
				{
					return meth._invoke (this, args);
				}
				else
				{
					return _invoke (meth,args);
				}	    
			}
			catch (InvocationTargetException e)
			{
				caller._setException (e);
				throw e;
			}
			catch (Throwable e)
			{
				// The context is cleared only when this call holds the lock, so another caller's
				// context is left alone.
				if (grabbed)
				{
					_proxy._context = null;
				}
				_InternalException ie = _Runtime._createException (e);
				caller._setException (ie);
				throw ie;
			}
		}
		finally
		{
			try
			{
				// The transaction is processed before the lock is released. The lock is released
				// even if processing throws.
				caller._processTransaction (false);
			}
			finally
			{
				if (grabbed)
				{
					_release();
				}
			}
		}
	}

	/**
	 * Attaches the context and runs the post-create method of the bean.
	 */
	final void _postCreate (_EntityContext context,
		_BeanMethod meth,
		Object[] args)
			throws InvocationTargetException
	{
		// Attaching starts or enlists the context. It is ended with the same success rule as a
		// business call.
		_attach (context);
		boolean success = true;
		try
		{
			try
			{
				context._postCreate (args);
				meth._postCreate (context._bean, args);
			}
			catch (InvocationTargetException e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				success = false;
				throw _Runtime._createException (e);
			}
		}
		finally
		{
			try
			{
				if (_transaction == null)
					context.end (null,
						(success)? XAResource.TMSUCCESS :
						XAResource.TMFAIL);
				else
					_transaction.delistResource (context,
						(success)? XAResource.TMSUCCESS : 
						XAResource.TMFAIL);
	
			}
			catch (Throwable e)
			{
				throw _Runtime._createException (e);
			}
		}
	}
	
	/**
	 * Prepares for invokation, where the activate and the enlist a transaction are done.
	 */
	private void _prepare()
	{
		_activate();
		_EntityContext context = (_EntityContext) _proxy._context;
		try
		{
			// With no transaction, the first lock joins with TMJOIN and nested locks use
			// TMNOFLAGS.
			if (_transaction == null)
				context.start (null,(_locks ==1)
					 ? XAResource.TMJOIN : XAResource.TMNOFLAGS);
			else
				_transaction.enlistResource (context);
		}
		catch (Throwable e)
		{
			throw _Runtime._createException (e);
		}
	}
	
	/**
	 * Release a lock on this object. Notify waiting objects that the lock on this object is relased.
	 * 
	 */
	final synchronized void _release()
	{
		// The caller must hold the lock. If popping its transaction clears the object's
		// transaction, the object is unbound.
		if (_caller._popTransaction())
			_transaction = null;
	    if (--_locks<=0)
	    {
			_caller._grabbeds._remove (this);
	        _caller = null;
	        // Waiters are woken only when the last lock is gone and no transaction remains bound.
	        // One waiter is notified.
	        if (_transaction==null)
	            notify();
	    }
	}

	/**
	 * Removes this object instance from service.
	 *
	 * @exception RemoveException remove is not allowed
	 */
	public final void remove() throws RemoveException
	{
		_prepare();
		boolean success = true;
		_EntityContext context = (_EntityContext) _proxy._context;
		try
		{
			context._load();
			context._remove();
		}
		catch (RemoveException e)
		{
			// RemoveException counts as success, so the context still ends with TMSUCCESS.
			throw e;
		}
		catch (Throwable e)
		{
			success = false;
			throw _Runtime._createException (e);
		}
		finally
		{
			try
			{
				if (_transaction == null)
					context.end (null,
						success ? XAResource.TMSUCCESS : 
						XAResource.TMFAIL);
				else
					_transaction.delistResource (context,
						(success) ? XAResource.TMSUCCESS :
						XAResource.TMFAIL);
			}
			catch (Throwable e)
			{
				throw _Runtime._createException (e);
			}
		}
	}
}
