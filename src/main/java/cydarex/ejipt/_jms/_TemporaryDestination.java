/*
 * Acts as one destination type for both temporary queues and temporary topics; it holds no state,
 * delete does nothing, and both name getters return null.
 */
package cydarex.ejipt._jms;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;

final class _TemporaryDestination implements TemporaryQueue, TemporaryTopic {

  /**
   * Constructor.
   */
  _TemporaryDestination(_Session session) { }

  public void delete()
    throws JMSException {

  }

  public String getQueueName() {

    return null;
  }

  public String getTopicName() {

    return null;
  }
}
