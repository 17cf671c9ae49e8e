/*
 * Deploys EJB beans by generating, compiling and packaging their server and client classes. For
 * each configured bean jar it reads the bean properties through one class loader over all jars,
 * then writes Java source for a home object, a remote object and a stub for each. A child deployer
 * collects one jar's sources, server class names and client class names, and they merge into this
 * deployer only when the jar finishes with no counted errors. _errors is counted by this class's
 * own Logger methods, since main installs the deployer as the runtime's logger. The order is
 * fixed: all jars are read, then everything is compiled into _sourceDir, then both jars are
 * written from that output, because _writeJar reads the compiled class files there. Server classes
 * and stubs share one sorted method list and one base id, so stub method i and table entry i both
 * mean id _base + i.
 */
package cydarex.ejipt;

import cydarex.ejipt._ejb._BeanJar;
import cydarex.ejipt._util.RB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Deploys the bean jars of a server. For every bean of the jars that ejipt.ejbJars names in the
 * deploy directory, it writes the home and object classes of the server and their stubs, and puts
 * them in deploy/ejipt_objects.jar (the server's classes) and deploy/ejipt_exports.jar (the
 * stubs, with the interfaces and key classes a client needs). deploy/runtime.properties gets the
 * deploy properties with the jars that were deployed. The default beans of lib/ejipt_ejbeans.jar
 * are deployed with them unless ejipt.excludeDefaults is true. A jar whose beans cannot all be read
 * is reported and left out.
 *
 * Usage: java -Dejipt.home=HOME cydarex.ejipt.Deployer
 */
public final class Deployer implements Logger {

    /**
     * The number of errors logged while the current jar is read.
     */
    private int _errors;

    /**
     * The jar names in ejipt.ejbJars are resolved here, and both output jars and
     * runtime.properties are written here.
     */
    private final File _deployDir = new File(_Runtime._getEjbDir(), "deploy");
    /**
     * A temporary directory holding the generated .java files and the compiler's .class output;
     * each child deployer shares it.
     */
    private final File _sourceDir;
    /**
     * Maps a generated class name to its source text; a later put for the same name replaces the
     * earlier source.
     */
    private final Map _sources = new TreeMap();
    /**
     * Names of classes for ejipt_exports.jar, kept in insertion order without duplicates; _export
     * also uses it as its visited set.
     */
    private final Set _exports = new LinkedHashSet();
    private final Set _objects = new LinkedHashSet();

    private Deployer() throws IOException {
        // Created fresh for each run; it is deleted only at the end of a successful _deploy.
        _sourceDir = Files.createTempDirectory("ejipt").toFile();
    }

    /**
     * Collects what one jar adds, kept only when the whole jar deploys.
     */
    private Deployer(Deployer deployer) {
        // Only the temp directory is shared, while the collections start empty, so a refused jar's
        // entries are dropped with this object.
        _sourceDir = deployer._sourceDir;
    }

    public static void main(String[] args) {
        // This must run before the constructor, whose field initializer asks _Runtime for the ejb
        // directory.
        _Runtime._initForDeploy();
        try {
            Deployer deployer = new Deployer();
            // From here on, errors and exceptions reported through this deployer's log methods
            // raise _errors.
            _Runtime._logger = deployer;
            // The exit status is 0 when deploying and compiling succeed and 1 otherwise, including
            // any thrown exception.
            System.exit(deployer._deploy() ? 0 : 1);
        } catch (Exception e) {
            _Runtime._logException(e);
            System.exit(1);
        }
    }

