/*
 * Acts as the client-side proxy for an IRemoteFile, through which a caller can get a name, query
 * available(), read single or bulk packets, set a buffer size and close the file. Every interface
 * method splits two ways on the inherited isLocal flag. When it is set, the method calls the
 * in-process target returned by p4remote.delegate() under the target's execution context.
 * Otherwise it opens a numbered P4 Call, writes any argument, invokes it and decodes the reply
 * from the result stream. The numbers given to p4_newCall are positions in the operations table,
 * and the lazily filled static Class fields are shared by all instances. Checked failures other
 * than RemoteException surface as P4RuntimeException built by the broker.
 */
package com.sap.smd.api.io;

import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4RuntimeException;
import com.sap.engine.services.rmi_p4.StubImpl;

import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;

/**
 * Implements each IRemoteFile method twice, once for an in-process target and once for a wire
 * call; isLocal, p4remote and broker, used throughout, are not declared here and come from
 * StubImpl.
 */
public class IRemoteFile_Stub extends StubImpl implements IRemoteFile { 
  
  /**
   * Operation signatures in call-index order: getName passes 0 to p4_newCall, available 1, close
   * 2, read 3, setBufferSize 4, bulkRead 5 and bulkReadSupport 6, each matching its entry's
   * position here, so this table and those indexes have to be changed together.
   */
  private static final String[] operations = {
    "getName()",
    "available()",
    "close()",
    "read()",
    "setBufferSize(int)",
    "bulkRead()",
    "bulkReadSupport()"
  };
  /**
   * The Class fields start null and are filled by classForName the first time a method needs them,
   * then reused by every stub instance; there is no locking, so two threads may both do the
   * lookup, each storing the same Class.
   */
  static Class stringClass;
  /**
   * Used in the wire-call paths to test whether a caught exception is a RuntimeException, doing
   * the job of an instanceof check.
   */
  static Class runtimeExceptionClass;
  /**
   * Target type handed to broker.narrow for read() results: on the local path always, on the wire
   * path only after a plain cast fails.
   */
  static Class filePacketClass;
  /**
   * Target type handed to broker.narrow for bulkRead() results, under the same rule as
   * filePacketClass.
   */
  static Class bulkPacketClass;
  

  
	/**
	 * Returns the operations array itself, not a copy, so writing into the returned array changes
	 * it for every stub.
	 */
	public String[] p4_getOperations() {
		return operations;						  
	}
  
