/*
 * Presents a data source as a local resource whose values are read from and written to the
 * runtime-wide properties, and logs each write.
 */
package cydarex.ejipt;

import cydarex.ejipt._ejb._DataSource;
import cydarex.ejipt._util.RB;

class _DataSourceResource extends _LocalResource 
{
  private static final String[] _properties = {
    "ejipt.jdbcSources",
    "ejipt.disableStmtPool",
    "ejipt.sourceURL",
    "ejipt.sourceUser",
    "ejipt.sourcePassword",
    "ejipt.sourceDriverClassName"
  };
  final _DataSource _source;

  _DataSourceResource(_DataSource source) 
  {
    super(source._name, null);
    _source = source;
  }

  Object _getValue(String name) 
  {
    return _Runtime._getProperties().getProperty(name);
  }

  void _setValue(String name, Object obj) 
  {
    _Runtime._logMessage(RB.getString
                (this, "_LocalResource.setValue", 
                 name, obj));
    // The value is stored as its toString form, so a null obj throws NullPointerException after
    // the log line.
    _Runtime._getProperties().setProperty(name, obj.toString());
  }
}
