/*
 * Base EJBContext handed to a bean instance, holding the bean and, while in use, the object it is
 * bound to. Caller identity and role checks go through the thread's _LocalCaller user, rollback
 * queries go to the bound object's transaction, and home, environment and stub lookups go through
 * the home a subclass supplies. Subclasses also supply activation, passivation and recycling.
 */
package cydarex.ejipt;

import java.security.Identity;
import java.security.Principal;
import security.acl.Group;
import java.util.Properties;

import javax.ejb.EJBContext;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EnterpriseBean;
import javax.ejb.TimerService;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

abstract class _BeanContext implements EJBContext, _Constants {

  _BeanContext(EnterpriseBean bean) {
    _bean = bean;
  }

  abstract void _activate(_AbstractObject object);

  abstract _AbstractHomeObject _getHome();

  Object _getKey() {
    if (_object != null) {
      return _object._key;
    }
    // Only a context bound to an object has a key; an unbound context is treated as inactive.
    throw new IllegalStateException(_INACTIVE$CONTEXT);
  }

  _AbstractObject _getObject() {
    return _object;
  }

  abstract void _passivate();

  abstract void _recycle();

  void _release(boolean destroyed) {
  }

  public final Identity getCallerIdentity() {
    // Builds a fresh identity from the caller principal's name on each call.
    return new _CallerIdentity(getCallerPrincipal().getName());
  }

  public final Principal getCallerPrincipal() {
    return _LocalCaller._get()._getUser();
  }

  public final EJBHome getEJBHome() {
    return (EJBHome)_getHome()._getStub();
  }

  public final EJBObject getEJBObject() {
    _CallableObject callableObject = _getObject();

    // An unbound context yields null rather than an exception.
    return callableObject == null ? null
           : (EJBObject)callableObject._getStub();
  }

  /**
   * Beans hosted here have no local home, no local object and no timer service.
   */
  public final EJBLocalHome getEJBLocalHome() {
    throw new IllegalStateException();
  }

  public final EJBLocalObject getEJBLocalObject() {
    throw new IllegalStateException();
  }

  public final TimerService getTimerService() {
    throw new IllegalStateException();
  }

  public final Properties getEnvironment() {
    return _getHome()._environment;
  }

  public final boolean getRollbackOnly() {
    _AbstractObject abstractObject = _getObject();
    if (abstractObject != null &&
        abstractObject._transaction != null) {
      try {
        // True only while the status is STATUS_MARKED_ROLLBACK; checked exceptions from the
        // transaction become RuntimeExceptions carrying their text, while unchecked ones pass
        // through unchanged.
        return abstractObject._transaction.getStatus()
          == Status.STATUS_MARKED_ROLLBACK;
      }
      catch (RuntimeException exc) {
        throw exc;
      }
      catch (Exception exc) {
        throw new RuntimeException(exc.toString());
      }
    }
    // Both an unbound context and a bound object without a transaction end here.
    throw new IllegalStateException(_NO$TRANSACTION$CONTEXT);
  }

  public UserTransaction getUserTransaction() {
    throw new IllegalStateException(_NOT$BEAN$MANAGED);
  }

  public final boolean isCallerInRole(String role) {
    // The role maps to one principal: a group grants the role to its members, any other principal
    // only to an equal caller, and an unmapped role grants nothing.
    Principal principal = _Role._lookupUser(role);

    if (principal == null) {
      return false;
    }
    if (principal instanceof Group) {
      return ((Group)principal).isMember(
          _LocalCaller._get()._getUser());
    }
    return principal.equals(_LocalCaller._get()._getUser());
  }

  public final boolean isCallerInRole(Identity identity) {
    return isCallerInRole(identity.getName());
  }

  public final void setRollbackOnly() {
    _AbstractObject abstractObject = _getObject();
    if (abstractObject != null &&
        abstractObject._transaction != null) {
      try {
        // Same exception translation as getRollbackOnly.
        abstractObject._transaction.setRollbackOnly();
        return;
      }
      catch (RuntimeException exc) {
        throw exc;
      }
      catch (Exception exc) {
        throw new RuntimeException(exc.toString());
      }
    }
    throw new IllegalStateException(_NO$TRANSACTION$CONTEXT);
  }

  final EnterpriseBean _bean;

  /**
   * Null while the context is not bound to an object; _getKey, getEJBObject and the rollback
   * methods check it.
   */
  _AbstractObject _object;
  _BeanContext _next;
  _BeanContext _prev;
  boolean _isFirst;
  boolean _isLast;
  int _calls;

}
