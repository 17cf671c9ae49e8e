package cydarex.ejipt;

import cydarex.ejipt._jta._Caller;
import cydarex.ejipt._util._Id;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.List;

/**
 * Base of the generated home and object stubs. Every call goes to the single entry point
 * _RemoteCallable.call: straight to the callable object in its own VM, over RMI otherwise. Each
 * call carries the caller id, the caller's alias and its transaction.
 */
public abstract class _CallableStub extends RemoteStub implements Cloneable {

    private static final long serialVersionUID = -3897284981832096866L;

    /**
     * The callable sets of the server VM: the homes at index 0, then one object set per home.
     * Null in client VMs.
     */
    static List _callableSets;

    /**
     * The one remote operation of every stub. Its parameter list matches _RemoteCallable.call,
     * which _getCall looks up, so the two must change together.
     */
    static final Operation[] _operations = {
        new Operation("java.lang.Object call(java.lang.Long, java.lang.Object, "
            + "java.lang.Object, java.lang.Object, java.lang.Object[])")
    };

    /**
     * Looked up once by _getCall and then reused.
     */
    private static Method _call;

    /**
     * The caller id set by _putCallerId, with the number of puts that share it. Kept per thread
     * when the system property ejipt.sessionScope is "thread", per VM otherwise.
     */
    private static final ThreadLocal _threadSlot = new ThreadLocal();
    /**
     * Either null or { id, int[] { count } }. The count sits in an array so a repeated put can
     * raise it in place without replacing the slot.
     */
    private static Object[] _vmSlot;
    /**
     * Made on the first call that finds no put id, then kept for the life of the VM.
     */
    private static _Id _vmCallerId;

    /**
     * _serverId, _objectId and _hashCode travel with the stub so that readResolve can find the
     * object again. The low 12 bits of _objectId pick the callable set, so 0x5003 looks in set 3.
     */
    int _serverId;
    long _objectId;
    int _hashCode;
    /**
     * Never serialized: a stub that arrives from the stream calls through ref unless readResolve
     * sets this again.
     */
    transient _CallableObject _callable;

    protected _CallableStub() {
    }

    protected _CallableStub(RemoteRef ref) {
        super(ref);
    }

    void _setRef(RemoteRef ref) {
        this.ref = ref;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Read on every slot access, not once, so a change to the property applies from the next
     * access.
     */
    private static boolean _isThreadScope() {
        return "thread".equals(System.getProperty("ejipt.sessionScope"));
    }

    private static synchronized Object[] _getSlot() {
        return _isThreadScope() ? (Object[]) _threadSlot.get() : _vmSlot;
    }

    private static synchronized void _setSlot(Object[] slot) {
        if (_isThreadScope()) {
            _threadSlot.set(slot);
        } else {
            _vmSlot = slot;
        }
    }

    /**
     * Makes id the caller id of the outgoing calls. Returns false, and changes nothing, when
     * another id is already set; the same id again only counts one more put.
     */
    static synchronized boolean _putCallerId(_Id id) {
        // With no slot, the first put starts the count at 1.
        Object[] slot = _getSlot();
        if (slot == null) {
            _setSlot(new Object[] { id, new int[] { 1 } });
            return true;
        }
        // A different id is refused rather than replacing the one in use.
        if (!slot[0].equals(id)) {
            return false;
        }
        ((int[]) slot[1])[0]++;
        return true;
    }

    /**
     * Undoes one _putCallerId; the id is dropped with the last one.
     */
    static synchronized void _removeCallerId() {
        Object[] slot = _getSlot();
        // Two puts of one id need two removes: the first leaves a count of 1, the second clears
        // the slot. A remove with no slot does nothing.
        if (slot != null && --((int[]) slot[1])[0] <= 0) {
            _setSlot(null);
        }
    }

    /**
     * The id set by _putCallerId, else one id for this VM, so that a call never goes without one.
     */
    static synchronized _Id _getCallerId() {
        Object[] slot = _getSlot();
        if (slot != null) {
            return (_Id) slot[0];
        }
        if (_vmCallerId == null) {
            _vmCallerId = new _Id();
        }
        return _vmCallerId;
    }

    /**
     * Calls method methodId of the object behind this stub. An application exception comes back
     * as the target of the InvocationTargetException, a container failure as a RemoteException.
     */
    protected final Object _invoke(long methodId, Object[] args)
            throws InvocationTargetException, RemoteException {
        _Caller caller = _Caller._getCaller();
        _Id id = null;
        // A caller's own id takes precedence over the id that _putCallerId set.
        if (caller instanceof _LocalCaller) {
            id = ((_LocalCaller) caller)._getCallerId();
        }
        if (id == null) {
            id = _getCallerId();
        }
        // Without a caller, the call goes out with no alias and no transaction.
        Object alias = (caller == null) ? null : caller._getAliasedKey();
        Object tx = (caller == null) ? null : caller._transaction;
        Long method = Long.valueOf(methodId);
        try {
            // In the object's own VM the call is direct, so arguments are not serialized.
            if (_callable != null) {
                return _callable.call(method, id, alias, tx, args);
            }
            if (ref == null) {
                throw new NoSuchObjectException(toString());
            }
            // The five values are passed in the order of call's parameters.
            return ref.invoke(this, _getCall(), new Object[] { method, id, alias, tx, args },
                -902553518940878149L);
        } catch (_InternalException e) {
            // A RemoteException carried inside is thrown as it is; any other detail is wrapped.
            throw (e._detail instanceof RemoteException) ? (RemoteException) e._detail
                : new RemoteException(e.getMessage(), e._detail);
        } catch (InvocationTargetException e) {
            // These three are rethrown unchanged, so only checked exceptions such as the
            // NoSuchMethodException from _getCall reach the last catch.
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(e.toString(), e);
        }
    }

    private static synchronized Method _getCall() throws NoSuchMethodException {
        if (_call == null) {
            _call = _RemoteCallable.class.getMethod("call", new Class[] { Long.class,
                Object.class, Object.class, Object.class, Object[].class });
        }
        return _call;
    }

    /**
     * A stub of an object that is not exported has no remote reference; it travels as the keys
     * of its object instead.
     */
    protected Object writeReplace() throws ObjectStreamException {
        return (ref == null && _callable != null) ? _callable._getSerialStub() : this;
    }

    /**
     * A stub that comes back into the VM of its object calls it directly again.
     */
    protected Object readResolve() throws ObjectStreamException {
        // Only in the server VM that made the stub; in any other VM it keeps calling through ref.
        if (_callableSets != null && _serverId == _CallableObject._serverId) {
            _callable = (_CallableObject) ((_CallableSet) _callableSets.get(
                (int) (_objectId & 0xfff)))._get(_objectId, _hashCode);
        }
        return this;
    }

    /**
     * The view a client has of a user login: begin makes the login's caller id the id of the
     * outgoing calls, end gives it up.
     */
    static final class _UserSession implements UserSession, Serializable {

        final _Id _id;

        _UserSession(_Id id) {
            _id = id;
        }

        public void begin() {
            _putCallerId(_id);
        }

        public void end() {
            _removeCallerId();
        }
    }
}
