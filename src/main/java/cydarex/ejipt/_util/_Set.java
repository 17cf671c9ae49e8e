package cydarex.ejipt._util;

/**
 * _Set implements a hashlist using specified Object's as 
 * entries in a set. 
 * <p>
 * The set has no upper bound on the numer of entries, but the 
 * capacity defines the smallest size of the set. When the size falls 
 * below half the capacity, the overhead associated with the hashtable 
 * may represent more than fifty-percent of the memory space. 
 * <p>
 * Null objects are ignored
 *
 */
public class _Set {
    protected final int _capacity;
    protected _Entry[] _entries;
    
    /**
     * The size at which to rehash
     */
    protected int _maxSize;
    
    /**
     * The size below which the table is shrunk, if set becomes to
     * sparse
     */
    protected int _minSize;
    
    /**
     * The size of the set
     */
    protected int _size;

    /**
     * Create a new _Set of the given capacity
     *
     * @param capacity the initial capacity
     *
     */
    public _Set(int capacity) {
        // The starting capacity is also the floor: _minSize stays 0 at or below it, so the table
        // never shrinks under this size.
        _capacity = capacity;
        _adjust(capacity, 0);
    }
    
    /**
     * Add an object to the set
     *
     * @param object the object to add
     * 
     * @return true if executed else false if object already exists
     * 
     */
    public boolean _add(Object object)  {
        if (object != null) {
           // Masking off the sign bit keeps the remainder non-negative, so it is always a valid
           // index.
           int hash = 0x7FFFFFFF &  object.hashCode();
           _Entry[] entries = _entries;
           for (_Entry entry = entries[hash % entries.length];
                 entry != null;
                 entry = entry._next)
                if (entry._object.equals(object)) return false;
            
            // _size is incremented before the check, so _adjust gets the count that includes the
            // object about to be added.
            if (++_size > _maxSize) {
                /**
                 * A rehash is needed
                 */
                _adjust(entries.length * 2 + 1, _size);
                // _adjust has already replaced _entries with an empty table, so the old array is
                // passed in and its entries are moved over.
                entries = _rehash(entries);

                /**
                 * Hash the value again, since we have changed size of map
                 */
                hash = 0x7FFFFFFF & object.hashCode();
            }
            
            /**
             * Put the value to the map
             */
            int index = hash % entries.length;
            // Stores the possibly wrapped object; later equals calls are made on the stored form.
            entries[index] = new _Entry(_wrap(object), entries[index]);
            return true;
        }
        return false;
    }
    
    protected final void _adjust(int capacity, int size) {
        _entries = new _Entry[capacity];
        _size = size;
        // With capacity 11, _maxSize is 8, so the ninth add grows the table to 23.
        _maxSize = (capacity * 3) / 4; // Static maxSize at load factor of .75
        _minSize = capacity <= _capacity ? 0 : capacity / 4;
    }

    /**
     * Remove all entries from the set
     * 
     */
    public void _clear() {
        _adjust(_capacity, 0);
    }

    /**
     * Check if the set contains the given object
     *
     * @param object the object to test
     *
     * @return true if the given object exists in the Set
     * 
     */
    public final boolean _contains(Object object) {
        if (object != null) {
            _Entry[] entries = _entries;
            for (_Entry entry = entries[(0x7FFFFFFF &  object.hashCode()) % entries.length];
                 entry != null;
                 entry = entry._next)
                if (entry._object.equals(object)) return true;
        }
        return false;
    }

    /**
     * Get an _Iterator for navigating the set
     *
     * @return the iterator
     * 
     */
    public final _Iterator _iterator() {
           return new _Iterator();
    }

    /**
     * Rehash all entries in the set
     *
     */
    protected final _Entry[] _rehash(_Entry[] oldTable) {
        // Relinks the existing entry objects into the current table instead of copying them, so
        // the old table must not be used afterwards.
        _Entry[] toTable = _entries;
        int i = oldTable.length;
        while (i-- > 0) {
            for (_Entry oldEntry = oldTable[i]; oldEntry != null; ) {
                // Uses the stored object's hash code, so a wrapped object must hash like the
                // original.
                int index = (0x7FFFFFFF & oldEntry._object.hashCode()) % toTable.length;
                _Entry currentEntry = oldEntry;
                oldEntry = oldEntry._next;

                // Transfer the entry into the table
                currentEntry._next = toTable[index];
                toTable[index] = currentEntry;
             }
        }
        return toTable;
    }
    
