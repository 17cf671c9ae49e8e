package cydarex.ejipt;

import cydarex.ejipt._util.RB;

/**
 * Provides methods for managing a particular bean instance.
 * <p>
 * All methods in this class deal with instances of bean 
 * classes that implement the <code>EntityBean</code>
 * and <code>SessionBean</code> interfaces.
 */
public final class InstanceManager 
{
	/**
	 * Holds only static methods, so it is never instantiated.
	 */
	private InstanceManager()
	{}
	
	/**
	 * Returns <code>true</code> if the entity bean instance
	 * is cached.
	 * 
	 * @return <code>true</code> if the entity bean instance is cached.
	 * 
	 * @throws IllegalStateException if the current bean is not an entity bean.
	 */
	public static boolean isCached()
	{
		_BeanContext context = _LocalCaller._get()._getContext();
		
		// Only entity contexts have a cache flag. A session context throws IllegalStateException
		// rather than returning false, so this cannot be used to test the bean type.
		if (context instanceof _EntityContext)
			return ((_EntityContext)context)._isCached();
		else
			throw new IllegalStateException(RB.getString(InstanceManager.class, "InstanceManager.notEntityBean"));
	}
	
	/**
	 * Returns <code>true</code> if the entity bean instance is
	 * marked as dirty.
	 * 
	 * @return <code>true</code> if the state of the entity bean instance has changed.
	 * 
	 * @throws IllegalStateException if the current bean is not an entity bean.
	 */
	public static boolean isDirty()
	{
		_BeanContext context = _LocalCaller._get()._getContext();
		
		// Same entity-only rule as isCached. Any other context type throws.
		if (context instanceof _EntityContext)
			return ((_EntityContext)context)._isDirty();
		else
			throw new IllegalStateException(RB.getString(InstanceManager.class, "InstanceManager.notEntityBean"));
	}
	
	/**
	 * Returns <code>true</code> if the session bean instance has expired.
	 * 
	 * @return <code>true</code> if the session bean instance has expired.
	 * 
	 * @throws IllegalStateException if the current bean is not a session bean.
	 */
	public static boolean isExpired()
	{
		_BeanContext context = _LocalCaller._get()._getContext();
		
		// The reverse check: only session contexts can expire, and an entity context throws here.
		if (context instanceof _SessionContext)
			return ((_SessionContext)context)._isExpired();
		else
			throw new IllegalStateException(RB.getString(InstanceManager.class, "InstanceManager.notSessionBean"));
	}
	
	/**
	 * Returns <code>true</code> if this bean is the first in its group to be 
	 * accessed during the current request.
	 * 
	 * @return <code>true</code> if this bean is first in its group to be accessed during the current request.
	 */
	public static boolean isFirst()
	{
		// Unlike the other accessors, there is no type check, so this works for entity and session
		// beans alike.
		return _LocalCaller._get()._getContext()._isFirst;
	}
	
	/**
	 * Returns <code>true</code> if this bean is the last in its group to be 
	 * accessed during the current request.
	 * 
	 * @return <code>true</code> if this bean is last in its group to be accessed during the current request.
	 */
	public static boolean isLast()
	{
		return _LocalCaller._get()._getContext()._isLast;
	}
	
	/**
	 * Marks the entity bean instance as cached or not cached.
	 *
	 * @param cached caches instance if <code>true</code>.
	 * 
	 * @throws IllegalStateException if the current bean is not an entity bean.
	 */
	public static void setCached(boolean cached)
	{
		_BeanContext context = _LocalCaller._get()._getContext();
		
		// Setting the flag on a non-entity bean throws instead of being silently ignored.
		if (context instanceof _EntityContext)
			((_EntityContext)context)._setCached(cached);
		else
			throw new IllegalStateException(RB.getString(InstanceManager.class, "InstanceManager.notEntityBean"));
	}
	
	/**
	 * Marks the state of the entity bean instance as dirty or not dirty.
	 *
	 * @param dirty marks if instance is dirty.
	 * 
	 * @throws IllegalStateException if the current bean is not an entity bean.
	 */
	public static void setDirty(boolean dirty)
	{
		_BeanContext context = _LocalCaller._get()._getContext();
		
		if (context instanceof _EntityContext)
			((_EntityContext)context)._setDirty(dirty);
		else
			throw new IllegalStateException(RB.getString(InstanceManager.class, "InstanceManager.notEntityBean"));
	}
}
