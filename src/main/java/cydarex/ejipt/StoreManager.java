package cydarex.ejipt;

import java.io.IOException;
import java.util.Iterator;

/**
 * Provides methods for managing the persistent storage of a particular entity bean instance.
 * <p>
 * All methods in this class deal with instances of entity bean classes and throw
 * <code>UnsupportedOperationException</code> when called outside an entity bean context.
 */
public final class StoreManager 
	implements _Constants
{
	/**
	 * Holds only static methods, so it is never instantiated.
	 */
	private StoreManager()
	{}
	
	/**
	 * Returns the store that persists entity bean's state.
	 * 
	 * @return the store that persists entity bean's state.
	 */
	public static Store getStore()
	{
		// Every method here needs an entity bean context. Any other context throws
		// UnsupportedOperationException, where InstanceManager throws IllegalStateException
		// instead.
		_BeanContext context = _LocalCaller._get()._getContext();

		// The store belongs to the home, so every instance of that home shares the same store.
		if (context instanceof _EntityContext)
			return ((_EntityContext)context)._home._store;
		else
			throw new UnsupportedOperationException(_NO$ENTITY$CONTEXT);
	}
	
	/**
	 * Returns <code>true</code> if the entity bean instance is stored in persistent storage.
	 * 
	 * @param key instance's primary key.
	 * 
	 * @return <code>true</code> if the entity bean instance is stored in persistent storage.
	 * 
	 * @throws IOException if an I/O exception occurs.
	 */
	public static boolean isStored(Object key)
		throws IOException
	{
		_BeanContext context = _LocalCaller._get()._getContext();

		// The key may be any primary key, not just that of the current instance.
		if (context instanceof _EntityContext)
			return ((_EntityContext)context)._isStored(key);
		else
			throw new UnsupportedOperationException(_NO$ENTITY$CONTEXT);
	}

	/**
	 * Returns primary keys of all persistently stored instances.
	 * 
	 * @return an <code>Iterator</code> whose elements are <code>Object</code>'s.
	 * 
	 * @throws IOException if an I/O exception occurs.
	 * @throws ClassNotFoundException if a desired class cannot be loaded.
	 */
	public static Iterator keys()
		throws ClassNotFoundException, IOException
	{
		_BeanContext context = _LocalCaller._get()._getContext();

		if (context instanceof _EntityContext)
			return ((_EntityContext)context)._keys();
		else
			throw new UnsupportedOperationException(_NO$ENTITY$CONTEXT);
	}
	
	/**
	 * Loads entity bean's persistent state.
	 * 
	 * @throws ClassNotFoundException if a desired class cannot be loaded.
	 * @throws IOException if an I/O exception occurs.
	 */
	public static void loadInstance()
		throws ClassNotFoundException, IOException
	{
		_BeanContext context = _LocalCaller._get()._getContext();

		// Load, store and remove take no key. They act on the instance held by the current
		// context.
		if (context instanceof _EntityContext)
			((_EntityContext)context)._loadInstance();
		else
			throw new UnsupportedOperationException(_NO$ENTITY$CONTEXT);
	}
	
	/**
	 * Removes entity bean's persistent state.
	 * 
	 * @throws IOException if an I/O exception occurs.
	 */
	public static void remove()
		throws IOException
	{
		_BeanContext context = _LocalCaller._get()._getContext();

		if (context instanceof _EntityContext)
			((_EntityContext)context)._removeInstance();
		else
			throw new UnsupportedOperationException(_NO$ENTITY$CONTEXT);
	}
	
	/**
	 * Stores entity bean's state.
	 * 
	 * @throws IOException if an I/O exception occurs.
	 */
	public static void storeInstance()
		throws IOException
	{
		_BeanContext context = _LocalCaller._get()._getContext();

		if (context instanceof _EntityContext)
			((_EntityContext)context)._storeInstance();
		else
			throw new UnsupportedOperationException(_NO$ENTITY$CONTEXT);
	}
}
