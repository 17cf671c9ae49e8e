/*
 * Serialized form of a stub that keeps only the home and object keys; on deserialization
 * readResolve swaps it for a live stub from the home found in the first callable set, or null if
 * the home is gone or lookup fails.
 */
package cydarex.ejipt;

import java.io.Serializable;
import java.util.ArrayList;

final  class _SerialStub implements Serializable {
    private final  Object _homeKey;
    private final  Object _objectKey;

    _SerialStub(Object homeKey, Object objectKey) {
	_homeKey = homeKey;
	_objectKey = objectKey;
    }

    _CallableStub _getCallableStub() {
	_AbstractHomeObject home = 
	    (_AbstractHomeObject)((_CallableSet)((ArrayList)_CallableStub._callableSets).get(0))._get(_homeKey);

	if(home == null) {
	    return null;
	}

	try {
	    return (_objectKey == null)?
		       home._getStub():
		       home._getStub(_objectKey);
	} catch(Exception e) {
	    return null;
	}
    }

    private Object readResolve() {
	return _getCallableStub();
    }
}
