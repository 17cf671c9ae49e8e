/*
 * Base for message consumers that map target ids to listeners and map destinations to the ids
 * subscribed on them. Adding a listener registers its filter with the _Connector, and a returned
 * multicast address is joined through the shared _Distributor. The _Port threads of that
 * distributor read datagrams and hand each deserialized message to the running receivers of that
 * address; messages can also be queued directly through _dispatch. Either way _process finds the
 * ids for the message's destination, walks them by group, and passes each listener and each
 * group's default listener to the subclass's _deliver. Removing or releasing ids unregisters a
 * filter once its destination has no ids left.
 */
package cydarex.ejipt._jms;

import cydarex.ejipt._util.RB;
import cydarex.ejipt._util._Map;
import cydarex.ejipt._util._Service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.rmi.NoSuchObjectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.transaction.UserTransaction;

abstract class _Receiver implements Serializable {

  /**
   * Handles both raw datagrams from ports and direct dispatches; _map ties each _Port to the list
   * of receivers on it, and that list is only touched under the map's lock.
   */
  private final static class _Distributor extends _Service {

	private final _Map _map = new _Map(5);

	// Any host of the group may send to the port: a datagram is read only as
	// a message of this package with its destinations, and properties and
	// bodies of strings, wrappers and arrays of primitives; an object message
	// that carries any other class is refused
	private static final ObjectInputFilter _FILTER = ObjectInputFilter.Config.
		createFilter("cydarex.ejipt._jms.*;java.lang.*;java.util.Properties;"
		+ "java.util.Hashtable;java.util.Map$Entry;!*");

	/**
	 * Each enlisted pair is either {port, raw bytes} or {receiver, message}. Port data is
	 * deserialized once and given to every running receiver of the port, and receivers whose
	 * connector is null are dropped from the list; errors are printed and true is returned in
	 * every case.
	 */
	public boolean _isDelistable(Object pair) {
	  try {
		Object targets[] = (Object[]) pair;
		if (targets[0] instanceof _Port) {
		  _Port port = (_Port) targets[0];
		  synchronized (_map) {
			ArrayList receivers = (ArrayList) _map._get(port);
			if (receivers != null) {
			  byte data[] = (byte[]) targets[1];
			  ObjectInputStream in = new ObjectInputStream(new
				  ByteArrayInputStream(data));
			  in.setObjectInputFilter(_FILTER);
			  Message message = (Message) in.readObject();
			  for (Iterator iterator = receivers.iterator(); iterator.hasNext();) {
				_Receiver receiver = (_Receiver) iterator.next();
				if (receiver._connector == null)
				  iterator.remove();
				else if (receiver._isRunning)
				  receiver._process(message);
			  }

			  // Unregister port if no more receivers
			  if (receivers.size() == 0) {
				port._isRunning = false;
				_map._remove(port);
			  }
			}
		  }
		} else
		  ((_Receiver) targets[0])._process((Message) targets[1]);
	  } catch (Exception e) {
		e.printStackTrace();
	  }
	  return true;
	}

	/**
	 * Adds the receiver once per address, so a repeat call is a no-op. The first receiver for an
	 * address creates its _Port, which opens the socket and starts reading at once; an IOException
	 * from it leaves the map unchanged.
	 */
	void _register(String address, _Receiver receiver)
		throws IOException {

	  synchronized (_map) {
		ArrayList receivers = (ArrayList) _map._get(address);
		if (receivers != null) {

		  // Port already started for the address
		  for (Iterator iterator = receivers.iterator(); iterator.hasNext();)
			if (receiver == iterator.next())
			  return;
		} else {

		  // Create Port for the address
		  receivers = new ArrayList();
		  _map._put(new _Port(address), receivers);
		}
		receivers.add(receiver);
	  }
	}

