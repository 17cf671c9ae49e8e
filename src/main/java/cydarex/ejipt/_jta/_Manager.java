/*
 * Base for the manager services: keeps a table of _Abortable objects by key, enlists each with the
 * inherited _Service when it is registered, and decides in _isDelistable when one should leave,
 * aborting it first if it has expired. The table is locked on itself.
 */
package cydarex.ejipt._jta;

import cydarex.ejipt._util._Map;
import cydarex.ejipt._util._Service;

//-------------------------------------------------------------------------------------
abstract class _Manager extends _Service
//-------------------------------------------------------------------------------------
{
  final _Map _abortables = new _Map(101);

  final int _defaultTimeout;

  _Manager (final int timeout)
  {
    // A non-positive timeout becomes 120. _RManager treats this value as seconds.
    _defaultTimeout = timeout > 0 ? timeout : 120;
  }

  public boolean _isDelistable (final Object resource)
  {
    final _Abortable abortable = (_Abortable)resource;

    final long expiration = abortable._getExpiration();

    // An expiration of 0 is delisted without aborting. A past expiration is aborted and then
    // delisted. A future one stays.
    if (expiration == 0)
      return true;

    if (expiration <= System.currentTimeMillis())
    {
      abortable._abort();

      return true;
    }

    return false;
  }

  final void _register (final Object key, final _Abortable abortable)
  {
    synchronized (_abortables)
    {
      _abortables._put(key, abortable);
    }

    _enlist(abortable);
  }

  void _unregister (final Object key)
  {
    synchronized (_abortables)
    {
      _abortables._remove(key);
    }
  }
}
