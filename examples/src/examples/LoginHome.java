package examples;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** The server creates a login for an initial context that names a principal. */
public interface LoginHome extends EJBHome {

    /**
     * The initial context's environment, with its principal and credentials.
     */
    Login create(Hashtable environment) throws CreateException, RemoteException;
}
