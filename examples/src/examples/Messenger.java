package examples;

import java.rmi.RemoteException;
import java.util.List;

import javax.ejb.EJBObject;

/** Messages sent and received by a bean, through the factories of its naming context. */
public interface Messenger extends EJBObject {

    /** Sends the text to the queue and returns what the listeners of the queue received: one of them gets it. */
    List relay(String queue, int listeners, String text) throws RemoteException;

    /** Publishes the text to the topic and returns what each of the listeners received. */
    List broadcast(String topic, int listeners, String text) throws RemoteException;

    /**
     * Publishes the text to the topic, to a session that listens by a subscriber and by a listener
     * of its own, and returns what the two received.
     */
    List overhear(String topic, String text) throws RemoteException;
}
