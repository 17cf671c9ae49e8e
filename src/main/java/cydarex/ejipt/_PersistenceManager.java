package cydarex.ejipt;

import cydarex.ejipt._ejb._FieldManager;
import cydarex.ejipt._ejb._KeyFactory;
import cydarex.ejipt._ejb._PersistenceAgent;
import cydarex.ejipt._util.RB;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.ejb.EnterpriseBean;

/**
 * Implements the basic set of persistence agents for loading and
 * storing data, creating, removing and finding one or more objects.
 * <p>
 * For each set of callback methods (ejbStore, ejbLoad, etc) multiple
 * persistence agents may be defined.
 */
final class _PersistenceManager
    implements _Constants
{

    /**
     * True if the bean uses direct persistence; false for managed persistence.
     */
    final boolean _isDirect;

    /**
     * Map of object finder agents indexed by finder method.
     */
    private final Map _finders = new HashMap( 11 );

    /**
     * Persistence agents for each callback, or null if none are defined.
     */
    private final _PersistenceAgent[] _creators;
    private final _PersistenceAgent[] _postCreators;
    private final _PersistenceAgent[] _loaders;
    private final _PersistenceAgent[] _storers;
    private final _PersistenceAgent[] _removers;

    /**
     * The key factory to manage primary keys.
     */
    private final _KeyFactory _factory;


    _PersistenceManager( _EntityHomeObject home )
    {
	// Each callback gets its own agent list read from the bean properties; a null list means the
	// callback has no agents.
	_creators = _createAgents( home, "ejipt.createSQL" );
	_postCreators = _createAgents( home, "ejipt.postCreateSQL" );
	_loaders = _createAgents( home, "ejipt.loadSQL" );
	_storers = _createAgents( home, "ejipt.storeSQL" );
	_removers = _createAgents( home, "ejipt.removeSQL" );
	_createFinders( home );
	
	// The bean counts as direct only when no callback agents exist at all; finders do not affect
	// this.
	_isDirect = ( _creators == null && _postCreators == null &&
		      _loaders == null && _storers == null &&
		      _removers == null );

	Field[] fields;
	String containerManagedFields;

	containerManagedFields =
	    home._properties.getProperty( "ejb.containerManagedFields" );
	fields = _FieldManager._getFields( home._beanClass,
					   containerManagedFields,
					   null, null );
	_factory = new _KeyFactory( home._keyClass, fields );
	// The same container-managed field set feeds both the key factory and the persistent field
	// registration.
	_FieldManager._setPersistentFields( home._beanClass, fields );
    }


    /**
     * Called to activate an object. Initializes the bean's key
     * fields from the primary key.
     */
    void _activate( _EntityContext context, Object key )
	throws Exception
    {
	_factory._initFields( context._bean, key );
    }


    /**
     * Called to create a new object instance. Returns the primary
     * key created from the bean's fields.
     */
    Object _create( _EntityContext context, Object[] parameters )
	throws Exception
    {
	EnterpriseBean bean;

	bean = context._bean;
	if ( ! _isDirect && _creators != null )
	    for ( int i = 0 ; i < _creators.length ; ++i )
		_creators[ i ]._execute( bean, parameters, null, null );
	return _factory._createKey( bean );
    }


    private _PersistenceAgent[] _createAgents( _EntityHomeObject home,
					       String name )
    {
	ArrayList agents;
	String suffix;
	int index;
	
	agents = new ArrayList();
	suffix = "";
	// Reads the base property, then the same name suffixed 2, 3 and so on, stopping at the first
	// gap; for example createSQL, createSQL2, createSQL3 but not createSQL4 if createSQL3 is
	// absent.
	for ( index = 2 ; true ; suffix = String.valueOf( index++ ) ) {
	    if ( home._properties.getProperty( name + suffix ) == null )
		break;
	    agents.add
		( new _PersistenceAgent( home._key,
					 home._properties,
					 home._beanClass,
					 name + suffix ) );
	}

	if ( agents.isEmpty() )
	    return null;
	else
	    return (_PersistenceAgent[]) 
		agents.toArray( new _PersistenceAgent[ agents.size() ] );
    }


    private void _createFinders( _EntityHomeObject home )
    {
	Enumeration names;
	String name;
	_PersistenceAgent[] agents;
	String method;

	names = home._properties.propertyNames();
	while ( names.hasMoreElements() ) {
	    name = (String) names.nextElement();
	    if ( name.startsWith( "ejipt.find" ) && name.endsWith( "SQL" ) ) {
		// Strip the "ejipt." prefix and the "SQL" suffix
		method = name.substring( 6 );
		method = method.substring( 0, method.length() - 3 );
		// Numbered variants such as findByNameSQL2 also match this prefix and suffix and get their
		// own entry.
		agents = _createAgents( home, name );
		_finders.put( method, agents );
	    }
	}
    }


    /**
     * Called to find one or more keys.
     *
     * @param method The name of the finder method
     * @param context The entity context
     * @param parameters Parameters passed to the finder method
     * @return All the keys found, or null if no such finder is defined
     */
    Collection _find( String method, _EntityContext context, Object[] parameters )
	throws Exception
    {
	_PersistenceAgent[] agents;
	EnterpriseBean bean;
	_EnumerableList keys;

	// Finders run only through agents, so direct persistence cannot use them.
	if ( _isDirect )
	    throw new UnsupportedOperationException( RB.getString( this,
								   "_PersistenceManager.unsupported" ) );

	agents = (_PersistenceAgent[]) _finders.get( method );
	if ( agents == null ) {
	    _Runtime._logWarning( RB.getString( this,
						"_PersistenceManager.notFound",
						method ) );
	    // An unknown finder is logged and reported as null rather than as an empty result.
	    return null;
	}
	bean = context._bean;
	keys = new _EnumerableList();
	for ( int i = 0 ; i < agents.length ; ++i )
	    agents[ i ]._execute( bean, parameters, keys, _factory );
	return keys;
    }


    /**
     * Called to load the state of an object instance. The instance
     * must still be associated with the correct primary key.
     */
    void _load( _EntityContext context )
	throws Exception
    {
	EnterpriseBean bean;

	if ( _isDirect )
	    context._loadInstance();
	else if ( _loaders != null ) {
	    bean = context._bean;
	    for ( int i = 0 ; i < _loaders.length ; ++i )
		_loaders[ i ]._execute( bean, null, null, null );
	}
    }


    void _postCreate( _EntityContext context, Object[] parameters )
	throws Exception
    {
	EnterpriseBean bean;

	bean = context._bean;
	if ( _isDirect ) {
	    // A direct bean whose key is already stored is reloaded instead of being stored again.
	    if ( context._isStored( context.getPrimaryKey() ) )
		context._loadInstance();
	    else
		context._storeInstance();
	} else {
	    if ( _postCreators != null )
		for ( int i = 0 ; i < _postCreators.length ; ++i )
		    _postCreators[ i ]._execute( bean, parameters, null, null );
	}
    }

    /**
     * Called to remove an object instance. The object's primary key
     * must be associated with the instance.
     */
    void _remove( _EntityContext context )
	throws Exception
    {
	EnterpriseBean bean;

	if ( _isDirect )
	    context._removeInstance();
	else if ( _removers != null ) {
	    bean = context._bean;
	    for ( int i = 0 ; i < _removers.length ; ++i )
		_removers[ i ]._execute( bean, null, null, null );
	}
    }


    /**
     * Called to store the state of an object instance. The instance
     * must still be associated with the correct primary key.
     */
    void _store( _EntityContext context )
	throws Exception
    {
	EnterpriseBean bean;

	if ( _isDirect )
	    context._storeInstance();
	else if ( _storers != null ) {
	    bean = context._bean;
	    for ( int i = 0 ; i < _storers.length ; ++i )
		_storers[ i ]._execute( bean, null, null, null );
	}
    }


    /**
     * Provides both an enumeration and iteration to the list
     * returned by the finders.
     */
    final static class _EnumerableList
	extends ArrayList
	implements Enumeration
    {

	/**
	 * Enumeration position is independent of list iterators, so it can be consumed only once.
	 */
	private int _index;

	public boolean hasMoreElements()
	{
	    return _index < size();
	}


	public Object nextElement()
	{
	    if ( _index < size() )
		return get( _index ++ );
	    else
		throw new NoSuchElementException();
	}

    }

}
