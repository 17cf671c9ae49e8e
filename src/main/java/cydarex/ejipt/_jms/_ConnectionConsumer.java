/*
 * Connection consumer whose close does nothing and which reports no server session pool.
 */
package cydarex.ejipt._jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

final class _ConnectionConsumer
  implements ConnectionConsumer
{
  public void close()
    throws JMSException
  {
  }

  public ServerSessionPool getServerSessionPool()
    throws JMSException
  {
    return null;
  }
}
