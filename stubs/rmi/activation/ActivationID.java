// Stand-in for java.rmi.activation.ActivationID, which JDK 17 removed together with its activation
// daemon (rmid). It only identifies an activated object; no daemon runs to activate anything.
package rmi.activation;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

public class ActivationID implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Always throws, unlike the real class, which asks an activator to activate the object.
   */
  public Remote activate(boolean force) throws RemoteException {
    throw new RemoteException("no activation daemon runs");
  }
}
