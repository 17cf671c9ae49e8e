/*
 * Describes one bean method as configured by deployment properties and invokes it reflectively.
 * The constructor derives a logical name, then reads transaction mode, isolation level,
 * reentrancy, allowed identities and run-as alias, each from the method-specific key
 * "<name>.<key>" before the bean-wide key, and resolves the reflective Method, plus ejbPostCreate
 * for create methods. _load must run before _getAliasFor so that allowed and alias names become
 * users; _reset rebinds methods to a new bean class; _invoke and _postCreate call the bean and
 * translate what it throws.
 */
package cydarex.ejipt;

import cydarex.ejipt._ejb._MetaData;
import cydarex.ejipt._util.RB;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public final class _BeanMethod implements _Constants {

  _BeanMethod(Class beanClass, String name, String[] types, int code,
    Properties properties, Boolean reentrancy) {
    // _name must be set first, because every _extract method builds its property keys from it.
    _name = _getName(name);
    _code = code;
    // A non-null true reentrancy forces mode 1 and skips the transaction properties; null or false
    // reads them.
    _txMode = (reentrancy == null ? false
      : reentrancy.booleanValue())
              ? 1
              : _extractTxMode(properties);
    _isolation = _extractIsolation(properties);
    _isDirect = beanClass != null;
    // When reentrancy is given it wins over the ejb.isReentrant properties.
    _isReentrant =
      reentrancy == null ? _extractIsReentrant(properties)
              : reentrancy.booleanValue();
    _method = _getMethod(beanClass, name, types, properties);
    _extractAllowedNames(properties);
    _extractAliasName(properties);
  }

  private void _extractAliasName(Properties properties) {
    String mode = properties.getProperty(_name + "." +
                                         "ejb.runAsMode");
    if (mode == null) {
      mode = properties.getProperty("ejb.runAsMode", "client_identity");
    }
    // Unknown modes, and a specified identity with no name, both leave _aliasName null, which the
    // warnings report as falling back to client_identity.
    if ("client_identity".equalsIgnoreCase(mode)) {
      // client identity needs no alias
    }
    else if ("system_identity".equalsIgnoreCase(mode)) {
      // Stores the system user's name; _load later resolves it back to a user.
      _aliasName = _User._SYSTEM.toString();
    }
    else if ("specified_identity".equalsIgnoreCase(mode)) {
      _aliasName = properties.getProperty(_name + "." +
                                          "ejb.runAsIdentity");
      if (_aliasName == null) {
        _aliasName = properties.getProperty("ejb.runAsIdentity");
      }
      if (_aliasName == null) {
        _Runtime._logWarning(RB.getString(
          this, "_BeanMethod.unableToFindIdentity",
          "ejb.runAsIdentity", _name, "client_identity"));
      }
    }
    else {
      _Runtime._logWarning(RB.getString(
        this, "_BeanMethod.unableToFindMode",
        new Object[] { "ejb.runAsMode", mode,
        _name, "client_identity" }));
    }
  }

  private void _extractAllowedNames(Properties properties) {
    String names = properties.getProperty(_name + "." +
                                          "ejb.allowedIdentities");
    if (names == null) {
      names = properties.getProperty("ejb.allowedIdentities");
    }
    // extract value and split id names by comma
    if (names != null) {
      // Tokens are trimmed and empty tokens skipped, so " a, b,,c " gives [a, b, c]; an empty
      // value gives an empty list rather than null.
      _allowedNames = new ArrayList();
      StringTokenizer tokenizer =
        new StringTokenizer(names, ",");
      while (tokenizer.hasMoreTokens()) {
        // remove leading and trailing spaces from name token
        _allowedNames.add(tokenizer.nextToken().trim());
      }
    }
  }

  private boolean _extractIsReentrant(Properties properties) {
    String reentrancy = properties.getProperty(_name + "." + "ejb.isReentrant");
    if (reentrancy == null) {
      reentrancy = properties.getProperty("ejb.isReentrant");
    }
    // An absent property, or any value other than true in any case, means not reentrant.
    return "true".equalsIgnoreCase(reentrancy);
  }

  private int _extractIsolation(Properties properties) {
    // -1 means no explicit level.
    int isolation = -1;
    String level = properties.getProperty(_name
        + "." + "ejb.isolationLevel");
    if (level == null) {
      level = properties.getProperty("ejb.isolationLevel", "default");
    }

    // Names match case-insensitively onto java.sql.Connection levels; an unknown name is logged
    // and, like default, stays -1.
    if ("serializable".equalsIgnoreCase(level)) {
      isolation = Connection.TRANSACTION_SERIALIZABLE;
    }
    else if ("repeatableRead".equalsIgnoreCase(level)) {
      isolation = Connection.TRANSACTION_REPEATABLE_READ;
    }
    else if ("readCommitted".equalsIgnoreCase(level)) {
      isolation = Connection.TRANSACTION_READ_COMMITTED;
    }
    else if ("readUncommitted".equalsIgnoreCase(level)) {
      isolation = Connection.TRANSACTION_READ_UNCOMMITTED;
    }
    else {
      if (!"default".equalsIgnoreCase(level)) {
        _Runtime._logWarning(RB.getString(
          this, "_BeanMethod.invalidIsolationLevel",
          "ejb.isolationLevel", level, _name));
      }
    }
    return isolation;
  }

  private int _extractTxMode(Properties properties) {
    // Starts as the supports code, so an unrecognised attribute is logged and behaves as supports.
    int txMode = 4;
    String mode = properties.getProperty(_name + "." + "ejb.transactionAttribute");
    if (mode == null) {
      mode = properties.getProperty("ejb.transactionAttribute", "supports");
    }
    String trace = properties.getProperty(_name
      + "." + "ejipt.logTransactionTrace");
    if (trace == null) {
      trace = properties.getProperty("ejipt.logTransactionTrace");
    }
    if ("supports".equalsIgnoreCase(mode)) {
      txMode = 4;
    }
    else if ("notSupported".equalsIgnoreCase(mode)) {
      txMode = 0;
    }
    else if ("mandatory".equalsIgnoreCase(mode)) {
      txMode = 6;
    }
    else if ("never".equalsIgnoreCase(mode)) {
      txMode = 7;
    }
    else if ("required".equalsIgnoreCase(mode)) {
      // Only required, requiresNew and bean-managed modes carry the trace bit 16; for example
      // required with logTransactionTrace true gives 3 | 16 = 19.
      txMode = 3 |
        ("true".equalsIgnoreCase(trace) ? 16 : 0);
    }
    else if ("requiresNew".equalsIgnoreCase(mode)) {
      txMode = 5 |
        ("true".equalsIgnoreCase(trace) ? 16 : 0);
    }
    else if ("bean".equalsIgnoreCase(mode)
        || "beanManaged".equalsIgnoreCase(mode)) {
      txMode = 2 |
        ("true".equalsIgnoreCase(trace) ? 16 : 0);
    }
    else {
      _Runtime._logWarning(RB.getString(
        this, "_BeanMethod.invalidTransactionAttribute",
        "ejb.transactionAttribute", mode, _name));
    }
    return txMode;
  }

  _User _getAliasFor(_User user) {
    // Reads _allowedUsers, which stays null until _load resolves the allowed names.
    _User[] allowedUsers = _allowedUsers;
    if (allowedUsers != null) {
      for (int index = 0, length = allowedUsers.length; index < length; index++) {
        _User allowedUser = allowedUsers[index];
        // Identity comparison: the user must be the very object listed, or else a member of a
        // listed role.
        if (user == allowedUser) {
          return _alias;
        }
        if (allowedUser instanceof _Role) {
          if (((_Role)allowedUser).isMember(user)) {
            return _alias;
          }
        }
      }
    }
    else if (user != _User._UNKNOWN) {
      // _alias is null when no run-as identity was resolved.
      return _alias;
    }
    throw new SecurityException(_ACCESS$DISALLOWED);
  }

  private static Class _getClassFor(String name) {
    if ("boolean".equals(name)) {
      return Boolean.TYPE;
    }
    if ("byte".equals(name)) {
      return Byte.TYPE;
    }
    if ("char".equals(name)) {
      return Character.TYPE;
    }
    if ("short".equals(name)) {
      return Short.TYPE;
    }
    if ("int".equals(name)) {
      return Integer.TYPE;
    }
    if ("long".equals(name)) {
      return Long.TYPE;
    }
    if ("float".equals(name)) {
      return Float.TYPE;
    }
    if ("double".equals(name)) {
      return Double.TYPE;
    }
    if ("void".equals(name)) {
      return Void.TYPE;
    }
    try {
      // Any other name is loaded and initialized through _MetaData._stubLoader; a missing class is
      // rethrown via _createException.
      return Class.forName(name, true, _MetaData._stubLoader);
    }
    catch (ClassNotFoundException exc) {
      throw _Runtime._createException(exc);
    }
  }

  private Method _getMethod(Class beanClass, String name,
    String[] types, Properties properties) {
    if (beanClass == null) {
      // With no class given, the method is resolved on the class named in the properties through
      // Ejipt._beanLoader; _isDirect stays false, so _reset may rebind it later.
      String className = properties.getProperty(
                           "ejb.enterpriseBeanClassName");
      try {
        beanClass = Class.forName(className, true,
                                  Ejipt._beanLoader);
      }
      catch (ClassNotFoundException exc) {
        throw _Runtime._createException(exc);
      }
    }
    Class[] argTypes = new Class[types.length];
    for (int i = 0, n = argTypes.length; i < n; i++) {
      argTypes[i] = _getClassFor(types[i]);
    }
    // lookup post create method separate from create method
    if (properties.getProperty("ejb.stateManagementType") == null
        && name.equals("ejbCreate")) {
      // Only the exact raw name ejbCreate, on beans without ejb.stateManagementType, gets a
      // post-create method with the same argument types; a missing one makes construction fail.
      try {
        _postCreate = beanClass.getMethod(
        "ejbPostCreate", argTypes);
      }
      catch (NoSuchMethodException exc) {
        throw _Runtime._createException(RB.getString(
          this, "_BeanMethod.noSuchMethodPostCreate",
          _getSignature(argTypes), beanClass.getName()), exc);
      }
    }
    try {
      // getMethod finds only public methods, including inherited ones.
      return beanClass.getMethod(name, argTypes);
    }
    catch (NoSuchMethodException exc) {
      throw _Runtime._createException(RB.getString(this,
        "_BeanMethod.noSuchMethod", name, _getSignature(argTypes),
        beanClass.getName()), exc);
    }
  }

  /**
   * Creates logical name for method.
   */
  private static String _getName(String name) {
    // drop the "ejbC"/"ejbF" prefix and restore the lower-case initial
    if (name.startsWith("ejbCreate")) {
      // For example ejbCreate becomes create and ejbFindByPrimaryKey becomes findByPrimaryKey;
      // other names pass through unchanged.
      return "c" + name.substring(4);
    }
    if (name.startsWith("ejbFind")) {
      return "f" + name.substring(4);
    }
    return name;
  }

  /**
   * Creates a signature for the given parameter types.
   */
  private static String _getSignature(Class[] types) {
    String signature = "";
    int index = 0, length = types.length;
    while (index < length) {
      // For example {int, String[]} gives "int, java.lang.String[]", and an empty array gives the
      // empty string.
      signature += _getTypeName(types[index]);
      index++;
      if (index < length) {
        signature += ", ";
      }
    }
    return signature;
  }

  private static String _getTypeName(Class type) {
    String name = type.getName();
    if (type.isArray()) {
      // Recursion renders nested arrays readably, for example int[][] instead of the JVM's [[I.
      name = _getTypeName(type.getComponentType()) + "[]";
    }
    return name;
  }

  Object _invoke(Object object, Object[] params)
    throws InvocationTargetException {
    try {
      return _method.invoke(object, params);
    }
    catch (InvocationTargetException exc1) {
      Throwable exception = exc1.getTargetException();
      // An exception the bean method declares is rethrown inside its InvocationTargetException for
      // the caller to unwrap; a RemoteException or any undeclared throwable is converted by
      // _createException instead.
      if (!(exception instanceof RemoteException)) {
        Class throwClass = exception.getClass();
        Class[] exceptions = _method.getExceptionTypes();
        int index = exceptions.length;
        while (index-- > 0) {
          if (exceptions[index].isAssignableFrom(throwClass)) {
            throw exc1;
          }
        }
        throw _Runtime._createException(exception);
      }
      throw _Runtime._createException(exception);
    }
    catch (Throwable exc1) {
      // Covers reflection failures such as illegal access or wrong arguments; exceptions thrown
      // from the catch above are not caught here.
      throw _Runtime._createException(exc1);
    }
  }

  public void _load() {
    // Names are cleared once resolved, so later calls to _load change nothing.
    if (_allowedNames != null) {
      _allowedUsers = _Role._lookupUsers(_allowedNames);
      _allowedNames = null;
    }
    if (_aliasName != null) {
      _alias = _Role._lookupUser(_aliasName);
      // An unknown alias is only warned about; _alias stays null.
      if (_alias == null) {
        _Runtime._logWarning(RB.getString(
          this, "_BeanMethod.defaulting",
          "ejb.runAsMode", "client_identity", _name));
      }
      _aliasName = null;
    }
  }

  void _postCreate(Object object, Object[] params)
    throws InvocationTargetException {
    try {
      // Same translation as _invoke, applied to ejbPostCreate; _postCreate is null unless
      // _getMethod found one.
      _postCreate.invoke(object, params);
    }
    catch (InvocationTargetException exc1) {
      Throwable exception = exc1.getTargetException();
      if (!(exception instanceof RemoteException)) {
        Class throwClass = exception.getClass();
        Class[] exceptions = _postCreate.getExceptionTypes();
        int index = exceptions.length;
        while (index-- > 0) {
          if (exceptions[index].isAssignableFrom(throwClass)) {
            throw exc1;
          }
        }
        throw _Runtime._createException(exception);
      }
      throw _Runtime._createException(exception);
    }
    catch (Throwable exc1) {
      throw _Runtime._createException(exc1);
    }
  }

  void _reset(Class beanClass) {
    // Direct methods are bound to a fixed class and are left alone.
    if (!_isDirect) {
      Class[] types = _method.getParameterTypes();
      try {
        // Rebinds by the same name and parameter types on the new class; if the lookup fails it
        // throws and the previous Method stays in place.
        _method = beanClass.getMethod(_method.getName(), types);
      }
      catch (NoSuchMethodException exc) {
        throw _Runtime._createException(RB.getString(this,
          "_BeanMethod.noSuchMethod", _method.getName(),
          _getSignature(types), beanClass.getName()), exc);
      }
      // lookup post create method separate from create method
      if (_postCreate != null) {
        try {
          _postCreate = beanClass.getMethod(
          "ejbPostCreate", types);
        }
        catch (NoSuchMethodException exc) {
          throw _Runtime._createException(RB.getString(
            this, "_BeanMethod.noSuchMethodPostCreate",
            _getSignature(types), beanClass.getName()), exc);
        }
      }
    }
  }

  public String toString() {
    return _name;
  }

  private Method _method;
  private Method _postCreate;

  private _User _alias;
  private String _aliasName;
  /**
   * Names awaiting resolution; null once _load has run, or when no list was configured.
   */
  private ArrayList _allowedNames;
  private _User[] _allowedUsers;

  final int _code;
  final int _isolation;
  final String _name;
  final int _txMode;
  final boolean _isReentrant;
  final boolean _isDirect;

}
