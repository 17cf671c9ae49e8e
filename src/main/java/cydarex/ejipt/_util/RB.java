package cydarex.ejipt._util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks up the messages of cydarex.ejipt. Every key is qualified by the class that uses it, so one
 * flat bundle serves all packages and the context argument does not choose the bundle. It never
 * throws: a missing bundle or key gives the key followed by the arguments.
 */
public final class RB {

    private static ResourceBundle _bundle;

    private RB() {
    }

    /**
     * Returns the message for key, formatted with MessageFormat.
     *
     * @param context the object or class that asks
     * @param key the message key
     * @param args the message arguments
     */
    public static String getString(Object context, String key, Object... args) {
        try {
            // A missing bundle or key throws MissingResourceException, a RuntimeException, and is
            // caught below. Quotes and braces in bundle text follow MessageFormat rules.
            return new MessageFormat(_getBundle().getString(key)).format(args);
        } catch (RuntimeException exc) {
            StringBuilder text = new StringBuilder(key);
            // Null args give the bare key. Key "k" with args (1, 2) gives "k: 1, 2".
            for (int i = 0; args != null && i < args.length; i++) {
                text.append(i == 0 ? ": " : ", ").append(args[i]);
            }
            return text.toString();
        }
    }

    private static synchronized ResourceBundle _getBundle() {
        // Loaded once under the class lock. A failed load leaves _bundle null, so the next call
        // tries again.
        if (_bundle == null) {
            _bundle = ResourceBundle.getBundle("cydarex.ejipt._util.messages",
                Locale.getDefault(), RB.class.getClassLoader());
        }
        return _bundle;
    }
}
