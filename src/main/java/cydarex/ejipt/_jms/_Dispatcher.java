/*
 * RMI-exported callback that lets the connector push a message to a receive blocked in
 * _Connection._consume. _register gives a waiting filter a fresh dispatch id and the shared
 * dispatcher and maps the id to the session's _State; _dispatch stores the message there and wakes
 * the waiter; _unregister removes the mapping and resets the filter. _dispatch and _unregister
 * both lock _states first, so no message can be stored after unregistration cleared it.
 */
package cydarex.ejipt._jms;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.jms.Message;

final class _Dispatcher extends UnicastRemoteObject
  implements _RemoteDispatcher
{
  private static final Map _states = Collections.synchronizedMap(new HashMap());
  /**
   * Built once at class load; exporting happens in the UnicastRemoteObject constructor, and a
   * failed export leaves null.
   */
  private static final _RemoteDispatcher _dispatcher = _createDispatcher();
  private static final AtomicInteger _nextDispatchId = new AtomicInteger(1);

  private _Dispatcher()
    throws RemoteException
  {
  }

  private static _Dispatcher _createDispatcher()
  {
    try
    {
      return new _Dispatcher();
    }
    catch (RemoteException remoteException)
    {
    }

    return null;
  }

  /**
   * Returns false when the id is no longer registered, telling the caller nobody is waiting.
   */
  public boolean _dispatch(Integer dispatchId, Message message)
    throws RemoteException
  {
    synchronized (_states)
    {
      _State state = (_State)_states.get(dispatchId);

      if (state == null)
        return false;

      synchronized (state)
      {
        // Holding the state's monitor is required for notify, which wakes one waiting thread.
        state._message = message;

        state.notify();
      }
    }

    return true;
  }

  static boolean _register(_Filter filter, _State state)
    throws JMSException
  {
    // A negative expiration means no wait, so nothing is registered and false is returned.
    if (filter._expiration >= 0L)
    {
      // without an exported dispatcher no message could come back to the waiting receive
      if (_dispatcher == null)
        throw new JMSException("");

      filter._dispatcher = _dispatcher;
      filter._dispatchId = new Integer(_nextDispatchId.getAndIncrement());

      _states.put(filter._dispatchId, state);

      return true;
    }

    return false;
  }

  static void _unregister(_Filter filter)
  {
    synchronized (_states)
    {
      _State state = (_State)_states.remove(filter._dispatchId);

      if (state != null)
        state._message = null;
    }

    filter._dispatcher = null;
    filter._dispatchId = null;
    // Resets the timeout to 0 for the next receive on this filter.
    filter._expiration = 0L;
  }
}
