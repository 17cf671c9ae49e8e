/*
 * Copies the built home, deletes the deployer's generated files, and adds two jars the deployer
 * must refuse plus an empty env-entry in calculator.jar. It then runs the Deployer as a separate
 * process and checks its output and the regenerated ejipt_objects.jar, ejipt_exports.jar and
 * runtime.properties. The second test starts the Deployer with the home as its working directory
 * and no -Dejipt.home. Each test works on its own home under target/homes, so neither depends on
 * the other.
 */
package cydarex.ejipt;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Test;

/** The deploy tool on a home whose deploy directory holds both descriptor forms and two broken jars. */
public class DeployIT {

    @Test
    public void deploysBothFormsAndRefusesABrokenJar() throws Exception {
        // Homes.copy wipes target/homes/deploy and copies target/home into it, so every run starts
        // from the same built home.
        File home = Homes.copy("deploy", new Properties());
        File deploy = new File(home, "servers/default/deploy");
        for (String generated : new String[] {"ejipt_objects.jar", "ejipt_exports.jar", "runtime.properties"}) {
            // Deleting these makes the later assertions read files written by this run, not ones
            // copied in; Files.delete throws if one is missing, so the built home must hold all
            // three.
            Files.delete(new File(deploy, generated).toPath());
        }
        // The descriptor stops in the middle of ejb-name and is never closed, so the XML cannot be
        // parsed.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(deploy, "broken.jar")))) {
            jar.putNextEntry(new JarEntry("META-INF/ejb-jar.xml"));
            jar.write("<ejb-jar><enterprise-beans><session><ejb-name>Broken".getBytes());
        }
        // a descriptor that names a bean class no jar holds
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(deploy, "beanless.jar")))) {
            jar.putNextEntry(new JarEntry("META-INF/ejb-jar.xml"));
            jar.write(("<ejb-jar><enterprise-beans><session><ejb-name>Beanless</ejb-name><home>examples.CalculatorHome</home>"
                + "<remote>examples.Calculator</remote><ejb-class>examples.BeanlessBean</ejb-class>"
                + "<session-type>Stateless</session-type></session></enterprise-beans></ejb-jar>").getBytes());
        }
        // the calculator gets an env-entry whose value is empty, and is deployed all the same
        try (FileSystem jar = FileSystems.newFileSystem(new File(deploy, "calculator.jar").toPath())) {
            // The zip file system writes the changed descriptor back into calculator.jar when the
            // try closes it. The replace acts on every closing transaction-type tag in the
            // descriptor.
            Path xml = jar.getPath("META-INF/ejb-jar.xml");
            Files.writeString(xml, Files.readString(xml).replace("</transaction-type>", "</transaction-type><env-entry>"
                + "<env-entry-name>note</env-entry-name><env-entry-type>java.lang.String</env-entry-type>"
                + "<env-entry-value></env-entry-value></env-entry>"));
        }
        // The later check that runtime.properties reads calculator.jar,counter.jar shows the two
        // refused jars dropped, the listed order kept and the spaces after the commas gone.
        Files.write(new File(deploy, "deploy.properties").toPath(),
            "ejipt.ejbJars=calculator.jar, broken.jar, beanless.jar, counter.jar\n".getBytes());

        Homes.Server deployer = Homes.run(home, "cydarex.ejipt.Deployer");
        // exit reads the output to its end before waiting, so the message holds everything
        // printed; the tool exits with 0 even though it refused two jars.
        assertEquals(deployer.output.toString(), 0, deployer.exit());
        assertTrue(deployer.output.toString(), deployer.output.indexOf("broken.jar is not deployed") >= 0);
        assertTrue(deployer.output.toString(), deployer.output.indexOf("beanless.jar is not deployed") >= 0);

        try (JarFile objects = new JarFile(new File(deploy, "ejipt_objects.jar"))) {
            for (String name : new String[] {"CalculatorHomeObject", "CalculatorObject", "CounterHomeObject", "CounterObject"}) {
                assertNotNull(name, objects.getEntry("examples/" + name + ".class"));
            }
            // and those of the default beans
            assertNotNull(objects.getEntry("cydarex/ejipt/_jms/_ConnectorHomeObject.class"));
            // With the four examples classes and the connector home object already found, a size
            // of 6 leaves room for exactly one more entry.
            assertEquals(6, objects.size());
        }
        try (JarFile exports = new JarFile(new File(deploy, "ejipt_exports.jar"))) {
            for (String name : new String[] {"CalculatorHomeObject_Stub", "CalculatorObject_Stub", "CalculatorHome",
                                             "Calculator", "CounterHomeObject_Stub", "CounterObject_Stub", "CounterHome", "Counter"}) {
                assertNotNull(name, exports.getEntry("examples/" + name + ".class"));
            }
            // The exports hold the stubs and interfaces a client needs, not the bean class itself.
            assertNull(exports.getEntry("examples/CounterBean.class"));
        }
        Properties runtime = new Properties();
        try (FileInputStream in = new FileInputStream(new File(deploy, "runtime.properties"))) {
            runtime.load(in);
        }
        assertEquals("calculator.jar,counter.jar", runtime.getProperty("ejipt.ejbJars"));
    }

    /** Run in its home without ejipt.home, the tool reads the XML descriptor through the home's DTD mapping. */
    @Test
    public void deploysInItsHomeWithoutTheHomeProperty() throws Exception {
        File home = Homes.copy("deploy-here", new Properties());
        // The command is built here instead of with Homes.run, which would add -Dejipt.home. The
        // class path is absolute because directory(home) moves the working directory, and the tool
        // has to find its home from there.
        Homes.Server deployer = new Homes.Server(new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java")
            .getPath(), "-cp", new File("target/ejipt-1.0.jar").getAbsolutePath() + File.pathSeparator
            + new File("target/lib").getAbsolutePath() + "/*", "cydarex.ejipt.Deployer")
            .directory(home).redirectErrorStream(true).start());
        assertEquals(0, deployer.exit());
        // Any "not deployed" in the output fails the test, so every jar the copied home lists must
        // deploy.
        assertFalse(deployer.output.toString(), deployer.output.indexOf("not deployed") >= 0);
    }
}
