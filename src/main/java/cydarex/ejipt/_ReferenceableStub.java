package cydarex.ejipt;

import java.rmi.server.RemoteRef;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

/**
 * A stub that can supply a naming reference. The class
 * has only protected constructors so it cannot be instantiated.
 */
public abstract class _ReferenceableStub
    extends _CallableStub
    implements Referenceable
{

    Reference _reference;
    boolean _isLocal;


    protected _ReferenceableStub()
    {
    }


    protected _ReferenceableStub( RemoteRef remoteRef )
    {
	super( remoteRef );
    }


    public final Reference getReference()
	throws NamingException
    {
	// May be null if nothing has assigned a reference.
	return _reference;
    }

 
}
