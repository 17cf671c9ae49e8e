package cydarex.ejipt;

/**
 * Contains constants for the server and bean properties.
 * <p>
 * Each constant names an <code>ejipt.*</code> or <code>ejb.*</code> property that the server reads;
 * the server warns about any other name of that form.
 */
public interface EjiptProperties 
{
	/**
	 * Specifies the home directory of the server. (Value = <code>"ejipt.home"</code>)
	 */
	public String HOME = "ejipt.home";
	
	/**
	 * Specifies the server directory that holds deploy/ and runtime/. (Value = <code>"ejipt.ejbDirectory"</code>)
	 */
	public String EJB_DIRECTORY = "ejipt.ejbDirectory";
	
	/**
	 * Specifies the prefix of the keys that map a DTD file name to a local file. (Value = <code>"ejipt.dtd-mapping"</code>)
	 */
	public String DTD_MAPPING = "ejipt.dtd-mapping";
	
	/**
	 * Specifies the comma-separated list of the deployed bean jars. (Value = <code>"ejipt.ejbJars"</code>)
	 */
	public String EJB_JARS = "ejipt.ejbJars";
	
	/**
	 * Specifies whether the default beans jar is left out. (Value = <code>"ejipt.excludeDefaults"</code>)
	 */
	public String EXCLUDE_DEFAULTS = "ejipt.excludeDefaults";
	
	/**
	 * Specifies whether logged exceptions print their stack trace. (Value = <code>"ejipt.logStackTrace"</code>)
	 */
	public String LOG_STACK_TRACE = "ejipt.logStackTrace";
	
	/**
	 * Specifies whether transactions log their progress. (Value = <code>"ejipt.logTransactionTrace"</code>)
	 */
	public String LOG_TRANSACTION_TRACE = "ejipt.logTransactionTrace";
	
	/**
	 * Specifies whether SQL statements are logged. (Value = <code>"ejipt.logSQLRequests"</code>)
	 */
	public String LOG_SQL_REQUESTS = "ejipt.logSQLRequests";
	
	/**
	 * Specifies the default transaction timeout in seconds. (Value = <code>"ejipt.defaultTransactionTimeout"</code>)
	 */
	public String DEFAULT_TRANSACTION_TIMEOUT = "ejipt.defaultTransactionTimeout";
	
	/**
	 * Specifies the default session bean timeout in seconds. (Value = <code>"ejipt.defaultSessionTimeout"</code>)
	 */
	public String DEFAULT_SESSION_TIMEOUT = "ejipt.defaultSessionTimeout";
	
	/**
	 * Specifies whether home stubs are handed to clients without marshalling. (Value = <code>"ejipt.isCompatible"</code>)
	 */
	public String IS_COMPATIBLE = "ejipt.isCompatible";
	
	/**
	 * Specifies the port the server is exported on. (Value = <code>"ejipt.serverPort"</code>)
	 */
	public String SERVER_PORT = "ejipt.serverPort";
	
	/**
	 * Specifies whether caller ids are kept per thread or per virtual machine. (Value = <code>"ejipt.sessionScope"</code>)
	 */
	public String SESSION_SCOPE = "ejipt.sessionScope";
	
	/**
	 * Specifies the prefix of the class server properties (host, port, threadCount). (Value = <code>"ejipt.classServer"</code>)
	 */
	public String CLASS_SERVER = "ejipt.classServer";
	
	/**
	 * Specifies the home name of the login session bean. (Value = <code>"ejipt.loginSessionHomeName"</code>)
	 */
	public String LOGIN_SESSION_HOME_NAME = "ejipt.loginSessionHomeName";
	
	/**
	 * Specifies the home name of the user bean. (Value = <code>"ejipt.userHomeName"</code>)
	 */
	public String USER_HOME_NAME = "ejipt.userHomeName";
	
	/**
	 * Specifies the home name of the role bean. (Value = <code>"ejipt.roleHomeName"</code>)
	 */
	public String ROLE_HOME_NAME = "ejipt.roleHomeName";
	
