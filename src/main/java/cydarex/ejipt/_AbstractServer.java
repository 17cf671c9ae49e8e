/*
 * Base class for this runtime's RMI servers, which run either exported locally or under RMI
 * activation. An activated server ties its life to an instance file under the runtime directory:
 * the activation data carries a timestamp, and the server keeps running only while the file's
 * last-modified time equals it. The activating constructor checks this and records the activation
 * id in the file, _export then exports the object and starts the monitor thread, and the monitor
 * polls the file until the times differ, then unexports, stops and exits. Static helpers fill in
 * the class server host and port properties.
 */
package cydarex.ejipt;

import cydarex.ejipt._util.RB;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import rmi.activation.Activatable;
import rmi.activation.ActivationID;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

public abstract class _AbstractServer extends RemoteServer implements _RemoteServer,
                                                                   _Constants {

  // initialize runtime
  static {
    // Runs once, when the class is initialized, before any server is constructed.
    _Runtime._initForRuntime();
  }

  /**
   * Creates an abstract RemoteServer for use by non-activated servers.
   */
  _AbstractServer(String instance) {
    // A null id marks a non-activated server; _export, _quit, _start and _unexport all branch on
    // it.
    _id = null;
    _file = new File(_Runtime._getEjbDir(),
      "runtime" + File.separator + instance + ".id");
  }

  /**
   * Creates an abstract RemoteServer for use by activated servers.
   */
  _AbstractServer(ActivationID id, MarshalledObject data, String instance) {
    _id = id;
    _file = new File(_Runtime._getEjbDir(),
      "runtime" + File.separator + instance + ".id");
    // Yields -1 when the activation data cannot be read as a Long.
    _time = _getTime(data);
    // keep running only if timestamp matches server instance file
    if (_time == _file.lastModified()) {
      try {
        // write the activation id if the instance file is still empty
        if (_file.length() == 0) {
          ObjectOutputStream out = new ObjectOutputStream(
                                    new BufferedOutputStream(
                                    new FileOutputStream(_file)));
          try {
            out.writeObject(_id);
          }
          finally {
            out.close();
          }
          // Writing the id changes the file's modified time; restoring it to _time keeps the
          // monitor and _start from seeing a mismatch and shutting the server down.
          _file.setLastModified(_time);
        }
        return;
      }
      catch (Exception exc) {
        _Runtime._logException(exc);
      }
    }
    // Reached on a timestamp mismatch or a failed write; for an activated server _quit unregisters
    // it and exits the JVM.
    _quit();
  }

  /**
   * Created by the field initializer before either constructor body runs, but started only by
   * _export for activated servers.
   */
  public final Thread _monitor = new _Monitor(this);

  public void _export(int port) throws RemoteException {
    // if RemoteServer is non-activated then simply export locally
    if (_id == null) {
      ref = ((RemoteObject)UnicastRemoteObject.exportObject(
        this, port)).getRef();
    }
    // else if RemoteServer is activated then export reference and start its monitor
    else {
      try {
        // export only while the instance file's timestamp still matches
        if (_time == _file.lastModified()) {
          ref = ((RemoteObject)Activatable.exportObject(
            this, _id, port)).getRef();
        }
      }
      finally {
        // Started even when export was skipped or threw, so a stale instance file still leads the
        // monitor to unexport, stop and exit.
        _monitor.start();
      }
    }
  }

  private static String _getHost(Properties data) {
    String host = data.getProperty("ejipt.classServer.host");
    try {
      // "defaultAddress" in any case resolves to the local IP address text, an absent property to
      // the local host name, and any other value is kept as given.
      if ("defaultAddress".equalsIgnoreCase(host)) {
        host = InetAddress.getLocalHost().getHostAddress();
      }
      else if (host == null) {
        host = InetAddress.getLocalHost().getHostName();
      }
    }
    catch (Exception exc) {
      throw _Runtime._createException(exc);
    }
    return host;
  }

  private static String _getPort(Properties data) {
    String port = data.getProperty("ejipt.classServer.port");
    if (port == null) {
      _Runtime._logWarning(RB.getString(_AbstractServer.class,
        "_AbstractServer.noPortSpecified", "ejipt.classServer.port"));
      // A missing port gets a warning and this default; a non-numeric value fails parseInt and is
      // rethrown via _createException, though on success the string itself is returned.
      port = "2323";
    }
    try {
      Integer.parseInt(port);
    }
    catch (Exception exc) {
      throw _Runtime._createException(exc);
    }
    return port;
  }

  private long _getTime(MarshalledObject data) {
    try {
      return ((Long)data.get()).longValue();
    }
    catch (Exception exc) {
      return -1;
    }
  }

  public void _reload() throws RemoteException {
  }

  public final long _runGC() throws RemoteException {
    Runtime runtime = Runtime.getRuntime();
    long usedBefore = runtime.totalMemory() - runtime.freeMemory();

    runtime.gc();
    // Bytes freed by this collection: the used memory (total less free) before less the used
    // memory after. For example, 30 MB used before and 10 MB after returns 20 MB.
    return usedBefore - (runtime.totalMemory() - runtime.freeMemory());
  }

  public final long[] _getMemory() throws RemoteException {
    Runtime runtime = Runtime.getRuntime();
    // Index 0 is free bytes and index 1 total bytes; used memory is their difference.
    return new long[] { runtime.freeMemory(), runtime.totalMemory() };
  }

  public final void _ping() throws RemoteException {
  }

  static Properties _prepareProperties(Properties properties) {
    // set server port and host
    properties.setProperty("ejipt.classServer.host", _getHost(properties));
    properties.setProperty("ejipt.classServer.port", _getPort(properties));
    return properties;
  }

  protected final void _quit() {
    // Non-activated servers are left running; only activated ones unregister, ignoring errors, and
    // exit.
    if (_id != null) {
      try {
        Activatable.unregister(_id);
      }
      catch (Exception exc) { }
      System.exit(0);
    }
  }

  public void _start() {
    if (_id != null && _time != _file.lastModified()) {
      _quit();
    }
    _Runtime._logMessage(RB.getString(
      this, "_AbstractServer.starting"));
  }

  public void _stop() {
    _Runtime._logMessage(RB.getString(this, "_AbstractServer.stopped"));
  }

  public void _unexport() {
    try {
      ref = null;
      if (_id == null) {
        UnicastRemoteObject.unexportObject(this, true);
      }
      else {
        Activatable.unexportObject(this, true);
      }
    }
    catch (Exception exc) { }
  }

  private void writeObject(ObjectOutputStream oos) throws IOException {
    // Any attempt to serialize the server object fails here.
    throw new NotSerializableException();
  }

  private static final class _Monitor extends Thread {

    _Monitor(_AbstractServer server) {
      _server = server;
      // One step above the creating thread's priority, and a daemon so it does not by itself keep
      // the JVM alive.
      setPriority(getPriority() + 1);
      setDaemon(true);
    }

    public void run() {
      // while time stamps match wait
      while (_server._time == _server._file.lastModified()) {
        try {
          sleep(1000);
        }
        catch (Exception exc) {
        }
      }
      _server._unexport();
      _server._stop();
      _server._quit();
    }

    private final _AbstractServer _server;
  }

  final File _file;

  final ActivationID _id;
  /**
   * Public and mutable; changing it, or touching the instance file, makes the monitor shut the
   * server down.
   */
  public long _time = -1;

}
