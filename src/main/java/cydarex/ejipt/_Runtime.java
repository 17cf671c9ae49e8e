/*
 * Builds the process-wide configuration once, when the class loads, and serves it through static
 * accessors. Startup reads the ejipt.home system property, loads lib/ejipt.properties from that
 * directory, adds every system property on top, checks names with _validate and locates the EJB
 * directory, quitting if a named directory is missing. _initForDeploy or _initForRuntime later
 * replaces _properties with a set built over those defaults plus the deploy or runtime file.
 * Logging helpers write to _logger when one is set and to the standard streams otherwise.
 */
package cydarex.ejipt;

import cydarex.ejipt._util.RB;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ejb.EJBException;

public final  class _Runtime implements _Constants {
    /**
     * Set from _License._getMaxCallers during class loading; _initForRuntime stops the process
     * when it is negative.
     */
    public static final  int _maxCallers;

    static  Logger _logger;
    private final static  SimpleDateFormat _formatter = new SimpleDateFormat("HH:mm:ss");

    private static  File _homeDir;
    private static  File _ejbDir;
    private static  Properties _defaults;
    private static  Properties _properties;
    /**
     * Decides whether _recordException prints stack traces; it is recomputed each time _properties
     * is replaced, since the newer set can change it.
     */
    private static  boolean _logStackTrace;
    static  Class _runtimeClass;

    static {
	// Without ejipt.home, _homeDir stays null and home-relative files resolve against the working
	// directory, because File with a null parent uses the child path alone.
	String prop = System.getProperty("ejipt.home");
	if(prop != null) {
	    _homeDir = new File(prop.trim());
	    if(!_homeDir.exists()) {
		_logErrorAndQuit(RB.getString(_Runtime.class,
					      "_Runtime.homeDirectoryNotFound",
					      _homeDir));
	    }
	}
	
	_defaults = new _NamedProperties("Ejipt");
	_loadProperties(new File(_homeDir, "lib/ejipt.properties"), _defaults);
	
	// Filled after the file is loaded, so a system property with the same key as one in
	// ejipt.properties takes precedence.
	_defaults = new _NamedProperties("System", _defaults);

	Iterator iterator = System.getProperties().entrySet().iterator();
	Map.Entry entry;
	while(iterator.hasNext()) {
	    entry = (Map.Entry)iterator.next();
	    _defaults.put(entry.getKey(), entry.getValue());
	}

	// Only keys containing ejb. or ejipt. are checked, so ordinary system properties such as
	// java.version raise no warnings.
	_validate(_defaults);

	// With ejipt.home=/opt/e the default is /opt/e/servers/default; without it, servers/default
	// under the working directory.
	prop = _defaults.getProperty("ejipt.ejbDirectory",
				     (prop == null)?
				     "servers/default":
				     prop + "/servers/default");
	if(prop != null) {
	    _ejbDir = new File(prop.trim());
	    if(!_ejbDir.exists()) {
		_logErrorAndQuit(RB.getString(_Runtime.class,
					      "_Runtime.ejbDirectoryNotFound",
					      _ejbDir));
	    }
	}
	
	_properties = _defaults;
	_logStackTrace = "true".equalsIgnoreCase(_properties.getProperty("ejipt.logStackTrace"));

	_maxCallers = _License._getMaxCallers();
    }

    private _Runtime() {}

    public static _InternalException _createException(String message) {
	return new _InternalException(new RuntimeException(message), true);
    }

    /**
     * Keeps a wrapped exception's _detail under the new message instead of nesting wrappers, and
     * unwraps InvocationTargetException to the exception the reflected call threw, recursively.
     */
    public static _InternalException _createException(String message, Throwable t) {
	if(t instanceof _InternalException) {
	    return new _InternalException(message, ((_InternalException)t)._detail);
	} else if(t instanceof InvocationTargetException) {
	    return _createException(message, ((InvocationTargetException)t).getTargetException());
	} else {
	    return new _InternalException(message, t);
	}
    }

    /**
     * An _InternalException comes back unchanged, so wrapping again at each layer yields the same
     * object.
     */
    public static _InternalException _createException(Throwable t) {
	if(t instanceof _InternalException) {
	    return (_InternalException)t;
	} else if(t instanceof InvocationTargetException) {
	    return _createException(((InvocationTargetException)t).getTargetException());
	} else {
	    return new _InternalException(t, true);
	}
    }

    /**
     * Children are removed first because a non-empty directory cannot be deleted; listFiles
     * returns null for a plain file, which then goes straight to delete.
     */
    public static void _deleteRecursive(File file) {
	File[] files = file.listFiles();
	if(files != null) {
	    for(int i = 0; i < files.length; i++) {
		_deleteRecursive(files[i]);
	    }
	}
	file.delete();
    }

