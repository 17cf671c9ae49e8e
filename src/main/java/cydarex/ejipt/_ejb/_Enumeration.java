package cydarex.ejipt._ejb;

import cydarex.ejipt._util.RB;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * <p> An enumeration over results that are fetched in batches from a
 * remote source.
 *
 */
public final class _Enumeration implements Enumeration, Serializable {

/**
 * The current batch of objects.
 */
    private Object[] _objects;
    /**
     * _count is the position of the next element to return in the current batch.
     */
    private int _count;

/**
 * If null, then there are no more batches; this is the last buffer.
 */
    private _RemoteResults _results;

/**
 * Creates an enumeration from a first batch and the source of further batches.
 *
 */
    public _Enumeration(Object[] objects, _RemoteResults results) {
        _objects = objects;
        _results = results;
    }

/**
 * Determines whether an element exists in the buffer, fetching the next
 * batch from the remote source if the buffer is exhausted.
 * @return boolean value of <CODE>true</CODE> if this value is available to
 * be read or <CODE>false</CODE> if there are no more values from the stream.
 * @see java.util.Enumeration
 */
    public boolean hasMoreElements() {

        // A null buffer means the enumeration is exhausted, so every later call returns false.
        if(_objects==null) return false;
        if(_count<_objects.length) return true;

        if(_results==null) {
            _objects = null;
            return false;
        }

// fetch the next batch; on failure drop all state and throw.
        try {
            _objects = _results._getNextBatch();
// a batch of a different size than the previous one is taken as the last one.
            if(_count!=_objects.length)
                _results = null;
            _count = 0;
            return _count<_objects.length;
        } catch(RemoteException ignored) {
            _objects = null;
            _results = null;
            // After a failure, both fields are null, so later calls return false.
            throw new RuntimeException(RB.getString(this, "_Enumeration.retrievalFailed"));
        }
    }

/**
 * Returns the next element of the enumeration.
 * @see java.util.Enumeration
 *
 * @return the next element.
 *
 * @exception NoSuchElementException there were no more elements in stream
 */
    public Object nextElement() {
        if(hasMoreElements()) {
            // hasMoreElements may fetch the next batch before the element is read.
            return _objects[_count++];
        } else
            throw new NoSuchElementException();
    }
}
