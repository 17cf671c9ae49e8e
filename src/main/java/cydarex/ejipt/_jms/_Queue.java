package cydarex.ejipt._jms;

import javax.jms.Queue;

/** A queue: each of its messages goes to one consumer. */
final class _Queue extends _Destination implements Queue
{
  _Queue(String name)
  {
    super(name);
  }

  /**
   * Returns the same name as toString.
   */
  public String getQueueName()
  {
    return this.name;
  }

  public String toString()
  {
    return this.name;
  }
}
