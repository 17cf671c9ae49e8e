package cydarex.ejipt._util;

public abstract class _Service extends Thread {
    private final int _delay;
    private _Entry _first;
    private _Entry _last;
    private boolean _enlisted;
        
    /**
     * Create a new daemon service
     *
     * @param delay the period for schedule invocations. Default is 60'000 milliseconds.
     */
    protected _Service(int delay) {
        // The thread is started in the constructor, so run may execute before a subclass
        // constructor finishes.
        _delay = delay;
        setDaemon(true);
        start();
    }

    protected _Service() {
        _delay = 60 * 1000;
        setDaemon(true);
        start();
    }
    
    /**
     * Enlist an object for later calls to isDelistable()
     *
     * @param object the object submitted for delist test
     *
     */
    public synchronized void _enlist(Object object) {
        if (_last == null) {
            _first = _last = new _Entry(object);
        } else {
            _last = _last._next = new _Entry(object);
        }
        // The thread scans again at once, also when this comes while it is still scanning.
        _enlisted = true;
        notify();
    }

    /**
     * Test if given object can be delisted
     */
    public abstract boolean _isDelistable(Object object);
    
    public void run() {
        // loop
        while (true) {
            try {
                synchronized (this) {
                    // wait
                    if (!_enlisted) wait(_first == null ? 0 : _delay);
                    _enlisted = false;
                }
                
                _Entry prev = null;
                // The scan runs outside the lock; only changes to _first and _last are
                // synchronised against _enlist appending at the tail.
                for(_Entry entry = _first; entry != null; entry = entry._next) {
                    if (_isDelistable(entry._object)) {
                        if (prev == null)  {
                            synchronized (this) {
                                _first = entry._next;
                                if (entry == _last) {
                                    _last = null;
                                }
                            }
                        } else  if (entry == _last) {
                            synchronized (this) {
                                // _enlist may have appended after this entry, so _last is checked
                                // again under the lock before moving it back.
                                if(entry == _last) _last = prev;
                                prev._next = entry._next;
                            }
                        } else {
                            prev._next = entry._next;
                        }
                    } else {
                        // new previous listener
                        prev = entry;
                    }
                }
            }
            catch (Throwable e) {
                // Any failure, including one from _isDelistable, is printed and the loop
                // continues, so the service thread never stops.
                e.printStackTrace();
            }
        }
    }

    private final static class _Entry {
       final Object _object;
       _Entry _next;

       _Entry(Object object) {
           _object = object;
       }
    }
}
