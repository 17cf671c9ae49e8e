package cydarex.ejipt._jms;

import java.io.Serializable;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;

/** A JMS filter */

public final class _Filter implements Serializable
   {
   /** Constructor */

   _Filter(_Destination destination, String selector) throws JMSException
      {
      // This filter has no identity and never applies noLocal.
      _destination = destination;
      _identity = null;
      // A null selector leaves _selectorImpl null, so every message matches. An invalid selector
      // throws here, at construction.
      if (selector != null)
         _selectorImpl = new _Selector(selector);
      _selector = selector;
      _noLocal = false;
      }

   /** Constructor */

   _Filter(_Destination destination, String identity, String selector, boolean noLocal) throws JMSException
      {
      // The identity is stored but plays no part in equals or hashCode.
      _destination = destination;
      _identity = identity;
      if (selector != null)
         _selectorImpl = new _Selector(selector);
      _selector = selector;
      _noLocal = noLocal;
      }

   /** Checks for matching message */

   public boolean _isMatching(Message message)
      {
      // The noLocal check rejects messages whose destination has the same connection id as this
      // filter's destination. Any failure, including a cast or a null destination, skips the check
      // instead of rejecting the message.
      if (_noLocal)
         try
            {
            _Destination destination = (_Destination)message.getJMSDestination();
            if (_destination._getConnectionId().equals(destination._getConnectionId()))
               return false;
            }
         catch (Exception exception) {}
      // _selectorImpl is transient, so it is null after deserialization and is rebuilt here from
      // the kept selector text.
      if (_selectorImpl == null)
         {
         if (_selector == null)
            return true;
         try { _selectorImpl = new _Selector(_selector); }
         catch (InvalidSelectorException exception)
            {
            // A selector that fails to rebuild is dropped, and from then on this filter matches
            // every message.
            _selector = null;
            return true;
            }
         }
      return _selectorImpl._evaluate(message);
      }

   /** Sends a message */

   public boolean _send(Message message)
      {
      // Any dispatch failure, remote or not, is reported as false rather than thrown.
      try
         { return _dispatcher._dispatch(_dispatchId, message); }
      catch (Exception exception)
         { return false; }
      }

   /** Checks whether two filters are equal */

   public boolean equals(Object object)
      {
      if (this == object)
         return true;
      else if (object instanceof _Filter)
         {
         _Filter filter = (_Filter)object;
         // Selectors match when both are null or their text is equal. The identity, dispatcher and
         // expiration are not compared.
         return _destination.equals(filter._destination)
            && (_selector == filter._selector || _selector != null && _selector.equals(filter._selector))
            && _noLocal == filter._noLocal;
         }
      else
         return false;
      }

   /** Return a hash code */

   public int hashCode()
      {
      // Only the destination is hashed, which stays consistent with equals because equal filters
      // have equal destinations.
      return _destination.hashCode();
      }

   /** The destination */

   public final _Destination _destination;

   /** The identity */

   public final String _identity;

   /** The selector */

   public String _selector;

   /** The selector handler */

   public transient _Selector _selectorImpl;

   /** True if messages from the own connection are not matched */

   public final boolean _noLocal;

   /** The dispatcher messages are sent to */

   public _RemoteDispatcher _dispatcher;

   /** The id passed to the dispatcher */

   public Integer _dispatchId;

   /** The expiration time */

   public long _expiration;
   }
