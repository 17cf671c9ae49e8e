/*
 * Runs all tests against one server from the Served rule, with the queue and topic connection
 * factories looked up once before the class. Every connection opened through queueSession or
 * topicSession is started, recorded in connections and closed only after the last test, so
 * receivers made during a test stay live until then. Each test uses its own destination names, so
 * messages left by one test do not reach another.
 */
package cydarex.ejipt;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import examples.Messenger;
import examples.MessengerHome;

/** Queues, topics, message types and selectors, transacted and client-acknowledged sessions. */
public class MessagingIT {

    @ClassRule
    public static final Homes.Served served = new Homes.Served("messaging");
    static Context context;
    static QueueConnectionFactory queues;
    static TopicConnectionFactory topics;
    /**
     * Every connection is collected here so closeConnections can close it after the class.
     */
    static List<javax.jms.Connection> connections = new ArrayList<>();

    @BeforeClass
    public static void lookUp() throws Exception {
        context = served.context;
        queues = (QueueConnectionFactory) context.lookup("QueueConnectionFactory");
        topics = (TopicConnectionFactory) context.lookup("TopicConnectionFactory");
    }

    @AfterClass
    public static void closeConnections() throws Exception {
        // Closing only after the class keeps each receiver and subscriber of every test usable,
        // including ones on sessions made in other threads.
        for (javax.jms.Connection connection : connections) {
            connection.close();
        }
    }

    static QueueSession queueSession(boolean transacted, int acknowledge) throws Exception {
        QueueConnection connection = queues.createQueueConnection();
        connections.add(connection);
        // A JMS connection delivers nothing to its consumers until it is started, so each receive
        // would wait out its timeout without this.
        connection.start();
        return connection.createQueueSession(transacted, acknowledge);
    }

