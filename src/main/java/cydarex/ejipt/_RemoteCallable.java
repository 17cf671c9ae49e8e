package cydarex.ejipt;

import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The entry interface for all entity beans. This interface hosts
 * the call method and by implementing this interface any call
 * can be directed to this object.
 */
interface _RemoteCallable
    extends Remote
{

    /**
     * Method to call the given method on the entity bean. The
     * method id specifies the method.
     *
     * @param methodId The method to be called
     * @param callerId The id of the calling client
     * @param alias The key of the user the caller runs as (may be null)
     * @param transaction The client transaction (may be null)
     * @param args The arguments passed to the method (may be null)
     */
    public Object call( Long methodId, Object callerId, Object alias,
			Object transaction, Object[] args )
	throws InvocationTargetException, RemoteException;

}