	/**
	 * Specifies the order in which homes are instantiated at start. (Value = <code>"ejipt.instantiationOrder"</code>)
	 */
	public String INSTANTIATION_ORDER = "ejipt.instantiationOrder";
	
	/**
	 * Specifies the port a home is exported on. (Value = <code>"ejipt.homePort"</code>)
	 */
	public String HOME_PORT = "ejipt.homePort";
	
	/**
	 * Specifies the port the bean objects are exported on. (Value = <code>"ejipt.objectPort"</code>)
	 */
	public String OBJECT_PORT = "ejipt.objectPort";
	
	/**
	 * Specifies the port finder results are exported on. (Value = <code>"ejipt.resultsPort"</code>)
	 */
	public String RESULTS_PORT = "ejipt.resultsPort";
	
	/**
	 * Specifies the client socket factory class of a home. (Value = <code>"ejipt.homeClientSocketFactory"</code>)
	 */
	public String HOME_CLIENT_SOCKET_FACTORY = "ejipt.homeClientSocketFactory";
	
	/**
	 * Specifies the server socket factory class of a home. (Value = <code>"ejipt.homeSocketFactory"</code>)
	 */
	public String HOME_SOCKET_FACTORY = "ejipt.homeSocketFactory";
	
	/**
	 * Specifies the client socket factory class of the bean objects. (Value = <code>"ejipt.objectClientSocketFactory"</code>)
	 */
	public String OBJECT_CLIENT_SOCKET_FACTORY = "ejipt.objectClientSocketFactory";
	
	/**
	 * Specifies the server socket factory class of the bean objects. (Value = <code>"ejipt.objectSocketFactory"</code>)
	 */
	public String OBJECT_SOCKET_FACTORY = "ejipt.objectSocketFactory";
	
	/**
	 * Specifies whether a home is kept from remote clients. (Value = <code>"ejipt.isLocal"</code>)
	 */
	public String IS_LOCAL = "ejipt.isLocal";
	
	/**
	 * Specifies the name of the store of an entity bean. (Value = <code>"ejipt.storeName"</code>)
	 */
	public String STORE_NAME = "ejipt.storeName";
	
	/**
	 * Specifies the class that provides stores. (Value = <code>"ejipt.storeClassName"</code>)
	 */
	public String STORE_CLASS_NAME = "ejipt.storeClassName";
	
	/**
	 * Specifies whether a session times out from its creation rather than its last call. (Value = <code>"ejipt.isTimeoutFromCreate"</code>)
	 */
	public String IS_TIMEOUT_FROM_CREATE = "ejipt.isTimeoutFromCreate";
	
	/**
	 * Specifies whether entity data is loaded again for every transaction. (Value = <code>"ejipt.isDataShared"</code>)
	 */
	public String IS_DATA_SHARED = "ejipt.isDataShared";
	
	/**
	 * Specifies whether entity data may be kept across activation. (Value = <code>"ejipt.isDataCached"</code>)
	 */
	public String IS_DATA_CACHED = "ejipt.isDataCached";
	
	/**
	 * Specifies whether creating an existing entity returns it instead of failing. (Value = <code>"ejipt.isCreateSilent"</code>)
	 */
	public String IS_CREATE_SILENT = "ejipt.isCreateSilent";
	
	/**
	 * Specifies whether finder collections are fetched in batches. (Value = <code>"ejipt.batchResults"</code>)
	 */
	public String BATCH_RESULTS = "ejipt.batchResults";
	
	/**
	 * Specifies the number of finder results in a batch. (Value = <code>"ejipt.batchSize"</code>)
	 */
	public String BATCH_SIZE = "ejipt.batchSize";
	
	/**
	 * Specifies whether deadlock detection is turned off. (Value = <code>"ejipt.disableDeadlockDetection"</code>)
	 */
	public String DISABLE_DEADLOCK_DETECTION = "ejipt.disableDeadlockDetection";
	
