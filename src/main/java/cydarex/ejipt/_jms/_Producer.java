/*
 * Implements both QueueSender and TopicPublisher over one _Session. The producer is either bound
 * to a fixed _Destination or unbound, in which case it takes the destination on each call. Every
 * send and publish overload first checks that binding and then calls _produce. _produce validates
 * delivery mode, priority and time to live, stamps the destination, mode, priority, expiration,
 * timestamp and ID headers, and passes the message to the session. The setters hold defaults for
 * the overloads without explicit values, with -1 standing for unset; closing or serializing the
 * producer drops the session, after which setters and sends fail.
 */
package cydarex.ejipt._jms;

import cydarex.ejipt._util.RB;
import cydarex.ejipt._util._Id;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

final class _Producer implements QueueSender, TopicPublisher,
	Serializable 
{

  /**
   * These texts are looked up once through RB when the class loads and are reused by every check
   * below.
   */
  private static final String _ILLEGAL$PRIORITY = RB.getString(_Producer.class,
	  "_Producer.illegalPriority");
  private static final String _ILLEGAL$DELIVERY = RB.getString(_Producer.class,
	  "_Producer.illegalDelivery");
  private static final String _ILLEGAL$TTL = RB.getString(_Producer.class,
	  "_Producer.illegalTTL");
  private static final String _NO$DESTINATION = RB.getString(_Producer.class,
	  "_Producer.noDestination");
  private static final String _INVALID$PRODUCER = RB.getString(_Producer.class,
	  "_Producer.invalidProducer");
  private static final String _DESTINATION$ALREADY$SET = RB.getString(_Producer.class,
	  "_Producer.destinationAlreadySet");
  /**
   * Null after close or after serialization; each setter and _produce checks it and throws
   * javax.jms.IllegalStateException when it is null.
   */
  private _Session _session;
  /**
   * When null the producer is unbound, so only the overloads that take a queue or topic work; when
   * set, only the overloads without one work.
   */
  private final _Destination _destination;
  /**
   * -1 means unset for all three; the values pass unchanged into the message headers, so an unset
   * mode or priority is written as -1.
   */
  private int _priority = -1, _delivery = -1;
  private long _ttl = -1;
  private boolean _disableId, _disableTimestamp;

  _Producer(_Session session, _Destination destination) {
	_session = session;
	_destination = destination;
  }

  private void _produce(Message message, _Destination dst, int delivery,
	  int priority, long ttl)
	  throws JMSException {

	// Preconditions
	if (message == null || dst == null)
	  throw new IllegalArgumentException(RB.getString(this,
		  "_Producer.nullMessage"));
	// -1 is accepted next to PERSISTENT and NON_PERSISTENT so that the unset default can be passed
	// through the per-call arguments.
	if (delivery != -1
		&& delivery != DeliveryMode.PERSISTENT
		&& delivery != DeliveryMode.NON_PERSISTENT)
	  throw new IllegalArgumentException(_ILLEGAL$DELIVERY);
	// Valid values are 0 to 9 inclusive: 10 or -2 are rejected, and -1 passes as unset.
	if (priority != -1 && (priority < 0 || priority > 9))
	  throw new IllegalArgumentException(_ILLEGAL$PRIORITY);
	if (ttl != -1 && ttl < 0)
	  throw new IllegalArgumentException(_ILLEGAL$TTL);
	// Arguments are checked before the closed state, so a bad argument on a closed producer
	// reports IllegalArgumentException instead.
	if (_session == null)
	  throw new javax.jms.IllegalStateException(_INVALID$PRODUCER);

	// Set message attributes
	message.setJMSDestination(dst);
	message.setJMSDeliveryMode(delivery);
	message.setJMSPriority(priority);
	long now = System.currentTimeMillis();
	// Example with now = 1000: ttl 0 gives Long.MAX_VALUE, ttl -1 stays -1 as unset, and ttl 5000
	// gives 6000.
	message.setJMSExpiration(ttl == 0 ? Long.MAX_VALUE :
		ttl == -1 ? ttl : now + ttl);
	if (!_disableTimestamp)
	  message.setJMSTimestamp(now);
	if (!_disableId)
	  message.setJMSMessageID(new StringBuffer("ID:").
		  append(new _Id().toString()).toString());
	// Delivery itself is left to the session; the producer only stamps headers.
	_session._produce(message);
  }

  /**
   * Only drops the session; later setter or send calls throw, while the getters keep returning the
   * last values.
   */
  public void close() throws JMSException {
	_session = null;
  }

  public int getDeliveryMode() throws JMSException {
	return _delivery;
  }

  public boolean getDisableMessageID() throws JMSException {
	return _disableId;
  }

  public boolean getDisableMessageTimestamp() throws JMSException {
	return _disableTimestamp;
  }

  public int getPriority() throws JMSException {
	return _priority;
  }

  public Queue getQueue() throws JMSException {
	return (Queue) _destination;
  }

  public Destination getDestination() throws JMSException {
	return _destination;
  }

  public long getTimeToLive() throws JMSException {
	return _ttl;
  }

  public Topic getTopic() throws JMSException {
	return (Topic) _destination;
  }

  /**
   * An unbound producer rejects this form with UnsupportedOperationException, which is unchecked
   * rather than a JMSException.
   */
  public void publish(Message message) throws JMSException {
	if (_destination == null)
	  throw new UnsupportedOperationException(_NO$DESTINATION);
	_produce(message, _destination, _delivery, _priority, _ttl);
  }

  public void publish(Message message, int delivery, int priority, long ttl)
	  throws JMSException {
	if (_destination == null)
	  throw new UnsupportedOperationException(_NO$DESTINATION);
	_produce(message, _destination, delivery, priority, ttl);
  }

  public void publish(Topic topic, Message message)
	  throws JMSException {
	if (_destination != null)
	  throw new UnsupportedOperationException(_DESTINATION$ALREADY$SET);
	// The topic must be a _Destination of this package or the cast throws; the header gets the
	// result of _clone with the session's connection id, not the caller's topic object.
	_produce(message, ((_Destination) topic)._clone(_session._connectionId), _delivery, _priority, _ttl);
  }

  public void publish(Topic topic, Message message, int delivery,
	  int priority, long ttl)
	  throws JMSException {
	if (_destination != null)
	  throw new UnsupportedOperationException(_DESTINATION$ALREADY$SET);
	_produce(message, ((_Destination) topic)._clone(_session._connectionId), delivery, priority, ttl);
  }

  public void send(Message message) throws JMSException {
	if (_destination == null)
	  throw new UnsupportedOperationException(_NO$DESTINATION);
	_produce(message, _destination, _delivery, _priority, _ttl);
  }

  public void send(Message message, int delivery, int priority, long ttl)
	  throws JMSException {
	if (_destination == null)
	  throw new UnsupportedOperationException(_NO$DESTINATION);
	_produce(message, _destination, delivery, priority, ttl);
  }

  /**
   * Routes on the runtime type: a Topic goes through publish and anything else is cast to Queue,
   * so both paths share the binding check and the _clone step.
   */
  public void send(Destination destination, Message message)
	  throws JMSException {
	if (destination instanceof Topic)
	  publish((Topic) destination, message);
	else
	  send((Queue) destination, message);
  }

  public void send(Destination destination, Message message, int delivery,
	  int priority, long ttl)
	  throws JMSException {
	if (destination instanceof Topic)
	  publish((Topic) destination, message, delivery, priority, ttl);
	else
	  send((Queue) destination, message, delivery, priority, ttl);
  }

  public void send(Queue queue, Message message) throws JMSException {
	if (_destination != null)
	  throw new UnsupportedOperationException(_DESTINATION$ALREADY$SET);
	_produce(message, ((_Destination) queue)._clone(_session._connectionId), _delivery, _priority, _ttl);
  }

  public void send(Queue queue, Message message, int delivery, int priority,
	  long ttl)
	  throws JMSException {
	if (_destination != null)
	  throw new UnsupportedOperationException(_DESTINATION$ALREADY$SET);
	_produce(message, ((_Destination) queue)._clone(_session._connectionId), delivery, priority, ttl);
  }

  /**
   * Setters validate like _produce and then require an open session; the value is used by the next
   * send or publish that does not pass its own.
   */
  public void setDeliveryMode(int delivery) throws JMSException {
	if (delivery != -1
		&& delivery != DeliveryMode.PERSISTENT
		&& delivery != DeliveryMode.NON_PERSISTENT)
	  throw new IllegalArgumentException(_ILLEGAL$DELIVERY);
	if (_session == null)
	  throw new javax.jms.IllegalStateException(_INVALID$PRODUCER);
	_delivery = delivery;
  }

  public void setDisableMessageID(boolean disable) throws JMSException {
	if (_session == null)
	  throw new javax.jms.IllegalStateException(_INVALID$PRODUCER);
	_disableId = disable;
  }

  public void setDisableMessageTimestamp(boolean disable) throws JMSException {
	if (_session == null)
	  throw new javax.jms.IllegalStateException(_INVALID$PRODUCER);
	_disableTimestamp = disable;
  }

  public void setPriority(int priority) throws JMSException {
	if (priority != -1 && (priority < 0 || priority > 9))
	  throw new IllegalArgumentException(_ILLEGAL$PRIORITY);
	if (_session == null)
	  throw new javax.jms.IllegalStateException(_INVALID$PRODUCER);
	_priority = priority;
  }

  public void setTimeToLive(long ttl) throws JMSException {
	if (ttl != -1 && ttl < 0)
	  throw new IllegalArgumentException(_ILLEGAL$TTL);
	if (_session == null)
	  throw new javax.jms.IllegalStateException(_INVALID$PRODUCER);
	_ttl = ttl;
  }

  /**
   * After the fields are written, this instance's session is cleared, so the producer that was
   * serialized then acts as closed.
   */
  private void writeObject(ObjectOutputStream out)
	  throws IOException {
	out.defaultWriteObject();
	_session = null;
  }
}
