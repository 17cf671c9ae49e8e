/*
 * Identifies a session object by the pair of a server id and an object id. Two keys are equal
 * exactly when both fields match, and the hash is taken from the object id alone.
 */
package cydarex.ejipt;

import java.io.Serializable;

//------------------------------------------------------------------------------
// cydarex.ejipt._SessionKey
//------------------------------------------------------------------------------

/**
 * A Key for Sessions.
 */
final class _SessionKey
    implements Serializable
{
    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------

    final int  _serverId;
    final long _objectId;

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------

    _SessionKey
        (
            int serverId,
            long objectId
        )
    {
        _serverId = serverId;
        _objectId = objectId;
    }

    //--------------------------------------------------------------------------
    // Methods Overriding java.lang.Object
    //--------------------------------------------------------------------------

    public boolean equals
        (
            Object object
        )
    {
        if (this == object) {
            // same object

            return true;

        } else if (object instanceof _SessionKey) {
            // instance of same class

            _SessionKey key = (_SessionKey)object;
            // Both ids must match, so keys from different servers that share an object id stay
            // distinct.
            return (_serverId == key._serverId) && (_objectId == key._objectId);

        } else {
            // exceptional cases

            return false;
        }
    }

    public int hashCode
        (
            // nothing
        )
    {
        // The cast keeps only the low 32 bits, so object ids 5 and 0x100000005 hash alike, as do
        // keys that differ only in server id; equals still tells them apart.
        return (int)_objectId;
    }
}
