package cydarex.ejipt._jta;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

//-------------------------------------------------------------------------------------
public interface _TM extends Remote
//-------------------------------------------------------------------------------------
{
  /**
   * Every operation after _begin is keyed by the global Xid that _begin returns. The method hashes
   * in Ejipt_Stub fix these signatures.
   */
  public Xid _begin (int timeout, boolean trace) throws RemoteException;

  /**
   * Returns the branch Xid of resource in the transaction; an equal resource gets the same Xid.
   */
  public Xid _beginBranch (Xid id, XAResource resource) throws RollbackException, RemoteException;

  /**
   * In _TManager an unknown Xid also throws RollbackException, and afterwards the Xid is unknown
   * whatever the outcome.
   */
  public void _commit (Xid id)
    throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException, RemoteException;

  /**
   * In _TManager an unknown Xid gives Status.STATUS_NO_TRANSACTION rather than an exception.
   */
  public int _getStatus (Xid id) throws RemoteException;

  /**
   * In _TManager rolling back an unknown Xid does nothing.
   */
  public void _rollback (Xid id) throws RemoteException;

  public void _setRollbackOnly (Xid id) throws RemoteException;
}
