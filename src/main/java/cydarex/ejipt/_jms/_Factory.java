/*
 * Builds JMS connections for queue, topic, XA queue, XA topic and plain use, each by creating a
 * new _Connection from the connector home and UserTransaction held since construction. Plain
 * connection requests delegate to the queue forms, and forms without credentials pass a null user
 * name and password, which no form reads. A RemoteException from the _Connection constructor is
 * turned into a ResourceAllocationException, since these methods can only throw JMSException.
 */
package cydarex.ejipt._jms;

import java.rmi.RemoteException;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.ResourceAllocationException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;
import javax.transaction.UserTransaction;

/** A JMS factory */

public final class _Factory implements QueueConnectionFactory, TopicConnectionFactory, XAQueueConnectionFactory, XATopicConnectionFactory
   {
   /**
    * Shared by every connection this factory creates; both fields are fixed at construction.
    */
   private final _ConnectorHome _home;
   private final UserTransaction _transaction;

   /** Creates a connection factory for the given connector home and transaction */

   public _Factory(_ConnectorHome home, UserTransaction transaction)
      {
      _home = home;
      _transaction = transaction;
      }

   /** Return a connection */

   public Connection createConnection() throws JMSException
      {
      // A plain connection is a queue connection, and it is the same _Connection class that the
      // topic and XA forms return.
      return createQueueConnection();
      }

   /** Return a connection */

   public Connection createConnection(String userName, String password) throws JMSException
      {
      return createQueueConnection(userName, password);
      }

   /** Return a connection */

   public XAConnection createXAConnection() throws JMSException
      {
      // XA requests likewise go through the XA queue form.
      return createXAQueueConnection();
      }

   /** Return a connection */

   public XAConnection createXAConnection(String userName, String password) throws JMSException
      {
      return createXAQueueConnection(userName, password);
      }

   /** Return a connection */

   public QueueConnection createQueueConnection() throws JMSException
      {
      // Null credentials reach the two-argument form, which never reads them.
      return createQueueConnection(null, null);
      }

   /** Return a connection */

   public QueueConnection createQueueConnection(String userName, String password) throws JMSException
      {
      // The exception's toString text, its class name plus detail message, becomes the JMS
      // exception's reason; the remote exception itself is not attached to it.
      try
         { return new _Connection(_home, _transaction); }
      catch (RemoteException exception)
         { throw new ResourceAllocationException(exception.toString()); }
      }

   /** Return a connection */

   public TopicConnection createTopicConnection() throws JMSException
      {
      return createTopicConnection(null, null);
      }

   /** Return a connection */

   public TopicConnection createTopicConnection(String userName, String password) throws JMSException
      {
      // Same body as createQueueConnection: a topic connection is a new _Connection built from the
      // same home and transaction.
      try
         { return new _Connection(_home, _transaction); }
      catch (RemoteException exception)
         { throw new ResourceAllocationException(exception.toString()); }
      }

   /** Return a connection */

   public XAQueueConnection createXAQueueConnection() throws JMSException
      {
      return createXAQueueConnection(null, null);
      }

   /** Return a connection */

   public XAQueueConnection createXAQueueConnection(String userName, String password) throws JMSException
      {
      try
         { return new _Connection(_home, _transaction); }
      catch (RemoteException exception)
         { throw new ResourceAllocationException(exception.toString()); }
      }

   /** Return a connection */

   public XATopicConnection createXATopicConnection() throws JMSException
      {
      return createXATopicConnection(null, null);
      }

   /** Return a connection */

   public XATopicConnection createXATopicConnection(String userName, String password) throws JMSException
      {
      try
         { return new _Connection(_home, _transaction); }
      catch (RemoteException exception)
         { throw new ResourceAllocationException(exception.toString()); }
      }
   }
