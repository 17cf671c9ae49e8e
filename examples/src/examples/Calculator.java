package examples;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** A stateless session bean that computes. */
public interface Calculator extends EJBObject {

    int add(int a, int b) throws RemoteException;

    /**
     * An empty array gives NaN, because the bean divides zero by zero.
     */
    double average(double[] values) throws RemoteException;
}
