// Stand-in for java.rmi.activation.Activatable, which JDK 17 removed together with its activation
// daemon (rmid). An "activated" object is exported like any other through UnicastRemoteObject.
package rmi.activation;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class Activatable {

  private Activatable() {
  }

  /**
   * The id is ignored, unlike the real class, which ties the export to it.
   */
  public static Remote exportObject(Remote obj, ActivationID id, int port) throws RemoteException {
    return UnicastRemoteObject.exportObject(obj, port);
  }

  public static boolean unexportObject(Remote obj, boolean force) throws NoSuchObjectException {
    return UnicastRemoteObject.unexportObject(obj, force);
  }

  /**
   * Does nothing, unlike the real class, which removes the activation registration.
   */
  public static void unregister(ActivationID id) {
  }
}
