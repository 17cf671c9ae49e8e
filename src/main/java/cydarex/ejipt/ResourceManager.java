package cydarex.ejipt;

import cydarex.ejipt._ejb._DataSource;
import cydarex.ejipt._util.RB;
import cydarex.ejipt._util._Id;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

/**
 * Includes methods for accessing Enterprise JavaBean home interfaces, handles
 * and database connections. Also contains convenience methods that are useful in
 * standalone implementations.
 */
public final class ResourceManager 
{
	/**
	 * Daemon thread that calls one method on a target every _interval milliseconds. It stops when
	 * deactivated or when a call throws.
	 */
	private static final class _AutoCaller extends Thread
	{
		/**
		 * Field initializers run inside the constructor on the creating thread, so the key is that
		 * of the bean creating the auto-caller, not of the new thread.
		 */
		private final Object _key = _LocalCaller._get()._getAliasedKey();
		private final Object _object;
		private final Method _method;
		private final Object[] _params;
		private final long _interval;
		private boolean _isActive;
		
		_AutoCaller(Object object, Method method, Object[] params, long interval)
		{
			_object = object;
			_method = method;
			_params = params;
			_interval = interval;
			// A daemon thread, so an auto-caller that is never removed does not keep the JVM
			// alive.
			setDaemon(true);
			// Active before start(), so a _deactivate that comes before run() begins still stops it.
			_isActive = true;
			// All fields are assigned before start(), so run() sees them set.
			start();
		}
		
		synchronized void _deactivate()
		{
			if (_isActive)
			{
				_isActive = false;
				// Wakes run() out of wait(_interval), so it rechecks _isActive now rather than
				// after a full interval.
				notify();
				
				// give the running thread a moment to finish
				try
				{
					// Waiting releases the monitor, so run() can leave its loop. Its closing
					// notify() ends this wait early, and the 500 ms bound caps how long the caller
					// blocks.
					wait(500);
				}
				catch (InterruptedException e)
				{}
			}
		}
		
		/**
		 * Holds the monitor except while waiting, so _deactivate can only get in between
		 * invocations.
		 */
		public synchronized void run()
		{
			_LocalCaller caller = _LocalCaller._create(new _Id(), _key, null);
			
			while (_isActive)
			{
				try
				{
					// wait(0) waits until notified, so an interval of 0 never invokes the method.
					// A negative interval throws IllegalArgumentException, which the catch below
					// logs before stopping.
					wait(_interval);
					// Recheck after waking, so the notify from a deactivation does not cause one
					// last invocation.
					if (_isActive)
						_method.invoke(_object, _params);
				}
				catch (InterruptedException e)
				{}
				catch (Exception e)
				{
					// Any failure, including an exception thrown by the target method, stops this
					// auto-caller for good. It stays in _callers until removed or until the
					// manager stops.
					_Runtime._logException(e);
					_isActive = false;
				}
			}
			
			// Release the caller context, then wake a _deactivate that may be waiting.
			caller._recycle();
			notify();
		}
	}
	
	/**
	 * createAutoCaller and _stop both lock this map, so no auto-caller can be added after _stop
	 * has deactivated and cleared the rest.
	 */
	private static final Map _callers = Collections.synchronizedMap(new HashMap());
	
	private static boolean _isRunning;
	private static int _id;
	
	private ResourceManager()
	{}
	
	static void _start()
	{
		_isRunning = true;
	}
	
	static void _stop()
	{
		synchronized (_callers)
		{
			_isRunning = false;
			
			Iterator iter = _callers.values().iterator();
		
			while (iter.hasNext())
				((_AutoCaller)iter.next())._deactivate();
						
			_callers.clear();
		}
	}
	
	/**
	 * Creates a thread that automatically invokes a target object on a specified interval.
	 * <p>
	 * The target object is accessed under the aliased key of the calling bean.
	 * 
	 * @param obj target object.
	 * @param method target method.
	 * @param args arguments to pass to <code>method</code>.
	 * @param interval number of milliseconds between successive invocations.
	 * 
	 * @return an <code>Integer</code> representing the thread's ID or <code>null</code> if the resource manager is not running.
	 * 
	 * @see #removeAutoCaller
	 */
	public static Integer createAutoCaller(Object obj, Method method, Object[] args, long interval)
	{
		synchronized (_callers)
		{
			if (!_isRunning)
				return null;
			
			// IDs start at 1 and keep increasing while the class is loaded. They wrap after
			// Integer.MAX_VALUE.
			Integer id = new Integer(++_id);
			_callers.put(id, new _AutoCaller(obj, method, args, interval));
			return id;
		}
	}
	
