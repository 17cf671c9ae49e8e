/*
 * Implements the JMS ServerSession interface with a getSession that returns null and a start that
 * does nothing.
 */
package cydarex.ejipt._jms;

import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.Session;

final class _ServerSession implements ServerSession {

    public Session getSession() throws JMSException {
        return null;
    }

    public void start() throws JMSException {}
}
