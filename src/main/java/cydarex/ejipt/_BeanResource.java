/*
 * Management view over one bean home, named by its ejb.beanHomeName. Two computed, read-only
 * values report instance counts; any other name reads or writes the home's environment properties
 * as strings.
 */
package cydarex.ejipt;

import cydarex.ejipt._util.RB;

class _BeanResource extends _LocalResource {

  private final _AbstractHomeObject _home;

  _BeanResource(_AbstractHomeObject home) {
    super(home._properties.getProperty("ejb.beanHomeName"),
      new Descriptor[] { });
    _home = home ;
  }

  Object _getValue(String name) {
    if (name.equals("Num Instances")) {
      // Counts the objects held by the home.
      return new Integer(_home._objects._size());
    }
    else if (name.equals("Active Instances")) {
        // Contexts in use are the total less the free ones, for example 10 contexts with 4 free
        // gives 6.
        return new Integer(_home._contexts._getSize() -
          _home._contexts._getFreeSize());
      }
      else {
        return _home._environment.getProperty(name);
      }
  }

  void _setValue(String name, Object value) {
    // The attempt is logged before the name is checked, so rejected changes are logged too.
    _Runtime._logMessage(RB.getString(
      this, "_LocalResource.setValue", name, value));
    if (name.equals("Num Instances")) {
      // Computed values cannot be set.
      throw new RuntimeException();
    }
    else if (name.equals("Active Instances")) {
      throw new RuntimeException();
    }
    else {
      // Stored as the value's string form, so later reads return a String.
      _home._environment.setProperty(name, value.toString());
    }
  }

  private static final String[] _properties = new String[] {
    "ejb.isReentrant",
    "ejb.homeInterfaceClassName",
    "ejb.remoteInterfaceClassName",
    "ejb.enterpriseBeanClassName",
    "ejb.primaryKeyClassName",
    "ejb.beanHomeName",
    "ejb.stateManagementType",
    "ejb.sessionTimeout",
    "ejb.allowedIdentities",
    "ejb.runAsMode",
    "ejb.runAsIdentity",
    "jms.multicast.groupAddress",
    "jms.multicast.port",
    "jms.multicast.ttl",
    "jms.multicast.bufferSize",
    "jms.defaultDeliveryMode",
    "ejipt.maxConnections",
    "ejipt.maxFreeConnections",
    "ejipt.minFreeConnections",
    "ejipt.homePort",
    "ejipt.objectPort",
    "ejipt.paramsByValue",
    };

}
