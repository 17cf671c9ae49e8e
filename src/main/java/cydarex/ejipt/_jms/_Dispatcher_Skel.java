/*
 * Server-side RMI skeleton for the single remote method of _Dispatcher: it checks the call's
 * hashes, reads the dispatch id and message, invokes _dispatch and writes back its boolean result.
 */
package cydarex.ejipt._jms;

import java.io.IOException;
import java.io.ObjectInput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

import javax.jms.Message;

public final class _Dispatcher_Skel
  implements Skeleton
{
  private static final Operation[] operations = { new Operation("boolean _dispatch(java.lang.Integer, javax.jms.Message)") };
  private static final long interfaceHash = -1734382979040544936L;

  public void dispatch(Remote remote, RemoteCall call, int opnum, long hash)
    throws Exception
  {
    // A negative opnum means the caller names the method by its method hash instead of an
    // operation number; the one accepted hash maps to operation 0. Otherwise the interface hash
    // must match.
    if (opnum < 0)
    {
      if (hash != 7135329005870877203L)
        throw new UnmarshalException("invalid method hash");

      opnum = 0;
    }
    else if (hash != interfaceHash)
    {
      throw new SkeletonMismatchException("interface hash mismatch");
    }

    _Dispatcher dispatcher = (_Dispatcher)remote;

    switch (opnum)
    {
    case 0:
      Integer dispatchId;
      Message message;
      try
      {
        ObjectInput input = call.getInputStream();

        dispatchId = (Integer)input.readObject();

        message = (Message)input.readObject();
      }
      catch (IOException ioException)
      {
        throw new UnmarshalException("error unmarshalling arguments", ioException);
      }
      catch (ClassNotFoundException classNotFoundException)
      {
        throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
      }
      finally
      {
        // The input stream is released on every path before the method runs.
        call.releaseInputStream();
      }

      boolean result = dispatcher._dispatch(dispatchId, message);
      try
      {
        // getResultStream(true) marks a normal return; a failed write becomes a MarshalException.
        call.getResultStream(true).writeBoolean(result);
      }
      catch (IOException ioException)
      {
        throw new MarshalException("error marshalling return", ioException);
      }

      break;
    default:
      throw new UnmarshalException("invalid method number");
    }
  }

  public Operation[] getOperations()
  {
    // Returns a copy so callers cannot alter the shared array.
    return operations.clone();
  }
}
