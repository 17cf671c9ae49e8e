/*
 * Small HTTP server on a configured port, 2323 by default, that serves serialized stubs and a jar
 * of exported classes; it is also exported as an RMI object. A daemon accept loop passes each
 * socket to a worker thread. Workers come from a LIFO pool when ejipt.classServer.threadCount is
 * positive, or are created new otherwise, and return to the pool until it is full. If the server
 * fails a ping, it is reactivated from the activation id stored in the runtime directory. _start
 * must run before serving, and _stop waits for requests in flight.
 */
package cydarex.ejipt;

import cydarex.ejipt._util.RB;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import rmi.activation.ActivationID;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class _ClassServer
      extends _AbstractServer
      implements Runnable, _Constants {

   /**
    * Accept-loop thread that runs this object's run method; _start starts it.
    */
   public final Thread _thread = new Thread(this);

   public _RemoteServer _server;

   private final File _exportsJar =
      new File(_Runtime._getEjbDir(), "runtime/ejipt_exports.jar");
   /**
    * Pool size; zero or less disables pooling, so every connection gets a new thread.
    */
   private final int _threadCount =
      _Runtime._getParameter(_Runtime._getProperties(),
      null, "ejipt.classServer.threadCount");
   private final LinkedList _freeThreads =
      (_threadCount > 0) ? new LinkedList() : null;
   /**
    * Bound during construction; a bad port value or a failed bind becomes a runtime exception from
    * the constructor.
    */
   private final ServerSocket _socket = _getServerSocket();

   private ActivationID _serverId;
   private byte[] _referenceBytes;
   private byte[] _compatibleBytes;
   private byte[] _exportsBytes;

   private boolean _isClosed;
   /**
    * Counts requests handed to workers and not yet finished; _stop waits for it to reach zero.
    */
   private final AtomicInteger _count = new AtomicInteger();

   protected _ClassServer(_RemoteServer server) {
      super("server");
      _server = server;
   }

   public void _export(int port) throws RemoteException {
      RemoteObject remoteObject =
         (RemoteObject) UnicastRemoteObject.exportObject(this, port);
      ref = remoteObject.getRef();
      super._monitor.start();
   }

   final byte[] _getBytes(String fileName) {
      // Strips a trailing nine-character " HTTP/1.x", e.g. "reference HTTP/1.0" becomes
      // "reference"; a line with no version is used as is.
      if (fileName.endsWith(" HTTP/1.0")
            || fileName.endsWith(" HTTP/1.1")) {
         fileName = fileName.substring(0, fileName.length() - 9);
      }
      if ("reference".equals(fileName)) {
         return _getReferenceBytes(true);
      } else if ("runtime/ejipt_exports.jar".equals(fileName)) {
         // Loaded in _start; it is null if the jar could not be read, which yields a 404.
         return _exportsBytes;
      } else if ("proxy".equals(fileName)) {
         return _getReferenceBytes(false);
      }
      _Runtime._logWarning(
         RB.getString(this, "_ClassServer.notFound", fileName));
      return null;
   }

   private synchronized byte[] _getReferenceBytes(boolean reference) {
      try {
         try {
            // A failed ping is treated as a lost server: it is reactivated through its activation
            // id, read once from runtime/ejipt.id and then cached.
            _server._ping();
         } catch (Exception e) {
            if (_serverId == null) {
               File serverIdFile =
                  new File(_Runtime._getEjbDir(), "runtime" + File.separator
                  + "ejipt.id");
               ObjectInputStream inp = new ObjectInputStream(
                  new BufferedInputStream(new FileInputStream(serverIdFile)));
               try {
                  _serverId = (ActivationID) inp.readObject();
               } finally {
                  inp.close();
               }
            }
            _server = (_RemoteServer) _serverId.activate(true);
         }
         // "reference" always gets the server's stub; "proxy" gets it only when the server is an
         // _AbstractServer, otherwise this object's stub. Both byte arrays are cached.
         if (reference ||_server instanceof _AbstractServer) {
            if (_referenceBytes == null) {
               ByteArrayOutputStream stream = new ByteArrayOutputStream();
               new ObjectOutputStream(stream).writeObject(
                  RemoteObject.toStub(_server));
               _referenceBytes = stream.toByteArray();
            }
            return _referenceBytes;
         }
         if (_compatibleBytes == null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            new ObjectOutputStream(stream).writeObject(
               RemoteObject.toStub(this));
            _compatibleBytes = stream.toByteArray();
         }
         return _compatibleBytes;
      } catch (Exception e) {
         // On any failure the cached id and bytes are cleared, so the next request retries from
         // scratch, and the caller answers 404.
         _Runtime._logException(e);
         _serverId = null;
         _referenceBytes = null;
         _compatibleBytes = null;
      }
      return null;
   }

   private ServerSocket _getServerSocket() {
      try {
         return new ServerSocket(
            Integer.parseInt(_Runtime._getProperties().getProperty(
            "ejipt.classServer.port", "2323")));
      } catch (Exception e) {
         throw _Runtime._createException(e);
      }
   }

   private byte[] _readBytes(File file) {
      try {
         DataInputStream input = new DataInputStream(new FileInputStream(file));
         byte[] bytes = new byte[(int) file.length()];
         try {
            input.readFully(bytes);
         } finally {
            input.close();
         }
         return bytes;
      } catch (Exception e) {
      }
      return null;
   }

   final boolean _recycle(_ServerThread thread) {
      // Every finished request decrements the count, pooled or not. A false result tells the
      // worker to exit, which happens when pooling is off or the pool already holds threadCount
      // threads.
      _count.decrementAndGet();
      if (_freeThreads != null) {
         synchronized (_freeThreads) {
            if (_freeThreads.size() < _threadCount) {
               _freeThreads.addFirst(thread);
               return true;
            }
         }
      }
      return false;
   }

   public void _start() {
      if (_freeThreads != null) {
         for (int i = 0; i < _threadCount; i++) {
            // Pre-starts the pool; each worker starts itself and waits for a socket.
            _freeThreads.addFirst(new _ServerThread(this));
         }
      }
      _exportsBytes = _readBytes(_exportsJar);
      _isClosed = false;
      _thread.setDaemon(true);
      _thread.start();
   }

   public void _stop() {
      _isClosed = true;
      try {
         // Closing the socket makes accept throw, and the loop then sees _isClosed and returns.
         _thread.interrupt();
         _socket.close();
      } catch (Exception e) {
      }
      // Polls once a second until every dispatched request has recycled its worker.
      while (_count.get() > 0) {
         try {
            // wait for pending threads
            Thread.sleep(1000);
         } catch (Exception e) {
         }
      }
   }

   public void _unexport() {
      try {
         UnicastRemoteObject.unexportObject(this, true);
         ref = null;
      } catch (Exception e) {
      }
   }

   public void run() {
      for (;;) {
         try {
            Socket socket = _socket.accept();
            _ServerThread thread;
            // last-in-first-out strategy
            if (_freeThreads == null) {
               thread = new _ServerThread(this);
            } else {
               synchronized (_freeThreads) {
                  if (_freeThreads.isEmpty()) {
                     thread = new _ServerThread(this);
                  } else {
                     thread = (_ServerThread) _freeThreads.removeFirst();
                  }
               }
            }
            thread._setSocket(socket);
            _count.incrementAndGet();
         } catch (Exception e) {
            // After _stop, the accept failure ends the loop; other errors are logged and accepting
            // continues.
            if (_isClosed) {
               return;
            }
            _Runtime._logException(e);
         }
      }
   }

   private final static class _ServerThread extends Thread {

      private final _ClassServer classServer;
      private Socket _socket;

      _ServerThread(_ClassServer classServer) {
         this.classServer = classServer;
         setDaemon(true);
         start();
      }

      private void _handleRequest() {
         try {
            BufferedReader input = new BufferedReader(
               new InputStreamReader(_socket.getInputStream()));
            DataOutputStream output =
               new DataOutputStream(_socket.getOutputStream());
            try {
               String line = input.readLine();
               if (line != null) {
                  if (line.startsWith("GET /")) {
                     // substring(5) drops "GET /", leaving the name plus version for _getBytes.
                     byte[] bytes = classServer._getBytes(line.substring(5));
                     if (bytes != null) {
                        output.writeBytes("HTTP/1.0 200 OK\r\n");
                        output.writeBytes(
                           "Content-Length: " + bytes.length + "\r\n");
                        output.writeBytes("Content-Type: application/java\r\n\r\n");
                        output.write(bytes);
                     } else {
                        // Any null result, whether from an unknown name or a failed load, gives
                        // 404.
                        output.writeBytes("HTTP/1.0 404 Not found \r\n");
                        output.writeBytes("Content-Type: text/html\r\n\r\n");
                        output.writeBytes("File not found\r\n\r\n");
                     }
                  } else {
                     output.writeBytes("HTTP/1.0 400 Bad Request \r\n");
                     output.writeBytes("Content-Type: text/html\r\n\r\n");
                     output.writeBytes("Bad request\r\n\r\n");
                  }
                  output.flush();
               }
            } finally {
               output.close();
               input.close();
            }
         } catch (Exception e) {
            _Runtime._logException(e);
         } finally {
            try {
               _socket.close();
            } catch (IOException e) {
            }
            // Cleared so the run loop waits for the next socket.
            _socket = null;
         }
      }

      synchronized void _setSocket(Socket socket) {
         _socket = socket;
         // Wakes the worker waiting in run; the method is synchronized on the worker, as notify
         // requires.
         notify();
      }

      /**
       * The worker holds its own monitor while it runs, and wait releases it so _setSocket can
       * enter. It handles one socket per pass and ends once _recycle returns false.
       */
      public synchronized void run() {
         for (;;) {
            try {
               do {
                  if (_socket == null) {
                     // The null check covers a socket set before the worker reached wait, as with
                     // a thread created in the accept loop.
                     wait();
                  }
                  _handleRequest();
               } while (classServer._recycle(this));
               return;
            } catch (InterruptedException e) {
               // An interrupted wait is logged, and the outer loop goes back to waiting.
               _Runtime._logException(e);
            }
         }
      }

   }

}
