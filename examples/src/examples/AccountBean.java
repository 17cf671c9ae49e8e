package examples;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

/**
 * Container-managed: the SQL of Account.properties inserts, loads, stores, removes and finds the
 * rows of the fields id, owner and balance. The finders only put their arguments into the fields
 * that the SQL reads.
 */
public class AccountBean implements EntityBean {

    public String id;
    public String owner;
    public double balance;

    /**
     * Returns null because the container's SQL inserts the row from the fields just set and makes
     * the key.
     */
    public AccountKey ejbCreate(String id, String owner, double balance) {
        this.id = id;
        this.owner = owner;
        this.balance = balance;
        return null;
    }

    public void ejbPostCreate(String id, String owner, double balance) {
    }

    /**
     * Only sets id, which the find SQL reads; the container builds the result.
     */
    public AccountKey ejbFindByPrimaryKey(AccountKey key) {
        id = key.id;
        return null;
    }

    /**
     * Only sets owner for the find SQL; the null return is never the answer.
     */
    public java.util.Collection ejbFindByOwner(String owner) {
        this.owner = owner;
        return null;
    }

    public java.util.Enumeration ejbFindAll() {
        return null;
    }

    public String getOwner() {
        return owner;
    }

    public double getBalance() {
        return balance;
    }

    /**
     * Changes the field only; the container's store SQL writes it.
     */
    public void deposit(double amount) {
        balance += amount;
    }

    public void setEntityContext(EntityContext context) {
    }

    public void unsetEntityContext() {
    }

    public void ejbLoad() {
    }

    public void ejbStore() {
    }

    public void ejbRemove() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }
}
