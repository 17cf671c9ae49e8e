/*
 * Serves a copied home with no serial number file and opens four client contexts. Each creates a
 * Counter inside its own UserSession begin and end: the first three must succeed, and the fourth
 * must get a RemoteException naming the licensed maximum. The three served callers then still use
 * their counters, and the server is quit in finally, whatever the outcome.
 */
package cydarex.ejipt;

import static org.junit.Assert.*;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.naming.Context;

import org.junit.Test;

import examples.Counter;
import examples.CounterHome;

/** Without lib/serial_number.properties the server takes three remote callers at a time. */
public class LicenceIT {

    @Test
    public void aFourthConcurrentCallerIsRefused() throws Exception {
        java.io.File home = Homes.copy("licence", new Properties());
        Homes.Server server = Homes.serve(home);
        try {
            Counter[] counters = new Counter[4];
            UserSession[] callers = new UserSession[4];
            for (int i = 0; i < 4; i++) {
                Context context = Homes.client(home);
                callers[i] = (UserSession) context.lookup("UserSession");
                callers[i].begin();
                try {
                    counters[i] = ((CounterHome) context.lookup("Counter")).create(i);
                    // Reached only when create succeeds, so it fails if the fourth caller, i = 3,
                    // is served.
                    assertTrue("caller " + i + " was served", i < 3);
                } catch (RemoteException refused) {
                    assertEquals(3, i);
                    assertTrue(refused.getMessage(), refused.getMessage().contains("licensed maximum"));
                } finally {
                    callers[i].end();
                }
            }
            // the three callers, each held by its stateful bean, go on working
            for (int i = 0; i < 3; i++) {
                callers[i].begin();
                // Each counter started at its index, so add(1) returns i + 1, e.g. 3 for caller 2.
                assertEquals(i + 1, counters[i].add(1));
                callers[i].end();
            }
        } finally {
            assertEquals(0, server.quit());
        }
    }
}