	/**
	 * Takes the receiver off every port; a port left with no receivers has _isRunning cleared, and
	 * its thread closes the socket after its current receive returns or times out.
	 */
	void _unregister(_Receiver receiver) {
	  synchronized (_map) {
		for (_Map._Iterator iterator = _map._iterator(); iterator._iterate();) {
		  ArrayList receivers = (ArrayList) iterator._value();
		  for (Iterator iter = receivers.iterator(); iter.hasNext();)
			if (receiver == iter.next()) {
			  iter.remove();
			  break;
			}
		  if (receivers.size() == 0) {
			_Port port = (_Port) iterator._key();
			port._isRunning = false;
			_map._remove(port);
		  }
		}
	  }
	}
  }

  /**
   * One daemon thread per multicast address; it hashes as its address string, which is the key
   * _register looks up.
   */
  private final static class _Port extends Thread {
	boolean _isRunning = true;
	private final String _address;
	private final InetAddress _group;
	private final MulticastSocket _socket;
	private final int _size;

	/**
	 * The address has the form "group:port:size"; with a size of 8192 each datagram is read into
	 * an 8192-byte buffer and a longer one is cut to that length. The one-minute timeout makes
	 * receive return regularly, so a cleared _isRunning is noticed even without traffic.
	 */
	_Port(String address) throws IOException {
	  _address = address;
	  StringTokenizer tokenizer = new StringTokenizer(address, ":");
	  _group = InetAddress.getByName(tokenizer.nextToken());
	  _socket = new MulticastSocket(Integer.parseInt(tokenizer.nextToken()));
	  _size = Integer.parseInt(tokenizer.nextToken());
	  _socket.setSoTimeout(60000);
	  _socket.joinGroup(_group);
	  setDaemon(true);
	  start();
	}

	public boolean equals(Object o) {
	  return this == o ? true : _address.equals(o);
	}

	public int hashCode() {
	  return _address.hashCode();
	}

	public void run() {
	  while (_isRunning) {
		try {
		  DatagramPacket packet = new DatagramPacket(new byte[_size], _size);
		  _socket.receive(packet);
		  // The whole buffer is passed, not just the packet's length; deserialization reads only
		  // as far as the stream goes.
		  _distributor._enlist(new Object[]{this, packet.getData()});
		} catch (Exception e) {
		}
	  }
	  try {
		_socket.leaveGroup(_group);
	  } catch (Exception e) {
	  }
	  _socket.close();
	}
  }

  /**
   * Two shapes share this class: keyed by a destination it holds the sorted target ids and the
   * last registered selector, and keyed by a target id it holds a listener and its filter.
   */
  private static final class _Target {
	final MessageListener _listener;
	private final _Filter _filter;
	private final ArrayList _ids;
	private String _selector;

	_Target(Integer id, String selector) {
	  _listener = null;
	  _filter = null;
	  _ids = new ArrayList();
	  _ids.add(id);
	  _selector = selector;
	}

	_Target(MessageListener listener, _Filter filter) {
	  _listener = listener;
	  _filter = filter;
	  _ids = null;
	}

	/**
	 * Example: with ids [3, 7], adding 5 makes binarySearch return -2, so 5 goes in at index 1,
	 * giving [3, 5, 7], and an existing id is not added twice. Returns true only when the selector
	 * changed, compared null-safely, so a new id alone does not cause a new registration.
	 */
	boolean _add(Integer id, String selector) {

	  // Insert id if not exists
	  int index = Collections.binarySearch(_ids, id);
	  if (index < 0) {
		index = -index - 1;
		if (index < _ids.size())
		  _ids.add(index, id);
		else
		  _ids.add(id);
	  }

	  // Changed only if the selector value differs
	  if (selector == _selector || selector != null
		  && selector.equals(_selector))
		return false;
	  _selector = selector;
	  return true;
	}

	/**
	 * The ids come out ascending, which lets _process see all ids of one group together.
	 */
	Integer[] _getIds() {
	  return (Integer[]) _ids.toArray(new Integer[_ids.size()]);
	}

