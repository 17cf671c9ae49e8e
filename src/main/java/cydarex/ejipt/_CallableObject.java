/*
 * Base for server-side objects that take every call through one remote entry point. Each instance
 * is either exported over RMI (port zero or above) or kept local, and it gets a unique id, a key
 * and a soft-reference proxy. call resolves the method by id, builds a per-call caller from the
 * caller id, alias and tx, and dispatches on the method's code to one of five hooks; the base
 * hooks throw IllegalStateException unless a subclass overrides them. _getStub hands out a cloned
 * stub stamped with the server id, object id and key hash.
 */
package cydarex.ejipt;

import cydarex.ejipt._util.RB;
import cydarex.ejipt._util._Id;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;

abstract class _CallableObject extends RemoteServer implements _RemoteCallable, _Constants {

    /**
     * Set once when the class loads, from the low 32 bits of the clock in milliseconds; it goes
     * into every stub and every default session key.
     */
    static final int _serverId = (int) System.currentTimeMillis();

    final Object _key;
    final _CallableProxy _proxy;

    private static long _counter;

    /**
     * A negative port skips export, so ref stays null and _isLocal reports true.
     */
    _CallableObject(int port, Object key, ReferenceQueue queue,
            int seed) throws RemoteException {
        if (port >= 0) {
            ref = ((RemoteObject) UnicastRemoteObject.
                    exportObject(this, port)).getRef();
        }
        long id = _getNextId(seed);
        // With no key given, a session key is built from the server id and this object's id;
        // hashCode, the proxy and the stub hash all follow this key.
        _key = (key == null) ? new _SessionKey(_serverId, id) : key;
        // With a queue, the proxy is enqueued once the collector clears its soft reference to this
        // object, so the owning set can unlink it.
        _proxy = (queue == null)
                ? new _CallableProxy(this, id)
                : new _CallableProxy(this, queue, id);
    }

    /**
     * Same as the other constructor, but exports with factories[0] as the client socket factory
     * and factories[1] as the server socket factory; factories is read only when port is zero or
     * above.
     */
    _CallableObject(int port, Object[] factories, Object key,
            ReferenceQueue queue, int seed) throws RemoteException {
        if (port >= 0) {
            ref = ((RemoteObject) UnicastRemoteObject.
                    exportObject(this, port,
                    (RMIClientSocketFactory) factories[0],
                    (RMIServerSocketFactory) factories[1])).getRef();
        }
        long id = _getNextId(seed);
        _key = (key == null) ? new _SessionKey(_serverId, id) : key;
        _proxy = (queue == null)
                ? new _CallableProxy(this, id)
                : new _CallableProxy(this, queue, id);
    }

    Object _create(_LocalCaller caller, _BeanMethod method, Object[] args)
            throws InvocationTargetException, RemoteException {
        throw new IllegalStateException();
    }

    Object _find(_LocalCaller caller, _BeanMethod method, Object[] args)
            throws InvocationTargetException, RemoteException {
        throw new IllegalStateException();
    }

    Object _findCollection(_LocalCaller caller, _BeanMethod method,
            Object[] args) throws InvocationTargetException, RemoteException {
        throw new IllegalStateException();
    }

    Object _findEnumeration(_LocalCaller caller, _BeanMethod method,
            Object[] args) throws InvocationTargetException, RemoteException {
        throw new IllegalStateException();
    }

    abstract _CallableStub _getLocalStub();

    abstract _BeanMethod _getMethod(long methodId);

    synchronized private static long _getNextId(int seed) {
        // Each call adds 0x1000 to the counter and puts the low 12 bits of seed below it, e.g. the
        // third call with seed 0x1234 gives 0x3000 + 0x234 = 0x3234. It is synchronized on the
        // class, so concurrent constructors never share a counter value.
        return (_counter += 0x1000) + (seed & 0xfff);
    }

    abstract _SerialStub _getSerialStub();

    final _CallableStub _getStub() {
        try {
            _CallableStub stub;
            if (ref == null) {
                stub = _getLocalStub();
            } else {
                // this instance is invoked via stubs in remote clients
                stub = (_CallableStub) RemoteObject.toStub(this);
            }
            // The fields set below are written to a clone, not to the stub obtained above.
            stub = (_CallableStub) stub.clone();
            stub._serverId = _serverId;
            stub._objectId = _proxy._objectId;
            stub._hashCode = _key.hashCode();
            stub._callable = this;
            return stub;
        } catch (Exception e) {
            // Any failure, such as a failed clone, surfaces as IllegalStateException carrying only
            // the message.
            throw new IllegalStateException(e.getMessage());
        }
    }

    Object _invoke(_LocalCaller caller, _BeanMethod method, Object[] args)
            throws InvocationTargetException, RemoteException {
        throw new IllegalStateException();
    }

    final boolean _isLocal() {
        return (ref == null);
    }

    public final Object call(
            Long methodId, Object callerId, Object alias, Object tx, Object[] args)
            throws InvocationTargetException, RemoteException {
        _LocalCaller caller = null;
        try {
            // An ArrayIndexOutOfBoundsException thrown from here or from a hook is reported by the
            // first catch as a mismatched stub.
            _BeanMethod method = _getMethod(methodId.longValue());
            caller = _LocalCaller._create((_Id) callerId, alias, tx);
            // Codes map to create 1, find 0, find collection 3, find enumeration 4 and invoke 2;
            // any other code falls through to IllegalStateException.
            switch (method._code) {
                case 1: {
                    return _create(caller, method, args);
                }
                case 0: {
                    return _find(caller, method, args);
                }
                case 3: {
                    return _findCollection(caller, method, args);
                }
                case 4: {
                    return _findEnumeration(caller, method, args);
                }
                case 2: {
                    return _invoke(caller, method, args);
                }
            }
            throw new IllegalStateException();
        } catch (ArrayIndexOutOfBoundsException e) {
            // MUST be the first catch
            throw _Runtime._createException(
                    RB.getString(this, "_CallableObject.mismatchedStub"));
        } catch (RuntimeException e) {
            // Other runtime exceptions and errors are wrapped by _Runtime._createException, while
            // InvocationTargetException and RemoteException pass through unchanged.
            throw _Runtime._createException(e);
        } catch (Error e) {
            throw _Runtime._createException(e);
        } finally {
            // caller is still null if _getMethod or _LocalCaller._create threw, so only a created
            // caller is recycled, on every exit path.
            if (caller != null) {
                caller._recycle();
            }
        }
    }

    /**
     * Hashing by key makes this object, its proxy and its stub's _hashCode agree.
     */
    public final int hashCode() {
        return _key.hashCode();
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        // Direct serialization of this object is refused.
        throw new NotSerializableException();
    }

}
