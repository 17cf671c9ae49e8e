package cydarex.ejipt;

import cydarex.ejipt._util.RB;

import java.io.BufferedInputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * An implementation of a static factory for creating new home objects.
 */
public final class _HomeObjectFactory implements ObjectFactory, _Constants
{
	
	/**
	 * _homes is filled in the server and keyed by the content of the first RefAddr. _ejipts caches
	 * one remote reference per codebase.
	 */
	static final Map _homes = new HashMap();
	static String _codebase;
	private static final Map _ejipts = 
		Collections.synchronizedMap (new HashMap (11));
	
	public _HomeObjectFactory() { }
	
	/**
	 * A JNDI factory object that converts JNDI References
	 * to the appropriate Java object.
	 *
	 * @param obj object referred to by the referencing object
	 * @param name name relative to nameCtx
	 * @param nameCtx context relative to which the obj
	 *                   and env parameters are specified
	 * @param env context to use to retrieve additional
	 *              environment information to use in creating the object
	 * @return the object created; null if this factory does not know how to
	 *         create an object for the given <code>obj</code>.
	 */
	public Object getObjectInstance (Object obj,
			Name name,
			Context nameCtx,
			Hashtable env) throws Exception
	{
	
		if (obj instanceof Reference)
		{
			Reference ref = (Reference) obj;
			String codebase = ref.getFactoryClassLocation();
			// A factory location equal to the server codebase means the lookup runs in the server
			// process. An unknown key returns null.
			if (_codebase != null && _codebase.equals (codebase))
			{
				// it's the server, in which case we have a Map!
				return _homes.get (ref.get(0).getContent());
			}
			else
			{
				// it's the client, in which case we have an _RemoteEjipt!
				Exception cause = null;
				// There are two attempts. A cached reference that fails is dropped, and the second
				// pass fetches a fresh one.
				for (int i = 0; i < 2; ++i)
				{
					_RemoteEjipt ejipt;
					// The lock is held across the HTTP fetch, so concurrent lookups for the same
					// codebase fetch only once. It also makes all lookups here run one at a time.
					synchronized (_ejipts)
					{
						ejipt = (_RemoteEjipt) _ejipts.get (codebase);
						if (ejipt == null)
						{
							// retrieve Ejipt remote reference from server
							String uri = (System.getProperty ("java.version")
								.startsWith ("1.1"))
								? "proxy" : "reference",
								path = codebase.substring (0,
									codebase.indexOf ("runtime")),
								url = new StringBuffer (path)
									.append (uri)
									.toString();
							try
							{
								HttpURLConnection conn =
									(HttpURLConnection) new URL (url)
									.openConnection();
								try
								{
									ObjectInputStream ois = new ObjectInputStream (
										new BufferedInputStream (
											conn.getInputStream()));
									try
									{
										ejipt = (_RemoteEjipt) ois.readObject();
									}
									finally
									{
										ois.close();
									}
								}
								finally
								{
									conn.disconnect();
								}
							}
							catch (Exception e)
							{
								// A failed fetch is not retried; it is thrown at once with the
								// cause attached.
								NamingException ne = new CommunicationException (
									RB.getString (this, "_HomeObjectFactory.communicationFailure"));
								ne.setRootCause (e);
								throw ne;
							}
							_ejipts.put (codebase,ejipt);
						}
						try
						{
							return ejipt._getObject (
								(String) ref.get(0).getContent(),null);
						}
						catch (Exception e)
						{
							_ejipts.remove (codebase);
							cause = e;
						}
					}
				}
				// Both attempts failed, and the last lookup error is reported.
				NamingException ne = new CommunicationException (
					RB.getString (this, "_HomeObjectFactory.communicationFailure"));
				ne.setRootCause (cause);
				throw ne;
			}
		}
	    // Returning null for a non-Reference lets other factories try.
	    return null;
	}
}
