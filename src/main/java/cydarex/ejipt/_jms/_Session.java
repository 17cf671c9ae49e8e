/*
 * A JMS session that acts as queue, topic and XA session at once and hands every message operation
 * to its owning _Connection, keyed by its session id. Receivers, subscribers, senders, publishers
 * and browsers get this session plus a destination cloned for this connection, and call back into
 * _consume, _produce and the listener methods. A transacted session begins the connection's
 * transaction lazily on its first produce or consume; commit and rollback end it and clear
 * _started. Once the connection reference is null (after close or serialization), most methods
 * throw IllegalStateException; deserialization reattaches by looking up the connection id.
 */
package cydarex.ejipt._jms;

import cydarex.ejipt._util.RB;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.TransactionInProgressException;
import javax.jms.TransactionRolledBackException;
import javax.jms.XAQueueSession;
import javax.jms.XATopicSession;
import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;

final class _Session implements QueueSession, TopicSession,
			       XAQueueSession, XATopicSession, Serializable
{ private static final String _INVALID$SESSION = RB.getString(_Session.class, "_Session.invalidSession");
  private static final String _SESSION$NOT$TRANSACTED = RB.getString(_Session.class, "_Session.sessionNotTransacted");

  /**
   * Package-visible and serialized, so readObject can find the connection again; also passed to
   * _clone so each destination is tied to this connection.
   */
  final Integer _connectionId;
  private final Integer _sessionId;
  private final boolean _transacted;
  private final int _acknowledge;

  /**
   * A null here marks the session as closed or detached, and every guard below tests it.
   */
  private transient _Connection _connection;
  /**
   * True only between this session beginning the connection's transaction and the next commit or
   * rollback; being transient, a deserialized copy starts false.
   */
  private transient boolean _started;

  _Session(_Connection connection, Integer sessionId, boolean transacted, int acknowledge)
  { _connectionId = connection._connectionId;
    _sessionId = sessionId;
    _transacted = transacted;
    _acknowledge = acknowledge;

    _connection = connection;
  }

  void _addListener(Integer consumerId,
		    _Filter filter,
		    MessageListener listener)
	throws JMSException
  { if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);

    _connection._addListener(consumerId, filter, listener);
  }

// _consume accepts -1 for timeout meaning no wait
  Message _consume(_Filter filter)
	throws JMSException
  { if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);

    // A transacted consume accepts only an expiration of -1; any other timeout throws
    // UnsupportedOperationException before any transaction is begun.
    if (_transacted)
    { if (filter._expiration != -1)
	throw new UnsupportedOperationException(RB.getString(this, "_Session.supportsReceiveNoWaitOnly"));
      if (!_started)
        try {
	  // Begun once per transaction; a NotSupportedException is swallowed and leaves _started
	  // false, so the next call tries begin again, while any other failure becomes a JMSException
	  // carrying its text.
	  _connection._transaction.begin();
	  _started = true;
        }
	catch (NotSupportedException ignored)
	{ /* ignored */ }
	catch (Exception what)
	{ throw new JMSException(what.toString()); }
    }

    // May return null when nothing matches; the acknowledge step below is then skipped.
    Message message = _connection._consume(_sessionId, filter);

