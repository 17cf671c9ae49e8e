/*
 * Stateful session bean behind Counter. The container calls the SessionSynchronization methods
 * around each transaction. The bean saves its total in afterBegin so that afterCompletion can
 * restore it.
 */
package examples;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;

/**
 * The total is kept across calls; a transaction that rolls back takes its additions back.
 */
public class CounterBean implements SessionBean, SessionSynchronization {

    private int total;
    private int committed;

    public void ejbCreate(int start) {
        total = start;
    }

    public int add(int amount) {
        total += amount;
        return total;
    }

    public int total() {
        return total;
    }

    public void afterBegin() {
        committed = total;
    }

    public void beforeCompletion() {
    }

    public void afterCompletion(boolean wasCommitted) {
        if (!wasCommitted) {
            // For example, total 10, afterBegin saves 10, add(5) makes 15, and a rollback sets the
            // total back to 10.
            total = committed;
        }
    }

    public void setSessionContext(SessionContext context) {
    }

    public void ejbRemove() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }
}
