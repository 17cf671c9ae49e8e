/*
 * Keeps serialized key and value pairs in a file through _RawStore and indexes them with an
 * in-memory chained hash table of _Item entries, slotted by each key's hash code. The constructor
 * rebuilds the table from the items _init finds in the file. store and storeInstance turn key and
 * value into bytes, then either write them at once through _commitStore or, when _resource reports
 * a current Xid, record the write for that transaction; remove follows the same split through
 * _commitRemove. retrieve, loadInstance, isStored and keys look entries up in the table and read
 * bytes back from the file through each item.
 */
package cydarex.ejipt._ejb;

import cydarex.ejipt.Store;
import cydarex.ejipt._Constants;
import cydarex.ejipt._Runtime;
import cydarex.ejipt._util.RB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/***********************************************************************************************************************
*
* Abstract base class for system runtime stores of objects in files.
*
***********************************************************************************************************************/

abstract public class _ObjectStore extends _RawStore implements _Constants, Store {

	/*******************************************************************************************************************
	* Initial number of hash slots.
	*******************************************************************************************************************/

	final private static int _CAPACITY = 1031;

	/**
	 * Shared with the transaction machinery: store, storeInstance and remove ask it for the
	 * current Xid, and getXAResource hands it out.
	 */
	private final _StoreResource _resource = new _StoreResource(this);

	/**
	 * Hash buckets, each heading a singly linked chain through _Item._next; _adjust replaces the
	 * whole array, so methods copy the reference into a local first.
	 */
	private _RawStore._Item[] _items;
	/**
	 * Entry count above which _addItem grows the table; three quarters of its length, 773 for the
	 * initial 1031 slots.
	 */
	private int _maxSize;
	/**
	 * Entry count below which _removeItem halves the table; zero for 1031 slots or fewer, so
	 * shrinking stops at the starting size.
	 */
	private int _minSize;
	private int _size;

	/*******************************************************************************************************************
	* Constructor.
	*
	* @param filename		- with storage within _getEjbDir().
	*******************************************************************************************************************/

	protected _ObjectStore(String filename) throws ClassNotFoundException, IOException {

		super(new File(_Runtime._getEjbDir(), "runtime" + File.separator + filename));

		// The table must exist before the loop below adds the items found in the file.
		_adjust(_CAPACITY, 0);

		// _init scans the file and returns one _Item per used block, with its key already
		// deserialized.
		ArrayList items = _init();

		int count = items.size();
		for (int ix=0; ix < count; ix++) {
			_addItem((_RawStore._Item)items.get(ix));
		}
	}

	/*******************************************************************************************************************
	* Add the entry.
	*******************************************************************************************************************/

	private void _addItem(_RawStore._Item item) {

		_RawStore._Item[] items = _items;

		// Counted before the check, so the entry being added counts toward the growth limit.
		_size++;

		if (_size > _maxSize) {
			// Example: with 1031 slots the 774th entry exceeds 773, giving 2063 slots, a limit of
			// 1547 and a shrink floor of 515; _size is passed so _adjust keeps the count.
			_adjust((2 * items.length) + 1, _size);
			// _adjust installed an empty array, so the old chains are moved into it before the new
			// item goes in.
			items = _rehash(items);
		}

		// Masking the sign bit keeps a negative hash code from giving a negative slot index.
		int slot = (item._hashCode & 0x7FFFFFFF) % items.length;

		// Links at the chain head with no duplicate check, so callers must know the key is absent,
		// as _commitStore does through _getItem.
		item._next = items[slot];

		items[slot] = item;
	}

	/*******************************************************************************************************************
	* Adjust the sizes.
	*******************************************************************************************************************/

	private void _adjust(int size, int count) {

		// Discards every entry; callers that keep entries pass the old array to _rehash
		// afterwards.
		_items = new _RawStore._Item[size];

		_size = count;
		_maxSize = (3 * size) / 4;
		_minSize = (size <= _CAPACITY) ? 0 : size / 4;
	}