  /**
   * Returns the target file's name; the other six methods repeat this structure, so the notes here
   * apply to them as well.
   */
  public java.lang.String getName() throws java.rmi.RemoteException {
    if (isLocal) {
      // A local stub whose p4remote is null cannot reach its target, so it throws
      // NoSuchObjectException with an empty message before touching the broker.
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }

      // The delegate is the in-process object behind the stub; it is called directly, with no Call
      // object or streams involved.
      Remote remoteInstance = p4remote.delegate();
      Object prevState = null;

      try {
             // The broker applies the target's execution context and returns the previous one,
             // which finally puts back; if this call itself throws, prevState is still null and
             // finally passes null.
             prevState = broker.applyExecContextState(remoteInstance);
              // Fast path: a plain cast and a direct call; the reflective branch below runs only
              // if this cast fails.
              return ((IRemoteFile)remoteInstance).getName();
          }
          catch (ClassCastException cce) {
              // the delegate is not castable to IRemoteFile, so call it reflectively
              try {
                // Empty argument and type arrays select the no-argument getName by reflection, and
                // the Object result is cast back to String.
                return (java.lang.String) p4_invokeReflect(remoteInstance, "getName", new Object[0], new Class[0]);
              }
              catch (NoSuchMethodException nsme) {
                // Reflective lookup failures become a P4RuntimeException that the broker builds
                // from a message key and the cause: p4_0022 when the method is not found, p4_0024
                // when it is not accessible.
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0022", nsme);
              }
              catch (IllegalAccessException iae) {
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0024", iae);
              }
              catch (InvocationTargetException ite) {
                // InvocationTargetException only wraps what the target method threw, so its cause
                // is unwrapped and passed through p4_replicate before being rethrown.
                Throwable target = (Throwable) p4_replicate(ite.getTargetException());
                // A RemoteException from the target keeps its type so the caller sees the declared
                // exception; anything else, unchecked exceptions and errors included, is wrapped
                // under key p4_0026.
                if (target instanceof java.rmi.RemoteException) {
                  throw (java.rmi.RemoteException) target;
                }
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0026", target);
              }
            }
          catch (java.rmi.RemoteException re) {
            // Exceptions thrown inside the ClassCastException handler leave this try directly,
            // because sibling catch clauses never see them, so only failures of the direct call
            // are logged here.
            broker.log("P4 Call exception: Exception in execute <getName>", P4ObjectBroker.debug);
            broker.log(re, P4ObjectBroker.debug);
            // The RemoteException is rethrown as the object returned by p4_replicate, cast back to
            // RemoteException.
            throw (java.rmi.RemoteException) p4_replicate(re);
          } 
          catch (RuntimeException rex) {
            // Unchecked exceptions from the direct call are logged at the same debug level and
            // rethrown unchanged, without p4_replicate; errors are not caught here.
            broker.log("P4 Call exception: Exception in execute <getName>", P4ObjectBroker.debug);
            broker.log(rex, P4ObjectBroker.debug);
            throw rex;
          } 
          finally {
            // Restores the saved context on every exit from the local path, normal or exceptional.
            broker.setExecContextState(prevState);
          }
    } 
    else {
      // Stays null until p4_newCall succeeds, so the finally block skips cleanup when no call was
      // ever created.
      com.sap.engine.services.rmi_p4.Call call = null;
      try {
          // Index 0 matches "getName()" in operations.
          call = p4_newCall(0);

          // getName takes no arguments, so nothing is written to the request stream before it is
          // sent.
          java.io.ObjectOutput oo = call.getOutputStream();
 
          // Any arguments have to be written before this call, and the result stream is taken only
          // after it returns.
          p4_invoke(call);

          java.io.ObjectInput oi = call.getResultStream();

            // The reply holds one serialized object; IOException or ClassNotFoundException from
            // readObject fall to the generic handler below and are wrapped under p4_0011.
            Object result = oi.readObject();
            try {
              return (java.lang.String) result;
            }
            catch (ClassCastException cce) {
              // When the plain cast fails, the broker narrows the received object to the cached
              // String class instead.
              return (java.lang.String) broker.narrow(result, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
            }
           }
           catch (java.rmi.RemoteException re) {  throw re;  }
           catch (Exception e) {
                // A RemoteException has already passed through unchanged in the clause above; of
                // the rest, runtime exceptions are rethrown as they are and checked ones, such as
                // IOException from the streams, are wrapped under key p4_0011.
                if ((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                  throw (RuntimeException) e;
                }
                else {
                  throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0011", e);
                }
            }
             finally {
                     if (call != null) {
                       // p4_done runs before the input stream is released, and both run whether
                       // the call returned normally, threw, or failed while its reply was decoded.
                       p4_done(call);
                       call.releaseInputStream();
                     }
                   }
    }
  }

  /**
   * Returns the target's available() count, with the same local and wire structure as getName;
   * only the handling of the int result differs.
   */
  public int available() throws java.rmi.RemoteException {
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }

      Remote remoteInstance = p4remote.delegate();
      Object prevState = null;

      try {
             prevState = broker.applyExecContextState(remoteInstance);
              return ((IRemoteFile)remoteInstance).available();
          }
          catch (ClassCastException cce) {
              try {
                // Reflection returns the int boxed, so it is cast to Integer and unboxed with
                // intValue.
                return ((Integer) p4_invokeReflect(remoteInstance, "available", new Object[0], new Class[0])).intValue();
              }
              catch (NoSuchMethodException nsme) {
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0022", nsme);
              }
              catch (IllegalAccessException iae) {
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0024", iae);
              }
              catch (InvocationTargetException ite) {
                Throwable target = (Throwable) p4_replicate(ite.getTargetException());
                if (target instanceof java.rmi.RemoteException) {
                  throw (java.rmi.RemoteException) target;
                }
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0026", target);
              }
            }
          catch (java.rmi.RemoteException re) {
            broker.log("P4 Call exception: Exception in execute <available>", P4ObjectBroker.debug);
            broker.log(re, P4ObjectBroker.debug);
            throw (java.rmi.RemoteException) p4_replicate(re);
          } 
          catch (RuntimeException rex) {
            broker.log("P4 Call exception: Exception in execute <available>", P4ObjectBroker.debug);
            broker.log(rex, P4ObjectBroker.debug);
            throw rex;
          } 
          finally {
            broker.setExecContextState(prevState);
          }
    } 
    else {
      com.sap.engine.services.rmi_p4.Call call = null;
      try {
          // Index 1 matches "available()" in operations.
          call = p4_newCall(1);

          java.io.ObjectOutput oo = call.getOutputStream();
 
          p4_invoke(call);

          java.io.ObjectInput oi = call.getResultStream();

            // The int reply is read as a primitive with readInt, so no cast or narrow is needed.
            return 
            oi.readInt();
           }
           catch (java.rmi.RemoteException re) {  throw re;  }
           catch (Exception e) {
                if ((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                  throw (RuntimeException) e;
                }
                else {
                  throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0011", e);
                }
            }
             finally {
                     if (call != null) {
                       p4_done(call);
                       call.releaseInputStream();
                     }
                   }
    }
  }

