/*
 * Provides a flat, in-memory naming context that maps string names to objects in one table, with
 * no subcontexts. Each Name overload converts its argument with toString and hands off to the
 * String version, so subclasses only need to override the String methods. A lookup first unwraps a
 * _Proxy from its marshalled copy, then turns a Reference into an object through NamingManager.
 * The listing enumerations work in the same way over a snapshot of the table. The environment
 * table is created lazily and shared with callers.
 */
package cydarex.ejipt;

import cydarex.ejipt._util.RB;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.MarshalledObject;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

/**
 * Naming context.
 */
public abstract class _NamingContext
    implements Context, Serializable
{

    /**
     * Message texts are resolved from the resource bundle once, when the class loads, and are
     * reused by the nested classes.
     */
    static final String
	_CONTEXT$CLOSED =
	RB.getString(_NamingContext.class, "_NamingContext.contextClosed");

    static final String
	_ENUMERATION$CLOSED =
	RB.getString(_NamingContext.class, "_NamingContext.enumerationClosed");

    static final String
	_REFERENCE$FAILED =
	RB.getString(_NamingContext.class, "_NamingContext.referenceFailed");

    static final String
	_UNMARSHAL$FAILED =
	RB.getString(_NamingContext.class, "_NamingContext.unmarshalFailed");

    /**
     * These statics are held at class level and shared by every context instance; nothing in this
     * class assigns them.
     */
    static TransactionManager _transactionManager;
    static UserTransaction _userTransaction;
    static Hashtable _homes;
    static boolean _marshal;

    /**
     * Holds each binding under its full string name; a value may be a plain object, a _Proxy or a
     * Reference, and it is resolved only on lookup or listing.
     */
    final Hashtable _entries = new Hashtable();
    /**
     * May stay null until addToEnvironment or getEnvironment creates it; it is also passed to
     * NamingManager when a Reference is resolved.
     */
    Hashtable _environment;


    _NamingContext( Hashtable environment )
    {
	// The caller's table is kept by reference, not copied.
	_environment = environment;
    }


    public final synchronized Object addToEnvironment( String property,
						       Object value )
	throws NamingException
    {
	if ( _environment == null )
	    _environment = new Hashtable();
	return _environment.put( property, value );
    }


    public void bind( String name, Object object )
	throws NamingException
    {
	// The empty name stands for this context itself (lookup of "" returns this), so it cannot be
	// bound, and Hashtable cannot hold a null value.
	if ( name.length() == 0 || object == null )
	    throw new IllegalArgumentException();
	// The existence check and the put share one lock, so two callers binding the same name cannot
	// both succeed.
	synchronized ( _entries ) {
	    if ( _entries.get( name ) != null )
		throw new NameAlreadyBoundException( name );
	    _entries.put( name, object );
	}
    }


    public final void bind( Name name, Object object )
	throws NamingException
    {
	// A composite Name becomes one flat key; for example "a/b" is stored as the single string
	// "a/b".
	bind( name.toString(), object );
    }


    /**
     * Closing releases nothing; the bindings stay usable.
     */
    public void close()
	throws NamingException
    {
    }


    public String composeName( String name, String child )
	throws NamingException
    {
	throw new OperationNotSupportedException();
    }


    public final Name composeName( Name name, Name child )
	throws NamingException
    {
	throw new OperationNotSupportedException();
    }


    public Context createSubcontext( String name )
	throws NamingException
    {
	throw new OperationNotSupportedException();
    }


    public final Context createSubcontext( Name name )
	throws NamingException
    {
	return createSubcontext( name.toString() );
    }


    public void destroySubcontext( String name )
	throws NamingException
    {
	throw new OperationNotSupportedException();
    }


    public final void destroySubcontext( Name name )
	throws NamingException
    {
	destroySubcontext( name.toString() );
    }


    /**
     * Returns the live table rather than a copy, so a caller's changes also affect later Reference
     * resolution.
     */
    public final synchronized Hashtable getEnvironment()
	throws NamingException
    {
	if ( _environment == null )
	    _environment = new Hashtable();
	return _environment;
    }


    public String getNameInNamespace()
	throws NamingException
    {
	throw new OperationNotSupportedException();
    }


    public NameParser getNameParser( String name )
	throws NamingException
    {
	throw new OperationNotSupportedException();
    }


    public final NameParser getNameParser( Name name )
	throws NamingException
    {
	return getNameParser( name.toString() );
    }


    /**
     * Only the empty name, meaning this context, can be listed; any other name is reported as not
     * being a context.
     */
    public NamingEnumeration list( String name )
	throws NamingException
    {
	if ( name.length() == 0 ) {
	    return  new _Names();
	} else
	    throw new NotContextException
		( RB.getString( this, "_NamingContext.cannotBeListed", name ) );
    }


    public final NamingEnumeration list( Name name )
	throws NamingException
    {
	return list( name.toString() );
    }


    public NamingEnumeration listBindings( String name )
	throws NamingException
    {
	if ( name.length() == 0 )
	    return new _Bindings();
	else throw new NotContextException
		 ( RB.getString( this, "_NamingContext.cannotBeListed", name ) );
    }


    public final NamingEnumeration listBindings( Name name )
	throws NamingException
    {
	return listBindings( name.toString() );
    }


    public Object lookup( String name )
	throws NamingException
    {
	if ( name.length() == 0 )
	    return this;

	Object object;

	object = _entries.get( name );
	// The proxy is resolved before the null check, and _resolve may throw a NamingException if
	// unmarshalling fails.
	if ( object instanceof _Proxy )
	    object = ( (_Proxy) object )._resolve();
	if ( object == null )
	    throw new NameNotFoundException
		( RB.getString( this, "_NamingContext.notFound", name ) );
	// A NamingException from the object factory is rethrown unchanged, and any other exception is
	// wrapped with the original as root cause.
	if ( object instanceof Reference ) {
	    try {
		return NamingManager.getObjectInstance( object, null,
						    this, _environment );
	    } catch ( Exception except ) {
		if ( except instanceof NamingException )
		    throw (NamingException) except;
		NamingException ne = new NamingException( _REFERENCE$FAILED );
		ne.setRootCause( except );
		throw ne;
	    }
	} else
	    return object;
    }


    public final Object lookup( Name name )
	throws NamingException
    {
	return lookup( name.toString() );
    }


    /**
     * Links are not treated differently, so this gives the same result as lookup.
     */
    public Object lookupLink( String name )
	throws NamingException
    {
	return lookup( name );
    }


    public final Object lookupLink( Name name )
	throws NamingException
    {
	return lookupLink( name.toString() );
    }


    /**
     * Unlike bind, an existing binding is replaced without error.
     */
    public void rebind( String name, Object object )
	throws NamingException
    {
	if ( name.length() == 0 || object == null )
	    throw new IllegalArgumentException();
	else
	    _entries.put( name, object );
    }


    public final void rebind( Name name, Object object )
	throws NamingException
    {
	rebind( name.toString(), object );
    }


    public final synchronized Object removeFromEnvironment( String property )
	throws NamingException
    {
	return ( _environment == null ? null :
		 _environment.remove( property ) );
    }


    public void rename( String oldName, String newName )
	throws NamingException
    {
	// Checks run in order: the new name must be free, then the old name must exist. For example,
	// rename("x","x") fails with NameAlreadyBoundException, because "x" is already bound.
	if ( oldName.length() == 0 || newName.length() == 0 )
	    throw new IllegalArgumentException();
	synchronized ( _entries ) {
	    Object object;
	    if ( _entries.get( newName ) != null )
		throw new NameAlreadyBoundException( newName );
	    if ( ( object = _entries.get( oldName ) ) == null )
		throw new NameNotFoundException
		    ( RB.getString( this, "_NamingContext.notFound", oldName ) );

	    // The put comes before the remove, so under the lock the object is never absent from both
	    // names.
	    _entries.put( newName, object );
	    _entries.remove( oldName );
	}
    }


    public final void rename( Name oldName, Name newName )
	throws NamingException
    {
	rename( oldName.toString(), newName.toString() );
    }


    public void unbind( String name )
	throws NamingException
    {
	// Removing a name that is not bound does nothing and raises no error.
	_entries.remove( name );
    }


    public final void unbind( Name name )
	throws NamingException
    {
	unbind( name.toString() );
    }


    /**
     * A proxy to keep an object but not unless it has to.
     */
    final static class _Proxy
	implements Serializable
    {

	/**
	 * Serialized with the proxy, while the live object is transient; after deserialization only
	 * the marshalled copy remains.
	 */
	private final Object _marshalled;
	private transient Object _object;

	_Proxy( Object object )
	    throws IOException
	{
	    // Serializes the object at once, so a non-serializable object fails here with IOException
	    // rather than at lookup.
	    _marshalled = new MarshalledObject( object );
	    _object = object;
	}

	Object _resolve()
	    throws NamingException
	{
	    // The unmarshalled object is cached, so each proxy is deserialized at most once per
	    // instance.
	    if ( _object == null ) {
		try {
		    _object = ( (MarshalledObject) _marshalled ).get();
		} catch ( Throwable except ) {
		    NamingException ne = new NamingException( _UNMARSHAL$FAILED );
		    ne.setRootCause( except );
		    throw ne;
		}
	    }
	    return _object;
	}

    }


    /**
     * List all names in a context.
     */
    class _Names
	implements NamingEnumeration
    {

	/**
	 * Enumerates the entries as they stand when the enumeration is created, over a copy of the
	 * context's table, so a later unbind does not reach it.
	 */
	final Hashtable _table = (Hashtable) _entries.clone();
	/**
	 * Set to null by close, which makes every later call throw IllegalStateException.
	 */
	Enumeration _names = _table.keys();

	public final void close()
	{
	    _names = null;
	}


	public final boolean hasMore()
	    throws NamingException
	{
	    return hasMoreElements();
	}


	public final boolean hasMoreElements()
	{
	    if ( _names == null )
		throw new IllegalStateException( _ENUMERATION$CLOSED );
	    return _names.hasMoreElements();
	}


	public Object next()
	    throws NamingException
	{
	    Object object;
	    String name;
	    String className;

	    if ( _names == null )
		throw new IllegalStateException( _ENUMERATION$CLOSED );
	    // Throws NoSuchElementException once the snapshot is exhausted.
	    name = (String) _names.nextElement();
	    object = _table.get( name );
	    if ( object instanceof _Proxy )
		object = ( (_Proxy) object )._resolve();
	    // For a Reference the class name comes from the reference itself, so no object factory is
	    // invoked.
	    if ( object instanceof Reference )
		className = ( (Reference) object ).getClassName();
	    else
		className = object.getClass().getName();
	    return new NameClassPair( name, className );
	}	


	/**
	 * A NamingException, such as a failed proxy unmarshal, turns into a null element here.
	 */
	public final Object nextElement()
	{
	    try {
		return next();
	    } catch ( NamingException except ) {
		return null;
	    }
	}

    }


    /**
     * List all bindings in a context.
     */
    final class _Bindings
	extends _Names
    {

	/**
	 * Unlike _Names.next, a Reference is resolved into an instance through NamingManager. The
	 * reported class name is still the one from the reference.
	 */
	public Object next()
	    throws NamingException
	{
	    Object object;
	    Object instance;
	    String name;

	    if ( _names == null )
		throw new IllegalStateException( _ENUMERATION$CLOSED );
	    name = (String) _names.nextElement();
	    object = _table.get( name );
	    if ( object instanceof _Proxy )
		object = ( (_Proxy) object )._resolve();
	    if ( object instanceof Reference ) {
		try {
		    instance = NamingManager.getObjectInstance( object, null,
								_NamingContext.this,
								_environment );
		    return new Binding( name,
					( (Reference) object ).getClassName(),
					instance );
		} catch ( Exception except ) {
		    if ( except instanceof NamingException )
			throw (NamingException) except;
		    NamingException ne = new NamingException( _REFERENCE$FAILED );
		    ne.setRootCause( except );
		    throw ne;
		}
	    } else
		return new Binding( name, object.getClass().getName(), object );
	}	

    }

}
