package cydarex.ejipt;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;

/**
 * This is the client-side class which implements the EJBHome handle.
 *
 */
final class _HomeHandle implements HomeHandle, Serializable
{
    // field names for Serializable
    /**
     * The _homeKey.
     */
    private final Object _homeKey;
    
    /**
     * The _ejipt.
     */
    private final _RemoteEjipt _ejipt;

    /**
     * Constructor.
     * @param homeKey an unique key that identifies home object
     * @param isRemote a flag indicating if remote
     */
    _HomeHandle (Object homeKey, boolean isRemote) 
		throws RemoteException
    {
		_homeKey = homeKey;
		// A remote handle carries the stub across serialization. A null stub means the handle
		// resolves through the local ContextFactory._ejipt.
		_ejipt = (isRemote) ? (_RemoteEjipt) 
			RemoteObject.toStub (ContextFactory._ejipt) : null;
    }
    
    /**
     * Binary equality operator.
     */
    public boolean equals (Object obj)
    {
		if (this == obj)
			return true;
			
		if (obj instanceof _HomeHandle)
			return _homeKey.equals (((_HomeHandle) obj)._homeKey);
		return false;
    }

	/**
	 * Returns the home object corresponding to this Handle.
	 * @return the EJBHome corresponding to this handle
	 * @exception  RemoteException remote service failure
	 */
	public EJBHome getEJBHome() throws RemoteException
	{
		// A null object key asks for the home itself rather than an object.
		return (_ejipt == null) 
			? (EJBHome) ContextFactory._ejipt._getObject (_homeKey, null) 
			: (EJBHome) _ejipt._getObject (_homeKey, null);
	}

	/**
	 * The hash code for an EJBHome.
	 */
	public int hashCode()
	{ 
    	return _homeKey.hashCode();
    }
}
