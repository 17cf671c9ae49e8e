package examples;

import javax.ejb.EJBObject;

/** A user's login; removing it logs the user out. */
public interface Login extends EJBObject {
}
