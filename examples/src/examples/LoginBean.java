package examples;

import java.security.Principal;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import cydarex.ejipt.InstanceManager;
import cydarex.ejipt.UserManager;

/**
 * Checks the principal and credentials of an initial context against the passwords of its
 * environment (password.user) and logs the user in. The first instance makes the bank's users
 * and roles: the server instantiates it at start as its user home (ejipt.userHomeName).
 */
public class LoginBean implements SessionBean {

    private Object name;

    public void ejbCreate(Hashtable environment) throws CreateException {
        // The principal picks the environment entry: for bob, password.bob.
        name = environment.get(Context.SECURITY_PRINCIPAL);
        Object password = environment.get(Context.SECURITY_CREDENTIALS);
        try {
            // Compares on the looked-up value, so a missing credential counts as a wrong password.
            if (!new InitialContext().lookup("java:comp/env/password." + name).equals(password)) {
                throw new CreateException("wrong password for " + name);
            }
        } catch (NamingException e) {
            // No entry for the name means the user is unknown.
            throw new CreateException("no user " + name);
        }
        // Logs in only after the check passes; ejbRemove logs the same principal out.
        UserManager.login(UserManager.getPrincipal(name));
    }

    public void ejbRemove() {
        UserManager.logout(UserManager.getPrincipal(name));
    }

    public void setSessionContext(SessionContext context) {
        // Only the first instance adds the users and roles, so they are never added twice.
        if (InstanceManager.isFirst()) {
            Principal ann = UserManager.addUser("ann");
            Principal bob = UserManager.addUser("bob");
            UserManager.addRole("tellers").addMember(ann);
            UserManager.addRole("customers").addMember(bob);
            // ann belongs to both roles, and bob only to customers.
            UserManager.addRole("customers").addMember(ann);
        }
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }
}
