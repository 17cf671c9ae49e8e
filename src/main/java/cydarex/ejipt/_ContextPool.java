/*
 * Pools bean contexts for one home. Free contexts sit on a singly linked stack, and contexts in
 * use sit on a doubly linked list with the most recently handed out at the front and the oldest at
 * _lastUsed. _getContext takes a free context, creates one while under the maximum, or passivates
 * one in use, waiting 1 ms between attempts up to the retry limit. A daemon thread started by the
 * constructor wakes every minute while running, or when _start notifies it, to fill the free stack
 * up to its minimum and trim it to its maximum. All list state is guarded by the pool's monitor.
 */
package cydarex.ejipt;

import cydarex.ejipt._util.RB;
import cydarex.ejipt._util._Id;

import java.util.Properties;

final class _ContextPool implements Runnable, _Constants 
{
  private final _AbstractHomeObject _home;
  private final int _retries;
  private final int _maxContexts;
  private final int _maxFreeContexts;
  private final int _minFreeContexts;
  private boolean _isRunning;
  private _BeanContext _firstFree;
  private _BeanContext _firstUsed;
  private _BeanContext _lastUsed;
  private int _freeSize;
  private int _size;

  _ContextPool(_AbstractHomeObject home) 
  {
    _home = home;
      
    Properties properties = home._properties;
    // A result of -1 means unset: 100 retries, no limit on contexts, no free maximum, and a free
    // minimum of 0.
    int retries = _Runtime._getParameter(properties, null, "ejipt.getContextRetries");
    _retries = (retries == -1 ? 100 : retries);
    int max = _Runtime._getParameter(properties, null, "ejipt.maxContexts");
    _maxContexts = (max == -1 ? Integer.MAX_VALUE : max);
    int maxFree = _Runtime._getParameter(properties, null, "ejipt.maxFreeContexts");
    // The limits are clamped so that minFree ≤ maxFree ≤ max; for example, max 10, maxFree 20 and
    // minFree 15 become maxFree 10 and minFree 10.
    _maxFreeContexts = Math.min
      (_maxContexts, (maxFree == -1 ? Integer.MAX_VALUE : maxFree));
    int minFree = _Runtime._getParameter(properties, null, "ejipt.minFreeContexts");
    _minFreeContexts = Math.min(_maxFreeContexts, (minFree == -1 ? 0 : minFree));
    Thread thread = new Thread(this);
    thread.setDaemon(true);
    thread.start();
  }

  synchronized _BeanContext _getContext() 
  {
    _BeanContext ctx = null;
    int retries = _retries;

    while (true) {
      // The count is checked before each attempt, so a setting of 100 allows 100 attempts and a
      // setting of 0 makes every call time out.
      if (retries-- <= 0) {
        throw new TimeoutException(RB.getString(this, 
                                                "_ContextPool.timeout", 
                                                new Integer(_retries)));
      }
      else if (_freeSize > 0) {
        ctx = _popFree();
      }
      else if (_isRunning && _size < _maxContexts) {
        // The flag is true only for the pool's first context.
        ctx = _home._createContext(_size == 0);
        _size++;
      }
      else {
        // Reached when the pool is stopped or full; passivation may also fail and return null,
        // which causes another wait.
        ctx = _passivateNext();
      }
      if (ctx == null) {
        try {
          // wait releases the monitor, so _recycle and _start can run between attempts.
          wait(1);
        }
        catch (InterruptedException ex) {
          _Runtime._logException(ex);
        }
      }
      else {
        break;
      }
    }
    if (_firstUsed == null) {
      _lastUsed = ctx;
    }
    else {
      _firstUsed._prev = ctx;
    }
    ctx._next = _firstUsed;
    _firstUsed = ctx;
    // A nonzero count marks the context as in use; _removeUsed rejects a context whose count is 0.
    ctx._calls = 1;
    return ctx;
  }

  public int _getFreeSize() 
  { 
    return _freeSize; 
  }

  public int _getSize() 
  { 
    return _size; 
  }

