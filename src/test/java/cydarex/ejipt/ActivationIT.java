/*
 * Starts a server through examples.Activation on a copied home, then checks that it exits with
 * status 0 and prints "Server stopped." once the modification time of runtime/ejipt.id moves.
 */
package cydarex.ejipt;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

/** The example that plays the activation daemon's part starts the server; touching the instance file stops it. */
public class ActivationIT {

    @Test
    public void theServerRunsUntilItsInstanceFileChanges() throws Exception {
        File home = Homes.copy("activation", new Properties());
        // The built jar, its libraries and the compiled examples, joined with the platform path
        // separator.
        Homes.Server server = Homes.run("target/ejipt-1.0.jar" + File.pathSeparator + "target/lib/*"
            + File.pathSeparator + "target/examples/classes", home, "examples.Activation");
        server.await("Exported as Ejipt_Stub");
        File instance = new File(home, "servers/default/runtime/ejipt.id");
        assertTrue(instance.length() > 0);
        // Only the timestamp moves, five seconds ahead; the content stays as written.
        assertTrue(instance.setLastModified(instance.lastModified() + 5000));
        assertEquals(0, server.exit());
        assertTrue(server.output.toString(), server.output.toString().contains("Server stopped."));
    }
}
