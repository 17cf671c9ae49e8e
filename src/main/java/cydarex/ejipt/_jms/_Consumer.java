/*
 * Message consumer for both queues and topics that delegates every receive and listener change to
 * its session, identified by a consumer id and described by a _Filter holding the destination,
 * selector, no-local flag and receive timeout. A null session marks the consumer closed; close,
 * finalization and serialization all clear it.
 */
package cydarex.ejipt._jms;

import cydarex.ejipt._util.RB;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

final class _Consumer
  implements QueueReceiver, TopicSubscriber, Serializable
{
  private static final String _INVALID$CONSUMER = RB.getString(_Consumer.class, "_Consumer.invalidConsumer");
  private _Session _session;
  private final Integer _consumerId;
  private final _Filter _filter;

  _Consumer(_Session session, Integer consumerId, _Filter filter)
  {
    this._session = session;
    this._consumerId = consumerId;
    this._filter = filter;
  }

  /**
   * Repeatable: the listener is removed from the session once, then the session reference is
   * dropped.
   */
  public void close()
    throws JMSException
  {
    if (this._session != null)
    {
      this._session._removeListener(this._consumerId, this._filter);

      this._session = null;
    }
  }

  /**
   * Closing on finalization detaches the listener of a consumer that was never closed.
   */
  protected void finalize()
    throws Throwable
  {
    close();
  }

  public MessageListener getMessageListener()
    throws JMSException
  {
    if (this._session == null)
      throw new javax.jms.IllegalStateException(_INVALID$CONSUMER);

    return this._session._getListener(this._consumerId);
  }

  /**
   * The filter getters need no session, so they keep working after close.
   */
  public String getMessageSelector()
    throws JMSException
  {
    return this._filter._selector;
  }

  public boolean getNoLocal()
    throws JMSException
  {
    return this._filter._noLocal;
  }

  /**
   * The cast fails on a topic consumer; getTopic likewise fails on a queue consumer.
   */
  public Queue getQueue()
    throws JMSException
  {
    return (Queue)this._filter._destination;
  }

  public Topic getTopic()
    throws JMSException
  {
    return (Topic)this._filter._destination;
  }

  public Message receive()
    throws JMSException
  {
    // Timeout 0 is non-negative, so _Connection._consume registers it for a pushed message.
    return receive(0L);
  }

  public Message receive(long timeout)
    throws JMSException
  {
    // Negative timeouts are refused, keeping -1 reserved for receiveNoWait.
    if (timeout < 0L)
      throw new IllegalArgumentException();

    if (this._session == null)
      throw new javax.jms.IllegalStateException(_INVALID$CONSUMER);

    // The timeout travels in the shared filter; _Dispatcher._unregister resets it to 0 after each
    // waiting receive.
    this._filter._expiration = timeout;

    return this._session._consume(this._filter);
  }

  public Message receiveNoWait()
    throws JMSException
  {
    if (this._session == null)
      throw new javax.jms.IllegalStateException(_INVALID$CONSUMER);

    // -1 makes _Dispatcher._register skip registration, so only a message already available is
    // returned.
    this._filter._expiration = -1L;

    return this._session._consume(this._filter);
  }

  public void setMessageListener(MessageListener listener)
    throws JMSException
  {
    if (this._session == null)
      throw new javax.jms.IllegalStateException(_INVALID$CONSUMER);

    // A null listener removes the current one.
    if (listener == null)
      this._session._removeListener(this._consumerId, this._filter);
    else
      this._session._addListener(this._consumerId, this._filter, listener);
  }

  /**
   * The session is written with the consumer, then this instance drops it and from then on behaves
   * as closed.
   */
  private void writeObject(ObjectOutputStream stream)
    throws IOException
  {
    stream.defaultWriteObject();

    this._session = null;
  }
}
