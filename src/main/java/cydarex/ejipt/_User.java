/*
 * Keeps a registry of user principals keyed by arbitrary name objects, with two reserved
 * principals, system and unknown. _createUser finds or makes a user in _keyMap and also inserts it
 * into _users, a list kept sorted by name text. _getUser only looks up, or creates in the map. The
 * system principal's name is bound by the first _createUser call with a name matching "system"
 * ignoring case, and unbound by _remove. Login state is read and set through the user held by
 * _LocalCaller._get().
 */
package cydarex.ejipt;

import cydarex.ejipt._util.RB;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a user principal.
 */
class _User implements Principal, _Constants {

  /**
   * Each inner _UserKey starts with no bound name, so raw-name matches against system only succeed
   * after _createUser binds one.
   */
  static final _User _SYSTEM = new _User(new _UserKey("system"));
  static final _User _UNKNOWN = new _User(new _UserKey("unknown"));

  /**
   * Applies toString to both sides, so the _User elements of _users can be searched with a raw
   * name; both yield the same name text.
   */
  static final Comparator _comparator;
  static final ArrayList _users = new ArrayList();
  /**
   * Maps each name object to its single _User; reads and writes happen under the class lock,
   * through the synchronized static methods and _remove's block.
   */
  private static final Map _keyMap = new HashMap();
  final Object _key;

  static {
    _comparator = new Comparator() {
      public int compare(Object _name, Object $name) { return _name.toString().compareTo($name.toString()); }
    };
  }

  _User(Object _name) { _key = _name; }

  static synchronized _User _createUser(Object _name) {

    if (_name == null)
      throw new IllegalArgumentException(_NULL$KEY);

    if (_name.equals(((_UserKey)_SYSTEM._key)._key))
      return _SYSTEM;

    if (_name.equals(((_UserKey)_UNKNOWN._key)._key))
      return _UNKNOWN;

    String _string = _name.toString();

    // A name such as "SYSTEM" binds to the reserved user only while no name is bound; a second
    // system-like name throws instead.
    if (_string.equalsIgnoreCase(_SYSTEM.toString()))
      if (((_UserKey)_SYSTEM._key)._key == null) {
        ((_UserKey)_SYSTEM._key)._key = _name;
        return _SYSTEM;
      } else
        throw new IllegalArgumentException(
          RB.getString(
            _User.class,
            "_User.userAlreadyCreated",
            "system"
          )
        );

    if (_string.equalsIgnoreCase(_UNKNOWN.toString()))
      throw new IllegalArgumentException(
        RB.getString(
          _User.class,
          "_User.notAValidUserName"
        )
      );

    _User _user = (_User)_keyMap.get(_name);
    if (_user == null) {
      _user = new _User(_name);
      _keyMap.put(_name, _user);
    }

    // For example, with alice and carol listed, bob gives -2, so _index becomes 1 and bob is
    // inserted between them, keeping the list sorted for later searches.
    int _index = Collections.binarySearch(_users, _name, _comparator);

    // The map entry is still reused, so the same _User comes back after the warning.
    if (_index >= 0) {
      _Runtime._logWarning(
        RB.getString(
          _User.class,
          "_User.userAlreadyCreated",
          _name
        )
      );
      // already listed
      return _user;
    } else
      _index = - _index - 1;

    if (_index < _users.size())
      _users.add(_index, _user);
    else
      _users.add(_user);

    return _user;
  }

  static synchronized _User _getUser(Object _name, boolean _create) {

    if (_name == null)
      throw new IllegalArgumentException(_NULL$KEY);

    // A _UserKey is accepted only for the reserved users; its equals compares names ignoring case.
    if (_name instanceof _UserKey) {
      if (_name.equals(_SYSTEM._key))
        return _SYSTEM;
      if (_name.equals(_UNKNOWN._key))
        return _UNKNOWN;
      throw new IllegalStateException(
        RB.getString(
          _User.class,
          "_User.illegalUserKeyInstance"
        )
      );
    }

    if (_name.equals(((_UserKey)_SYSTEM._key)._key))
      return _SYSTEM;
    if (_name.equals(((_UserKey)_UNKNOWN._key)._key))
      return _UNKNOWN;

    // Returns null when the name is absent and _create is false; users created here enter the map
    // but not _users.
    _User _user = (_User)_keyMap.get(_name);

    if (_user == null && _create) {
      String _string = _name.toString();
      if (
        _string.equalsIgnoreCase(_SYSTEM.toString())
        || _string.equalsIgnoreCase(_UNKNOWN.toString())
      )
        throw new IllegalArgumentException(
          RB.getString(
            _User.class,
            "_User.illegalArgument",
            _string
          )
        );

      _user = new _User(_name);
      _keyMap.put(_name, _user);
    }

    return _user;
  }

  static boolean _isLoggedIn(Principal _user) {
    // Compares by identity, so an equal but distinct _User does not count as logged in.
    return _user == _LocalCaller._get()._getUser();
  }

  static void _login(Principal _user) {

    if (_user == null)
      throw new IllegalArgumentException(_NULL$PRINCIPAL);

    if (! (_user instanceof _User))
      throw new IllegalArgumentException(_INVALID$PRINCIPAL);

    _LocalCaller._get()._setUser((_User)_user);
  }

  static void _logout() { _LocalCaller._get()._setUser(null); }

  static boolean _logout(Principal _user) {

    final _LocalCaller _caller = _LocalCaller._get();

    // Clears the login only when the given principal is the very instance currently held.
    if (_user == _caller._getUser()) {
      _caller._setUser(null);
      return true;
    }

    return false;
  }

  boolean _remove() {
    synchronized (_User.class) {
      if (this != _SYSTEM) {
        int _index = Collections.binarySearch(_users, _key, _comparator);
        if (_index >= 0)
          _users.remove(_index);
        return _keyMap.remove(_key) != null;
      }
      ((_UserKey)_key)._key = null;
      return false;
    }
  }

  public final boolean equals(Object _user) {
    if (this == _user)
      return true;

    if (_user instanceof _User) {
      Object $key = ((_User)_user)._key;
      // Equality and hashCode both rest on _key, so distinct _User objects with equal keys are
      // equal.
      return $key == _key || $key != null && $key.equals(_key);
    }
    
    return false;
  }

  public final String getName() { return _key.toString(); }
  
  public final int hashCode() { return _key.hashCode(); }

  public final String toString() { return _key.toString(); }

  private static final class _UserKey implements Serializable {
    
    Object _key;
    private final String _name;

    _UserKey(String _string) { _name = _string; }

    public final boolean equals(Object _user) {
      if (this == _user)
        return true;
      if (_user instanceof _UserKey)
	return _name.equalsIgnoreCase(((_UserKey)_user)._name);
      return false;
    }
  
    public final String toString() { return _name; }
  }
}