    /**
     * Deploys every jar that can be read; returns false when the classes fail to compile.
     */
    private boolean _deploy() throws Exception {
        Properties properties = _Runtime._getProperties();
        StringBuffer deployed = new StringBuffer();
        List jars = new ArrayList();
        // A missing property yields no tokens, so only the default jar, if any, is deployed;
        // "a.jar, b.jar" yields deploy/a.jar and deploy/b.jar after trimming.
        String names = properties.getProperty("ejipt.ejbJars", "");
        for (StringTokenizer st = new StringTokenizer(names, ","); st.hasMoreTokens();) {
            jars.add(new File(_deployDir, st.nextToken().trim()));
        }
        // The default beans are deployed too, unless the server leaves them out.
        if (!"true".equalsIgnoreCase(properties.getProperty("ejipt.excludeDefaults"))) {
            // This jar is resolved against the home directory, so the parent check below keeps it
            // out of the written ejipt.ejbJars.
            jars.add(new File(_Runtime._getHomeDir(), "lib/ejipt_ejbeans.jar"));
        }
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = ((File) jars.get(i)).toURI().toURL();
        }
        // A single loader spans every jar, so one jar's interfaces may name classes of another
        // jar. Its identity also tells _export which classes came from the bean jars.
        URLClassLoader loader = new URLClassLoader(urls, Deployer.class.getClassLoader());

        for (Iterator it = jars.iterator(); it.hasNext();) {
            File file = (File) it.next();
            String name = file.getName();
            logMessage(RB.getString(this, "Deployer.deploying", name));
            Deployer jarDeployer = new Deployer(this);
            // The count is reset per jar, so an earlier refused jar does not block later ones.
            _errors = 0;
            try {
                _BeanJar jar = new _BeanJar(file);
                try {
                    Collection beans = jar._getBeanProperties();
                    // A jar with no beans counts as one error and is refused.
                    _errors += beans.isEmpty() ? 1 : 0;
                    // Generation stops at the first counted error. An exception from _generate,
                    // such as a missing class, leaves the loop through the catch below.
                    for (Iterator b = beans.iterator(); _errors == 0 && b.hasNext();) {
                        jarDeployer._generate((Properties) b.next(), loader);
                    }
                } finally {
                    jar.close();
                }
            } catch (Exception e) {
                // After the exception is logged, whether the jar is kept depends only on _errors.
                _Runtime._logException(e);
            }
            if (_errors == 0) {
                // Only jars found in the deploy directory are listed; two good jars a.jar and
                // b.jar give "a.jar,b.jar".
                if (file.getParentFile().equals(_deployDir)) {
                    deployed.append(deployed.length() == 0 ? "" : ",").append(name);
                }
                // The merge happens only on success, so a partly generated jar adds nothing to
                // compile or package.
                _sources.putAll(jarDeployer._sources);
                _exports.addAll(jarDeployer._exports);
                _objects.addAll(jarDeployer._objects);
            } else {
                // Nothing of a refused jar is kept.
                logError(RB.getString(this, "Deployer.refused", name));
            }
        }

        // Compiling runs once for all kept jars. On failure nothing is written and the temporary
        // directory stays.
        if (!_compile(loader)) {
            return false;
        }
        // This runs after compiling because generated classes are read from the compiler output in
        // _sourceDir.
        _writeJar("ejipt_objects.jar", _objects, loader);
        _writeJar("ejipt_exports.jar", _exports, loader);

