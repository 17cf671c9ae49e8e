/*
 * Tracks one branch of a global transaction on the resource-manager side, keyed by an Xid, through
 * the javax.transaction.Status states active, marked-rollback, prepared, committed and rolled
 * back. Resources join with _start and leave with _end. _prepare asks each joined resource to
 * prepare, keeps those that answer XA_OK in _prepareds, and _commit then commits them from last to
 * first. Synchronizations gathered by _register are called before completion during prepare or
 * rollback, and after completion once the final status is set. Each state-changing method locks
 * the branch, and _abort lets the owning _RManager roll it back and drop it when it expires.
 */
package cydarex.ejipt._jta;

import cydarex.ejipt._Constants;
import cydarex.ejipt._util._Set;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

//-------------------------------------------------------------------------------------
final class _Branch implements _Abortable, _Constants
//-------------------------------------------------------------------------------------
{
  //-----------------------------------------------------------------------------------
  private static final class _Entry
  //-----------------------------------------------------------------------------------
  {
    /**
     * Holds one registered synchronization. _register pushes new nodes at the head, so callbacks
     * run newest first.
     */
    final Synchronization _synchronization;
    final _Entry _next;

    _Entry (final Synchronization synchronization, final _Entry next)
    {
      _synchronization = synchronization;
      _next = next;
    }


  }

  /**
   * Resources that joined through _start and have not yet been prepared. A successful prepare or
   * any rollback empties it.
   */
  private final _Set _resources = new _Set(11);

  private final _RManager _manager;
  private final Xid _id;
  /**
   * Absolute expiry time in milliseconds. _Manager._isDelistable reads it through _getExpiration
   * to decide when to call _abort.
   */
  private final long _expiration;

  /**
   * Changed only by _end with TMFAIL, _setRollbackOnly, _prepare, _commit and _rollback.
   */
  private int _status = Status.STATUS_ACTIVE;
  /**
   * Set by _register and installed as the calling thread's transaction while synchronizations run.
   */
  private _Transaction _transaction;
  /**
   * Only the first _count slots are used. _commit nulls each slot once its resource commits, so a
   * rollback after a partial commit skips resources that already committed.
   */
  private XAResource [] _prepareds;

  private _Entry _entries;

  private int _count;

  _Branch (final _RManager manager, final Xid id, final long expiration)
  {
    _manager = manager;
    _id = id;
    _expiration = expiration;
  }

  /**
   * A branch that is prepared or already finished is not rolled back here; it is only removed from
   * the manager's table.
   */
  public void _abort ()
  {
    if (_status == Status.STATUS_ACTIVE || _status == Status.STATUS_MARKED_ROLLBACK)
      _rollback();

    _manager._unregister(_id);
  }

  private void _afterCompletion ()
  {
    // The thread's own transaction is saved so that synchronizations see this branch's transaction
    // and the thread gets its own back afterwards. A failing callback is skipped so that every
    // synchronization is still called.
    final _Caller caller = _Caller._create();
    final _Transaction transaction = caller._transaction;
    caller._transaction = _transaction;

    for (_Entry entry = _entries; entry != null; entry = entry._next)
      try
      {
        entry._synchronization.afterCompletion(_status);
      }
      catch (final Exception e)
      {
        // ignore...
      }

    caller._transaction = transaction;

    // Clearing the list makes sure afterCompletion reaches each synchronization only once.
    _entries = null;
  }

  /**
   * When rollingBack is true, callback exceptions are ignored. Otherwise the first
   * failure raises XA_RBROLLBACK and the later synchronizations are not called.
   */
  private void _beforeCompletion (final boolean rollingBack) throws XAException
  {
    final _Caller caller = _Caller._create();
    final _Transaction transaction = caller._transaction;
    caller._transaction = _transaction;

    try
    {
      for (_Entry entry = _entries; entry != null; entry = entry._next)
        try
        {
          entry._synchronization.beforeCompletion();
        }
        catch (final Exception e)
        {
          if (!rollingBack)
            throw new XAException(XAException.XA_RBROLLBACK);
        }
    }
    finally
    {
      // The thread's transaction is restored in finally because the loop can stop early with
      // XA_RBROLLBACK.
      caller._transaction = transaction;
    }
  }

  synchronized void _commit (boolean onePhase) throws XAException
  {
    boolean committed = false;

    try
    {
      // With onePhase the branch is prepared first. If every resource answered read-only, _prepare
      // has already set COMMITTED and run afterCompletion, so nothing is left to do.
      if (onePhase && _prepare() == XAResource.XA_RDONLY)
        return;

      if (_status != Status.STATUS_PREPARED)
        throw new IllegalStateException(_OPERATION$DISALLOWED);

      int i = _count;

      while (i-- > 0)
      {
        final XAResource resource = _prepareds[i];
        _prepareds[i] = null;

        // The one-phase flag reaches a resource only when exactly one resource was prepared. For
        // example, with _count 3 and onePhase true, each resource gets commit(id, false).
        resource.commit(_id, onePhase && _count == 1);

        committed = true;
      }

      _prepareds = null;
      _count = 0;
    }
    catch (final XAException e)
    {
      // Slots that already committed are null, so _rollback reaches only the resources that did
      // not commit. With onePhase the caller gets XA_RBROLLBACK. Otherwise it gets XA_HEURMIX if
      // at least one commit succeeded before the failure, and XA_HEURRB if none did.
      _rollback();

      if (onePhase)
        throw new XAException(XAException.XA_RBROLLBACK);

      throw new XAException(committed ? XAException.XA_HEURMIX : XAException.XA_HEURRB);
    }

    // COMMITTED is reached only when every prepared resource committed without an XAException.
    _status = Status.STATUS_COMMITTED;

    if (_entries != null)
      _afterCompletion();
  }

  synchronized boolean _end (final XAResource resource, final int flags) throws XAException
  {
    if (_status != Status.STATUS_ACTIVE && _status != Status.STATUS_MARKED_ROLLBACK)
      throw new IllegalStateException(_OPERATION$DISALLOWED);

    // A resource that never started on this branch is reported with false and is not ended.
    if (!_resources._contains(resource))
      return false;

    // TMFAIL marks the branch rollback-only before the resource is told to end.
    if (flags == XAResource.TMFAIL)
      _status = Status.STATUS_MARKED_ROLLBACK;

    resource.end(_id, flags);

    return true;
  }

  /**
   * Drops the prepared resources without committing or rolling them back, and leaves the status as
   * it is.
   */
  synchronized void _forget ()
  {
    _prepareds = null;
    _count = 0;
  }

  public long _getExpiration ()
  {
    return _expiration;
  }

  synchronized int _prepare () throws XAException
  {
    // A marked branch fails before any resource is asked to prepare.
    if (_status == Status.STATUS_MARKED_ROLLBACK)
      throw new XAException(XAException.XA_RBROLLBACK);

    if (_status != Status.STATUS_ACTIVE)
      throw new IllegalStateException(_OPERATION$DISALLOWED);

    try
    {
      // The array is sized for every joined resource. A resource that answers anything other than
      // XA_OK, such as XA_RDONLY, is taken out of the set and gets no further calls.
      _prepareds = new XAResource[_resources._size()];

      for (final _Set._Iterator i = _resources._iterator(); i._iterate();)
      {
        final XAResource resource = (XAResource)i._object();

        if (resource.prepare(_id) == XAResource.XA_OK)
          _prepareds[_count++] = resource;
        else
          i._remove();
      }

      // A failing synchronization raises XA_RBROLLBACK, which is rethrown through the catch below.
      if (_entries != null)
        _beforeCompletion(false);

      // The status is checked again because a callback run by beforeCompletion on this thread can
      // re-enter the lock and mark the branch.
      if (_status == Status.STATUS_MARKED_ROLLBACK)
        throw new XAException(XAException.XA_RBROLLBACK);

      // After this point, a rollback reaches the prepared resources only through _prepareds.
      _resources._clear();
    }
    catch (final XAException e)
    {
      // The set is not cleared on failure, so a later _rollback still reaches every resource that
      // answered XA_OK.
      _prepareds = null;
      _count = 0;

      throw e;
    }

    // No resource voted XA_OK, so the branch completes as committed with no commit phase, and
    // _RManager._prepareBranch then drops it.
    if (_count == 0)
    {
      _prepareds = null;
      _status = Status.STATUS_COMMITTED;

      if (_entries != null)
        _afterCompletion();

      return XAResource.XA_RDONLY;
    }

    _status = Status.STATUS_PREPARED;

    return XAResource.XA_OK;
  }

  synchronized void _register (final _Transaction transaction, final Synchronization synchronization) throws XAException
  {
    if (_status == Status.STATUS_MARKED_ROLLBACK)
      throw new XAException(XAException.XA_RBROLLBACK);

    if (_status != Status.STATUS_ACTIVE)
      throw new IllegalStateException(_OPERATION$DISALLOWED);

    // The transaction is recorded even when the synchronization turns out to be already
    // registered.
    _transaction = transaction;

    // A synchronization registered again is already in the list and is not added twice.
    for (_Entry entry = _entries; entry != null; entry = entry._next)
      if (entry._synchronization == synchronization)
        return;

    _entries = new _Entry(synchronization, _entries);
  }

  synchronized void _rollback ()
  {
    // beforeCompletion is skipped for a prepared branch because _prepare already ran it.
    if (_status != Status.STATUS_PREPARED && _entries != null)
      try
      {
        _beforeCompletion(true);
      }
      catch (final Exception e)
      {
        // ignore...
      }

    for (final _Set._Iterator i = _resources._iterator(); i._iterate();)
      try
      {
        ((XAResource)i._object()).rollback(_id);
      }
      catch (final Exception e)
      {
        // ignore...
      }

    _resources._clear();

    // Prepared resources are rolled back from last to first. Null slots belong to resources that
    // committed before a failed _commit.
    int i = _count;

    while (i-- > 0)
    {
      final XAResource resource = _prepareds[i];

      if (resource == null)
        continue;

      try
      {
        resource.rollback(_id);
      }
      catch (final Exception e)
      {
        // ignore...
      }
    }

    _prepareds = null;
    _count = 0;

    // The branch ends rolled back from whatever state it was in. Failures of individual resources
    // are ignored.
    _status = Status.STATUS_ROLLEDBACK;

    if (_entries != null)
      _afterCompletion();
  }

  synchronized void _setRollbackOnly ()
  {
    // In any state other than ACTIVE this call has no effect and throws nothing.
    if (_status == Status.STATUS_ACTIVE)
      _status = Status.STATUS_MARKED_ROLLBACK;
  }

  synchronized boolean _start (final XAResource resource) throws XAException
  {
    if (_status == Status.STATUS_MARKED_ROLLBACK)
      throw new XAException(XAException.XA_RBROLLBACK);

    if (_status != Status.STATUS_ACTIVE)
      throw new IllegalStateException(_OPERATION$DISALLOWED);

    // Returns true in every case; failures reach the caller as exceptions from the resource.
    resource.start(_id, _resources._add(resource) ? XAResource.TMJOIN : XAResource.TMNOFLAGS);

    return true;
  }
}