    /**
     * Turns each ejipt.dtd-mapping.<key> property into key -> path under the home, e.g.
     * ejipt.dtd-mapping.foo=/dtd/a.dtd with home /opt/e gives foo -> /opt/e/dtd/a.dtd.
     */
    public static Properties _getDtdMappings() {

	Properties p = new Properties();

	// allow for null properties
	if(_properties == null)
	    return p;

	final String PREFIX = "ejipt.dtd-mapping.";
	for(Enumeration e = _properties.propertyNames(); e.hasMoreElements();) {
	    String name = (String)e.nextElement();

	    if(name.startsWith(PREFIX)) {
		// _getHomeDir() is null when ejipt.home was not set; the mapping then resolves against
		// the working directory, as the home's other files do.
		String home = _getHomeDir() == null ? "." : _getHomeDir().toString();

		if(!home.endsWith("/") && !home.endsWith("\\")) {
		    home = home + "/";
		}

		String value = _properties.getProperty(name);
		// One leading separator is dropped because home now ends in one, avoiding a doubled slash.
		if(value.startsWith("/") || value.startsWith("\\")) {
		    value = value.substring(1);
		}

		value = home + value;

		p.put(name.substring(PREFIX.length()), value);
	    }
	}

	return p;
    }

    public static File _getEjbDir() {
	return _ejbDir;
    }

    public static File _getHomeDir() {
	return _homeDir;
    }

    /**
     * Returns a non-negative int, or -1 when the value is absent, default or unspecified
     * (silently) or negative or not a number (with a warning): 5 gives 5, -3 and abc give -1.
     */
    public static int _getParameter(Properties objectProperties, String beanName, String propName) {
	String value = _getProperty(objectProperties, beanName, propName);
	if(value != null && !"default".equalsIgnoreCase(value) && !"unspecified".equalsIgnoreCase(value)) {
	    try {
		int result = Integer.parseInt(value);
		if(result > -1) {
		    return result;
		}
	    } catch(NumberFormatException e) {}
	
	    _logWarning(RB.getString(_Runtime.class,
				     "_Runtime.invalidProperty",
				     propName, value));
	}
	return -1;
    }

    public static Properties _getProperties() {
	return _properties;
    }

    /**
     * A bean-qualified key wins: beanName Acct with propName x looks up Acct.x first, then x; a
     * null beanName skips the first lookup.
     */
    public static String _getProperty(Properties objectProperties, String beanName, String propName) {
	String value = null;
	if(beanName != null) {
	    value = objectProperties.getProperty(beanName + "." + propName);
	}

	if(value == null) {
	    value = objectProperties.getProperty(propName);
	}
	
	return value;
    }

    public static void _initForDeploy() {
	_initForDeploy(_ejbDir);
    }

    /**
     * Each init rebuilds _properties over _defaults, so deploy.properties and runtime.properties
     * never stack; the last init called decides.
     */
    public static void _initForDeploy(File ejbDir) {
	File deployDir = new File(ejbDir, "deploy");
	if(!deployDir.exists()) {
	    _logErrorAndQuit(RB.getString(_Runtime.class,
					  "_Runtime.deploymentDirectoryNotFound",
					  deployDir));
	}

	_properties = new _NamedProperties("Deploy", _defaults);
	_loadProperties(new File(deployDir, "deploy.properties"), _properties);
	_logStackTrace = "true".equalsIgnoreCase(_properties.getProperty("ejipt.logStackTrace"));
    }

    public static void _initForRuntime() {
	_initForRuntime(_ejbDir);
    }

    public static void _initForRuntime(File ejbDir) {
	// The resource class is resolved by name once and cached in _runtimeClass before the message
	// is looked up.
	if(_maxCallers < 0) {
	    _logErrorAndQuit(RB.getString((_runtimeClass != null)?
					  _runtimeClass:
					  (_runtimeClass = _classForName("cydarex.ejipt._Runtime")),
					  "_Runtime.noValidLicenseKeyFound"));
	}
	
	File runtimeDir = new File(ejbDir, "runtime");
	if(!runtimeDir.exists()) {
	    _logErrorAndQuit(RB.getString(_Runtime.class,
					  "_Runtime.runtimeDirectoryNotFound",
					  runtimeDir));
	}

	_properties = new _NamedProperties("Runtime", _defaults);
	// Unlike the other property files, a missing runtime.properties is not reported.
	_loadProperties(new File(runtimeDir, "runtime.properties"), _properties, false);
	_logStackTrace = "true".equalsIgnoreCase(_properties.getProperty("ejipt.logStackTrace"));
    }

    private static void _loadProperties(File file, Properties into) {
	_loadProperties(file, into, true);
    }

