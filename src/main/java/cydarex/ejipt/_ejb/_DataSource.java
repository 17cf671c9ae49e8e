package cydarex.ejipt._ejb;

import cydarex.ejipt.TimeoutException;
import cydarex.ejipt._Constants;
import cydarex.ejipt._Runtime;
import cydarex.ejipt._jta._Caller;
import cydarex.ejipt._jta._Transaction;
import cydarex.ejipt._util.RB;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.sql.DataSource;

/**
 * Maps a database name to a dedicated pool of JDBC connections.
 *
 * <br><br>The connections can have any of the supported isolation levels.
 */
public final class _DataSource implements DataSource, _Constants
{
/**
 * Maps each data source name to its _DataSource instance.
 */
   public static final Map _sourceMap = new HashMap (11);
/**
 * The name of this data source.
 */
   public final String _name;

/**
 * The pool of connections for this data source.
 */
   final _ConnectionPool _pool;

/**
 * So we can accurately limit the number of open statements per connection.
 */
   int _maxStatements;

/**
 * Same goes for the maximum number of connections available from this pool.
 */
   int _maxConnections;

/**
 * Whether the driver supports multiple result sets.
 */
   boolean _multiResultSets;

/**
 * Maps a JDBC isolation level to its slot (0 to 4) within the block of
 * connection indexes of a data source; unsupported levels hold
 * Integer.MIN_VALUE.
 */
   private static final int[] _indeces = new int[9];
   static {
      for(int i=0; i<9; i++) _indeces[i] = Integer.MIN_VALUE;
      _indeces[Connection.TRANSACTION_NONE] = 0;
      _indeces[Connection.TRANSACTION_READ_UNCOMMITTED] = 1;
      _indeces[Connection.TRANSACTION_READ_COMMITTED] = 2;
      _indeces[Connection.TRANSACTION_REPEATABLE_READ] = 3;
      _indeces[Connection.TRANSACTION_SERIALIZABLE] = 4;
   }

/**
 * The array of all data sources. The index of each individual source
 * is stored in the _DataSource instance and used to derive the connection index.
 */
   private static _DataSource[] _sources;

/**
 * The JDBC URL of the database.
 */
   private final String _url;

/**
 * The name of the user to connect to the database.
 */
   private final String _user;

/**
 * The password to connect to the database.
 */
   private final String _password;

/**
 * The 0-based index associated with this source in the array of all them.
 */
   private final int _index;

/**
 * Set once the driver's meta data has been read from the first connection.
 */
   private boolean _isInitialized;

/**
 * Set once the pool's maximum connection count has been revised.
 */
   private boolean _isRevised;

/**
 * The driver's default isolation level, used when the caller specifies none.
 */
   private int _defaultIsolation;

/**
 * Creates  a new  instance  of  _DataSource.
 * @param name the data source name used by the application code.
 * @param index the 0 base index associated with this particular instance.
 */
   private _DataSource(final String name,
                       final int index) throws Exception
   {
// Reading every setting before the pool is built matters because _ConnectionPool receives this
// instance and the pool's first connection uses _url, _user and _password.
Properties props = _Runtime._getProperties();
      _name = name;
      _url = _Runtime._getProperty(props, name, "ejipt.sourceURL");
      _user = _Runtime._getProperty(props, name, "ejipt.sourceUser");
      _password = _Runtime._getProperty(props, name, "ejipt.sourcePassword");
      _index = index;

String className =
                   _Runtime._getProperty(props, name,"ejipt.sourceDriverClassName");
      if(className==null) {
         // With no driver class named, the JDBC-ODBC bridge becomes the default driver, but only
         // when jdbc.drivers is not already set.
         if(System.getProperty("jdbc.drivers")==null) System.setProperty("jdbc.drivers", "sun.jdbc.odbc.JdbcOdbcDriver");
      } else DriverManager.registerDriver((Driver)Class.forName(className, true, _MetaData._stubLoader).newInstance());

      // _isInitialized is still false here, so the first connection the pool opens also reads the
      // driver's meta data.
      _pool = new _ConnectionPool(this, props);
// Open and close one connection so that any problem surfaces during initialization.
      _pool._getConnection().close();
      // A source is mapped by name only after its test connection succeeds, so a source that fails
      // to connect is never reachable by name.
      _sourceMap.put(_name, this);
   }

/**
 * Creates a new connection for the pool.
 * @param revise whether or not we should use this connection to revise the
 *  maximum number of connections in its pool.
 */
   _Connection _createConnection(boolean revise) throws SQLException
   {
_Connection connection = new _Connection(DriverManager.getConnection(_url, _user, _password), this);

      // The meta data is read once, from the first connection this source ever opens.
      if(!_isInitialized)
      { // failing to read the meta data is not fatal; a warning is logged.
         try
         {
DatabaseMetaData data =
                            connection._connection.getMetaData();
           _maxConnections = data.getMaxConnections();
            // A driver reporting 0 means no known limit, stored as Integer.MAX_VALUE so limit
            // comparisons need no special case.
            if(_maxConnections==0) _maxConnections = Integer.MAX_VALUE;

            // -1 disables statement pooling. If statements do not survive both commit and
            // rollback, _maxStatements keeps its previous value, which is 0 on first use.
            if("true".equalsIgnoreCase(_Runtime._getProperties().getProperty("ejipt.disableStmtPool"))) {
               _maxStatements = -1;
            } else if(data.supportsOpenStatementsAcrossCommit() && data.supportsOpenStatementsAcrossRollback()) {
               _maxStatements = data.getMaxStatements();
               if(_maxStatements==0) _maxStatements = Integer.MAX_VALUE;
            }

            _multiResultSets = data.supportsMultipleResultSets();
            _defaultIsolation = data.getDefaultTransactionIsolation();
         }
         catch(Exception trap)
         { _Runtime._logWarning(RB.getString(this, "_DataSource.metaDataFailure", _name));
         }
         // This is set even when reading the meta data failed, so the read is never retried and
         // the defaults stay in use.
         _isInitialized = true;
      }

      // The pool's maximum is revised only once per start of the pools; _stopPools clears the
      // flag.
      if(!_isRevised && revise)
      {
         _pool._reviseMaxConnections(_maxConnections);
         _isRevised = true;
      }
      return connection;
   }

/**
 * Called at the time of initialization.
 */
   public static _DataSource[] _createSources() throws Exception
   {
ArrayList buffer = new ArrayList ();
String names = _Runtime._getProperties().getProperty("ejipt.jdbcSources");
      if(names!=null)
      {
StringTokenizer sources = new StringTokenizer (names, ",");
         while(sources.hasMoreTokens())
         {
String token = sources.nextToken().trim();
// The index is the list size before adding, so it always equals the source's position in _sources.
                     buffer.add(new _DataSource(token, buffer.size()));
         }
      }
      // _sources is assigned only after every source has been built. A failing source aborts the
      // whole call, but sources built before it stay in _sourceMap.
      return _sources = (_DataSource[])(buffer.toArray(new _DataSource[buffer.size()]));
   }

/**
 * Acquires a pooled connection for the given connection index and sets its
 * isolation level.
 * @return a connection from the pool of the indexed source.
 *
 * @param connectionIndex the index to the specific pool.
 */
   private static _Connection _getConnection(final int connectionIndex) throws SQLException
   {
// The low 3 bits hold the isolation slot and the upper bits hold the source index. Slot k>0 maps
// back to the level 1<<(k-1). For example, index 19 is source 2 (19>>3), slot 3, isolation 4
// (TRANSACTION_REPEATABLE_READ).
int isolation = connectionIndex&0x0007;
      if(isolation>0) isolation = 0x0001<<(isolation-1);
_Connection connection = _sources[connectionIndex>>3]._pool._getConnection();
         // The isolation is changed only when it differs, which avoids a driver call for every
         // pooled connection. A connection whose driver refuses the level goes back to the pool.
         try {
            if(isolation!=connection._connection.getTransactionIsolation()) {
               connection._connection.setTransactionIsolation(isolation);
            }
         } catch(SQLException trap) {connection.close(); throw trap;}
      return connection;
   }

/**
 * Returns a JDBC connection to the specified database.
 * <p>Without a transaction a non-transacted connection is returned; with a
 * transaction, the connection held by the transaction's resource is reused
 * or a new transacted one is acquired. Returns null if there is no caller.
 *
 * @return a connection, or null.
 *
 * @param source The data source  name.
 */
   public static _Connection _getConnection(final String source) throws SQLException, TimeoutException
   {
_Connection connection = null;
_Caller caller = _Caller._getCaller();
      if(caller!=null)
      {
_Transaction transaction = caller._transaction;
         if(transaction==null) {
            // Outside a transaction, each call takes a fresh pooled connection.
            connection = _getConnection(source, caller._getIsolation());
            connection._setTransacted(false);
         }
         else
         {
// Inside a transaction, each source and isolation pair gets one connection. It is cached in the
// transaction's resource, and later calls return that same connection.
int index = _getConnectionIndex(source, caller._getIsolation());
_SqlResource resource = _SqlResource._createResource(transaction);
            connection = resource._connections[index];
            if(connection==null)
            {
               connection = resource._connections[index] = _getConnection(index);
               connection._setTransacted(true);
            }
         }
      }
      return connection;
   }

/**
 * Utility method that acquires a wrapped connection with the matching
 * transaction isolation.
 *
 * @return a pooled connection with the requested isolation.
 *
 * @param source the name of the data source.
 * @param isolation the transaction isolation level associated with the set
 *  transaction; -1 means the driver's default.
 */
private static _Connection _getConnection(final String source,
                                         int isolation) throws SQLException
{
_DataSource data = (_DataSource)(_sourceMap.get(source));
      // An unknown source name throws IllegalArgumentException.
      if(data==null) throw new IllegalArgumentException(RB.getString(_DataSource.class, "_DataSource.invalidDataSource", source));

      // -1 is replaced by the driver's default isolation read from the meta data.
      if(isolation==-1) isolation = _sources[data._index]._defaultIsolation;

_Connection connection = _sources[data._index]._pool._getConnection();
         try {
            if(isolation!=connection._connection.getTransactionIsolation()) {
               connection._connection.setTransactionIsolation(isolation);
            }
         } catch(SQLException trap) {connection.close(); throw trap;}
      return connection;
}

/**
 * Used only during the acquiring of a transactions resource record.
 * @return the total number of indexed connections.
 */
static int _getConnectionCount()
   {return _sources.length<<3;}

/**
 * Utility method that provides the index to the specified pool.
 * @param source the name of the data source.
 * @param isolation the transaction isolation level associated with the set
 *  transaction; -1 means the driver's default.
 *
 */
private static int _getConnectionIndex(final String source,
                                       int isolation)
{
_DataSource data = (_DataSource)(_sourceMap.get(source));
      if(data==null) throw new IllegalArgumentException(RB.getString(_DataSource.class, "_DataSource.invalidDataSource", source));
      if(isolation==-1) isolation = _sources[data._index]._defaultIsolation;

      // For example, source 2 at TRANSACTION_SERIALIZABLE (8, slot 4) gives 16+4=20. The isolation
      // must be one of the five JDBC levels, or the result is not a valid slot.
      return (data._index<<3)+_indeces[isolation];
}

/**
 * Starts the connection pools for each specified source.
 */
public static void _startPools()
   {for(int i=0; i<_sources.length; i++) _sources[i]._pool._start();}

/**
 * Stops the connection pools for each specified source.
 */
public static void _stopPools()
{
   for(int i=0; i<_sources.length; i++)
   {
      _sources[i]._pool._stop();
      // Clearing the flag lets the next start revise the pool's maximum connections again.
      _sources[i]._isRevised = false;
   }
}

//*--------------------------------------------------------------------------
//* Methods that correspond to a javax.sql.DataSource implementation.
//*--------------------------------------------------------------------------

/**
 * Attempt to establish a database connection.
 * @return a connection for the current caller, or null if there is none.
 */
   public Connection getConnection() throws SQLException
      {return _getConnection(_name);}

/**
 * Only the configured user and password are accepted.
 */
   public Connection getConnection(final String user,
                                   final String password) throws SQLException
   {
      // The user and the password must each match the configured value; two nulls also match.
      if( (_user!=user&&(_user==null||!_user.equals(user))) ||
          (_password!=password&&(_password==null||!_password.equals(password))) )
         throw new UnsupportedOperationException(RB.getString(this, "_DataSource.unsupportedOperation"));
      return _getConnection(_name);
   }

   /**
    * The log writer and the login timeout are not supported; all four of these methods throw.
    */
   public PrintWriter getLogWriter() throws SQLException
      {throw new UnsupportedOperationException();}

   public int getLoginTimeout() throws SQLException
      {throw new UnsupportedOperationException();}

   public void setLogWriter(final PrintWriter out) throws SQLException
      {throw new UnsupportedOperationException();}

   public void setLoginTimeout(final int seconds) throws SQLException
      {throw new UnsupportedOperationException();}

   public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
      {throw new SQLFeatureNotSupportedException();}

/**
 * A source wraps nothing that it hands out; it unwraps only to itself.
 */
   public boolean isWrapperFor(final Class iface) throws SQLException
      {return iface.isInstance(this);}

   public Object unwrap(final Class iface) throws SQLException
   {
      if(!iface.isInstance(this)) throw new SQLException(iface.getName());
      return this;
   }
}
