package cydarex.ejipt;

import java.security.Principal;
import security.acl.Group;

/**
 * Provides methods for managing users and roles as well as a way to log users
 * in and out.
 */
public final class UserManager 
	implements _Constants
{
	/**
	 * Holds only static methods, so it is never instantiated.
	 */
	private UserManager()
	{}
	
	/**
	 * Adds a new role.
	 * 
	 * @param role role to be added.
	 * @return the newly added role.
	 */
	public static Group addRole(Object role)
	{
		return _Role._createRole(role);
	}
	
	/**
	 * Adds a new user.
	 * 
	 * @param user user to be added.
	 * @return the newly added user.
	 */
	public static Principal addUser(Object user)
	{
		return _User._createUser(user);
	}
	
	/**
	 * Returns the principal represented by the specified key.  
	 * 
	 * @param key name of the principal to be retrieved.
	 * 
	 * @return the principal represented by the specified key.
	 */
	public static Principal getPrincipal(Object key)
	{
		return _Role._getPrincipal(key);
	}
	
	/**
	 * Returns <code>true</code> if the specified user is currently logged in.
	 * 
	 * @param user user to be examined.
	 * @return <code>true</code> if the specified user is currently logged in.
	 */
	public static boolean isLoggedIn(Principal user)
	{
		return _User._isLoggedIn(user);
	}
	
	/**
	 * Logs the specified user in.
	 * 
	 * @param user user to be logged in.
	 * 
	 * @throws SecurityException if the specified user cannot be logged in.
	 */
	public static void login(Principal user)
		throws SecurityException
	{
		_User._login(user);
	}
	
	/**
	 * Logs the specified user out.
	 * 
	 * @param user user to be logged out.
	 * @return <code>true</code> if the specified user was logged out.
	 */
	public static boolean logout(Principal user)
	{
		return _User._logout(user);
	}
	
	/**
	 * Removes the specified role.
	 * 
	 * @param role role to be removed.
	 * @return <code>true</code> if the specified role was removed.
	 * 
	 * @see #addRole
	 */
	public static boolean removeRole(Object role)
	{
		// Lookup and removal run under one lock on _Role.class. An unknown role returns false
		// rather than throwing.
		synchronized (_Role.class)
		{
			_Role objRole = _Role._getRole(role);
			return (objRole == null) ? false : objRole._remove();
		}
	}

	/**
	 * Removes the specified user. 
	 * 
	 * @param principal user to be removed.
	 * @return <code>true</code> if the specified user was removed.
	 * 
	 * @see #addUser
	 */
	public static boolean removeUser(Object principal)
	{
		synchronized (_User.class)
		{
			// Same pattern under the _User.class lock. An unknown principal returns false.
			_User user = _User._getUser(principal, false);
			return (user == null) ? false : user._remove();
		}
	}
}
