/*
 * Remote EJB interface the connection forwards all broker work to: creating destinations, sending
 * and receiving with optional id lists, acknowledging, and registering filters. _Connection uses
 * the overloads with an int[] ids argument outside transactions; the cursor array tells _consume
 * where a session last read.
 */
package cydarex.ejipt._jms;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Topic;

public abstract interface _Connector extends EJBObject
{
  public abstract void _acknowledge(Destination destination, int[] ids)
    throws RemoteException;

  public abstract Message _consume(_Filter filter, int[] cursor)
    throws JMSException, RemoteException;

  public abstract Message _consume(_Filter filter, int[] cursor, int[] ids)
    throws JMSException, RemoteException;

  public abstract Queue _createQueue(String name)
    throws JMSException, RemoteException;

  public abstract Topic _createTopic(String name)
    throws JMSException, RemoteException;

  public abstract void _produce(Message message)
    throws JMSException, RemoteException;

  public abstract void _produce(Message message, int[] ids)
    throws JMSException, RemoteException;

  public abstract String _register(_Filter filter)
    throws JMSException, RemoteException;

  public abstract void _unregister(_Filter filter)
    throws JMSException, RemoteException;
}
