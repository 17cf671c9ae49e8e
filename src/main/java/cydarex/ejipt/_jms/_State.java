/*
 * Per-session bookkeeping: the acknowledge settings, the last message delivered, a consumer id
 * counter, and one _Log per destination created on first use. Each _Log records consumed message
 * ids in arrival order; callers can read the whole log (only in DUPS_OK mode), read the prefix up
 * to a given id, and later trim acknowledged ids from the front with _updateIds.
 */
package cydarex.ejipt._jms;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.Message;

/**
* Per-session state: acknowledge mode and a log of consumed message ids
* for each destination.
*/

final class _State
{ final boolean _transacted;
  final int _acknowledge;

  /**
   * _waitForMessage returns this field; it stays null until assigned.
   */
  Message _message;

  /**
   * Starts at 1.
   */
  int _nextConsumerId = 1;

  /**
   * Synchronized map, yet get-then-put still needs the explicit lock below to stay atomic.
   */
  private final Map _logs = Collections.synchronizedMap(new HashMap(19));

  _State(boolean transacted, int acknowledge)
  { _transacted = transacted;
    _acknowledge = acknowledge;
  }

  void _clear()
  { _logs.clear(); }

//
// Returns a copy of the destination's cursor, creating its log if needed.
//
  int[] _getCursor(Destination destination)
  { _Log log;
    // Without this lock two threads could each create a log for the same destination and one would
    // lose its entries.
    synchronized (_logs)
    { if ((log = (_Log)_logs.get(destination)) == null)
      { log = new _Log();
        _logs.put(destination, log);
      }
    }
    return log._getCursor();
  }

  /**
   * Only DUPS_OK_ACKNOWLEDGE sessions expose their logs here; other modes and unknown destinations
   * give null.
   */
  int[] _getIds(Destination destination)
  { if (_acknowledge == javax.jms.Session.DUPS_OK_ACKNOWLEDGE)
    { _Log log = (_Log)_logs.get(destination);
      return log == null ? null : log._getIds();
    }
    else return null;
  }

  /**
   * For log [4,7,9] and id 7 this returns [4,7]; an id absent from the log gives null.
   */
  int[] _getIds(Destination destination, int messageId)
  { _Log log = (_Log)_logs.get(destination);
    return log == null ? null : log._getIds(messageId);
  }

  void _updateCursor(Destination destination, int messageId)
  { _Log log;
    synchronized (_logs)
    { if ((log = (_Log)_logs.get(destination)) == null)
      { log = new _Log();
        _logs.put(destination, log);
      }
    }
    log._updateCursor(messageId);
  }

  /**
   * A null array or a destination with no log is ignored.
   */
  void _updateIds(Destination destination, int[] messageIds)
  { if (messageIds != null)
    { _Log log = (_Log)_logs.get(destination);
      if (log != null)
        log._updateIds(messageIds);
    }
  }

//
// Waits up to the timeout unless a message came already, then returns the current message.
//
  synchronized Message _waitForMessage(long timeout)
  { try { if (_message == null) wait(timeout); } catch (Exception ignored) { }
    return _message;
  }

  private static final class _Log
  { private final int[] _cursor = new int[10];

    private int[] _ids = new int[10];
    private int _size;

    _Log() {}

    synchronized int[] _getCursor()
    { int[] cursor = new int[10];
      System.arraycopy(_cursor, 0, cursor, 0, 10);
      return cursor;
    }

    synchronized int[] _getIds()
    { int[] ids = new int[_size];
      System.arraycopy(_ids, 0, ids, 0, _size);
      return ids;
    }

    synchronized int[] _getIds(int messageId)
    { int[] ids = _ids;
      for (int i = 0, size = _size; i < size; i++)
        if (messageId == ids[i])
	{ ids = new int[i + 1];
	  System.arraycopy(_ids, 0, ids, 0, i + 1);
	  return ids;
	}
      return null;
    }

    synchronized void _updateCursor(int messageId)
    { _cursor[messageId & 0x000F] = messageId;

      // The id log grows by ten slots whenever it is full.
      if (_size == _ids.length)
      { int[] ids = new int[_size + 10];
        System.arraycopy(_ids, 0, ids, 0, _size);
	_ids = ids;
      }
      _ids[_size++] = messageId;
    }

    synchronized void _updateIds(int[] ids)
    { if (_size > 0)
      { int messageId = _ids[0];
	for (int i = 0, size = ids.length; i < size; i++)
	  if (messageId == ids[i])
	  { System.arraycopy(_ids, size -= i, _ids, 0, _size -= size); // drop the matched ids from the front of the log
	    break;
	  }
      }
    }
  }
}
