/*
 * A hash set that stores each element as a reference proxy from _wrap tied to one queue. _add and
 * _remove first drain the queue, unlink each entry whose proxy was enqueued and decrement the
 * count. If the count drops under the minimum, the buckets are shrunk and rehashed. _clear drops
 * all entries and then empties the queue.
 */
package cydarex.ejipt._util;

import java.lang.ref.ReferenceQueue;

public final class _WeakSet extends _Set
{
    private final ReferenceQueue    _queue = new ReferenceQueue();
    
    public _WeakSet(
        final int       minSize)
    {
        super(minSize);
    } // _WeakSet(int)
    
    public boolean _add(
        final Object        object)
    {
        _processQueue();
        
        return super._add(object);
    } // _add(Object)
    
    public void _clear()
    {
        super._clear();
        
        final ReferenceQueue queue = _queue;
        
        while (queue.poll() != null) {}
    } // _clear()
    
    private void _processQueue()
    {
        final _Entry[]          entries = _entries;
        final ReferenceQueue    queue = _queue;
        
        _Proxy ref;
        
        while ((ref = (_Proxy)queue.poll()) != null)
        {
            // Clearing the sign bit keeps the index in range: a cached hash of -1 becomes
            // 2147483647, which falls in bucket 8 of a 17-bucket table.
            final int           hash = (ref._hashCode & 0x7FFFFFFF) % entries.length;
                  _Entry        last = null;
            final _Entry        head = entries[hash];
            
            for (_Entry e = head; e != null; last = e, e = e._next)
            {
                // The comparison is by identity against the stored proxy, so only the entry
                // holding that exact proxy is unlinked.
                if (ref == e._object)
                {
                    if (last == null)
                    {
                        // note:  this removes 'e' by making 'e._next' the new head
                        
                        entries[hash] = e._next;
                    } // if
                    else
                    {
                        last._next = e._next;
                    } // else
                    
                    --_size;
                } // if
            } // for
        } // while
        
        if (_size < _minSize)
        {
            // For a 17-bucket table the first argument is 8; the old bucket array is then handed
            // to _rehash.
            _adjust((entries.length - 1) / 2, _size);
            _rehash(entries);
        } // if
    } // _processQueue()
    
    public boolean _remove(
        final Object        object)
    {
        _processQueue();
        
        return super._remove(object);
    } // _remove(Object)
    
    Object _wrap(
        final Object    object)
    {
        return new _Proxy(object, _queue);
    } // _wrap(Object)
} // _WeakSet
