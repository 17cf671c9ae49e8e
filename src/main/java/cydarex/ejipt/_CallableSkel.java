/*
 * RMI skeleton for callable objects: it checks the hash, unmarshals the five arguments of the
 * single call operation, runs call on the target and marshals the result back. It accepts both the
 * method-hash form, with a negative operation number, and the operation-index form, with index 0
 * only.
 */
package cydarex.ejipt;

import cydarex.ejipt._util.RB;

import java.io.IOException;
import java.io.ObjectInput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

abstract public class _CallableSkel implements Skeleton {

   public final void dispatch(Remote remote, RemoteCall call, int methodId,
      long hash) throws Exception {
      if (methodId < 0) {
         // A negative operation number carries a method hash, and the one accepted hash maps to
         // operation 0. Otherwise the interface hash must match, or a skeleton mismatch is thrown.
         if (hash != -902553518940878149L) {
            throw new UnmarshalException(
               RB.getString(this, "_CallableSkel.invalidHash"));
         }
         methodId = 0;
      } else  if (hash != -3897284981832096866L) {
         throw new SkeletonMismatchException(
            RB.getString(this, "_CallableSkel.invalidHash"));
      }
      _CallableObject callable = (_CallableObject) remote;
      if (methodId == 0) {
         Long arg1;
         Object arg2;
         Object arg3;
         Object arg4;
         Object[] arg5;
         try {
            ObjectInput in = call.getInputStream();
            // The read order must match the stub's write order: method id, caller id, alias, tx,
            // args.
            arg1 = (Long) in.readObject();
            arg2 = in.readObject();
            arg3 = in.readObject();
            arg4 = in.readObject();
            arg5 = (Object[]) in.readObject();
         } catch (IOException e) {
            throw new UnmarshalException(
               RB.getString(this, "_CallableSkel.unmarshallingArgumentsError"),
               e);
         } catch (ClassNotFoundException e) {
            throw new UnmarshalException(
               RB.getString(this, "_CallableSkel.unmarshallingArgumentsError"),
               e);
         } finally {
            // The stream is released in finally, so the input is freed before the call runs even
            // when unmarshalling fails.
            call.releaseInputStream();
         }
         Object result = callable.call(arg1, arg2, arg3, arg4, arg5);
         try {
            // true selects a normal-return result; exceptions thrown by call propagate to RMI
            // instead.
            call.getResultStream(true).writeObject(result);
         } catch (IOException e) {
            throw new MarshalException(
               RB.getString(this, "_CallableSkel.marshallingReturnError"), e);
         }
      } else {
         throw new UnmarshalException(
            RB.getString(this, "_CallableSkel.invalidOperation"));
      }
   }

   public final Operation[] getOperations() {
      // Returns a clone so callers cannot alter the shared operations array.
      return _CallableStub._operations.clone();
   }

}
