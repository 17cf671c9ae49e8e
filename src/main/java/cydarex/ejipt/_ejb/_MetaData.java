package cydarex.ejipt._ejb;

import cydarex.ejipt._Constants;
import cydarex.ejipt._util.RB;

import java.io.Serializable;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

/**
 * Container for information about the EJB class and its interfaces.
 *
 */
public final class _MetaData implements EJBMetaData, Serializable, _Constants
{

/**
 * The class loader used to load the interface and key classes; if null,
 * this class's loader is used.
 */
   public static ClassLoader _stubLoader;

   private final EJBHome _home;

   private final boolean _isSession;
   private final boolean _isStateless;

   private final String _homeInterfaceClassName;
   private final String _remoteInterfaceClassName;
   private final String _primaryKeyClassName;

/**
 * Instantiates a single instance of this class.
 * @param home the EJBHome instance of the bean.
 * @param props the descriptor properties associated with the bean.
 */
public _MetaData(EJBHome home, final Properties props)
{
   _home = home;
   String type = props.getProperty("ejb.stateManagementType");
   // Any stateManagementType value marks a session bean; it is stateless only for
   // "stateless_session", in any case.
   _isSession = type!=null;
   _isStateless = "stateless_session".equalsIgnoreCase(type);
   _homeInterfaceClassName = props.getProperty("ejb.homeInterfaceClassName");
   _remoteInterfaceClassName = props.getProperty("ejb.remoteInterfaceClassName");
   // Session beans never have a primary key class name.
   _primaryKeyClassName = _isSession ? null : props.getProperty("ejb.primaryKeyClassName");
}

/**
* Instances are equal if they refer to the same bean and have the same
* type and interface classes
*/
public boolean equals(Object obj)
{
   if(this==obj) return true;
   if(obj instanceof _MetaData) {
   _MetaData that = (_MetaData)obj;
   // The primary key class is compared only for entity beans.
   return _home.equals(that._home) &&
          _isSession==that._isSession &&
          _isStateless==that._isStateless &&
          _homeInterfaceClassName.equals(that._homeInterfaceClassName) &&
          _remoteInterfaceClassName.equals(that._remoteInterfaceClassName) &&
          (_isSession || _primaryKeyClassName.equals(that._primaryKeyClassName) );
   }
   else return false;
}

/**
 * Equal instances refer to the same bean, so the home's hash code serves.
 */
public int hashCode() {return _home.hashCode();}

/**
 * Returns the EJBHome of the bean.
 */
public EJBHome getEJBHome() {return _home;}

public Class getHomeInterfaceClass()
{
   try {
      // The class is loaded and initialized with _stubLoader when set, or else with this class's
      // loader; a missing class becomes IllegalStateException.
      return Class.forName(_homeInterfaceClassName,
                           true,
                           _stubLoader==null?getClass().getClassLoader():_stubLoader);
   }
   catch(ClassNotFoundException trap)
   {
      throw new IllegalStateException(RB.getString(this, "_MetaData.classNotFound", _homeInterfaceClassName));
   }
}

/**
 * Throws an IllegalStateException for session beans.
 */
public Class getPrimaryKeyClass()
{
   if(_isSession) throw new IllegalStateException(RB.getString(this, "_MetaData.cannotHavePrimaryKeys"));
   try {
      return Class.forName(_primaryKeyClassName,
                           true,
                           _stubLoader==null?getClass().getClassLoader():_stubLoader);
   }
   catch(ClassNotFoundException trap)
   {
      throw new IllegalStateException(RB.getString(this, "_MetaData.classNotFound", _primaryKeyClassName));
   }
}

public Class getRemoteInterfaceClass()
{
   try {
      return Class.forName(_remoteInterfaceClassName,
                           true,
                           _stubLoader==null?getClass().getClassLoader():_stubLoader);
   }
   catch(ClassNotFoundException trap)
   {
      throw new IllegalStateException(RB.getString(this, "_MetaData.classNotFound", _remoteInterfaceClassName));
   }
}

public boolean isSession() {return _isSession;}
public boolean isStatelessSession() {return _isStateless;}
}
