/*
 * A client naming context that copies the shared home entries into its own entries when built,
 * answers the well-known names for the user session, user transaction and JMS connection factories
 * itself, and passes every other name to the base naming context. A non-null _transaction marks
 * the context as open. close removes the login object under the session's caller id and then
 * clears _transaction. After that, lookup and every binding method throw IllegalStateException.
 */
package cydarex.ejipt;

import cydarex.ejipt._jms._ConnectorHome;
import cydarex.ejipt._jms._Factory;
import cydarex.ejipt._util.RB;
import cydarex.ejipt._util._Id;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBObject;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

public final class _ClientContext extends _NamingContext 
{
  /**
   * Starts as the inherited _userTransaction; close sets it to null, and that null is the closed
   * flag that every other method checks.
   */
  public UserTransaction _transaction = _userTransaction;
  EJBObject _login;
  private final _CallableStub._UserSession _session;

  _ClientContext(_Id id, Hashtable env) 
  {
    super(env);
    _session = new _CallableStub._UserSession(id);
    // Non-local stubs are wrapped in a _Proxy when _marshal is set, local stubs are not copied at
    // all, and entries that are not stubs are copied as they are.
    for (Iterator it = _homes.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      Object obj = entry.getValue();
      if (obj instanceof _ReferenceableStub) {
        if (!((_ReferenceableStub) obj)._isLocal) {
          try {
            _entries.put(entry.getKey(), _marshal ? 
                         new _Proxy(obj) : obj);
          }
          catch (IOException ex) {
            // A stub that fails to marshal is logged and left out, so its name is missing from
            // this context's entries.
            _Runtime._logException(RB.getString
                                   (this, "_ClientContext.failedToMarshallProxy"), ex);
          }
        }
      }
      else {
        _entries.put(entry.getKey(), obj);
      }
    }
  }

  public void bind(String name, Object obj) 
    throws NamingException 
  {
    if (_transaction == null)
      throw new IllegalStateException(_CONTEXT$CLOSED);
    super.bind(name, obj);
  }

  public void close()
    throws NamingException 
  {
    if (_transaction == null)
      return;
    // Any exception from removing the login is ignored so close always completes. A second close
    // returns early. The login is removed under its own caller id, so that its user is logged out
    // whether or not the UserSession has ended.
    boolean increment = _CallableStub._putCallerId(_session._id);
    try {
      _login.remove();
    }
    catch (Exception ex) {}
    finally {
      if (increment)
        _CallableStub._removeCallerId();
    }
    _login = null;
    _transaction = null;
  }

  public Object lookup(String name) 
    throws NamingException 
  {
    if (_transaction == null)
      throw new IllegalStateException(_CONTEXT$CLOSED);
    // Each well-known name matches either its short form or its full class name.
    if ("UserSession".equals(name)
        || UserSession.class.getName().equals(name)) {
      return _session;
    }
    else if ("UserTransaction".equals(name)
             || UserTransaction.class.getName().equals(name)) {
      return _transaction;
    }
    else if ("QueueConnectionFactory".equals(name)
             || QueueConnectionFactory.class.getName().equals(name)) {
      // A _Proxy entry is resolved before use; if no default queue connector home is found, the
      // name falls through to super.lookup.
      Object home = _entries.get("default.QueueConnectorHome");
      if (home instanceof _Proxy) {
        home = ((_Proxy) home)._resolve();
      }
      if (home != null) {
        // The factory shares this context's transaction.
        return new _Factory((_ConnectorHome) home, _transaction);
      }
    }
    else if ("TopicConnectionFactory".equals(name)
             || TopicConnectionFactory.class.getName().equals(name)) {
      // Same steps as the queue case, but with the default topic connector home.
      Object home = _entries.get("default.TopicConnectorHome");
      if (home instanceof _Proxy) {
        home = ((_Proxy) home)._resolve();
      }
      if (home != null) {
        return new _Factory((_ConnectorHome) home, _transaction);
      }
    }
    return super.lookup(name);
  }

  public void rebind(String name, Object obj) 
    throws NamingException 
  {
    if (_transaction == null)
      throw new IllegalStateException(_CONTEXT$CLOSED);
    super.rebind(name, obj);
  }

  public void rename(String name1, String name2)
    throws NamingException 
  {
    if (_transaction == null)
      throw new IllegalStateException(_CONTEXT$CLOSED);
    super.rename(name1, name2);
  }

  public void unbind(String name) 
    throws NamingException 
  {
    if (_transaction == null)
      throw new IllegalStateException(_CONTEXT$CLOSED);
    super.unbind(name);
  }
}
