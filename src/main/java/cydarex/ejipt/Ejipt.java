/*
 * Runs an EJB server that builds its class loaders and properties, loads bean containers, and
 * forwards transaction calls. Static preparation comes first: prepareEnvironment copies deploy
 * files into the runtime directory, and prepareProperties fixes the codebase and system properties
 * and creates the stub and bean loaders. A constructor then wires shared static hooks (_Runtime,
 * ContextFactory, _NamingContext) to this instance and builds one container per configured jar.
 * start brings up pools, resources, the user and role homes and the containers, and stop tears
 * them down. Transaction-level calls go to _tm and branch-level calls go to _rm.
 */
package cydarex.ejipt;

import cydarex.ejipt._ejb._DataSource;
import cydarex.ejipt._ejb._MetaData;
import cydarex.ejipt._jta._RM;
import cydarex.ejipt._jta._RManager;
import cydarex.ejipt._jta._TM;
import cydarex.ejipt._jta._TManager;
import cydarex.ejipt._jta._Transaction;
import cydarex.ejipt._jta._TransactionManager;
import cydarex.ejipt._jta._UserTransaction;
import cydarex.ejipt._util.RB;
import cydarex.ejipt._util._Id;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import rmi.activation.ActivationID;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class Ejipt extends _AbstractServer implements Logger,
    _RemoteEjipt, _TM, _RM, _Constants {


  /**
   * One _Container per ejipt.ejbJars entry, in listed order, plus a final _Container(null) unless
   * ejipt.excludeDefaults is "true"; start, stop and reload all walk this list in that order.
   */
  private final ArrayList _containers;


  /**
   * Replaced by prepareProperties and by reload; in prepareProperties it gets no runtime-directory
   * entries, and in reload it also gets runtime/classes/.
   */
  static ClassLoader _beanLoader;


  /**
   * Always false for the activation constructor, so only the boolean constructor can make start
   * launch a class server.
   */
  private final boolean _useClassServer;

  private _ClassServer _classServer;

  private _TManager _tm;

  private _RManager _rm;

  /**
   * Any exception after super is logged and ends in _quit rather than propagating, so a failed
   * activation shuts the server down.
   */
  public Ejipt(ActivationID id, MarshalledObject data) throws Exception {
    super(id, data, "ejipt");

    _containers = new ArrayList();

    // Runs before anything below, so the stub and bean loaders and the RMI system properties exist
    // when homes are loaded.
    Ejipt.prepareProperties(null);

    _useClassServer = false;

    try {
      _Runtime._logger = this;

      ContextFactory._ejipt = this;
      ContextFactory._context = new _LocalContext();

      Properties props = _Runtime._getProperties();

      // _tm and _rm get the same timeout parameter; _tm serves whole-transaction calls and _rm
      // serves per-branch calls.
      _tm = new _TManager(this, _Runtime._getParameter(props, null,
          "ejipt.defaultTransactionTimeout"));
      _rm = new _RManager(this, _Runtime._getParameter(props, null,
          "ejipt.defaultTransactionTimeout"));
      _NamingContext._transactionManager = new _TransactionManager();
      _NamingContext._userTransaction = new _UserTransaction();
      _NamingContext._homes = new Hashtable();

      // Marshalling stays on unless ejipt.isCompatible is exactly "true", ignoring case; a missing
      // property counts as false.
      _NamingContext._marshal = !"true".equalsIgnoreCase(
          props.getProperty("ejipt.isCompatible"));

      _DataSource[] dataSources = _DataSource._createSources();
      // _loadHomes must run first, because it builds the containers whose homes _init receives.
      _LocalResource._init(_loadHomes(), dataSources);

      // Only an exact Ejipt starts and exports here; a subclass is left to do that itself. A
      // missing ejipt.serverPort gives 0, and a non-numeric value throws NumberFormatException,
      // which leads to _quit.
      if (Ejipt.class == this.getClass()) {
        start();
        export(Integer.parseInt(props.getProperty("ejipt.serverPort", "0")));
      }
    } catch (Exception e) {
      _Runtime._logException(e);

      _quit();
    }
  }

  /**
   * Does not call prepareProperties, so the loaders and codebase are whatever an earlier
   * prepareProperties call set. Unlike the activation constructor, exceptions propagate and
   * nothing is started or exported.
   */
  public Ejipt(boolean useClassServer) throws Exception {
    super("ejipt");

    _containers = new ArrayList();

    _useClassServer = useClassServer;

    _Runtime._logger = this;

    ContextFactory._ejipt = this;
    ContextFactory._context = new _LocalContext();

    Properties props = _Runtime._getProperties();

    _tm = new _TManager(this, _Runtime._getParameter(props, null,
        "ejipt.defaultTransactionTimeout"));
    _rm = new _RManager(this, _Runtime._getParameter(props, null,
        "ejipt.defaultTransactionTimeout"));
    _NamingContext._transactionManager = new _TransactionManager();
    _NamingContext._userTransaction = new _UserTransaction();
    _NamingContext._homes = new Hashtable();

    _NamingContext._marshal = !"true".equalsIgnoreCase(
        props.getProperty("ejipt.isCompatible"));

    _DataSource[] dataSources = _DataSource._createSources();
    _LocalResource._init(_loadHomes(), dataSources);
  }

  public final Xid _begin(int timeout, boolean trace)
      throws RemoteException {

    return _tm._begin(timeout, trace);
  }

  public final Xid _beginBranch(Xid xid, XAResource resource)
      throws RollbackException, RemoteException {

    return _tm._beginBranch(xid, resource);
  }

  public final void _commit(Xid xid) throws RollbackException,
      HeuristicMixedException, HeuristicRollbackException, 
      SystemException, RemoteException {

    _tm._commit(xid);
  }

  public final void _commitBranch(Xid xid, boolean onePhase)
      throws XAException, RemoteException {

    _rm._commitBranch(xid, onePhase);
  }

  /**
   * Copies runtime/name from deploy/name through the caller's buffer. If the deploy file is
   * absent, the runtime copy is deleted, so no stale file outlives its source.
   */
  private static void _copyFile(String name, byte[] buf)
      throws IOException {

    File file = new File(_Runtime._getEjbDir(), "deploy" + File.separator + name);
    File copy = new File(_Runtime._getEjbDir(), "runtime" + File.separator + name);

    if (file.exists()) {
      InputStream in = new BufferedInputStream(new FileInputStream(file));
      try {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(copy));
        try {
          int length;
          while ((length = in.read(buf, 0, buf.length)) != -1) {
            out.write(buf, 0, length);
          }
        }
        finally {
          // Closing out inside the inner finally and in inside the outer one releases both files
          // even when the copy fails halfway.
          out.close();
        }
      }
      finally {
        in.close();
      }
    } else {
      copy.delete();
    }
  }

  public final boolean _end(Xid xid, XAResource resource, int mode)
      throws XAException, RemoteException {

    return _rm._end(xid, resource, mode);
  }

  public final void _forgetBranch(Xid xid) throws XAException,
      RemoteException {

    _rm._forgetBranch(xid);
  }

  /**
   * Without a security principal in env, the context is returned as is. With one, a login session
   * bean is created for it and stored in context._login.
   */
  public final Context _getNamingContext(_Id id, Hashtable env)
      throws NamingException, RemoteException {

    _ClientContext context = new _ClientContext(id, env);
    if (env != null && env.get("java.naming.security.principal") != null) {

      // The caller id is removed in finally only if _putCallerId reports that it added it, so a
      // nested call keeps the outer id.
      boolean increment = _CallableStub._putCallerId(id);
      try {
        EJBHome home = (EJBHome) _getObject(_Runtime._getProperties().
            getProperty("ejipt.loginSessionHomeName"), null);

        // create(Hashtable) is found by reflection on the stub's class. A missing home name or
        // home yields a null home, whose NullPointerException ends up as
        // AuthenticationNotSupportedException below.
        context._login = (EJBObject) home.getClass().getMethod(
            "create", Hashtable.class).
            invoke(home, new Object[] {
            env
        });
      } catch (InvocationTargetException e) {
        Throwable t = e.getTargetException();
        if (t instanceof CreateException ||
            t instanceof SecurityException) {

          // A CreateException or SecurityException from create means rejected credentials;
          // anything else thrown means login could not be attempted at all.
          throw new AuthenticationException(t.getMessage());
        }
        throw new AuthenticationNotSupportedException();
      } catch (Exception e) {
        throw new AuthenticationNotSupportedException();
      } finally {
        if (increment) {
          _CallableStub._removeCallerId();
        }
      }
    }

    // Called on every context, authenticated or not, just before it is returned.
    prepareNamingContext(context);

    return context;
  }

  /**
   * Homes are looked up only in the first callable set. A null id gives the home's own stub; any
   * other id gives the stub for that id. An unknown key gives null.
   */
  public final Object _getObject(Object key, Object id)
      throws RemoteException {

    _AbstractHomeObject home = (_AbstractHomeObject) ((_CallableSet)
        ((ArrayList) _CallableStub._callableSets).get(0))._get(key);
    if (home == null) {
      return null;
    } else {
      return (id == null ? home._getStub() :
          home._getStub(id));
    }
  }

  public final XAResource _getResource() throws RemoteException {
    return _rm._getResource();
  }

  /**
   * TRUE adds runtime/ejipt_exports.jar and runtime/ejipt_objects.jar when they exist, FALSE adds
   * runtime/classes/, and null adds neither. The ejb jars and the default jar follow in every
   * case. For example, TRUE with both files present and ejipt.ejbJars "a.jar, b.jar" gives
   * [exports, objects, a.jar, b.jar, lib/ejipt_ejbeans.jar].
   */
  private static URL[] _getSourceURLs(Boolean stubs) {
    try {
      ArrayList urls = new ArrayList();

      File runtimeDir = new File(_Runtime._getEjbDir(), "runtime");

      if (stubs == null) {
      } else if (stubs.booleanValue()) {
        File file = new File(runtimeDir, "ejipt_exports.jar");
        if (file.exists()) {
          urls.add(file.toURL());
        }
        file = new File(runtimeDir, "ejipt_objects.jar");
        if (file.exists()) {
          urls.add(file.toURL());
        }
      } else {
        File file = new File(runtimeDir, "classes/");
        if (file.exists()) {
          urls.add(file.toURL());
        }
      }

      Properties props = _Runtime._getProperties();

      String jars = props.getProperty("ejipt.ejbJars");
      if (jars != null) {
        StringTokenizer st = new StringTokenizer(jars, ",");
        while (st.hasMoreTokens()) {
          // Jar entries are not checked for existence, unlike the files above.
          urls.add(new File(runtimeDir, st.nextToken().trim()).toURL());
        }
      }
      if (!"true".equalsIgnoreCase(props.getProperty("ejipt.excludeDefaults"))) {
        urls.add(new File(_Runtime._getHomeDir(), "lib/ejipt_ejbeans.jar").toURL());
      }

      return (URL[]) urls.toArray(new URL[urls.size()]);
    } catch (MalformedURLException e) {
      throw _Runtime._createException(e);
    }
  }

  public final int _getStatus(Xid xid) throws RemoteException {
    return _tm._getStatus(xid);
  }

  /**
   * id indexes _LocalResource._resources directly; an id outside the array throws
   * ArrayIndexOutOfBoundsException.
   */
  public final Object _getValue(int id, String name) throws RemoteException {
    return _LocalResource._resources[id]._getValue(name);
  }

  /**
   * A missing user or role home property only logs a warning and leaves that home out; a
   * configured name with no registered home throws.
   */
  private void _instantiateBeans() throws Exception {
    Properties props = _Runtime._getProperties();

    // Check instantiation properties.
    String userName = props.getProperty("ejipt.userHomeName");
    if (userName == null) {
      _Runtime._logWarning(RB.getString(this, "Ejipt.noPropertyFound",
          "ejipt.userHomeName"));
    } else if (_HomeObjectFactory._homes.get(userName) == null) {
      throw new IllegalStateException(RB.getString(this, "Ejipt.noFound",
          userName));
    }
    String roleName = props.getProperty("ejipt.roleHomeName");
    if (roleName == null) {
      _Runtime._logWarning(RB.getString(this, "Ejipt.noPropertyFound",
          "ejipt.roleHomeName"));
    } else if (_HomeObjectFactory._homes.get(roleName) == null) {
      throw new IllegalStateException(RB.getString(this, "Ejipt.noFound",
          roleName));
    }

    // Order homes; the user home has to come before the role home.
    ArrayList orderedHomeNames = new ArrayList();
    String order = props.getProperty("ejipt.instantiationOrder");
    if (order != null) {
      StringTokenizer st = new StringTokenizer(order, ",");
      while (st.hasMoreTokens()) {
        String name = st.nextToken().trim();
        if (name.length() > 0) {
          orderedHomeNames.add(name);
          // Setting a name to null marks it as already placed. Example: with order "x,RoleHome"
          // and the user home still unplaced when RoleHome is read, this throws; with order
          // "UserHome,x", the list becomes [UserHome, x, RoleHome].
          if (name.equals(userName)) {
            userName = null;
          }
          if (name.equals(roleName)) {
            if (userName != null) {
              throw new IllegalStateException(RB.getString(this,
                  "Ejipt.hasToBeInstantiated", userName, roleName));
            }
            roleName = null;
          }
        }
      }
    }
    // Homes not named in the order go last, user before role, so that rule also holds by default.
    if (userName != null) {
      orderedHomeNames.add(userName);
    }
    if (roleName != null) {
      orderedHomeNames.add(roleName);
    }

    // Instantiate beans.
    Iterator iter = orderedHomeNames.iterator();
    while (iter.hasNext()) {
      String name = (String) iter.next();
      _AbstractHomeObject home = (_AbstractHomeObject)
          _HomeObjectFactory._homes.get(name);
      if (home == null) {
        throw new IllegalStateException(RB.getString(this, "Ejipt.noFound",
            name));
      }
      // Every listed home, including extra names from the order, must be registered, or an
      // IllegalStateException stops the start.
      home._contexts._start();
      home._contexts._getContext()._recycle();
    }
  }

  private _AbstractHomeObject[] _loadHomes() throws Exception {
    Properties props = _Runtime._getProperties();

    String jars = props.getProperty("ejipt.ejbJars");
    if (jars != null) {
      StringTokenizer st = new StringTokenizer(jars, ",");
      while (st.hasMoreTokens()) {
        _containers.add(new _Container(st.nextToken().trim()));
      }
    }
    if (!"true".equalsIgnoreCase(props.getProperty("ejipt.excludeDefaults"))) {
      _containers.add(new _Container(null));
    }

    // Returns whatever _HomeObjectFactory._homes holds once the containers are built, not only the
    // homes of this call's containers.
    Collection homes = _HomeObjectFactory._homes.values();
    return (_AbstractHomeObject[]) homes.toArray(
        new _AbstractHomeObject[homes.size()]);
  }

  public final int _prepareBranch(Xid xid) throws XAException,
      RemoteException {

    return _rm._prepareBranch(xid);
  }

  public final Xid[] _recover(int flags) throws XAException,
      RemoteException {

    return _rm._recover(flags);
  }

  public final void _register(Xid xid, _Transaction transaction,
      Synchronization sync) throws XAException, RemoteException {
    _rm._register(xid, transaction, sync);
  }

  public void _reload() throws RemoteException {
    reload();
  }

  public final void _rollback(Xid xid) throws RemoteException {
    _tm._rollback(xid);
  }

  public final void _rollbackBranch(Xid xid) throws XAException,
      RemoteException {

    _rm._rollbackBranch(xid);
  }

  public final void _setBranchRollbackOnly(Xid xid) throws RemoteException {
    _rm._setBranchRollbackOnly(xid);
  }

  public final void _setRollbackOnly(Xid xid) throws RemoteException {
    _tm._setRollbackOnly(xid);
  }

  public final void _setValue(int id, String name, Object value)
      throws RemoteException {

    _LocalResource._resources[id]._setValue(name, value);
  }

  public final boolean _start(Xid xid, XAResource resource) throws XAException,
      RemoteException {

    return _rm._start(xid, resource);
  }

  /**
   * The context loader is put back in finally even if _export throws, so the calling thread keeps
   * its own loader.
   */
  public void export(int port) throws RemoteException {
    // RMI reads the arguments of a call by the context loader of the export, so the classes of
    // the bean jars, such as entity keys, come through the stub loader.
    Thread thread = Thread.currentThread();
    ClassLoader loader = thread.getContextClassLoader();
    thread.setContextClassLoader(_MetaData._stubLoader);
    try {
      _export(port);
    } finally {
      thread.setContextClassLoader(loader);
    }
  }

  /**
   * The runtime properties act as defaults, so setProperty on the result never changes them, while
   * later changes to them still show through getProperty.
   */
  public Properties getProperties() {
    /* New instance. */
    return new Properties(_Runtime._getProperties());
  }

  public File getRuntimeDir() {
    return new File(_Runtime._getEjbDir(), "runtime");
  }

  public ClassLoader getStubLoader() {
    return _MetaData._stubLoader;
  }

  /**
   * The log methods are synchronized on this server, so concurrent log calls run one at a time.
   */
  public synchronized void logError(String message) {
    System.err.println(RB.getString(this, "Ejipt.error", message));
  }

  public synchronized void logException(String message, Throwable t) {
    _Runtime._recordException(message, t);
  }

  public synchronized void logException(Throwable t) {
    _Runtime._recordException(t.toString(), t);
  }

  public synchronized void logMessage(String message) {
    System.out.println(message);
  }

  public synchronized void logWarning(String message) {
    System.err.println(RB.getString(this, "Ejipt.warning", message));
  }

  /**
   * No arguments means a full reset of the runtime files. "-restart" alone skips the copy but
   * still clears the cache. Anything else logs the usage text through _logErrorAndQuit.
   */
  public static void main(String[] args) {
    try {
      boolean prepareDeploy;
      if (args.length > 0) {
        if (args.length > 1 || !"-restart".equals(args[0])) {
          _Runtime._logErrorAndQuit(RB.getString(Ejipt.class, "Ejipt.usage"));
        }
        prepareDeploy = false;
      } else {
        prepareDeploy = true;
      }
      Ejipt.prepareEnvironment(prepareDeploy);

      Ejipt.prepareProperties(null);
      new _Standalone()._run();
    } catch (Exception e) {
      _Runtime._logException(e);
      System.exit(1);
    }
  }

  /**
   * ejipt.cache is deleted on every call. With reset, three fixed files are copied before
   * _initForRuntime, and the ejb jar list is read only afterwards, so it comes from the properties
   * as that call leaves them.
   */
  public static void prepareEnvironment(boolean reset) throws IOException {
    new File(_Runtime._getEjbDir(), "runtime" + File.separator + "ejipt.cache").delete();

    if (reset) {
      byte[] buffer = new byte[8192];
      _copyFile("runtime.properties", buffer);
      _copyFile("ejipt_objects.jar", buffer);
      _copyFile("ejipt_exports.jar", buffer);

      _Runtime._initForRuntime();
      String jars = _Runtime._getProperties().getProperty("ejipt.ejbJars");
      if (jars != null) {
        StringTokenizer st = new StringTokenizer(jars, ",");
        while (st.hasMoreTokens()) {
          _copyFile(st.nextToken().trim(), buffer);
        }
      }
    }
  }

  /**
   * Does nothing here; the method is public and not final, so a subclass can change each context
   * that _getNamingContext returns.
   */
  public void prepareNamingContext(Context context) {
  }

  /**
   * A null argument means the shared runtime properties, which are then changed in place. Each
   * call builds new stub and bean loaders and overwrites the RMI and JNDI system properties.
   */
  public static Properties prepareProperties(Properties props) {
    if (props == null) {
      props = _Runtime._getProperties();
    }

    _AbstractServer._prepareProperties(props);

    String name = props.getProperty("ejipt.userHomeName");
    // The value "default", in any case and with blanks around it, stands for the built-in home,
    // for example "Default " becomes default.UserHome.
    if (name != null && "default".equalsIgnoreCase(name.trim())) {
      props.setProperty("ejipt.userHomeName", "default.UserHome");
    }
    name = props.getProperty("ejipt.roleHomeName");
    if (name != null && "default".equalsIgnoreCase(name.trim())) {
      props.setProperty("ejipt.roleHomeName", "default.RoleHome");
    }
    name = props.getProperty("ejipt.loginSessionHomeName");
    if (name != null && "default".equalsIgnoreCase(name.trim())) {
      props.setProperty("ejipt.loginSessionHomeName", "default.LoginSessionHome");
    }

    String serverHost = props.getProperty("ejipt.classServer.host");
    // _AbstractServer._prepareProperties has set both, a missing host to the local host name and
    // a missing port to 2323.
    String host = serverHost +
        ":" + props.getProperty("ejipt.classServer.port");

    ContextFactory._host = host;

    String codebase = "http://" + host + "/" + "runtime/ejipt_exports.jar";

    _HomeObjectFactory._codebase = codebase;

    _MetaData._stubLoader = new _StubLoader(_getSourceURLs(Boolean.TRUE),
        Ejipt.class.getClassLoader(), codebase);

    // The bean loader is a child of the stub loader, so bean classes can see the stub classes but
    // not the other way round.
    _beanLoader = new _BeanLoader(_getSourceURLs(null),
        _MetaData._stubLoader);

    props.setProperty("java.rmi.server.hostname", serverHost);
    props.setProperty("java.rmi.server.codebase", codebase);

    System.setProperty("java.rmi.server.hostname", serverHost);
    System.setProperty("java.rmi.server.codebase", codebase);

    props.setProperty("java.naming.factory.initial",
        ContextFactory.class.getName());

    System.setProperty("java.naming.factory.initial",
        ContextFactory.class.getName());

    // Always forced to "thread", whatever the properties held before.
    props.setProperty("ejipt.sessionScope", "thread");

    System.setProperty("ejipt.sessionScope", "thread");

    return props;
  }

  /**
   * All containers are paused before the bean loader is replaced and reloaded only afterwards, so
   * no container runs on the old loader while the new one is set. The whole reload runs as the
   * system user, and the caller is recycled even on failure.
   */
  public void reload() {
    _LocalCaller caller = _LocalCaller._create(new _Id(),
        _User._SYSTEM._key, null);
    try {
      /* Pause containers. */
      Iterator iter = _containers.iterator();
      while (iter.hasNext()) {
        _Container container = (_Container) iter.next();
        container._pause();
      }

      /* Load classes. */
      _beanLoader = new _BeanLoader(_getSourceURLs(Boolean.FALSE),
          _MetaData._stubLoader);

      /* Reload containers. */
      iter = _containers.iterator();
      while (iter.hasNext()) {
        _Container container = (_Container) iter.next();
        container._reload();
      }
    } finally {
      caller._recycle();
    }
  }

  /**
   * The order matters: pools and resources must be up before homes create bean contexts, and homes
   * are started before their containers. Any failure is logged and ends in _quit.
   */
  public void start() {
    if (_useClassServer) {
      _classServer = new _ClassServer(this);
      _classServer._start();
    }
    _start();
    try {
      _LocalCaller caller = _LocalCaller._create(new _Id(),
          _User._SYSTEM._key, null);
      try {
        _DataSource._startPools();
        ResourceManager._start();
        _instantiateBeans();

        Iterator iter = _containers.iterator();
        while (iter.hasNext()) {
          _Container container = (_Container) iter.next();
          container._start();
        }
      } finally {
        caller._recycle();
      }
    } catch(Exception e) {
      _Runtime._logException(e);

      _quit();
    }
  }

  /**
   * Resources stop first, then the containers and then the pools, all as the system user; the
   * server itself and the class server stop after that caller has been recycled.
   */
  public void stop() {
    _LocalCaller caller = _LocalCaller._create(new _Id(),
        _User._SYSTEM._key, null);
    try {
      ResourceManager._stop();

      /* Stop containers. */
      Iterator iter = _containers.iterator();
      while (iter.hasNext()) {
        _Container container = (_Container) iter.next();
        container._stop();
      }

      _DataSource._stopPools();
    } finally {
      caller._recycle();
    }
    _stop();
    if (_classServer != null) {
      _classServer._stop();
      _classServer = null;
    }
  }

  public void unexport() {
    _unexport();
  }

  /**
   * Loads from the local stub jars but reports the HTTP codebase from getURLs, which is what RMI
   * uses to annotate classes it sends.
   */
  static final class _StubLoader extends URLClassLoader {


    private final URL[] _codebase;


    _StubLoader(URL[] urls, ClassLoader parent, String codebase) {
      super(urls, parent);
      try {
        _codebase = (codebase == null ? null :
            new URL[] {
            new URL(codebase)
        });
        
        // Preload the classes of the first two jars.
        if (urls != null) {
          // Only the first two URLs are preloaded, which are the exports and objects jars when
          // both exist; if one is missing, an ejb jar takes its place.
          for (int i = 0; i < 2 && i < urls.length; i++) {
            JarFile jar = new JarFile(urls[i].getFile());
            Enumeration entries = jar.entries();
            while (entries.hasMoreElements()) {
              String entry = ((JarEntry) entries.nextElement()).getName();
              if (entry.endsWith(".class")) {
                // The six characters of ".class" are dropped and slashes become dots, for example
                // "a/b/C.class" becomes "a.b.C".
                String className = entry.substring(0,
                    (entry.length() - 6)).replace('/', '.');

                try {
                  // Force loading of return types and parameter types.
                  Method[] methods = loadClass(className).getMethods();
                  for (int j = 0; j < methods.length; j++) {
                    Method method = methods[j];
                    // Reading parameter and return types loads those classes now, through this
                    // loader, instead of on first use.
                    method.getParameterTypes();
                    method.getReturnType();
                  }
                } catch (Throwable t) {
                  // Failures are tolerated only for internal classes.
                  if (!className.startsWith("cydarex.ejipt._")) {
                    // A failure for any class outside the cydarex.ejipt._ prefix aborts
                    // construction through the outer catch.
                    throw t;
                  }
                }
              }
            }
            jar.close();
          }
        }
      } catch(Throwable t) {
        throw _Runtime._createException(t);
      }
    }

    /**
     * Returns only classes this loader has already loaded and otherwise asks the parent; classes
     * in the stub jars that were never loaded are not searched here.
     */
    synchronized Class _lookupClass(String name)
        throws ClassNotFoundException {

      Class clazz = findLoadedClass(name);
      if (clazz == null) {
        return getParent().loadClass(name);
      } else {
        return clazz;
      }
    }

    public URL[] getURLs() {
      return (_codebase == null ? super.getURLs() : _codebase);
    }
  }

  /* Loads bean classes, asking the stub loader first. */
  static final class _BeanLoader extends URLClassLoader {


    _BeanLoader(URL[] urls, ClassLoader parent) {
      super(urls, parent);
    }

    /**
     * A class is taken from the stub side first (an already loaded stub class or the parent
     * loader), and this loader's own URLs are used only when that fails. This keeps classes shared
     * with the stub loader identical across the two loaders.
     */
    protected synchronized Class loadClass(String name,
        boolean resolve) throws ClassNotFoundException {

      Class clazz = findLoadedClass(name);
      if (clazz == null) {
        try {
          clazz = ((_StubLoader) getParent())._lookupClass(name);
        } catch (ClassNotFoundException e) {
          // Not found through the stub loader; load from own sources.
          clazz = findClass(name);
        }
      }
      // The class is resolved whichever loader supplied it.
      if (resolve) {
        resolveClass(clazz);
      }
      return clazz;
    }
  }
}
