package cydarex.ejipt._ejb;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;

/***********************************************************************************************************************
*
* Raw storage access to files. Used by _ObjectStore.
*
***********************************************************************************************************************/

abstract class _RawStore extends RandomAccessFile {

	/**
	 * Block layout: int size, flag byte, payload, then int size again. The size covers the whole
	 * block including header and footer.
	 */
	final private static int _SIZE = 4;
	final private static int _HEADER = 4 + 1; /* Size field, then used flag. */
	final private static int _FOOTER = 4; /* Just the size field. */

	final private static byte _FREE = 0;
	/**
	 * Used blocks carry -1 in the flag byte and free blocks carry 0.
	 */
	final private static byte _USED = -1;

	/**
	 * Free blocks sorted by size only, smallest first. Several blocks of the same size may sit in
	 * any order.
	 */
	final private ArrayList _freeBlocks = new ArrayList();

	/*******************************************************************************************************************
	* Constructor.
	*******************************************************************************************************************/

	_RawStore(File file) throws IOException {

		super(file, "rw");
	}

	/*******************************************************************************************************************
	* Allocate a block of the given size. From the allocated block, reserve size bytes and mark the rest of the block
	* as available for reuse. Return the address in the file of the block.
	*******************************************************************************************************************/

	private long _allocate(int reqSize) throws IOException {

		_Block range = new _Block(reqSize);

		// Best fit: either a block of exactly this size or the first larger one.
		int ix = Collections.binarySearch(_freeBlocks, range);
		if (ix < 0) {
			ix = -ix - 1;
		}

		if (ix >= _freeBlocks.size()) {

			// No free block is large enough, so the block is appended. Writing the footer extends
			// the file to its full length.
			long address = length();

			seek(address);

			writeInt(reqSize);
			writeByte(_USED); /* 'Used' flag. */

			seek(address + reqSize - _SIZE);

			writeInt(reqSize);

			return address;
		}
		else {

			_Block block = (_Block)_freeBlocks.remove(ix);

			long address = block._address;

			// Splits only when at least half the block would remain. A 100-byte block gives 40
			// used and 60 free for a 40-byte request, but is used whole for 60.
			if (block._size >= (2 * reqSize)) { /* Split off the leftover only if it is large enough. */

				seek(address);

				writeInt(reqSize);
				writeByte(_USED); /* 'Used' flag. */

				seek(address + reqSize - _SIZE);

				writeInt(reqSize);

				block._address += reqSize;
				block._size -= reqSize;

				seek(block._address);

				writeInt(block._size);
				writeByte(_FREE); /* 'Free' flag. */

				seek(block._address + block._size - _SIZE);

				writeInt(block._size);

				_insert(block);
			}
			else { /* Use it all. */

				// The flag byte becomes -1. The bytes after it are rewritten when _store writes
				// the key length.
				seek(address + _HEADER - 1); /* Skip size field. */

				writeInt(_USED);
			}

			return address;
		}
	}

	/*******************************************************************************************************************
	* Clear the file.
	*******************************************************************************************************************/

	void _clear() throws IOException {

		// Truncation invalidates every block address, so the free list is emptied with it.
		setLength(0);

		_freeBlocks.clear();
		_freeBlocks.trimToSize();
	}

	/*******************************************************************************************************************
	* Create an item.
	*******************************************************************************************************************/

	final _Item _create(Object key, byte[] keyBytes, byte[] valueBytes, _Item item) throws IOException {

		_Item holder = new _Item(key, valueBytes);

		// Passing the old key address lets _store reuse the old block. -1 means there is none.
		holder._key._address = _store(keyBytes, valueBytes, (item == null) ? -1 : item._key._address);
		// The value record begins after the key's int length and key bytes.
		holder._value._address = holder._key._address + _SIZE + keyBytes.length;

		return holder;
	}

	/*******************************************************************************************************************
	* Free the given block, merging it with the adjacent free blocks.
	*******************************************************************************************************************/

	private synchronized void _expand(long address) throws IOException {

		seek(address);

		int sizeBefore = 0;
		int size = readInt();

		sizeBefore += size;

		// The block at address 0 has no predecessor.
		if (address > 0) {

			// The preceding block's footer gives its size, which locates its header.
			seek(address - _SIZE);

			int prevSize = readInt();

			seek((address - prevSize) + _HEADER - 1);

			if (readByte() == _FREE) {

				// A merged neighbour must leave the free list first, or it would be listed twice.
				_remove(new _Block(address - prevSize, prevSize));

				sizeBefore += prevSize;

				address -= prevSize;
				size += prevSize;
			}
		}

		// sizeBefore is the end of the original block, even after merging back, so this checks for
		// a following block.
		if ((address + sizeBefore) < length()) {

			seek(address + sizeBefore);

			int nextSize = readInt();
			if (readByte() == _FREE) {

				_remove(new _Block(address + sizeBefore, nextSize));

				size += nextSize;
			}
		}

		seek(address);

		writeInt(size);
		writeByte(_FREE); /* 'Free' flag. */

		seek(address + size - _SIZE);

		writeInt(size);

		// Free space is never trimmed from the file end; it is only reused.
		_insert(new _Block(address, size));
	}

