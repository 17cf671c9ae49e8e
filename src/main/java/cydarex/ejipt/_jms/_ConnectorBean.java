package cydarex.ejipt._jms;

import cydarex.ejipt.JmsProperties;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * The server side of a connection: a stateful session bean, one per connection, behind the homes
 * default.QueueConnectorHome and default.TopicConnectorHome. The destinations and their messages
 * are shared by all connections. A queue message goes to one consumer and stays with it until
 * acknowledged; a topic message goes to every subscriber, and a durable subscription remembers
 * by name what it has received. Inside a transaction, sends are kept back and receipts are
 * settled when the transaction completes.
 */
public class _ConnectorBean implements SessionBean, SessionSynchronization
{
  /**
   * The messages of each destination in the order of their ids, and the lock of all shared
   * state.
   */
  private static final Map _messages = new HashMap();
  /**
   * Blocking receives, each used for one delivery at most; _listeners stay until unregistered.
   */
  private static final List _waiters = new ArrayList();
  private static final List _listeners = new ArrayList();
  /**
   * Subscription name to the last id received at each priority, with 10 slots for priorities 0 to
   * 9.
   */
  private static final Map _durables = new HashMap();
  /**
   * Connection key to its connection in this VM; a connection of another VM has no entry.
   */
  private static final Map _receivers = new HashMap();
  /**
   * Message ids are (_lastId << 4) | priority, so they rise with each message and the low 4 bits
   * hold the priority. The 7th message at priority 4 gets (7 << 4) | 4 = 116.
   */
  private static int _lastId;
  private static int _lastKey;

  private SessionContext _context;
  private Integer _key;
  private boolean _inTransaction;
  /**
   * Sends and queue receipts of the current transaction, settled in afterCompletion.
   */
  private final ArrayList _produced = new ArrayList();
  private final ArrayList _taken = new ArrayList();

  /** A stored message; a queue message is owned by the connection it went to until acknowledged. */
  private static final class _Entry
  {
    final int _id;
    final Message _message;
    final Integer _producer;
    Integer _owner;

    _Entry(int id, Message message, Integer producer)
    {
      _id = id;
      _message = message;
      _producer = producer;
    }
  }

  /** A blocking receive, or a listener's registration, of a connection. */
  private static final class _Consumer
  {
    final _Filter _filter;
    final _Filter _selector;
    final Integer _key;
    final long _deadline;

    _Consumer(_Filter filter, Integer key, long deadline) throws JMSException
    {
      _filter = filter;
      _selector = new _Filter(filter._destination, filter._selector);
      _key = key;
      _deadline = deadline;
    }

    boolean _isMatching(_Entry entry)
    {
      // A noLocal filter skips messages this connection produced.
      return !(_filter._noLocal && _key.equals(entry._producer)) && _selector._isMatching(entry._message);
    }
  }

  public void ejbCreate(_Connection connection)
  {
    synchronized (_messages)
    {
      // Keys start at 1 and come from a counter shared by all connections under the _messages
      // lock.
      _key = new Integer(++_lastKey);
      // A connection of another VM arrives as null: it is reached by multicast only.
      if (connection != null)
        _receivers.put(_key, connection);
    }
  }

  public void ejbRemove()
  {
    synchronized (_messages)
    {
      for (Iterator it = _messages.values().iterator(); it.hasNext();)
        for (Iterator entries = ((List)it.next()).iterator(); entries.hasNext();)
        {
          _Entry entry = (_Entry)entries.next();
          // Unacknowledged queue messages of a closing connection become free for other consumers.
          if (_key.equals(entry._owner))
            entry._owner = null;
        }
      _removeConsumers(_waiters, null);
      _removeConsumers(_listeners, null);
      _receivers.remove(_key);
    }
  }

  private void _removeConsumers(List consumers, _Destination destination)
  {
    for (Iterator it = consumers.iterator(); it.hasNext();)
    {
      _Consumer consumer = (_Consumer)it.next();
      if (_key.equals(consumer._key) && (destination == null || destination.equals(consumer._filter._destination)))
        it.remove();
    }
  }

