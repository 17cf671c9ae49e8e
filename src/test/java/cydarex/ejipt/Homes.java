package cydarex.ejipt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.rules.ExternalResource;

/** Test helper: server homes under target/, and servers started as the README starts them. */
public final class Homes {

    private Homes() {
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick an unused port. The socket is closed on return, so the
        // server can bind it later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A home with no beans: lib/ejipt.properties, servers/default/deploy and runtime. */
    public static File create(String name, Properties settings) throws IOException {
        File home = _clear(name);
        new File(home, "servers/default/deploy").mkdirs();
        new File(home, "servers/default/runtime").mkdirs();
        new File(home, "lib").mkdirs();
        Properties properties = new Properties();
        // This setting gives the home no beans, unlike a copy of the built home.
        properties.setProperty("ejipt.excludeDefaults", "true");
        return _configure(home, properties, settings);
    }

    /** A copy of the home that mvn package builds and deploys in target/home. */
    public static File copy(String name, Properties settings) throws IOException {
        File home = _clear(name);
        Path from = new File("target/home").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields each directory before its contents, so Files.copy creates every
            // directory before copying files into it. The first path is the root itself, which
            // creates home. Files.copy fails on an existing target, so _clear must run first.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, home.toPath().resolve(from.relativize(path).toString()));
            }
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "lib/ejipt.properties"))) {
            properties.load(in);
        }
        return _configure(home, properties, settings);
    }

    private static File _clear(String name) throws IOException {
        // The path is absolute, so -Dejipt.home does not depend on the server's working directory.
        File home = new File("target/homes/" + name).getAbsoluteFile();
        if (home.exists()) {
            try (Stream<Path> paths = Files.walk(home.toPath())) {
                // Reverse order puts a child before its parent, because a parent's path is a
                // prefix and compares lower. Each directory is then empty when deleted. Failed
                // deletes are ignored.
                paths.map(Path::toFile).sorted((a, b) -> b.compareTo(a)).forEach(File::delete);
            }
        }
        return home;
    }

    private static File _configure(File home, Properties properties, Properties settings) throws IOException {
        properties.setProperty("ejipt.classServer.host", "localhost");
        // Each home gets its own port, so servers of different homes do not collide. port() later
        // reads it back for the client URL.
        properties.setProperty("ejipt.classServer.port", String.valueOf(freePort()));
        // Settings go in last, so they override the port, the host and anything copied.
        properties.putAll(settings);
        try (OutputStream out = new FileOutputStream(new File(home, "lib/ejipt.properties"))) {
            properties.store(out, null);
        }
        return home;
    }

    public static String port(File home) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "lib/ejipt.properties"))) {
            properties.load(in);
        }
        return properties.getProperty("ejipt.classServer.port");
    }

    /** A server in its own JVM on the classes under test: java -Dejipt.home=home cydarex.ejipt.Ejipt args. */
    public static Server start(File home, String... args) throws IOException {
        // This uses the test JVM's own class path instead of the packaged jar.
        return run(System.getProperty("java.class.path"), home, "cydarex.ejipt.Ejipt", args);
    }

    /** The server of home, started as the README starts it, once it runs. */
    public static Server serve(File home) throws IOException {
        Server server = run(home, "cydarex.ejipt.Ejipt");
        server.await("Server running");
        return server;
    }

    /** A tool of the jar that mvn package builds, run as the README runs it. */
    public static Server run(File home, String main, String... args) throws IOException {
        return run("target/ejipt-1.0.jar" + File.pathSeparator + "target/lib/*", home, main, args);
    }

    public static Server run(String classpath, File home, String main, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", classpath, "-Dejipt.home=" + home, main));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so one reader drains everything and
        // output holds both streams.
        return new Server(new ProcessBuilder(command).redirectErrorStream(true).start());
    }

    /** A client context on the server of home, as another JVM gets it. */
    public static Context client(File home) throws Exception {
        return client(home, null, null);
    }

    /** A client context that logs in as principal; its calls run as that user between UserSession begin and end. */
    public static Context client(File home, String principal, String credentials) throws Exception {
        Hashtable<String, String> env = new Hashtable<>();
        if (principal != null) {
            env.put(Context.SECURITY_PRINCIPAL, principal);
            env.put(Context.SECURITY_CREDENTIALS, credentials);
        }
        env.put(Context.INITIAL_CONTEXT_FACTORY, "cydarex.ejipt.ContextFactory");
        env.put(Context.PROVIDER_URL, "http://localhost:" + port(home));
        return new InitialContext(env);
    }

    /** For a test class (a class rule): a copy of the built home, its server running, a client context. */
    public static final class Served extends ExternalResource {
        private final String name;
        private final Properties settings = new Properties();
        public File home;
        public Server server;
        public Context context;

        /** settings: property names and values, in pairs, for the home's lib/ejipt.properties. */
        public Served(String name, String... settings) {
            this.name = name;
            // Names and values come in pairs; an odd count throws on the last name.
            for (int i = 0; i < settings.length; i += 2) {
                this.settings.setProperty(settings[i], settings[i + 1]);
            }
        }

        protected void before() throws Exception {
            // Order matters: the home must exist before the server starts, and the server must run
            // before a client context is made.
            home = copy(name, settings);
            server = serve(home);
            context = client(home);
        }

        protected void after() {
            try {
                // Quitting reads the output to its end, so the error message carries all of it.
                if (server.quit() != 0) {
                    throw new AssertionError("the server did not quit cleanly: " + server.output);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    public static final class Server {
        public final Process process;
        private final BufferedReader out;
        public final StringBuilder output = new StringBuilder();

        Server(Process process) {
            this.process = process;
            this.out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        }

        /** Reads the server's output until text shows, and returns all read so far. */
        public String await(String text) throws IOException {
            return await(text, 0);
        }

        /** Reads the server's output until text shows after the first from characters. */
        public String await(String text, int from) throws IOException {
            int c;
            // The text is checked before each read, so text already read returns at once. Reading
            // one char at a time stops right after the text and leaves the rest for later calls.
            // The end of the stream also ends the loop.
            while (output.indexOf(text, from) < 0 && (c = out.read()) >= 0) {
                output.append((char) c);
            }
            // The stream ended without the text showing.
            if (output.indexOf(text, from) < 0) {
                throw new AssertionError("no '" + text + "' in: " + output);
            }
            return output.toString();
        }

        public void send(String line) throws IOException {
            process.getOutputStream().write((line + "\n").getBytes());
            // The flush makes the server see the line now, not when a buffer fills.
            process.getOutputStream().flush();
        }

        public int quit() throws Exception {
            send("q");
            return exit();
        }

        /** Reads the output to its end and returns the exit code. */
        public int exit() throws Exception {
            int c;
            // The output is read to its end before waitFor, so the process never blocks on a full
            // pipe.
            while ((c = out.read()) >= 0) {
                output.append((char) c);
            }
            return process.waitFor();
        }
    }
}
