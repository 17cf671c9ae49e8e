/*
 * Session bean behind Messenger that checks JMS delivery from inside a bean. Each method looks up
 * a connection factory in its java:comp/env context and attaches listeners that push received
 * texts into a BlockingQueue. It then starts the connection, sends one text, and collects what
 * arrives before a timeout. The listeners are called by the JMS provider, so the BlockingQueue is
 * the only state they share with the calling thread. Each connection is closed in a finally block,
 * and any failure reaches the client as an EJBException.
 */
package examples;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.InitialContext;

public class MessengerBean implements SessionBean {

    public void ejbCreate() {
    }

    /** A listener that hands the texts it receives on, waiting at most 10 seconds for room. */
    private static MessageListener into(BlockingQueue<String> texts) {
        return message -> {
            try {
                // If there is still no room after 10 seconds, offer returns false and the text is
                // dropped. With a SynchronousQueue, room means a thread waiting in poll.
                texts.offer(((TextMessage) message).getText(), 10, TimeUnit.SECONDS);
            } catch (JMSException | InterruptedException e) {
                // A failed getText or an interrupt is thrown from inside the provider's delivery,
                // not to the caller of relay, broadcast or overhear.
                throw new EJBException(e);
            }
        };
    }

    /**
     * Each listener has its own session on one connection, and all of them receive from the same
     * queue, so the single sent text goes to only one of them.
     */
    public List relay(String queueName, int listeners, String text) {
        try {
            QueueConnectionFactory factory = (QueueConnectionFactory)
                new InitialContext().lookup("java:comp/env/jms/QueueConnectionFactory");
            QueueConnection connection = factory.createQueueConnection();
            try {
                // each text is handed to this thread as it takes it
                BlockingQueue<String> received = new SynchronousQueue<>();
                for (int i = 0; i < listeners; i++) {
                    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                    session.createReceiver(session.createQueue(queueName)).setMessageListener(into(received));
                }
                // Delivery starts only here, after every receiver has its listener.
                connection.start();
                QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                // The text is sent from a further session of the same connection, not from any
                // listener's session.
                session.createSender(session.createQueue(queueName)).send(session.createTextMessage(text));
                // the first text, and any that the other listeners got soon after
                List<String> texts = new ArrayList<>();
                // The first poll waits up to 10 seconds, and each further poll waits 200 ms, but
                // only while fewer than listeners texts are held. With 2 listeners, "hi" arrives,
                // one short poll times out, and the list is ["hi"]. If the first poll times out,
                // the list is empty.
                for (String next = received.poll(10, TimeUnit.SECONDS); next != null;
                        next = texts.size() < listeners ? received.poll(200, TimeUnit.MILLISECONDS) : null) {
                    texts.add(next);
                }
                return texts;
            } finally {
                // Closing the connection also closes every session made on it, which stops the
                // listeners on each path out of relay.
                connection.close();
            }
        } catch (Exception e) {
            throw new EJBException(e);
        }
    }

    /**
     * Each listener subscribes through its own session, so every subscriber gets its own copy of
     * the one published text.
     */
    public List broadcast(String topicName, int listeners, String text) {
        try {
            TopicConnectionFactory factory = (TopicConnectionFactory)
                new InitialContext().lookup("java:comp/env/jms/TopicConnectionFactory");
            TopicConnection connection = factory.createTopicConnection();
            try {
                // The capacity equals listeners, so every copy finds room at once. A listeners
                // value of 0 makes ArrayBlockingQueue throw IllegalArgumentException, which ends
                // up as an EJBException.
                BlockingQueue<String> received = new ArrayBlockingQueue<>(listeners);
                for (int i = 0; i < listeners; i++) {
                    TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                    session.createSubscriber(session.createTopic(topicName)).setMessageListener(into(received));
                }
                connection.start();
                TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                // All subscribers exist before this publish, since a subscriber made after it
                // would not get the text.
                session.createPublisher(session.createTopic(topicName)).publish(session.createTextMessage(text));
                List<String> texts = new ArrayList<>();
                // Makes exactly listeners polls of up to 10 seconds each and skips timeouts. For
                // example, with 3 listeners and one copy missing, the last poll waits the full 10
                // seconds and the list holds 2 texts.
                for (int i = 0; i < listeners; i++) {
                    String next = received.poll(10, TimeUnit.SECONDS);
                    if (next != null) {
                        texts.add(next);
                    }
                }
                return texts;
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            throw new EJBException(e);
        }
    }

    public List overhear(String topicName, String text) {
        try {
            TopicConnectionFactory factory = (TopicConnectionFactory)
                new InitialContext().lookup("java:comp/env/jms/TopicConnectionFactory");
            TopicConnection connection = factory.createTopicConnection();
            try {
                // The two slots are for the session's own listener and the subscriber's listener,
                // which both feed this queue.
                BlockingQueue<String> received = new ArrayBlockingQueue<>(2);
                TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                // The session-level listener is set before the subscriber is created, so both are
                // in place when the connection starts.
                session.setMessageListener(into(received));
                session.createSubscriber(session.createTopic(topicName)).setMessageListener(into(received));
                connection.start();
                session.createPublisher(session.createTopic(topicName)).publish(session.createTextMessage(text));
                List<String> texts = new ArrayList<>();
                // Stops at two texts or at the first 5-second poll that returns nothing. So if
                // only one listener gets the text, the list holds one text after a 5-second wait.
                for (String next; texts.size() < 2 && (next = received.poll(5, TimeUnit.SECONDS)) != null;) {
                    texts.add(next);
                }
                return texts;
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            throw new EJBException(e);
        }
    }

    public void setSessionContext(SessionContext context) {
    }

    public void ejbRemove() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }
}
