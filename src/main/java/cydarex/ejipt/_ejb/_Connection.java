package cydarex.ejipt._ejb;

import cydarex.ejipt._util.RB;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A <code>Connection</code> class adapted to work through a connection
 * pool. <b>Note:</b> Most methods of this class throw an
 * <code>IllegalStateException</code> if the connection is used while it
 * is held in the pool.
 *
 * @see _ConnectionPool
 */
public final class _Connection implements Connection {
    /** The underlying <code>Connection</code> instance. */
    final Connection _connection;
    /** The <code>_DataSource</code> for this connection. */
    final _DataSource _source;
    /** The next connection in <code>_ConnectionPool</code>. */
    _Connection _next;
    /** The expiration time of the connection in <code>_ConnectionPool</code>. */
    long _expiration = Long.MAX_VALUE;
    /** Is this connection involved in transactions? */
    private boolean _isTransacted;
    /** An instance of <code>java.sql.Statement</code> cache. */
    private _StatementPool _stmts;

    /**
     * A new wrapper starts with _expiration at Long.MAX_VALUE, so it counts as pooled and refuses
     * use until _ConnectionPool._getConnection sets it to -1.
     */
    _Connection(Connection connection, _DataSource source) {
	_connection = connection;
	_source = source;
    }

    /** Clear <code>_isTransacted</code> of this connection. */
    public void _clearTransacted() {
	// Only the flag is cleared; auto-commit on the underlying connection is left as it is. Once
	// the flag is false, close() hands the connection back to the pool again.
	_isTransacted = false;
    }

    /** Close the underlying connection to the database. */
    void _close() {
	// Pooled statements are closed before the connection because they were prepared on
	// _connection.
	if (_stmts != null) {
	    _stmts._close();
	}
	// Close failures are swallowed because the wrapper is being discarded either way.
	try {
	    _connection.close();
	}
	catch (Exception exception) {
	    // Ignore
	}
    }

    /** Close the pooled statement with given id. */
    public boolean _closeStatement(String id) {
	// A null _stmts means no statement was ever prepared through _prepareStatement, so there is
	// nothing to close and the result is false.
	if (_stmts != null) {
	    return _stmts._closeStatement(id);
	}
	return false;
    }

    /**
     * Return a <code>PreparedStatement</code> with given SQL. This method
     * tries to reuse idle <code>java.sql.PreparedStatement</code> instances
     * by keeping them in a statement pool. If no idle statement is found,
     * then a new <code>java.sql.PreparedStatement</code> instance is created
     * for use.
     *
     * @param sql The SQL for locating <code>PreparedStatement</code>
     * @return A <code>PreparedStatement</code> instance
     * @throws SQLException If any database-related error occurs when creating
     *	       the <code>PreparedStatement</code>
     */
    public PreparedStatement _prepareStatement(String sql) throws SQLException {
	// The statement pool is created on first use and sized by the data source's _maxStatements. It
	// belongs to this wrapper, so pooled statements survive the connection's trips through the
	// connection pool.
	if (_stmts == null) {
	    _stmts = new _StatementPool(_connection, _source._maxStatements);
	}
	return _stmts._prepareStatement(sql);
    }

    /** Release the pooled statement with given id. */
    public boolean _releaseStatement(String id) {
	if (_stmts != null) {
	    return _stmts._releaseStatement(id);
	}
	return false;
    }

    /**
     * Start or end transaction for this connection. 
     *
     * @param transacted The state to be changed - <code>true</code> for
     *        starting a transaction and <code>false</code> for ending a
     *        transaction.
     * @throws SQLException If any database access problems occur
     */
    public void _setTransacted(boolean transacted) throws SQLException {
	// The driver call comes first, so if setAutoCommit throws, _isTransacted keeps its old value.
	_connection.setAutoCommit(!transacted);
	_isTransacted = transacted;
    }

    // Implementation of the java.sql.Connection interface methods