  /**
   * Closes the target file; close returns nothing, so both paths only run the call and map its
   * failures.
   */
  public void close() throws java.rmi.RemoteException {
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }

      Remote remoteInstance = p4remote.delegate();
      Object prevState = null;

      try {
             prevState = broker.applyExecContextState(remoteInstance);
              ((IRemoteFile)remoteInstance).close();
          }
          catch (ClassCastException cce) {
              try {
                // The value returned by the reflective call is ignored, since close is void.
                p4_invokeReflect(remoteInstance, "close", new Object[0], new Class[0]);
              }
              catch (NoSuchMethodException nsme) {
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0022", nsme);
              }
              catch (IllegalAccessException iae) {
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0024", iae);
              }
              catch (InvocationTargetException ite) {
                Throwable target = (Throwable) p4_replicate(ite.getTargetException());
                if (target instanceof java.rmi.RemoteException) {
                  throw (java.rmi.RemoteException) target;
                }
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0026", target);
              }
            }
          catch (java.rmi.RemoteException re) {
            broker.log("P4 Call exception: Exception in execute <close>", P4ObjectBroker.debug);
            broker.log(re, P4ObjectBroker.debug);
            throw (java.rmi.RemoteException) p4_replicate(re);
          } 
          catch (RuntimeException rex) {
            broker.log("P4 Call exception: Exception in execute <close>", P4ObjectBroker.debug);
            broker.log(rex, P4ObjectBroker.debug);
            throw rex;
          } 
          finally {
            broker.setExecContextState(prevState);
          }
    } 
    else {
      com.sap.engine.services.rmi_p4.Call call = null;
      try {
          // Index 2 matches "close()" in operations.
          call = p4_newCall(2);

          java.io.ObjectOutput oo = call.getOutputStream();
 
          p4_invoke(call);

          // No value is read for a void operation, but the call is still finished and its input
          // stream released in finally.
          java.io.ObjectInput oi = call.getResultStream();

        }
        catch (java.rmi.RemoteException re) {  throw re;  }
        catch (Exception e) {
             if ((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
               throw (RuntimeException) e;
             }
             else {
               throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0011", e);
             }
         }
              finally {
                      if (call != null) {
                        p4_done(call);
                        call.releaseInputStream();
                      }
                    }
    }
  }

  /**
   * Fetches the next IFilePacket from the target; unlike getName, the local path passes the result
   * through p4_replicate and broker.narrow even when the direct cast succeeds.
   */
  public com.sap.smd.api.io.IFilePacket read() throws java.rmi.RemoteException {
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }

      Remote remoteInstance = p4remote.delegate();
      Object prevState = null;

      try {
             prevState = broker.applyExecContextState(remoteInstance);
              return 
              (com.sap.smd.api.io.IFilePacket) broker.narrow(p4_replicate(((IRemoteFile)remoteInstance).read()), filePacketClass == null ? (filePacketClass = classForName("com.sap.smd.api.io.IFilePacket")) : filePacketClass);
          }
          catch (ClassCastException cce) {
              try {
                return 
                (com.sap.smd.api.io.IFilePacket) broker.narrow(p4_replicate(p4_invokeReflect(remoteInstance, "read", new Object[0], new Class[0])), filePacketClass == null ? (filePacketClass = classForName("com.sap.smd.api.io.IFilePacket")) : filePacketClass);
              }
              catch (NoSuchMethodException nsme) {
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0022", nsme);
              }
              catch (IllegalAccessException iae) {
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0024", iae);
              }
              catch (InvocationTargetException ite) {
                Throwable target = (Throwable) p4_replicate(ite.getTargetException());
                if (target instanceof java.rmi.RemoteException) {
                  throw (java.rmi.RemoteException) target;
                }
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0026", target);
              }
            }
          catch (java.rmi.RemoteException re) {
            broker.log("P4 Call exception: Exception in execute <read>", P4ObjectBroker.debug);
            broker.log(re, P4ObjectBroker.debug);
            throw (java.rmi.RemoteException) p4_replicate(re);
          } 
          catch (RuntimeException rex) {
            broker.log("P4 Call exception: Exception in execute <read>", P4ObjectBroker.debug);
            broker.log(rex, P4ObjectBroker.debug);
            throw rex;
          } 
          finally {
            broker.setExecContextState(prevState);
          }
    } 
    else {
      com.sap.engine.services.rmi_p4.Call call = null;
      try {
          // Index 3 matches "read()" in operations.
          call = p4_newCall(3);

          java.io.ObjectOutput oo = call.getOutputStream();
 
          p4_invoke(call);

          java.io.ObjectInput oi = call.getResultStream();

            Object result = oi.readObject();
            try {
              // A null reply casts without error and is returned as null; a non-null reply that
              // fails the cast is narrowed to the cached IFilePacket class.
              return (com.sap.smd.api.io.IFilePacket) result;
            }
            catch (ClassCastException cce) {
              return (com.sap.smd.api.io.IFilePacket) broker.narrow(result, filePacketClass == null ? (filePacketClass = classForName("com.sap.smd.api.io.IFilePacket")) : filePacketClass);
            }
           }
           catch (java.rmi.RemoteException re) {  throw re;  }
           catch (Exception e) {
                if ((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                  throw (RuntimeException) e;
                }
                else {
                  throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0011", e);
                }
            }
             finally {
                     if (call != null) {
                       p4_done(call);
                       call.releaseInputStream();
                     }
                   }
    }
  }

  /**
   * Passes a buffer size to the target; this is the only operation here that sends an argument.
   */
  public void setBufferSize(int bufferSize) throws java.rmi.RemoteException {
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }

      Remote remoteInstance = p4remote.delegate();
      Object prevState = null;

      try {
             prevState = broker.applyExecContextState(remoteInstance);
              ((IRemoteFile)remoteInstance).setBufferSize(bufferSize);
          }
          catch (ClassCastException cce) {
              try {
                // The int is boxed into an Integer for the argument array, while the type array
                // names int.class, so the lookup finds setBufferSize(int) and not a method taking
                // Integer; for example, 4096 is passed as Integer 4096 and unboxed by reflection.
                p4_invokeReflect(remoteInstance, "setBufferSize", new Object[] {new Integer(bufferSize)}, new Class[] {int.class});
              }
              catch (NoSuchMethodException nsme) {
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0022", nsme);
              }
              catch (IllegalAccessException iae) {
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0024", iae);
              }
              catch (InvocationTargetException ite) {
                Throwable target = (Throwable) p4_replicate(ite.getTargetException());
                if (target instanceof java.rmi.RemoteException) {
                  throw (java.rmi.RemoteException) target;
                }
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0026", target);
              }
            }
          catch (java.rmi.RemoteException re) {
            broker.log("P4 Call exception: Exception in execute <setBufferSize>", P4ObjectBroker.debug);
            broker.log(re, P4ObjectBroker.debug);
            throw (java.rmi.RemoteException) p4_replicate(re);
          } 
          catch (RuntimeException rex) {
            broker.log("P4 Call exception: Exception in execute <setBufferSize>", P4ObjectBroker.debug);
            broker.log(rex, P4ObjectBroker.debug);
            throw rex;
          } 
          finally {
            broker.setExecContextState(prevState);
          }
    } 
    else {
      com.sap.engine.services.rmi_p4.Call call = null;
      try {
          // Index 4 matches "setBufferSize(int)" in operations.
          call = p4_newCall(4);

          java.io.ObjectOutput oo = call.getOutputStream();
 
          // The argument is written as a primitive four-byte int and must come before p4_invoke,
          // which sends the request.
          oo.writeInt(bufferSize);

          p4_invoke(call);

          java.io.ObjectInput oi = call.getResultStream();

        }
        catch (java.rmi.RemoteException re) {  throw re;  }
        catch (Exception e) {
             if ((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
               throw (RuntimeException) e;
             }
             else {
               throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0011", e);
             }
         }
              finally {
                      if (call != null) {
                        p4_done(call);
                        call.releaseInputStream();
                      }
                    }
    }
  }

  /**
   * Fetches a BulkPacket; it is structured like read() but narrows to BulkPacket through the
   * bulkPacketClass cache.
   */
  public com.sap.smd.api.io.BulkPacket bulkRead() throws java.rmi.RemoteException {
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }

      Remote remoteInstance = p4remote.delegate();
      Object prevState = null;

      try {
             prevState = broker.applyExecContextState(remoteInstance);
              return 
              (com.sap.smd.api.io.BulkPacket) broker.narrow(p4_replicate(((IRemoteFile)remoteInstance).bulkRead()), bulkPacketClass == null ? (bulkPacketClass = classForName("com.sap.smd.api.io.BulkPacket")) : bulkPacketClass);
          }
          catch (ClassCastException cce) {
              try {
                return 
                (com.sap.smd.api.io.BulkPacket) broker.narrow(p4_replicate(p4_invokeReflect(remoteInstance, "bulkRead", new Object[0], new Class[0])), bulkPacketClass == null ? (bulkPacketClass = classForName("com.sap.smd.api.io.BulkPacket")) : bulkPacketClass);
              }
              catch (NoSuchMethodException nsme) {
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0022", nsme);
              }
              catch (IllegalAccessException iae) {
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0024", iae);
              }
              catch (InvocationTargetException ite) {
                Throwable target = (Throwable) p4_replicate(ite.getTargetException());
                if (target instanceof java.rmi.RemoteException) {
                  throw (java.rmi.RemoteException) target;
                }
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0026", target);
              }
            }
          catch (java.rmi.RemoteException re) {
            broker.log("P4 Call exception: Exception in execute <bulkRead>", P4ObjectBroker.debug);
            broker.log(re, P4ObjectBroker.debug);
            throw (java.rmi.RemoteException) p4_replicate(re);
          } 
          catch (RuntimeException rex) {
            broker.log("P4 Call exception: Exception in execute <bulkRead>", P4ObjectBroker.debug);
            broker.log(rex, P4ObjectBroker.debug);
            throw rex;
          } 
          finally {
            broker.setExecContextState(prevState);
          }
    } 
    else {
      com.sap.engine.services.rmi_p4.Call call = null;
      try {
          // Index 5 matches "bulkRead()" in operations.
          call = p4_newCall(5);

          java.io.ObjectOutput oo = call.getOutputStream();
 
          p4_invoke(call);

          java.io.ObjectInput oi = call.getResultStream();

            Object result = oi.readObject();
            try {
              // A null reply casts without error; any other object that fails the cast is narrowed
              // to the cached BulkPacket class.
              return (com.sap.smd.api.io.BulkPacket) result;
            }
            catch (ClassCastException cce) {
              return (com.sap.smd.api.io.BulkPacket) broker.narrow(result, bulkPacketClass == null ? (bulkPacketClass = classForName("com.sap.smd.api.io.BulkPacket")) : bulkPacketClass);
            }
           }
           catch (java.rmi.RemoteException re) {  throw re;  }
           catch (Exception e) {
                if ((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                  throw (RuntimeException) e;
                }
                else {
                  throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0011", e);
                }
            }
             finally {
                     if (call != null) {
                       p4_done(call);
                       call.releaseInputStream();
                     }
                   }
    }
  }

  /**
   * Returns the target's bulkReadSupport flag, with the same structure as available() but for a
   * boolean.
   */
  public boolean bulkReadSupport() throws java.rmi.RemoteException {
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }

      Remote remoteInstance = p4remote.delegate();
      Object prevState = null;

      try {
             prevState = broker.applyExecContextState(remoteInstance);
              return ((IRemoteFile)remoteInstance).bulkReadSupport();
          }
          catch (ClassCastException cce) {
              try {
                // The reflective result is a boxed Boolean, unwrapped with booleanValue.
                return ((Boolean) p4_invokeReflect(remoteInstance, "bulkReadSupport", new Object[0], new Class[0])).booleanValue();
              }
              catch (NoSuchMethodException nsme) {
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0022", nsme);
              }
              catch (IllegalAccessException iae) {
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0024", iae);
              }
              catch (InvocationTargetException ite) {
                Throwable target = (Throwable) p4_replicate(ite.getTargetException());
                if (target instanceof java.rmi.RemoteException) {
                  throw (java.rmi.RemoteException) target;
                }
                throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0026", target);
              }
            }
          catch (java.rmi.RemoteException re) {
            broker.log("P4 Call exception: Exception in execute <bulkReadSupport>", P4ObjectBroker.debug);
            broker.log(re, P4ObjectBroker.debug);
            throw (java.rmi.RemoteException) p4_replicate(re);
          } 
          catch (RuntimeException rex) {
            broker.log("P4 Call exception: Exception in execute <bulkReadSupport>", P4ObjectBroker.debug);
            broker.log(rex, P4ObjectBroker.debug);
            throw rex;
          } 
          finally {
            broker.setExecContextState(prevState);
          }
    } 
    else {
      com.sap.engine.services.rmi_p4.Call call = null;
      try {
          // Index 6 matches "bulkReadSupport()", the last entry in operations.
          call = p4_newCall(6);

          java.io.ObjectOutput oo = call.getOutputStream();
 
          p4_invoke(call);

          java.io.ObjectInput oi = call.getResultStream();

            // readBoolean reads the single primitive flag from the reply.
            return 
            oi.readBoolean();
           }
           catch (java.rmi.RemoteException re) {  throw re;  }
           catch (Exception e) {
                if ((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                  throw (RuntimeException) e;
                }
                else {
                  throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0011", e);
                }
            }
             finally {
                     if (call != null) {
                       p4_done(call);
                       call.releaseInputStream();
                     }
                   }
    }
  }

  /**
   * Loads a class through Class.forName, which uses the defining loader of this stub class, and
   * turns ClassNotFoundException into NoClassDefFoundError with the same message; since that is an
   * Error, none of the callers' catch clauses for Exception intercept it.
   */
  static Class classForName(String className) {
		try {
		  return Class.forName(className);
		}
		catch (ClassNotFoundException cnfex) {
		  throw new NoClassDefFoundError(cnfex.getMessage());
		}
  }
}
