package cydarex.ejipt;

import cydarex.ejipt._util.RB;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import security.acl.Group;

/**
 * This class represents a role: a named group of users and other roles. Roles follow the naming
 * rules of users: no null name, and no form of "system" or "unknown".
 *
 * The registry and every member set are guarded by the _Role class lock, which
 * UserManager.removeRole also holds. Code holding it may take the _User class lock, never the
 * reverse.
 */
class _Role extends _User implements Group {

  /**
   * Holds one _Role per name object.
   */
  private static final Map _roles = new HashMap();

  /**
   * Members in the order they were added. Members are _User instances, roles included, and
   * compare by key.
   */
  private final Set _members = new LinkedHashSet();

  _Role(Object _name) { super(_name); }

  /**
   * A role that already exists is returned as it is.
   */
  static synchronized Group _createRole(Object _name) {

    if (_name == null)
      throw new IllegalArgumentException(_NULL$KEY);

    String _string = _name.toString();
    // The reserved-name test compares strings ignoring case, while the registry compares name
    // objects by equals. So two name objects with equal strings can still be two roles.
    if (
      _string.equalsIgnoreCase(_SYSTEM.toString())
      || _string.equalsIgnoreCase(_UNKNOWN.toString())
    )
      throw new IllegalArgumentException(
        RB.getString(_Role.class, "_Role.illegalArgument", _string)
      );

    // Creating an existing name is not an error and returns the registered role.
    _Role _role = (_Role)_roles.get(_name);
    if (_role == null) {
      _role = new _Role(_name);
      _roles.put(_name, _role);
    }

    return _role;
  }

  static synchronized _Role _getRole(Object _name) {

    if (_name == null)
      throw new IllegalArgumentException(_NULL$KEY);

    // Null when no role has this name.
    return (_Role)_roles.get(_name);
  }

  /**
   * A role hides a user of the same name. The system user is found only once its name is bound.
   */
  static synchronized Principal _getPrincipal(Object _key) {

    if (_key == null)
      throw new IllegalArgumentException(_NULL$KEY);

    _Role _role = (_Role)_roles.get(_key);

    return _role != null ? _role : _getUser(_key, false);
  }

  /**
   * Resolves a name from the bean properties: a role, then "system" and "unknown" in any case,
   * which always denote the built-in users, then a user. Returns null for any other name.
   */
  static synchronized _User _lookupUser(String _name) {

    // A null name gives null here, where the other lookups throw.
    if (_name == null)
      return null;

    _Role _role = (_Role)_roles.get(_name);
    if (_role != null)
      return _role;

    if (_name.equalsIgnoreCase(_SYSTEM.toString()))
      return _SYSTEM;

    if (_name.equalsIgnoreCase(_UNKNOWN.toString()))
      return _UNKNOWN;

    return _getUser(_name, false);
  }

  /**
   * Unknown names are logged and left out, so an allowed list of unknown names admits no one.
   */
  static synchronized _User[] _lookupUsers(ArrayList _names) {

    // Every element must be a String, or the cast below throws.
    ArrayList _users = new ArrayList(_names.size());

    for (int _index = 0, _length = _names.size(); _index < _length; _index++) {
      String _name = (String)_names.get(_index);
      _User _user = _lookupUser(_name);
      if (_user != null)
        _users.add(_user);
      else
        _Runtime._logWarning(RB.getString(_Role.class, "_Role.unknownIdentity", _name));
    }

    return (_User[])_users.toArray(new _User[_users.size()]);
  }

  /**
   * Only users and roles of this server can be members, as only they can log in.
   */
  public boolean addMember(Principal _user) {

    if (_user == null)
      throw new IllegalArgumentException(_NULL$PRINCIPAL);

    if (! (_user instanceof _User))
      throw new IllegalArgumentException(_INVALID$PRINCIPAL);

    // False when an equal member is already present; the set keeps one of each.
    synchronized (_Role.class) {
      return _members.add(_user);
    }
  }

  public boolean removeMember(Principal _user) {

    // A null member gives false here, where addMember throws.
    if (_user == null)
      return false;

    synchronized (_Role.class) {
      return _members.remove(_user);
    }
  }

  /**
   * True for a direct member and for a member of any nested role. Roles may contain each other,
   * so each role is searched at most once.
   */
  public boolean isMember(Principal _member) {

    if (_member == null)
      return false;

    synchronized (_Role.class) {
      return _isMember(_member, null);
    }
  }

  /**
   * _visited is created at the first nested role and holds every role entered since.
   */
  private boolean _isMember(Principal _member, Map _visited) {

    // Direct members are tested before any nested role is entered.
    if (_members.contains(_member))
      return true;

    for (Iterator _iterator = _members.iterator(); _iterator.hasNext(); ) {
      Object _object = _iterator.next();
      if (_object instanceof _Role) {
        // The map is made only on reaching a nested role, so a flat role allocates nothing. This
        // role goes in first so that a cycle back to it stops.
        if (_visited == null) {
          _visited = new IdentityHashMap();
          _visited.put(this, this);
        }
        // put returns null only the first time a role is seen. If A holds B and B holds A, a
        // search from A enters B once and then skips A.
        if (_visited.put(_object, _object) == null && ((_Role)_object)._isMember(_member, _visited))
          return true;
      }
    }

    return false;
  }

  /**
   * A snapshot: later changes to the role do not show in the enumeration.
   */
  public Enumeration members() {
    synchronized (_Role.class) {
      // The copy is taken under the lock so the enumeration cannot see a change in progress.
      return Collections.enumeration(new ArrayList(_members));
    }
  }

  /**
   * Unregisters this role, takes it out of every other role and empties it, so a bean method
   * still holding it admits no one. Users of the same name are not touched. Returns false if the
   * role was not registered.
   */
  boolean _remove() {
    synchronized (_Role.class) {
      // Another role registered under the same name since this one was removed is left alone.
      if (_roles.get(_key) != this)
        return false;

      _roles.remove(_key);

      for (Iterator _iterator = _roles.values().iterator(); _iterator.hasNext(); )
        for (Iterator $iterator = ((_Role)_iterator.next())._members.iterator(); $iterator.hasNext(); )
          // By identity, since a user with this role's name is equal to it.
          if ($iterator.next() == this) {
            $iterator.remove();
            // A set holds a member at most once, so searching on is pointless.
            break;
          }

      _members.clear();
      return true;
    }
  }
}
