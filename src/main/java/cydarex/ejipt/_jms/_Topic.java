package cydarex.ejipt._jms;

import javax.jms.Topic;

/** A topic: each of its messages goes to every subscriber. */
final class _Topic extends _Destination implements Topic
{
  _Topic(String name)
  {
    super(name);
  }

  /**
   * Returns the same name as toString.
   */
  public String getTopicName()
  {
    return this.name;
  }

  public String toString()
  {
    return this.name;
  }
}
