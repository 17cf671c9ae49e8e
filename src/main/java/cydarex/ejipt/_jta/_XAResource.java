package cydarex.ejipt._jta;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

//-------------------------------------------------------------------------------------
final class _XAResource implements XAResource, Serializable
//-------------------------------------------------------------------------------------
{
  /**
   * The coordinator's handle on one server's _RM. Sent to another server, _rm becomes that
   * server's stub; equals and hashCode delegate to it, so the local and remote forms of one server
   * are the same resource. The constructor must not call them: _RManager builds this object before
   * its own _remoteRM is set.
   */
  private final _RM _rm;

  _XAResource (final _RM rm)
  {
    _rm = rm;
  }

  public void commit (final Xid id, final boolean onePhase) throws XAException
  {
    try
    {
      _rm._commitBranch(id, onePhase);
    }
    catch (final XAException e)
    {
      // XAExceptions from the branch's server pass through unchanged; _error maps only other
      // failures.
      throw e;
    }
    catch (final Exception e)
    {
      throw _error(e);
    }
  }

  /**
   * Resources are started and ended on the branch through _RM._start and _RM._end, never through
   * this handle.
   */
  public void end (final Xid id, final int flags) throws XAException
  {
  }

  /**
   * The coordinator only knows XAException, so an unreachable server becomes XAER_RMFAIL and any
   * other failure XAER_RMERR, with the original failure as the cause.
   */
  private static XAException _error (final Exception e)
  {
    final XAException exception =
      new XAException(e instanceof RemoteException ? XAException.XAER_RMFAIL : XAException.XAER_RMERR);

    exception.initCause(e);

    return exception;
  }

  public void forget (final Xid id) throws XAException
  {
    try
    {
      _rm._forgetBranch(id);
    }
    catch (final XAException e)
    {
      throw e;
    }
    catch (final Exception e)
    {
      throw _error(e);
    }
  }

  public int getTransactionTimeout () throws XAException
  {
    // Always 0, since setTransactionTimeout never accepts a timeout.
    return 0;
  }

  public boolean isSameRM (final XAResource resource) throws XAException
  {
    // The same RM exactly when both handles wrap equal _RM objects; any other XAResource is a
    // different RM.
    return equals(resource);
  }

  public int prepare (final Xid id) throws XAException
  {
    try
    {
      // The vote, XA_OK or XA_RDONLY, comes from the branch's server.
      return _rm._prepareBranch(id);
    }
    catch (final XAException e)
    {
      throw e;
    }
    catch (final Exception e)
    {
      throw _error(e);
    }
  }

  public Xid [] recover (final int flags) throws XAException
  {
    try
    {
      // Whatever _recover returns is passed on as it is.
      return _rm._recover(flags);
    }
    catch (final XAException e)
    {
      throw e;
    }
    catch (final Exception e)
    {
      throw _error(e);
    }
  }

  public void rollback (final Xid id) throws XAException
  {
    try
    {
      _rm._rollbackBranch(id);
    }
    catch (final XAException e)
    {
      throw e;
    }
    catch (final Exception e)
    {
      throw _error(e);
    }
  }

  /**
   * Branches expire after their manager's default timeout; a timeout of their own is not taken.
   */
  public boolean setTransactionTimeout (final int seconds) throws XAException
  {
    return false;
  }

  /**
   * Does nothing, like end; work is started on the branch through _RM._start.
   */
  public void start (final Xid id, final int flags) throws XAException
  {
  }

  public boolean equals (final Object obj)
  {
    if (this == obj)
      return true;

    return obj instanceof _XAResource && _rm.equals(((_XAResource)obj)._rm);
  }

  public int hashCode ()
  {
    return _rm.hashCode();
  }
}
