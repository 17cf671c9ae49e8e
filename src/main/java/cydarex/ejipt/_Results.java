/*
 * Serves the keys found by a finder to remote clients in batches, creating a stub for each key.
 * One constructor draws from a single shared enumeration. The other keeps the whole key
 * collection, with a table of iterators so that several numbered iterations can page through it
 * independently.
 */
package cydarex.ejipt;

import cydarex.ejipt._ejb._RemoteResults;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Return the results of a finder operation as a remote object
 * that allows the client to fetch the stubs in batches over
 * multiple remote calls.
 */
final class _Results
    extends UnicastRemoteObject
    implements _RemoteResults, _Constants
{

    private final _EntityHomeObject _home;
    
    private final Enumeration _enumerator;

    private final Collection _keys;
    private final Map _iterators;
    private final int _size;


    _Results( _EntityHomeObject home, Collection keys, Iterator iterator, int size )
	throws RemoteException
    {
	// Exported on the home's results port; for the collection form, the iterator under 0 is the
	// one passed in by the caller.
	super( home._resultsPort );
	_home = home;
	_enumerator = null;
	_keys = keys;
	_iterators = Collections.synchronizedMap( new HashMap( 11 ) );
	_iterators.put( new Integer( 0 ), iterator );
	_size = size;
    }


    _Results( _EntityHomeObject home, Enumeration enumeration, int size )
	throws RemoteException
    {
	super( home._resultsPort );
	_home = home;
	_enumerator = enumeration;
	_keys = null;
	_iterators = null;
	_size = size;
    }


    public Object[] _getNextBatch()
	throws RemoteException
    {
	ArrayList arrayList;
	Enumeration enumeration;

	arrayList = new ArrayList( _size );
	// Draws only from the enumeration given to the second constructor. Each call continues where
	// the last one stopped, returning at most _size stubs and an empty array once the enumeration
	// is done.
	for ( enumeration = _enumerator ; arrayList.size() < _size &&
	          enumeration.hasMoreElements() ; )
	    arrayList.add( _home._createObject( enumeration.nextElement() )._getStub() );
	return arrayList.toArray();
    }
    

    public Object[] _getNextBatch( int index )
	throws RemoteException
    {
	Integer number;
	Iterator iterator;
	ArrayList arrayList;

	number = new Integer( index );
	synchronized ( _iterators ) {
	    iterator = (Iterator) _iterators.get( number );
	    // A new index gets a fresh iterator that skips the first _size keys. For example, with
	    // _size 10 and 25 keys, index 3 returns keys 11–20, then 21–25.
	    if ( iterator == null ) {
		/* Start a new iteration past the first batch. */
		iterator = _keys.iterator();
		for ( int i = 0 ; i < _size ; ++i )
		    iterator.next();
		_iterators.put( number, iterator );
	    }
	}
	arrayList = new ArrayList( _size );
	for ( int i = 0 ; i < _size && iterator.hasNext() ; ++i )
	    arrayList.add( _home._createObject( iterator.next() )._getStub() );
	// A short batch means this iteration is finished, so its iterator is dropped; a later call
	// with the same index starts again after the first batch.
	if ( arrayList.size() < _size ) {
	    _iterators.remove( number );
	}
	return arrayList.toArray();
    }

    
}