  /**
   * Null ids do nothing. Only entries this connection owns are removed; other ids are ignored.
   */
  public void _acknowledge(javax.jms.Destination destination, int[] ids)
  {
    if (ids == null)
      return;
    synchronized (_messages)
    {
      List entries = (List)_messages.get(destination);
      for (int i = 0; entries != null && i < ids.length; i++)
        for (Iterator it = entries.iterator(); it.hasNext();)
        {
          _Entry entry = (_Entry)it.next();
          if (entry._id == ids[i] && _key.equals(entry._owner))
            it.remove();
        }
    }
  }

  public Message _consume(_Filter filter, int[] cursor) throws JMSException
  {
    return _consume(filter, cursor, null);
  }

  /**
   * Returns the next message for the filter: the highest priority first, and within a priority
   * the first after the consumer's cursor. With none, a blocking receive is remembered until a
   * message comes or its time is up.
   */
  public Message _consume(_Filter filter, int[] cursor, int[] ids) throws JMSException
  {
    _Destination destination = filter._destination;
    _acknowledge(destination, ids);
    boolean isQueue = destination instanceof Queue;
    _Consumer consumer = new _Consumer(filter, _key,
      filter._expiration == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + filter._expiration);
    synchronized (_messages)
    {
      // An entry must be newer than both the cursor and the durable position at its priority. With
      // cursor[4] = 116, priority-4 ids up to 116 are skipped.
      int[] durable = _getDurable(filter);
      _Entry best = null;
      for (Iterator it = _getEntries(destination).iterator(); it.hasNext();)
      {
        _Entry entry = (_Entry)it.next();
        int priority = entry._id & 0xF;
        if (entry._id > Math.max(cursor[priority], durable == null ? 0 : durable[priority])
            && (!isQueue || entry._owner == null || _key.equals(entry._owner))
            && (best == null || priority > (best._id & 0xF))
            && consumer._isMatching(entry))
          best = entry;
      }
      if (best != null)
      {
        if (isQueue)
        {
          // The queue message stays with this connection until acknowledged. Inside a transaction
          // it is also recorded, so a rollback can free it.
          best._owner = _key;
          if (_inTransaction)
            _taken.add(best);
        }
        return _copy(best, filter);
      }
      // Without a dispatcher, nothing is remembered and the receive just gets null.
      if (filter._dispatcher != null)
        _waiters.add(consumer);
      return null;
    }
  }

  /** The durable subscription of the filter, begun on its first use. */
  private static int[] _getDurable(_Filter filter)
  {
    if (filter._identity == null || !(filter._destination instanceof Topic))
      return null;
    int[] durable = (int[])_durables.get(filter._identity);
    if (durable == null)
      _durables.put(filter._identity, durable = new int[10]);
    return durable;
  }

  /** The messages of the destination that have not expired. */
  private static List _getEntries(_Destination destination)
  {
    List entries = (List)_messages.get(destination);
    if (entries == null)
      _messages.put(destination, entries = new ArrayList());
    long now = System.currentTimeMillis();
    for (Iterator it = entries.iterator(); it.hasNext();)
      try
      {
        // Messages with no time to live carry Long.MAX_VALUE and never expire.
        if (((_Entry)it.next())._message.getJMSExpiration() < now)
          it.remove();
      }
      catch (JMSException e)
      {
        throw new EJBException(e);
      }
    return entries;
  }

  /** The message as it goes to a consumer: its destination is the consumer's, with the id. */
  private static Message _copy(_Entry entry, _Filter filter)
  {
    try
    {
      // The stored message is cloned, so setting the destination does not change it.
      Message message = _Connection._clone(entry._message);
      _Destination destination = (_Destination)filter._destination.clone();
      destination._setMessageId(entry._id);
      message.setJMSDestination(destination);
      int[] durable = _getDurable(filter);
      if (durable != null)
        durable[entry._id & 0xF] = entry._id;
      return message;
    }
    catch (Exception e)
    {
      throw new EJBException(e);
    }
  }

