/*
 * Forwards each call on the _TM, _RM, _RemoteEjipt and _RemoteServer methods to a remote object
 * through the RemoteRef that RemoteStub holds, so this class can stand in wherever those
 * interfaces are expected. The static initializer picks, once per class load, which of two call
 * protocols every method uses. One is the reflective RemoteRef.invoke with a cached Method and a
 * per-method long. The other opens a RemoteCall by index into the operations table, writes the
 * arguments in parameter order, invokes, reads any result and calls done. Each method then
 * rethrows runtime, remote and its own declared checked exceptions unchanged and wraps any other
 * checked exception in UnexpectedException.
 */
package cydarex.ejipt;

import cydarex.ejipt._jta._RM;
import cydarex.ejipt._jta._TM;
import cydarex.ejipt._jta._Transaction;
import cydarex.ejipt._util._Id;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Final, and holds no instance state beyond the inherited ref; all per-call state lives in locals,
 * and the shared static fields are written only by the static initializer.
 */
public final class Ejipt_Stub
    extends RemoteStub
    implements _RemoteEjipt, _TM, _RM, _RemoteServer, Remote
{
    /**
     * Signatures are listed in name order, and a method's position here is the index it passes to
     * newCall in the stream protocol, from 0 for _begin to 21 for _start. Inserting or reordering
     * an entry would shift every later position out of line with the index literals hard-coded in
     * the methods below.
     */
    private static final Operation[] operations =
    {
        new Operation("javax.transaction.xa.Xid _begin(int, boolean)"),
        new Operation("javax.transaction.xa.Xid " +
        "_beginBranch(javax.transaction.xa.Xid, " +
        "javax.transaction.xa.XAResource)"),
        new Operation("void _commit(javax.transaction.xa.Xid)"),
        new Operation("void _commitBranch(javax.transaction.xa.Xid, boolean)"),
        new Operation("boolean _end(javax.transaction.xa.Xid, " +
        "javax.transaction.xa.XAResource, int)"),
        new Operation("void _forgetBranch(javax.transaction.xa.Xid)"),
        new Operation("long _getMemory()[]"),
        new Operation("javax.naming.Context " +
        "_getNamingContext(cydarex.ejipt._util._Id, java.util.Hashtable)"),
        new Operation("java.lang.Object " +
        "_getObject(java.lang.Object, java.lang.Object)"),
        new Operation("javax.transaction.xa.XAResource _getResource()"),
        new Operation("int _getStatus(javax.transaction.xa.Xid)"),
        new Operation("void _ping()"),
        new Operation("int _prepareBranch(javax.transaction.xa.Xid)"),
        new Operation("javax.transaction.xa.Xid _recover(int)[]"),
        new Operation("void _register(javax.transaction.xa.Xid, " +
        "cydarex.ejipt._jta._Transaction, " +
        "javax.transaction.Synchronization)"),
        new Operation("void _reload()"),
        new Operation("void _rollback(javax.transaction.xa.Xid)"),
        new Operation("void _rollbackBranch(javax.transaction.xa.Xid)"),
        new Operation("long _runGC()"),
        new Operation("void _setBranchRollbackOnly(javax.transaction.xa.Xid)"),
        new Operation("void _setRollbackOnly(javax.transaction.xa.Xid)"),
        new Operation("boolean _start(javax.transaction.xa.Xid, " +
        "javax.transaction.xa.XAResource)")
    };
    
    /**
     * Passed with every newCall in the stream protocol as its hash argument; the reflective path
     * never uses it and passes a separate long per method instead.
     */
    private static final long interfaceHash = 459203253911596661L;
    
    /**
     * Fixes the serialization version of this class, which is Serializable because RemoteStub
     * extends RemoteObject.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * True only when the static initializer found the four-argument RemoteRef.invoke and then
     * completed every Method lookup without exception; every remote method branches on it before
     * doing anything else.
     */
    private static boolean useNewInvoke;
    /**
     * Cached reflective handles, one per remote method, whose numeric suffix equals that method's
     * position in operations. They are read only when useNewInvoke is true, so any that stay null
     * after a failed lookup are never dereferenced.
     */
    private static Method $method__begin_0;
    private static Method $method__beginBranch_1;
    private static Method $method__commit_2;
    private static Method $method__commitBranch_3;
    private static Method $method__end_4;
    private static Method $method__forgetBranch_5;
    private static Method $method__getMemory_6;
    private static Method $method__getNamingContext_7;
    private static Method $method__getObject_8;
    private static Method $method__getResource_9;
    private static Method $method__getStatus_10;
    private static Method $method__ping_11;
    private static Method $method__prepareBranch_12;
    private static Method $method__recover_13;
    private static Method $method__register_14;
    private static Method $method__reload_15;
    private static Method $method__rollback_16;
    private static Method $method__rollbackBranch_17;
    private static Method $method__runGC_18;
    private static Method $method__setBranchRollbackOnly_19;
    private static Method $method__setRollbackOnly_20;
    private static Method $method__start_21;
    
    // Uses the reflective RemoteRef.invoke when available, otherwise falls
    // back to the operation-based call protocol.
    static {
        // A NoSuchMethodException from the RemoteRef probe or from any later lookup lands in the
        // single catch below, so the stub never runs the reflective path with part of the Method
        // fields missing.
        try {
            // The returned Method is discarded; the lookup only tests whether this RemoteRef class
            // offers the reflective invoke with a Method and a long.
            RemoteRef.class.getMethod("invoke",
                new Class[] { Remote.class, Method.class, Object[].class,
                    long.class });
            // Set before the lookups on purpose, so the catch below can still turn it back to
            // false if one of them throws.
            useNewInvoke = true;
            // Each Method is taken from the interface that declares it, so ref.invoke receives the
            // interface's method rather than one resolved on this class.
            Class $class__TM = _TM.class;
            $method__begin_0 = $class__TM.getMethod("_begin",
                new Class[] { int.class, boolean.class });
            $method__beginBranch_1 = $class__TM.getMethod("_beginBranch",
                new Class[] {
                    Xid.class,
                    XAResource.class
                });
            $method__commit_2 = $class__TM.getMethod("_commit",
                new Class[] {
                    Xid.class});
            // The _RM methods are looked up on _RM, just as the _TM methods above come from _TM; a
            // method taken from the wrong interface would throw NoSuchMethodException and disable
            // the reflective path.
            Class $class__RM = _RM.class;
            $method__commitBranch_3 = $class__RM.getMethod("_commitBranch",
                new Class[] {
                    Xid.class,
                    boolean.class
                });
            $method__end_4 = $class__RM.getMethod("_end",
                new Class[] {
                    Xid.class,
                    XAResource.class,
                    int.class
                });
            $method__forgetBranch_5 = $class__RM.getMethod("_forgetBranch",
                new Class[] {
                    Xid.class});
            Class $class__RemoteServer = _RemoteServer.class;
            // An empty Class array selects the no-argument method, matching the null argument
            // array that _getMemory passes to invoke.
            $method__getMemory_6 =
                $class__RemoteServer.getMethod("_getMemory", new Class[] {});
            Class $class__RemoteEjipt = _RemoteEjipt.class;
            // Parameter types must match the declaration exactly; getMethod does not widen, so _Id
            // and Hashtable cannot be replaced by supertypes here.
            $method__getNamingContext_7 = $class__RemoteEjipt.getMethod(
                "_getNamingContext",
                new Class[] {
                    _Id.class,
                    Hashtable.class
                });
            // Both parameters are declared as Object.
            $method__getObject_8 =
                $class__RemoteEjipt.getMethod("_getObject",
                    new Class[] {
                        Object.class,
                        Object.class
                    });
            $method__getResource_9 = $class__RM.getMethod(
                    "_getResource", new Class[] {});
            $method__getStatus_10 =
                $class__TM.getMethod("_getStatus",
                    new Class[] {
                        Xid.class
                    });
            $method__ping_11 = $class__RemoteServer.getMethod(
                    "_ping", new Class[] {});
            $method__prepareBranch_12 =
                $class__RM.getMethod("_prepareBranch",
                    new Class[] {
                        Xid.class
                    });
            // The primitive int.class is required here; Integer.class would not find the method.
            $method__recover_13 =
                $class__RM.getMethod("_recover", new Class[] { int.class });
            $method__register_14 =
                $class__RM.getMethod("_register",
                    new Class[] {
                        Xid.class,
                        _Transaction.class,
                        Synchronization.class
                    });
            $method__reload_15 = $class__RemoteServer.getMethod(
                        "_reload", new Class[] {});
            $method__rollback_16 =
                $class__TM.getMethod("_rollback",
                    new Class[] {
                        Xid.class
                    });
            $method__rollbackBranch_17 =
                $class__RM.getMethod("_rollbackBranch",
                    new Class[] {
                        Xid.class
                    });
            $method__runGC_18 = $class__RemoteServer.getMethod(
                        "_runGC", new Class[] {});
            $method__setBranchRollbackOnly_19 = $class__RM.getMethod(
                "_setBranchRollbackOnly",
                    new Class[] {
                        Xid.class
                    });
            $method__setRollbackOnly_20 =
                $class__TM.getMethod("_setRollbackOnly",
                    new Class[] {
                        Xid.class
                    });
            $method__start_21 =
                $class__RM.getMethod("_start",
                    new Class[] {
                        Xid.class,
                        XAResource.class
                    });
        } catch (NoSuchMethodException $e) {
            // Leaves every method on the stream protocol for the life of the class.
            useNewInvoke = false;
        }
    }
    
    /**
     * Creates a stub with no RemoteRef; calls work only once ref is set, as RemoteObject's
     * deserialization does.
     */
    public Ejipt_Stub() {
    }
    
    /**
     * Binds the stub to the given reference, which every remote call below goes through.
     */
    public Ejipt_Stub(RemoteRef ref) {
        super(ref);
    }
    
    /**
     * Starts a transaction through the remote manager and returns its Xid. timeout and trace are
     * passed unchanged and interpreted by the server.
     */
    public Xid _begin(int timeout, boolean trace)
        throws java.rmi.RemoteException
    {
        // The outer try sorts outcomes: RuntimeException and RemoteException, including the
        // MarshalException and UnmarshalException raised inside, pass through unchanged, and only
        // other checked exceptions, which _begin does not declare, are wrapped in
        // UnexpectedException.
        try {
            if (useNewInvoke) {
                // timeout and trace are boxed because invoke takes an Object array; the long is
                // passed as RemoteRef.invoke's method-hash argument for _begin, and the Object
                // result is cast to Xid.
                return (Xid) ref.invoke(this, $method__begin_0,
                               new Object[] {new Integer(timeout),
                                             new Boolean(trace)},
                               2148091025943356781L);
            } else {
                // Index 0 selects the _begin entry of operations.
                RemoteCall $call = ref.newCall(this, operations,
                                               0, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    // Both values go out as primitives in parameter order, timeout first; an
                    // IOException while writing becomes a MarshalException.
                    $out.writeInt(timeout);
                    $out.writeBoolean(trace);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                // Sends the call and blocks for the reply; an exception reported by the remote
                // side is thrown from here and handled by the outer catches.
                ref.invoke($call);
                try {
                    ObjectInput $in = $call.getInputStream();
                    // A null reply is returned as null, while an object that is not an Xid fails
                    // the cast with ClassCastException, which leaves through the RuntimeException
                    // catch.
                    return (Xid) $in.readObject();
                } catch (java.io.IOException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } catch (ClassNotFoundException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } finally {
                    // done runs whether reading succeeded or failed, so the call is released on
                    // every exit from the read block.
                    ref.done($call);
                }
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends xid and branchRes as objects and returns the Xid the remote side replies with. Both
     * arguments are serialized, so each must be serializable or an exported remote object, or
     * writing fails with MarshalException. A RollbackException thrown remotely reaches the caller
     * unchanged through its own catch.
     */
    public Xid _beginBranch(Xid xid, XAResource branchRes)
        throws java.rmi.RemoteException, RollbackException
    {
        try {
            if (useNewInvoke) {
                return (Xid) ref.invoke(this, $method__beginBranch_1,
                               new Object[] {xid, branchRes},
                               -4779286210076786295L);
            } else {
                // Index 1 is the _beginBranch entry; the object-typed arguments need writeObject,
                // unlike the primitives written by _begin.
                RemoteCall $call = ref.newCall(this, operations,
                                               1, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    $out.writeObject(xid);
                    $out.writeObject(branchRes);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                ref.invoke($call);
                try {
                    ObjectInput $in = $call.getInputStream();
                    return (Xid) $in.readObject();
                } catch (java.io.IOException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } catch (ClassNotFoundException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } finally {
                    ref.done($call);
                }
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (RollbackException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends xid for _commit and returns nothing. Beyond runtime and remote exceptions, the four
     * declared JTA exceptions are each caught and rethrown as they arrive, so a caller can tell
     * heuristic and rollback outcomes apart; any other checked exception becomes
     * UnexpectedException.
     */
    public void _commit(Xid xid)
        throws java.rmi.RemoteException, HeuristicMixedException,
               HeuristicRollbackException, RollbackException, SystemException
    {
        try {
            if (useNewInvoke) {
                ref.invoke(this, $method__commit_2, new Object[] {xid},
                           -8614544507185724038L);
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               2, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    $out.writeObject(xid);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                // With no return value to read, the stream path releases the call with done
                // directly after invoke instead of inside a finally block.
                ref.invoke($call);
                ref.done($call);
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (HeuristicMixedException $e) {
            throw $e;
        } catch (HeuristicRollbackException $e) {
            throw $e;
        } catch (RollbackException $e) {
            throw $e;
        } catch (SystemException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Completes a single branch. onePhase goes to the server as a primitive boolean after the Xid.
     */
    public void _commitBranch(Xid branchXid, boolean onePhase)
        throws java.rmi.RemoteException, XAException
    {
        // Same outcome sorting as the other methods, with XAException added as the one declared
        // checked exception passed through.
        try {
            if (useNewInvoke) {
                // onePhase is boxed to Boolean to fit the Object argument array; the stream path
                // below writes it as a raw boolean after branchXid.
                ref.invoke(this, $method__commitBranch_3,
                           new Object[] {branchXid,
                                         new Boolean(onePhase)},
                           475117636082445357L);
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               3, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    $out.writeObject(branchXid);
                    $out.writeBoolean(onePhase);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                ref.invoke($call);
                ref.done($call);
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (XAException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends branchXid, res and flags and returns the remote boolean result. The reflective path
     * unboxes the Boolean that invoke returns, while the stream path reads a primitive boolean
     * from the reply. XAException passes through unchanged.
     */
    public boolean _end(Xid branchXid, XAResource res, int flags)
        throws java.rmi.RemoteException, XAException
    {
        try {
            if (useNewInvoke) {
                // flags is boxed to Integer for the argument array, and the returned Object is
                // cast to Boolean before unboxing.
                return ((Boolean) ref.invoke(this, $method__end_4,
                               new Object[] {branchXid, res, new Integer(flags)},
                               -3883202003921565418L)).booleanValue();
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               4, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    $out.writeObject(branchXid);
                    $out.writeObject(res);
                    // flags is written last as a primitive int, after the two objects, following
                    // parameter order.
                    $out.writeInt(flags);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                ref.invoke($call);
                try {
                    ObjectInput $in = $call.getInputStream();
                    // readBoolean loads no classes, so only IOException needs mapping here, unlike
                    // the methods that read an object reply and also catch ClassNotFoundException.
                    return $in.readBoolean();
                } catch (java.io.IOException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } finally {
                    ref.done($call);
                }
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (XAException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends branchXid for _forgetBranch and expects no result; an XAException from the remote side
     * is rethrown unchanged, any other checked exception is wrapped.
     */
    public void _forgetBranch(Xid branchXid)
        throws java.rmi.RemoteException, XAException
    {
        try {
            if (useNewInvoke) {
                ref.invoke(this, $method__forgetBranch_5,
                           new Object[] {branchXid}, 2822449111536027322L);
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               5, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    $out.writeObject(branchXid);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                ref.invoke($call);
                ref.done($call);
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (XAException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Takes no arguments and returns the long array sent back. The reflective path passes null as
     * the argument array, and the stream path writes nothing between newCall and invoke.
     */
    public long[] _getMemory()
        throws java.rmi.RemoteException
    {
        try {
            if (useNewInvoke) {
                return (long[]) ref.invoke(this, $method__getMemory_6, null,
                               -520562142020046935L);
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               6, interfaceHash);
                ref.invoke($call);
                try {
                    ObjectInput $in = $call.getInputStream();
                    // The whole array arrives as one serialized object, so its length is whatever
                    // the remote side sent, and a null reply is returned as null.
                    return (long[]) $in.readObject();
                } catch (java.io.IOException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } catch (ClassNotFoundException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } finally {
                    ref.done($call);
                }
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends id and env and returns the Context built remotely. env is serialized whole, so every
     * key and value it holds must be serializable or the call fails with MarshalException before
     * reaching the server. NamingException is passed through as declared.
     */
    public Context _getNamingContext(_Id id, Hashtable env)
        throws java.rmi.RemoteException, NamingException
    {
        try {
            if (useNewInvoke) {
                return (Context) ref.invoke(this, $method__getNamingContext_7,
                               new Object[] {id, env}, 1214074391393705262L
                              );
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               7, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    $out.writeObject(id);
                    $out.writeObject(env);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                ref.invoke($call);
                try {
                    ObjectInput $in = $call.getInputStream();
                    // The reply is cast to Context; ClassNotFoundException, raised when the
                    // reply's class cannot be loaded locally, is mapped to UnmarshalException just
                    // like IOException.
                    return (Context) $in.readObject();
                } catch (java.io.IOException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } catch (ClassNotFoundException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } finally {
                    ref.done($call);
                }
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (NamingException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends key and id as plain objects and returns the reply uncast, so the caller must cast it;
     * only runtime and remote exceptions pass through unchanged.
     */
    public Object _getObject(Object key, Object id)
        throws java.rmi.RemoteException
    {
        try {
            if (useNewInvoke) {
                return ref.invoke(this, $method__getObject_8,
                               new Object[] {key, id},
                               -5721339987854677195L);
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               8, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    $out.writeObject(key);
                    $out.writeObject(id);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                ref.invoke($call);
                try {
                    ObjectInput $in = $call.getInputStream();
                    return $in.readObject();
                } catch (java.io.IOException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } catch (ClassNotFoundException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } finally {
                    ref.done($call);
                }
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Takes no arguments and casts the reply to XAResource; with nothing to write, the stream path
     * goes straight from newCall to invoke.
     */
    public XAResource _getResource()
        throws java.rmi.RemoteException
    {
        try {
            if (useNewInvoke) {
                return (XAResource) ref.invoke(this, $method__getResource_9, null,
                               862904622335304069L);
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               9, interfaceHash);
                ref.invoke($call);
                try {
                    ObjectInput $in = $call.getInputStream();
                    return (XAResource) $in.readObject();
                } catch (java.io.IOException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } catch (ClassNotFoundException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } finally {
                    ref.done($call);
                }
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends xid and returns the int result. The reflective path unboxes an Integer, the stream
     * path reads a primitive int. Only RemoteException is declared, so any other checked exception
     * is wrapped in UnexpectedException.
     */
    public int _getStatus(Xid xid)
        throws java.rmi.RemoteException
    {
        try {
            if (useNewInvoke) {
                return ((Integer) ref.invoke(this, $method__getStatus_10, new Object[] {xid},
                               3770793189755721586L)).intValue();
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               10, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    $out.writeObject(xid);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                ref.invoke($call);
                try {
                    ObjectInput $in = $call.getInputStream();
                    return $in.readInt();
                } catch (java.io.IOException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } finally {
                    ref.done($call);
                }
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends no arguments and reads no result, so a normal return shows only that the remote call
     * completed; any transport or remote failure surfaces as RemoteException.
     */
    public void _ping()
        throws java.rmi.RemoteException
    {
        try {
            if (useNewInvoke) {
                ref.invoke(this, $method__ping_11, null,
                           5890453153792312495L);
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               11, interfaceHash);
                ref.invoke($call);
                ref.done($call);
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends branchXid and returns the int the remote side computes; XAException passes through
     * unchanged, and a primitive int is read in the stream path, so only IOException is mapped.
     */
    public int _prepareBranch(Xid branchXid)
        throws java.rmi.RemoteException, XAException
    {
        try {
            if (useNewInvoke) {
                return ((Integer) ref.invoke(this, $method__prepareBranch_12,
                               new Object[] {branchXid},
                               -3937244591795186971L)).intValue();
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               12, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    $out.writeObject(branchXid);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                ref.invoke($call);
                try {
                    ObjectInput $in = $call.getInputStream();
                    return $in.readInt();
                } catch (java.io.IOException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } finally {
                    ref.done($call);
                }
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (XAException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * flags goes over as a primitive int. The result is an Xid array, which may be empty or null as
     * the server sends it.
     */
    public Xid[] _recover(int flags)
        throws java.rmi.RemoteException, XAException
    {
        try {
            if (useNewInvoke) {
                // flags is boxed to Integer for the argument array; the stream path below writes
                // it as a primitive int.
                return (Xid[]) ref.invoke(this, $method__recover_13,
                               new Object[] {new Integer(flags)},
                               -2255033898949975763L);
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               13, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    $out.writeInt(flags);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                ref.invoke($call);
                try {
                    ObjectInput $in = $call.getInputStream();
                    // The single cast covers both paths, which each return a plain Object; an
                    // object that is not an Xid array fails with ClassCastException, which leaves
                    // through the RuntimeException catch.
                    return (Xid[]) $in.readObject();
                } catch (java.io.IOException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } catch (ClassNotFoundException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } finally {
                    ref.done($call);
                }
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (XAException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends branchXid, tx and sync in that order and expects no result. tx and sync are marshalled
     * as objects, so each must be serializable or an exported remote object. An XAException from
     * the remote side passes through unchanged.
     */
    public void _register(Xid branchXid, _Transaction tx, Synchronization sync)
        throws java.rmi.RemoteException, XAException
    {
        try {
            if (useNewInvoke) {
                ref.invoke(this, $method__register_14,
                           new Object[] {branchXid, tx, sync},
                           1589600211123843902L);
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               14, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    $out.writeObject(branchXid);
                    $out.writeObject(tx);
                    $out.writeObject(sync);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                ref.invoke($call);
                ref.done($call);
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (XAException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends no arguments and reads no result; only runtime and remote exceptions reach the caller
     * unchanged, anything else checked is wrapped.
     */
    public void _reload()
        throws java.rmi.RemoteException
    {
        try {
            if (useNewInvoke) {
                ref.invoke(this, $method__reload_15, null,
                           -3382082222634054275L);
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               15, interfaceHash);
                ref.invoke($call);
                ref.done($call);
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends xid for _rollback and expects no result. Unlike _commit it declares no JTA exceptions,
     * so any checked exception other than RemoteException reaches the caller wrapped in
     * UnexpectedException.
     */
    public void _rollback(Xid xid)
        throws java.rmi.RemoteException
    {
        try {
            if (useNewInvoke) {
                ref.invoke(this, $method__rollback_16, new Object[] {xid},
                           827782122540596471L);
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               16, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    $out.writeObject(xid);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                ref.invoke($call);
                ref.done($call);
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends branchXid for _rollbackBranch with no result; XAException is the one declared checked
     * exception passed through unchanged.
     */
    public void _rollbackBranch(Xid branchXid)
        throws java.rmi.RemoteException, XAException
    {
        try {
            if (useNewInvoke) {
                ref.invoke(this, $method__rollbackBranch_17,
                           new Object[] {branchXid}, 1869078386768297021L);
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               17, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    $out.writeObject(branchXid);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                ref.invoke($call);
                ref.done($call);
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (XAException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends no arguments and returns the long result; the reflective path unboxes the Long that
     * invoke returns, and the stream path reads a primitive long.
     */
    public long _runGC()
        throws java.rmi.RemoteException
    {
        try {
            if (useNewInvoke) {
                return ((Long) ref.invoke(this, $method__runGC_18, null,
                               -3954248500006581320L)).longValue();
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               18, interfaceHash);
                ref.invoke($call);
                try {
                    ObjectInput $in = $call.getInputStream();
                    return $in.readLong();
                } catch (java.io.IOException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } finally {
                    ref.done($call);
                }
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends branchXid for _setBranchRollbackOnly with no result; unlike the other branch methods
     * it declares no XAException, so any checked exception besides RemoteException is wrapped.
     */
    public void _setBranchRollbackOnly(Xid branchXid)
        throws java.rmi.RemoteException
    {
        try {
            if (useNewInvoke) {
                ref.invoke(this, $method__setBranchRollbackOnly_19,
                           new Object[] {branchXid},
                           -5984081337594030058L);
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               19, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    $out.writeObject(branchXid);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                ref.invoke($call);
                ref.done($call);
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends xid for _setRollbackOnly with no result; only runtime and remote exceptions pass
     * through unchanged.
     */
    public void _setRollbackOnly(Xid xid)
        throws java.rmi.RemoteException
    {
        try {
            if (useNewInvoke) {
                ref.invoke(this, $method__setRollbackOnly_20,
                           new Object[] {xid}, -5419314204163083094L);
            } else {
                RemoteCall $call = ref.newCall(this, operations,
                                               20, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    $out.writeObject(xid);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                ref.invoke($call);
                ref.done($call);
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
    
    /**
     * Sends branchXid and res and returns the remote boolean result; res is marshalled as an
     * object, so it must be serializable or an exported remote object. XAException passes through
     * unchanged.
     */
    public boolean _start(Xid branchXid, XAResource res)
        throws java.rmi.RemoteException, XAException
    {
        try {
            if (useNewInvoke) {
                return ((Boolean) ref.invoke(this, $method__start_21,
                               new Object[] {branchXid, res},
                               -3147645141705249609L)).booleanValue();
            } else {
                // Index 21 is the last operations entry, so this call stays correct only while
                // _start remains last in that table.
                RemoteCall $call = ref.newCall(this, operations,
                                               21, interfaceHash);
                try {
                    ObjectOutput $out = $call.getOutputStream();
                    $out.writeObject(branchXid);
                    $out.writeObject(res);
                } catch (java.io.IOException $e) {
                    throw new MarshalException("error marshalling arguments",
                                               $e);
                }
                ref.invoke($call);
                try {
                    ObjectInput $in = $call.getInputStream();
                    // A primitive boolean reply needs no class loading, so only IOException is
                    // mapped to UnmarshalException before done releases the call.
                    return $in.readBoolean();
                } catch (java.io.IOException $e) {
                    throw new UnmarshalException("error unmarshalling return",
                                                 $e);
                } finally {
                    ref.done($call);
                }
            }
        } catch (RuntimeException $e) {
            throw $e;
        } catch (java.rmi.RemoteException $e) {
            throw $e;
        } catch (XAException $e) {
            throw $e;
        } catch (Exception $e) {
            throw new UnexpectedException("undeclared checked exception", $e);
        }
    }
}
