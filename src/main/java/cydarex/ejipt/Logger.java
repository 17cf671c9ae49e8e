package cydarex.ejipt;

/**
 * A callback interface for all loggers.
 */
public interface Logger 
{
	/**
	 * Logs an error.
	 * 
	 * @param error describes the error.
	 */
	public void logError(String error);
	
	/**
	 * Logs an exception using a brief description.
	 * 
	 * @param desc describes the situation in which the exception occurred.
	 * @param exception the exception.
	 */
	public void logException(String desc, Throwable exception);
	
	/**
	 * Logs an exception.
	 * 
	 * @param exception the exception.
	 */
	public void logException(Throwable exception);
	
	/**
	 * Logs an informational message.
	 * 
	 * @param info informational message.
	 */
	public void logMessage(String info);
	
	/**
	 * Logs a warning.
	 * 
	 * @param error describes the warning.
	 */
	public void logWarning(String error);
}
