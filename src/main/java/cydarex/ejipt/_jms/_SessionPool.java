package cydarex.ejipt._jms;

import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;

/**
* Server sessions are not supported; the pool always returns null.
*/

final class _SessionPool implements ServerSessionPool
{
  /**
   * Callers must handle the null; no ServerSession is ever produced.
   */
  public ServerSession getServerSession() throws JMSException
  { return null; }
}
