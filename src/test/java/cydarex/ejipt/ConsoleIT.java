/*
 * Drives a server process through its console and checks the output, the HTTP class server, the
 * _RemoteServer administration calls and bean reload. The main test runs in one order: console
 * commands, the class server and remote calls, two reloads of a recompiled bean, stop and restart,
 * quit, then a -restart launch. Each step relies on the state left by the step before it. The
 * second test closes the console input and measures CPU time.
 */
package cydarex.ejipt;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.time.Duration;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.Test;

import examples.Calculator;
import examples.CalculatorHome;

/** The console commands, the class server, remote administration and reload. */
public class ConsoleIT {

    File home;
    Homes.Server server;

    /**
     * Taking the output length before sending means await matches only text produced after this
     * command, and the return value is just that text.
     */
    String command(String line, String answer) throws Exception {
        int from = server.output.length();
        server.send(line);
        server.await(answer, from);
        return server.output.substring(from);
    }

    byte[] get(String path) throws Exception {
        // An HTTP 404 from the class server surfaces here as FileNotFoundException.
        try (InputStream in = new URL("http://localhost:" + Homes.port(home) + path).openStream()) {
            return in.readAllBytes();
        }
    }

    int add(int a, int b) throws Exception {
        // Each call looks the home up again and creates a new bean, so it sees whichever bean
        // class the server has loaded at that moment.
        return ((CalculatorHome) Homes.client(home).lookup("Calculator")).create().add(a, b);
    }

    /** A CalculatorBean whose add is off by offset, compiled into runtime/classes. */
    void changeCalculator(int offset) throws Exception {
        File source = new File(home, "CalculatorBean.java");
        Files.writeString(source.toPath(), "package examples; public class CalculatorBean implements javax.ejb.SessionBean {"
            + " public void ejbCreate() {} public int add(int a, int b) { return a + b + " + offset + "; }"
            + " public double average(double[] values) { return 0; } public void ejbRemove() {}"
            + " public void setSessionContext(javax.ejb.SessionContext c) {} public void ejbActivate() {}"
            + " public void ejbPassivate() {} }");
        // Compiles against the test's own classpath into runtime/classes; 0 means the compile
        // succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
            System.getProperty("java.class.path"), "-d", new File(home, "servers/default/runtime/classes").getPath(),
            source.getPath()));
    }

    @Test
    public void consoleCommandsClassServerAdministrationAndReload() throws Exception {
        Properties settings = new Properties();
        int serverPort = Homes.freePort();
        settings.setProperty("ejipt.serverPort", String.valueOf(serverPort));
        home = Homes.copy("console", settings);
        server = Homes.serve(home);
        // The prompt shows that the console is ready to read commands.
        server.await(">");

        assertTrue(command("h", "q[uit]:").contains("m[emory]:      Show the free and total memory."));
        assertTrue(command("v", "1.0").contains("ejipt 1.0"));
        assertTrue(command("m", "KB of").contains("Free memory:"));
        // No minus sign in the reply means the reported freed amount is not negative.
        assertFalse(command("g", "KB freed.").contains("-"));
        command("", ">");
        command("x", "Invalid command 'x'");

        // the class server: the server's stub, the client jar, and nothing else
        _RemoteServer remote = (_RemoteServer) new ObjectInputStream(new java.io.ByteArrayInputStream(get("/reference")))
            .readObject();
        // The stub must name the port set in the settings.
        assertTrue(remote.toString(), remote.toString().contains("localhost:" + serverPort));
        assertArrayEquals(Files.readAllBytes(new File(home, "servers/default/runtime/ejipt_exports.jar").toPath()),
            get("/runtime/ejipt_exports.jar"));
        // Only the reference and the exports jar are served, so any other path must fail.
        try {
            get("/lib/ejipt.properties");
            fail("the class server served another file");
        } catch (FileNotFoundException expected) {
        }
        remote._ping();
        long[] memory = remote._getMemory();
        // The first value must be positive and not above the second.
        assertTrue(memory[0] > 0 && memory[1] >= memory[0]);
        assertTrue(remote._runGC() >= 0);

        // The shipped bean gives 2 + 3 = 5; after l the +100 class gives 105, and after _reload
        // the +200 class gives 205.
        assertEquals(5, add(2, 3));
        changeCalculator(100);
        command("l", ">");
        assertEquals(105, add(2, 3));
        changeCalculator(200);
        remote._reload();
        assertEquals(205, add(2, 3));

        command("s", "Server stopped.");
        // Once stopped, the old stub's calls must fail with RemoteException.
        try {
            remote._ping();
            fail("a stopped server answered");
        } catch (RemoteException expected) {
        }
        command("s", "The server is already stopped.");
        command("r", "The server is running.");
        // After the restart the stub is fetched again, and the +200 bean still gives 205.
        remote = (_RemoteServer) new ObjectInputStream(new java.io.ByteArrayInputStream(get("/reference"))).readObject();
        assertTrue(remote.toString(), remote.toString().contains("localhost:" + serverPort));
        assertEquals(205, add(2, 3));
        command("r", "The server is running.");
        assertEquals(0, server.quit());

        // -restart keeps what runtime/ holds: the deploy directory is not copied again
        Files.delete(new File(home, "servers/default/deploy/ejipt_objects.jar").toPath());
        // With the deploy jar deleted, only what runtime/ holds can supply the beans.
        server = Homes.run(home, "cydarex.ejipt.Ejipt", "-restart");
        server.await("Server running");
        assertEquals(5, add(2, 3));
        assertFalse(server.output.toString(), server.output.toString().contains("Unable to install"));
        assertEquals(0, server.quit());
    }

    /** When its input ends, the console stops reading without spinning, and the server serves on. */
    @Test
    public void theServerServesOnWhenTheConsoleInputEnds() throws Exception {
        home = Homes.create("console-eof", new Properties());
        server = Homes.serve(home);
        // Closing the process's standard input gives the console end of input.
        server.process.getOutputStream().close();
        Thread.sleep(500);
        // CPU time is sampled after a settling pause and again two seconds later; less than a
        // second used means the console did not spin.
        Duration before = server.process.info().totalCpuDuration().get();
        Thread.sleep(2000);
        Duration used = server.process.info().totalCpuDuration().get().minus(before);
        assertTrue(used.toString(), used.toMillis() < 1000);
        // The server still answers lookups after its console input has ended.
        assertTrue(Homes.client(home).lookup("UserSession") instanceof UserSession);
        server.process.destroy();
    }
}