  public Queue _createQueue(String name)
  {
    return new _Queue(name);
  }

  public Topic _createTopic(String name)
  {
    return new _Topic(name);
  }

  public void _produce(Message message) throws JMSException
  {
    _produce(message, null);
  }

  /**
   * Fills what the producer left unset from jms.defaultDeliveryMode, jms.defaultPriority and
   * jms.defaultTimeToLive (milliseconds, 0 for never), then delivers the message, or keeps it
   * until the transaction commits.
   */
  public void _produce(Message message, int[] ids) throws JMSException
  {
    _acknowledge(message.getJMSDestination(), ids);
    Properties environment = _context.getEnvironment();
    // -1 marks a field the producer left unset.
    if (message.getJMSDeliveryMode() == -1)
      message.setJMSDeliveryMode(Integer.parseInt(environment.getProperty(JmsProperties.DEFAULT_DELIVERY_MODE,
        String.valueOf(DeliveryMode.PERSISTENT))));
    if (message.getJMSPriority() == -1)
      message.setJMSPriority(Integer.parseInt(environment.getProperty(JmsProperties.DEFAULT_PRIORITY, "4")));
    if (message.getJMSExpiration() == -1)
    {
      long ttl = Long.parseLong(environment.getProperty(JmsProperties.DEFAULT_TIME_TO_LIVE, "0"));
      // A time to live of 60000 expires the message one minute after this send.
      message.setJMSExpiration(ttl == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + ttl);
    }
    if (_inTransaction)
      _produced.add(message);
    else
      _publish(message);
  }

  /**
   * Stores the message and hands it to the consumers that wait or listen: a queue message to the
   * first that takes it, a topic message to all.
   */
  private void _publish(Message message) throws JMSException
  {
    _Destination destination = (_Destination)message.getJMSDestination();
    boolean isQueue = destination instanceof Queue;
    List consumers = new ArrayList();
    _Entry entry;
    synchronized (_messages)
    {
      List entries = _getEntries(destination);
      String capacity = _context.getEnvironment().getProperty(JmsProperties.MESSAGE_CAPACITY);
      // Without a capacity property the list grows without limit. At the limit the oldest message
      // is dropped.
      if (capacity != null && entries.size() >= Integer.parseInt(capacity))
        entries.remove(0);
      entry = new _Entry((++_lastId << 4) | message.getJMSPriority(), message, _key);
      entries.add(entry);
      long now = System.currentTimeMillis();
      for (Iterator it = _waiters.iterator(); it.hasNext();)
      {
        _Consumer waiter = (_Consumer)it.next();
        // Receives whose time is up are dropped during the scan.
        if (waiter._deadline < now)
          it.remove();
        else if (destination.equals(waiter._filter._destination) && waiter._isMatching(entry))
          consumers.add(waiter);
      }
      for (Iterator it = _listeners.iterator(); it.hasNext();)
      {
        _Consumer listener = (_Consumer)it.next();
        if (destination.equals(listener._filter._destination) && listener._isMatching(entry))
          consumers.add(listener);
      }
    }
    // Delivery happens outside the lock, which is taken again for each consumer.
    for (Iterator it = consumers.iterator(); it.hasNext();)
    {
      _Consumer consumer = (_Consumer)it.next();
      synchronized (_messages)
      {
        // Once a consumer holds a queue message, no further consumer gets it.
        if (isQueue && entry._owner != null)
          return;
        entry._owner = isQueue ? consumer._key : null;
      }
      if (_deliver(consumer, entry))
        continue;
      synchronized (_messages)
      {
        // After a failed delivery the queue message is free again for the next consumer.
        entry._owner = null;
      }
    }
  }

