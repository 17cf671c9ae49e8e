package cydarex.ejipt._jta;

import cydarex.ejipt._util.RB;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

//-------------------------------------------------------------------------------------
public final class _Transaction implements Transaction, Serializable
//-------------------------------------------------------------------------------------
{
  /**
   * This process's managers, set by their constructors. Resources and synchronizations are always
   * kept by the local _rm; the transaction itself lives at the _tm that began it.
   */
  private static _RManager _rm;
  /**
   * Read by _UserTransaction's constructor; null until a _TManager has been built.
   */
  static _TManager _localTM;

  /**
   * Set once the object holding this transaction has released it; a copy sent elsewhere keeps the
   * flag it had.
   */
  public boolean _isInvalid;

  /**
   * The originating manager: the local _TManager, or its stub in a copy sent to another server.
   */
  private final _TM _tm;
  /**
   * The global Xid. equals and hashCode use only this, so every copy of one transaction compares
   * equal.
   */
  private final Xid _xid;

  /**
   * This process's branch, begun on the first enlist or registration. Each copy fetches it again;
   * the coordinator hands out the same Xid for the same server.
   */
  private transient volatile Xid _branch;

  private _Transaction (final _TM tm, final Xid xid)
  {
    _tm = tm;
    _xid = xid;
  }

  /**
   * Begins a transaction at tm, or at this process's manager when tm is null.
   */
  public static _Transaction _create (final _TM tm, final int timeout, final boolean trace) throws SystemException
  {
    // A null tm with no local manager yet ends in SystemException.
    final _TM manager = tm != null ? tm : _localTM;

    if (manager == null)
      throw new SystemException(RB.getString(_Transaction.class, "_Transaction.noTransactionManager"));

    try
    {
      return new _Transaction(manager, manager._begin(timeout, trace));
    }
    catch (final RemoteException e)
    {
      throw _error(e);
    }
  }

  public void commit ()
    throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException
  {
    try
    {
      // A RemoteException becomes SystemException with the RemoteException as its cause.
      _tm._commit(_xid);
    }
    catch (final RemoteException e)
    {
      throw _error(e);
    }
  }

  /**
   * A resource never enlisted here is not delisted, and false is returned.
   */
  public boolean delistResource (final XAResource resource, final int flags) throws SystemException
  {
    // _branch belongs to each copy, so a copy that never enlisted returns false even if another
    // copy of the same transaction did.
    final Xid branch = _branch;

    if (branch == null)
      return false;

    try
    {
      return _rm._end(branch, resource, flags);
    }
    catch (final XAException e)
    {
      throw _error(e);
    }
    catch (final RemoteException e)
    {
      throw _error(e);
    }
  }

  public boolean enlistResource (final XAResource resource) throws RollbackException, SystemException
  {
    try
    {
      // Begins the branch first if needed. An XA rollback code becomes RollbackException; any
      // other XAException becomes SystemException.
      return _rm._start(_getBranch(), resource);
    }
    catch (final XAException e)
    {
      throw _rollbackError(e);
    }
    catch (final RemoteException e)
    {
      throw _error(e);
    }
  }

  private static SystemException _error (final Exception e)
  {
    // The message is the original's toString, and the original stays attached as the cause.
    final SystemException exception = new SystemException(e.toString());

    exception.initCause(e);

    return exception;
  }

  /**
   * The rollback codes XA_RBBASE..XA_RBEND become RollbackException; any other code becomes
   * SystemException.
   */
  private static SystemException _rollbackError (final XAException e) throws RollbackException
  {
    // This throws rather than returns for rollback codes. XA_RBDEADLOCK lies in the range and
    // throws; XAER_RMERR (-3) does not and comes back as SystemException.
    if (e.errorCode >= XAException.XA_RBBASE && e.errorCode <= XAException.XA_RBEND)
      throw new RollbackException(_getErrorMessage(e.errorCode));

    return _error(e);
  }

  /**
   * Synchronized so that concurrent first enlistments on one copy begin the branch only once.
   * volatile lets delistResource and setRollbackOnly read it without the lock.
   */
  private synchronized Xid _getBranch () throws RollbackException, RemoteException, SystemException
  {
    // Checked before _beginBranch, so no branch is begun at _tm without a local resource manager.
    if (_rm == null)
      throw new SystemException(RB.getString(this, "_Transaction.noResourceManager"));

    if (_branch == null)
      _branch = _tm._beginBranch(_xid, _rm._getResource());

    return _branch;
  }

  /**
   * The message of the RollbackException for one of the rollback codes XA_RBBASE..XA_RBEND.
   */
  static String _getErrorMessage (final int code)
  {
    switch (code)
    {
    case XAException.XA_RBCOMMFAIL:

      return RB.getString(_Transaction.class, "_Transaction.rbCommFail");

    case XAException.XA_RBDEADLOCK:

      return RB.getString(_Transaction.class, "_Transaction.rbDeadlock");

    case XAException.XA_RBINTEGRITY:

      return RB.getString(_Transaction.class, "_Transaction.rbIntegrity");

    case XAException.XA_RBPROTO:

      return RB.getString(_Transaction.class, "_Transaction.rbProto");

    case XAException.XA_RBTIMEOUT:

      return RB.getString(_Transaction.class, "_Transaction.rbTimeout");

    case XAException.XA_RBTRANSIENT:

      return RB.getString(_Transaction.class, "_Transaction.rbTransient");

    // XA_RBROLLBACK, XA_RBOTHER and anything else
    default:

      return RB.getString(_Transaction.class, "_Transaction.rbRollback");
    }
  }

  public int getStatus () throws SystemException
  {
    try
    {
      return _tm._getStatus(_xid);
    }
    catch (final RemoteException e)
    {
      throw _error(e);
    }
  }

  static void _init (final _RManager rm)
  {
    _rm = rm;
  }

  static void _init (final _TManager tm)
  {
    // Called from _TManager's constructor; the last manager built wins.
    _localTM = tm;
  }

  /**
   * Synchronizations stay in this process, with the local branch; a registration repeated for the
   * same object is ignored by the branch.
   */
  public void registerSynchronization (final Synchronization synchronization) throws RollbackException, SystemException
  {
    try
    {
      _rm._register(_getBranch(), this, synchronization);
    }
    catch (final XAException e)
    {
      throw _rollbackError(e);
    }
    catch (final RemoteException e)
    {
      throw _error(e);
    }
  }

  public void rollback () throws SystemException
  {
    try
    {
      // At _TManager, rolling back a completed Xid does nothing.
      _tm._rollback(_xid);
    }
    catch (final RemoteException e)
    {
      throw _error(e);
    }
  }

  /**
   * The local branch is marked too, so it refuses new work at once.
   */
  public void setRollbackOnly () throws SystemException
  {
    final Xid branch = _branch;

    try
    {
      // The global mark comes first; a RemoteException from it skips the local mark.
      _tm._setRollbackOnly(_xid);

      // A copy that has not begun its branch has nothing local to mark.
      if (branch != null)
        _rm._setBranchRollbackOnly(branch);
    }
    catch (final RemoteException e)
    {
      throw _error(e);
    }
  }

  public boolean equals (final Object obj)
  {
    if (this == obj)
      return true;

    // Equal by global Xid only, never by manager or _isInvalid.
    return obj instanceof _Transaction && _xid.equals(((_Transaction)obj)._xid);
  }

  public int hashCode ()
  {
    return _xid.hashCode();
  }
}
