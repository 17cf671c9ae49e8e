package cydarex.ejipt;

import cydarex.ejipt._ejb._MetaData;
import cydarex.ejipt._util.RB;
import cydarex.ejipt._util._Service;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Properties;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

/**
 * This class implements the functionality required for a home object.
 */

public abstract class _AbstractHomeObject extends _CallableObject {


    /**
     * Object used for asynchronously unexporting stubs.
     */

    static final _Revoker _revoker = new _Revoker();


    /**
     * This contains properties for this bean.
     */

    final Properties _properties;


    /**
     * This contains the properties, including server default properties,
     * to be passed to the context factory when a JNDI lookup is done by
     * beans implemented through this class.
     */

    final Properties _environment;


    /**
     * This is the bean context pool for this bean.
     */

    final _ContextPool _contexts;


    /**
     * This is the store implementation for this bean.
     */

    final Store _store;


    /**
     * This contains the client and server socket factories to be used
     * for all remote objects.
     */

    final Object[] _factories;


    /**
     * This contains the bean objects.
     */

    final _CallableSet _objects;


    /**
     * This is the implemented interface class for the bean objects.
     */

    final Class _objectClass;


    /**
     * This is the TCP listener port for the bean objects.
     */

    final int _objectPort;
    private boolean _isUnexported;


    /**
     * This is the index into the callable sets at which the set containing
     * the bean objects can be found.
     */

    final int _homeId;


    /**
     * This is the stub for the home object.
     */

    final _CallableStub _homeStub;


    /**
     * This is the stub for the bean objects.
     */

    final _CallableStub _objectStub;


    /**
     * This is the implementation class for the bean.
     */

    Class _beanClass;


    /**
     * This is the array of methods for the home object.
     */

    _BeanMethod[] _homeMethods;


    /**
     * This is the method index for the first element in
     * <code>_homeMethods</code>.
     */

    long _homeBase;


    /**
     * This is the array of methods for the bean objects.
     */

    _BeanMethod[] _objectMethods;


    /**
     * This is the method index for the first element in
     * <code>_objectMethods</code>.
     */

    long _objectBase;


    /**
     * Constructs a remote home object for this bean.
     *
     * @param properties the bean properties.
     *
     * @exception Exception thrown on error.
     */

    protected _AbstractHomeObject(Properties properties)
      throws Exception {
        // A port of -1 means only local calls are supported, and a missing home port defaults to
        // 0.
        super(_getPort(properties, "ejipt.homePort"),
          properties.getProperty("ejb.beanHomeName"), null, 0);
        _properties = properties;
        _environment = new Properties(properties);
        _contexts = new _ContextPool(this);
        _beanClass = Class.forName(properties.getProperty("ejb.enterpriseBeanClassName"),
            true, Ejipt._beanLoader);
        // The store is created after the properties are assigned, since its name and class are
        // read from the properties.
        _store = _createStore();
        _factories = _getObjectFactories(properties);
        _objectClass =
          Class.forName(properties.getProperty("ejb.remoteInterfaceClassName")
            + "Object", true, _MetaData._stubLoader);
        _objectPort = _getPort(properties, "ejipt.objectPort");
        // Bean objects with a fixed listener port get a larger initial set (1009) than those on
        // port 0 (101).
        _objects = new _CallableSet((_objectPort == 0) ? 101 : 1009);
        // Set 0 holds every home object, and each home's object set is appended next, so the set's
        // index is the list size read just before adding it.
        ArrayList sets = (ArrayList)_CallableStub._callableSets;
        ((_CallableSet)sets.get(0))._add(this);
        // The index is read before the add, so it equals the position the object set lands at.
        // With sets [homes, a, b], this home gets 3.
        _homeId = sets.size();
        sets.add(_objects);
        _homeStub = (_CallableStub)
          Class.forName(properties.getProperty("ejb.homeInterfaceClassName") +
            "Object_Stub", true, _MetaData._stubLoader).newInstance();
        _objectStub = (_CallableStub)
          Class.forName(properties.getProperty("ejb.remoteInterfaceClassName") +
            "Object_Stub", true, _MetaData._stubLoader).newInstance();
    }


    /**
     * Constructs a remote home object for this bean.
     *
     * @param properties the bean properties.
     * @param arguments the initialization arguments for the stub methods.
     *
     * @exception Exception thrown on error.
     */

