package examples;

import java.util.Hashtable;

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
        env.put(Context.PROVIDER_URL, args.length > 0 ? args[0] : "http://localhost:2323");
        Context context = new InitialContext(env);

        Calculator calculator = ((CalculatorHome) context.lookup("Calculator")).create();
        System.out.println("2 + 3 = " + calculator.add(2, 3));
        System.out.println("average of 1, 2, 6 = " + calculator.average(new double[] {1, 2, 6}));
        calculator.remove();

        Counter counter = ((CounterHome) context.lookup("Counter")).create(10);
        counter.add(5);
        System.out.println("10 + 5 + 7 = " + counter.add(7));
        counter.remove();
    }
}
