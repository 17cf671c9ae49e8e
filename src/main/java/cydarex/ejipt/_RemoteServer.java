package cydarex.ejipt;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface _RemoteServer
    extends Remote
{

    /**
     * Returns the available/free and total memory.
     */
    public long[] _getMemory()
	throws RemoteException;


    /**
     * Simple ping to verify connectivity and server is running.
     */
    public void _ping()
	throws RemoteException;


    /**
     * Reload the server configuration.
     */
    public void _reload()
	throws RemoteException;


    /**
     * Runs a garbage collection and returns the available memory
     * after the operation.
     */
    public long _runGC()
	throws RemoteException;

}
