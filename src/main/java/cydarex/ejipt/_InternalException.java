package cydarex.ejipt;

/**
 * A specific exception thrown by EJIPT and passed back to the client.
 * It is useful when a service is unavailable, informs an application that 
 * a serious internal problem has occurred.
 *   
 **/
public final class _InternalException extends RuntimeException
{
	/**
	 * toString delegates to the detail, so the detail must never be null.
	 */
	final Throwable _detail;

	/**
	 * This constructor always logs.
	 */
	public _InternalException (String message, Throwable detail)
	{
		super (message);
		_detail = detail;
		_Runtime._logException (message,detail);
	}

	/**
	 * With shouldLog false the exception is not logged, as for a removed object.
	 */
	public _InternalException (Throwable detail, boolean shouldLog)
	{
		super (detail.getMessage());
		_detail = detail;
		if (shouldLog)
		{
			_Runtime._logException (detail);
		}
	}
	
	/**
	 * A string representation of the detail object.
	 * @return a String that reflects the state of the
	 * detail object.
	 */
	public String toString()
	{
		return _detail.toString();
	}
}
