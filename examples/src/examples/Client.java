/*
 * Runs a client in its own JVM. It gets an initial context through ContextFactory, then calls the
 * Calculator and Counter beans, removing each one afterwards. Last, it sends a text to a queue and
 * reads it back.
 */
package examples;

import java.util.Hashtable;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Calls the example beans of a server from another JVM.
 *
 * Usage: java examples.Client [http://host:port of the server's class server]
 */
public class Client {

    public static void main(String[] args) throws Exception {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "cydarex.ejipt.ContextFactory");
        // Without an argument the provider URL is the class server on localhost, port 2323, from
        // which ContextFactory reads the server's stub.
        env.put(Context.PROVIDER_URL, args.length > 0 ? args[0] : "http://localhost:2323");
        Context context = new InitialContext(env);

        Calculator calculator = ((CalculatorHome) context.lookup("Calculator")).create();
        System.out.println("2 + 3 = " + calculator.add(2, 3));
        System.out.println("average of 1, 2, 6 = " + calculator.average(new double[] {1, 2, 6}));
        calculator.remove();

        // The counter starts at 10, and add returns the running total, so the first add gives 15
        // and the second, printed, gives 22.
        Counter counter = ((CounterHome) context.lookup("Counter")).create(10);
        counter.add(5);
        System.out.println("10 + 5 + 7 = " + counter.add(7));
        counter.remove();

        QueueConnection connection =
            ((QueueConnectionFactory) context.lookup("QueueConnectionFactory")).createQueueConnection();
        connection.start();
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("examples");
        session.createSender(queue).send(session.createTextMessage("hello"));
        // The receiver waits at most 5000 ms for the text that this same session has just sent.
        System.out.println("received " + ((TextMessage) session.createReceiver(queue).receive(5000)).getText());
        connection.close();
        // a receive exports a callback object, which would keep this VM running
        System.exit(0);
    }
}
