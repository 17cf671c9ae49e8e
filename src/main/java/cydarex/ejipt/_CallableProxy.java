/*
 * Soft reference to a callable object that keeps the object's key and id after the object is
 * collected, so it can still be found and unlinked in a hash set. Equality and hash follow the
 * key, and release passivates and recycles any attached entity context.
 */
package cydarex.ejipt;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

final class _CallableProxy extends SoftReference {

    final Object _key;
    final long _objectId;

    _BeanContext _context;

    _CallableProxy(_CallableObject callable, long objectId) {
        super(callable);
        _key = callable._key;
        _objectId = objectId;
    }

    _CallableProxy(_CallableObject callable, ReferenceQueue queue,
            long objectId) {
        super(callable, queue);
        _key = callable._key;
        _objectId = objectId;
    }

    /**
     * The context is cast to an entity context and made current on the thread's caller before
     * passivation. Passivation failures are swallowed, and the context is recycled either way.
     */
    void _release() {
        if (_context != null) {
            _EntityContext context = (_EntityContext) _context;
            _LocalCaller caller = _LocalCaller._get();
            caller._setContext(context);
            try {
                context._passivate();
            } catch (Throwable e) {
            }
            context._recycle();
        }
    }

    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        // A proxy equals another proxy with an equal key, or any object its key equals, which lets
        // _CallableSet._get(Object) look proxies up by a raw key.
        return _key.equals((object instanceof _CallableProxy)
                ? ((_CallableProxy) object)._key : object);
    }

    public int hashCode() {
        return _key.hashCode();
    }

}