    /** Clear any warnings on the underlying connection to the database. */
    public void clearWarnings() throws SQLException {
	// _expiration >= 0 means the wrapper is in the free list or has not been handed out yet; -1
	// means a caller holds it. Every delegating method below repeats this guard.
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	_connection.clearWarnings();
    }

    /**
     * Return the connection to the pool. Nothing is done if the connection
     * is a part of a transaction work. If the connection can't be recycled,
     * it is dropped from the pool and closed.
     */
    public synchronized void close() throws SQLException {
	// Closing a wrapper that is already pooled throws rather than doing nothing, so a second
	// close() fails.
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	// Don't give this connection back while it is used for transacted
	// work
	if (!_isTransacted) {
	    // While transacted, close() does nothing; the transaction owner must clear the flag before
	    // the connection can go back to the pool.
	    try {
		// A driver connection that is already closed is dropped, not recycled.
		if (!_connection.isClosed()) {
		    // Warnings are cleared so the next borrower does not see them. If clearing throws, the
		    // connection takes the drop path instead of being recycled.
		    _connection.clearWarnings();
		    _source._pool._recycle(this);
		}
		else {
		    _source._pool._drop(this);
		}
	    }
	    catch (Exception exception) {
		// _drop runs before _close so the pool size shrinks and a waiter is woken. _drop also sets
		// _expiration, so the wrapper refuses further use.
		_source._pool._drop(this);
		_close();
	    }
	}
    }

