/*
 * Builds a fresh home and starts the server in a separate process through Homes.start, then acts
 * as a client in this JVM. The first test waits for the startup line and the prompt, checks the
 * status of a UserTransaction over begin and commit and the lookup of a UserSession, then quits
 * and expects exit code 0. The second test passes an unknown argument and expects exit code 1 with
 * usage text.
 */
package cydarex.ejipt;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;

import javax.naming.Context;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.junit.Test;

/** The start of the server and a client's naming: the server as the README starts it, a client in another JVM. */
public class StartTest {

    @Test
    public void startsExportsServesNamingAndQuits() throws Exception {
        File home = Homes.create("start", new Properties());
        Homes.Server server = Homes.start(home);
        try {
            server.await("Server running");
            // The console prompt is awaited before the client connects, so naming is only used
            // once the server has reached it.
            server.await(">");

            Context context = Homes.client(home);
            UserTransaction transaction = (UserTransaction) context.lookup("UserTransaction");
            assertEquals(Status.STATUS_NO_TRANSACTION, transaction.getStatus());
            transaction.begin();
            assertEquals(Status.STATUS_ACTIVE, transaction.getStatus());
            transaction.commit();
            assertEquals(Status.STATUS_NO_TRANSACTION, transaction.getStatus());
            assertTrue(context.lookup("UserSession") instanceof UserSession);

            assertEquals(0, server.quit());
            // indexOf must be above 0, so the stop message has to follow other output.
            assertTrue(server.output.toString(), server.output.indexOf("Server stopped") > 0);
        } finally {
            // The finally block destroys the process, so a failed assertion does not leave the
            // server running.
            server.process.destroy();
        }
    }

    @Test
    public void badArgumentPrintsUsageAndExits() throws Exception {
        Homes.Server server = Homes.start(Homes.create("usage", new Properties()), "-bad");
        assertEquals(1, server.exit());
        assertTrue(server.output.toString(), server.output.indexOf("Usage:") >= 0);
    }
}