	/**
	 * Specifies the maximum number of bean instances of a home. (Value = <code>"ejipt.maxContexts"</code>)
	 */
	public String MAX_CONTEXTS = "ejipt.maxContexts";
	
	/**
	 * Specifies the maximum number of free bean instances of a home. (Value = <code>"ejipt.maxFreeContexts"</code>)
	 */
	public String MAX_FREE_CONTEXTS = "ejipt.maxFreeContexts";
	
	/**
	 * Specifies the minimum number of free bean instances of a home. (Value = <code>"ejipt.minFreeContexts"</code>)
	 */
	public String MIN_FREE_CONTEXTS = "ejipt.minFreeContexts";
	
	/**
	 * Specifies how often a bean instance is asked for before giving up. (Value = <code>"ejipt.getContextRetries"</code>)
	 */
	public String GET_CONTEXT_RETRIES = "ejipt.getContextRetries";
	
	/**
	 * Specifies the comma-separated list of the JDBC data source names. (Value = <code>"ejipt.jdbcSources"</code>)
	 */
	public String JDBC_SOURCES = "ejipt.jdbcSources";
	
	/**
	 * Specifies the JDBC URL of a data source. (Value = <code>"ejipt.sourceURL"</code>)
	 */
	public String SOURCE_URL = "ejipt.sourceURL";
	
	/**
	 * Specifies the user of a data source. (Value = <code>"ejipt.sourceUser"</code>)
	 */
	public String SOURCE_USER = "ejipt.sourceUser";
	
	/**
	 * Specifies the password of a data source. (Value = <code>"ejipt.sourcePassword"</code>)
	 */
	public String SOURCE_PASSWORD = "ejipt.sourcePassword";
	
	/**
	 * Specifies the JDBC driver class of a data source. (Value = <code>"ejipt.sourceDriverClassName"</code>)
	 */
	public String SOURCE_DRIVER_CLASS_NAME = "ejipt.sourceDriverClassName";
	
	/**
	 * Specifies whether prepared statements are not pooled. (Value = <code>"ejipt.disableStmtPool"</code>)
	 */
	public String DISABLE_STMT_POOL = "ejipt.disableStmtPool";
	
	/**
	 * Specifies the maximum number of connections of a data source. (Value = <code>"ejipt.maxConnections"</code>)
	 */
	public String MAX_CONNECTIONS = "ejipt.maxConnections";
	
	/**
	 * Specifies the maximum number of free connections of a data source. (Value = <code>"ejipt.maxFreeConnections"</code>)
	 */
	public String MAX_FREE_CONNECTIONS = "ejipt.maxFreeConnections";
	
	/**
	 * Specifies the minimum number of free connections of a data source. (Value = <code>"ejipt.minFreeConnections"</code>)
	 */
	public String MIN_FREE_CONNECTIONS = "ejipt.minFreeConnections";
	
	/**
	 * Specifies the seconds a free connection is kept. (Value = <code>"ejipt.connectionTimeout"</code>)
	 */
	public String CONNECTION_TIMEOUT = "ejipt.connectionTimeout";
	
	/**
	 * Specifies the seconds to wait for a connection. (Value = <code>"ejipt.getConnectionTimeout"</code>)
	 */
	public String GET_CONNECTION_TIMEOUT = "ejipt.getConnectionTimeout";
	
	/**
	 * Specifies the SQL run by ejbCreate of a container-managed bean. (Value = <code>"ejipt.createSQL"</code>)
	 */
	public String CREATE_SQL = "ejipt.createSQL";
	
	/**
	 * Specifies the SQL run by ejbPostCreate of a container-managed bean. (Value = <code>"ejipt.postCreateSQL"</code>)
	 */
	public String POST_CREATE_SQL = "ejipt.postCreateSQL";
	
