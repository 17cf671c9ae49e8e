/*
 * Remote operations that drive branch-level work by Xid: associating XAResources with start and
 * end, finishing a branch with prepare, commit, rollback or forget, and adding synchronizations.
 */
package cydarex.ejipt._jta;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.transaction.Synchronization;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

//-------------------------------------------------------------------------------------
public interface _RM extends Remote
//-------------------------------------------------------------------------------------
{
  public void _commitBranch (Xid id, boolean onePhase) throws XAException, RemoteException;

  public boolean _end (Xid id, XAResource resource, int flags) throws XAException, RemoteException;

  public void _forgetBranch (Xid id) throws XAException, RemoteException;

  public XAResource _getResource () throws RemoteException;

  /**
   * In _RManager this returns XA_OK, or XA_RDONLY when the branch needed no commit phase.
   */
  public int _prepareBranch (Xid id) throws XAException, RemoteException;

  /**
   * _RManager does not support this and throws UnsupportedOperationException.
   */
  public Xid [] _recover (int flags) throws XAException, RemoteException;

  public void _register (Xid id, _Transaction transaction, Synchronization synchronization)
    throws XAException, RemoteException;

  public void _rollbackBranch (Xid id) throws XAException, RemoteException;

  public void _setBranchRollbackOnly (Xid id) throws RemoteException;

  public boolean _start (Xid id, XAResource resource) throws XAException, RemoteException;
}