	/*******************************************************************************************************************
	* Initialize the free list. While we are at it we will read in the key of each stored object and return an item
	* for it, addressed by its position in the file.
	*******************************************************************************************************************/

	final ArrayList _init() throws ClassNotFoundException, IOException {

		// Walks the file block by block from its size headers. The walk depends on each header
		// holding the full block length.
		ArrayList items = new ArrayList(1000);

		long address = 0;

		while (address < length()) {

			seek(address);

			int size = readInt();

			if (readByte() == _FREE) {

				_insert(new _Block(address, size));
			}
			else {

				long keyAddress = getFilePointer();

				Object key = _retrieve(keyAddress, true);

				// After the key is read, the file pointer sits at the value's length prefix, so
				// that becomes the value address.
				items.add(new _Item(keyAddress, key, getFilePointer()));
			}

			address += size;
		}

		return items;
	}

	/*******************************************************************************************************************
	* Insert into the sorted free list.
	*******************************************************************************************************************/

	private void _insert(_Block block) {

		int ix = Collections.binarySearch(_freeBlocks, block);
		if (ix < 0) {
			ix = -ix - 1;
		}

		if (ix < _freeBlocks.size()) {
			_freeBlocks.add(ix, block);
		}
		else {
			_freeBlocks.add(block);
		}
	}

	/*******************************************************************************************************************
	* Remove from the sorted free list.
	*******************************************************************************************************************/

	private void _remove(_Block range) {

		int ix = Collections.binarySearch(_freeBlocks, range);
		if (ix < 0) {
			return;
		}

		// binarySearch lands on some block of this size. Equal-size blocks are scanned backward,
		// then forward, for the matching address.
		for (int ic = ix; (ic-- > 0); ) {
			_Block block = (_Block)_freeBlocks.get(ic);
			if (range._size != block._size) {
				break;
			}
			if (range._address == block._address) {
				_freeBlocks.remove(ic);
				return;
			}
		}

		for (int count = _freeBlocks.size(), ic = ix; (ic < count); ic++) {
			_Block block = (_Block)_freeBlocks.get(ic);
			if (range._size != block._size) {
				return;
			}
			if (range._address == block._address) {
				_freeBlocks.remove(ic);
				return;
			}
		}
	}

	/*******************************************************************************************************************
	* Retrieve the object or the entry at the given address.
	*******************************************************************************************************************/

	synchronized private Object _retrieve(long address, boolean isObject) throws ClassNotFoundException, IOException {

		seek(address);

		// Records are an int length followed by that many bytes.
		byte[] data = new byte[readInt()];

		readFully(data);

		if (isObject) {
			return createObjectInputStream(new ByteArrayInputStream(data)).readObject();
		}

		return data;
	}

	/*******************************************************************************************************************
	* Write the key and value, reusing the old block when they fit in it. Return the address of the key.
	*******************************************************************************************************************/

	synchronized private long _store(byte[] keyBytes, byte[] valueBytes, long address) throws IOException {

		// Example: a 20-byte key and a 100-byte value need 5 + 4 + 20 + 4 + 100 + 4 = 137 bytes.
		int reqBytes = _HEADER + _SIZE + keyBytes.length + _SIZE + valueBytes.length + _FOOTER;

		_Block oldBlock = null;
		long position = -1;

		// A stored key address is at least 5 (the header), while new items pass -1.
		if (address > 0) {

			oldBlock = new _Block(address - _HEADER, 0);

			seek(oldBlock._address);

			oldBlock._size = readInt();
			// The block keeps its recorded size, and unused bytes stay inside it.
			if (reqBytes <= oldBlock._size) { /* Fits in the old image, so reuse it. */
				position = address;
				oldBlock = null;
			}
		}

		if (position < 0) {
			position = _allocate(reqBytes) + _HEADER;
		}

		seek(position);

		writeInt(keyBytes.length);
		write(keyBytes);

		writeInt(valueBytes.length);
		write(valueBytes);

		// The old block is freed only after the new one is allocated and written, so the
		// allocation cannot overlap the old data.
		if (oldBlock != null) {
			_expand(oldBlock._address);
		}

		return position;
	}

	/*******************************************************************************************************************
	* Cause the derived class to create an ObjectInputStream on top of the given InputStream. Used when deserializing
	* objects.
	*******************************************************************************************************************/