    /**
     * Remove the given object from the set
     *
     * @param object the object to remove
     * 
     * @return true when executed else false
     *
     */
    public boolean _remove(Object object) {
        if (object != null) {
            int hash = 0x7FFFFFFF & object.hashCode();
            _Entry[] entries = _entries;
            // Only the bucket for this hash is searched; an object whose hash code changed after
            // insertion is not found.
            int index = hash % entries.length;
            _Entry prev = null;
            for (_Entry entry = entries[index];
                 entry != null;
                 prev = entry, entry = entry._next)
                if (entry._object.equals(object)) {
                    if (prev == null) {
                        entries[index] = entry._next;
                    } else {
                        prev._next = entry._next;
                    }
                    // Shrinking halves the length, for example from 23 to 11, and only once _size
                    // drops below a quarter of the current length.
                    if (--_size < _minSize) {
                        /**
                         * A rehash is needed
                         */
                        _adjust((entries.length - 1) / 2, _size);
                        _rehash(entries);
                    }
                    return true;
                }
        }
        return false;
    }

    public final int _size() {
        return _size;
    }

    /**
     * Hook for wrapping the given object before it is stored
     *
     * @param object the object to wrap
     *
     * @return the object
     *
     */
    Object _wrap(Object object) {
        return object;
    }

    public static final class _Entry {
        /**
         * The stored object
         */
        public final Object _object;

        /**
         * Next entry with same hashcode as his(entry) hashcode
         */
        public _Entry _next;

        public _Entry(Object object, _Entry next) {
            _object = object;
            _next = next;
        }
    }
    
    public final class _Iterator {
        /**
         * Number of iterations
         */
        private int _count;

        /**
         * The index (entries array) of the current entry
         */
        private int _index = -1; // Init with -1 as no entries have been got yet
        
        /**
         * The current set entry
         */
        private _Entry _entry;

        /**
         * Entry behind _entry, if remove next has been called before a new 
         * iterate()
         */
        private _Entry _previous;

        public boolean _iterate() {
            // The count against _size ends the walk, so the bucket scan below never runs past the
            // last occupied bucket while _size is accurate.
            if (_count++ < _size) {
                // After _remove, _entry is null and _previous (if set) is the chain predecessor,
                // so the walk resumes from there.
                _Entry entry = _entry == null ? _previous : _entry;
                if (entry == null || entry._next == null) {
                    /**
                     * Now going to next link (hashcode for removed entry)
                     * i.e. _previous get reset
                     */   
                    int i = _index;
                    _Entry[] entries = _entries;
                    while ((entry = entries[++i]) == null);
                    
                    /**
                     * Memo current stats
                     */
                    _index = i; _entry = entry;
                } else {
                    /**
                     * Now going to next Pair (i.e. same to hashcode, different values)
                     */       
                    _entry = entry._next;
                }
                
                return true;
            } else {
                /**
                 * The iteration is past (this iterator cannot be used anymore)
                 */
                _entry = null;
                return false;
            }
        }

        public Object _object() {
            if (_entry == null) throw new IllegalStateException();
            return _entry._object;
        }
        
        public void _remove() {
            if (_entry == null) throw new IllegalStateException();
            _Entry[] entries = _entries;
            _Entry entry = entries[_index];
            if (entry != _entry) {
                /**
                 * If the entry removed is not the top of the current stack
                 */
                while (entry._next != _entry) entry = entry._next;
                entry._next = _entry._next;
                _previous = entry;
            } else {
                /**
                 * Change the top of the stack. Replace with linked list next _entry  
                 */
                entries[_index--] = _entry._next;
                _previous = null;
            }
            _entry = null;
            
            /**
             * Minus the number of iterations
             */
            _count--;
            
            /**
             * Change my size
             */
            _size--;
        }
    }

}