	/**
	 * Specifies the SQL run by ejbLoad of a container-managed bean. (Value = <code>"ejipt.loadSQL"</code>)
	 */
	public String LOAD_SQL = "ejipt.loadSQL";
	
	/**
	 * Specifies the SQL run by ejbStore of a container-managed bean. (Value = <code>"ejipt.storeSQL"</code>)
	 */
	public String STORE_SQL = "ejipt.storeSQL";
	
	/**
	 * Specifies the SQL run by ejbRemove of a container-managed bean. (Value = <code>"ejipt.removeSQL"</code>)
	 */
	public String REMOVE_SQL = "ejipt.removeSQL";
	
	/**
	 * Specifies the names of the environment entries of a bean. (Value = <code>"ejipt.env_entries"</code>)
	 */
	public String ENV_ENTRIES = "ejipt.env_entries";
	
	/**
	 * Specifies the name a home is bound under. (Value = <code>"ejb.beanHomeName"</code>)
	 */
	public String BEAN_HOME_NAME = "ejb.beanHomeName";
	
	/**
	 * Specifies the home interface of a bean. (Value = <code>"ejb.homeInterfaceClassName"</code>)
	 */
	public String HOME_INTERFACE_CLASS_NAME = "ejb.homeInterfaceClassName";
	
	/**
	 * Specifies the remote interface of a bean. (Value = <code>"ejb.remoteInterfaceClassName"</code>)
	 */
	public String REMOTE_INTERFACE_CLASS_NAME = "ejb.remoteInterfaceClassName";
	
	/**
	 * Specifies the class of a bean. (Value = <code>"ejb.enterpriseBeanClassName"</code>)
	 */
	public String ENTERPRISE_BEAN_CLASS_NAME = "ejb.enterpriseBeanClassName";
	
	/**
	 * Specifies stateful_session or stateless_session; entity beans leave it out. (Value = <code>"ejb.stateManagementType"</code>)
	 */
	public String STATE_MANAGEMENT_TYPE = "ejb.stateManagementType";
	
	/**
	 * Specifies the primary key class of an entity bean. (Value = <code>"ejb.primaryKeyClassName"</code>)
	 */
	public String PRIMARY_KEY_CLASS_NAME = "ejb.primaryKeyClassName";
	
	/**
	 * Specifies the comma-separated list of the container-managed fields. (Value = <code>"ejb.containerManagedFields"</code>)
	 */
	public String CONTAINER_MANAGED_FIELDS = "ejb.containerManagedFields";
	
	/**
	 * Specifies whether an entity bean is reentrant. (Value = <code>"ejb.isReentrant"</code>)
	 */
	public String IS_REENTRANT = "ejb.isReentrant";
	
	/**
	 * Specifies the timeout of a session bean in seconds. (Value = <code>"ejb.sessionTimeout"</code>)
	 */
	public String SESSION_TIMEOUT = "ejb.sessionTimeout";
	
	/**
	 * Specifies the transaction attribute of a bean or method. (Value = <code>"ejb.transactionAttribute"</code>)
	 */
	public String TRANSACTION_ATTRIBUTE = "ejb.transactionAttribute";
	
	/**
	 * Specifies the isolation level of a bean or method. (Value = <code>"ejb.isolationLevel"</code>)
	 */
	public String ISOLATION_LEVEL = "ejb.isolationLevel";
	
	/**
	 * Specifies the users and roles allowed to call a bean or method. (Value = <code>"ejb.allowedIdentities"</code>)
	 */
	public String ALLOWED_IDENTITIES = "ejb.allowedIdentities";
	
	/**
	 * Specifies client_identity, system_identity or specified_identity. (Value = <code>"ejb.runAsMode"</code>)
	 */
	public String RUN_AS_MODE = "ejb.runAsMode";
	
	/**
	 * Specifies the identity a bean or method runs as. (Value = <code>"ejb.runAsIdentity"</code>)
	 */
	public String RUN_AS_IDENTITY = "ejb.runAsIdentity";
}