	/**
	 * Returns null when the filter rejects the message, and that null is still handed to _deliver.
	 */
	MessageListener _getListener(Message message) {
	  return _filter._isMatching(message) ? _listener : null;
	}

	/**
	 * True once the last id is gone, which tells the caller to drop the destination entry and
	 * unregister the filter.
	 */
	boolean _remove(Integer id) {
	  int index = Collections.binarySearch(_ids, id);
	  if (index >= 0)
		_ids.remove(index);
	  return _ids.size() == 0;
	}
  }

  final static String _CLOSED$CONNECTION = RB.getString(_Receiver.class,
	  "_Receiver.closedConnection");
  /**
   * Static, so all receivers of this class share one distributor and its port map.
   */
  final static _Distributor _distributor = new _Distributor();
  final UserTransaction _transaction;
  /**
   * Null means the connection is closed; most methods check it first and throw
   * IllegalStateException.
   */
  _Connector _connector;
  boolean _isRunning;
  /**
   * Holds three kinds of entry: target id to listener _Target, destination to id-list _Target, and
   * group key to default MessageListener; compound updates lock on the map itself.
   */
  private final Map _targets = Collections.synchronizedMap(new HashMap());

  _Receiver(UserTransaction transaction) {
	_transaction = transaction;
  }

  /**
   * The connector is read once into a local, so the check and the later register call use the same
   * object.
   */
  final void _addListener(Integer targetId, _Filter filter,
	  MessageListener listener)
	  throws JMSException {

	// Preconditions
	_Connector connector = _connector;
	if (connector == null)
	  throw new javax.jms.IllegalStateException(_CLOSED$CONNECTION);
	_Destination destination = filter._destination;
	String selector = filter._selector;

	// Add Target
	synchronized (_targets) {
	  _targets.put(targetId, new _Target(listener, filter));
	  boolean isChanged = true;
	  _Target target = (_Target) _targets.get(destination);
	  if (target == null)
		_targets.put(destination, new _Target(targetId, selector));
	  else
		isChanged = target._add(targetId, selector);

	  // Register if new or selector changed
	  if (isChanged) {
		try {
		  // A non-null result is a multicast address, which starts or joins a _Port; with null no
		  // port is joined.
		  String address = connector._register(filter);
		  if (address != null)
			_distributor._register(address, this);
		} catch (NoSuchObjectException e) {
		  _targets.clear();
		  throw new javax.jms.IllegalStateException(_CLOSED$CONNECTION);
		} catch (Exception e) {
		  throw new JMSException(e.toString());
		}
	  }
	}
  }

  abstract boolean _deliver(Integer targetId, Message message,
	  MessageListener listener);

  /**
   * The distributor later calls _process; unlike port data, messages queued here are not gated by
   * _isRunning.
   */
  public final void _dispatch(Message message) {
	_distributor._enlist(new Object[]{this, message});
  }

  final MessageListener _getDefaultListener(Integer targetId)
	  throws JMSException {
	if (_connector == null)
	  throw new javax.jms.IllegalStateException(_CLOSED$CONNECTION);
	return (MessageListener) _targets.get(targetId);
  }

  final MessageListener _getListener(Integer targetId)
	  throws JMSException {
	if (_connector == null)
	  throw new javax.jms.IllegalStateException(_CLOSED$CONNECTION);
	_Target target = (_Target) _targets.get(targetId);
	return target == null ? null : target._listener;
  }

