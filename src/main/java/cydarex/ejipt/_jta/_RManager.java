/*
 * Implements _RM locally by keeping one _Branch per Xid in the inherited _abortables table. _start
 * and _register create a branch on first use, with an expiration set by the default timeout. The
 * other calls look the branch up and fail with XAER_NOTA when it is absent. Commit, rollback and
 * forget remove the branch before acting on it, and so does a read-only prepare. The instance
 * serializes as the wrapped remote _RM, compares and hashes like it, and hands itself to
 * _Transaction._init when constructed.
 */
package cydarex.ejipt._jta;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.rmi.RemoteException;

import javax.transaction.Synchronization;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

//-------------------------------------------------------------------------------------
public final class _RManager extends _Manager implements _RM, Serializable
//-------------------------------------------------------------------------------------
{
  /**
   * Returned by _getResource. It is built around this manager.
   */
  private final XAResource _resource = new _XAResource(this);

  private final _RM _remoteRM;

  public _RManager (final _RM remote, final int timeout)
  {
    super(timeout);

    _remoteRM = remote;

    _Transaction._init(this);
  }

  public void _commitBranch (final Xid id, final boolean onePhase) throws XAException, RemoteException
  {
    // The branch is removed before committing, so any later call with the same Xid, including a
    // retry after a failure, gets XAER_NOTA.
    _removeBranch(id)._commit(onePhase);
  }

  private _Branch _createBranch (final Xid id)
  {
    synchronized (_abortables)
    {
      _Branch branch = (_Branch)_abortables._get(id);

      if (branch == null)
      {
        // For example, a default timeout of 120 gives an expiration of now plus 120000
        // milliseconds. The lookup and the registration share one lock, so an Xid never gets two
        // branches.
        branch = new _Branch(this, id, System.currentTimeMillis() + _defaultTimeout * 1000);

        _register(id, branch);
      }

      return branch;
    }
  }

  public boolean _end (final Xid id, final XAResource resource, final int flags) throws XAException, RemoteException
  {
    return _getBranch(id)._end(resource, flags);
  }

  public void _forgetBranch (final Xid id) throws XAException, RemoteException
  {
    _removeBranch(id)._forget();
  }

  private _Branch _getBranch (final Xid id) throws XAException
  {
    synchronized (_abortables)
    {
      final _Branch branch = (_Branch)_abortables._get(id);

      if (branch == null)
        throw new XAException(XAException.XAER_NOTA);

      return branch;
    }
  }

  public XAResource _getResource () throws RemoteException
  {
    return _resource;
  }

  public int _prepareBranch (final Xid id) throws XAException, RemoteException
  {
    // A read-only branch has already completed and is dropped here. An XA_OK branch stays until it
    // is committed or rolled back.
    if (_getBranch(id)._prepare() == XAResource.XA_RDONLY)
    {
      synchronized (_abortables)
      {
        _abortables._remove(id);
      }

      return XAResource.XA_RDONLY;
    }

    return XAResource.XA_OK;
  }

  public Xid [] _recover (final int flags) throws XAException, RemoteException
  {
    throw new UnsupportedOperationException();
  }

  public void _register (final Xid id, final _Transaction transaction, final Synchronization synchronization)
    throws XAException, RemoteException
  {
    _createBranch(id)._register(transaction, synchronization);
  }

  private _Branch _removeBranch (final Xid id) throws XAException
  {
    synchronized (_abortables)
    {
      final _Branch branch = (_Branch)_abortables._remove(id);

      if (branch == null)
        throw new XAException(XAException.XAER_NOTA);

      return branch;
    }
  }

  public void _rollbackBranch (final Xid id) throws XAException, RemoteException
  {
    _removeBranch(id)._rollback();
  }

  public void _setBranchRollbackOnly (final Xid id) throws RemoteException
  {
    _Branch branch;

    synchronized (_abortables)
    {
      branch = (_Branch)_abortables._get(id);
    }

    // An unknown Xid is ignored silently.
    if (branch != null)
      branch._setRollbackOnly();
  }

  public boolean _start (final Xid id, final XAResource resource) throws XAException, RemoteException
  {
    return _createBranch(id)._start(resource);
  }

  public boolean equals (final Object obj)
  {
    if (this == obj)
      return true;

    // Equal to itself or to whatever the wrapped remote object considers equal, which matches the
    // serialized form.
    return _remoteRM.equals(obj);
  }

  public int hashCode ()
  {
    return _remoteRM.hashCode();
  }

  private Object writeReplace () throws ObjectStreamException
  {
    return _remoteRM;
  }
}
