/*
 * Chained hash set of callable proxies, bucketed by key hash, whose proxies register with the
 * set's own reference queue. Each add and remove first drains that queue: it unlinks proxies whose
 * objects were collected, releases their contexts and shrinks the table below the minimum size.
 * Lookups return the live object, or null once it has been collected. Every operation synchronizes
 * on the set.
 */
package cydarex.ejipt;

import cydarex.ejipt._util._Set;

import java.lang.ref.ReferenceQueue;

final class _CallableSet extends _Set {

    final ReferenceQueue _queue =
            new ReferenceQueue();

    _CallableSet(int size) {
        super(size);
    }

    synchronized void _add(_CallableObject callable) {
        _processQueue();
        _Entry[] entries = _entries;
        // When growing, the capacity becomes 2n+1, e.g. 11 to 23, and the index is computed
        // against the rehashed table.
        if (++_size > _maxSize) {
            _adjust(entries.length * 2 + 1, _size);
            entries = _rehash(entries);
        }
        // The mask clears the sign bit so the modulo never goes negative.
        int index = (callable._key.hashCode() & 0x7fffffff)
                % entries.length;
        entries[index] = new _Entry(callable._proxy, entries[index]);
    }

    synchronized public void _clear() {
        for (_Iterator iterator = _iterator(); iterator._iterate();) {
            // Every element is unexported before the table is emptied, and leftover queue entries
            // are then discarded because their entries are already gone.
            _AbstractHomeObject._unexport(iterator._object(), true);
        }
        super._clear();
        while (_queue.poll() != null) {
        }
    }

    synchronized Object _get(
            long objectId, int hashCode) {

        _Entry[] entries = _entries;
        int index = (hashCode & 0x7fffffff)
                % entries.length;
        for (_Entry entry = entries[index];
                entry != null; entry = entry._next) {
            _CallableProxy proxy =
                    (_CallableProxy) entry._object;
            // Both key hash and object id must match, so distinct objects whose hashes collide are
            // not confused.
            if (hashCode == proxy._key.hashCode()
                    && objectId == proxy._objectId) {
                // hashCode and objectId matched
                return proxy.get();
            }
        }
        return null;
    }

    synchronized Object _get(Object key) {
        _Entry[] entries = _entries;
        int index = (key.hashCode() & 0x7fffffff)
                % entries.length;
        for (_Entry entry = entries[index];
                entry != null; entry = entry._next) {
            _CallableProxy proxy =
                    (_CallableProxy) entry._object;
            if (proxy.equals(key)) {
                // key matched
                return proxy.get();
            }
        }
        return null;
    }

    private void _processQueue() {
        _Entry[] entries = _entries;
        ReferenceQueue queue = _queue;
        _CallableProxy proxy;
        boolean init = false;
        _LocalCaller caller = null;
        while ((proxy = (_CallableProxy) queue.poll()) != null) {
            if (!init) {
                // The system caller is switched in only when at least one proxy is queued, and the
                // previous caller is restored after the loop.
                caller = _LocalCaller._useSystem();
                init = true;
            }
            int index = (proxy._key.hashCode() & 0x7fffffff)
                    % entries.length;
            _Entry previousEntry = null;
            for (_Entry entry = entries[index];
                    entry != null; entry = entry._next) {
                // Matching is by identity, not equals, so a different proxy with an equal key in
                // the same chain is left in place.
                if (proxy == entry._object) {
                    // proxy has matched object
                    proxy._release();
                    if (previousEntry == null) {
                        // first entry
                        entries[index] = entry._next;
                    } else {
                        // trailing entry
                        previousEntry._next = entry._next;
                    }
                    --_size;
                }
                previousEntry = entry;
            }
        }
        if (init) {
            _LocalCaller._restore(caller);
        }
        // When shrinking, the capacity becomes (n-1)/2, e.g. 23 to 11.
        if (_size < _minSize) {
            _adjust((entries.length - 1) / 2, _size);
            _rehash(entries);
        }
    }

    synchronized void _remove(_CallableObject callable) {
        _processQueue();
        // Draining first means collected entries are already unlinked before this removal.
        super._remove(callable._proxy);
    }

}
