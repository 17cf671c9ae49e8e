/*
 * Lets the container read, detach and reattach the _Transaction held by the current thread's
 * _Caller, on top of the begin, commit and rollback it inherits. suspend and resume work as a
 * pair: suspend removes the thread's transaction and returns it, and resume attaches such an
 * object to a thread again.
 */
package cydarex.ejipt._jta;

import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

//-------------------------------------------------------------------------------------
public class _TransactionManager extends _UserTransaction implements TransactionManager
//-------------------------------------------------------------------------------------
{
  public _TransactionManager ()
  {
  }

  public Transaction getTransaction () throws SystemException
  {
    // _getCaller may give null for a thread with no caller yet, and that thread has no
    // transaction.
    final _Caller caller = _Caller._getCaller();

    return caller == null ? null : caller._transaction;
  }

  /**
   * Only a valid _Transaction can be resumed, on a thread that has none.
   */
  public void resume (final Transaction transaction) throws InvalidTransactionException, SystemException
  {
    if (!(transaction instanceof _Transaction) || ((_Transaction)transaction)._isInvalid)
      throw new InvalidTransactionException(_INVALID$TRANSACTION);

    try
    {
      // _create gives this thread's caller; attaching refuses a second transaction with
      // NotSupportedException, which resume may not declare, so it becomes IllegalStateException.
      _Caller._create()._attachTransaction((_Transaction)transaction);
    }
    catch (final NotSupportedException e)
    {
      throw new IllegalStateException(e.getMessage());
    }
  }

  public Transaction suspend () throws SystemException
  {
    final _Caller caller = _Caller._getCaller();
    final _Transaction transaction = caller == null ? null : caller._transaction;

    // A null result means nothing was suspended; passing it to resume gets
    // InvalidTransactionException.
    if (transaction != null)
      caller._detachTransaction();

    return transaction;
  }
}
