package cydarex.ejipt;

import cydarex.ejipt._util.RB;

import java.io.InputStreamReader;
import java.rmi.RemoteException;

/**
 * This is a class for the usage of the runtime from a console.
 * The runtime is started and then controlled by single-letter
 * commands read from standard input.
 *
 */
final class _Standalone extends Ejipt {

  /**
   * True from a successful start and export until the next stop. It decides whether 'q' and 's'
   * tear the runtime down and whether log calls reprint the prompt.
   */
  private boolean _running;

  /**
   * Creates an instance of this class.
   *
   * @exception
   * 	Thrown when an instance of the <code>Ejipt</code> class
   * 	cannot be created.
   * @see Ejipt#Ejipt(boolean)
   */
  _Standalone() throws Exception { super(true); }
  
  /**
   * Reports the memory the collection freed, as _runGC measures it, in units of 1000 bytes, not
   * 1024. For example, 9,000,000 bytes used before and 5,000,000 after prints 4000.
   */
  private void _gc() throws RemoteException {
    System.out.print(RB.getString(this, "_Standalone.runningGC"));
    System.out.println(RB.getString(this, "_Standalone.memoryFreed", new Long(_runGC() / 1000L)));
  }

  private void _help() {
    System.out.println(new StringBuffer("h[elp]:        ").append(RB.getString(this, "_Standalone.help")).toString());
    System.out.println(new StringBuffer("v[ersion]:     ").append(RB.getString(this, "_Standalone.version")).toString());
    System.out.println(new StringBuffer("m[emory]:      ").append(RB.getString(this, "_Standalone.showMemory")).toString());
    System.out.println(new StringBuffer("g[c]:          ").append(RB.getString(this, "_Standalone.gc")).toString());
    System.out.println(new StringBuffer("l[oad]:        ").append(RB.getString(this, "_Standalone.load")).toString());
    System.out.println(new StringBuffer("s[top]:        ").append(RB.getString(this, "_Standalone.stop")).toString());
    System.out.println(new StringBuffer("r[estart]:     ").append(RB.getString(this, "_Standalone.restart")).toString());
    System.out.println(new StringBuffer("q[uit]:        ").append(RB.getString(this, "_Standalone.quit")).toString());
  }

  private void _memory() {

    Runtime _runtime = Runtime.getRuntime();

    System.out.println(
      RB.getString(
        this,
        "_Standalone.memory",
        new Long(_runtime.freeMemory() / 1000L),
        new Long(_runtime.totalMemory() / 1000L)
      )
    );
  }

  /**
   * The command loop always prompts. Log calls pass false, so while the runtime is stopped their
   * output leaves no stray prompt behind.
   */
  private void _printPrompt(boolean _standalonePrompt) {
    if (_standalonePrompt || _running) {
      System.out.print(">");
      System.out.flush();
    }
  }

  /**
   * Runs the runtime and processes console commands until
   * the quit ('q') command is issued or the input ends; the runtime
   * runs on until the VM terminates.
   * 
   * @exception
   * 	Propagates an <code>Exception</code> which may be thrown when
   * 	calling <code>Ejipt.start</code> to run the runtime or
   * 	<code>Ejipt.export</code> to export the runtime's local
   * 	distributed objects or <code>Ejipt.reload</code> to reload
   *    the beans.
   * @see Ejipt#export(int)
   * @see Ejipt#start()
   * @see Ejipt#reload()
   */
  void _run() throws Exception {
    
    // Export follows start. A missing ejipt.serverPort means port 0, and a non-numeric value makes
    // parseInt throw out of this method before the loop begins.
    start();
    export(
      Integer.parseInt(
        _Runtime._getProperties().getProperty(
          "ejipt.serverPort",
          "0"
        )
      )
    );
    _running = true;

    System.out.println(RB.getString(this, "_Standalone.run"));
    InputStreamReader _reader = new InputStreamReader(System.in);
    loop: while (true) {
      _printPrompt(true);
      int _char = _reader.read();
      // only the first character of a line is the command; skip the rest
      for (int _next = _char; _next != '\n' && _next != -1; _next = _reader.read());
      // The cases are ASCII codes: 10 newline (an empty line just reprompts), 103 g, 104 h, 108 l,
      // 109 m, 113 q, 114 r, 115 s, 118 v. At the end of the input (-1) the console stops reading
      // and the runtime keeps running.
      switch (_char) {
        case -1 :
          return;
        case 10 :
          continue loop;
        case 103 :
          _gc();
          continue loop;
        case 104 :
          _help();
          continue loop;
        case 108 :
          reload();
          continue loop;
        case 109 :
          _memory();
          continue loop;
        case 113 :
          // Teardown reverses startup. The flag is cleared first, so log output during shutdown
          // prints no prompt; then unexport, then stop.
          if (_running) {
            _running = false;
            unexport();
            stop();
          }
          // The VM exits whether or not the runtime was running; the continue after it is never
          // reached.
          System.exit(0);
          continue loop;
        case 114 :
          if (_running)
            System.out.println(
              RB.getString(this, "_Standalone.running")
            );
          else {
            start();
            export(Integer.parseInt(_Runtime._getProperties().getProperty("ejipt.serverPort", "0")));
            _running = true;
            System.out.println(
              RB.getString(this, "_Standalone.running")
            );
          }
          continue loop;
        case 115 :
          if (_running) {
            _running = false;
            unexport();
            stop();
          } else
            System.out.println(
              RB.getString(this, "_Standalone.stopped")
            );
          continue loop;
        case 118 :
          _version();
          continue loop;
        default :
          System.out.println(RB.getString(this, "_Standalone.invalid", new Character((char)_char)));
          continue loop;
      }
    }
  }

  private void _version() {

    Package _package = getClass().getPackage();

    System.out.println(
      new StringBuffer().append(_package.getImplementationTitle()).append(" ").append(
        _package.getImplementationVersion()
      ).toString()
    );
  }

  /**
   * The log methods lock this instance, so concurrent messages and the prompts that follow them
   * are not interleaved with each other.
   */
  public synchronized void logError(String _message) {
    System.err.println(RB.getString(this, "_Standalone.error", _message));
    _printPrompt(false);
  }

  public synchronized void logException(String _message, Throwable _e) {
    _Runtime._recordException(_message, _e);
    _printPrompt(false);
  }

  public synchronized void logException(Throwable _e) {
    _Runtime._recordException(_e.toString(), _e);
    _printPrompt(false);
  }

  public synchronized void logMessage(String _message) {
    System.out.println(_message);
    _printPrompt(false);
  }

  public synchronized void logWarning(String _message) {
    System.err.println(RB.getString(this, "_Standalone.warning", _message));
    _printPrompt(false);
  }
}
