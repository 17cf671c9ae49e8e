/*
 * RMI entry point that hands a message to a dispatch id and returns a boolean.
 */
package cydarex.ejipt._jms;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.Message;

public interface _RemoteDispatcher extends Remote {

  boolean _dispatch(Integer dispatchId, Message message)
	  throws RemoteException;
}
