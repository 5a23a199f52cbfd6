/*
 * P4 client stub for a file packet that serves getBytes and getAmountRead with the same two-branch
 * pattern. When the stub is local it calls the in-process delegate, with reflection as a fallback,
 * and restores the broker's execution-context state in finally. Otherwise it opens a call by
 * operation index, invokes it and reads the result. RemoteExceptions keep their type,
 * RuntimeExceptions are rethrown unchanged, and other exceptions are wrapped in a
 * P4RuntimeException. The class$ helper fills the static Class caches lazily on first use.
 */
package com.sap.smd.api.io;

import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4RuntimeException;
import com.sap.engine.services.rmi_p4.StubImpl;

public class IFilePacket_Stub extends StubImpl implements IFilePacket {

	private static final String[] operations = new String[]{
		"getBytes()",
		"getAmountRead()"
	};

	public String[] p4_getOperations() {
		return operations;
	}

	public byte[] getBytes() throws java.rmi.RemoteException {
		Object replicateState = null ;
		if (this.isLocal) {
			if (this.p4remote == null) {
				// Unlike the listener stub, this method declares RemoteException, so a missing
				// delegate is reported as NoSuchObjectException, a RemoteException subtype.
				throw new java.rmi.NoSuchObjectException("");
			}
			java.rmi.Remote __remote;
			__remote = this.p4remote.delegate();
			try {
				replicateState = this.broker.applyExecContextState(__remote);
				return ((IFilePacket)__remote).getBytes();
			} catch (java.lang.ClassCastException ccex) {
				Object p4_obj_args[] = new Object[] {};
				Class p4_cls_argt[] = new Class[] {};
				try {
					// The reflective result is replicated and then narrowed to byte[]; the class
					// for "[B" is resolved once and cached in byteArrayClass.
					return (byte[])this.broker.narrow(p4_replicate(p4_invokeReflect(__remote, "getBytes", p4_obj_args, p4_cls_argt)), byteArrayClass == null ? (byteArrayClass = class$("[B")) : byteArrayClass);
				} catch (java.lang.NoSuchMethodException nsmex) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1,"p4_0022",nsmex); 
				} catch (java.lang.IllegalAccessException iaex) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1,"p4_0024",iaex); 
				} catch (java.lang.reflect.InvocationTargetException itex) {
					Throwable tex = (Throwable)p4_replicate(itex.getTargetException());
					// A RemoteException thrown by the target keeps its type; any other target
					// exception is wrapped.
					if (tex instanceof java.rmi.RemoteException) {
						throw (java.rmi.RemoteException)tex;
					}
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1,"p4_0026",tex);
				}
			} catch (java.lang.RuntimeException rex) {
				this.broker.log("P4 Call exception: Exception in execute <getBytes>" ,this.broker.debug);
				this.broker.log(rex,this.broker.debug);
				throw rex;
			} catch (java.rmi.RemoteException ppex) {
				this.broker.log("P4 Call exception: Exception in execute <getBytes>" ,this.broker.debug);
				this.broker.log(ppex,this.broker.debug);
				// RemoteExceptions are logged at debug level and rethrown after passing through
				// p4_replicate.
				throw (java.rmi.RemoteException)p4_replicate(ppex);
			} finally {
				this.broker.setExecContextState(replicateState);
			}

		}
			Call __call = null;
			try {
				// Index 0 matches the position of getBytes in the operations table; the output
				// stream is fetched although no arguments are written.
				__call = p4_newCall(0);
				__call.getOutputStream();
				p4_invoke(__call);
				Object result_object = __call.getResultStream().readObject();
				byte[] result_value;
				try {
					// The direct cast works when the deserialized object is already a byte[];
					// otherwise the broker's narrow converts it.
					result_value = (byte[])result_object;
				} catch (ClassCastException ccex) {
					result_value = (byte[])this.broker.narrow(result_object, byteArrayClass == null ? (byteArrayClass = class$("[B")) : byteArrayClass);
				}
				return result_value;
			} catch (java.rmi.RemoteException rpex) {
				throw rpex;
			} catch (Exception __exc) {
				// RuntimeExceptions leave unchanged; any other exception, which cannot be a
				// RemoteException after the catch above, is wrapped.
				if ((runtimeExceptionClass == null ? (runtimeExceptionClass = IFilePacket_Stub.class$("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(__exc.getClass())) {
					throw (java.lang.RuntimeException)__exc;
				}
				throw (P4RuntimeException)P4ObjectBroker.init().getException(1,"p4_0011",__exc);
			} finally {
				if (__call != null) {
					// Runs even on failure, so the call is completed and its input stream
					// released.
					p4_done(__call);
					__call.releaseInputStream();
				}
			}
	}

	public int getAmountRead() throws java.rmi.RemoteException {
		Object replicateState = null ;
		if (this.isLocal) {
			if (this.p4remote == null) {
				throw new java.rmi.NoSuchObjectException("");
			}
			java.rmi.Remote __remote;
			__remote = this.p4remote.delegate();
			try {
				replicateState = this.broker.applyExecContextState(__remote);
				return ((IFilePacket)__remote).getAmountRead();
			} catch (java.lang.ClassCastException ccex) {
				Object p4_obj_args[] = new Object[] {};
				Class p4_cls_argt[] = new Class[] {};
				try {
					// The reflective result is unboxed from Integer; unlike getBytes, no
					// replication is applied to it.
					return ((Integer)p4_invokeReflect(__remote, "getAmountRead", p4_obj_args, p4_cls_argt)).intValue();
				} catch (java.lang.NoSuchMethodException nsmex) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1,"p4_0022",nsmex); 
				} catch (java.lang.IllegalAccessException iaex) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1,"p4_0024",iaex); 
				} catch (java.lang.reflect.InvocationTargetException itex) {
					Throwable tex = (Throwable)p4_replicate(itex.getTargetException());
					if (tex instanceof java.rmi.RemoteException) {
						throw (java.rmi.RemoteException)tex;
					}
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1,"p4_0026",tex);
				}
			} catch (java.lang.RuntimeException rex) {
				this.broker.log("P4 Call exception: Exception in execute <getAmountRead>" ,this.broker.debug);
				this.broker.log(rex,this.broker.debug);
				throw rex;
			} catch (java.rmi.RemoteException ppex) {
				this.broker.log("P4 Call exception: Exception in execute <getAmountRead>" ,this.broker.debug);
				this.broker.log(ppex,this.broker.debug);
				throw (java.rmi.RemoteException)p4_replicate(ppex);
			} finally {
				this.broker.setExecContextState(replicateState);
			}

		}
			Call __call = null;
			try {
				// Index 1 matches the position of getAmountRead in the operations table, and the
				// int result is read as a primitive rather than as an object.
				__call = p4_newCall(1);
				__call.getOutputStream();
				p4_invoke(__call);
				int result_value = __call.getResultStream().readInt();
				return result_value;
			} catch (java.rmi.RemoteException rpex) {
				throw rpex;
			} catch (Exception __exc) {
				if ((runtimeExceptionClass == null ? (runtimeExceptionClass = IFilePacket_Stub.class$("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(__exc.getClass())) {
					throw (java.lang.RuntimeException)__exc;
				}
				throw (P4RuntimeException)P4ObjectBroker.init().getException(1,"p4_0011",__exc);
			} finally {
				if (__call != null) {
					p4_done(__call);
					__call.releaseInputStream();
				}
			}
	}
	static Class byteArrayClass;
	static Class runtimeExceptionClass;


	/**
	 * Resolves a class by name for the lazy caches and turns ClassNotFoundException into
	 * NoClassDefFoundError, so callers need not catch it.
	 */
	static Class class$(String className) {
		try {
			return Class.forName(className);
		} 
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