    /** Always throw <code>UnsupportedOperationException</code> exception */
    public void commit() throws SQLException {
	// Transaction control goes only through _setTransacted. This throws even when the connection
	// is in use.
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** Create a <code>Statement</code> for the connection. */
    public Statement createStatement() throws SQLException {
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	return _connection.createStatement();
    }

    /** Create a <code>Statement</code> for the connection. */
    public Statement createStatement(int resultSetType,
        int resultSetConcurrency) throws SQLException {
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	return _connection.createStatement(resultSetType,
					   resultSetConcurrency);
    }

    /**
     * Compare an object for equality with the underlying connection to the
     * database.
     */
    public boolean equals(Object object) { 
	// Equality and hashCode both delegate to the driver connection, so this wrapper compares equal
	// to the connection it wraps.
	if (this == object) {
	    return true;
	}
	return _connection.equals(object); 
    }

    /**
     * Get <code>true</code> if the auto-commit mode is enabled for
     * this connection and <code>false</code> if it isn't.
     */
    public boolean getAutoCommit() throws SQLException {
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	return _connection.getAutoCommit();
    }

    /** Get the name of this connection's database catalog. */
    public String getCatalog() throws SQLException {
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	return _connection.getCatalog();
    }

    /** Get the <code>DatabaseMetaData</code> of this connection. */
    public DatabaseMetaData getMetaData() throws SQLException {
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	return _connection.getMetaData();
    }

    /** Get this connection's transaction isolation mode. */
    public int getTransactionIsolation() throws SQLException {
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	return _connection.getTransactionIsolation();
    }

    /** Get the <code>Map</code> of types for the driver. */
    public Map getTypeMap() throws SQLException {
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	return _connection.getTypeMap();
    }

    /** Get the first warning reported by calls on the connection. */
    public SQLWarning getWarnings() throws SQLException {
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	return _connection.getWarnings();
    }

    /** Get the hash code of the underlying connection to the database. */
    public int hashCode() { 
	// This stays consistent with equals, which also delegates to _connection.
	return _connection.hashCode();
    }

    /** Get <code>true</code> if the connection is closed and false if not. */
    public boolean isClosed() throws SQLException {
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	return _connection.isClosed();
    }

    /** Get <code>true</code> if the connection is read-only and false if not. */
    public boolean isReadOnly() throws SQLException {
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	return _connection.isReadOnly();
    }

    /**
     * Translate the passed SQL syntax into the underlying
     * driver/database-native SQL.
     */
    public String nativeSQL(String sql) throws SQLException {
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	return _connection.nativeSQL(sql);
    }

    /** Create a <code>CallableStatement</code> for stored procedure execution. */
    public CallableStatement prepareCall(String sql)
	throws SQLException {
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	return _connection.prepareCall(sql);
    }

    /** Create a <code>CallableStatement</code> for stored procedure execution. */
    public CallableStatement prepareCall(String sql, int resultSetType,
	int resultSetConcurrency) throws SQLException {
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	return _connection.prepareCall(sql, resultSetType,
				       resultSetConcurrency);
    }

    /** Create a <code>PreparedStatement</code> for the given SQL. */
    public PreparedStatement prepareStatement(String sql)
	throws SQLException {
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	return _connection.prepareStatement(sql);
    }

    /** Create a <code>PreparedStatement</code> for the given SQL. */
    public PreparedStatement prepareStatement(String sql,int resultSetType,
	int resultSetConcurrency) throws SQLException {
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	return _connection.prepareStatement(sql, resultSetType,
					    resultSetConcurrency);
    }

    /** Always throw <code>UnsupportedOperationException</code> exception */
    public void rollback() throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** Always throw <code>UnsupportedOperationException</code> exception */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** Always throw <code>UnsupportedOperationException</code> exception */
    public void setCatalog(String catalog) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** Throw an <code>UnsupportedOperationException</code> if this method gets called. */
    public void setReadOnly(boolean readOnly) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /**
     * Throw an <code>IllegalStateException</code> if the connection is
     * pooled and an <code>UnsupportedOperationException</code> otherwise.
     */
    public void setTransactionIsolation(int level) throws SQLException {
	// The pooled check comes first, so misuse of a pooled wrapper reports the pooled state rather
	// than the unsupported operation.
	if (_expiration >= 0) {
	    throw new IllegalStateException
		(RB.getString(this, "_Connection.connectionPooled"));
	}
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** Throw an <code>UnsupportedOperationException</code> if this method gets called. */
    public void setTypeMap(Map map) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    // Methods added by later versions of the JDBC API

    /** <I>This method is not implemented.</I> */
    public Statement createStatement(int resultSetType,
				     int resultSetConcurrency,
				     int resultSetHoldability) throws SQLException {
	// These methods are rejected whether or not the connection is pooled.
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public CallableStatement prepareCall(String sql, int resultSetType,
					 int resultSetConcurrency,
					 int resultSetHoldability) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public PreparedStatement prepareStatement(String sql, int resultSetType,
					      int resultSetConcurrency,
					      int resultSetHoldability) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public PreparedStatement prepareStatement(String sql,
					      int autoGeneratedKeys) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public PreparedStatement prepareStatement(String sql,
					      int[] columnIndexes) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public PreparedStatement prepareStatement(String sql,
					      String[] columnNames) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public void setHoldability(int holdability) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public int getHoldability() throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public Savepoint setSavepoint() throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public Savepoint setSavepoint(String name) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public void rollback(Savepoint savepoint) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public Array createArrayOf(String typeName,
			       Object[] elements) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public Blob createBlob() throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public Clob createClob() throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public NClob createNClob() throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public SQLXML createSQLXML() throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public Struct createStruct(String typeName,
			       Object[] attributes) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public void setClientInfo(String name, String value) {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public void setClientInfo(Properties properties) {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public String getClientInfo(String name) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public Properties getClientInfo() throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public void abort(Executor executor) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public int getNetworkTimeout() throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public String getSchema() throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public boolean isValid(int timeout) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public void setNetworkTimeout(Executor executor,
				  int timeout) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public void setSchema(String schema) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }

    /** <I>This method is not implemented.</I> */
    public <T> T unwrap(Class<T> iface) throws SQLException {
	throw new UnsupportedOperationException
	    (RB.getString(this, "_Connection.operationDisallowed"));
    }
}
