package cydarex.ejipt._ejb;

import cydarex.ejipt.TimeoutException;
import cydarex.ejipt._Constants;
import cydarex.ejipt._Runtime;
import cydarex.ejipt._util.RB;

import java.sql.SQLException;
import java.util.Properties;

/**
 * This class pools a set number of JDBC <code>Connection</code> for a
 * <code>DataSource</code>. A daemon thread running all the time keeps
 * the number of connections at an optimal level.
 */
final class _ConnectionPool implements Runnable, _Constants {
    /** The <code>DataSource</code> for this connection pool. */
    private final _DataSource _source;
    /** The timeout for getting/allocating a connection from/to the pool. */
    private final int _getTimeout;
    /** The timeout for a connection, in a given pool, to be inactive. */
    private final int _timeout;
    /** The maximum number of connections allowed from a given pool. */
    private int _maxConnections;
    /** The maximum number of free connections in the given pool. */
    private int _maxFreeConnections;
    /** The minimum number of free connections in the given pool. */
    private int _minFreeConnections;
    /** Is the given pool running or not? */
    private boolean _isRunning;
    /** The first free connection in the pool. */
    private _Connection _firstFree;
    /** The number of free connections in the list rooted by <code>_firstFree</code>. */
    private int _freeSize;
    /** The total number of connections in the pool. */
    private int _size;

    /**
     * The parameters controlling the pool size are got here. It
     * starts the daemon thread, which adjusts the pool size based on
     * the parameters.
     *
     * @param source The <code>DataSource</code> using this pool
     * @param properties The parameters for the <code>DataSource</code>
     */
    _ConnectionPool(_DataSource source, Properties properties) {
	// A parameter value of -1 is treated as unset. For example, an unset get timeout becomes 60
	// seconds, which is 60000 ms.
	int nsecs;
	_source = source;
	nsecs = _Runtime._getParameter(properties, _source._name,
				       "ejipt.getConnectionTimeout");
	_getTimeout = ((nsecs == -1) ? 60 : nsecs) * 1000;
	nsecs = _Runtime._getParameter(properties, _source._name,
				       "ejipt.connectionTimeout");
	// An unset idle timeout becomes Integer.MAX_VALUE, which _drop and _recycle map to
	// Long.MAX_VALUE, meaning never expire.
	_timeout = (nsecs == -1) ? Integer.MAX_VALUE : nsecs * 1000;
	_maxConnections = _Runtime._getParameter(properties,
						 _source._name,
						 "ejipt.maxConnections");
	if (_maxConnections == -1) {
	    _maxConnections = Integer.MAX_VALUE;
	}
	_maxFreeConnections = _Runtime._getParameter(properties,
						     _source._name,
						     "ejipt.maxFreeConnections");
	if (_maxFreeConnections == -1) {
	    _maxFreeConnections = Integer.MAX_VALUE;
	}
	// Limits are clamped so that min free <= max free <= max. For example, max 10, max free unset
	// and min free 20 give max free 10 and min free 10.
	_maxFreeConnections = Math.min(_maxConnections, _maxFreeConnections);
	_minFreeConnections = _Runtime._getParameter(properties,
						     _source._name,
						     "ejipt.minFreeConnections");
	if (_minFreeConnections == -1) {
	    _minFreeConnections = 0;
	}
	_minFreeConnections = Math.min(_maxFreeConnections,
				       _minFreeConnections);
	// The management thread is a daemon so it does not keep the JVM alive. It is started here and
	// never exits its loop.
	Thread management = new Thread(this);
	management.setDaemon(true);
	management.start();
    }

    /**
     * Drop a given connection in use from the pool, so that it no longer
     * counts towards the pool size.
     *
     * @param connection The given connection to the database
     */
    synchronized void _drop(_Connection connection) {
	// Only wrappers in use (-1) are acted on, so a repeated drop or recycle does nothing. A
	// dropped wrapper is not pushed onto the free list, but its new _expiration makes it refuse
	// use.
	if (connection._expiration == -1) {
	    connection._expiration = (_timeout == Integer.MAX_VALUE) ?
		Long.MAX_VALUE : (System.currentTimeMillis() + _timeout);
	    _size--;
	    notify();
	}
    }

