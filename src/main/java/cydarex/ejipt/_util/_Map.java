package cydarex.ejipt._util;

/**
 * _Map implements a hashmap storing entries in linked lists thereby
 * avoiding the instance creation inherent in java.util.Map.
 * <p>
 * The map has no upper bound on the numer of entries, but the 
 * capacity defines the smallest size of the map. When the size falls 
 * below half the capacity, the overhead associated with the hashtable 
 * may represent more than fifty-percent of the memory space. 
 * <p>
 * <b>NOTE: null keys are ignored</b>
 *
 */
public class _Map {
    protected final int _capacity;
    
    /**
     * The table
     */   
    protected _Entry[] _entries;
    
    /**
     * The size at which to rehash
     */
    protected int _maxSize;
    
    /**
     * The size below which the table is shrunk, if map becomes to
     * sparse
     */
    protected int _minSize;

    /**
     * The size of the map
     */
    protected int _size;

    /**
     * Create a new _Map of size capacity
     *
     * @param capacity the initial size of map
     *
     */
    public _Map(int capacity) {
        // The starting capacity is also the floor: _minSize stays 0 at or below it, so the table
        // never shrinks under this size.
        _capacity = capacity;
        _adjust(capacity, 0);
    }
    
    protected final void _adjust(int capacity, int size) {
        _entries = new _Entry[capacity];
        _size = size;
        // With capacity 11, _maxSize is 8, so the ninth put grows the table to 23.
        _maxSize = (capacity * 3) / 4; // Static maxSize at load factor of .75
        // Shrinking only starts above the starting capacity; with capacity 23 above a floor of 11,
        // _minSize is 5.
        _minSize = capacity <= _capacity ? 0 : capacity / 4;
    }
    
    /**
     * Remove all entries from the _Map
     * 
     */
    public void _clear() {
        _adjust(_capacity, 0);
    }

    /**
     * Get the value for the given key
     *
     * @param key the key to get the value for
     * 
     * @return the value associated
     * 
     */
    public Object _get(Object key) {    
        if (key != null) {
            // Masking off the sign bit keeps the remainder non-negative, so it is always a valid
            // index.
            int hash = 0x7FFFFFFF & key.hashCode();
            _Entry[] entries = _entries;
            for (_Entry entry = entries[hash % entries.length];
                 entry != null;
                 entry = entry._next)
                if (entry._key.equals(key)) return entry._value;
        }
        return null;
    }

    /**
     * Returns an iterator for all entries in the map
     * 
     * @return a _Iterator to walk the map
     * 
     */
    public final _Iterator _iterator() {
        return new _Iterator();
    }
 
    /**
     * Register the given key with the given value. A duplicate key replaces the old value
     *
     * @param key the unique key
     * @param value the value to associate with the given key
     * 
     * @return the old value (null if there was none)
     * 
     */
    public Object _put(Object key, Object value) {
        if (key != null) {
            int hash = 0x7FFFFFFF & key.hashCode();
            _Entry[] entries = _entries;
            for (_Entry entry = entries[hash % entries.length];
                 entry != null;
                 entry = entry._next)
                if (entry._key.equals(key)) {
                    Object oldValue = entry._value;
                    entry._value = value;
                    return oldValue;
                }
            
            // _size is incremented before the check, so _adjust gets the count that includes the
            // entry about to be added.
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
                hash = 0x7FFFFFFF & key.hashCode();
            }
            
            // The index is recomputed from the new table length; the old index would point into
            // the wrong bucket after growth.
            int index = hash % entries.length;
            entries[index] = new _Entry(_wrap(key), value, entries[index]);
            return null;
        }
        return null;
    }

    protected final _Entry[] _rehash(_Entry[] oldTable) {
        // Relinks the existing entry objects into the current table instead of copying them, so
        // the old table must not be used afterwards.
        _Entry[] toTable = _entries;
        int i = oldTable.length;
        while (i-- > 0) {
            for (_Entry oldEntry = oldTable[i]; oldEntry != null; ) {
                // Uses the stored key's hash code, so a wrapped key must hash like the original
                // key.
                int index = (0x7FFFFFFF & oldEntry._key.hashCode()) % toTable.length;
                _Entry currentEntry = oldEntry;
                oldEntry = oldEntry._next;

                // Transfer the key/value pair into the table
                currentEntry._next = toTable[index];
                toTable[index] = currentEntry;
             }
        }
        return toTable;
    }
    
    /**
     * Remove a key from the _Map
     *
     * @param key the key to remove
     * 
     * @return the value associated with the given key
     * 
     */
    public Object _remove(Object key) {
        if (key != null) {
            int hash = 0x7FFFFFFF & key.hashCode();
            _Entry[] entries = _entries;
            // Only the bucket for this hash is searched; a key whose hash code changed after
            // insertion is not found.
            int index = hash % entries.length;
            _Entry prev = null;
            for (_Entry entry = entries[index];
                 entry != null;
                 prev = entry, entry = entry._next)
                if (entry._key.equals(key)) {
                    if (prev == null) {
                        entries[index] = entry._next;
                    } else {
                        prev._next = entry._next;
                    }
                    if (--_size < _minSize) {
                        /**
                         * A rehash is needed
                         */
                        _adjust((entries.length - 1) / 2, _size);
                        _rehash(entries);
                    }
                    
                    return entry._value;
                }
            
            return null;
        }
        return null;
    }

    /**
     * Get the size of the map
     *
     * @return the size of the map
     * 
     */
    public final int _size() {
        return _size;
    }

    /**
     * Hook for subclasses to store a replacement for the key; the default stores the key
     * unchanged.
     */
    Object _wrap(Object key) {
        return key;
    }

    /**
     * Iterates in place over the live table; a put or remove on the map during iteration can leave
     * the iterator's index and count out of step with the table.
     */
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
         * The current map entry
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

        public Object _key() {
            if (_entry == null) throw new IllegalStateException();
            return _entry._key;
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

        public Object _value() {
           if (_entry == null) throw new IllegalStateException();
           return _entry._value;
        }
    }

    public static final class _Entry {
        /**
         * The key (for values access etc)
         */
        public final Object _key;

        /**
         * The value of a key-value pair
         */
        public Object _value;

        /**
         * Next entry with same hashcode as his(entry) hashcode
         */
        public _Entry _next;

        public _Entry(Object key, Object value, _Entry next) {
            _key = key;
            _value = value;
            _next = next;
        }
    }
}