	/*******************************************************************************************************************
	* Called by _StoreResource to commit a removal.
	*******************************************************************************************************************/

	final void _commitRemove(Object key) throws IOException {

		// Unlinks the entry from the table first, then frees its file block.
		_RawStore._Item item = _removeItem(key);

		// A missing key is an error here, so a remove of an absent key outside a transaction
		// throws.
		if (item == null) {
			throw new IllegalArgumentException(
				RB.getString(this, "_ObjectStore.notStored", key)
				);
		}

		// Frees the block, merging it with free neighbours in the file, and clears the item's
		// references so its _getKey yields null.
		item._remove();
	}

	/*******************************************************************************************************************
	* Called by _StoreResource to commit a store.
	*******************************************************************************************************************/

	final synchronized void _commitStore(Object key, byte[] keyBytes, byte[] valueBytes) throws IOException {

		// Synchronized so the lookup and the add or replace act as one step against other commits.
		_RawStore._Item item = _getItem(key);

		if (item == null) {
			_addItem(_create(key, keyBytes, valueBytes, null));
		}
		else {
			// Passing the old item lets _create reuse its file block when the new record fits;
			// equal keys put the new item in the same chain.
			_replaceItem(item, _create(key, keyBytes, valueBytes, item));
		}
	}

	/*******************************************************************************************************************
	* Get the entry.
	*******************************************************************************************************************/

	private synchronized _RawStore._Item _getItem(Object key) throws IOException {

		// A null key is never stored, so it is reported as absent rather than hashed.
		if (key == null) {
			return null;
		}

		_RawStore._Item[] items = _items;

		_RawStore._Item item = items[(key.hashCode() & 0x7FFFFFFF) % items.length];

		while (item != null) {
			try {
				// _getKey may reread and deserialize the key from the file if its cached copy was
				// collected.
				if (item._getKey().equals(key)) {
					return item;
				}
			}
			catch (ClassNotFoundException exception) {
			}

			// Also reached when the key's class could not be loaded; such an entry counts as a
			// non-match.
			item = item._next;
		}

		return null;
	}

	/*******************************************************************************************************************
	* Rehash the hash table
	*******************************************************************************************************************/

	private _RawStore._Item[] _rehash(_RawStore._Item[] items) {

		// Fills whatever array _adjust just installed in _items; the argument is the old array
		// being drained.
		_RawStore._Item[] replacements = _items;

		// Relinks each item by its cached hash code, so no key is read from the file.
		for (int ix = items.length; (ix-- > 0); ) {

			_RawStore._Item item = items[ix];
			while (item != null) {

				int slot = (item._hashCode & 0x7FFFFFFF) % replacements.length;

				// Saved first, since setting _next below would lose the rest of the old chain.
				_RawStore._Item temp = item._next;

				item._next = replacements[slot];
				replacements[slot] = item;

				item = temp;
			}
		}

		return replacements;
	}

	/*******************************************************************************************************************
	* Remove the entry.
	*******************************************************************************************************************/

	private synchronized _RawStore._Item _removeItem(Object key) throws IOException {

		if (key == null) {
			return null;
		}

		_RawStore._Item[] items = _items;

		int slot = (key.hashCode() & 0x7FFFFFFF) % items.length;

		_RawStore._Item previous = null;
		_RawStore._Item item = items[slot];
		while (item != null) {
			try {
				if (item._getKey().equals(key)) {

					if (previous == null) {
						items[slot] = item._next;
					}
					else {
						previous._next = item._next;
					}

					// Example: in a 2063-slot table the floor is 515, so dropping to 514 entries
					// halves it to 1031 slots, whose floor of zero ends shrinking.
					if (--_size < _minSize) {
						_adjust((items.length - 1) / 2, _size);
						// _rehash fills _items, the array _adjust just installed, so its return
						// value is not needed here.
						_rehash(items);
					}

					// The unlinked item still owns its file block; _commitRemove frees it.
					return item;
				}
			}
			catch (ClassNotFoundException exception) {
			}

			previous = item;
			item = item._next;
		}

		return null;
	}

