package cydarex.ejipt;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * The remote reference of an EJBObject.
 *
 */
final class _Handle implements Handle, Serializable
{
    // field names for Serializable
    /**
     * The _homeKey.
     */
    private final Object _homeKey;
    
    /**
     * The _objectKey.
     */
    private final Object _objectKey;
    
    /**
     * The _ejipt.
     */
    private final _RemoteEjipt _ejipt;

    /**
     * Constructor.
     * @param homeKey a generated key representing the home interface
     * @param objectKey the primary key
     * @param isRemote a flag indicating if remote
     */
    _Handle (Object homeKey, Object objectKey, boolean isRemote) 
		throws RemoteException
    {
		_homeKey = homeKey;
		_objectKey = objectKey;
		// A remote handle keeps a stub to the server so it can still be resolved after
		// serialization. A local handle keeps null and resolves through ContextFactory._ejipt at
		// call time.
		_ejipt = (isRemote) ? (_RemoteEjipt)
			RemoteObject.toStub (ContextFactory._ejipt) : null;
    }
    
    /**
     * Binary equality operator.
     * @param obj the object instance for testing for equality
     * @return a boolean value -> true if equal --- otherwise not
     */
    public boolean equals (Object obj)
    {
		if (this == obj)
			return true;
			
		if (obj instanceof _Handle)
		{
			_Handle that = (_Handle) obj;
			// Equality uses both keys, and hashCode uses only the object key, which stays
			// consistent with equals. A null key throws NullPointerException here.
			return _homeKey.equals (that._homeKey) && 
				_objectKey.equals (that._objectKey);
		}
		return false;
    }

	/**
	 * Returns the EJBObject corresponding to this Handle.
	 *
	 * @exception  RemoteException remote service failure
	 * @return an EJBObject for this Handle
	 */
	public EJBObject getEJBObject() throws RemoteException
	{
		// The object is looked up again on every call; the handle does not cache it.
		return (_ejipt == null) 
			? (EJBObject) ContextFactory._ejipt._getObject (_homeKey, _objectKey) 
			: (EJBObject) _ejipt._getObject (_homeKey, _objectKey);
	}

	/**
	 * Gets a representation of the hash code for an EJBObject.
	 * @return an int -- a hash value
	 */
	public int hashCode() { return _objectKey.hashCode(); }
}
