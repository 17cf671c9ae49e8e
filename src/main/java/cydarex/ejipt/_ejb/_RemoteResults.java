/*
 * Declares an RMI remote interface through which a client pulls results as arrays, one batch per
 * call, with an overload that passes a batch size.
 */
package cydarex.ejipt._ejb;

import java.rmi.Remote;
import java.rmi.RemoteException;

/*********************************************************************************************************************
*
* Remote source of results, fetched one batch at a time.
*
*********************************************************************************************************************/

public interface _RemoteResults extends Remote {

	public Object[] _getNextBatch() throws RemoteException;

	public Object[] _getNextBatch(int batchSize) throws RemoteException;
}
