package cydarex.ejipt._util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

final class _Proxy extends WeakReference {
    final int _hashCode;
    
    /**
     * Create a new weak reference
     *
     * @param referent the item to reference
     * @param queue the queue where gc releases references
     *
     */
    _Proxy(Object referent, ReferenceQueue queue) {
         // The hash code is captured now because the referent may be collected later, after which
         // it could no longer be asked.
         super(referent, queue);
         _hashCode = referent.hashCode();
    }

    /**
     * Compare two _Proxy's for equality
     *
     * @param object the object to compare with
     *
     * @return true if the received and the given object represents the same object
     *
     */

    public boolean equals(Object object) {
        if (object == this) return true;
        Object referent = get();
        // Once the referent is collected, this proxy equals nothing but itself, so lookups by
        // value no longer find it.
        return referent != null && referent.equals(object);
    }

    /**
     * Get the hashcode for the receiver
     *
     * @return the hash code
     *
     */
    public int hashCode() {
       return _hashCode; 
    }
    
}
