package cydarex.ejipt._ejb;

import cydarex.ejipt._util.RB;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class represents the collection of homes
 * or remote objects returned from the
 * EJB remote distributed object of the runtime
 * which implements the home interface.
 */
public final class _Collection implements Collection, Serializable {
  
  /**
   * Total count of matching objects, which may exceed _objects for partial results. size and
   * isEmpty answer from this count alone.
   */
  private int _size;
  /**
   * Each iterator takes its own id and passes it to _getNextBatch, so separate iterations fetch
   * batches independently. iterator() is synchronized so that no two iterators share an id.
   */
  private int _nextId;
  /**
   * Null means _objects holds everything. Otherwise contains, containsAll and toArray throw,
   * because only the first batch is local.
   */
  private _RemoteResults _results;
  private Collection _objects;

  /**
   * Creates an instance of this class.
   * 
   * @param _size	a count of the total amount of matching remote objects.
   * @param _objects	a collection of proxies to resolve locally.
   * @param _results	a results object on the server to be used for remotely
   *			resolving the remaining proxies in case of partial results.
   */
  public _Collection(int _size, Collection _objects, _RemoteResults _results) {
    this._size = _size;
    this._objects = _objects;
    this._results = _results;
  }

  /**
   * @exception	UnsupportedOperationException.
   */
  public boolean add(Object _object) { throw new UnsupportedOperationException(); }

  /**
   * @exception	UnsupportedOperationException.
   */
  public boolean addAll(Collection _objects) { throw new UnsupportedOperationException(); }

  /**
   * @exception	UnsupportedOperationException.
   */
  public void clear() { throw new UnsupportedOperationException(); }

  /**
   * Checks whether this collection could contain this object.
   * 
   * @return	<code>True</code> if this object could be an element.
   * @throws
   * 	UnsupportedOperationException for partial results collections.
   * @see Collection#contains(Object)
   */
  public boolean contains(Object _object) {

    if (_results == null)
      return _objects.contains(_object);

    throw new UnsupportedOperationException();
  }

  /**
   * Checks whether this collection could possibly contain this object.
   * 
   * @return	<code>True</code> if this objects could be its elements.
   * @throws
   * 	UnsupportedOperationException for partial results collections.
   * @see Collection#containsAll(Collection)
   */
  public boolean containsAll(Collection _objects) {

    if (_results == null)
      return this._objects.containsAll(_objects);

    throw new UnsupportedOperationException();
  }

  /**
   * Determines whether this collection is empty.
   * 
   * @return		<code>True</code>, if the collection contains no elements.
   * @see Collection#isEmpty()
   */
  public boolean isEmpty() { return _size == 0; }

  /**
   * Retrieves an iterator over all objects.
   * The iteration will make a complete roundtrip over all
   * remaining objects and only stops when the iterator reaches
   * the last object in the remote results object if this collection
   * represents a partial result.
   * 
   * @see Collection#iterator()
   */
  public synchronized Iterator iterator() { return new _Iterator(_nextId++); }

  /**
   * Removes the element from the collection.
   * 
   * @exception	UnsupportedOperationException.
   */
  public boolean remove(Object _object) { throw new UnsupportedOperationException(); }

  /**
   * Removes the objects from the collection.
   * 
   * @exception	UnsupportedOperationException.
   */
  public boolean removeAll(Collection _objects) { throw new UnsupportedOperationException(); }

  /**
   * Retains only the given objects in the collection.
   * 
   * @exception	UnsupportedOperationException.
   */
  public boolean retainAll(Collection _objects) { throw new UnsupportedOperationException(); }

  /**
   * Computes the number of elements in this collection.
   * 
   * @return		the number of objects in the collection.
   */
  public int size() { return _size; }

  /**
   * Answers an array containing all of the objects in this collection.
   * 
   * @throws	UnsupportedOperationException for partial results collections.
   */
  public Object[] toArray() {

    if (_results == null)
      return _objects.toArray();

    throw new UnsupportedOperationException();
  }

  /**
   * Answers an array containing all of the objects in this set;
   * the runtime type of the returned array is that of the specified array.
   *
   * @throws	UnsupportedOperationException for partial results collections.
   * @see Collection#toArray(Object[])
   */
  public Object[] toArray(Object[] _array) {

    if (_results == null)
      return _objects.toArray(_array);

    throw new UnsupportedOperationException();
  }

  /**
   * Walks the local objects first, then pulls batches from _results. An _id of -1 marks that no
   * further batch is fetched.
   */
  private final class _Iterator implements Iterator {
    
    private Iterator _iterator;
    private int _id;
  
    _Iterator(int _id) {
      this._iterator = _objects.iterator();
      this._id = _id;
    }

    /**
     * Determines whether this iterator can return further objects.
     * On partial results all remaining objects will have to be retrieved
     * from the remote results object.
     * 
     * @see Iterator#hasNext()
     */
    public boolean hasNext() {

      // Null after exhaustion or a failed fetch, so later calls answer false without contacting
      // the server.
      if (_iterator == null)
        return false;

      if (_iterator.hasNext())
        return true;

      // For example, with 50 local objects and batches of 50, 50 and 12, the batch of 12 ends
      // remote fetching. An empty batch also ends iteration, since its iterator has no next
      // element.
      if (_results != null && _id >= 0) {
	try {
	  Collection _batch = Arrays.asList(_results._getNextBatch(_id));
	  // a batch shorter than the initial one is the last
	  if (_batch.size() != _objects.size()) _id = -1;
	  _iterator = _batch.iterator();
	  return _iterator.hasNext();
        } catch (RemoteException e) {
          _iterator = null;
          _id = -1;
          throw new RuntimeException(RB.getString(this, "_Collection.retrievalFailed"));
        }
      }

      _iterator = null;
      return false;
    }

    /**
     * Retrieves and continues iteration.
     * 
     * @see Iterator#next()
     */
    public Object next() {

      // Relies on hasNext to fetch the next batch once the current one is spent.
      if (hasNext())
        return _iterator.next();

      throw new NoSuchElementException();
    }
  
    /**
     * @throws	UnsupportedOperationException.
     */
    public void remove() { throw new UnsupportedOperationException(); }
  }
}
