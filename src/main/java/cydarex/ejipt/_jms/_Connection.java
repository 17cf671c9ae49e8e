/*
 * Client-side JMS connection that acts as queue, topic and XA connection at once, forwarding each
 * send, receive, acknowledgement and destination lookup to a _Connector EJB created in the
 * constructor. Sessions exist here only as per-session _State records keyed by an integer session
 * id, and _Session objects call back into the package-private methods with that id. A static
 * registry maps connection ids to open connections so destinations carried on messages can route
 * acknowledgements back. Closing nulls the connector, which every other method checks first, and
 * drops all session state.
 */
package cydarex.ejipt._jms;

import cydarex.ejipt._util.RB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.EJBException;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;
import javax.transaction.UserTransaction;

public final class _Connection
  extends _Receiver
  implements QueueConnection, TopicConnection, XAQueueConnection, XATopicConnection
{
  /**
   * Key of this connection in _connections; destination copies tagged with it let
   * _Destination._acknowledge find this connection again.
   */
  public final Integer _connectionId;
  /**
   * Registry of open connections by id, shared by all connections; entries are added in the
   * constructor and removed by close.
   */
  public static final Map _connections = Collections.synchronizedMap(new HashMap());
  /**
   * Starts at 1, so the first connection gets id 1.
   */
  private static final AtomicInteger _nextConnectionId = new AtomicInteger(1);

  /**
   * Per-session acknowledgement, cursor and consumer-counter state, keyed by the id built in
   * _createSession; a missing entry means the session was released or the connection closed.
   */
  private final Map _states = Collections.synchronizedMap(new HashMap());
  /**
   * Connection's own exception listener; when null, _deliver falls back to _defaultLogger.
   */
  private ExceptionListener _logger;
  private String _clientId;
  private final AtomicInteger _nextSessionId = new AtomicInteger(1);
  /**
   * Reported by isRemote; only writeObject sets it.
   */
  private boolean remote;

  /**
   * Process-wide fallback listener for delivery failures on connections that have none of their
   * own.
   */
  public static ExceptionListener _defaultLogger;

  /**
   * The id is assigned and the connector created before registration, so a failing home.create
   * leaves no entry in _connections.
   */
  _Connection(_ConnectorHome home, UserTransaction transaction)
    throws RemoteException
  {
    super(transaction);

    this._connectionId = new Integer(_nextConnectionId.getAndIncrement());

    this._connector = home.create(this);

    _connections.put(this._connectionId, this);
  }

  /**
   * Acknowledges up to messageId for one session and destination. The session's id list is updated
   * only after the connector call returns, so a failed acknowledgement leaves it unchanged. Does
   * nothing if the connection is closed or the session unknown, and wraps any failure in a
   * JMSException that carries only its text.
   */
  void _acknowledge(_Destination destination, Integer sessionId, int messageId)
    throws JMSException
  {
    try
    {
      // Read once into a local so a concurrent close nulling the field cannot cause a null
      // dereference between the check and the call.
      _Connector connector = this._connector;
      _State state = (_State)this._states.get(sessionId);

      if ((connector != null) && (state != null))
      {
        int[] ids = state._getIds(destination, messageId);

        connector._acknowledge(destination, ids);

        state._updateIds(destination, ids);
      }
    }
    catch (Exception exception)
    {
      throw new JMSException(exception.toString());
    }
  }

  /**
   * Gives the connector a separate copy: package messages use their own clone, and any other
   * message is copied by a serialization round trip, which fails unless it is serializable.
   */
  public static Message _clone(Message message)
    throws Exception
  {
    if ((message instanceof _Message))
      return (Message)((_Message)message).clone();

    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    new ObjectOutputStream(stream).writeObject(message);

    return (Message)new ObjectInputStream(new ByteArrayInputStream(stream.toByteArray())).readObject();
  }

  /**
   * Receives one message for a consumer filter. Returns null while the connection is stopped;
   * otherwise asks the connector and, if nothing is there and the filter was registered for a
   * wait, blocks on the session state for a pushed message. The session cursor then moves to the
   * received message's id.
   */
  Message _consume(Integer sessionId, _Filter filter)
    throws JMSException
  {
    _Connector connector = this._connector;
    _State state = (_State)this._states.get(sessionId);

    if ((connector == null) || (state == null))
      throw new javax.jms.IllegalStateException(_Receiver._CLOSED$CONNECTION);

    if (!this._isRunning)
      return null;

    // Registration happens only for a non-negative expiration; receiveNoWait sets -1 and so never
    // waits.
    boolean registered = _Dispatcher._register(filter, state);
    try
    {
      _Destination destination = filter._destination;

      // Outside a transaction the session's id list travels with the call and is stored back
      // afterwards.
      if (!state._transacted)
      {
        int[] ids = state._getIds(destination);

        Message message = connector._consume(filter, state._getCursor(destination), ids);

        if ((message == null) && (registered))
          message = state._waitForMessage(filter._expiration);

        if (message != null)
          state._updateCursor(destination, ((_Destination)message.getJMSDestination())._getMessageId());

        state._updateIds(destination, ids);

        return message;
      }

      try
      {
        // Transacted receives send no id list.
        Message message = connector._consume(filter, state._getCursor(destination));

        if ((message == null) && (registered))
          message = state._waitForMessage(filter._expiration);

        if (message != null)
          state._updateCursor(destination, ((_Destination)message.getJMSDestination())._getMessageId());

        return message;
      }
      catch (Exception exception)
      {
        // A failed transacted receive dooms the surrounding transaction before the error
        // propagates.
        this._transaction.setRollbackOnly();

        throw exception;
      }
    }
    catch (JMSException jmsException)
    {
      // JMS exceptions pass through unchanged; anything else is wrapped below.
      throw jmsException;
    }
    catch (Exception exception)
    {
      throw new JMSException(exception.toString());
    }
    finally
    {
      // Unregistering in finally removes the dispatch id on every path, so a message pushed later
      // finds no waiter.
      if (registered)
        _Dispatcher._unregister(filter);
    }
  }

  Integer _createConsumerId(Integer sessionId)
    throws JMSException
  {
    _State state = (_State)this._states.get(sessionId);

    if ((this._connector == null) || (state == null))
      throw new javax.jms.IllegalStateException(_Receiver._CLOSED$CONNECTION);

    // Consumer ids sit in the low 16 bits under the session id: session 196608 with counter 5
    // yields 196613, and the counter becomes 6. Ids stay inside the session's range only while the
    // counter stays below 65536.
    return new Integer(sessionId.intValue() + state._nextConsumerId++);
  }

  Queue _createQueue(String name)
    throws JMSException
  {
    _Connector connector = this._connector;

    if (connector == null)
      throw new javax.jms.IllegalStateException(_Receiver._CLOSED$CONNECTION);

    try
    {
      return connector._createQueue(name);
    }
    catch (RemoteException remoteException)
    {
      throw new JMSException(remoteException.toString());
    }
  }

  /**
   * E.g. with counter 1, a queue session gets ((1 << 1) + 0) << 16 = 131072 and a topic session 3
   * << 16 = 196608. The state is stored before the session object exists, so the session's first
   * call finds it.
   */
  private _Session _createSession(boolean transacted, int acknowledgeMode, int sessionType)
  {
    // Session counter and type (0 = queue, 1 = topic) sit above the low 16 bits, which hold consumer ids.
    Integer sessionId = new Integer((this._nextSessionId.getAndIncrement() << 1) + sessionType << 16);

    this._states.put(sessionId, new _State(transacted, acknowledgeMode));

    return new _Session(this, sessionId, transacted, acknowledgeMode);
  }

  Topic _createTopic(String name)
    throws JMSException
  {
    _Connector connector = this._connector;

    if (connector == null)
      throw new javax.jms.IllegalStateException(_Receiver._CLOSED$CONNECTION);

    try
    {
      return connector._createTopic(name);
    }
    catch (RemoteException remoteException)
    {
      throw new JMSException(remoteException.toString());
    }
  }

  /** Synchronized with close, which waits for a delivery in progress and its acknowledgement. */
  synchronized boolean _deliver(Integer sessionId, Message message, MessageListener listener)
  {
    // Returns true only if the listener returned and any automatic acknowledgement succeeded; no
    // listener, a closed connection, an unknown session or any failure gives false.
    if (listener != null)
    {
      _Connector connector = this._connector;
      _State state = (_State)this._states.get(sessionId);

      if ((connector != null) && (state != null))
        try
        {
          _Destination destination = (_Destination)message.getJMSDestination();

          // For client acknowledgement the destination records the session, so a later acknowledge
          // on the message can route back through _Destination._acknowledge.
          if (state._acknowledge == Session.CLIENT_ACKNOWLEDGE)
            destination._setSessionId(sessionId);

          listener.onMessage(message);

          // The cursor advances only after onMessage returns normally.
          state._updateCursor(destination, destination._getMessageId());

          // Auto mode acknowledges right after the listener; no acknowledgement is sent here in
          // the other modes.
          if (state._acknowledge == Session.AUTO_ACKNOWLEDGE)
          {
            int[] ids = state._getIds(destination, destination._getMessageId());

            connector._acknowledge(destination, ids);

            state._updateIds(destination, ids);
          }

          return true;
        }
        catch (Exception exception)
        {
          Exception cause = exception;

          // An EJBException wrapping another exception is unwrapped so the listener sees the
          // underlying cause.
          if ((cause instanceof EJBException) && (((EJBException)cause).getCausedByException() != null))
            cause = ((EJBException)cause).getCausedByException();

          ExceptionListener exceptionListener = this._logger == null ? _defaultLogger : this._logger;

          // With no listener at all the failure is only printed.
          if (exceptionListener == null)
            cause.printStackTrace();
          else
            try
            {
              JMSException jmsException = new JMSException(RB.getString(this, "_Connection.deliveryException"));

              jmsException.setLinkedException(cause);

              // Anything this listener throws is swallowed, so delivery still ends by returning
              // false.
              exceptionListener.onException(jmsException);
            }
            catch (Throwable throwable)
            {
            }
        }
    }

    return false;
  }

  /**
   * Sends a copy of the message through the connector. As in _consume, transacted sessions send no
   * id list and mark the transaction rollback-only on failure, while others pass the session's ids
   * and store them back.
   */
  void _produce(Integer sessionId, Message message)
    throws JMSException
  {
    _Connector connector = this._connector;
    _State state = (_State)this._states.get(sessionId);

    if ((connector == null) || (state == null))
      throw new javax.jms.IllegalStateException(_Receiver._CLOSED$CONNECTION);

    try
    {
      if (state._transacted)
        try
        {
          connector._produce(_clone(message));
        }
        catch (Exception exception)
        {
          this._transaction.setRollbackOnly();

          throw exception;
        }
      else
      {
        Destination destination = message.getJMSDestination();

        int[] ids = state._getIds(destination);

        connector._produce(_clone(message), ids);

        state._updateIds(destination, ids);
      }
    }
    catch (JMSException jmsException)
    {
      throw jmsException;
    }
    catch (Exception exception)
    {
      throw new JMSException(exception.toString());
    }
  }

  /**
   * Clears the session's state; the connection must be open and the session known.
   */
  void _recover(Integer sessionId)
    throws JMSException
  {
    _State state = (_State)this._states.get(sessionId);

    if ((this._connector == null) || (state == null))
      throw new javax.jms.IllegalStateException(_Receiver._CLOSED$CONNECTION);

    state._clear();
  }

  /**
   * The inherited two-argument _release receives the session id and its consumer counter, then the
   * state is dropped. A closed connection or unknown session makes this a no-op.
   */
  void _release(Integer sessionId)
  {
    _State state = (_State)this._states.get(sessionId);

    if ((this._connector != null) && (state != null))
    {
      _release(sessionId, state._nextConsumerId);

      this._states.remove(sessionId);
    }
  }

  /**
   * Repeatable: a second call sees the null connector and returns. The connector bean is removed
   * only if this call took the connection out of the registry, and removal errors are ignored so
   * close still completes.
   */
  public final synchronized void close()
    throws JMSException
  {
    if (this._connector != null)
    {
      if (_connections.remove(this._connectionId) != null)
        try
        {
          this._connector.remove();
        }
        catch (Exception exception)
        {
        }

      // From here every method that checks _connector treats the connection as closed.
      this._connector = null;

      this._states.clear();

      super.close();
    }
  }

  public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    // Any destination that is not a Topic takes the queue overload.
    if (destination instanceof Topic)
      return createConnectionConsumer((Topic)destination, messageSelector, sessionPool, maxMessages);
    return createConnectionConsumer((Queue)destination, messageSelector, sessionPool, maxMessages);
  }

  /**
   * Only checks that the connection is open; no consumer is created and null is returned, as in
   * the topic and durable forms.
   */
  public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    if (this._connector == null)
      throw new javax.jms.IllegalStateException(_Receiver._CLOSED$CONNECTION);

    return null;
  }

  public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    if (this._connector == null)
      throw new javax.jms.IllegalStateException(_Receiver._CLOSED$CONNECTION);

    return null;
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    if (this._connector == null)
      throw new javax.jms.IllegalStateException(_Receiver._CLOSED$CONNECTION);

    return null;
  }

  /**
   * The selector is dropped and the call goes to the form without one.
   */
  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    return createDurableConnectionConsumer(topic, subscriptionName, sessionPool, maxMessages);
  }

  /**
   * Generic sessions are queue sessions with a queue-type id.
   */
  public Session createSession(boolean transacted, int acknowledgeMode)
    throws JMSException
  {
    return createQueueSession(transacted, acknowledgeMode);
  }

  public XASession createXASession()
    throws JMSException
  {
    return createXAQueueSession();
  }

  public QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
    throws JMSException
  {
    if (this._connector == null)
      throw new javax.jms.IllegalStateException(_Receiver._CLOSED$CONNECTION);

    return _createSession(transacted, acknowledgeMode, 0);
  }

  public TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
    throws JMSException
  {
    if (this._connector == null)
      throw new javax.jms.IllegalStateException(_Receiver._CLOSED$CONNECTION);

    return _createSession(transacted, acknowledgeMode, 1);
  }

  /**
   * XA sessions are always transacted, with SESSION_TRANSACTED mode.
   */
  public XAQueueSession createXAQueueSession()
    throws JMSException
  {
    if (this._connector == null)
      throw new javax.jms.IllegalStateException(_Receiver._CLOSED$CONNECTION);

    return _createSession(true, Session.SESSION_TRANSACTED, 0);
  }

  public XATopicSession createXATopicSession()
    throws JMSException
  {
    if (this._connector == null)
      throw new javax.jms.IllegalStateException(_Receiver._CLOSED$CONNECTION);

    return _createSession(true, Session.SESSION_TRANSACTED, 1);
  }

  public String getClientID()
    throws JMSException
  {
    return this._clientId;
  }

  public ExceptionListener getExceptionListener()
    throws JMSException
  {
    return this._logger;
  }

  /**
   * A new metadata object on each call.
   */
  public ConnectionMetaData getMetaData()
    throws JMSException
  {
    return new _MetaData();
  }

  public boolean isRemote()
  {
    return this.remote;
  }

  /**
   * The client id may be replaced any number of times while open; it is only stored.
   */
  public void setClientID(String clientId)
    throws JMSException
  {
    if (this._connector == null)
      throw new javax.jms.IllegalStateException(_Receiver._CLOSED$CONNECTION);

    this._clientId = clientId;
  }

  public void setExceptionListener(ExceptionListener listener)
    throws JMSException
  {
    if (this._connector == null)
      throw new javax.jms.IllegalStateException(_Receiver._CLOSED$CONNECTION);

    this._logger = listener;
  }

  private void writeObject(ObjectOutputStream stream)
    throws IOException
  {
    this.remote = true;

    stream.defaultWriteObject();
  }

  /**
   * Java serialization writes null in place of a connection.
   */
  private Object writeReplace()
    throws ObjectStreamException
  {
    return null;
  }
}
