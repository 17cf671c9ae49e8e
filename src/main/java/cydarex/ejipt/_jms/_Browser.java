/*
 * Presents the selector and destination of a _Filter as a JMS QueueBrowser bound to a session;
 * close only drops the session reference.
 */
package cydarex.ejipt._jms;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

final
class _Browser
implements QueueBrowser {

    private _Session _session;

    private final _Filter _filter;

    _Browser(_Session session, _Filter filter) {
        _session = session;
        _filter = filter;
    }

    public
    void close()
    throws JMSException {
        _session = null;
    }

    public
    Enumeration getEnumeration()
    throws JMSException {
        return null;
    }

    public
    String getMessageSelector()
    throws JMSException {
        return _filter._selector;
    }

    public
    Queue getQueue()
    throws JMSException {
        // Assumes the filter's destination is a Queue; any other type raises ClassCastException.
        return (Queue)_filter._destination;
    }
}
