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
     * member name specifies the method.
     *
     * @param key The primary key of the entity bean
     * @param member The method to be called
     * @param handle The client handle (may be null)
     * @param transaction The client transaction (may be null)
     * @param args The arguments passed to the method (may be null)
     */
    public Object call( Long key, Object member, Object handle,
			Object transaction, Object[] args )
	throws InvocationTargetException, RemoteException;

}
