package cydarex.ejipt._util;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Random;

/**
 * An instance of _Id represents a unique identity for an object
 * that can be compared against another identity using fast low level operators.
 * <p>
 * Implementations relies on two identification criterias
 * <p>
 * <ol>
 * <li>the id's process</li>
 * <li>time and a random number</li>
 * </ol>
 *
 */
public final class _Id implements Serializable {
    private static Random generator = new Random();
	private static long _theProcessId;

    /**
     * The receivers memory identification
     */
	private final long _objectId; 
    
    /**
     * The receivers process identification
     */
	public final long _processId; 

    /**
     * Creates a new _Id instance
     */
    public _Id() {
        // The class lock serialises the one-time process id setup and the random draw, so
        // concurrent constructors never compute the process id twice or share generator state.
        synchronized(_Id.class) {
            // Zero means the process id has not been set yet; a computed id that happens to be
            // zero is computed again by the next constructor.
            if (_theProcessId == 0) {
                long pid = 0;
                /**
                 * It is assumed that the time between two consecutive jvm starts is
                 * always greater than 1 millisecond resulting in different process
                 * id's, when the jvm restarts
                 */

                try {
                    /**
                     * Hash the local host address
                     */

                    pid = InetAddress.getLocalHost().hashCode(); // get the local IP
                } catch (Exception e) {}

                /**
                 * Process id is composed of the ip address hash in the
                 * upper 32 bits, combined with the lower 32 bits of the local
                 * time in millis
                 */
                _theProcessId = (pid<<32)|(System.currentTimeMillis() & 0xFFFFFFFFL);
            }

            /**
             * Receiver id is the time in millis XORed with a random number
             */
            _objectId = System.currentTimeMillis()^generator.nextLong();
        }
        // Read outside the lock, but it is only set inside the lock above, before this read in the
        // same thread.
        _processId = _theProcessId;
    }

    /**
     * Compare two _Id's for equality.
     * 
     * @param obj to compare with
     * 
     * @return true if both _Id's is equal
     * 
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        return (obj instanceof _Id) ?
                ((_Id)obj)._objectId == _objectId && ((_Id)obj)._processId == _processId :
            false;
    }

    /**
     * Returns the hash code for the receiver
     * 
     * @return hash code
     * 
     */
    public int hashCode() {
        // Folds both 64-bit parts into 32 bits, so different ids may share a hash code; equals
        // compares both parts in full.
        return (int) (_objectId ^ _processId);
    }
}