    /**
     * Get an active, valid <code>_Connection</code> object for this pool.
     *
     * This method takes a free <code>_Connection</code> from the pool if
     * one is available. Otherwise, a new <code>_Connection</code> is
     * created, provided the pool size does not exceed the maximum number of
     * connections allowed from the pool, or the caller waits for a
     * connection to be returned. Expired connections are closed.
     *
     * @return An active instance of <code>_Connection</code>
     * @throws SQLException If any database access problems occur
     */
    synchronized _Connection _getConnection() throws SQLException {
	// The deadline is fixed once, so a waiter that loses a freed connection to another thread
	// waits only for the time left.
	long timeout = System.currentTimeMillis() + _getTimeout;
	_Connection connection;
	while (true) {
	    connection = null;
	    // Free connections are reused first, most recently returned first.
	    if (_freeSize > 0) {
		connection = _popFree();
	    }
	    else if (_size == 0 || _size < _maxConnections) {
		// The _size == 0 test lets one connection be created even when _maxConnections is 0.
		connection = _source._createConnection(_isRunning);
		_size++;
	    }
	    if (connection == null) {
		// The +1 keeps wait from receiving 0, which would block forever when no time is left.
		try {
		    wait(Math.max(timeout - System.currentTimeMillis(), 0) + 1);
		}
		catch (InterruptedException exception) {
		    _Runtime._logException(exception);
		}
		// The call fails only after the deadline has passed; a notify before that just retries the
		// loop. An interrupt is logged and waiting continues.
		if (timeout < System.currentTimeMillis()) {
		    throw new TimeoutException
			(RB.getString(this, "_CollectionPool.timeout"));
		}
	    }
	    else if (connection._expiration >= System.currentTimeMillis()) {
		// A connection is handed out only if its expiration has not passed. New connections carry
		// Long.MAX_VALUE.
		break;
	    }
	    else {
		// An expired free connection is closed and uncounted, then the loop tries again.
		connection._close();
		_size--;
	    }
	}
	// -1 marks the connection in use and unlocks the _Connection methods.
	connection._expiration = -1;
	return connection;
    }

    /** Pop a free connection from the pool. */
    private _Connection _popFree() {
	// The caller must ensure _freeSize > 0.
	_Connection connection = _firstFree;
	_firstFree = connection._next;
	_freeSize--;
	return connection;
    }

    /** Push a connection onto the stack. */
    private void _pushFree(_Connection connection) {
	// The free list is a LIFO stack linked through _next.
	connection._next = _firstFree;
	_firstFree = connection;
	_freeSize++;
    }

    /**
     * Recycle a given connection to the pool so that it can be used again.
     *
     * @param connection The given connection to the database
     */
    synchronized void _recycle(_Connection connection) {
	if (connection._expiration == -1) {
	    connection._expiration = (_timeout == Integer.MAX_VALUE) ?
		Long.MAX_VALUE : (System.currentTimeMillis() + _timeout);
	    _pushFree(connection);
	    notify();
	}
    }

    /**
     * Reduce the maximum size of the pool if there are less available
     * slots, and keep the minimum number of free connections within it.
     *
     * @param size The new size of the pool
     */
    void _reviseMaxConnections(int size) {
	// The limit only ever shrinks, and connections that are already open are not closed. Min free
	// is kept within the new maximum.
	if (_maxConnections > size) {
	    _maxConnections = size;
	    _Runtime._logWarning(RB.getString(this, "_CollectionPool.adjustedMaxConnections",
					       "ejipt.maxConnections",
					       new Integer(size),
					       _source._name));
	}
	_minFreeConnections = Math.min(_maxConnections, _minFreeConnections);
    }

    /** Start the pool. */
    synchronized void _start()  {
	_isRunning = true;
	notify();
    }

    /** Stop the pool and close its free connections. */
    synchronized void _stop()  {
	_isRunning = false;
	// Connections still in use stay counted in _size, since _recycle later pushes them back onto
	// the free list and _drop uncounts them.
	if (_freeSize < _size) {
	    _Runtime._logWarning(RB.getString(this, "_CollectionPool.connectionsNotPooled",
					       new Integer(_size - _freeSize),
					       _source._name));
	}
	for (_Connection connection = _firstFree;
	     connection != null; connection = connection._next) {
	    connection._close();
	}
	_firstFree = null;
	_size -= _freeSize;
	_freeSize = 0;
    }

    /**
     * Implement the Runnable interface to monitor the pooled connections and
     * adjust the pool size in the background.
     */
    public synchronized void run() {
	// While running, the thread wakes every 60 seconds or on notify. While stopped, it waits until
	// notified, for example by _start.
	while (true) {
	    try {
		// Wait for our next task
		wait(_isRunning ? 60000 : 0);
		// Keep at least the minimum number of free connections
		while (_freeSize < _minFreeConnections &&
		       _size < _maxConnections) {
		    // The pool is filled up to min free without exceeding the maximum total.
		    _pushFree(_source._createConnection(_isRunning));
		    _size++;
		}
		// Keep at most the maximum number of free connections
		while (_freeSize > _maxFreeConnections) {
		    // The count is decremented before closing, so it stays correct even if _close throws.
		    _size--;
		    _popFree()._close();
		}
		// Wake up waiting threads if any
		if (_freeSize > 0 || _size < _maxConnections) {
		    // One waiter is woken if a connection is free or a new one may be created.
		    notify();
		}
	    }
	    catch (Throwable throwable) {
		// Throwable is caught so that a failed _createConnection does not kill the management
		// thread.
		_Runtime._logException(throwable);
	    }
	}
    }
}
