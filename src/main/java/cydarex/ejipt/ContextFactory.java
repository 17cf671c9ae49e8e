package cydarex.ejipt;

import cydarex.ejipt._util.RB;
import cydarex.ejipt._util._Id;

import java.io.BufferedInputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * The initial context factory. Inside the server, a context without a provider URL is the
 * server's local context. Any other context is asked of the server named by the provider URL
 * (<code>http://host:port</code> of its class server), logging in when a principal is given.
 */
public class ContextFactory implements InitialContextFactory
{
    /**
     * Set by the server in its own VM.
     */
    static Ejipt _ejipt;
    /**
     * The server's local context, returned when inside the server no provider URL is given.
     */
    static Context _context;
    static String _host;

    public Context getInitialContext( Hashtable environment )
	throws NamingException
    {
	// A null environment counts as having no provider URL.
	String provider = (environment == null) ? null :
	    (String)environment.get( Context.PROVIDER_URL );

	// Outside the server, or with a provider URL, the context comes from a remote server.
	if( _ejipt != null && provider == null ) {
	    return _context;
	}
	try {
	    // The server's stub is read again for every context.
	    return _getServer( provider )._getNamingContext( new _Id(), environment );
	}
	catch( RemoteException e ) {
	    // A remote failure becomes a CommunicationException that keeps the cause.
	    NamingException ne = new CommunicationException(
		RB.getString( this, "ContextFactory.communicationFailure", provider ) );
	    ne.setRootCause( e );
	    throw ne;
	}
    }

    /**
     * Reads the server's stub from its class server.
     */
    private _RemoteEjipt _getServer( String provider )
	throws NamingException
    {
	try {
	    ObjectInputStream in = new ObjectInputStream( new BufferedInputStream(
		new URL( new URL( provider ), "/reference" ).openStream() ) );
	    try {
		return (_RemoteEjipt)in.readObject();
	    }
	    finally {
		// Closed even when the read fails.
		in.close();
	    }
	}
	catch( Exception e ) {
	    // A null or malformed provider also ends up here, as a wrapped MalformedURLException.
	    NamingException ne = new CommunicationException(
		RB.getString( this, "ContextFactory.communicationFailure", provider ) );
	    ne.setRootCause( e );
	    throw ne;
	}
    }
}
