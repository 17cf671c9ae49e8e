package cydarex.ejipt;

/**
 * This exception is thrown when an operation times out, for example
 * when a database connection cannot be obtained in time.
 */
public final class TimeoutException 
	extends RuntimeException
{
	/**
	 * Constructs a <code>TimeoutException</code> with the specified error message.
	 *
	 * @param error message.
	 */
	public TimeoutException(String error)
	{
		// Unchecked, so methods may throw it without declaring it.
		super(error);
	}
}
