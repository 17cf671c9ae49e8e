/*
 * Resolves names in a fixed naming tree: a root over java:comp, which holds env, which in turn
 * holds ejb, jdbc and jms. Each level strips a matching child's name and delegates the rest
 * downward, or reads from its own store (EJB homes, data sources, JMS factories, environment or
 * runtime properties). When nothing is found, it falls back to the parent class's lookup. The
 * current thread's bean context, taken from _LocalCaller, decides what java:comp and env can see.
 */
package cydarex.ejipt;

import cydarex.ejipt._ejb._DataSource;
import cydarex.ejipt._jms._ConnectorHome;
import cydarex.ejipt._jms._Factory;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

public final class _LocalContext extends _NamingContext {

    // Constants
    private static final String _COMP = "java:comp";
    private static final String _ENV = "env";
    private static final String _EJB = "ejb";
    private static final String _JDBC = "jdbc";
    private static final String _JMS = "jms";

    // Context name
    private final String _name;

    // Instance variables
    private _LocalContext[] _subcontexts;

    /**
     * Builds the whole tree at once; the root has no name.
     */
    _LocalContext() {
        super(null);
        _name = null;
        _subcontexts = new _LocalContext[]{ new _LocalContext(_COMP) };
    }

    private _LocalContext(String name) {
        super(null);
        _name = name;
        // Names are compared by identity, which works because _name is only ever set from these
        // constants.
        if (_name == _COMP)
            _subcontexts = new _LocalContext[]{ new _LocalContext(_ENV) };
        else if (_name == _ENV)
            _subcontexts = new _LocalContext[]{ new _LocalContext(_EJB), new _LocalContext(_JDBC),
                new _LocalContext(_JMS) };
    }

    /**
     * Matches a child by a whole name part, the child's name alone or followed by a slash; for
     * example "java:comp/env" reaches env with "env". Returns null when no child matches.
     */
    private Object _lookup(String name) throws NamingException {
        _LocalContext context;
        for (int i = 0; i < _subcontexts.length; i++) {
            context = _subcontexts[i];
            if (name.equals(context._name) || name.startsWith(context._name + "/")) {
                String suffix = name.substring(context._name.length());
                if (suffix.startsWith("/"))
                    suffix = suffix.substring(1);
                // An exact match leaves an empty suffix, so the child context itself is returned.
                return context.lookup(suffix);
            }
        }
        return null;
    }

    public NamingEnumeration list(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * For example, "java:comp/env/jdbc/Pool" on the root becomes "env/jdbc/Pool" at java:comp,
     * then "jdbc/Pool" at env, and the jdbc level looks up "Pool" in the data-source map. An empty
     * name returns the context it is asked on.
     */
    public Object lookup(String name) throws NamingException {
        Object resource = null;
        _LocalCaller caller = _LocalCaller._get();
        _BeanContext context = caller == null ? null : caller._getContext();
        // Check if root name is reached
        if (name.length() == 0)
            return this;
        if (_name == null) {
            // Check if transaction manager
            if ("TransactionManager".equals(name)
                    || TransactionManager.class.getName().equals(name))
                return _transactionManager;
            // Names that match no child can still resolve to a runtime property value.
            resource = _lookup(name);
            if (resource == null)
                resource = _Runtime._getProperties().getProperty(name);
        } else if (_name == _COMP) {
            // Check if user transaction
            if (context instanceof _SessionContext
                    && ("UserTransaction".equals(name)
                            || UserTransaction.class.getName().equals(name)))
                return _userTransaction;
            // UserTransaction is returned above only while the thread runs inside a session bean;
            // for any other caller the name goes on to the children and then to super.lookup.
            resource = _lookup(name);
        } else if (_name == _ENV) {
            resource = _lookup(name);
            // Environment entries come from the current bean's environment properties; without a
            // bean context, nothing is found here.
            if (resource == null)
                resource = context == null ? null : context.getEnvironment().getProperty(name);
        } else if (_name == _EJB)
            resource = _homes.get(name);
        else if (_name == _JDBC)
            resource = _DataSource._sourceMap.get(name);
        else if (_name == _JMS) {
            // Check if queue connection factory
            if ("QueueConnectionFactory".equals(name)
                    || QueueConnectionFactory.class.getName().equals(name)) {
                // The factory names resolve only when the matching default connector home exists;
                // otherwise they fall through to super.lookup.
                _ConnectorHome home = (_ConnectorHome)_homes.get("default.QueueConnectorHome");
                if (home != null)
                    return new _Factory(home, _userTransaction);
            }
            // Check if topic connection factory
            else if ("TopicConnectionFactory".equals(name)
                    || TopicConnectionFactory.class.getName().equals(name)) {
                _ConnectorHome home = (_ConnectorHome)_homes.get("default.TopicConnectorHome");
                if (home != null)
                    return new _Factory(home, _userTransaction);
            }
        }
        return resource == null ? super.lookup(name) : resource;
    }

    /**
     * Refuses serialization outright.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        throw new NotSerializableException();
    }
}
