/*
 * Properties set that carries a name and exposes its defaults as a parent, so a chain of levels
 * can be walked and each level identified.
 */
package cydarex.ejipt;

import java.util.Properties;

public final class _NamedProperties extends Properties {

    // Name of this property set
    public final String _name;

    public _NamedProperties(String name) {
        _name = name;
    }

    public _NamedProperties(String name, Properties defaults) {
        super(defaults);
        _name = name;
    }

    public Properties _getParent() {
        return defaults;
    }
}