    protected _AbstractHomeObject(Properties properties, Object[] arguments)
      throws Exception {
        // This constructor repeats the steps of the other one, passing the stub arguments to the
        // superclass.
        super(_getPort(properties, "ejipt.homePort"), arguments,
          properties.getProperty("ejb.beanHomeName"), null, 0);
        _properties = properties;
        _environment = new Properties(properties);
        _contexts = new _ContextPool(this);
        _beanClass = Class.forName(properties.getProperty("ejb.enterpriseBeanClassName"),
            true, Ejipt._beanLoader);
        _store = _createStore();
        _factories = _getObjectFactories(properties);
        _objectClass =
          Class.forName(properties.getProperty("ejb.remoteInterfaceClassName")
            + "Object", true, _MetaData._stubLoader);
        _objectPort = _getPort(properties, "ejipt.objectPort");
        _objects = new _CallableSet((_objectPort == 0) ? 101 : 1009);
        ArrayList sets = (ArrayList)_CallableStub._callableSets;
        ((_CallableSet)sets.get(0))._add(this);
        // The index must be read before the object set is appended, as in the other constructor.
        _homeId = sets.size();
        sets.add(_objects);
        _homeStub = (_CallableStub)
          Class.forName(properties.getProperty("ejb.homeInterfaceClassName") +
            "Object_Stub", true, _MetaData._stubLoader).newInstance();
        _objectStub = (_CallableStub)
          Class.forName(properties.getProperty("ejb.remoteInterfaceClassName") +
            "Object_Stub", true, _MetaData._stubLoader).newInstance();
    }


    /**
     * Creates a context for this home object.  This is used by the context
     * pool to add contexts.
     *
     * @param isFirst <code>true</code> for the pool's first context.
     *
     * @return the context, or <code>null</code> if a context cannot be
     * created at this time.
     */

    abstract _BeanContext _createContext(boolean isFirst);


    /**
     * Creates the store for this bean if it requires one.
     *
     * @return the store, or <code>null</code> if no store is needed.
     *
     * @exception Exception thrown on error.
     */

    private Store _createStore()
      throws Exception {
        // Only entity homes take their store name from the properties; every other home uses the
        // cache store. An entity home with no store name gets no store.
        String name =
          (this instanceof _EntityHomeObject) ?
            _properties.getProperty("ejipt.storeName") : "ejipt.cache";
        Store store = null;
        // The name "default" is matched in any case and maps to "instance.store".
        if ("default".equalsIgnoreCase(name))
            name = "instance.store";
        // The store class defaults to DefaultStore unless the properties name another class. Its
        // static getStore(String) is called reflectively with the store name.
        if (name != null)
            store = (Store)Class.forName(_properties.getProperty("ejipt.storeClassName", DefaultStore.class.getName()), true, Ejipt._beanLoader).getMethod("getStore", new Class[] {String.class}).invoke(null, new Object[] {name});
        return store;
    }


    /**
     * Returns the stub to be used for local calls.
     *
     * @return the stub.
     */

    final _CallableStub _getLocalStub() {
        return _homeStub;
    }


    /**
     * Returns a bean method object for a specified method identifier.
     *
     * @param id the method identifier.
     *
     * @return the method object.
     */

    final _BeanMethod _getMethod(long id) {
        // The identifier is offset by the base of this home's method table. For example, with a
        // base of 5000, id 5003 selects element 3. An id outside the table throws
        // ArrayIndexOutOfBoundsException.
        return _homeMethods[(int)(id - _homeBase)];
    }


    /**
     * Returns a bean method object for a specified method.
     *
     * @param methodClass the class executing the method.
     * @param methodName the name of the method.
     * @param methodParameters the class names for the parameters of the
     * method.
     * @param properties this contains the bean properties.
     * @param kind the kind of call the method takes, as _CallableObject.call dispatches it.
     *
     * @return the method object.
     */

    protected static _BeanMethod _getMethod(Class methodClass,
      String methodName, String[] methodParameters, Properties properties,
      int kind) {
        // getEJBMetaData, getHomeHandle and remove(Object) or remove(Handle) are bound to the
        // given class with Boolean.TRUE. Every other method gets a null class and null flag.
        if (methodParameters.length == 0 && "getEJBMetaData".equals(methodName))
            return new _BeanMethod(methodClass, methodName, methodParameters, kind, properties, Boolean.TRUE);
        if (methodParameters.length == 0 && "getHomeHandle".equals(methodName))
            return new _BeanMethod(methodClass, methodName, methodParameters, kind, properties, Boolean.TRUE);
        // The parameter is matched by the fully qualified class name.
        if (methodParameters.length == 1 && "remove".equals(methodName))
            if (Object.class.getName().equals(methodParameters[0]) || Handle.class.getName().equals(methodParameters[0]))
                return new _BeanMethod(methodClass, methodName, methodParameters, kind, properties, Boolean.TRUE);
        return new _BeanMethod(null, methodName, methodParameters, kind,
            properties, null);
    }