	/*******************************************************************************************************************
	* Replace the entry. Both the original and its replacement will hash to the same slot.
	*******************************************************************************************************************/

	private void _replaceItem(_RawStore._Item oldItem, _RawStore._Item newItem) {

		_RawStore._Item[] items = _items;

		int slot = (oldItem._hashCode & 0x7FFFFFFF) % items.length;

		_RawStore._Item previous = null;
		_RawStore._Item item = items[slot];
		while (item != null) {
			// Matches by identity, so only this exact entry is swapped and _size stays the same.
			if (item == oldItem) {
				if (previous == null) {
					items[slot] = newItem;
				}
				else {
					previous._next = newItem;
				}

				// Splices the new item into the old one's place so the rest of the chain stays
				// reachable.
				newItem._next = oldItem._next;

				break;
			}

			previous = item;
			item = item._next;
		}
	}

	/*******************************************************************************************************************
	* The Iterator implementation.
	*******************************************************************************************************************/

	final static private class _Iterator implements Iterator {

		/**
		 * Snapshot with one entry per element rather than chain heads; set to null once exhausted.
		 */
		private _RawStore._Item[] _items;

		private Object _next;
		private int _count;

		_Iterator(_RawStore._Item[] items) {
			_items = items;
		}

		public boolean hasNext() {

			if (_next != null) {
				return true;
			}

			if (_items != null) {
				while (_count < _items.length) {
					try {
						// A removed entry yields a null key and is skipped, so keys removed after
						// keys() was called are not returned.
						_next = _items[_count++]._getKey();
					}
					catch (Exception exception) {
						// Iterator methods cannot throw checked exceptions, so read or
						// class-loading failures surface unchecked.
						throw new RuntimeException(exception.toString());
					}
					if (_next != null) {
						return true;
					}
				}

				_items = null;
			}

			return false;
		}

