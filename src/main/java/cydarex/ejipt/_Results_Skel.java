/*
 * Dispatches incoming RMI calls on a _Results object to one of its two _getNextBatch methods: it
 * reads the int argument when there is one and writes the returned array back to the caller.
 */
package cydarex.ejipt;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

/**
 * Java remote Skeleton interface
 */
public final class _Results_Skel
    implements Skeleton
{

    private static final java.rmi.server.Operation[] operations = {
        new java.rmi.server.Operation("java.lang.Object _getNextBatch()[]"),
        new java.rmi.server.Operation("java.lang.Object _getNextBatch(int)[]")
    };

    private static final long interfaceHash = -1862745160212472955L;

    public void dispatch(Remote obj, RemoteCall theCall,
			 int opnum, long hash)
	throws Exception
    {
	// A negative opnum means the caller named the method by its method hash, which is mapped to
	// the operation number here; otherwise the caller's interface hash must match this skeleton's.
	if (opnum < 0) {
	    if (hash == 4712126804500341952L) {
		opnum = 0;
	    }
	    else if (hash == 2075974709747821033L) {
		opnum = 1;
	    }
	    else {
		throw new UnmarshalException("invalid method hash");
	    }
	}
	else {
	    if (hash != interfaceHash)
		throw new SkeletonMismatchException("interface hash mismatch");
	}
	
	_Results server = (_Results)obj;
	switch (opnum) {
	case 0: // _getNextBatch()
	    {
		// got no arguments, nothing to unmarshal
		theCall.releaseInputStream();
		Object[] result = server._getNextBatch();
		try {
		    ObjectOutput out = theCall.getResultStream(true);
		    out.writeObject(result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }

	case 1: // _getNextBatch(int)
	    {
		int arg1;
		try {
		    ObjectInput in = theCall.getInputStream();
		    arg1 = in.readInt();
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    // Released in finally, so the stream is freed even when reading the index fails.
		    theCall.releaseInputStream();
		}
		Object[] result = server._getNextBatch(arg1);
		try {
		    ObjectOutput out = theCall.getResultStream(true);
		    out.writeObject(result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }

	default:
	    throw new UnmarshalException("invalid method number");
	}
    }

    public java.rmi.server.Operation[] getOperations()
    {
	// Returns a clone, so callers cannot change the shared operations array.
	return operations.clone();
    }

}
