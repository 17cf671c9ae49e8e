package cydarex.ejipt._jta;

//-------------------------------------------------------------------------------------
/**
 * <code>_Abortable</code> defines the abstraction for objects which
 * participate in transactions and must be notified to <i>Rollback</i>
 * a Transaction in case of abnormal termination.
 */
interface _Abortable
//-------------------------------------------------------------------------------------
{
  /** Notify this <code>_Abortable</code> to <i>Rollback</i> a Transaction
   */
  public void _abort();

  /** Return expiration time.
   * @return the time this <code>_Abortable</code> expires.
   * Specified in GMT standard millisecond time. 0 means does not expire.
   */
  public long _getExpiration();
}
