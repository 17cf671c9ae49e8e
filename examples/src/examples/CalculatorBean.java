/*
 * Stateless session bean behind Calculator: each method computes only from its arguments, so the
 * lifecycle methods have nothing to do.
 */
package examples;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CalculatorBean implements SessionBean {

    public void ejbCreate() {
    }

    public int add(int a, int b) {
        return a + b;
    }

    public double average(double[] values) {
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        // For example, {1, 2, 6} gives 9 / 3 = 3, while an empty array divides 0 by 0 and gives
        // NaN.
        return sum / values.length;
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
