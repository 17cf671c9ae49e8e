package cydarex.ejipt;

/**
 * Contains constants for initial context properties.
 * <p>
 * Each constant corresponds to an initial context property
 * that can be used when creating a queue or topic connection 
 * factory.
 */
public interface JmsProperties 
{
	/**
	 * Specifies the default delivery mode for all message producers that 
	 * are created using the connection factory. (Value = <code>"jms.defaultDeliveryMode"</code>) 
	 */
	public String DEFAULT_DELIVERY_MODE = "jms.defaultDeliveryMode";
	
	/**
	 * Specifies the default priority for all message producers that 
	 * are created using the connection factory. (Value = <code>"jms.defaultPriority"</code>)
	 */
	public String DEFAULT_PRIORITY = "jms.defaultPriority";
	
	/**
	 * Specifies the default time-to-live for all 
	 * message producers that are created using the connection factory. 
	 * (Value = <code>"jms.defaultTimeToLive"</code>)
	 */
	public String DEFAULT_TIME_TO_LIVE = "jms.defaultTimeToLive";
	
	/**
	 * Specifies the message capacity.
	 * (Value = <code>"jms.messageCapacity"</code>)
	 */
	public String MESSAGE_CAPACITY = "jms.messageCapacity";
	
	/**
	 * Specifies the multicast group address to use for all message 
	 * producers and consumers that are created using the connection factory.
	 * (Value = <code>"jms.multicast.groupAddress"</code>)
	 */
	public String MULTICAST_GROUP_ADDRESS = "jms.multicast.groupAddress";

	/**
	 * Specifies the multicast buffer size to use for all message producers and 
	 * consumers that are created using the connection factory. 
	 * (Value = <code>"jms.multicast.bufferSize"</code>)
	 */
	public String MULTICAST_BUFFER_SIZE = "jms.multicast.bufferSize";
	
	/**
	 * Specifies the multicast port to use for all message producers and 
	 * consumers that are created using the connection factory. 
	 * (Value = <code>"jms.multicast.port"</code>)
	 */
	public String MULTICAST_PORT = "jms.multicast.port";
	
	/**
	 * Specifies the multicast TTL to use for all message producers and 
	 * consumers that are created using the connection factory. 
	 * (Value = <code>"jms.multicast.ttl"</code>)
	 */
	public String MULTICAST_TTL = "jms.multicast.ttl";
}
