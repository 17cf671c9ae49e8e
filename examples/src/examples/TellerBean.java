/*
 * Session bean behind Teller. It reaches Account and Note beans through homes in its java:comp/env
 * context, and the bank's database through ResourceManager. The container passes the
 * SessionContext in setSessionContext. transfer needs it for setRollbackOnly, and summary needs it
 * for the caller and the bean's own home. Failures are wrapped in EJBException, except Overdrawn,
 * which reaches the client as it is.
 */
package examples;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import cydarex.ejipt.ResourceManager;

public class TellerBean implements SessionBean {

    private SessionContext context;

    public void ejbCreate() {
    }

    private Account account(String id) {
        try {
            // Looks up the home on every call and finds the account by key. An unknown id surfaces
            // as an EJBException that wraps the finder's exception.
            AccountHome home = (AccountHome) new InitialContext().lookup("java:comp/env/ejb/Account");
            return home.findByPrimaryKey(new AccountKey(id));
        } catch (Exception e) {
            throw new EJBException(e);
        }
    }

    private void deposit(String id, double amount) {
        try {
            account(id).deposit(amount);
        } catch (java.rmi.RemoteException e) {
            throw new EJBException(e);
        }
    }

    /**
     * All six deposit methods share this one body, so only the transaction attribute the container
     * applies tells them apart.
     */
    public void depositRequired(String id, double amount) {
        deposit(id, amount);
    }

    public void depositRequiresNew(String id, double amount) {
        deposit(id, amount);
    }

    public void depositMandatory(String id, double amount) {
        deposit(id, amount);
    }

    public void depositNever(String id, double amount) {
        deposit(id, amount);
    }

    public void depositSupports(String id, double amount) {
        deposit(id, amount);
    }

    public void depositNotSupported(String id, double amount) {
        deposit(id, amount);
    }

    public void transfer(String from, String to, double amount, String memo) throws Overdrawn {
        try {
            Account source = account(from);
            // The debit, the credit and the note are all done before the balance is checked, so a
            // failed check must roll all of them back.
            source.deposit(-amount);
            deposit(to, amount);
            ((NoteHome) new InitialContext().lookup("java:comp/env/ejb/Note"))
                .create(memo, amount + " from " + from + " to " + to);
            String limit = (String) new InitialContext().lookup("java:comp/env/overdraftLimit");
            // For example, with limit "100" and a starting balance of 50, a transfer of 200 leaves
            // -150, which is below -100, so it fails. A transfer of 150 leaves -100 and passes.
            if (source.getBalance() < -Double.parseDouble(limit)) {
                // Marks the caller's whole transaction for rollback, so the deposits and the note
                // are undone along with the exception.
                context.setRollbackOnly();
                throw new Overdrawn(from);
            }
        } catch (Overdrawn e) {
            throw e;
        } catch (Exception e) {
            throw new EJBException(e);
        }
    }

    public void depositTwice(String id, double amount, boolean commit) {
        try {
            UserTransaction transaction = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
            // Both deposits join this transaction. For example, amount 5 with commit true adds 10,
            // while commit false leaves the balance as it was.
            transaction.begin();
            deposit(id, amount);
            deposit(id, amount);
            if (commit) {
                transaction.commit();
            } else {
                transaction.rollback();
            }
        } catch (Exception e) {
            throw new EJBException(e);
        }
    }

    public int countAccounts() {
        try (Connection connection = ResourceManager.getConnection("bank");
             ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM ACCOUNT")) {
            // COUNT(*) always yields exactly one row, so a single next() positions on it.
            rows.next();
            return rows.getInt(1);
        } catch (Exception e) {
            throw new EJBException(e);
        }
    }

    public String summary() {
        try {
            // runs as a teller (Teller.properties), so it may count
            int count = ((TellerHome) context.getEJBHome()).create().countAccounts();
            // For a caller ann in the tellers role, with three accounts, the result is "ann
            // (teller): 3 accounts".
            return context.getCallerPrincipal().getName()
                + (context.isCallerInRole("tellers") ? " (teller)" : "") + ": " + count + " accounts";
        } catch (Exception e) {
            throw new EJBException(e);
        }
    }

    public String lookup(String name) {
        try {
            Object value = new InitialContext().lookup(name);
            // A String value is returned as it is. Any other object is named by the first
            // interface its class directly implements.
            return value instanceof String ? (String) value : value.getClass().getInterfaces()[0].getName();
        } catch (Exception e) {
            throw new EJBException(e);
        }
    }

    public Integer startInterest(String id, double amount, long interval) {
        try {
            // The home, and below it the account, is each passed through a local handle and back,
            // and the auto caller gets the account that the handle returns.
            AccountHome home = (AccountHome) ResourceManager.getLocalEJBHome("Account");
            home = (AccountHome) ResourceManager.getLocalHomeHandle(home).getEJBHome();
            Account account = home.findByPrimaryKey(new AccountKey(id));
            account = (Account) ResourceManager.getLocalHandle(account).getEJBObject();
            ResourceManager.getLogger().logMessage("Interest for " + id + " every " + interval + " ms");
            // The returned Integer identifies the auto caller. deposit(amount) runs on the account
            // every interval milliseconds until stopInterest gets this id.
            return ResourceManager.createAutoCaller(account,
                Account.class.getMethod("deposit", double.class), new Object[] {amount}, interval);
        } catch (Exception e) {
            throw new EJBException(e);
        }
    }

    public boolean stopInterest(Integer id) {
        // Takes the Integer that startInterest returned and returns the boolean from
        // removeAutoCaller.
        return ResourceManager.removeAutoCaller(id);
    }

    public void setSessionContext(SessionContext context) {
        // Kept for transfer and summary, which use it for rollback, the caller's identity and the
        // bean's own home.
        this.context = context;
    }

    public void ejbRemove() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }
}