		public Object next() {

			// The finally clears the pending key after the return value is taken, so each key is
			// handed out once.
			if ((_next != null) || hasNext()) {
				try {
					return _next;
				}
				finally {
					_next = null;
				}
			}

			throw new NoSuchElementException();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/*******************************************************************************************************************
	* Remove all objects in this store and free space in the underlying file.
	*******************************************************************************************************************/

	synchronized public void clear() throws IOException {

		// Resets the table and truncates the file, and _clear also empties the free-block list.
		_adjust(_CAPACITY, 0);

		super._clear();
	}

	/*******************************************************************************************************************
	* Get the XAResource for this store.
	*******************************************************************************************************************/

	public XAResource getXAResource() {
		return _resource;
	}

	/*******************************************************************************************************************
	* Is an object stored under the given key?
	*******************************************************************************************************************/

	public boolean isStored(Object key) throws IOException {

		// Checks only the table, so a store or remove still recorded under an open transaction
		// does not show yet.
		return _getItem(key) != null;
	}

	/*******************************************************************************************************************
	* Get all key in this store. At the moment, these keys are deserialized, which if there are many keys may overflow
	* memory and cause difficulties in the system.
	*******************************************************************************************************************/

	public Iterator keys() throws ClassNotFoundException, IOException {

		ArrayList items = new ArrayList(_size);

		synchronized (this) {

			_RawStore._Item[] table = _items;
			for (int ix = 0, length = table.length; ix < length; ix++) {

				_RawStore._Item item = table[ix];
				while (item != null) {

					items.add(item);

					// The return value is dropped: the call loads each key while the lock is held
					// and throws if one cannot be read.
					item._getKey();

					item = item._next;
				}
			}
		}

		// The iterator works on this copy, so later table changes do not disturb iteration.
		return new _Iterator((_RawStore._Item[])items.toArray(new _RawStore._Item[items.size()]));
	}

	/*******************************************************************************************************************
	* Load the instance of the given ID.
	*******************************************************************************************************************/

	public void loadInstance(Object key, Object instance) throws ClassNotFoundException, IOException {

		_RawStore._Item item = _getItem(key);
		if (item != null) {

			// _getValue returns the raw serialized bytes, not a deserialized object.
			byte[] data = (byte[])item._getValue();

			if (data != null) {

				ObjectInputStream stream = createObjectInputStream(new ByteArrayInputStream(data));

				// Fields are read back in the order _getPersistentFields gives, which must match
				// the order storeInstance wrote them.
				Field[] fields = _FieldManager._getPersistentFields(instance.getClass());

				try {
					for (Field field : fields) {
						field.set(instance, stream.readObject());
					}
				}
				catch (IllegalAccessException exception) {
					throw new IllegalStateException(exception.toString());
				}

				return;
			}
		}

		// Reached when the key is absent or its entry holds no value bytes.
		throw new IllegalArgumentException(RB.getString(this, "_ObjectStore.notStored", key));
	}

	/*******************************************************************************************************************
	* Remove the object from this store.
	*******************************************************************************************************************/

	public void remove(Object key) throws IOException {

		// A non-null Xid means a transaction is active; the removal is recorded for it instead of
		// applied.
		Xid xid = _resource._getXid();

		if (xid == null) {
			_commitRemove(key);
		}
		else {
			_resource._record(xid, _StoreResource._REMOVE, key);
		}
	}

	/*******************************************************************************************************************
	* Retrieve a java object from this store.
	*******************************************************************************************************************/

	public Object retrieve(Object key) throws ClassNotFoundException, IOException {

		_RawStore._Item item = _getItem(key);

		if (item != null) {

			byte[] data = (byte[])item._getValue();

			if (data != null) {
				return createObjectInputStream(new ByteArrayInputStream(data)).readObject();
			}
		}

		return null;
	}

	/*******************************************************************************************************************
	* Store the java object in this store.
	*******************************************************************************************************************/

	public void store(Object key, Object value) throws IOException {

		if (key == null) {
			throw new IllegalArgumentException(
				RB.getString(this, "_ObjectStore.nullKey")
				);
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		(new ObjectOutputStream(buffer)).writeObject(key);

		// The key goes through a plain ObjectOutputStream, while the value uses the subclass's
		// stream.
		byte[] keyBytes = buffer.toByteArray();

		// Reset so the value bytes start at offset zero and exclude the key.
		buffer.reset();

		createObjectOutputStream(buffer).writeObject(value);

		Xid xid = _resource._getXid();

		if (xid == null) {

			_commitStore(key, keyBytes, buffer.toByteArray());
		}
		else {
			// Key, key bytes and value bytes are packed in this order for the transaction record.
			_resource._record(xid, _StoreResource._STORE, new Object[] {key, keyBytes, buffer.toByteArray()});
		}
	}

	/*******************************************************************************************************************
	* Store the persistent fields of the instance in this store.
	*******************************************************************************************************************/

	public void storeInstance(Object key, Object instance) throws IOException {

		if (key == null) {
			throw new IllegalArgumentException(
				RB.getString(this, "_ObjectStore.nullKey")
				);
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		(new ObjectOutputStream(buffer)).writeObject(key);

		byte[] keyBytes = buffer.toByteArray();

		buffer.reset();

		ObjectOutputStream stream = createObjectOutputStream(buffer);

		// Each persistent field is written as its own object, in the order _getPersistentFields
		// returns them.
		Field[] fields = _FieldManager._getPersistentFields(instance.getClass());

		try {
			for (Field field : fields) {
				stream.writeObject(field.get(instance));
			}
		}
		catch (IllegalAccessException exception) {
			throw new IllegalStateException(exception.toString());
		}

		Xid xid = _resource._getXid();

		if (xid == null) {

			_commitStore(key, keyBytes, buffer.toByteArray());
		}
		else {
			_resource._record(xid, _StoreResource._STORE, new Object[] {key, keyBytes, buffer.toByteArray()});
		}
	}
}