        Properties runtime = new Properties();
        // Properties.keys enumerates only entries set directly, so defaults of the source
        // properties are not copied.
        for (Enumeration e = properties.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            runtime.put(key, properties.get(key));
        }
        // The deployed list overrides any incoming value and is empty when no deploy-directory jar
        // succeeded.
        runtime.setProperty("ejipt.ejbJars", deployed.toString());
        OutputStream out = new FileOutputStream(new File(_deployDir, "runtime.properties"));
        try {
            runtime.store(out, null);
        } finally {
            out.close();
        }
        _Runtime._deleteRecursive(_sourceDir);
        return true;
    }

    /**
     * Writes the four classes of one bean, and notes the classes a client needs.
     */
    private void _generate(Properties bean, ClassLoader loader) throws Exception {
        // A bean without a state management type is treated as an entity bean.
        boolean entity = bean.getProperty("ejb.stateManagementType") == null;
        Class home = loader.loadClass(bean.getProperty("ejb.homeInterfaceClassName"));
        Class remote = loader.loadClass(bean.getProperty("ejb.remoteInterfaceClassName"));
        // Loading the bean class makes a jar without it fail here, before any source is added.
        loader.loadClass(bean.getProperty("ejb.enterpriseBeanClassName"));
        // The same sorted arrays and bases feed both the server classes and the stubs, which keeps
        // their method ids in step.
        Method[] homeMethods = _sorted(home);
        Method[] remoteMethods = _sorted(remote);
        long homeBase = _base(home, homeMethods);
        long remoteBase = _base(remote, remoteMethods);

        // The empty suffix names the class <Home>Object, which must match the name given to _add
        // below.
        StringBuffer s = _begin(home, entity ? "_EntityHomeObject" : "_SessionHomeObject", "",
            homeBase);
        // The generated constructors only pass their arguments to the superclass constructors.
        s.append("    public ").append(_simpleName(home)).append("Object(java.util.Properties p)")
         .append(" throws Exception { super(p); }\n");
        s.append("    public ").append(_simpleName(home)).append("Object(java.util.Properties p,")
         .append(" Object[] f) throws Exception { super(p, f); }\n");
        _appendMethods(s, home, homeMethods, true);
        _add(home.getName() + "Object", s);

        String object = _simpleName(remote) + "Object";
        s = _begin(remote, entity ? "_EntityObject" : "_SessionObject", "", remoteBase);
        // Entity objects take a home and a key, and session objects take only a home.
        if (entity) {
            s.append("    public ").append(object).append("(cydarex.ejipt._EntityHomeObject h,")
             .append(" Object k) throws java.rmi.RemoteException { super(h, k); }\n");
            s.append("    public ").append(object).append("(cydarex.ejipt._EntityHomeObject h,")
             .append(" Object k, Object[] f) throws java.rmi.RemoteException { super(h, k, f); }\n");
        } else {
            s.append("    public ").append(object).append("(cydarex.ejipt._SessionHomeObject h)")
             .append(" throws java.rmi.RemoteException { super(h); }\n");
            s.append("    public ").append(object).append("(cydarex.ejipt._SessionHomeObject h,")
             .append(" Object[] f) throws java.rmi.RemoteException { super(h, f); }\n");
        }
        _appendMethods(s, remote, remoteMethods, false);
        _add(remote.getName() + "Object", s);

        // The home stub extends _ReferenceableStub, and the remote stub extends _CallableStub.
        _add(home.getName() + "Object_Stub", _stub(home, homeMethods, homeBase, "_ReferenceableStub"));
        _add(remote.getName() + "Object_Stub", _stub(remote, remoteMethods, remoteBase, "_CallableStub"));

        // Server classes go to ejipt_objects.jar and stubs to ejipt_exports.jar.
        _objects.add(home.getName() + "Object");
        _objects.add(remote.getName() + "Object");
        _exports.add(home.getName() + "Object_Stub");
        _exports.add(remote.getName() + "Object_Stub");
        // The interfaces and every bean-jar class they reach are exported for clients.
        _export(home, loader);
        _export(remote, loader);
        String key = bean.getProperty("ejb.primaryKeyClassName");
        // A key class is exported only for an entity bean that names one.
        if (entity && key != null) {
            _export(loader.loadClass(key), loader);
        }
    }

    private void _add(String className, StringBuffer source) {
        _sources.put(className, source.toString());
    }

    /**
     * The public methods of an interface in a fixed order; element i has the method id _base + i.
     */
    private static Method[] _sorted(Class type) {
        // Keying by signature orders the methods by name and then parameter types, independent of
        // getMethods order. Methods with equal signatures, as from two superinterfaces, keep one
        // entry.
        TreeMap methods = new TreeMap();
        Method[] all = type.getMethods();
        for (int i = 0; i < all.length; i++) {
            methods.put(_signature(all[i]), all[i]);
        }
        return (Method[]) methods.values().toArray(new Method[methods.size()]);
    }

    private static String _signature(Method method) {
        // The signature is the name and the Class.getName of each parameter, without return or
        // exception types; get(int, String) gives "get(int,java.lang.String)".
        StringBuffer s = new StringBuffer(method.getName()).append('(');
        Class[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            s.append(i == 0 ? "" : ",").append(types[i].getName());
        }
        return s.append(')').toString();
    }

    /**
     * The first method id of an interface, taken from its name and its methods, so that a stub
     * of another version of the interface falls out of range.
     */
    private static long _base(Class type, Method[] methods) throws Exception {
        // The interface name and then each signature, in sorted order, are hashed, so reordering
        // or changing a method changes the base.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(type.getName().getBytes("UTF-8"));
        for (int i = 0; i < methods.length; i++) {
            digest.update(_signature(methods[i]).getBytes("UTF-8"));
        }
        byte[] hash = digest.digest();
        long base = 0;
        // The first four hash bytes form an unsigned 32-bit value, big-endian, so the base is
        // never negative.
        for (int i = 0; i < 4; i++) {
            base = (base << 8) | (hash[i] & 0xff);
        }
        // Shifting by 16 leaves the low 16 bits for method indexes; bytes 12 34 56 78 give
        // 0x123456780000.
        return base << 16;
    }

    private static String _simpleName(Class type) {
        // This keeps the text after the last dot, or the whole name when there is none; "a.b.Foo"
        // gives "Foo".
        return type.getName().substring(type.getName().lastIndexOf('.') + 1);
    }

    private static StringBuffer _begin(Class type, String superclass, String suffix, long methodBase) {
        StringBuffer s = new StringBuffer();
        // A package line is written only when the class has a package, so the source file matches
        // the dotted key given to _add.
        if (type.getPackage() != null) {
            s.append("package ").append(type.getPackage().getName()).append(";\n\n");
        }
        s.append("public class ").append(_simpleName(type)).append("Object").append(suffix)
         .append(" extends cydarex.ejipt.").append(superclass).append(" implements ")
         .append(type.getName()).append(" {\n\n");
        // The base is emitted as a long literal for the generated code to read as _base.
        s.append("    public static final long _base = ").append(methodBase).append("L;\n\n");
        return s;
    }

    /**
     * The method table of a server class, and the methods of its interface that only a stub
     * serves.
     */
    private static void _appendMethods(StringBuffer s, Class type, Method[] methods, boolean home) {
        String self = _simpleName(type) + "Object";
        s.append("\n    public static cydarex.ejipt._BeanMethod[] _createMethods(java.util.Properties p) {\n")
         .append("        Class c = ").append(self).append(".class;\n")
         .append("        return new cydarex.ejipt._BeanMethod[] {\n");
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            String name = m.getName();
            // Kind 2 is an ordinary method. Home methods not declared by EJBHome become 1 for
            // create, 3 or 4 for finders returning Collection or Enumeration, and 0 for other
            // finders.
            int kind = 2;
            if (home && m.getDeclaringClass() != javax.ejb.EJBHome.class) {
                if (name.startsWith("create")) {
                    kind = 1;
                } else if (name.startsWith("find")) {
                    kind = java.util.Collection.class == m.getReturnType() ? 3
                        : java.util.Enumeration.class == m.getReturnType() ? 4 : 0;
                }
                if (kind != 2) {
                    // Create and find methods are looked up under their bean names, so findByName
                    // becomes ejbFindByName and create becomes ejbCreate.
                    name = "ejb" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                }
            }
            // Entries follow the sorted order, so table index i matches stub method i.
            s.append("            _getMethod(c, \"").append(name).append("\", new String[] {");
            Class[] types = m.getParameterTypes();
            for (int j = 0; j < types.length; j++) {
                s.append(j == 0 ? "\"" : ", \"").append(types[j].getName()).append('"');
            }
            s.append("}, p, ").append(kind).append("),\n");
        }
        s.append("        };\n    }\n");
        for (int i = 0; i < methods.length; i++) {
            Class declaring = methods[i].getDeclaringClass();
            // Methods declared by EJBHome or EJBObject get no body here, while every other
            // interface method gets one that throws RemoteException.
            if (declaring != javax.ejb.EJBHome.class && declaring != javax.ejb.EJBObject.class) {
                // Calls reach the server object through call only.
                _appendHeader(s, methods[i]);
                s.append("        throw new java.rmi.RemoteException();\n    }\n");
            }
        }
        s.append("}\n");
    }

    private static void _appendHeader(StringBuffer s, Method m) {
        // Canonical names make nested and array types valid source, for example
        // java.lang.String[]. Parameters are named a0, a1 and so on.
        s.append("\n    public ").append(m.getReturnType().getCanonicalName()).append(' ')
         .append(m.getName()).append('(');
        Class[] types = m.getParameterTypes();
        for (int j = 0; j < types.length; j++) {
            s.append(j == 0 ? "" : ", ").append(types[j].getCanonicalName()).append(" a").append(j);
        }
        s.append(')');
        // A throws clause is written only when the method declares exceptions.
        Class[] exceptions = m.getExceptionTypes();
        for (int j = 0; j < exceptions.length; j++) {
            s.append(j == 0 ? " throws " : ", ").append(exceptions[j].getCanonicalName());
        }
        s.append(" {\n");
    }

    /**
     * A stub calls method id _base + i of its object for method i of the interface.
     */
    private static StringBuffer _stub(Class type, Method[] methods, long base, String superclass) {
        // The suffix names the class <Name>Object_Stub and gives it the same _base as its server
        // class.
        StringBuffer s = _begin(type, superclass, "_Stub", base);
        String self = _simpleName(type) + "Object_Stub";
        s.append("    public ").append(self).append("() { }\n");
        s.append("    public ").append(self).append("(java.rmi.server.RemoteRef r) { super(r); }\n");
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            _appendHeader(s, m);
            s.append("        try {\n            ");
            Class result = m.getReturnType();
            // A primitive result is cast to its box type and then unboxed on return, so int uses
            // (Integer).
            if (result != void.class) {
                s.append("return (").append(result.isPrimitive()
                    ? _box(result) : result.getCanonicalName()).append(") ");
            }
            // Method i calls id _base + i, with i written as a long literal.
            s.append("_invoke(_base + ").append(i).append("L, new Object[] {");
            for (int j = 0; j < m.getParameterTypes().length; j++) {
                s.append(j == 0 ? " a" : ", a").append(j);
            }
            s.append(" });\n        } catch (java.lang.reflect.InvocationTargetException e) {\n")
             .append("            Throwable t = e.getTargetException();\n");
            // A declared exception from the server is rethrown as its own type, unchecked ones
            // pass through, and anything else is wrapped in UnexpectedException.
            Class[] exceptions = m.getExceptionTypes();
            for (int j = 0; j < exceptions.length; j++) {
                String name = exceptions[j].getCanonicalName();
                s.append("            if (t instanceof ").append(name).append(") throw (")
                 .append(name).append(") t;\n");
            }
            s.append("            if (t instanceof RuntimeException) throw (RuntimeException) t;\n")
             .append("            if (t instanceof Error) throw (Error) t;\n")
             .append("            throw new java.rmi.UnexpectedException(t.toString(), (Exception) t);\n")
             .append("        }\n    }\n");
        }
        return s.append("}\n");
    }

    private static String _box(Class type) {
        // int and char have irregular box names; any other primitive is capitalized under
        // java.lang, so double gives java.lang.Double.
        return type == int.class ? "Integer" : type == char.class ? "Character"
            : "java.lang." + Character.toUpperCase(type.getName().charAt(0)) + type.getName().substring(1);
    }

    /**
     * Notes a class of a bean jar that a client needs, with the classes of the jars that it names
     * in its declaration, its methods and its fields.
     */
    private void _export(Class type, ClassLoader loader) {
        // Array types reduce to their element type, so Foo[][] exports Foo.
        while (type.isArray()) {
            type = type.getComponentType();
        }
        // Recursion stops at classes not defined by the bean-jar loader, such as platform classes
        // and primitives, and at names already added. Marking a class before recursing ends
        // cycles.
        if (type.getClassLoader() != loader || !_exports.add(type.getName())) {
            return;
        }
        List types = new ArrayList();
        // The superclass, interfaces, public method signatures and declared field types are
        // followed; a null superclass, as for an interface, is skipped below.
        types.add(type.getSuperclass());
        types.addAll(java.util.Arrays.asList(type.getInterfaces()));
        Method[] methods = type.getMethods();
        for (int i = 0; i < methods.length; i++) {
            types.add(methods[i].getReturnType());
            types.addAll(java.util.Arrays.asList(methods[i].getParameterTypes()));
            types.addAll(java.util.Arrays.asList(methods[i].getExceptionTypes()));
        }
        Field[] fields = type.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            types.add(fields[i].getType());
        }
        for (Iterator it = types.iterator(); it.hasNext();) {
            Class next = (Class) it.next();
            if (next != null) {
                _export(next, loader);
            }
        }
    }

    private boolean _compile(ClassLoader loader) throws IOException {
        // With nothing generated, compiling is skipped and counts as success.
        if (_sources.isEmpty()) {
            return true;
        }
        List files = new ArrayList();
        for (Iterator it = _sources.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // Each dotted class name becomes a package path under _sourceDir, written as UTF-8.
            File file = new File(_sourceDir, ((String) entry.getKey()).replace('.', '/') + ".java");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ((String) entry.getValue()).getBytes("UTF-8"));
            files.add(file.getPath());
        }
        // The class path is this JVM's class path plus each bean jar, and the cast relies on the
        // loader built in _deploy.
        StringBuffer classpath = new StringBuffer(System.getProperty("java.class.path"));
        URL[] urls = ((URLClassLoader) loader).getURLs();
        for (int i = 0; i < urls.length; i++) {
            classpath.append(File.pathSeparator).append(new File(urls[i].getPath()));
        }
        List options = new ArrayList(java.util.Arrays.asList(new String[] {
            "-nowarn", "-proc:none", "-classpath", classpath.toString(), "-d", _sourceDir.getPath() }));
        options.addAll(files);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // Null streams make the compiler use the standard streams, and a result of 0 means
        // success.
        return compiler.run(null, null, null, (String[]) options.toArray(new String[options.size()])) == 0;
    }

    /**
     * Writes the named classes into a jar of the deploy directory: generated ones from the
     * compiler's output, others from the bean jars.
     */
    private void _writeJar(String name, Collection classes, ClassLoader loader) throws IOException {
        // An existing jar of the same name is overwritten.
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(_deployDir, name)));
        try {
            for (Iterator it = classes.iterator(); it.hasNext();) {
                String entry = ((String) it.next()).replace('.', '/') + ".class";
                File generated = new File(_sourceDir, entry);
                // A generated class is read from the compiler output, and any other class is read
                // as a resource of the bean-jar loader.
                InputStream in = generated.exists() ? Files.newInputStream(generated.toPath())
                    : loader.getResourceAsStream(entry);
                try {
                    jar.putNextEntry(new JarEntry(entry));
                    in.transferTo(jar);
                } finally {
                    in.close();
                }
            }
        } finally {
            jar.close();
        }
    }

    public void logError(String error) {
        // Every reported error counts toward refusing the current jar.
        _errors++;
        System.err.println(RB.getString(this, "Ejipt.error", error));
    }

    public void logException(String desc, Throwable exception) {
        _errors++;
        // Exceptions also count and are recorded through the runtime.
        _Runtime._recordException(desc, exception);
    }

    public void logException(Throwable exception) {
        logException(exception.toString(), exception);
    }

    public void logMessage(String info) {
        // Messages go to standard output and do not count as errors.
        System.out.println(info);
    }

    public void logWarning(String warning) {
        // Warnings are printed but never refuse a jar.
        System.err.println(RB.getString(this, "Ejipt.warning", warning));
    }
}