    static TopicSession topicSession() throws Exception {
        TopicConnection connection = topics.createTopicConnection();
        connections.add(connection);
        connection.start();
        return connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    static String text(Message message) throws Exception {
        // A null message stays null, so a timed-out receive can be checked with assertNull; any
        // message that is not a TextMessage throws ClassCastException.
        return message == null ? null : ((TextMessage) message).getText();
    }

    @Test
    public void queueMessagesReachOneReceiverEach() throws Exception {
        QueueSession session = queueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("orders");
        QueueReceiver receiver = session.createReceiver(queue);
        session.createSender(queue).send(session.createTextMessage("one"));
        assertEquals("one", text(receiver.receive(5000)));
        // The single message has already been taken, so the queue is empty.
        assertNull(receiver.receiveNoWait());
        // A sender created with a null queue must be given the destination on every send.
        session.createSender(null).send(queue, session.createTextMessage("named at the send"));
        assertEquals("named at the send", text(receiver.receive(5000)));

        // Sends half a second later from its own session and connection, so the untimed receive
        // below must block until the message arrives.
        Thread later = new Thread(() -> {
            try {
                Thread.sleep(500);
                QueueSession other = queueSession(false, Session.AUTO_ACKNOWLEDGE);
                other.createSender(queue).send(other.createTextMessage("later"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        later.start();
        assertEquals("later", text(receiver.receive()));

        // A second receiver on the same queue, on a separate session, competes with the first for
        // the six messages.
        QueueReceiver second = queueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
        for (int i = 0; i < 6; i++) {
            session.createSender(queue).send(session.createTextMessage("m" + i));
        }
        List<String> received = new ArrayList<>();
        // Each pass asks the first receiver and falls through to the second only when the first
        // has nothing; the loop ends when both are empty.
        for (Message message; (message = receiver.receiveNoWait()) != null || (message = second.receiveNoWait()) != null;) {
            received.add(text(message));
        }
        assertEquals(6, received.size());
        // Six distinct texts out of six received means no message reached both receivers.
        assertEquals(6, new HashSet<>(received).size());

        // a listener in this VM, reached only by multicast, which the server has not, takes nothing
        QueueSession listening = queueSession(false, Session.AUTO_ACKNOWLEDGE);
        listening.createReceiver(queue).setMessageListener(message -> { });
        session.createSender(queue).send(session.createTextMessage("past the listener"));
        // The message still reaches the polling receiver within two seconds, so the listener took
        // nothing.
        assertEquals("past the listener", text(receiver.receive(2000)));
    }

    @Test
    public void topicMessagesReachEverySubscriber() throws Exception {
        TopicSession publisherSession = topicSession();
        Topic topic = publisherSession.createTopic("news");
        // Each subscriber is on its own session and connection, and each must get its own copy.
        TopicSubscriber first = topicSession().createSubscriber(topic);
        TopicSubscriber second = topicSession().createSubscriber(topic);
        // No selector, and noLocal set, so this subscriber skips what its own connection
        // publishes.
        TopicSubscriber ownNoLocal = publisherSession.createSubscriber(topic, null, true);
        publisherSession.createPublisher(topic).publish(publisherSession.createTextMessage("extra"));
        assertEquals("extra", text(first.receive(5000)));
        assertEquals("extra", text(second.receive(5000)));
        assertNull(ownNoLocal.receiveNoWait());

        Topic archived = publisherSession.createTopic("archived");
        // A durable subscription named "archive": closing the subscriber keeps it, and the server
        // holds messages for it until a subscriber with the same name returns.
        TopicSubscriber durable = topicSession().createDurableSubscriber(archived, "archive");
        publisherSession.createPublisher(archived).publish(publisherSession.createTextMessage("first"));
        assertEquals("first", text(durable.receive(5000)));
        durable.close();
        publisherSession.createPublisher(archived).publish(publisherSession.createTextMessage("while closed"));
        TopicSubscriber again = topicSession().createDurableSubscriber(archived, "archive");
        assertEquals("while closed", text(again.receive(5000)));
        // Only the one message published while closed was held; "first" was already delivered.
        assertNull(again.receiveNoWait());
    }

    @Test
    public void beansSendAndListenThroughTheirNamingContext() throws Exception {
        // The Messenger bean finds the JMS factories and destinations through its own naming
        // context.
        Messenger messenger = ((MessengerHome) context.lookup("Messenger")).create();
        // a queue message reaches one of two listeners of one connection
        assertEquals(Arrays.asList("ping"), messenger.relay("relay", 2, "ping"));
        // and is acknowledged before the connection closes
        for (int i = 0; i < 8; i++) {
            assertEquals(Arrays.asList("m" + i), messenger.relay("relay", 1, "m" + i));
        }
        QueueSession other = queueSession(false, Session.AUTO_ACKNOWLEDGE);
        // Waiting 500 ms on the relay queue finds nothing, so none of the nine relayed messages
        // was left behind unacknowledged.
        assertNull(other.createReceiver(other.createQueue("relay")).receive(500));
        // Three listeners on the topic each receive "hello", so three copies come back.
        assertEquals(Arrays.asList("hello", "hello", "hello"), messenger.broadcast("board", 3, "hello"));
        // a session's own listener gets the topic message too, after its subscriber
        assertEquals(Arrays.asList("heard", "heard"), messenger.overhear("gossip", "heard"));
    }

    @Test
    public void bodiesPropertiesAndSelectorsComeThrough() throws Exception {
        QueueSession session = queueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("types");
        TextMessage text = session.createTextMessage("text");
        BytesMessage bytes = session.createBytesMessage();
        bytes.writeInt(7);
        MapMessage map = session.createMapMessage();
        map.setString("key", "value");
        StreamMessage stream = session.createStreamMessage();
        stream.writeLong(9);
        ObjectMessage object = session.createObjectMessage(new int[] {1, 2});
        Message[] sent = {text, bytes, map, stream, object};
        for (int i = 0; i < sent.length; i++) {
            // Index runs 0 to 4 and color is red for even indexes: text 0, map 2 and object 4 are
            // red; bytes 1 and stream 3 are blue.
            sent[i].setIntProperty("index", i);
            sent[i].setStringProperty("color", i % 2 == 0 ? "red" : "blue");
            session.createSender(queue).send(sent[i]);
        }

        // Of the red messages only index 2 (the map) and index 4 (the object) have index >= 2, so
        // those two come in send order.
        QueueReceiver red = session.createReceiver(queue, "color = 'red' AND index >= 2");
        assertEquals("value", ((MapMessage) red.receive(5000)).getString("key"));
        Message last = red.receive(5000);
        assertArrayEquals(new int[] {1, 2}, (int[]) ((ObjectMessage) last).getObject());
        assertEquals(4, last.getIntProperty("index"));
        // The text message at index 0 is red but fails index >= 2, and the blue ones fail the
        // color test.
        assertNull(red.receiveNoWait());

        // a session reads a queue once: the others come to a session of their own
        QueueReceiver rest = queueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
        // The three not matched by the selector come to the new session in send order: text 0,
        // bytes 1, stream 3.
        assertEquals("text", text(rest.receive(5000)));
        assertEquals(7, ((BytesMessage) rest.receive(5000)).readInt());
        StreamMessage received = (StreamMessage) rest.receive(5000);
        // Index 3 is odd, so it was sent as blue.
        assertEquals("blue", received.getStringProperty("color"));
        assertEquals(9, received.readLong());

        // Persistent delivery, priority 9 and time to live 0, which in JMS means the message never
        // expires.
        session.createSender(queue).send(session.createTextMessage("urgent"), javax.jms.DeliveryMode.PERSISTENT, 9, 0);
        // 9 > 5, so the selector matches the urgent message.
        assertEquals("urgent", text(session.createReceiver(queue, "JMSPriority > 5").receive(5000)));
    }

    @Test
    public void transactedSendsAppearAtCommitAndRecoverRedelivers() throws Exception {
        // In a transacted session the acknowledge mode argument is ignored, so 0 is passed.
        QueueSession transacted = queueSession(true, 0);
        Queue queue = transacted.createQueue("ledger");
        QueueSession plain = queueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueReceiver observer = plain.createReceiver(queue);
        transacted.createSender(queue).send(transacted.createTextMessage("kept"));
        // A transacted send stays hidden until commit.
        assertNull(observer.receiveNoWait());
        transacted.commit();
        assertEquals("kept", text(observer.receive(5000)));
        transacted.createSender(queue).send(transacted.createTextMessage("dropped"));
        transacted.rollback();
        // Rollback dropped the send, so the observer gets nothing in 500 ms.
        assertNull(observer.receive(500));
        // what the session received in a rolled back transaction comes to it again
        plain.createSender(queue).send(plain.createTextMessage("retried"));
        QueueReceiver inTransaction = transacted.createReceiver(queue);
        assertEquals("retried", text(inTransaction.receiveNoWait()));
        transacted.rollback();
        // The message received inside the rolled-back transaction is delivered again to the same
        // receiver; the commit below consumes it.
        assertEquals("retried", text(inTransaction.receiveNoWait()));
        transacted.commit();

        // In client-acknowledge mode nothing is settled until acknowledge is called, and recover
        // redelivers every message still unacknowledged.
        QueueSession client = queueSession(false, Session.CLIENT_ACKNOWLEDGE);
        Queue inbox = client.createQueue("inbox");
        client.createSender(inbox).send(client.createTextMessage("a"));
        client.createSender(inbox).send(client.createTextMessage("b"));
        QueueReceiver receiver = client.createReceiver(inbox);
        assertEquals("a", text(receiver.receive(5000)));
        assertEquals("b", text(receiver.receive(5000)));
        client.recover();
        // After recover, delivery starts over from "a", the first unacknowledged message.
        assertEquals("a", text(receiver.receive(5000)));
        Message b = receiver.receive(5000);
        assertEquals("b", text(b));
        // In JMS, acknowledging one message acknowledges every message the session has consumed,
        // so the redelivered "a" is settled too.
        b.acknowledge();
        // A new session finds inbox empty, showing both messages were acknowledged.
        assertNull(queueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(inbox).receive(500));
    }
}
