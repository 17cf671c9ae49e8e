package cydarex.ejipt;

import java.io.IOException;
import java.util.Iterator;

import javax.transaction.xa.XAResource;

/**
 * Provides a callback interface for persistently storing entity beans.
 */
public interface Store 
{
	/**
	 * Clears <em>all</em> persistent data.
	 * 
	 * @throws IOException if data cannot be cleared.
	 */
	public void clear()
		throws IOException;
	
	/**
	 * Returns an XAResource if the data store participates in a multiresource transaction.
	 * 
	 * @return an XAResource or <code>null</code> if the data store does not participate in a multiresource transaction.
	 */
	public XAResource getXAResource();
	
	/**
	 * Returns <code>true</code> if an object identified by the specified key is stored.
	 * 
	 * @param key bean's primary key.
	 * 
	 * @return <code>true</code> if an object identified by the specified key is stored.
	 * 
	 * @throws IOException if an I/O exception occurs.
	 */
	public boolean isStored(Object key)
		throws IOException;
	
	/**
	 * Returns all primary keys in the persistent store.
	 * 
	 * @return an <code>Iterator</code> whose elements are of type <code>Object</code>.
	 * @throws IOException if an I/O exception occurs.
	 * @throws ClassNotFoundException if a desired class cannot be loaded.
	 */
	public Iterator keys()
		throws ClassNotFoundException, IOException;
	
	/**
	 * Retrieves an instance's persistent data.
	 * 
	 * @param key instance's unique identity.
	 * @param auxData store-specific information.
	 * 
	 * @throws ClassNotFoundException if a desired class cannot be loaded.
	 * @throws IOException if an I/O exception occurs.
	 */
	public void loadInstance(Object key, Object auxData)
		throws ClassNotFoundException, IOException;
	
	/**
	 * Remove an instance's persistent data.
	 * 
	 * @param key instance's unique identity.
	 * 
	 * @throws IOException if an I/O exception occurs.
	 */
	public void remove(Object key)
		throws IOException;

	/**
	 * Retrieves an object identified by the specified key.
	 * 
	 * @param key object's unique identity.
	 * @return an object or <code>null</code>.
	 * @throws ClassNotFoundException if a desired class cannot be loaded.
	 * @throws IOException if an I/O exception occurs.
	 */
	public Object retrieve(Object key)
		throws ClassNotFoundException, IOException;
	
	/**
	 * Stores the specified object using the specified key.
	 * 
	 * @param key object's unique identity.
	 * @param obj object to be stored.
	 * @throws IOException if an I/O exception occurs.
	 */
	public void store(Object key, Object obj)
		throws IOException;
	
	/**
	 * Stores an instance's persistent data.
	 * 
	 * @param key instance's unique identity.
	 * @param auxData store-specific information.
	 * 
	 * @throws IOException if an I/O exception occurs.
	 */
	public void storeInstance(Object key, Object auxData)
		throws IOException;
}
