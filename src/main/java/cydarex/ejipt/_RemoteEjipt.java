package cydarex.ejipt;

import cydarex.ejipt._util._Id;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

public interface _RemoteEjipt
    extends Remote
{

    /**
     * Returns the local naming context.
     */
    public Context _getNamingContext( _Id id, Hashtable environment )
	throws NamingException, RemoteException;


    /**
     * Returns an object from the local naming context.
     */
    public Object _getObject( Object key, Object id )
	throws RemoteException;

}