  private _BeanContext _passivateNext() 
  {
    _BeanContext ctx;
    // This pass walks from the oldest context toward the newest and passivates the first one with
    // fewer calls than its newer neighbour; the front context is never tried here.
    for (ctx = _lastUsed; ctx != null; 
      ctx = ctx._prev) {
      if (ctx._prev == null) {
        break;
      }
      else if (ctx._calls < ctx._prev._calls) {
        _AbstractObject obj = ctx._getObject();
        if (obj != null && obj._passivate(ctx)) {
          _removeUsed(ctx);
          return ctx;
        }
      }
    }
    // Fallback pass that tries every context in use, starting from the oldest.
    for (ctx = _lastUsed; ctx != null; 
      ctx = ctx._prev) {
      _AbstractObject obj = ctx._getObject();
      if (obj != null && obj._passivate(ctx)) {
        _removeUsed(ctx);
        return ctx;
      }
    }
    return null;
  }

  private _BeanContext _popFree() 
  {
    _BeanContext ctx = _firstFree;
    _firstFree = ctx._next;
    _freeSize--;
    return ctx;
  }

  private void _pushFree(_BeanContext ctx) 
  {
    ctx._next = _firstFree;
    _firstFree = ctx;
    _freeSize++;
  }

  synchronized void _recycle(_BeanContext ctx) 
  {
    if (_isRunning) {
      _removeUsed(ctx);
      // A context with a negative call count is not put back on the free stack; it leaves the pool
      // and the size drops. While the pool is stopped, recycling does nothing.
      if (ctx._calls < 0) {
        _size--;
      }
      else {
        ctx._calls = 0;
        _pushFree(ctx);
      }
    }
  }

  private void _removeUsed(_BeanContext ctx) 
  {
    if (ctx._calls == 0) {
      throw new IllegalStateException(RB.getString(this, 
                                                   "_ContextPool.releasingUnusedContext"));
    }
    if (ctx._prev == null) {
      _firstUsed = ctx._next;
    }
    else {
      ctx._prev._next = ctx._next;
    }
    if (ctx._next == null) {
      _lastUsed = ctx._prev;
    }
    else {
      ctx._next._prev = ctx._prev;
    }
    ctx._next = null;
    ctx._prev = null;
  }

  synchronized void _start()
  {
    _isRunning = true;
    notify();
  }

  synchronized void _stop() 
  {
    _isRunning = false;
    _BeanContext ctx = _firstUsed;
    while (ctx != null) {
      _AbstractObject obj = ctx._getObject();
      if (obj != null) {
        if (obj._passivate(ctx)) {
          // The release flag is true only for the last context released, matching the creation
          // flag. Contexts whose object refuses passivation are logged and not released, but _size
          // is still reset to 0 at the end.
          ctx._release(--_size == 0);
        }
        else {
          _Runtime._logWarning(RB.getString
                      (this, "_ContextPool.failedToPassivateLockedObject",
                       obj._home._key, obj._key));
        }
      }
      ctx = ctx._next;
    }
    _firstUsed = null;
    _lastUsed = null;
    ctx = _firstFree;
    while (ctx != null) {
      ctx._release(--_size == 0);
      ctx = ctx._next;
    }
    _firstFree = null;
    _freeSize = 0;
    _size = 0;
  }

  public synchronized void run() 
  {
    // Registers the maintenance thread as a system caller before it creates any contexts.
    _LocalCaller._create(new _Id(), _User._SYSTEM._key, null);
    while (true) {
      try {
        // When stopped, the thread waits until notified, so _start makes it fill the free minimum
        // at once.
        wait(_isRunning ? 60*1000 : 0);
        while (_isRunning && _freeSize < _minFreeContexts && _size < _maxContexts) {
          _pushFree(_home._createContext(_size == 0));
          _size++;
        }
        while (_freeSize > _maxFreeContexts) {
          _popFree()._release(--_size == 0);
        }
      }
      catch (Throwable ex) {
        // Any throwable is logged and the loop continues, so the thread keeps running.
        _Runtime._logException(ex);
      }
    }
  }
}
