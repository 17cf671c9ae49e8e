package examples;

import java.rmi.RemoteException;
import java.util.List;

import javax.ejb.EJBObject;

/** Messages sent and received by a bean, through the factories of its naming context. */
public interface Messenger extends EJBObject {

    /** Sends the text to the queue and returns what a listener of the queue received. */
    String relay(String queue, String text) throws RemoteException;

    /** Publishes the text to the topic and returns what each of the listeners received. */
    List broadcast(String topic, int listeners, String text) throws RemoteException;
}