    /**
     * Loads into the given set and validates it; read errors only warn, so startup goes on with
     * whatever loaded, and verbose governs only the missing-file warning.
     */
    private static void _loadProperties(File file, Properties into, boolean verbose) {
	try {
	    InputStream istream = new BufferedInputStream(new FileInputStream(file));
	    try {
		into.load(istream);
	    } finally {
		istream.close();
	    }
	    _validate(into);
	} catch(FileNotFoundException e) {
	    if(verbose) {
		_logWarning(RB.getString(_Runtime.class,
					 "_Runtime.notFound",
					 file));
	    }
	} catch(Exception e) {
	    _logWarning(RB.getString(_Runtime.class,
				     "_Runtime.unableToRead",
				     file));
	}
    }

    public static void _logError(String message) {
	if(_logger == null) {
	    System.err.println(RB.getString(_Runtime.class,
					    "_Runtime.error",
					    message));
	} else {
	    _logger.logError(message);
	}
    }

    public static void _logErrorAndQuit(String message) {
	_logError(message);
	// Exits with status 1 after logging.
	System.exit(1);
    }

    public static void _logException(String message, Throwable t) {
	if(!(t instanceof _InternalException)) {
	    if(_logger == null) {
		_recordException(message, t);
	    } else {
		_logger.logException(message, t);
	    }
	}
    }

    public static void _logException(Throwable t) {
	if(!(t instanceof _InternalException)) {
	    if(_logger == null) {
		_recordException(t.toString(), t);
	    } else {
		_logger.logException(t);
	    }
	}
    }

    public static void _logMessage(String message) {
	if(_logger == null) {
	    System.out.println(message);
	} else {
	    _logger.logMessage(message);
	}
    }

    public static void _logWarning(String message) {
	if(_logger == null) {
	    System.err.println(RB.getString(_Runtime.class,
					    "_Runtime.warning",
					    message));
	} else {
	    _logger.logWarning(message);
	}
    }

    /**
     * Prints a timestamped line to standard error; for an EJBException with a cause the line ends
     * with ", caused by:" and, when _logStackTrace is set, the cause's stack trace is printed
     * instead of the wrapper's.
     */
    static void _recordException(String message, Throwable t) {
	Throwable exception = null;
	if(t instanceof EJBException) {
	    exception = ((EJBException)t).getCausedByException();
	}

	System.err.println(RB.getString(_Runtime.class,
					"_Runtime.exception",
					_formatter.format(new Date(System.currentTimeMillis())),
					message,
					(exception == null)? "": ", caused by:"));

	if(_logStackTrace) {
	    if(exception == null) {
		t.printStackTrace(System.err);
	    } else {
		exception.printStackTrace(System.err);
	    }
	}
    }

    /**
     * Warns about each ejb. or ejipt. key that matches no value of EjiptProperties' public fields
     * at any dotted level once trailing digits are stripped; names starting ejipt.find are
     * accepted.
     */
    public static void _validate(Properties properties) {
	Set set = new HashSet();
	Field fields[] = EjiptProperties.class.getFields();
	int i = fields.length;
	while(i-- > 0) {
	    try {
		set.add(fields[i].get(null));
	    } catch(IllegalAccessException e) {}
	}
	
	Iterator iterator = properties.entrySet().iterator();
	String prefixes[] = {"ejb.", "ejipt."};
	Map.Entry entry;
	Object key;
	String name;
	boolean found;
	int index;
	String prefix;
	String prop;
	int length;
	
	while(iterator.hasNext()) {
	    entry = (Map.Entry)iterator.next();
	    key = entry.getKey();
	    if(key instanceof String) {
		name = (String)key;
		for(int k = prefixes.length; k-- > 0; ) {
		    prefix = prefixes[k];
		    // The name is cut to begin at the prefix, so my.ejipt.x is checked as ejipt.x.
		    if((index = name.indexOf(prefix)) >= 0) {
			name = name.substring(index);
			found = name.startsWith("ejipt.find");
			// try successively longer dotted prefixes, ignoring trailing digits
			while(!found && index >= 0) {
			    prop = name;
			    // Worked case: ejipt.foo.bar2 first tests ejipt.foo; if unknown it tests
			    // ejipt.foo.bar, the whole name without the trailing 2, and stops since no dot
			    // remains.
			    index = name.indexOf('.', prefix.length());
			    if(index >= 0) {
				prop = name.substring(0, index);
				prefix = name.substring(0, index + 1);
			    } 
			    length = prop.length();
			    while(length-- > 0 && Character.isDigit(prop.charAt(length))) {
				prop = prop.substring(0, length);
			    }
			    found = set.contains(prop);
			}
		
			if(!found) {
			    _logWarning(RB.getString(_Runtime.class,
						     "_Runtime.unrecognizedProperty",
						     key, entry.getValue()));
			}
		    }
		}
	    }
	}
    }
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so callers need not catch a checked
     * exception.
     */
    static  Class _classForName(String name) {
        try {
            return Class.forName(name);
        } catch  (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
