package cydarex.ejipt;

import cydarex.ejipt._ejb._Collection;
import cydarex.ejipt._ejb._Enumeration;
import cydarex.ejipt._ejb._FieldManager;
import cydarex.ejipt._ejb._MetaData;
import cydarex.ejipt._util.RB;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

public abstract class _EntityHomeObject
    extends _AbstractHomeObject
{

    /**
     *   Constructs a new home object for an entity bean.
     */

    protected _EntityHomeObject(Properties config)
	throws Exception
    {
	super(config);
	_keyClass =
	    Class.forName(config.getProperty("ejb.primaryKeyClassName"),
			  true, _MetaData._stubLoader);
	// Container-managed persistence is enabled only by the presence of ejb.containerManagedFields,
	// whatever its value.
	_manager =
	    config.getProperty("ejb.containerManagedFields") == null ? null :
	    new _PersistenceManager(this);
	_fields = _FieldManager._getPersistentFields(_beanClass);
	_resultsPort = _AbstractHomeObject._getPort(config,
						    "ejipt.resultsPort");
	// These flags are true only for the value "true" in any letter case; missing or other values
	// mean false.
	_isDataShared =
	    "true".equalsIgnoreCase(config.getProperty("ejipt.isDataShared"));
	_isDataCached =
	    "true".equalsIgnoreCase(config.getProperty("ejipt.isDataCached"));
	_isCreateSilent = "true".equalsIgnoreCase
	    (config.getProperty("ejipt.isCreateSilent"));
	// The entity object class must declare a public constructor taking (_EntityHomeObject,
	// Object); construction fails here otherwise.
	_constructor = _objectClass
	    .getConstructor(new Class[] {
		_EntityHomeObject.class, Object.class });
	// Meta data is built from this home's stub, so the stub must already be available when the
	// superclass constructor returns.
	_metaData = new _MetaData((EJBHome) _getStub(), config);
	_batchSize = _getBatchSize(config);
    }// _EntityHomeObject

    /**
     *   Constructs a new home object for an entity bean.
     */

    protected _EntityHomeObject(Properties config, Object[] proxies)
	throws Exception
    {
	super(config, proxies);
	_keyClass =
	    Class.forName(config.getProperty("ejb.primaryKeyClassName"),
			  true, _MetaData._stubLoader);
	_manager =
	    config.getProperty("ejb.containerManagedFields") == null ? null :
	    new _PersistenceManager(this);
	_fields = _FieldManager._getPersistentFields(_beanClass);
	_resultsPort = _AbstractHomeObject._getPort(config,
						    "ejipt.resultsPort");
	_isDataShared =
	    "true".equalsIgnoreCase(config.getProperty("ejipt.isDataShared"));
	_isDataCached =
	    "true".equalsIgnoreCase(config.getProperty("ejipt.isDataCached"));
	_isCreateSilent = "true".equalsIgnoreCase
	    (config.getProperty("ejipt.isCreateSilent"));
	// With proxies the entity object constructor needs a third Object[] parameter, which
	// _createObject passes when factories are set.
	_constructor = _objectClass
	    .getConstructor(new Class[] {
		_EntityHomeObject.class, Object.class, Object[].class });
	_metaData = new _MetaData((EJBHome) _getStub(), config);
	_batchSize = _getBatchSize(config);
    }// _EntityHomeObject

    /**
     *   Creates a new instance of the entity bean and persists the new
     *   object.
     */

    final Object _create(_LocalCaller caller, _BeanMethod method,
			 Object[] args)
	throws InvocationTargetException, RemoteException
    {
	boolean isPool = true;
	_EntityObject object = null;
	try
	{
	    caller._adjustAlias(method);
	    caller._pushTransaction(method._txMode, null);
	    _EntityContext context =
		(_EntityContext) _contexts._getContext();
	    caller._setContext(context, method._isolation);
	    Object pkey = method._invoke(context._bean, args);
	    // With container-managed fields the key returned by the persistence manager replaces
	    // whatever the bean's create method returned.
	    if (_manager != null) try { pkey = _manager._create(context, args); }
	    catch (java.sql.SQLException exception)
	    {
		// SQLSTATE 23505: the database already holds the key
		if (!"23505".equals(exception.getSQLState())) throw exception;
		throw new InvocationTargetException(new DuplicateKeyException());
	    }
	    if (pkey == null)
		throw new IllegalArgumentException
		    (_Constants._NULL$PRIMARY$KEY);
	    // The duplicate check and the registration of the new object happen under one lock on
	    // _objects, so two concurrent creates with the same key cannot both register an object.
	    synchronized (_objects)
	    {
		_EntityObject existing = (_EntityObject) _objects._get(pkey);
		if (existing != null)
		{
		    if (_isCreateSilent)
		    {
			EJBObject result =
			    (EJBObject) existing._getStub();
			// Silent create hands back the stub of the object already registered under this key
			// and commits; the bean instance just created is not registered.
			isPool = true;
			return result;
		    }
		    // A duplicate key with silent create off surfaces as an application exception
		    // (DuplicateKeyException), not as an internal error, and isPool stays true.
		    throw new InvocationTargetException
			(new DuplicateKeyException());
		}
		// isPool is cleared before the new object is registered, since from here the bean context
		// goes to the object and not back to the pool.
		isPool = false;
		object = _createObject(pkey);
		object._grab(caller, 8, false, true);
	    }
	    object._postCreate(context, method, args);
	    return (EJBObject) object._getStub();
	}
	catch (InvocationTargetException exception)
	{
	    caller._setException(exception);
	    throw exception;
	}
	catch (Throwable throwable)
	{
	    // Detaches the context from the proxy so a failed create does not leave the object
	    // pointing at a half-initialized bean context.
	    if (object != null) object._proxy._context = null;
	    _InternalException exception = _Runtime._createException
		(throwable);
	    caller._setException(exception);
	    throw exception;
	}
	finally
	{
	    try
	    {
		caller._processTransaction(isPool);
	    }
	    finally
	    {
		// Once an object has been grabbed, releasing it ends the call; only when no object was
		// made is the pushed transaction popped here.
		if (object == null)
		    caller._popTransaction();
		else object._release();
	    }
	}
    }// _create

    /**
     *   Creates a new instance of the entity context.
     */

    final _BeanContext _createContext(boolean isFirst)
    {
	try
	{
	    return new _EntityContext
		(this, (EntityBean) _beanClass.newInstance(), isFirst);
	}
	catch (Throwable exception)
	{
	    throw _Runtime._createException(exception);
	}
    }// _createContext

    /**
     *   Creates a new instance of the entity object.
     */

    final _EntityObject _createObject(Object pkey)
    {
	if (pkey == null)
	    throw new IllegalArgumentException(_Constants._NULL$PRIMARY$KEY);
	// Subclasses of the declared key class are accepted; any other type is rejected before
	// touching the object table.
	if (!_keyClass.isAssignableFrom(pkey.getClass()))
	    throw new IllegalArgumentException
		(RB.getString(this, "_EntityHomeObject.invalidPKClass",
			      pkey.getClass().getName(),
			      _keyClass.getName()));
	try
	{
	    // Lookup and insert share the lock, so each primary key maps to at most one entity object;
	    // a second request for the same key returns the existing one.
	    synchronized (_objects)
	    {
		_EntityObject object = (_EntityObject) _objects._get(pkey);
		if (object != null) return object;
		// The constructor takes a third argument only when factories are present, matching the
		// signature resolved in the constructor that received proxies.
		if (_factories == null)
		    object = (_EntityObject) _constructor
			.newInstance(new Object[] { this, pkey });
		else object = (_EntityObject) _constructor
		    .newInstance(new Object[] { this, pkey, _factories });
		_objects._add(object);
		return object;
	    }
	}
	catch (Throwable exception)
	{
	    throw _Runtime._createException(exception);
	}
    }// _createObject

    /**
     *   Finds the entity objects matching the criteria of the finder
     *   method.
     */

    final Object _find(_LocalCaller caller, _BeanMethod method,
		       Object[] args)
	throws InvocationTargetException, RemoteException
    {
	Object result = _invoke(caller, method, args);
	if (result instanceof _PersistenceManager._EnumerableList)
	{
	    ArrayList list = (ArrayList) result;
	    // A list result from the persistence manager yields only its first element; an empty list
	    // becomes null and so a FinderException.
	    result = list.size() > 0 ? list.get(0) : null;
	}
	if (result == null)
	    throw new InvocationTargetException(new FinderException());
	return _createObject(result)._getStub();
    }// _find

    /**
     *   Finds the entity objects matching the criteria of the finder
     *   method. The results are returned as a collection, and are
     *   retrieved in batches on an as needed basis.
     */

    final Object _findCollection(_LocalCaller caller, _BeanMethod method,
				 Object[] args)
	throws InvocationTargetException, RemoteException
    {
	Collection result = (Collection) _invoke(caller, method, args);
	if (result == null)
	    return new _Collection(0, null, null);
	// Without batching the whole result is turned into stubs now; with batching only the first
	// batch is, and the rest is handed to _Results for later retrieval.
	int size = _batchSize == null ? result.size() : _batchSize.intValue();
	ArrayList list = new ArrayList(size);
	Iterator iterator = result.iterator();
	for (int index = 0; index < size && iterator.hasNext(); index++)
	    list.add(_createObject(iterator.next())
			     ._getStub());
	// The reported size is always the full result size, even when only the first batch of stubs is
	// included.
	if (iterator.hasNext())
	    return new _Collection(result.size(), list, new _Results
		(this, result, iterator, size));
	else return new _Collection(result.size(), list, null);
    }// _findCollection

    /**
     *   Finds the entity objects matching the criteria of the finder
     *   method. The results are returned as an enumeration, and are
     *   retrieved in batches on an as needed basis.
     */

    final Object _findEnumeration(_LocalCaller caller, _BeanMethod method,
				  Object[] args)
	throws InvocationTargetException, RemoteException
    {
	Enumeration result = (Enumeration) _invoke(caller, method, args);
	if (result == null)
	    return new _Enumeration(null, null);
	// Enumerations fall back to batches of 100 even when batching is off, since the total count is
	// not known up front.
	int size = _batchSize == null ? 100 : _batchSize.intValue();
	ArrayList list = new ArrayList(size);
	for (int index = 0; index < size && result.hasMoreElements(); index++)
	    list.add(_createObject(result.nextElement())
			     ._getStub());
	if (result.hasMoreElements())
	    return new _Enumeration(list.toArray(), new _Results
		(this, result, size));
	else return new _Enumeration(list.toArray(), null);
    }// _findEnumeration

    /**
     *   Returns the batch size for the results of a finder method.
     */

    private Integer _getBatchSize(Properties config)
    {
	// Batching is off unless ejipt.batchResults is "true" in any case; a missing batchSize means
	// 100, and an unparsable one logs a warning and also means 100.
	if ("true".equalsIgnoreCase(config.getProperty("ejipt.batchResults")))
	{
	    String value = config.getProperty("ejipt.batchSize", "100");
	    try { return Integer.valueOf(value); }
	    catch (NumberFormatException exception)
	    {
		_Runtime._logWarning(RB.getString
		    (this, "_EntityHomeObject.invalidBatchSize",
		     "ejipt.batchSize", value));
		return new Integer(100);
	    }
	}
	else return null;
    }// _getBatchSize

    /**
     *   Returns the stub associated to an entity object.
     */

    final _CallableStub _getStub(Object pkey)
    {
	return _createObject(pkey)._getStub();
    }// _getStub

    /**
     *   Invokes a home method.
     */

    final Object _invoke(_LocalCaller caller, _BeanMethod method,
			 Object[] args)
	throws InvocationTargetException, RemoteException
    {
	try
	{
	    caller._adjustAlias(method);
	    caller._pushTransaction(method._txMode, null);
	    // Direct methods run on the home object itself, with no bean context attached to the
	    // caller.
	    if (method._isDirect)
	    {
		return method._invoke(this, args);
	    }
	    _EntityContext context = (_EntityContext) _contexts._getContext();
	    caller._setContext(context, method._isolation);
	    if (_manager == null || _manager._isDirect)
	    {
		return method._invoke(context._bean, args);
	    }
	    // For a container-managed finder the bean method is still invoked first, but its return
	    // value is discarded; the persistence manager supplies the result.
	    method._invoke(context._bean, args);
	    return _manager._find(method._name, context, args);
	}
	catch (InvocationTargetException exception)
	{
	    caller._setException(exception);
	    throw exception;
	}
	catch (Throwable throwable)
	{
	    _InternalException exception = _Runtime._createException
		(throwable);
	    caller._setException(exception);
	    throw exception;
	}
	finally
	{
	    try
	    {
		// The bean context always goes back to the pool (true); _processTransaction commits or rolls
		// back the frame's transaction by how the method ended, and it is popped even if that throws.
		caller._processTransaction(true);
	    }
	    finally
	    {
		caller._popTransaction();
	    }
	}
    }// _invoke

    /**
     *   Reloads the configuration for this home object.
     */

    final void _reload()
    {
	super._reload();
	// Persistence stays enabled only if it was enabled before; a reload rebuilds the manager but
	// never adds or removes one.
	_manager = _manager == null ? null : new _PersistenceManager(this);
	_fields = _FieldManager._getPersistentFields(_beanClass);
    }// _reload

    /**
     *   Returns the meta data associated to this home object so that
     *   clients can introspect the home and remote interfaces for the
     *   entity bean.
     */

    public final EJBMetaData getEJBMetaData()
	throws RemoteException
    { return _metaData; }// getEJBMetaData

    /**
     *   Primary key class of the entity bean.
     */

    final Class _keyClass;

    /**
     *   Port used for finder results.
     */

    final int _resultsPort;

    /**
     *   Whether the entity data is shared.
     */

    final boolean _isDataShared;

    /**
     *   Whether the entity data is cached.
     */

    final boolean _isDataCached;

    /**
     *   Whether creating a duplicate key returns the existing object.
     */

    private final boolean _isCreateSilent;

    /**
     *   Constructor of entity object implementation subclass.
     */

    private final Constructor _constructor;

    /**
     *   Entity meta data for entity bean.
     */

    private final EJBMetaData _metaData;

    /**
     *   Batch size for finder results.
     */

    private final Integer _batchSize;

    /**
     *   Persistence manager for an entity bean.
     */

    _PersistenceManager _manager;

    /**
     *   List of fields for persistence manager.
     */

    Field[] _fields;

}// _EntityHomeObject