//
// Auto acknowledge acknowledges the message at once; client acknowledge
// records this session on the message's destination.
//
    if (message != null
	&& !_transacted)
    { _Destination jmsDestination = (_Destination)message.getJMSDestination();

      // The message's destination must be a _Destination, as the cast demands; under
      // DUPS_OK_ACKNOWLEDGE neither branch runs and nothing is recorded here.
      if (_acknowledge == javax.jms.Session.AUTO_ACKNOWLEDGE)
        _connection._acknowledge(jmsDestination, _sessionId, jmsDestination._getMessageId());
      else if (_acknowledge == javax.jms.Session.CLIENT_ACKNOWLEDGE)
        jmsDestination._setSessionId(_sessionId);
    }

    return message;
  }

  MessageListener _getListener(Integer consumerId) throws JMSException
  { if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);

    return _connection._getListener(consumerId);
  }

  void _produce(Message message) throws JMSException
  { if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);

    // The same lazy begin as in _consume, but producing has no timeout restriction.
    if (_transacted)
    { if (!_started)
        try {
	  _connection._transaction.begin();
	  _started = true;
        }
	catch (NotSupportedException ignored)
	{ /* ignored */ }
	catch (Exception what)
	{ throw new JMSException(what.toString()); }
    }

    _connection._produce(_sessionId, message);
  }

  void _removeListener(Integer consumerId, _Filter filter)
	throws JMSException
  { if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);

    _connection._removeListener(consumerId, filter);
  }

  //#############################################################################################
  //### Javax.jms.Session Interface

  public void close() throws JMSException
  { if (_connection != null)
    { _connection._release(_sessionId);
      // Nulling makes a second close a no-op, and objects created from this session then fail
      // their null checks.
      _connection = null;
    }
  }

  /**
   * Commits only a transaction this session began, resetting _started even on failure; if this
   * session began none but the connection's transaction status is not STATUS_NO_TRANSACTION,
   * TransactionInProgressException is thrown instead.
   */
  public void commit() throws JMSException
  { if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);
    if (!_transacted)
      throw new javax.jms.IllegalStateException(_SESSION$NOT$TRANSACTED);

    // SystemException and runtime exceptions are rethrown past the inner catch and wrapped as
    // plain JMSException by the outer one; other checked failures become
    // TransactionRolledBackException, which the outer catch passes through unchanged.
    try
    { if (_started)
        try
	{ _connection._transaction.commit(); }
	catch (SystemException what)
	{ throw what; }
	catch (RuntimeException what)
	{ throw what; }
	catch (Exception what)
	{ throw new TransactionRolledBackException(what.toString()); }
        finally { _started = false; }
      else if (_connection._transaction.getStatus() != Status.STATUS_NO_TRANSACTION)
	throw new TransactionInProgressException("");
    }
    catch (JMSException what)
    { throw what; }
    catch (Exception what)
    { throw new JMSException(what.toString()); }
  }

  public QueueBrowser createBrowser(Queue queue) throws JMSException
  { return createBrowser(queue, null); }

  public QueueBrowser createBrowser(Queue queue, String selector) throws JMSException
  { if (queue == null)
      throw new IllegalArgumentException();
    if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);

    // A browser gets a filter with no consumer id, unlike receivers and subscribers.
    return new _Browser(this, new _Filter(((_Destination)queue)._clone(_connectionId), selector));
  }

  public MessageConsumer createConsumer(Destination destination) throws JMSException
  { return createConsumer(destination, null); }

  public MessageConsumer createConsumer(Destination destination, String selector) throws JMSException
  { return createConsumer(destination, selector, false); }

  /**
   * A null destination is not a Topic, so it reaches createReceiver and ends in
   * IllegalArgumentException; any non-Topic is cast to Queue.
   */
  public MessageConsumer createConsumer(Destination destination,
					String selector,
					boolean noLocal)
	throws JMSException
  { if (destination instanceof Topic)
      return createSubscriber((Topic)destination, selector, noLocal);
    return createReceiver((Queue)destination, selector);
  }

  /**
   * A null destination goes to createSender and yields a producer with no destination.
   */
  public MessageProducer createProducer(Destination destination) throws JMSException
  { if (destination instanceof Topic)
      return createPublisher((Topic)destination);
    return createSender((Queue)destination);
  }

  public BytesMessage createBytesMessage() throws JMSException
  { return new _BytesMessage(); }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name)
	throws JMSException
  { return createDurableSubscriber(topic, name, null, false); }

  public TopicSubscriber createDurableSubscriber(Topic topic,
						 String name,
						 String selector,
						 boolean noLocal)
	throws JMSException
  { if (topic == null || name == null)
      throw new IllegalArgumentException();
    if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);

    // The durable name travels inside the filter; createSubscriber passes null in that place.
    _Destination destination = ((_Destination)topic)._clone(_connectionId);
    return new _Consumer(this,
			 _connection._createConsumerId(_sessionId),
			 new _Filter(destination, name, selector, noLocal));
  }

  public MapMessage createMapMessage() throws JMSException
  { return new _MapMessage(); }

  public Message createMessage() throws JMSException
  { return new _Message(); }

  public ObjectMessage createObjectMessage() throws JMSException
  { return new _ObjectMessage(null); }

  public ObjectMessage createObjectMessage(Serializable object) throws JMSException
  { return new _ObjectMessage(object); }

  public TopicPublisher createPublisher(Topic topic) throws JMSException
  { if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);

    // A null topic is accepted and gives a producer with no destination.
    return new _Producer(this, topic == null ? null : ((_Destination)topic)._clone(_connectionId));
  }

  /**
   * Queue lookup belongs to the connection, without the closed-session guard used elsewhere.
   */
  public Queue createQueue(String queueName) throws JMSException
  { return _connection._createQueue(queueName); }

  public QueueReceiver createReceiver(Queue queue) throws JMSException
  { return createReceiver(queue, null); }

  public QueueReceiver createReceiver(Queue queue, String selector) throws JMSException
  { if (queue == null)
      throw new IllegalArgumentException();
    if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);

    _Destination destination = ((_Destination)queue)._clone(_connectionId);
    // Each consumer draws a fresh id from the connection for this session.
    return new _Consumer(this,
			 _connection._createConsumerId(_sessionId),
			 new _Filter(destination, selector));
  }

  public QueueSender createSender(Queue queue) throws JMSException
  { if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);

    return new _Producer(this, queue == null ? null : ((_Destination)queue)._clone(_connectionId));
  }

  public StreamMessage createStreamMessage() throws JMSException
  { return new _StreamMessage(); }

  public TopicSubscriber createSubscriber(Topic topic) throws JMSException
  { return createSubscriber(topic, null, false); }

  public TopicSubscriber createSubscriber(Topic topic,
					 String selector,
					 boolean noLocal)
	throws JMSException
  { if (topic == null)
      throw new IllegalArgumentException();
    if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);

    // Same construction as a durable subscriber, with a null name marking it nondurable.
    _Destination destination = ((_Destination)topic)._clone(_connectionId);
    return new _Consumer(this,
			 _connection._createConsumerId(_sessionId),
			 new _Filter(destination, null, selector, noLocal));
  }

  public TemporaryQueue createTemporaryQueue() throws JMSException
  { if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);

    // Both temporary queues and temporary topics are the same class, bound to this session.
    return new _TemporaryDestination(this);
  }

  public TemporaryTopic createTemporaryTopic() throws JMSException
  { if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);

    return new _TemporaryDestination(this);
  }

  public TextMessage createTextMessage() throws JMSException
  { return new _TextMessage(null); }

  public TextMessage createTextMessage(StringBuffer text) throws JMSException
  { return new _TextMessage(text); }

  /**
   * A non-null string is wrapped in a new StringBuffer; null stays null.
   */
  public TextMessage createTextMessage(String text) throws JMSException
  { return createTextMessage(text == null ? null : new StringBuffer(text)); }

  public Topic createTopic(String topicName) throws JMSException
  { return _connection._createTopic(topicName); }

