package cydarex.ejipt;

/**
 * A callback interface for all user sessions. 
 */
public interface UserSession 
{
	/**
	 * Called when a user login session begins.
	 * <p>
	 * User-defined session-specific initialization can be done
	 * here.
	 */
	public void begin();
	
	/**
	 * Called when a user login session ends.
	 * <p>
	 * User-defined session-specific cleanup can be done
	 * here.
	 */
	public void end();
}
