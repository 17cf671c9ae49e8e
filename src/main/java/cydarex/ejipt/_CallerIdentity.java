package cydarex.ejipt;

import java.security.Identity;

/**
 * Represents the identity of a caller.
 */
final class _CallerIdentity extends Identity {

  _CallerIdentity(String name) {
    // Holds only the caller principal's name and is built anew on each getCallerIdentity call.
    super(name);
  }

}
