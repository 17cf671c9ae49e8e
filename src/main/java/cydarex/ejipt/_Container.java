/*
 * Loads one bean jar and installs a home object for each bean it selects, then forwards pause,
 * reload, start and stop to the homes it created, in creation order. A null jar name selects the
 * bundled default jar under the home directory; any other name selects a jar under the runtime
 * folder of the EJB directory. Each new home is registered by its key in
 * _HomeObjectFactory._homes, and its stub in _NamingContext._homes, which _ClientContext copies
 * from.
 */
package cydarex.ejipt;

import cydarex.ejipt._ejb._BeanJar;
import cydarex.ejipt._ejb._MetaData;
import cydarex.ejipt._util.RB;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

final class _Container implements _Constants 
{
  final String _name;

  private final ArrayList _homes = new ArrayList();
  private final Properties _properties;

  _Container(String jarName) throws Exception 
  {
    File file;
    if (jarName == null) {
      _name = "default";
      file = new File(_Runtime._getHomeDir(), "lib/ejipt_ejbeans.jar");
    }
    else {
      // Strips the last four characters, so "orders.jar" (length 10) gives "orders"; a name
      // shorter than four characters throws StringIndexOutOfBoundsException.
      _name = jarName.substring(0, jarName.length() - ".jar".length());
      file = new File(_Runtime._getEjbDir(), 
                      new StringBuffer("runtime").append(File.separator)
                        .append(jarName).toString());
    }
    _BeanJar jar = new _BeanJar(file);
    // The jar is closed even if reading properties or installing homes throws.
    try {
      _properties = jar._getDefaultProperties();
      _processJar(jar, jarName == null);
    }
    finally {
      jar.close();
    }
  }

  private _AbstractHomeObject _createHome(Properties properties) 
    throws Exception 
  {
    // The home class is the home interface name plus "Object", so "a.FooHome" loads
    // "a.FooHomeObject"; a missing property yields "nullObject" and a ClassNotFoundException.
    Class cls = Class.forName(new StringBuffer
       (String.valueOf(properties.getProperty("ejb.homeInterfaceClassName")))
        .append("Object").toString(), 
                              true, _MetaData._stubLoader);
    Object clientFactory, socketFactory;
    String factoryClassName = properties.getProperty("ejipt.homeClientSocketFactory");
    clientFactory = (factoryClassName == null ? null :
                     Class.forName
                     (factoryClassName, true, 
                      Ejipt._beanLoader).newInstance());
    factoryClassName = properties.getProperty("ejipt.homeSocketFactory");
    socketFactory = (factoryClassName == null ? null :
                     Class.forName
                     (factoryClassName, true, 
                      Ejipt._beanLoader).newInstance());
    _AbstractHomeObject home;
    // With neither socket factory set, the Properties-only constructor is used. If either is set,
    // the two-argument constructor receives both, and one of them may be null.
    if (clientFactory == null && socketFactory == null) {
      Class[] types = { Properties.class };
      home = (_AbstractHomeObject)
        cls.getConstructor(types).newInstance(new Object[] { properties });
    }
    else {
      Class[] types = { Properties.class, Object[].class };
      home = (_AbstractHomeObject)
        cls.getConstructor(types).newInstance
        (new Object[] { properties, 
                        new Object[] { clientFactory, socketFactory } });
    }
    // _init runs before _key is read. The stub's Reference stores that key under "name" and names
    // _HomeObjectFactory as the factory, so the home can be found again through the factory map by
    // key.
    home._init();
    String key = (String) home._key;
    _HomeObjectFactory._homes.put(key, home);
    _ReferenceableStub stub = (_ReferenceableStub) home._getStub();
    stub._reference = new Reference(home.getClass().getName(), 
                                    new StringRefAddr("name", key),
                                    _HomeObjectFactory.class.getName(),
                                    _HomeObjectFactory._codebase);
    // Only "true", in any letter case, marks the stub local; _ClientContext skips local stubs.
    stub._isLocal = "true".equalsIgnoreCase(properties.getProperty("ejipt.isLocal"));
    _NamingContext._homes.put(key, stub);
    _homes.add(home);
    return home;
  }

  void _pause() 
  {
    for (Iterator it = _homes.iterator(); it.hasNext(); ) {
      ((_AbstractHomeObject) it.next())._pause();
    }
  }

  private void _processJar(_BeanJar jar, boolean dflt) 
    throws Exception 
  {
    for (Iterator it = jar._getBeanProperties().iterator(); it.hasNext(); ) {
      Properties properties = (Properties) it.next();
      String name = properties.getProperty("ejb.beanHomeName");
      // For the default jar, a bean loads only if ejipt_loadKey names a property whose value is
      // "true" or equals the bean's home name. For example, ejipt_loadKey=x and x=Foo loads only
      // home Foo. Beans in other jars always load.
      if (dflt) {
        String key = properties.getProperty("ejipt_loadKey");
        String value = key == null ? null : properties.getProperty(key);
        if (key == null 
            || !"true".equalsIgnoreCase(value) 
            && !name.equals(value)) {
          continue;
        }
      }
      // A home name that is already installed, by this container or an earlier one, is skipped, so
      // the first install of a name is kept.
      if (!_HomeObjectFactory._homes.containsKey(name)) {
        _Runtime._logMessage(RB.getString(this, "_Container.loading", name));
        // properties prefixed with the home name override the unprefixed ones
        String prefix = name + ".";
        // For home Foo, Foo.ejipt.maxContexts=5 also sets ejipt.maxContexts=5.
        for (Enumeration en = properties.propertyNames(); 
             en.hasMoreElements(); ) {
          String key = (String) en.nextElement();
          if (key.startsWith(prefix)) {
            properties.setProperty
              (key.substring(prefix.length()), 
               properties.getProperty(key));
          }
        }
        try {
          _createHome(properties);
        }
        catch (Exception ex) {
          // A home that fails to install is logged, and the loop goes on with the remaining beans.
          _Runtime._logException(RB.getString
                        (this, "_Container.unableToInstall", 
                         name), ex);
        }
      }
    }
  }

  void _reload()
  {
    for (Iterator it = _homes.iterator(); it.hasNext(); ) {
      ((_AbstractHomeObject) it.next())._reload();
    }
  }

  void _start()
    throws Exception 
  {
    // The first home that throws stops the loop, so later homes are not started.
    for (Iterator it = _homes.iterator(); it.hasNext(); ) {
      ((_AbstractHomeObject) it.next())._start();
    }
  }

  void _stop() 
  {
    for (Iterator it = _homes.iterator(); it.hasNext(); ) {
      ((_AbstractHomeObject) it.next())._stop();
    }
  }
}