	/**
	 * Returns a database connection from the data source named by <code>dataSourceName</code>.
	 *
	 * @param dataSourceName data source name as defined in the configuration.
	 *
	 * @return a database connection.
	 *
	 * @throws SQLException if the data source could not return a connection.
	 * @throws TimeoutException if obtaining the connection timed out.
	 */
	public static Connection getConnection(String dataSourceName)
		throws SQLException, TimeoutException
	{
		return _DataSource._getConnection(dataSourceName);
	}
	
	/**
	 * Returns the local home interface of a locally deployed Enterprise JavaBean.
	 *
	 * @param jndiName bean's JNDI name.
	 *
	 * @return <code>EJBHome</code> or <code>null</code> if there is no local bean with the specified JNDI name.
	 */
	public static EJBHome getLocalEJBHome(String jndiName)
	{
		// Looks up only homes deployed in this server. An unknown name gives null, not an
		// exception.
		_CallableObject obj = (_AbstractHomeObject)_HomeObjectFactory._homes.get(jndiName);
		return (obj == null) ? null : (EJBHome)obj._getStub();
	}
	
	/**
	 * Returns a serializable handle for the specified local EJB object.
	 *
	 * @param obj enterprise bean's remote interface.
	 * @return a handle that can be used to later re-obtain the enterprise bean's remote interface.
	 *
	 * @throws IllegalArgumentException if <code>obj</code> is not a local EJB object.
	 */
	public static Handle getLocalHandle(EJBObject obj)
	{
		if (obj instanceof _CallableStub)
		{
			_CallableStub stub = (_CallableStub)obj;
			
			if (stub._callable != null)
			{
				_AbstractObject abstObj = (_AbstractObject)stub._callable;
			
				try
				{
					// A RemoteException here falls through to the IllegalArgumentException below.
					return new _Handle(abstObj._home._key,
						abstObj._key, false);
				}
				catch (RemoteException e)
				{}
			}
		}
		
		throw new IllegalArgumentException(RB.getString(ResourceManager.class, "ResourceManager.ejbObjectNotLocal"));
	}
	
	/**
	 * Returns a serializable handle for the specified local EJB home.
	 *
	 * @param home enterprise bean's home interface.
	 * @return a handle that can be used to later re-obtain a reference to the home interface.
	 *
	 * @throws IllegalArgumentException if <code>home</code> is not a local EJB home.
	 */
	public static HomeHandle getLocalHomeHandle(EJBHome home)
	{
		if (home instanceof _CallableStub)
		{
			_CallableStub stub = (_CallableStub)home;
			
			if (stub._callable != null)
			{
				_CallableObject obj = (_AbstractHomeObject)stub._callable;
			
				try
				{
					return new _HomeHandle(obj._key, false);
				}
				catch (RemoteException e)
				{}
			}
		}
		
		throw new IllegalArgumentException(RB.getString(ResourceManager.class, "ResourceManager.ejbHomeNotLocal"));
	}
	
	/**
	 * Returns the system logger.
	 * 
	 * @return the system logger.
	 */
	public static Logger getLogger()
	{
		return _Runtime._logger;
	}
	
	/**
	 * Removes an auto-caller identified by the specified ID.
	 * <p>
	 * All auto-callers are automatically removed when the resource manager stops.
	 * 
	 * @param id auto-caller ID.
	 * 
	 * @return <code>true</code> if an auto-caller with the specified ID was removed.
	 * 
	 * @see #createAutoCaller
	 */
	public static boolean removeAutoCaller(Integer id)
	{
		// Removing an unknown or already removed ID returns false. Deactivation happens after
		// removal, outside any lock on the map.
		_AutoCaller caller = (_AutoCaller)_callers.remove(id);
		
		if (caller != null)
		{
			caller._deactivate();
			return true;
		}
		else
			return false;
	}
}
