/*
 * Coordinates one global transaction on the transaction-manager side. The inherited map links each
 * enlisted XAResource to its branch _Xid, and at prepare time its _Entry nodes are moved into the
 * _prepareds list. _commit, _rollback and _abort pick, under the lock, the one thread that drives
 * the outcome. That thread then prepares, logs and commits or rolls back the resources outside the
 * lock, while the other callers wait on the monitor until _isRunning is false. _calls counts the
 * callers in progress. _release decrements it and wakes one waiter, and when the last caller
 * leaves it marks the coordinator expired with expiration 0.
 */
package cydarex.ejipt._jta;

import cydarex.ejipt.Logger;
import cydarex.ejipt._Constants;
import cydarex.ejipt._util.RB;
import cydarex.ejipt._util._Map;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

//-------------------------------------------------------------------------------------
final class _Coordinator extends _Map implements _Abortable, _Constants
//-------------------------------------------------------------------------------------
{
  private static final int _ACTIVE = Status.STATUS_ACTIVE;
  private static final int _MARKED = Status.STATUS_MARKED_ROLLBACK;
  private static final int _PENDING = Status.STATUS_PREPARED;
  private static final int _PREPARING = Status.STATUS_PREPARING;
  private static final int _COMMITTING = Status.STATUS_COMMITTING;
  private static final int _ROLLEDBACK = Status.STATUS_ROLLEDBACK;
  private static final int _UNKNOWN = Status.STATUS_UNKNOWN;
  private static final int _COMMITTED = Status.STATUS_COMMITTED;
  /**
   * Set by _release when the last caller leaves; it reuses STATUS_NO_TRANSACTION.
   */
  private static final int _EXPIRED = Status.STATUS_NO_TRANSACTION;

  private static final int _ROLLINGBACK = Status.STATUS_ROLLING_BACK;

  private final _TManager _manager;
  private final _Xid _id;
  private final Logger _logger;

  /**
   * The outcome of the driving commit. It is kept so that commit callers that waited, or that
   * arrive later in UNKNOWN, rethrow the same exception.
   */
  private Exception _exception;
  /**
   * Absolute time in milliseconds. _release sets it to 0, which _Manager._isDelistable treats as
   * delistable without aborting.
   */
  private long _expiration;
  private int _status = _ACTIVE;
  /**
   * Number of callers currently inside _commit, _rollback or _abort. Each increment is matched by
   * one _release.
   */
  private int _calls;

  private _Entry _prepareds;
  private int _count;
  /**
   * True when exactly one resource was enlisted. That resource is then committed one-phase with no
   * prepare call.
   */
  private boolean _onePhase;

  _Coordinator (final _TManager manager, final _Xid id, final long expiration, final Logger logger)
  {
    super(11);

    _manager = manager;
    _expiration = expiration;
    _id = id;

    _logger = logger;

    if (_logger != null)
      _logger.logMessage(RB.getString(this, "_Coordinator.txStarted", id));
  }

  public void _abort ()
  {
    synchronized (this)
    {
      // _calls is counted for every status because _release below always runs. For example, an
      // active transaction goes to 2 during _rollback, back to 1 when _rollback releases, and to 0
      // and EXPIRED at the final _release.
      ++_calls;

      switch (_status)
      {
      case _ACTIVE:
      case _MARKED:

        if (_logger != null)
          _logger.logMessage(RB.getString(this, "_Coordinator.txExpiredRollback", _id));

        _rollback();

        break;

      case _COMMITTING:
      case _ROLLINGBACK:
      case _PREPARING:
      case _PENDING:

        while (_isRunning())
          try
          {
            wait();
          }
          catch (final InterruptedException e)
          {
            // ignore...
          }
      }
    }

    _release();
    _manager._unregister(_id);
  }

  synchronized Xid _beginBranch (final XAResource resource) throws RollbackException
  {
    if (_status == _MARKED)
      throw new RollbackException(RB.getString(this, "_Coordinator.markedForRollback"));

    if (_status != _ACTIVE)
      throw new IllegalStateException(_OPERATION$DISALLOWED);

    // Enlisting after expiry marks the transaction rollback-only instead of adding the resource.
    if (_expiration <= System.currentTimeMillis())
    {
      if (_logger != null)
        _logger.logMessage(RB.getString(this, "_Coordinator.txExpiredMarking", _id));

      _status = _MARKED;

      throw new RollbackException(_Transaction._getErrorMessage(XAException.XA_RBTIMEOUT));
    }

    _Xid xid = (_Xid)_get(resource);

    if (xid == null)
    {
      // A resource already enlisted gets its existing Xid back. Otherwise branches are numbered
      // from the map size, so the first resource gets 1 and the second gets 2.
      xid = new _Xid(_id, _size + 1);

      _put(resource, xid);
    }

    return xid;
  }

  void _commit () throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException
  {
    synchronized (this)
    {
      switch (_status)
      {
      // Only a call that finds ACTIVE or MARKED becomes the driver. A call that finds COMMITTED
      // returns at once without touching _calls.
      case _ACTIVE:

        ++_calls;

        if (_expiration <= System.currentTimeMillis())
        {
          if (_logger != null)
            _logger.logMessage(RB.getString(this, "_Coordinator.txExpiredRollback", _id));

          _status = _ROLLINGBACK;
        }
        else
          _status = _PREPARING;

        break;

      case _PREPARING:
      case _PENDING:
      case _COMMITTING:
      case _ROLLINGBACK:

        ++_calls;

        // Only the thread that left these states runs the resources; the others wait for its outcome.
        while (_isRunning())
          try
          {
            wait();
          }
          catch (final InterruptedException e)
          {
            // ignore...
          }

        break;

      case _MARKED:

        ++_calls;

        _status = _ROLLINGBACK;

        break;

      case _ROLLEDBACK:

        throw new RollbackException(RB.getString(this, "_Coordinator.alreadyRolledBack"));

      case _COMMITTED:

        return;

      // A commit that earlier ended in an unexpected failure rethrows the stored exception below.
      case _UNKNOWN:

        ++_calls;

        break;

      default:

        throw new IllegalStateException(_OPERATION$DISALLOWED);
      }
    }

    try
    {
      // The caller that waited finds a terminal status here, skips all resource work, and only
      // rethrows _exception if one was stored.
      if (_status == _PREPARING)
        if (_prepareResources())
        {
          _status = _COMMITTING;

          if (_onePhase)
            _commitSingleResource();
          else
            if (_prepareds != null)
              _commitAllResources();
            else
              if (_logger != null)
                _logger.logMessage(RB.getString(this, "_Coordinator.txCommited", _id));

          _status = _COMMITTED;
        }
        else
          _status = _ROLLINGBACK;

      // ROLLINGBACK is reached through expiry, a marked transaction, or a rollback-only mark
      // during prepare.
      if (_status == _ROLLINGBACK)
      {
        _rollbackResources();

        _exception = new RollbackException(RB.getString(this, "_Coordinator.failedToCommit"));
        _status = _ROLLEDBACK;
      }
    }
    catch (final RollbackException e)
    {
      _exception = e;
      _status = _ROLLEDBACK;
    }
    catch (final Exception e)
    {
      _exception = e;
      _status = _UNKNOWN;
    }
    finally
    {
      // Releasing in finally wakes waiting callers even when the commit fails.
      _release();
    }

    if (_exception != null)
      if (_exception instanceof RollbackException)
        throw (RollbackException)_exception;
      else
        if (_exception instanceof HeuristicMixedException)
          throw (HeuristicMixedException)_exception;
        else
          if (_exception instanceof HeuristicRollbackException)
            throw (HeuristicRollbackException)_exception;
          else
            if (_exception instanceof SystemException)
              throw (SystemException)_exception;
            else
              throw (RuntimeException)_exception;
  }

  private void _commitAllResources () throws HeuristicMixedException,
                                             HeuristicRollbackException,
                                             SystemException
  {
    // The prepared state is logged before any commit is sent. If that logging fails, _logState
    // rolls back all resources and throws.
    _logState(true);

    int rollbacks = 0;
    boolean mixed = false;

    SystemException exception = null;

    for (_Entry entry = _prepareds; entry != null; entry = entry._next)
      try
      {
        ((XAResource)entry._key).commit((Xid)entry._value, false);
      }
      catch (final XAException e)
      {
        switch (e.errorCode)
        {
        // An unexpected error code becomes a SystemException. It takes precedence over heuristic
        // outcomes, and a later one replaces an earlier one.
        default:

          exception = new SystemException(e.errorCode);

          break;

        case XAException.XA_HEURCOM:
        case XAException.XA_HEURHAZ:

          // ignore...

          break;

        case XAException.XA_HEURMIX:

          mixed = true;

          break;

        case XAException.XA_HEURRB:

          ++rollbacks;
        }
      }
      catch (final Exception e)
      {
        exception = new SystemException(e.toString());
      }

    _prepareds = null;

    if (exception != null)
      throw exception;

    // For example, with 3 prepared resources, 3 XA_HEURRB results give HeuristicRollbackException,
    // but 1 gives HeuristicMixedException. XA_HEURCOM and XA_HEURHAZ count as committed.
    if (mixed)
      throw new HeuristicMixedException();
    else
      if (rollbacks > 0)
        if (rollbacks == _count)
          throw new HeuristicRollbackException();
        else
          throw new HeuristicMixedException();

    // The committed record is written only when no exception was raised.
    _logState(false);

    if (_logger != null)
      _logger.logMessage(RB.getString(this, "_Coordinator.txTwoPhaseCommited", _id));
  }

  private void _commitSingleResource () throws RollbackException, SystemException
  {
    try
    {
      ((XAResource)_prepareds._key).commit((Xid)_prepareds._value, true);

      if (_logger != null)
        _logger.logMessage(RB.getString(this, "_Coordinator.txCommited", _id));
    }
    catch (final XAException e)
    {
      // An error code in the rollback range becomes RollbackException, which _commit records as
      // ROLLEDBACK. Any other code becomes SystemException, which leaves the outcome UNKNOWN.
      if (e.errorCode >= XAException.XA_RBBASE && e.errorCode <= XAException.XA_RBEND)
        throw new RollbackException(_Transaction._getErrorMessage(e.errorCode));

      throw new SystemException(e.errorCode);
    }
    finally
    {
      _prepareds = null;
    }
  }

  public long _getExpiration ()
  {
    return _expiration;
  }

  int _getStatus ()
  {
    return _status;
  }

  private void _logState (final boolean prepare) throws SystemException
  {
    try
    {
      if (prepare)
      {
        // Each prepared branch number from _Xid is narrowed to a byte for the log record.
        final byte [] ids = new byte[_count];
        int i = 0;

        for (_Entry entry = _prepareds; entry != null; entry = entry._next)
          ids[i++] = (byte)((_Xid)entry._value)._id;

        _manager._logPrepared(_id, _count, ids);
      }
      else
        _manager._logCommitted(_id);
    }
    catch (final Exception e)
    {
      // Only a failure to log the prepared state rolls the resources back. A failure to log the
      // commit does not.
      if (prepare)
        _rollbackResources();

      throw new SystemException(e.toString());
    }
  }

  /**
   * True while a commit or rollback runs the resources outside the lock; other callers wait until it
   * has left these states.
   */
  private boolean _isRunning ()
  {
    return _status == _PREPARING || _status == _PENDING || _status == _COMMITTING || _status == _ROLLINGBACK;
  }

  private boolean _prepareResources () throws RollbackException, SystemException
  {
    try
    {
      // Empties the inherited bucket array directly, moving each entry onto _prepareds or dropping
      // it, so _size ends at 0. Resources that answer read-only are dropped and get no commit or
      // rollback.
      _onePhase = _size == 1;

      final _Entry [] entries = _entries;

      for (int index = entries.length; index-- > 0;)
        for (_Entry entry = entries[index], next; entry != null; entry = next)
        {
          next = entry._next;

          if (_onePhase || ((XAResource)entry._key).prepare((Xid)entry._value) == XAResource.XA_OK)
          {
            entry._next = _prepareds;
            _prepareds = entry;

            ++_count;
          }

          entries[index] = next;
          --_size;
        }

      // Prepare runs outside the lock, and _setRollbackOnly may move _PREPARING to _ROLLINGBACK
      // meanwhile, so the status is checked again here.
      if (_status != _PREPARING)
        return false;
    }
    catch (final XAException e)
    {
      // Resources not yet reached, including the one that failed, are still in the map, and those
      // already prepared are in _prepareds, so _rollbackResources covers both.
      _rollbackResources();

      if (e.errorCode >= XAException.XA_RBBASE && e.errorCode <= XAException.XA_RBEND)
        throw new RollbackException(_Transaction._getErrorMessage(e.errorCode));

      throw new SystemException(e.errorCode);
    }

    // The prepared message is logged only for a true two-phase commit with more than one prepared
    // resource.
    if (_logger != null && !_onePhase && _count > 1)
      _logger.logMessage(RB.getString(this, "_Coordinator.txPrepared", _id, new Integer(_count)));

    return true;
  }

  private synchronized void _release ()
  {
    // notify wakes a single waiter, and that waiter calls _release in turn. For example, a driver
    // with two waiters goes 3 to 2, then 1, then 0, and the last step sets EXPIRED.
    if (--_calls > 0)
      notify();
    else
    {
      _status = _EXPIRED;
      _expiration = 0;
    }
  }

  void _rollback ()
  {
    synchronized (this)
    {
      // Any status other than those listed, such as PREPARING, COMMITTED, UNKNOWN or EXPIRED, is
      // refused with IllegalStateException.
      switch (_status)
      {
      case _ACTIVE:
      case _MARKED:

        ++_calls;

        _status = _ROLLINGBACK;

        break;

      case _ROLLEDBACK:

        return;

      case _ROLLINGBACK:

        ++_calls;

        while (_status == _ROLLINGBACK)
          try
          {
            wait();
          }
          catch (final InterruptedException e)
          {
            // ignore...
          }

        break;

      default:

        throw new IllegalStateException(_OPERATION$DISALLOWED);
      }
    }

    try
    {
      // Only the driving caller still sees ROLLINGBACK here. A caller that waited finds ROLLEDBACK
      // and only releases.
      if (_status == _ROLLINGBACK)
      {
        _rollbackResources();

        _status = _ROLLEDBACK;
      }
    }
    finally
    {
      _release();
    }
  }

  private void _rollbackResources ()
  {
    // Resources that were never prepared are rolled back first and the map is cleared, then the
    // prepared list follows. Failures are ignored so that every resource is tried.
    for (final _Iterator i = _iterator(); i._iterate();)
      try
      {
        ((XAResource)i._key()).rollback((Xid)i._value());
      }
      catch (final Exception e)
      {
        // ignore...
      }

    _clear();

    for (_Entry entry = _prepareds; entry != null; entry = entry._next)
      try
      {
        ((XAResource)entry._key).rollback((Xid)entry._value);
      }
      catch (final Exception e)
      {
        // ignore...
      }

    _prepareds = null;

    if (_logger != null)
      _logger.logMessage(RB.getString(this, "_Coordinator.txRolledBack", _id));
  }

  synchronized void _setRollbackOnly ()
  {
    // Marking is still allowed during prepare; _prepareResources detects it afterwards, and
    // meanwhile a rollback or abort waits for that commit as for any running rollback.
    if (_status == _ACTIVE)
      _status = _MARKED;
    else
      if (_status == _PREPARING)
        _status = _ROLLINGBACK;
      else
        if (_status == _MARKED || _status == _ROLLINGBACK)
          ;
        else
          throw new IllegalStateException(_OPERATION$DISALLOWED);

    // Logged for each accepted call, including one that finds the transaction already marked or
    // rolling back.
    if (_logger != null)
      _logger.logMessage(RB.getString(this, "_Coordinator.txMarkedForRollback", _id));
  }
}
