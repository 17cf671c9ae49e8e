/*
 * Holds each thread's transaction context. _create lazily makes one _Caller per thread, of
 * whatever class _class names, and stores it in a shared map keyed by the Thread. _transaction is
 * the thread's current transaction: _attachTransaction sets it and refuses nesting,
 * _detachTransaction clears it, and _Branch swaps it for a moment while calling synchronizations.
 * The isolation, mode and aliased-key accessors return defaults that subclasses can override.
 */
package cydarex.ejipt._jta;

import cydarex.ejipt._Constants;
import cydarex.ejipt._util.RB;
import cydarex.ejipt._util._Map;
import cydarex.ejipt._util._WeakMap;

import javax.transaction.NotSupportedException;

//-------------------------------------------------------------------------------------
public class _Caller implements _Constants
//-------------------------------------------------------------------------------------
{
  /**
   * All access is synchronized on the map itself. If building a _WeakMap throws, a plain _Map of
   * the same capacity is used instead.
   */
  public static final _Map _callers = _createCallers();

  /**
   * _create instantiates this class through its no-argument constructor. A class that cannot be
   * instantiated leads to InstantiationError or IllegalAccessError.
   */
  public static Class _class = _Caller.class;

  public final boolean _isLocal;

  public _Transaction _transaction;

  private int _timeout;

  public _Caller ()
  {
    _isLocal = false;
  }

  public _Caller (final boolean isLocal)
  {
    _isLocal = isLocal;
  }

  public void _attachTransaction (final _Transaction transaction) throws NotSupportedException
  {
    if (_transaction != null)
      throw new NotSupportedException(_NESTING$NOT$SUPPORTED);

    _transaction = transaction;
  }

  /**
   * The lookup and the insertion share one lock, so later calls from the same thread return the
   * same object.
   */
  public static _Caller _create ()
  {
    final Thread thread = Thread.currentThread();
    _Caller caller;

    synchronized (_callers)
    {
      if ((caller = (_Caller)_callers._get(thread)) == null)
      {
        try
        {
          caller = (_Caller)_class.newInstance();
        }
        catch (final InstantiationException e)
        {
          throw new InstantiationError(e.getMessage());
        }
        catch (final IllegalAccessException e)
        {
          throw new IllegalAccessError(e.getMessage());
        }

        _callers._put(thread, caller);
      }
    }

    return caller;
  }

  private static _Map _createCallers ()
  {
    try
    {
      return new _WeakMap(101);
    }
    catch (final Throwable error)
    {
      // fall back to a plain _Map
    }

    return new _Map(101);
  }

  final void _detachTransaction ()
  {
    _transaction = null;
  }

  public Object _getAliasedKey ()
  {
    return null;
  }

  /**
   * Unlike _create, this returns null for a thread that has no caller yet.
   */
  public static _Caller _getCaller ()
  {
    synchronized (_callers)
    {
      return (_Caller)_callers._get(Thread.currentThread());
    }
  }

  public int _getIsolation ()
  {
    return -1;
  }

  public final int _getTimeout ()
  {
    return _timeout;
  }

  public int _getTransactionMode ()
  {
    // Returns 16 when the system property ejipt.logTransactionTrace equals "true" in any case, and
    // 0 otherwise. The property is read on every call.
    return "true".equalsIgnoreCase(System.getProperty("ejipt.logTransactionTrace")) ? 16 : 0;
  }

  public final void _setTimeout (final int timeout)
  {
    // Zero is accepted. A negative value is rejected with a message taken from RB.
    if (timeout < 0)
      throw new IllegalArgumentException(RB.getString(this, "_Caller.timeout"));

    _timeout = timeout;
  }
}