  /**
   * Hands the entry to a waiting receive, or to a listening connection of this VM or by multicast.
   * Without a multicast group, a listening connection of another VM takes nothing.
   */
  private static boolean _deliver(_Consumer consumer, _Entry entry)
  {
    Message message = _copy(entry, consumer._filter);
    boolean isWaiting;
    synchronized (_messages)
    {
      // a receive that has ended or a listener gone since takes nothing
      isWaiting = _waiters.remove(consumer);
      if (!isWaiting && !_listeners.contains(consumer))
        return false;
    }
    if (isWaiting)
      return consumer._filter._send(message);
    _Receiver receiver = (_Receiver)_receivers.get(consumer._key);
    if (receiver == null)
      return _multicast(message, consumer);
    receiver._dispatch(message);
    return true;
  }

  private static boolean _multicast(Message message, _Consumer consumer)
  {
    String address = _Multicast._address;
    if (address == null)
      return false;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      new ObjectOutputStream(bytes).writeObject(message);
      // The group address and port are the first two parts of "group:port:buffer".
      String[] parts = address.split(":");
      MulticastSocket socket = new MulticastSocket();
      try
      {
        socket.setTimeToLive(_Multicast._ttl);
        socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(),
          InetAddress.getByName(parts[0]), Integer.parseInt(parts[1])));
      }
      finally
      {
        socket.close();
      }
      return true;
    }
    catch (Exception e)
    {
      throw new EJBException(e);
    }
  }

  /** The multicast group (jms.multicast.*) that connections of other VMs listen to. */
  private static final class _Multicast
  {
    static String _address;
    static int _ttl = 1;

    static void _init(Properties environment)
    {
      String group = environment.getProperty(JmsProperties.MULTICAST_GROUP_ADDRESS);
      // Set only once per VM; later environments do not change the group.
      if (group != null && _address == null)
      {
        _address = group + ":" + environment.getProperty(JmsProperties.MULTICAST_PORT) + ":"
          + environment.getProperty(JmsProperties.MULTICAST_BUFFER_SIZE, "65507");
        _ttl = Integer.parseInt(environment.getProperty(JmsProperties.MULTICAST_TTL, "1"));
      }
    }
  }

  /**
   * Pushes the messages of the filter's destination to this connection from now on: through the
   * connection itself in this VM, else by multicast, whose address is returned.
   */
  public String _register(_Filter filter) throws JMSException
  {
    synchronized (_messages)
    {
      // A new registration replaces this connection's earlier one for the same destination.
      _removeConsumers(_listeners, filter._destination);
      _listeners.add(new _Consumer(filter, _key, Long.MAX_VALUE));
      // A connection of this VM gets its messages directly and needs no multicast address.
      if (_receivers.containsKey(_key))
        return null;
    }
    _Multicast._init(_context.getEnvironment());
    return _Multicast._address;
  }

  public void _unregister(_Filter filter)
  {
    synchronized (_messages)
    {
      _removeConsumers(_listeners, filter._destination);
    }
  }

  public void afterBegin()
  {
    _inTransaction = true;
  }

  public void beforeCompletion()
  {
  }

  public void afterCompletion(boolean committed)
  {
    _inTransaction = false;
    try
    {
      synchronized (_messages)
      {
        for (Iterator it = _taken.iterator(); it.hasNext();)
        {
          _Entry entry = (_Entry)it.next();
          // A rollback frees the taken queue messages; a commit removes them from every
          // destination.
          if (!committed)
            entry._owner = null;
          else
            for (Iterator lists = _messages.values().iterator(); lists.hasNext();)
              ((List)lists.next()).remove(entry);
        }
      }
      // Sends are published only after a commit; a rollback discards them.
      if (committed)
        for (Iterator it = _produced.iterator(); it.hasNext();)
          _publish((Message)it.next());
    }
    catch (JMSException e)
    {
      throw new EJBException(e);
    }
    finally
    {
      // Cleared even when publishing fails, so nothing carries into the next transaction.
      _taken.clear();
      _produced.clear();
    }
  }

  public void setSessionContext(SessionContext context)
  {
    _context = context;
  }

  public void ejbActivate()
  {
  }

  public void ejbPassivate()
  {
  }
}
