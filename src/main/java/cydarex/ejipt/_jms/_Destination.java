/*
 * Base for named destinations that also carries per-delivery routing data: a connection id, a
 * session id for client acknowledgement and a message id. Copies made by _clone are tagged with a
 * connection id so _acknowledge can find the open connection in _Connection._connections and
 * acknowledge up to the stored message id. Equality and hashing use only the concrete class and
 * name.
 */
package cydarex.ejipt._jms;

import java.io.Serializable;

import javax.jms.Destination;
import javax.jms.JMSException;

public abstract class _Destination
  implements Destination, Cloneable, Serializable
{
  public String name;
  private Integer _connectionId;
  private Integer _sessionId;
  private int _messageId;

  protected _Destination(String name)
  {
    this.name = name;
  }

  /**
   * Does nothing once the connection has closed, since close removes it from the registry.
   */
  final void _acknowledge()
    throws JMSException
  {
    _Connection connection = (_Connection)_Connection._connections.get(this._connectionId);

    if (connection != null)
      connection._acknowledge(this, this._sessionId, this._messageId);
  }

  /**
   * Shallow copy with only the connection id replaced.
   */
  final _Destination _clone(Integer connectionId)
  {
    try
    {
      _Destination destination = (_Destination)super.clone();

      destination._connectionId = connectionId;

      return destination;
    }
    catch (CloneNotSupportedException cloneNotSupportedException)
    {
    }

    // Reached only if cloning failed, which Cloneable rules out.
    throw new InternalError();
  }

  final Integer _getConnectionId()
  {
    return this._connectionId;
  }

  public final int _getMessageId()
  {
    return this._messageId;
  }

  final Integer _getSessionId()
  {
    return this._sessionId;
  }

  public final void _setMessageId(int messageId)
  {
    this._messageId = messageId;
  }

  final void _setSessionId(Integer sessionId)
  {
    this._sessionId = sessionId;
  }

  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException cloneNotSupportedException)
    {
    }

    throw new InternalError();
  }

  public final boolean equals(Object other)
  {
    if (this == other)
      return true;

    // Exact class match: a queue and a topic with the same name are not equal.
    if ((other instanceof _Destination) && getClass().equals(other.getClass()))
      return this.name.equals(((_Destination)other).name);

    return false;
  }

  public final int hashCode()
  {
    // Consistent with equals, which also requires equal names; a null name fails both.
    return this.name.hashCode();
  }
}
