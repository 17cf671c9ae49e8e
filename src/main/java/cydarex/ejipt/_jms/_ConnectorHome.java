/*
 * EJB home creating one connector bound to a given connection.
 */
package cydarex.ejipt._jms;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;

public abstract interface _ConnectorHome extends EJBHome
{
  public abstract _Connector create(_Connection connection)
    throws RemoteException;
}
