package cydarex.ejipt._jta;

import cydarex.ejipt.Logger;
import cydarex.ejipt._Runtime;
import cydarex.ejipt._util.RB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.rmi.RemoteException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

//-------------------------------------------------------------------------------------
public final class _TManager extends _Manager implements _TM, Serializable
//-------------------------------------------------------------------------------------
{
  /**
   * Serialization replaces this object with _remoteTM, and equals and hashCode delegate to it, so
   * the local and remote forms compare equal.
   */
  private final _TM _remoteTM;

  /**
   * Traced transactions log through the server, which is a Logger; without one, nothing is traced.
   */
  private final Logger _logger;

  public _TManager (final _TM remote, final int timeout)
  {
    super(timeout);

    _remoteTM = remote;
    // Any other _TM leaves _logger null, and _begin then passes null even for traced transactions.
    _logger = remote instanceof Logger ? (Logger)remote : null;

    // Makes this manager the process's _localTM; a second _TManager replaces the first.
    _Transaction._init(this);
  }

  public Xid _begin (final int timeout, final boolean trace) throws RemoteException
  {
    final _Xid id = new _Xid();

    // A timeout of zero or less means the default, in seconds like it.
    final long expiration = System.currentTimeMillis() + (timeout > 0 ? timeout : _defaultTimeout) * 1000L;

    // The expiration is absolute milliseconds: timeout 30 gives now + 30 000; 0 or -5 uses
    // _defaultTimeout seconds. Only traced transactions get the logger.
    _register(id, new _Coordinator(this, id, expiration, trace ? _logger : null));

    return id;
  }

  public Xid _beginBranch (final Xid id, final XAResource resource) throws RollbackException, RemoteException
  {
    // An unknown or finished Xid surfaces as RollbackException from _getCoordinator.
    return _getCoordinator(id)._beginBranch(resource);
  }

  public void _commit (final Xid id)
    throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException, RemoteException
  {
    // The coordinator only marks itself expired when done, so it is removed here, whatever the
    // outcome.
    try
    {
      _getCoordinator(id)._commit();
    }
    finally
    {
      _unregister(id);
    }
  }

  /**
   * An unknown Xid belongs to a transaction that has completed, or that timed out and was rolled
   * back.
   */
  private _Coordinator _getCoordinator (final Xid id) throws RollbackException
  {
    final _Coordinator coordinator = _lookup(id);

    if (coordinator == null)
      throw new RollbackException(RB.getString(this, "_TManager.unknownTransaction", id));

    return coordinator;
  }

  public int _getStatus (final Xid id) throws RemoteException
  {
    final _Coordinator coordinator = _lookup(id);

    // The coordinator's states use the javax.transaction.Status values.
    return coordinator == null ? Status.STATUS_NO_TRANSACTION : coordinator._getStatus();
  }

  void _logCommitted (final _Xid id) throws IOException
  {
    // The line reads "committed " and then the _Xid's toString form.
    _log("committed " + id);
  }

  void _logPrepared (final _Xid id, final int count, final byte [] branchNos) throws IOException
  {
    final StringBuffer line = new StringBuffer("prepared ").append(id).append(' ').append(count);

    // Branch numbers are written unsigned: the byte -1 (0xff) logs as 255.
    for (int i = 0; i < branchNos.length; i++)
      line.append(' ').append(branchNos[i] & 0xff);

    _log(line.toString());
  }

  /**
   * The prepared and committed records of two-phase commits are appended to runtime/transactions.log,
   * one line each, synced before the coordinator goes on. Nothing reads them back. The class lock
   * keeps the lines of all coordinators in this process apart.
   */
  private static void _log (final String line) throws IOException
  {
    synchronized (_TManager.class)
    {
      // Opened in append mode and closed on every call, so each line lands at the current end of
      // the file.
      final FileOutputStream out =
        new FileOutputStream(new File(_Runtime._getEjbDir(), "runtime" + File.separator + "transactions.log"), true);

      try
      {
        // UTF-8 with the platform line separator, one record per line.
        out.write((line + System.getProperty("line.separator")).getBytes("UTF-8"));
        // sync returns only once the bytes are on the device; if it fails, an IOException goes
        // back to the caller.
        out.getFD().sync();
      }
      finally
      {
        out.close();
      }
    }
  }

  private _Coordinator _lookup (final Xid id)
  {
    // Lookups take the map's own lock.
    synchronized (_abortables)
    {
      return (_Coordinator)_abortables._get(id);
    }
  }

  public void _rollback (final Xid id) throws RemoteException
  {
    final _Coordinator coordinator = _lookup(id);

    // An IllegalStateException means a commit runs or has run, and that commit unregisters.
    if (coordinator != null)
    {
      coordinator._rollback();

      // Reached only if _rollback returned normally; an exception from it leaves the coordinator
      // registered.
      _unregister(id);
    }
  }

  public void _setRollbackOnly (final Xid id) throws RemoteException
  {
    final _Coordinator coordinator = _lookup(id);

    // The coordinator is marked outside the map lock.
    if (coordinator != null)
      coordinator._setRollbackOnly();
  }

  public boolean equals (final Object obj)
  {
    if (this == obj)
      return true;

    return _remoteTM.equals(obj);
  }

  public int hashCode ()
  {
    return _remoteTM.hashCode();
  }

  private Object writeReplace () throws ObjectStreamException
  {
    // Receivers get the remote _TM, so the coordinator map never leaves this process.
    return _remoteTM;
  }
}