//
// Shutdown the session in case it has not been already.
//
  protected void finalize() throws Throwable
  { close(); }

  /**
   * Read from final fields, so it works even after close, as does getTransacted.
   */
  public int getAcknowledgeMode() throws JMSException
  { return _acknowledge; }

  public MessageListener getMessageListener() throws JMSException
  { if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);

    return _connection._getDefaultListener(_sessionId); 
  }

  /**
   * The one object serves as every session type, so each getter returns this.
   */
  public javax.jms.Session getSession() throws JMSException
  { return this; }

  public QueueSession getQueueSession() throws JMSException
  { return this; }

  public TopicSession getTopicSession() throws JMSException
  { return this; }

  public boolean getTransacted() throws JMSException
  { return _transacted; }

  public XAResource getXAResource()
  { return null; }

//
// Reattach to the registered connection with the same id.
//
  private void readObject(ObjectInputStream in) throws IOException
					, ClassNotFoundException
  { in.defaultReadObject();
    // When the lookup yields null the session stays detached and behaves as closed.
    _connection = (_Connection)_Connection._connections.get(_connectionId);
  }

  public void recover() throws JMSException
  { if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);

    // Recovery is done by the connection for this session id.
    _connection._recover(_sessionId);
  }

  /**
   * Mirrors commit, except that a failed rollback is wrapped as a plain JMSException rather than
   * TransactionRolledBackException. The session's cursor is recovered, so that what it received
   * in the transaction comes again.
   */
  public void rollback() throws JMSException
  { if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);
    if (!_transacted)
      throw new javax.jms.IllegalStateException(_SESSION$NOT$TRANSACTED);

    try
    { if (_started)
        try
	{ _connection._transaction.rollback(); }
	finally
	{ _started = false;
	  // Inside finally, so the cursor is recovered even when rollback throws, after _started is
	  // already cleared.
	  _connection._recover(_sessionId);
	}
      else if (_connection._transaction.getStatus() != Status.STATUS_NO_TRANSACTION)
	throw new TransactionInProgressException("");
    }
    catch (JMSException what)
    { throw what; }
    catch (Exception what)
    { throw new JMSException(what.toString()); }
  }

  /**
   * Server-session style running has nothing to do here.
   */
  public void run()
  { /* no op */ }

  public void setMessageListener(MessageListener listener) throws JMSException
  { if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);

    // The default listener is stored per session id on the connection, where getMessageListener
    // reads it back.
    _connection._setDefaultListener(_sessionId, listener);
  }

  public void unsubscribe(String name) throws JMSException
  { if (_connection == null)
      throw new javax.jms.IllegalStateException(_INVALID$SESSION);
  }

//
// Once written out, this instance is detached from its connection.
//
  private void writeObject(ObjectOutputStream out) throws IOException
  { out.defaultWriteObject();
    // Fields are written first, then the reference is dropped so this instance fails its guards.
    _connection = null;
  }
}
