/*
 * Base for resources whose values are read and written by key; a static array holds one resource
 * for each deployed home and data source.
 */
package cydarex.ejipt;

import cydarex.ejipt._ejb._DataSource;
import cydarex.ejipt._util.RB;

import java.util.Properties;

abstract class _LocalResource implements _Constants {

    // Local resources
    static _LocalResource[] _resources;

    // Constants
    final String _name;

    // Instance variables
    final Descriptor[] _descriptors;

    _LocalResource(String name, Descriptor[] descriptors) {
        _name = name;
        _descriptors = descriptors;
    }

    abstract Object _getValue(String key);

    static void _init(_AbstractHomeObject[] homes, _DataSource[] sources) {
        // Homes fill the front of the array and data sources follow, with i carrying on. With 2
        // homes and 1 source, indexes 0 and 1 hold beans and index 2 the source.
        _resources = new _LocalResource[homes.length + sources.length];
        int i = 0;
        for (; i < homes.length; i++) {
            _resources[i] = new _BeanResource(homes[i]);
        }
        for (int j = 0; j < sources.length; j++, i++) {
            _resources[i] = new _DataSourceResource(sources[j]);
        }
    }

    abstract void _setValue(String key, Object value);

    /**
     * Walks from props up its defaults chain, one level per slot. Each level must be a
     * _NamedProperties whose name matches that slot; otherwise its slot stays null and a warning
     * is logged.
     */
    protected Object[] loadPropertyValues(Properties props, String key) {
        Object[] values = new Object[_PROPERTY$LEVELS$MAP.length];
        for (int i = 0; i < values.length && props != null; props = ((_NamedProperties)props)._getParent(), i++) {
            String name = ((_NamedProperties)props)._name;
            if (name.equals(_PROPERTY$LEVELS$MAP[i]))
                values[i] = props.getProperty(key);
            else
                _Runtime._logWarning(RB.getString(this, "_LocalResource.unknownProperties", name));
        }
        // Null values which are the same as the next level's value
        for (int i = 0; i < values.length - 1; i++)
            if (values[i] == values[i + 1])
                values[i] = null;
        // Because getProperty falls back to defaults, a level that only inherits the key returns
        // the same object as the next level and is cleared above.
        return values;
    }
}
