package cydarex.ejipt._jta;

import cydarex.ejipt._Constants;

import java.io.Serializable;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

//-------------------------------------------------------------------------------------
public class _UserTransaction implements UserTransaction, Serializable, _Constants
//-------------------------------------------------------------------------------------
{
  /**
   * This server's manager, taken when the object is built; a client gets the server's stub in its
   * copy, so its transactions begin at that server.
   */
  private final _TM _tm;

  public _UserTransaction ()
  {
    // Null if no _TManager has been built yet; _Transaction._create then falls back to _localTM
    // when begin runs.
    _tm = _Transaction._localTM;
  }

  /**
   * A transaction already on the calling thread is refused before anything is created.
   */
  public void begin () throws NotSupportedException, SystemException
  {
    final _Caller caller = _Caller._create();

    if (caller._transaction != null)
      throw new NotSupportedException(_NESTING$NOT$SUPPORTED);

    // Bit 0x10 of the caller's transaction mode sets trace. The caller's timeout goes to _begin,
    // where 0 means the default.
    caller._attachTransaction(_Transaction._create(_tm, caller._getTimeout(), (caller._getTransactionMode() & 0x10) != 0));
  }

  /**
   * The transaction leaves the thread before it completes, whatever the outcome.
   */
  public void commit ()
    throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException
  {
    final _Caller caller = _Caller._getCaller();
    final _Transaction transaction = _getTransaction(caller);

    // Once detached, a failed commit cannot be retried through this thread.
    caller._detachTransaction();
    transaction.commit();
  }

  public int getStatus () throws SystemException
  {
    final _Caller caller = _Caller._getCaller();
    final _Transaction transaction = caller == null ? null : caller._transaction;

    // No caller, or no transaction, reads as STATUS_NO_TRANSACTION instead of throwing.
    return transaction == null ? Status.STATUS_NO_TRANSACTION : transaction.getStatus();
  }

  private static _Transaction _getTransaction (final _Caller caller)
  {
    if (caller == null || caller._transaction == null)
      throw new IllegalStateException(_NO$TRANSACTION$CONTEXT);

    return caller._transaction;
  }

  public void rollback () throws SystemException
  {
    final _Caller caller = _Caller._getCaller();
    final _Transaction transaction = _getTransaction(caller);

    // As in commit, the thread loses the transaction first, so a RemoteException still leaves the
    // thread without one.
    caller._detachTransaction();
    transaction.rollback();
  }

  public void setRollbackOnly () throws SystemException
  {
    // Throws IllegalStateException when the thread has no transaction.
    _getTransaction(_Caller._getCaller()).setRollbackOnly();
  }

  /**
   * Applies to the transactions this thread begins later; 0 means the default.
   */
  public void setTransactionTimeout (final int seconds) throws SystemException
  {
    // Creates the _Caller if the thread has none yet, so the timeout can be set before begin.
    _Caller._create()._setTimeout(seconds);
  }
}