	abstract protected ObjectInputStream createObjectInputStream(InputStream stream) throws IOException, StreamCorruptedException;

	/*******************************************************************************************************************
	* Cause the derived class to create an ObjectOutputStream on top of the given OutputStream. Used when serializing
	* objects.
	*******************************************************************************************************************/

	abstract protected ObjectOutputStream createObjectOutputStream(OutputStream stream) throws IOException;

	/*******************************************************************************************************************
	* An item in the hash table.
	*******************************************************************************************************************/

	final class _Item {

		/**
		 * Fixed at creation from the key. Table slots depend on it.
		 */
		final int _hashCode;

		_Item _next;

		private _Reference _key;
		private _Reference _value;

		/***************************************************************************************************************
		* Optimize creation of Item's during init.
		***************************************************************************************************************/

		_Item(long address, Object key, long valueAddress) {

			// Used by _init. The value is left unloaded and read from the file on first use.
			_hashCode = key.hashCode();

			_key = new _Reference(address, key);
			_value = new _Reference(valueAddress, null);
		}

		_Item(Object key, Object value) {

			_hashCode = key.hashCode();

			// The addresses are set by _create right after this.
			_key = new _Reference(-1, key);
			_value = new _Reference(-1, value);
		}

		/***************************************************************************************************************
		* Get key value.
		***************************************************************************************************************/

		synchronized Object _getKey() throws ClassNotFoundException, IOException {

			// _key is null once the item is removed.
			return (_key == null) ? null : _key._get(_RawStore.this, true);
		}

		/***************************************************************************************************************
		* Get the value.
		***************************************************************************************************************/

		synchronized Object _getValue() throws ClassNotFoundException, IOException {

			return (_value == null) ? null : _value._get(_RawStore.this, false);
		}

		/***************************************************************************************************************
		* Free the file space of this entry.
		***************************************************************************************************************/

		synchronized void _remove() throws IOException {

			if (_key != null) {

				// The key record follows the block header, so this is the block's start.
				_expand(_key._address - _HEADER);

				_key = null;
				_value = null;
			}
		}

		/***************************************************************************************************************
		* Called to test for equality.
		***************************************************************************************************************/

		public boolean equals(Object other) {

			if (this == other) {
				return true;
			}

			// Exceptions may occur under the covers, so we protect ourselves
			// against this wrapping any potential exception to be possibly
			// thrown by any of the code accessed from during the equals test.

			try {

				Object otherKey = null;

				if (other instanceof _Item) {
					_Item holder = (_Item)other;
					// Compares hash codes first to avoid deserializing keys that cannot match.
					otherKey = (_hashCode == holder._hashCode) ? holder._getKey() : null;
				}
				else {
					otherKey = ((other == null) || (_hashCode != other.hashCode())) ? null : other;
				}

				if (otherKey != null) {
					synchronized (this) {

						Object key = _getKey();
						if (!otherKey.equals(key)) {
							return false;
						}

						if (otherKey != key) {
							// The cached key becomes the caller's equal instance.
							_key._reference = new SoftReference(otherKey);
						}

						return true;
					}
				}

				return false;
			}
			catch (RuntimeException exception) {
				throw exception;
			}
			catch (Exception exception) {
				// Checked exceptions are wrapped because equals cannot throw them.
				throw new RuntimeException(exception.toString());
			}
		}
	}

	/*******************************************************************************************************************
	* Multiple references for an object in this store. We use a reference for the object address as well as a reference
	* for the object itself. One of these will be valid. The object maybe available and the address may not need to be
	* used to retrieve it. Or the object may have been passed on to the garbage collector and will be retrieved from
	* the store through the address.
	*******************************************************************************************************************/

	final private static class _Reference {

		long _address;
		Reference _reference;

		_Reference(long address, Object object) {

			_address = address;

			if (object != null) {
				_reference = new SoftReference(object);
			}
		}

		Object _get(_RawStore store, boolean isObject) throws ClassNotFoundException, IOException {

			// The garbage collector may clear the soft reference, and then the object is reread
			// from its file address.
			Object object = (_reference == null) ? null : _reference.get();

			if (object == null) {
				object = store._retrieve(_address, isObject);

				_reference = new SoftReference(object);
			}

			return object;
		}
	}

	/*******************************************************************************************************************
	* Free space in the file.
	*******************************************************************************************************************/

	final private static class _Block implements Comparable {

		long _address;
		int _size;

		/**
		 * A search key: only the size matters to compareTo.
		 */
		_Block(int size) {
			_size = size;
		}

		_Block(long address, int size) {
			_address = address;
			_size = size;
		}

		/**
		 * Orders by size alone, ignoring address. Sizes are non-negative ints, so the subtraction
		 * cannot overflow.
		 */
		public int compareTo(Object reference) {
			return _size - ((_Block)reference)._size;
		}
	}
}