    /**
     * Returns the client and server socket factories to be used for all
     * remote objects.
     *
     * @param properties the bean properties.
     *
     * @return the array of client and server factories, <code>null</code> if
     * no factories are used.
     *
     * @exception Exception thrown on error.
     */

    private static Object[] _getObjectFactories(Properties properties)
      throws Exception {
        String name = properties.getProperty("ejipt.objectClientSocketFactory");
        Object clientFactory = (name == null) ? null :
          Class.forName(name, true, Ejipt._beanLoader).newInstance();
        name = properties.getProperty("ejipt.objectSocketFactory");
        Object serverFactory = (name == null) ? null :
          Class.forName(name, true, Ejipt._beanLoader).newInstance();
        // The result is null only when neither factory is configured. Otherwise it has two slots,
        // either of which may be null.
        return (clientFactory == null && serverFactory == null) ? null :
          new Object[] {clientFactory, serverFactory};
    }


    /**
     * Returns the TCP listener port for the component desired.
     *
     * @param properties the bean properties.
     * @param property the property used to identify the port.
     *
     * @return the TCP listener port, or -1 if only local calls are to be
     * supported.
     */

    static int _getPort(Properties properties, String property) {
        // The local-only setting overrides every port property.
        if ("true".equalsIgnoreCase(properties.getProperty("ejipt.isLocal")))
            return -1;
        // The identity comparison only matches when the caller passes the interned literal
        // "ejipt.homePort". For any other missing property, the home port is used instead.
        String value = properties.getProperty(property, (property == "ejipt.homePort") ? "0" : null);
        if (value == null) {
            try {
                // If the home port is also not a number, this falls through to 0 without a
                // warning.
                return Integer.parseInt(properties.getProperty("ejipt.homePort", "0"));
            } catch (NumberFormatException e) {
            }
        } else {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // An unparsable explicit value is logged and then treated as 0.
                _Runtime._logWarning(RB.getString(_AbstractHomeObject.class, "_AbstractHomeObject.invalidNameValue", new Object[] {property, value}));
            }
        }
        return 0;
    }


    /**
     * Returns the serial stub to be used for non-local calls.
     *
     * @return the serial stub.
     */

    final _SerialStub _getSerialStub() {
        return new _SerialStub(super._key, null);
    }


    /**
     * Returns the stub with the specified identifier.
     *
     * @param identifier the identifier.
     *
     * @return the stub, or <code>null</code> if the identifier does not
     * represent a stub with this object.
     */

    _CallableStub _getStub(Object identifier) {
        _AbstractObject object = (_AbstractObject)_objects._get(identifier);
        return (object == null) ? null : object._getStub();
    }


    /**
     * Initializes the method indices for this object.
     *
     * @exception Exception thrown on error.
     */

    final void _init()
      throws Exception {
        Class[] propertyArgument = new Class[] {
          Properties.class
        };
        Object[] propertyObject = new Object[] {_properties};
        // The generated subclass and the object class each supply a static
        // _createMethods(Properties) and a static long _base field, which are looked up
        // reflectively.
        _homeMethods = (_BeanMethod[])getClass().getMethod("_createMethods",
          propertyArgument).invoke(null, propertyObject);
        _homeBase = getClass().getField("_base").getLong(null);
        _objectMethods = (_BeanMethod[])_objectClass.getMethod("_createMethods",
          propertyArgument).invoke(null, propertyObject);
        _objectBase = _objectClass.getField("_base").getLong(null);
    }


    /**
     * Pauses this bean.
     */

    final void _pause() {
        _contexts._stop();
    }


    /**
     * Adds an object to the list of objects to be released.
     *
     * @param object the object.
     */

    final void _release(_AbstractObject object) {
        _objects._remove(object);
        // Unexporting goes through the revoker, which holds only a weak reference, so the released
        // object can still be collected before it is unexported.
        _revoker._enlist(new WeakReference(object));
    }


    /**
     * Reloads the bean implementation class.
     */

    void _reload() {
        try {
            // After the class is swapped, every method is reset against the new class before
            // contexts are restarted. Any failure is only logged, so the bean may be left partly
            // reloaded.
            _beanClass = Class.forName(
              _properties.getProperty("ejb.enterpriseBeanClassName"), true,
              Ejipt._beanLoader);
            for (int i = 0; i < _homeMethods.length; i++)
                _homeMethods[i]._reset(_beanClass);
            for (int i = 0; i < _objectMethods.length; i++)
                _objectMethods[i]._reset(_beanClass);
            _contexts._start();
        } catch (Exception e) {
            _Runtime._logMessage(RB.getString(this, "_AbstractHomeObject.unableToReloadKey", new Object[] {super._key}));
        }
    }


    /**
     * Activates this bean.
     *
     * @exception Exception thrown on error.
     */

    final void _start()
      throws Exception {
        // A home that _stop unexported is exported again, and naming hands out its new reference.
        if (_isUnexported) {
            ref = ((RemoteObject)UnicastRemoteObject.exportObject(this,
              _getPort(_properties, "ejipt.homePort"))).getRef();
            ((_CallableStub)_NamingContext._homes.get(super._key))._setRef(ref);
            _isUnexported = false;
        }
        // All methods are loaded before contexts start, so no context runs with unloaded methods.
        for (int i = 0; i < _homeMethods.length; i++)
            _homeMethods[i]._load();
        for (int i = 0; i < _objectMethods.length; i++)
            _objectMethods[i]._load();
        _contexts._start();
    }


    /**
     * Deactivates this bean.
     */

    final void _stop() {
        // The home is force-unexported first so no new remote calls arrive while objects and
        // contexts are torn down.
        _isUnexported = !_isLocal();
        _unexport(this, true);
        _objects._clear();
        _contexts._stop();
    }


    /**
     * Unexports the specified stub.
     *
     * @param stub the stub (or a reference to it).
     * @param force <code>true</code> to force the stub to be unexported,
     * <code>false</code> to make a call only if it would not render the
     * stub unusable.
     *
     * @return the result of unexporting the stub, or <code>true</code> if
     * no unexport call was made or the stub was not exported.
     */

    static boolean _unexport(Object stub, boolean force) {
        // A cleared weak reference counts as already unexported.
        Object object = (stub instanceof Reference) ?
          ((Reference)stub).get() : stub;
        // Local-only objects were never exported, so they are skipped.
        if (object != null && !((_CallableObject)object)._isLocal())
            try {
                // A NoSuchObjectException means the object is already unexported, which is treated
                // as success.
                return UnicastRemoteObject.unexportObject((Remote)object, force);
            } catch (NoSuchObjectException e) {
            }
        return true;
    }


    /**
     * This object is used to asynchronously unexport stubs.
     */

    static final class _Revoker extends _Service {


        /**
         * Indicates whether the specified item is delistable at this time.
         *
         * @param item the item (contained in a <code>WeakReference</code>).
         *
         * @return <code>true</code> if the item can be delisted immediately,
         * <code>false</code> if not.
         */

        public boolean _isDelistable(Object item) {
            // A non-forced unexport fails while calls are in progress, which leaves the item
            // enlisted to retry later.
            return _unexport(item, false);
        }


    }


    static {
        // This static block creates the shared set list with the home set at index 0, before any
        // constructor appends to it.
        ArrayList sets = new ArrayList();
        _CallableStub._callableSets = sets;
        sets.add(new _CallableSet(101));
    }


    /**
     * Returns the home handle for this bean.
     *
     * @return the home handle.
     *
     * @exception RemoteException thrown on error.
     */

    public final HomeHandle getHomeHandle()
      throws RemoteException {
        return new _HomeHandle(super._key, true);
    }


    /**
     * Removes the bean with the specified primary key.
     *
     * @param key the primary key.
     *
     * @exception RemoteException thrown on error.
     * @exception RemoveException thrown on error.
     */

    public final void remove(Object key)
      throws RemoveException,RemoteException {
        // A null key is rejected before the lookup.
        if (key == null)
            throw new IllegalArgumentException(_Constants._NULL$PRIMARY$KEY);
        _AbstractObject object = (_AbstractObject)_objects._get(key);
        if (object == null)
            throw new _InternalException(new NoSuchObjectException(_Constants._OBJECT$NOT$FOUND), false);
        try {
            ((EJBObject)object._getStub()).remove();
        } catch (NoSuchObjectException e) {
            throw new _InternalException(e, false);
        }
    }


    /**
     * Removes the bean with the specified handle.
     *
     * @param handle the object handle.
     *
     * @exception RemoteException thrown on error.
     * @exception RemoveException thrown on error.
     */

    public final void remove(Handle handle)
      throws RemoveException,RemoteException {
        // A handle is resolved to its primary key, then removed like a key.
        remove(handle.getEJBObject().getPrimaryKey());
    }


}
