package cydarex.ejipt._jta;

import cydarex.ejipt._util._Id;

import java.io.Serializable;
import java.nio.ByteBuffer;

import javax.transaction.xa.Xid;

//-------------------------------------------------------------------------------------
public final class _Xid implements Xid, Serializable
//-------------------------------------------------------------------------------------
{
  /**
   * The fixed format id reported by every _Xid.
   */
  private static final int _FORMAT = 0x456a6970;

  /**
   * The process part comes from _Id (host and start time). The sequence starts at a point drawn
   * from the random part of the same _Id, so two processes started in the same millisecond still
   * differ.
   */
  private static final _Id _PROCESS = new _Id();

  /**
   * The hash fills the high 32 bits and increments the low ones: a hash of 5 starts at 5 << 32, so
   * the first Xid's sequence is 0x500000001.
   */
  private static long _last = (long)_PROCESS.hashCode() << 32;

  private final long _process;
  private final long _sequence;

  /**
   * The branch number: 0 for a global Xid, 1..n for the branches the coordinator hands out.
   */
  final int _id;

  public _Xid ()
  {
    synchronized (_Xid.class)
    {
      // The class lock keeps concurrent constructors from sharing a sequence value.
      _sequence = ++_last;
    }

    _process = _PROCESS._processId;
    _id = 0;
  }

  public _Xid (final _Xid global, final int branchNo)
  {
    _process = global._process;
    _sequence = global._sequence;
    // A branch keeps its global's process and sequence, so both return the same
    // getGlobalTransactionId; only the branch number differs.
    _id = branchNo;
  }

  public byte [] getBranchQualifier ()
  {
    // Four bytes, big-endian: branch 3 gives {0, 0, 0, 3}.
    return ByteBuffer.allocate(4).putInt(_id).array();
  }

  public int getFormatId ()
  {
    return _FORMAT;
  }

  public byte [] getGlobalTransactionId ()
  {
    // Sixteen bytes: process, then sequence, both big-endian.
    return ByteBuffer.allocate(16).putLong(_process).putLong(_sequence).array();
  }

  public boolean equals (final Object obj)
  {
    if (this == obj)
      return true;

    if (!(obj instanceof _Xid))
      return false;

    final _Xid xid = (_Xid)obj;

    return xid._sequence == _sequence && xid._process == _process && xid._id == _id;
  }

  public int hashCode ()
  {
    // The cast keeps the low 32 bits of the XOR.
    return (int)(_sequence ^ _process) * 31 + _id;
  }

  /**
   * Process and sequence in hex, then the branch number after a dot for a branch Xid.
   */
  public String toString ()
  {
    final String global = Long.toHexString(_process) + '-' + Long.toHexString(_sequence);

    // Process 0x1a, sequence 0x2b and branch 3 print as "1a-2b.3"; branch 0 prints "1a-2b".
    return _id == 0 ? global : global + '.' + _id;
  }
}