  /**
   * Throwables are printed, not rethrown, so no failure reaches the caller.
   */
  final void _process(Message message) {
	try {
	  Integer targetIds[] = null;
	  _Destination destination = (_Destination) message.getJMSDestination();
	  // The id list is copied under the lock, so the listeners run without holding it.
	  synchronized (_targets) {
		_Target target = (_Target) _targets.get(destination);
		if (target != null)
		  targetIds = target._getIds();
	  }
	  // Example with ids 0x10001, 0x10002, 0x20001: group 1 is odd, so both listeners get the
	  // message and then the default at 0x10000. In group 2 the listener at 0x20001 gets it, and
	  // if _deliver returns true processing stops there without the default at 0x20000. Ids below
	  // 0x10000 fall in group 0 and are skipped, since groupId is set only on a group change.
	  if (targetIds != null) {
		// Ids are grouped by their upper 16 bits; a group's default
		// listener is stored under the group key shifted back
		int group = 0, targetGroup = 0;
		Integer groupId = null;
		for (int i = 0, length = targetIds.length; i < length; i++) {
		  Integer targetId = targetIds[i];
		  targetGroup = targetId.intValue() >> 16;
		  if (group != targetGroup) {
			if (groupId != null)
			  _deliver(groupId, message, (MessageListener) _targets.get(
				  groupId));
			group = targetGroup;
			groupId = new Integer(group << 16);
		  }
		  if (groupId != null) {
			_Target target = (_Target) _targets.get(targetId);
			// a queue message (an even group) goes to one listener
			if (target != null && _deliver(groupId, message, target.
				_getListener(message))
				&& (group & 1) == 0)
			  return;
		  }
		}
		// the last group's default listener, as at each change of group above
		if (groupId != null)
		  _deliver(groupId, message, (MessageListener) _targets.get(groupId));
	  }
	} catch (Throwable e) {
	  e.printStackTrace();
	}
  }

  /**
   * Example: targetId 0x30000 and size 3 remove the entry at 0x30000, then the listener targets
   * 0x30002 and 0x30001. Each of those ids is also taken off its destination, and a destination
   * with no ids left is unregistered; with the connection closed nothing is removed.
   */
  final void _release(Integer targetId, int size) {
	_Connector connector = _connector;
	if (connector != null) {
	  _targets.remove(targetId);
	  int id = targetId.intValue();
	  while (size-- > 1) {
		Integer targetKey = new Integer(id + size);
		_Target target = (_Target) _targets.remove(targetKey);
		if (target != null) {
		  _Filter filter = target._filter;
		  synchronized (_targets) {
			target = (_Target) _targets.get(filter._destination);
			if (target != null && target._remove(targetKey)) {
			  _targets.remove(filter._destination);
			  try {
				connector._unregister(filter);
			  } catch (Exception e) {
			  }
			}
		  }
		}
	  }
	}
  }

  /**
   * Does the same unlinking as _release for one id: the filter is unregistered only when its
   * destination's last id goes, and connector errors are ignored.
   */
  final void _removeListener(Integer targetId, _Filter filter)
	  throws JMSException {

	// Preconditions
	_Connector connector = _connector;
	if (connector == null)
	  throw new javax.jms.IllegalStateException(_CLOSED$CONNECTION);
	_Destination destination = filter._destination;

	// Remove Target
	synchronized (_targets) {
	  _targets.remove(targetId);
	  _Target target = (_Target) _targets.get(destination);
	  if (target != null && target._remove(targetId)) {
		_targets.remove(destination);
		try {
		  connector._unregister(filter);
		} catch (Exception e) {
		}
	  }
	}
  }

  /**
   * A null listener removes the group's default listener.
   */
  final void _setDefaultListener(Integer targetId, MessageListener listener)
	  throws JMSException {
	if (_connector == null)
	  throw new javax.jms.IllegalStateException(_CLOSED$CONNECTION);
	if (listener == null)
	  _targets.remove(targetId);
	else
	  _targets.put(targetId, listener);
  }

  /**
   * Unlike start and stop, this does not require an open connection.
   */
  public void close() throws JMSException {
	_targets.clear();
	_distributor._unregister(this);
  }

  /**
   * _isRunning only gates messages read from multicast ports.
   */
  public final void start() throws JMSException {
	if (_connector == null)
	  throw new javax.jms.IllegalStateException(_CLOSED$CONNECTION);
	_isRunning = true;
  }

  public final void stop() throws JMSException {
	if (_connector == null)
	  throw new javax.jms.IllegalStateException(_CLOSED$CONNECTION);
	_isRunning = false;
  }
}
